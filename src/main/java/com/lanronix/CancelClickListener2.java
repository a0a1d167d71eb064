/*
 * Handles the negative button of the retry dialog. It reports false through the shared
 * DialogResult, removes the dialog from its owner activity and calls onDismissed.
 */
package com.lanronix;

import android.app.Activity;
import android.content.DialogInterface;

class CancelClickListener2 implements DialogInterface.OnClickListener {
		final ErrorDialog dialog; 
		CancelClickListener2(ErrorDialog owner) {
			dialog = owner;
		}
		
		 @Override
		public void onClick(DialogInterface xdialog, int which) {
			 dialog.retry = false;
			Activity pa = dialog.getOwnerActivity();
			// A DialogHost owner gets removeDialog2; any other non-null activity gets the platform
			// removeDialog.
			if (pa instanceof DialogHost)
				((DialogHost)pa).removeDialog2(dialog.errorCode);
			else if (pa != null)
				pa.removeDialog(dialog.errorCode);
			if (dialog.waiter != null) 
				synchronized(dialog.waiter) {
					dialog.waiter.setResult(false);
					dialog.waiter.notify();
				}
			dialog.onDismissed();
		 }
	 }
