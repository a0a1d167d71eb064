/*
 * Handles confirmation of the host-entry dialog. Trimmed text without a comma or slash is added as
 * a server directly; otherwise it is parsed as a URL, and a usable host is offered through dialog
 * 6, with dialog 5 shown when none comes out.
 */
package com.lanronix;

import android.content.DialogInterface;
import android.widget.EditText;

import java.net.MalformedURLException;
import java.net.URL;

class HostEntryClickListener implements DialogInterface.OnClickListener {

	final ServersActivity activity;
	final EditText addressField;
	
	HostEntryClickListener(ServersActivity activity, EditText addressField) {
		this.activity = activity;
		this.addressField = addressField;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		String hostName = this.addressField.getText().toString().trim();
		// Dialog 1 is removed before any follow-up dialog is shown.
		this.activity.removeDialog(1);
		if (hostName!=null && hostName.length() > 0) {
			// See if we are parsing a URL here
			boolean parseUrl = hostName.indexOf(',') >= 0 || hostName.indexOf('/') >= 0;
			if (parseUrl) {
				String extractedHostName = null;
				try {
					URL url = new URL(hostName);
					extractedHostName = url.getHost();
					// A host that still contains a comma or slash is rejected, which leads to
					// dialog 5.
					if (extractedHostName.indexOf(',') >= 0 || extractedHostName.indexOf('/') >= 0) {
						// Not a valid parse result
						extractedHostName = null;
					} else if (extractedHostName!=null) extractedHostName = extractedHostName.trim();
				} catch (MalformedURLException ex) {
				}
				if (extractedHostName!=null && extractedHostName.length() > 0) {
					// Suggest that host name found in URL
					this.activity.serverFromUrl = extractedHostName;
					// serverFromUrl is set first, so dialog 6 and its ReloadClickListener can read
					// it.
					this.activity.showDialog(6);
				} else {
					// Not a valid URL
					this.activity.showDialog(5);
				}
			} else {
				// Plain names are both added to the list and saved as a preference.
				this.activity.addServer(hostName);
				this.activity.addServerPreference(hostName);
			}
		}
	}

}
