/*
 * App list tied to Main. Choosing an entry removes dialog 10, calls removeDialog2(9) and starts a
 * session with launch options built from Main's and overridden by the entry's fields. Editing
 * records the entry as Main.selectedApp and shows dialog 10.
 */
package com.lanronix;

import android.content.Context;

import com.lanronix.apps.ResourceEntry;
import com.lanronix.core.LaunchOptions;

class RunAppListDialog extends AppListDialog {

	final Main main;
	
	RunAppListDialog(Main main, Context context, ResourceEntry[] apps) {
		super(context, apps);
		this.main = main;
	}

	@Override
	public void onAppSelected(ResourceEntry entry) {
		main.removeDialog(10);
		main.removeDialog2(9);
		LaunchOptions params = new LaunchOptions(main.launchParams);
		params.addressPrefix = entry.name;
		params.hostName = entry.path;
		params.trailer = entry.caption;
		params.fileName = entry.getDirectory();
		main.startSessionThread(params);
	}

	@Override
	public boolean onEditAppParams(ResourceEntry entry) {
		if (entry == null) return false;
		main.selectedApp = entry;
		main.showDialog(10);
		return true;
	}

}
