/*
 * For a click in an EditParamsDialog, saves its inputs and stores the resulting settings. The
 * selected list preference is refreshed only when it shows that same settings object. The server
 * config is then rebuilt, dialog 5 removed and Main started with launch options built from the
 * settings.
 */
package com.lanronix;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.lanronix.apps.ResourceEntry;
import com.lanronix.core.LaunchOptions;

class StartMainOnClickListener implements DialogInterface.OnClickListener {
	final OneServerActivity activity;
	StartMainOnClickListener(OneServerActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
		if(dialog instanceof EditParamsDialog) {
			EditParamsDialog epdialog = (EditParamsDialog)dialog;
			epdialog.saveInputs();
			ResourceEntry settings = epdialog.getSettings();
			
			PreferenceCategory apps = (PreferenceCategory)activity.findPreference("list_applications");
			// The bounds check skips the refresh when the selected index is negative or past the
			// end of the list.
			if(apps!=null && activity.selectedIndex>=0 && activity.selectedIndex<apps.getPreferenceCount()) {
				Preference pref = apps.getPreference(activity.selectedIndex);
				if(pref instanceof ServerPreference) {
					// This is a reference comparison: only the preference holding this very
					// settings object is refreshed.
					if(((ServerPreference)pref).getServerInfo() == settings)
						((ServerPreference)pref).refresh();
				}
			}
			
			activity.serverStore.saveAppSettings(settings);
			activity.refreshServerConfig();
			
			LaunchOptions startParams = activity.buildParams(settings);
			Intent launchInent = new Intent(activity, Main.class);
			launchInent.putExtra("com.lanronix.gte.Params", startParams);
			// CLEAR_TOP reuses an existing Main instance in the task and closes the activities
			// above it.
			launchInent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.removeDialog(5);
			activity.startActivity(launchInent);
		}
	}

}
