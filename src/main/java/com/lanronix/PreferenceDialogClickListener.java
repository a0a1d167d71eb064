/*
 * Opens dialog id 1 of ServersActivity when the preference is clicked.
 */
package com.lanronix;

import android.preference.Preference;

class PreferenceDialogClickListener implements Preference.OnPreferenceClickListener {
    final ServersActivity activity;

    PreferenceDialogClickListener(ServersActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.showDialog(1);
        // Returning true tells the preference framework the click was handled.
        return true;
    }
}
