/*
 * On cancel, stops Main's static background work: the app-list loader is cancelled, detached and
 * cleared, and a resolve task is cancelled if there is one.
 */
package com.lanronix;

import android.content.DialogInterface;

class CancelTasksListener implements DialogInterface.OnCancelListener {

	final Main main;
	CancelTasksListener(Main main) {
		this.main = main;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (Main.appListLoader != null) {
			Main.appListLoader.cancel(true);
			Main.appListLoader.attachListener(null);
			Main.appListLoader = null;
		}
		if (Main.resolveTask != null) Main.resolveTask.cancel(true);
	}

}
