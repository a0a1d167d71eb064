/*
 * Runnable that shows a dialog by id on the UI thread, through showDialog2 on a DialogHost or
 * showDialog otherwise. cancel and setActivity share its lock with run, so a cancel made before it
 * runs keeps the dialog from appearing, and a replaced activity is the one used.
 */
package com.lanronix;

import android.app.Activity;

class ShowDialogTask implements Runnable {

	private Activity activity;
	private final int dialogId;
	private boolean done = false;
	
	ShowDialogTask(Activity activity, int dialogId) {
		this.activity = activity;
		this.dialogId = dialogId;
	}
	
	public synchronized void cancel() {
		this.done = true;
	}
	
	public synchronized void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public synchronized void run() {
		if (!this.done && this.activity!=null) {
			if (this.activity instanceof DialogHost) {
				((DialogHost)this.activity).showDialog2(dialogId);
			} else {
				this.activity.showDialog(dialogId);
			}
		}
	}
	
}
