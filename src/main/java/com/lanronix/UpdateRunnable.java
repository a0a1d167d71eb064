package com.lanronix;

/**
 * Задача, вызывающая обновление вида в Main.
 */
class UpdateRunnable implements Runnable {

	/**
	 * Refreshes Main's view when run.
	 */
	private final Main main;

	public UpdateRunnable(Main main) {
		if (main == null) throw new NullPointerException();
		this.main = main;
	}

	@Override
	public void run() {
		main.hideZoomButtons();
	}

}
