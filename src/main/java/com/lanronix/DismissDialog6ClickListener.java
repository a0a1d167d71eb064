/*
 * Button handler that removes managed dialog 6 from the activity, so the next showDialog(6)
 * creates it again.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialog6ClickListener implements DialogInterface.OnClickListener {

	final ServersActivity activity;
	
	DismissDialog6ClickListener(ServersActivity owner) {
		this.activity = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.removeDialog(6);
	}
	
}
