/*
 * Runnable that calls Main.showDialog2 with id 2 when it runs.
 */
package com.lanronix;

final class DelayedActionRunnable implements Runnable {

	final Main main;
	
	DelayedActionRunnable(Main main) {
		this.main = main;
	}
	
	@Override
	public void run() {
		main.showDialog2(2);
	}

}
