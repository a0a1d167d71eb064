/*
 * Button handler that asks PlatformCompat to open the application settings for the com.lanronix
 * package; the dialog and button arguments are not used.
 */
package com.lanronix;

import android.content.DialogInterface;

import com.lanronix.compat.PlatformCompat;

class UpgradeClickListener implements DialogInterface.OnClickListener {

	final ServersActivity activity;
	
	UpgradeClickListener(ServersActivity owner) {
		this.activity = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		PlatformCompat compat = PlatformCompat.getInstance();
		compat.openAppSettings(activity, "com.lanronix", 2);
	}

}
