/*
 * Handles a confirmed disconnect. It releases the ViewportController and removes dialog 1. If
 * there is a connect progress task, it sets that task to 250 with the disconnect-closing message.
 * It finishes Main only when the controller's suspend count is zero or below.
 */
package com.lanronix;

import android.content.DialogInterface;

import com.lanronix.client.ViewportController;
import com.lanronix.guiclient.R;

class DisconnectConfirmListener implements DialogInterface.OnClickListener {

	final Main main;
	
	DisconnectConfirmListener(Main main) {
		this.main = main;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ViewportController controller = ViewportController.getInstance();
		controller.release();
		main.removeDialog(1);
		if (Main.connectProgressTask != null) {
			Main.connectProgressTask.setProgress(250);
			Main.connectProgressTask.reportError(R.string.msg_disconnect_closing);
		}
		if (controller.getSuspendCount() <= 0) main.finish();
	}

}
