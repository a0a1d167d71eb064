/*
 * Removes dialog id 2 from ServersActivity when a button of that dialog is clicked.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener {
    final ServersActivity activity;

    DismissDialogClickListener(ServersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(2);
    }
}
