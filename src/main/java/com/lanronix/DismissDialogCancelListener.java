/*
 * Removes dialog id 2 from ServersActivity when that dialog is cancelled.
 */
package com.lanronix;

import android.content.DialogInterface;

class DismissDialogCancelListener implements DialogInterface.OnCancelListener {
    final ServersActivity activity;

    DismissDialogCancelListener(ServersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        activity.removeDialog(2);
    }
}
