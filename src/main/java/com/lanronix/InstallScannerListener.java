package com.lanronix;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the barcode scanner app so that it can be installed.
 */
class InstallScannerListener implements DialogInterface.OnClickListener {

	final Main main;

	InstallScannerListener(Main main) {
		this.main = main;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The store app's URI is tried first, then the web page.
		try {
			main.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.google.zxing.client.android")));
		} catch (ActivityNotFoundException e) {
			main.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=com.google.zxing.client.android")));
		}
	}

}
