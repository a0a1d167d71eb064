/*
 * Handles the confirm click for forgetting a server: it removes dialog id 2 from ServersActivity,
 * then deletes the entry at the activity's forgetIndex from the preference list and from the
 * server store.
 */
package com.lanronix;

import android.content.DialogInterface;

//confirm deletion
class DeleteServerConfirmListener implements DialogInterface.OnClickListener {
    final ServersActivity activity;

    DeleteServerConfirmListener(ServersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(2);
        // If either removal throws IndexOutOfBoundsException for a stale forgetIndex, it is
        // swallowed and the click just ends.
        try {
            activity.removeServerPreference(activity.forgetIndex);
            activity.forgetServer(activity.forgetIndex);
        } catch (IndexOutOfBoundsException e) {
        }
    }
}
