/*
 * Button handler that removes managed dialog 5 from the activity, so the next showDialog(5)
 * creates it again.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialog5ClickListener implements DialogInterface.OnClickListener {
	
	final ServersActivity activity;
	
	DismissDialog5ClickListener(ServersActivity owner) {
		this.activity = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.removeDialog(5);
	}
}
