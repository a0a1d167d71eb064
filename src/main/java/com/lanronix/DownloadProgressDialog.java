/*
 * Progress dialog for downloads that hides the numeric progress text via PlatformCompat once the
 * dialog is created.
 */
package com.lanronix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.lanronix.compat.PlatformCompat;

class DownloadProgressDialog extends ProgressDialog {
  final DownloadProgressTask owner;

  DownloadProgressDialog(DownloadProgressTask owner, Context context) {
    super(context);
    this.owner = owner;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must follow super.onCreate, which builds the views being hidden.
    PlatformCompat.getInstance().hideProgressNumber(this);
  }
}
