/*
 * On cancel, removes the activity's dialog 5, so it is created afresh the next time it is shown.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissAppDialogCancelListener implements DialogInterface.OnCancelListener {
	final OneServerActivity activity;
	DismissAppDialogCancelListener(OneServerActivity activity) {
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(5);
	}}
