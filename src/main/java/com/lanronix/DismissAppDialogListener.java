/*
 * Button listener that asks Main to remove dialog id 10, as CancelAppDialogListener does.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissAppDialogListener implements DialogInterface.OnClickListener {

	final Main main;
	
	DismissAppDialogListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		main.removeDialog(10);
	}

}
