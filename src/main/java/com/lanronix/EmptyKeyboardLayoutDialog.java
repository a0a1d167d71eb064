/*
 * Layout dialog subclass with an empty onLayoutChosen hook, so a chosen locale code is ignored
 * here.
 */
package com.lanronix;

import android.content.Context;

class EmptyKeyboardLayoutDialog extends KeyboardLayoutDialog2 {

	final Main main;
	
	EmptyKeyboardLayoutDialog (Main main, Context context, int enabledLayout) {
		super(context, enabledLayout);
		this.main = main;
	}

	@Override
	protected void onLayoutChosen(String localeCode) {}

}
