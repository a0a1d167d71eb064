/*
 * Download dialog Cancel button; it cancels the dialog, which runs DownloadProgressTask.onCancel.
 */
package com.lanronix;

import android.content.DialogInterface;

class DownloadCancelClickListener implements DialogInterface.OnClickListener {
  final DownloadProgressTask owner;

  DownloadCancelClickListener(DownloadProgressTask owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface arg0, int arg1) {
    arg0.cancel();
  }
}
