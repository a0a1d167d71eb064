/*
 * Click listener that calls Main.zoom with 2 when its view is clicked.
 */
package com.lanronix;

import android.view.View;

class ThirdModeClickListener implements View.OnClickListener {

	final Main main;

	ThirdModeClickListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(View v) {
		main.zoom(2);
	}

}
