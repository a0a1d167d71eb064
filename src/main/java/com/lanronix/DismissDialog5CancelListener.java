/*
 * When dialog 5 is cancelled, it is removed from the activity, so the next showDialog(5) builds a
 * fresh one.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialog5CancelListener implements DialogInterface.OnCancelListener {
	
	final ServersActivity activity;
	
	DismissDialog5CancelListener(ServersActivity owner) {
		this.activity = owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.activity.removeDialog(5);
	}

}
