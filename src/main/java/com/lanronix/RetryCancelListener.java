package com.lanronix;

import android.content.DialogInterface;

/**
 * Back or an outside tap reports false, like the negative button, and removes the managed dialog.
 */
class RetryCancelListener implements DialogInterface.OnCancelListener {
		final ErrorDialog dialog; 
		RetryCancelListener(ErrorDialog owner) { 
			dialog = owner;
		}
		
                @Override
		public void onCancel(DialogInterface xdialog) {
			if (dialog.getOwnerActivity() != null) dialog.getOwnerActivity().removeDialog(dialog.errorCode);
			dialog.retry = false;
			if (dialog.waiter != null) 
				synchronized(dialog.waiter) {
					dialog.waiter.setResult(false);
					dialog.waiter.notify();
				}
			dialog.onDismissed();
		} 
	}
