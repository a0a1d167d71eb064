/*
 * Button handler that removes managed dialog 1 from the activity, so the next showDialog(1)
 * creates it again.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialog1ClickListener implements DialogInterface.OnClickListener {

	final ServersActivity activity;
	
	DismissDialog1ClickListener(ServersActivity owner) {
		this.activity = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		this.activity.removeDialog(1);
	}

}
