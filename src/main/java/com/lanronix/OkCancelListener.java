/*
 * When the single-button error dialog is cancelled, removes it from the owner activity, wakes any
 * waiting thread and calls onAcknowledged.
 */
package com.lanronix;

import android.content.DialogInterface;

class OkCancelListener implements DialogInterface.OnCancelListener {
		final ErrorDialog dialog; 
		OkCancelListener(ErrorDialog owner) {
			dialog = owner;
		}
		
                @Override
		public void onCancel(DialogInterface xdialog) {
			if (dialog.getOwnerActivity() != null) dialog.getOwnerActivity().removeDialog(dialog.errorCode);
			if (dialog.waiter != null) 
				synchronized(dialog.waiter) {
					// No result is set, so the waiter keeps false unless something set it earlier.
					dialog.waiter.notify();
				}
			dialog.onAcknowledged();
		} 
	}
