/*
 * Handles the Cancel button of the reconnect progress dialog by cancelling the dialog, which fires
 * the cancel listener that ReconnectDialog.createDialog registers.
 */
package com.lanronix;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	
	final ReconnectDialog owner;
	
	CancelClickListener(ReconnectDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	
}
