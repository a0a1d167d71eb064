/*
 * Accepts the host name suggested from a URL: removes dialog 6, then adds serverFromUrl as a
 * server and saves it as a preference, just as a plainly typed name is handled.
 */
package com.lanronix;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {

	final ServersActivity activity;
	
	ReloadClickListener(ServersActivity owner) {
		this.activity = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.removeDialog(6);
		this.activity.addServer(this.activity.serverFromUrl);
		this.activity.addServerPreference(this.activity.serverFromUrl);
	}

}
