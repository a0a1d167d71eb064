/*
 * Click listener that calls Main.zoom with 0; the second and third mode listeners pass 1 and 2.
 */
package com.lanronix;

import android.view.View;

/**
 * Обработчик нажатий на кнопку режима 1.
 */
class FirstModeClickListener implements View.OnClickListener {

	final Main main;

	FirstModeClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		main.zoom(0);
	}
}
