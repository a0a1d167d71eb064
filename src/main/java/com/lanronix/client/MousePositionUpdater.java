package com.lanronix.client;

import android.os.SystemClock;

/**
 * Updates the server-side mouse position on a background thread once a
 * scheduled delay has passed.
 */
class MousePositionUpdater implements Runnable {
	/**
	 * True while the worker thread is inside run(); read and written under this object's lock.
	 */
	private boolean running = false;
	private boolean pending = false;
	private long deadline = 0;

	/**
	 * Update the server-side mouse position.
	 */
	private void updatePosition() {
		final ViewportController engine = ViewportController.getInstance();
		engine.onStart(engine.getCursor());
	}

	/**
	 * Cancel all pending requests to update mouse position.
	 */
	public synchronized void cancel() {
		pending = false;
	}

	/**
	 * Schedule an update of the server-side mouse position after the given
	 * delay; cancel() withdraws it if it has not yet run.
	 */
	public synchronized void schedule(int delay) {
		// Starts the worker thread only once; later calls just move the deadline.
		if (!running) {
			new Thread(this, "MousePositionUpdater").start();
		}
		pending = true;
		deadline = SystemClock.uptimeMillis() + delay;
		// Wakes the worker so it waits for the new deadline.
		this.notify();
	}

	/**
	 * Represents the message loop and job scheduler for this object.
	 */
	public void run() {
		long now;

		try {
			synchronized (this) {
				running = true;
				for (;;) {
					if (pending) {
						now = SystemClock.uptimeMillis();
						// The difference is compared, not the two times, so the test holds if the
						// clock wraps.
						if (deadline - now > 0) {
							try {
								this.wait(deadline - now);
							} catch (InterruptedException exception) {
							}
						} else {
							// Runs once per schedule(); clearing pending lets the loop wait again.
							pending = false;
							updatePosition();
						}
					} else {
						try {
							this.wait();
						} catch (InterruptedException exception) {
						}
					}
				}
			}
		} finally {
			// Lets a later schedule() start a new thread if this loop ends with an exception.
			running = false;
		}
	}
}
