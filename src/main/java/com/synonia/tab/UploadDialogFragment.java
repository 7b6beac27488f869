/*
 * Builds a dialog showing a title and message read from string resource ids in its arguments, with
 * only a cancel button. Cancelling by that button or by the system's cancel path tells the host,
 * but only when it is a BaseDialogActivity. The cut-corner background is applied when the dialog
 * is shown. setMessage can replace the message text later.
 */
package com.synonia.tab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synonia.tab.customfonts.FontableTextView;

public class UploadDialogFragment extends DialogFragment {

	private FontableTextView titleView, messageView;
	private LinearLayout dialogBox;
	private int titleResId, messageResId;
	
	private void styleDialogBox() {
		// Called only from the show listener, so it runs once the dialog's views are on screen.
		ViewBackgrounds.applyCutCorner(dialogBox, getResources());
	}
	
	/**
	 * The resource IDs are kept in the arguments, which the system keeps when it recreates the
	 * dialog.
	 */
	public static UploadDialogFragment newInstance(int titleId, int messageId) {
		UploadDialogFragment dialogFragment = new UploadDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialog_title", titleId);
		args.putInt("dialog_message", messageId);
		dialogFragment.setArguments(args);
	    return dialogFragment;
	}
	
	private void notifyCancelled() {
		// Any other host gets no cancel callback.
		if (getActivity() instanceof BaseDialogActivity) {
			((BaseDialogActivity) getActivity()).onDialogCancelled(this);
		}
	}
	
	public void setMessage(String message) {
		// Works only after onCreateDialog has run, since messageView is assigned there.
		messageView.setText(message);
	}
	
    @Override
    public void onCancel(DialogInterface dialog) {
		// Covers cancels that do not go through the button, such as back; the button path calls
		// dismiss, which does not route through onCancel, so each cancel is reported once.
		notifyCancelled();
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_upload,  null);
        
        dialogBox = (LinearLayout)view.findViewById(R.id.dialog_box);
        titleView = (FontableTextView)view.findViewById(R.id.dialog_upload_title);
        messageView = (FontableTextView)view.findViewById(R.id.dialog_upload_message);
        // Read from the arguments rather than from fields, so a recreated dialog gets the same
        // text.
        titleResId = getArguments().getInt("dialog_title");
        messageResId = getArguments().getInt("dialog_message");
        titleView.setText(titleResId);
		messageView.setText(messageResId);
        
        builder.setView(view);
        TextView positiveButton = (FontableTextView)view.findViewById(R.id.dialog_button_positive);
        TextView negativeButton = (FontableTextView)view.findViewById(R.id.dialog_button_negative);
        // Only the negative button is used; the positive button and its divider are hidden below.
        negativeButton.setText(R.string.cancel);
        
        negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyCancelled();
				dismiss();
			}
        });
        positiveButton.setVisibility(View.GONE);
        
        View buttonDivider = view.findViewById(R.id.dialog_button_divider);
        buttonDivider.setVisibility(View.GONE);
        
        AlertDialog dlg = builder.create();
        
        // Styling waits until the dialog is shown rather than running at creation.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				styleDialogBox();
			}
        });
        
        return dlg;
    }
}
