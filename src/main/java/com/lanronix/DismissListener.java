/*
 * Dismiss listener that calls Main.removeDialog2 with id 9 whenever its dialog goes away.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {

	final Main main;
	
	DismissListener(Main main) {
		this.main = main;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		main.removeDialog2(9);
	}

}
