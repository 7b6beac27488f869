/*
 * Builds a confirmation dialog from arguments set by its factory methods: a title resource, an
 * optional title format argument, a message given as a resource id or as text, and flags for a
 * scrolling layout and an initial loading overlay. The title resource chooses the button labels
 * and identifies the dialog in the listener's positive and negative callbacks. In scrolling mode
 * the caller can later pass bill JSON to setMessageFromJson, which fills the message, hides the
 * overlay, re-enables the positive button and restyles the box after the next layout. Each button
 * marks the dismissal as by the user, notifies the listener, then dismisses.
 */
package com.synonia.tab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.synonia.tab.customfonts.FontableTextView;
import com.synonia.tab.ui.BillJsonFormatter;

import org.json.JSONObject;

/**
 * Provides a confirmation dialog with positive and negative actions.
 */
public class ConfirmDialogFragment extends BaseDialogFragment {

    private static final String TAG = ConfirmDialogFragment.class.getSimpleName();

    /**
     * Views found in onCreateDialog; null until then.
     */
    private View dialogBox;
    private TextView messageView;
    private View loadingOverlay;
    private TextView positiveButton;

    /**
     * Label string resources chosen by setButtonLabels; a negative label of 0 hides the negative
     * button and its divider.
     */
    private int positiveLabel;
    private int negativeLabel;

