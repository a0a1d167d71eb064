/*
 * Reads the user name, password, domain and save-password choice from a LoginDialog and dismisses
 * dialog 1. When both user name and password are non-empty, it stores them in the activity's
 * server config, saves the credentials and starts loading again.
 */
package com.lanronix;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanronix.guiclient.R;

class SaveCredentialsOnClickListener implements DialogInterface.OnClickListener {
	final OneServerActivity activity;
	SaveCredentialsOnClickListener(OneServerActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface origDialog, int which) {
		
		// Clicks from any other dialog type are ignored.
		if(origDialog instanceof LoginDialog) {
			LoginDialog dialog = (LoginDialog)origDialog;
			String user = ((EditText)dialog.findViewById(R.id.login_edit)).getText().toString().trim();
			// Unlike the user name and domain, the password is not trimmed, so spaces around it
			// are kept.
			String pwd = ((EditText)dialog.findViewById(R.id.password_edit)).getText().toString();
			String domain = ((EditText)dialog.findViewById(R.id.domain_edit)).getText().toString().trim();
			boolean savePwd = ((CheckBox)dialog.findViewById(R.id.save_password_checkbox)).isChecked();
			
			activity.dismissDialog(1);
			// With an empty user name or password, the dialog is already dismissed and nothing is
			// saved or loaded.
			if(user!=null && user.length()>0 && pwd!=null && pwd.length()>0) {
				activity.serverConfig.setUser(user);
				activity.serverConfig.setUserPassword(pwd);
				activity.serverConfig.setDomain(domain);
				activity.serverConfig.savePassword = savePwd;
				activity.serverStore.saveCredentials(activity.serverConfig);
				activity.startLoading();
			}
		}
	}}
