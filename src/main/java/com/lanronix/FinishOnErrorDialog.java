/*
 * Error dialog whose acknowledgement finishes Main with no check of controller state, unlike
 * FinishOnDisconnectDialog.
 */
package com.lanronix;

import android.content.Context;

class FinishOnErrorDialog extends ErrorDialog {

	final Main main;
	
	FinishOnErrorDialog(Main main, Context context, int titleResId,
			Throwable error, DialogResult acknowledgeResource,
			boolean disableStartButton) {
		super(context, titleResId, error, acknowledgeResource, disableStartButton);
		this.main = main;
	}

	@Override
	public void onAcknowledged() {
		main.finish();
	}

}
