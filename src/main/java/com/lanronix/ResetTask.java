/*
 * Runnable that releases the shared ViewportController instance when run.
 */
package com.lanronix;

import com.lanronix.client.ViewportController;

class ResetTask implements Runnable {

	@Override
	public void run() {
		ViewportController.getInstance().release();
	}

}
