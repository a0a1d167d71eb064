package com.lanronix;

import android.content.DialogInterface;

/**
 * Back or an outside tap reports false, like the negative button. It does not remove the managed
 * dialog.
 */
class RetryCancelListener implements DialogInterface.OnCancelListener {
		final ErrorDialog dialog; 
		RetryCancelListener(ErrorDialog owner) { 
			dialog = owner;
		}
		
                @Override
		public void onCancel(DialogInterface xdialog) {
			dialog.retry = false;
			if (dialog.waiter != null) 
				synchronized(dialog.waiter) {
					dialog.waiter.setResult(false);
					dialog.waiter.notify();
				}
			dialog.onDismissed();
		} 
	}
