/*
 * Button listener that dismisses dialog id 11 and then finishes the Main activity.
 */
package com.lanronix;

import android.content.DialogInterface;

class FinishAfterDialogListener implements DialogInterface.OnClickListener {

	final Main main;
	
	FinishAfterDialogListener(Main main) {
		this.main = main;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		main.dismissDialog(11);
		main.finish();
	}

}
