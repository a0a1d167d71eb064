/*
 * Lets a session thread block until the UI thread has dismissed dialog 11 and suspended
 * ViewportController updates, using the same lock and done handshake as ScreenSetupTask.
 */
package com.lanronix;

import android.app.Activity;

import com.lanronix.client.ViewportController;

class UiDismissTask implements Runnable {

	private boolean done = false;

	public synchronized void runAndWait(Activity main) {
		done = false;
		main.runOnUiThread(this);
		if (!done) {
			try {
				this.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void run() {
		synchronized (this) {
			try {
				// диалог может быть уже закрыт
				SessionThread.mainActivity.dismissDialog(11);
			} catch (IllegalArgumentException ex) {
			}
			ViewportController.getInstance().suspendUpdates();
			done = true;
			this.notify();
		}
	}

}
