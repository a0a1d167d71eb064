/*
 * When the dialog is cancelled, cancels OneServerActivity's static load task, detaches its
 * listener and clears the static reference.
 */
package com.lanronix;

import android.content.DialogInterface;

class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
	final OneServerActivity activity;
	CancelTaskOnCancelListener(OneServerActivity activity) {
		this.activity = activity;
	}
	public void onCancel(DialogInterface dialog) {
		if (OneServerActivity.loadTask != null) {
			OneServerActivity.loadTask.cancel(true);
			OneServerActivity.loadTask.attachListener(null); 
			OneServerActivity.loadTask = null;
		}
	}}
