/*
 * On cancel, removes the activity's dialog 2, so it is created afresh the next time it is shown.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialog2OnCancelListener implements DialogInterface.OnCancelListener {
	final OneServerActivity activity;
	DismissDialog2OnCancelListener(OneServerActivity activity) {
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(2);
	}}
