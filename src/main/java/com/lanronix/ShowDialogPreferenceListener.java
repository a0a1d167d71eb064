package com.lanronix;

import android.preference.Preference;

/**
 * Opens dialog 1 when the preference is clicked, and returns true to mark the click as handled.
 */
class ShowDialogPreferenceListener implements Preference.OnPreferenceClickListener {
	final OneServerActivity activity;
	ShowDialogPreferenceListener(OneServerActivity activity) {
		this.activity = activity;
	}
    public boolean onPreferenceClick(Preference preference) {
        activity.showDialog(1);
        return true;
    }}
