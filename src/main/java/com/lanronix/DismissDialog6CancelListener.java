/*
 * When dialog 6 is cancelled, it is removed from the activity, so the next showDialog(6) builds a
 * fresh one.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialog6CancelListener implements DialogInterface.OnCancelListener {
	
	final ServersActivity activity;
	
	DismissDialog6CancelListener(ServersActivity owner) {
		this.activity = owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.activity.removeDialog(6);
	}
	
}
