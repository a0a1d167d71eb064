package com.lanronix;

import android.os.Handler;

import com.lanronix.client.Playable;
import com.lanronix.client.ViewportController;

/**
 * Отложенное переключение состояния экрана: срабатывает, только если
 * желаемое состояние отличается от уже применённого.
 */
class ConnectionStateNotifier implements Playable, Runnable {

	/**
	 * Runs only when the wanted state differs from the applied state.
	 */
	private final Main main;

	boolean wanted = false;
	boolean applied = false;

	public ConnectionStateNotifier(Main main) {
		if (main == null) throw new NullPointerException();
		this.main = main;
	}

	@Override
	public void start() {
		main.requestKeyboardShow();
	}

	public void scheduleCheck(Handler handler, long delay) {
		// Nothing is posted when the states already match; run checks again, because the wanted
		// state may change before the post fires.
		if (wanted == applied) return;
		handler.postDelayed(this, delay);
	}

	public void setWanted(boolean wanted) {
		this.wanted = wanted;
	}

	@Override
	public void stop() {
		main.requestKeyboardHide();
	}

	@Override
	public void run() {
		if (wanted == applied) return;
		// A wanted value of true calls showKeyboardOrMenu(false) and scrolls to the cursor;
		// false triggers hideActiveKeyboard.
		if (wanted) {
			main.showKeyboardOrMenu(false);
			ViewportController controller = ViewportController.getInstance();
			controller.scrollToCursor(false);
		} else {
			main.hideActiveKeyboard();
		}
		// The applied state is updated only after the action, so repeated runs do nothing.
		applied = wanted;
	}

}
