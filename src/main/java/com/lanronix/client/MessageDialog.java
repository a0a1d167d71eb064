/*
 * Shows an alert with the current title and message and one OK button. A button click or a cancel
 * removes this object from the controller's pendingJobs.
 */
package com.lanronix.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanronix.guiclient.R;

class MessageDialog implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {
	public String message = null;
	public String title = null;
	private AlertDialog dialog = null;

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void show(Context context) {

		// Closes any dialog this object showed before, so repeated show() calls leave only the
		// newest one on screen.
		dismiss();

		dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				context.getString(R.string.button_ok), this);
		dialog.setOnCancelListener(this);
		dialog.setCancelable(true);
		// The back key cancels the dialog and reaches onCancel, but a touch outside it does not.
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}

	public void onCancel(DialogInterface dialog) {
		ViewportController.getInstance().pendingJobs.remove(this);
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		ViewportController.getInstance().pendingJobs.remove(this);
	}
}
