/*
 * Cancel listener that finishes the Main activity as soon as its dialog is cancelled.
 */
package com.lanronix;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {

	final Main main;

	FinishOnCancelListener(Main main) {
		this.main = main;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		main.finish();
	}

}
