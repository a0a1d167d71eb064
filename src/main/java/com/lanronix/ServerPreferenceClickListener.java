/*
 * Opens the server whose name is the clicked preference's title through ServersActivity.openServer
 * with false.
 */
package com.lanronix;

import android.preference.Preference;

class ServerPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final ServersActivity activity;

    ServerPreferenceClickListener(ServersActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The title is cast to String, so a preference titled with another CharSequence type would
        // fail the cast.
        String key = (String) preference.getTitle();
        // A missing or empty title returns false, leaving the click unhandled.
        if (key != null && key.length() != 0) {
            activity.openServer(key, false);
            return true;
        } else {
            return false;
        }
    }
}
