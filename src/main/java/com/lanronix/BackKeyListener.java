/*
 * Intercepts Back while Main's keyboard view is visible and hands every other key event to the
 * KeyHandler base.
 */
package com.lanronix;

import android.view.KeyEvent;
import android.view.View;

import com.lanronix.client.KeyHandler;

class BackKeyListener extends KeyHandler {

	final Main main;

	BackKeyListener(Main main) {
		super();
		this.main = main;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && main.keyboardView != null && main.keyboardView.getVisibility() == View.VISIBLE) {
			// The keyboard is hidden on release only, and the press is consumed as well.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				main.hideKeyboard();
			}
		} else {
			return super.onKey(v, keyCode, event);
		}
		return true;
	}

}
