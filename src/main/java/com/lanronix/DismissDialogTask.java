/*
 * Runnable posted to the UI thread to dismiss the owner's reconnect dialog, through dismissDialog2
 * on a DialogHost or the platform dismissDialog otherwise.
 */
package com.lanronix;

class DismissDialogTask implements Runnable {
	
	final ReconnectDialog owner;
	
	DismissDialogTask(ReconnectDialog owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// An IllegalArgumentException from dismissing a dialog that was never shown is swallowed.
		try {
			if (owner.activity instanceof DialogHost) {
				((DialogHost)owner.activity).dismissDialog2(owner.dialogId);
			} else {
				owner.activity.dismissDialog(owner.dialogId);
			}
		} catch (IllegalArgumentException ex) {
		}
	}
	
}
