/*
 * Applies a layout picked in the dialog. It dismisses dialog 5, then either opens dialog 14 for
 * "more" or switches Main to the Android keyboard or a named locale. Finally it records the choice
 * in default preferences.
 */
package com.lanronix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanronix.client.ViewportController;

class KeyboardLayoutDialog extends KeyboardLayoutDialog2 {

	final Main main;
	
	KeyboardLayoutDialog(Main main, Context context, int enabledLayout) {
		super(context, enabledLayout);
		this.main = main;
	}

	@Override
	protected void onLayoutChosen(String localeCode) {
		// oldLayout stays 1 on the Android path; the locale path takes the controller's scroll
		// mode after the locale is applied.
		int oldLayout = 1;
		main.dismissDialog(5);
		if ("more".equals(localeCode)) {
			main.showDialog(14);
			return;
		}
		if (!main.androidKeyboardLayout) {
			main.hideKeyboard();
		}
		if ("android".equalsIgnoreCase(localeCode)) {
			main.androidKeyboardLayout = true;
			main.showKeyboardOrMenu(true);
			int localeId = ViewportController.getLocaleId(getContext());
			ViewportController.getInstance().setScrollMode(localeId);
		} else {
			main.androidKeyboardLayout = false;
			main.useKeyboardLocale(localeCode);
			main.updateLayout();
			oldLayout = ViewportController.getInstance().getScrollMode();
		}
		main.updateKeyboardLayoutIcon();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		int newLayout = getInputLayoutId();
		// If oldLayout matches the dialog's input layout id, the saved locale is removed;
		// otherwise the code is saved.
		if (oldLayout == newLayout) {
			editor.remove("keyboard_layout_locale");
		} else {
			editor.putString("keyboard_layout_locale", localeCode);
		}
		editor.commit();

	}
}
