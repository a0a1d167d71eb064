/*
 * When dialog 4 is cancelled, removes it and finishes the servers activity, so backing out of that
 * dialog closes the screen.
 */
package com.lanronix;

import android.content.DialogInterface;

class FinishOnCancelListener3 implements DialogInterface.OnCancelListener {
	
	final ServersActivity activity;
	
	FinishOnCancelListener3(ServersActivity owner) {
		this.activity = owner;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.activity.removeDialog(4);
		this.activity.finish();
	}
	
}
