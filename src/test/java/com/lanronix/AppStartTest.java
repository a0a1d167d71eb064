package com.lanronix;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanronix.guiclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherShowsLicenceThenServerList() {
		ServersActivity a = Robolectric.buildActivity(ServersActivity.class).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof LicenseDialog);
		((CheckBox) d.findViewById(R.id.button_confirm_license_agreement)).setChecked(true);
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		ListView list = a.getListView();
		assertTrue(list.getAdapter().getCount() >= 2);
	}
}
