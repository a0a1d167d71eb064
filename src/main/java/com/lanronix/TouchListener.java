/*
 * A down event shows Main's zoom buttons, and up, cancel or outside schedules their hiding. Move
 * is ignored, and any other action hides them at once.
 */
package com.lanronix;

import android.view.MotionEvent;
import android.view.View;

/**
 * Обработчик событий касания: нажатие и отпускание передаются в Main.
 */
class TouchListener implements View.OnTouchListener {

	final Main main;

	TouchListener(Main main) {
		this.main = main;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			main.showZoomButtons();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			main.scheduleHideZoom();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			main.hideZoomButtons();
		}
		// Returning false leaves the event unconsumed, so the view's own onTouchEvent still runs.
		return false;
	}

}
