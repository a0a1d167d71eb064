/*
 * License dialog that, once accepted, runs Main.handleIntent on Main's current intent.
 */
package com.lanronix;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;

class RestartIntentTask extends LicenseDialog {

	final Main main;
	
	RestartIntentTask(Main main, Activity context, int resourceId) throws IOException {
		super(context, resourceId);
		this.main = main;
	}

	@Override
	protected void onAccepted() {
		Intent intent = main.getIntent();
		main.handleIntent(intent);
	}

}
