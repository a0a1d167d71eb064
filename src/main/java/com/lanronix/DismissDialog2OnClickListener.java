/*
 * On click, removes the activity's dialog 2, so it is created afresh the next time it is shown.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialog2OnClickListener implements DialogInterface.OnClickListener {
	final OneServerActivity activity;
	DismissDialog2OnClickListener(OneServerActivity activity) {
		this.activity = activity;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(2);
	}}
