/*
 * On cancel, removes dialog 7 and then finishes the owning activity.
 */
package com.lanronix;

import android.content.DialogInterface;

class FinishOnCancelListener2 implements DialogInterface.OnCancelListener {
	final OneServerActivity activity;
	FinishOnCancelListener2(OneServerActivity activity) {
		this.activity = activity;
	}
	
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(7);
		activity.finish();
	}}
