package com.lanronix;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a store search for a PDF reader, because none is installed to show the downloaded file.
 */
class NoPdfReaderClickListener implements DialogInterface.OnClickListener {

	final DownloadProgressTask task;

	NoPdfReaderClickListener(DownloadProgressTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The store app's URI is tried first, then the web page.
		try {
			task.activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pdf+reader&c=apps")));
		} catch (ActivityNotFoundException e) {
			task.activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/search?q=pdf+reader&c=apps")));
		}
	}

}
