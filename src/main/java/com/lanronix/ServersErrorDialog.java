package com.lanronix;

import android.content.Context;

/**
 * Error dialog for the servers screen that finishes the whole activity once the error is
 * acknowledged.
 */
class ServersErrorDialog extends ErrorDialog {

	final ServersActivity activity;
	
	/**
	 * Error dialog of the servers screen; the activity finishes
	 * once the error is acknowledged.
	 */
	ServersErrorDialog(ServersActivity activity, Context context,
			int code, Throwable message, DialogResult customAction,
			boolean finishing) {
		super(context, code, message, customAction, finishing);
		this.activity = activity;
	}
	
	@Override
	public void onAcknowledged() {
		this.activity.finish();
	}

}
