/*
 * Confirmation button handler: it removes dialog 4, sets the activity's uninstallLaterConfirmed
 * flag, then runs checkLicense, so the check already sees the flag set.
 */
package com.lanronix;

import android.content.DialogInterface;

class ConfirmClickListener2 implements DialogInterface.OnClickListener {

	final ServersActivity activity;
	
	ConfirmClickListener2(ServersActivity owner) {
		this.activity = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.removeDialog(4);
		this.activity.uninstallLaterConfirmed = true;
		this.activity.checkLicense();		
	}

}
