/*
 * Click listener that calls Main.zoom with 1, between the 0 and 2 of the first and third mode
 * listeners.
 */
package com.lanronix;

import android.view.View;

/**
 * Обработчик нажатий на кнопку режима 2.
 */
class SecondModeClickListener implements View.OnClickListener {

	final Main main;

	SecondModeClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		main.zoom(1);
	}

}
