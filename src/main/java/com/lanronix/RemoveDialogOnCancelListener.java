/*
 * On cancel, removes the activity's dialog 1, so it is created afresh the next time it is shown.
 */
package com.lanronix;

import android.content.DialogInterface;

class RemoveDialogOnCancelListener implements DialogInterface.OnCancelListener {
	final OneServerActivity activity;
	RemoveDialogOnCancelListener(OneServerActivity activity) {
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(1);
	}}
