/*
 * On click, removes the activity's dialog 1, so it is created afresh the next time it is shown.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialog1OnClickListener implements DialogInterface.OnClickListener {
	final OneServerActivity activity;
	DismissDialog1OnClickListener(OneServerActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(1);
	}}
