/*
 * Handles the OK button. It removes the dialog through the owner's DialogHost or removeDialog,
 * wakes any waiting thread and calls onAcknowledged.
 */
package com.lanronix;

import android.app.Activity;
import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
		final ErrorDialog dialog; 
		OkClickListener(ErrorDialog owner) {
			dialog = owner;
		}
		
                @Override
		public void onClick(DialogInterface xdialog, int which) {
			Activity pa = dialog.getOwnerActivity();
			if (pa instanceof DialogHost)
				((DialogHost)pa).removeDialog2(dialog.errorCode);
			else if (pa != null)
				pa.removeDialog(dialog.errorCode);
			// Only notifies; the DialogResult keeps its earlier value, which is false by default.
			if (dialog.waiter != null) 
				synchronized(dialog.waiter) {
					dialog.waiter.notify();
				}
			dialog.onAcknowledged();
		}
	 }
