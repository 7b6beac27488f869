/*
 * Base dialog fragment that reads a title resource from its arguments and forwards button clicks,
 * cancellation and dismissal to a single DialogListener. It tracks whether the user closed the
 * dialog and whether it should persist. onDismiss passes both flags on so the listener can decide
 * whether to drop the dialog from its queue. Subclasses build the actual dialog, call
 * notifyPositive or notifyNegative with the title id, and use styleDialogBox or whenLaidOut to
 * give the box its cut-corner background once it has a size.
 */
package com.synonia.tab;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

public class BaseDialogFragment extends DialogFragment {

    private static final String TAG = BaseDialogFragment.class.getSimpleName();

    private DialogListener listener;
    /**
     * Set by clicks and cancellation and reset in onResume, so a dismissal caused by the host
     * pausing counts as not by the user.
     */
    private boolean dismissedByUser = false;
    /**
     * When true and the dismissal was not by the user, the queue keeps the dialog to show it
     * again.
     */
    private boolean shouldPersist = false;

    /**
     * Title string resource read in onCreateDialog; it also serves as the dialog's identity in
     * listener callbacks.
     */
    protected int titleRes;

    protected void notifyNegative(int titleRes) {
        if (listener != null) {
            listener.onNegativeClick(titleRes);
        }
    }

    protected void notifyPositive(int titleRes) {
        if (listener != null) {
            listener.onPositiveClick(titleRes);
        }
    }

    protected void styleDialogBox(View dialogBoxView) {
        if (dialogBoxView != null) {
            ViewBackgrounds.applyCutCorner(dialogBoxView, getResources());
        }
    }

    protected void markDismissedByUser() {
        dismissedByUser = true;
    }

    /**
     * The listener removes itself first, so styling runs once, on the next layout pass after this
     * call, when the view has its measured width and height.
     */
    protected void whenLaidOut(View dialogBoxView) {
        dialogBoxView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dialogBoxView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                styleDialogBox(dialogBoxView);
            }
        });
    }

    public void setShouldPersist(boolean shouldPersist) {
        this.shouldPersist = shouldPersist;
    }

    /**
     * Indicate that dialog was dismissed, pass to watchers
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or touch outside counts as a user dismissal; the framework then also calls
        // onDismiss, which reports it with that flag.
        markDismissedByUser();
        if (listener != null) {
            listener.onDialogCancelled(this);
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments holding dialog_title, as the subclass factory methods set; subclasses
        // call this to get titleRes and return their own dialog.
        titleRes = getArguments().getInt("dialog_title");
        return null;
    }

    /**
     * Pass dialog dismissed event on.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        if (listener != null) {
            listener.onDialogDismissed(dismissedByUser, shouldPersist);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        dismissedByUser = false;
    }

    public interface DialogListener {
        void onDialogCancelled(DialogFragment dialog);

        void onDialogDismissed(boolean dismissedByUser, boolean shouldPersist);

        void onNegativeClick(int titleRes);

        void onPositiveClick(int titleRes);

    }

}
