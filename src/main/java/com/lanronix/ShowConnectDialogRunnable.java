/*
 * Runs on the UI thread to show the connect dialog for its ConnectProgressTask, or to mark the
 * task cancelled when no usable activity is attached.
 */
package com.lanronix;

class ShowConnectDialogRunnable implements Runnable {
  final ConnectProgressTask owner;

  ShowConnectDialogRunnable(ConnectProgressTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Locked on the owner so it can wait for reattachment and cannot interleave with
    // ConnectProgressTask.end.
    synchronized (owner) {
      owner.waitForActivity();
      if (owner.activity != null && !owner.activity.isFinishing()) {
        if (owner.activity instanceof DialogHost) {
          ((DialogHost)owner.activity).showDialog2(owner.dialogId);
        } else {
          owner.activity.showDialog(owner.dialogId);
        }
      } else {
        owner.cancelled = true;
      }
    }
  }
}
