/*
 * Button listener that passes id 9 to Main.removeDialog2 when a dialog button is pressed.
 */
package com.lanronix;

import android.content.DialogInterface;

class ClickCloseListener implements DialogInterface.OnClickListener {

	final Main main;

	ClickCloseListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		main.removeDialog2(9);
	}

}
