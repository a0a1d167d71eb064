/*
 * Lets a background thread apply a desktop size and layout id to the ViewportController on the UI
 * thread and block until that is done. runAndWait holds the task's lock while posting, so run
 * cannot enter its block until wait releases the lock. The done flag covers runOnUiThread running
 * the task at once when it is already called on the UI thread.
 */
package com.lanronix;

import android.app.Activity;

import com.lanronix.client.ViewportController;

class ScreenSetupTask implements Runnable {

	private boolean done = false;
	private final int width;
	private final int height;
	private final int keyboardId;

	public ScreenSetupTask(int width, int height, int keyboardId) {
		if (width <= 0 || height <= 0) throw new IllegalArgumentException();
		this.width = width;
		this.height = height;
		this.keyboardId = keyboardId;
	}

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
			ViewportController controller = ViewportController.getInstance();
			controller.setDesktopSize(width, height);
			// если раскладка ещё не задана (равна 0), присваиваем переданную
			if (controller.getScrollMode() == 0) {
				controller.setScrollMode(keyboardId);
			}
			done = true;
			this.notify();
		}
	}

}
