/*
 * Copies the owner's current message into its connect progress dialog, if that dialog has been
 * built.
 */
package com.lanronix;

class UpdateConnectMessageRunnable implements Runnable {
  final ConnectProgressTask owner;

  UpdateConnectMessageRunnable(ConnectProgressTask owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    if (owner.progressDialog!=null) {
      owner.progressDialog.setMessage(owner.message);
    }
  }
}
