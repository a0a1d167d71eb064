/*
 * Button listener that asks Main to dismiss dialog id 5 when a dialog button is pressed.
 */
package com.lanronix;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {

	final Main main;
	
	CloseDialogListener(Main main) {
		this.main = main;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		main.dismissDialog(5);
	}

}
