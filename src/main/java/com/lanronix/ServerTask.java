/*
 * LicenseDialog subclass built from a notice resource that also holds a ServersActivity reference;
 * accepting the notice does nothing here.
 */
package com.lanronix;

import android.app.Activity;

import java.io.IOException;

class ServerTask extends LicenseDialog {
  final ServersActivity activity2;
    ServerTask(ServersActivity activity2, Activity activity, int noticeResource) throws IOException{
      super(activity, noticeResource);
      this.activity2=activity2;
    }
    @Override
    protected void onAccepted() {
    }
  }
