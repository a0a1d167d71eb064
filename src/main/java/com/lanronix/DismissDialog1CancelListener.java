/*
 * When dialog 1 is cancelled, it is removed from the activity, so the next showDialog(1) builds a
 * fresh one.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialog1CancelListener implements DialogInterface.OnCancelListener {
	
	final ServersActivity activity;
	
	DismissDialog1CancelListener(ServersActivity owner) {
		this.activity = owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.activity.removeDialog(1);
	}
	
}
