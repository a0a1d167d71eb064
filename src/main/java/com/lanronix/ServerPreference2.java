/*
 * Plain preference entry for one server; the server name serves as both key and title.
 */
package com.lanronix;

import android.preference.Preference;

class ServerPreference2 extends Preference {
    final ServersActivity activity;

    ServerPreference2(ServersActivity activity, String serverName) {
        super(activity);
        this.activity = activity;
        setKey(serverName);
        setTitle(serverName);
    }
}
