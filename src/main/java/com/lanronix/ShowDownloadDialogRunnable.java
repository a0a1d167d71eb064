/*
 * Shows the download dialog once on the UI thread unless cancelled first, targeting whichever
 * activity was last attached.
 */
package com.lanronix;

import android.app.Activity;

class ShowDownloadDialogRunnable implements Runnable {
  private boolean cancelled=false;
  private Activity activity;
  private final int dialogId;

  ShowDownloadDialogRunnable(Activity activity, int dialogId) {
    this.activity = activity;
    this.dialogId = dialogId;
  }

  /**
   * Synchronized with run, so after cancel returns the dialog can no longer be shown by this
   * runnable.
   */
  public synchronized void cancel() {
    cancelled = true;
  }

  /**
   * Lets DownloadProgressTask move a queued show to the newly attached activity; null makes run do
   * nothing.
   */
  public synchronized void attachActivity(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    synchronized (this) {
      if (!cancelled && activity != null) {
        if (activity instanceof DialogHost) {
          ((DialogHost)activity).showDialog2(dialogId);
        } else {
          activity.showDialog(dialogId);
        }
      }
    }
  }
}
