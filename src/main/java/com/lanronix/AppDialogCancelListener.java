/*
 * Cancel listener that asks the Main activity to remove dialog id 10 when its dialog is cancelled.
 */
package com.lanronix;

import android.content.DialogInterface;

class AppDialogCancelListener implements DialogInterface.OnCancelListener {
	
	final Main main;
	
	AppDialogCancelListener(Main main) {
		this.main = main;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		main.removeDialog(10);
	}

}
