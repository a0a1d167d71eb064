/*
 * Button listener that calls Main.removeDialog2 with id 9, the same call ClickCloseListener makes.
 */
package com.lanronix;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

	final Main main;
	ConfirmClickListener(Main main) {
		this.main = main;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		main.removeDialog2(9);
	}

}
