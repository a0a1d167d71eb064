/*
 * Button listener that asks Main to dismiss dialog id 1 when pressed.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

	final Main main;
	
	DismissDialogListener(Main main) {
		this.main = main;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		main.dismissDialog(1);
	}

}
