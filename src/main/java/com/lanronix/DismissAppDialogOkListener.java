/*
 * On click, removes the activity's dialog 5, so it is created afresh the next time it is shown.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissAppDialogOkListener implements DialogInterface.OnClickListener {
	final OneServerActivity activity;
	DismissAppDialogOkListener(OneServerActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(5);
	}}
