/*
 * Error dialog that, once acknowledged, finishes Main only when the ViewportController suspend
 * count is zero or below and Main is not already finishing.
 */
package com.lanronix;

import android.content.Context;

import com.lanronix.client.ViewportController;

class FinishOnDisconnectDialog extends ErrorDialog {

	final Main main;

	FinishOnDisconnectDialog(Main main, Context context, int resId, Throwable error,
			DialogResult ack, boolean isUpgrade) {
		super(context, resId, error, ack, isUpgrade);
		this.main = main;
	}

	@Override
	public void onAcknowledged() {
		if (ViewportController.getInstance().getSuspendCount() <= 0 && !main.isFinishing()) {
			main.finish();
		}
	}

}
