/*
 * On click, stores helpKey under app_list_help_dont_show when the checkbox is ticked, then removes
 * dialog 6 either way.
 */
package com.lanronix;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

class SaveHelpPreferenceListener implements DialogInterface.OnClickListener {
	final OneServerActivity activity;
	final CheckBox dontShowCheckBox;
	final String helpKey;
	SaveHelpPreferenceListener(OneServerActivity activity, CheckBox cb, String helpKey) {
		this.activity = activity;
		this.dontShowCheckBox = cb;
		this.helpKey = helpKey;
	}

	public void onClick(DialogInterface dialog, int which) {
		if(dontShowCheckBox.isChecked()) {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	        SharedPreferences.Editor ed = prefs.edit();
	        // There is a single key, so a later help key replaces an earlier one.
	        ed.putString("app_list_help_dont_show", helpKey);	        
	        ed.commit();
		}
		activity.removeDialog(6);
	}}
