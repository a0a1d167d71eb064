/*
 * Stores the shortlist selected in a KeyboardLayoutDialog2 under keyboard_layout_shortlist in
 * default preferences. It then dismisses dialog 14, refreshes Main's layout icon and shows dialog
 * 5.
 */
package com.lanronix;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SaveShortlistListener implements DialogInterface.OnClickListener {

	final Main main;
	
	SaveShortlistListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog instanceof KeyboardLayoutDialog2) {
			KeyboardLayoutDialog2 checkList = (KeyboardLayoutDialog2)dialog;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((Dialog) dialog).getContext());
			SharedPreferences.Editor editor = prefs.edit();
			String selectedIds = checkList.getSelectedIds();
			// A null selection removes the key instead of storing an empty value.
			if (selectedIds == null) {
				editor.remove("keyboard_layout_shortlist");
			} else {
				editor.putString("keyboard_layout_shortlist", selectedIds);
			}
			editor.commit();
		}
		// These steps run for any clicked dialog, whether it is a layout list or not.
		main.dismissDialog(14);
		main.updateKeyboardLayoutIcon();
		main.showDialog(5);
	}

}
