/*
 * Click handler for an EditParamsDialog. It removes dialog 10 and calls removeDialog2(9). It then
 * saves the edited entry in a ServerStore backed by the private preferences file named after the
 * launch address. Last, it starts a session with launch options built from Main's and overridden
 * by the entry. Clicks from any other kind of dialog do nothing.
 */
package com.lanronix;

import android.content.DialogInterface;

import com.lanronix.apps.ResourceEntry;
import com.lanronix.core.LaunchOptions;

class SaveAppParamsListener implements DialogInterface.OnClickListener {

	final Main main;
	SaveAppParamsListener(Main main) {
		this.main = main;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog instanceof EditParamsDialog) {
			main.removeDialog(10);
			main.removeDialog2(9);
			EditParamsDialog editCfg = (EditParamsDialog)dialog;
			editCfg.saveInputs();
			ResourceEntry entry = editCfg.getSettings();
			ServerStore store = new ServerStore(
					main.launchParams.address,
					main.getSharedPreferences(main.launchParams.address, 0));
			store.saveAppSettings(entry);
			LaunchOptions params = new LaunchOptions(main.launchParams);
			params.addressPrefix = entry.name;
			params.hostName = entry.path;
			params.trailer = entry.caption;
			params.fileName = entry.getDirectory();
			main.startSessionThread(params);
		}
	}

}
