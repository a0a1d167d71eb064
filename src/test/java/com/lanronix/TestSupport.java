package com.lanronix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;

import com.lanronix.guiclient.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the tests: every run starts behind the licence agreement, accepted in its dialog. */
final class TestSupport {
	private TestSupport() {
	}

	/** Ticks the licence box and presses OK on the licence dialog that is showing. */
	static void acceptLicence() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof LicenseDialog))
			throw new AssertionError("licence dialog not shown: " + d);
		((CheckBox) d.findViewById(R.id.button_confirm_license_agreement)).setChecked(true);
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
