/*
 * On click, removes dialog 7 and finishes the activity with RESULT_OK and an intent for
 * ServersActivity that carries the current server name under the key
 * com.lanronix.login.ServerName.
 */
package com.lanronix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class ReturnToServersOnClick7Listener implements DialogInterface.OnClickListener {
	final OneServerActivity activity;
	ReturnToServersOnClick7Listener(OneServerActivity activity) {
		this.activity = activity;
	}
		
	public void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(7);
		Intent result = new Intent(activity, ServersActivity.class);
		result.putExtra("com.lanronix.login.ServerName", activity.serverName);
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}}