    /**
     * Stores the message as an int under dialog_message; onCreateDialog tells this apart from the
     * String form that create stores under the same key.
     */
    public static ConfirmDialogFragment ofResources(int titleRes, int messageRes) {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putInt("dialog_title", titleRes);
        args.putInt("dialog_message", messageRes);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    public static ConfirmDialogFragment ofMessage(int titleRes, String message) {
        return ofTextMessage(titleRes, message, false);
    }

    /**
     * An empty titleArg shows the title as is; a non-empty one is formatted into the title string.
     */
    public static ConfirmDialogFragment create(int titleRes, String titleArg, String message, boolean shouldScroll, boolean showInitialLoadingOverlay) {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putInt("dialog_title", titleRes);
        args.putString("dialog_title_arg", titleArg);
        args.putString("dialog_message", message);
        args.putBoolean("scrolling", shouldScroll);
        args.putBoolean("show_initial_loading_overlay", showInitialLoadingOverlay);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Passes an empty title argument and no loading overlay.
     */
    public static ConfirmDialogFragment ofTextMessage(int titleRes, String message, boolean shouldScroll) {
        return create(titleRes, "", message, shouldScroll, false);
    }

    private void setButtonLabels() {
        // Reset so that titles which set only a positive label show one button. A title not listed
        // below leaves both labels as they were, which is 0 on a new fragment.
        negativeLabel = 0;

        switch (titleRes) {
            case R.string.dialog_bill_not_found:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_bitmap_low_memory:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_camera_error:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_camera_permission:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.no_thanks;
                break;
            case R.string.dialog_delete_item:
                positiveLabel = R.string.delete;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_empty_bill:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.new_photo;
                break;
            case R.string.dialog_invalid_grand_total:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_join_bill_billception:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_join_bill_error:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_join_saved_bill:
                positiveLabel = R.string.cont;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_leave_bill:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_no_camera:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_no_connection:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_no_items:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_parse_error:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_payment_complete:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_payment_failed:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_payment_method_unavailable:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_payment_zero_amount:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_payments_summary:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_recipient_venmo_not_authed:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_reenter_saved_bill:
                positiveLabel = R.string.cont;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_remove_venmo:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_retry_upload:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_saved_bill_summary:
                positiveLabel = R.string.email;
                negativeLabel = R.string.done;
                break;
            case R.string.dialog_service_down:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_share_code_disabled:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_share_code_info:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_skip_photo:
                positiveLabel = R.string.cont;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_start_over:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_timeout:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_too_many_bdays:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_update_available:
                positiveLabel = R.string.update;
                negativeLabel = R.string.no_thanks;
                break;
            case R.string.dialog_venmo_auth_error:
                positiveLabel = R.string.ok;
                break;
            case R.string.dialog_venmo_auth_go_back:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_venmo_payment_auth_error:
                positiveLabel = R.string.ok;
                negativeLabel = R.string.cancel;
                break;
            case R.string.dialog_venmo_payment_error:
                positiveLabel = R.string.ok;
                break;
        }
    }

    private boolean isScrolling() {
        // Also false before onCreateDialog has found the overlay, or when the layout has none, so
        // setMessageFromJson then does nothing.
        return getArguments().getBoolean("scrolling", false) && loadingOverlay != null;
    }

    public void setMessageFromJson(JSONObject billJson) {
        // A non-scrolling dialog, or one not yet created, ignores the JSON and keeps its message.
        if (!isScrolling()) {
            return;
        }

        String message = BillJsonFormatter.format(billJson);

        messageView.setText(message);

        loadingOverlay.setVisibility(View.GONE);
        // Undoes the disabling done in onCreateDialog for the saved bill summary; for other titles
        // the button is already enabled.
        positiveButton.setEnabled(true);

        // The new text can change the box size, so the cut-corner background is redrawn after the
        // next layout rather than immediately.
        whenLaidOut(dialogBox);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();


        // Runs after super.onCreateDialog because the labels depend on titleRes.
        setButtonLabels();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int layoutId = R.layout.dialog_confirm;
        if (args.getBoolean("scrolling", false)) {
            layoutId = R.layout.dialog_confirm_scrolling;
        }

        // Inflated with no parent; the AlertDialog hosts it through setView.
        View dialogView = getActivity().getLayoutInflater().inflate(layoutId, null);

        dialogBox = dialogView.findViewById(R.id.dialog_box);

        TextView titleView = (TextView) dialogView.findViewById(R.id.dialog_confirm_title);
        messageView = (TextView) dialogView.findViewById(R.id.dialog_confirm_message);
        loadingOverlay = dialogView.findViewById(R.id.loading_overlay);

        positiveButton = (FontableTextView) dialogView.findViewById(R.id.dialog_button_positive);
        TextView negativeButton = (FontableTextView) dialogView.findViewById(R.id.dialog_button_negative);

        // Example: for a title string with a %1$s placeholder and a titleArg of 3, the title shows
        // 3 in place of the placeholder; with no argument the string resource is used unformatted.
        String titleArg = args.getString("dialog_title_arg", "");
        if (!TextUtils.isEmpty(titleArg)) {
            titleView.setText(getResources().getString(titleRes, titleArg));
        } else {
            titleView.setText(titleRes);
        }

        // Bundle.getInt returns the default -1 when the key holds a String, so -1 selects the text
        // form stored by create; a missing message gives an empty text.
        int messageRes = args.getInt("dialog_message", -1);
        if (messageRes != -1) {
            messageView.setText(messageRes);
        } else {
            String message = args.getString("dialog_message", "");
            messageView.setText(message);
        }

        // The overlay is shown only when the scrolling layout has one and the caller asked for it;
        // for the saved bill summary the positive button also stays disabled until
        // setMessageFromJson runs.
        if (isScrolling() && args.getBoolean("show_initial_loading_overlay", false)) {
            loadingOverlay.setVisibility(View.VISIBLE);

            if (titleRes == R.string.dialog_saved_bill_summary) {
                positiveButton.setEnabled(false);
            }
        }

        builder.setView(dialogView);

        positiveButton.setText(positiveLabel);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking before dismiss makes the queue drop this dialog even if it is set to
                // persist; the listener is notified before the dialog closes.
                markDismissedByUser();
                notifyPositive(titleRes);
                dismiss();
            }
        });

        if (negativeLabel != 0) {
            negativeButton.setText(negativeLabel);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markDismissedByUser();
                    notifyNegative(titleRes);
                    dismiss();
                }
            });
        } else {
            // Single-button dialog: the divider and the negative button are hidden.
            dialogView.findViewById(R.id.dialog_button_divider).setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The fragment may be detached by the time the dialog shows; styling needs its
                // resources, so it is skipped then.
                if (!isAdded()) {
                    return;
                }

                // The box has its size once shown, which applyCutCorner needs to size its bitmap.
                styleDialogBox(dialogBox);
            }
        });

        return dialog;
    }

}
