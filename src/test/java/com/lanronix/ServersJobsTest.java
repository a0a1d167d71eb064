package com.lanronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanronix.guiclient.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The jobs of the server list (ServersActivity) and the server screen (OneServerActivity). */
@RunWith(RobolectricTestRunner.class)
public class ServersJobsTest {
	/** App-list loads that were started; they are held here, the stand-in server tests run them. */
	private final List<Runnable> loads = new ArrayList<>();

	@Before
	public void holdLoads() {
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
	}

	@After
	public void dropLoad() {
		OneServerActivity.loadTask = null;
	}

	// ---- licence ----

	@Test
	public void licenceOkNeedsTheBoxAndAcceptingIsRemembered() {
		ServersActivity a = Robolectric.buildActivity(ServersActivity.class).setup().get();
		AlertDialog d = latest();
		assertTrue(d instanceof LicenseDialog);
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((CheckBox) d.findViewById(R.id.button_confirm_license_agreement)).setChecked(true);
		assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertEquals(a.getString(R.string.msg_license_text_version),
				prefs().getString("dont_show_license_version", null));

		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(ServersActivity.class).setup();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void cancellingTheLicenceClosesTheScreenAndStoresNothing() {
		ServersActivity a = Robolectric.buildActivity(ServersActivity.class).setup().get();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertNull(prefs().getString("dont_show_license_version", null));
	}

	@Test
	public void mainStartedDirectlyShowsTheLicence() {
		Robolectric.buildActivity(Main.class).setup();
		TestSupport.acceptLicence();
		assertNotNull(prefs().getString("dont_show_license_version", null));
	}

	@Test
	@Config(shadows = UnreadableLicence.class)
	public void unreadableLicenceShowsTheErrorAndItsOkClosesTheScreen() {
		ServersActivity a = Robolectric.buildActivity(ServersActivity.class).setup().get();
		AlertDialog d = latest();
		assertTrue(d instanceof ServersErrorDialog);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertNull(prefs().getString("dont_show_license_version", null));
	}

	// ---- add a server ----

	@Test
	public void plainHostIsAddedToListAndPreference() {
		ServersActivity a = startList(null);
		enterHost(a, " host1 ");
		assertTrue(row(a, "host1") > 0);
		assertEquals("host1", prefs().getString("servers", null));
	}

	@Test
	public void urlEntryOffersItsHost() {
		ServersActivity a = startList("a");
		enterHost(a, "http://host2.example:8080/path");
		assertEquals(a.getString(R.string.msg_maybe_add_server_from_url, "host2.example"), message(latest()));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(row(a, "host2.example") > row(a, "a"));
		assertEquals("a,host2.example", prefs().getString("servers", null));
	}

	@Test
	public void invalidEntryShowsInvalidHostAndNeitherItNorAnEmptyOneIsAdded() {
		ServersActivity a = startList(null);
		String invalid = a.getString(R.string.msg_error_invalid_chars_in_host_name);
		// not a URL, a URL whose host has a comma
		for (String entry : new String[] { "host/x", "http://a,b/" }) {
			enterHost(a, entry);
			assertEquals(entry, invalid, message(latest()));
			press(AlertDialog.BUTTON_NEGATIVE);
		}
		// an empty field just closes the entry dialog
		enterHost(a, "  ");
		assertFalse(latest().isShowing());
		assertEquals(2, a.getListView().getAdapter().getCount());
		assertEquals("", prefs().getString("servers", ""));
	}

	@Test
	public void storedListIsTrimmedAndDeduplicatedAndAHostIsNotAddedTwice() {
		ServersActivity a = startList("a, b,,a");
		assertTrue(row(a, "a") == 1 && row(a, "b") == 2);
		enterHost(a, "b");
		assertEquals(4, a.getListView().getAdapter().getCount());
		assertEquals("a, b,,a", prefs().getString("servers", null));
	}

	// ---- open a server, credentials, app list ----

	@Test
	public void tappedServerAsksLoginStoresItAndLoadsApps() {
		ServersActivity list = startList("host1");
		open(list, "host1");
		AlertDialog d = latest();
		assertTrue(d instanceof LoginDialog);
		((EditText) d.findViewById(R.id.login_edit)).setText("alice");
		((EditText) d.findViewById(R.id.password_edit)).setText("secret");
		((EditText) d.findViewById(R.id.domain_edit)).setText("dom");
		((CheckBox) d.findViewById(R.id.save_password_checkbox)).setChecked(true);
		press(AlertDialog.BUTTON_POSITIVE);

		SharedPreferences p = server("host1");
		assertEquals("alice", p.getString("pref_user_name", null));
		assertEquals("secret", p.getString("pref_user_password", null));
		assertEquals("dom", p.getString("pref_user_domain", null));
		assertTrue(latest() instanceof ProgressDialog);
		assertEquals(1, loads.size());
	}

	@Test
	public void passwordIsKeptOnlyWhenItsBoxIsChecked() {
		server("host1").edit().putString("pref_user_name", "old").putString("pref_user_password", "oldpw").commit();
		open(startList("host1"), "host1", R.id.menu_item_change_login);
		AlertDialog d = latest();
		((EditText) d.findViewById(R.id.login_edit)).setText("bob");
		((CheckBox) d.findViewById(R.id.save_password_checkbox)).setChecked(false);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("bob", server("host1").getString("pref_user_name", null));
		assertFalse(server("host1").contains("pref_user_password"));
		assertEquals(1, loads.size());
	}

	@Test
	public void emptyPasswordStoresNothingAndDoesNotLoad() {
		open(startList("host1"), "host1");
		AlertDialog d = latest();
		((EditText) d.findViewById(R.id.login_edit)).setText("alice");
		assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(server("host1").contains("pref_user_name"));
		assertTrue(loads.isEmpty());
	}

	@Test
	public void storedCredentialsLoadAtOnceAndChangeLoginIsOfferedOnlyThen() {
		server("host1").edit().putString("pref_user_name", "alice").putString("pref_user_password", "pw").commit();
		ServersActivity list = startList("host1,host2");
		assertFalse(menuOffers(list, "host2", R.id.menu_item_change_login));
		assertTrue(menuOffers(list, "host1", R.id.menu_item_change_login));

		int shown = ShadowDialog.getShownDialogs().size();
		open(list, "host1", R.id.menu_item_open_server);
		assertTrue(latest() instanceof ProgressDialog);
		for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
			assertFalse(d instanceof LoginDialog);
		assertEquals(1, loads.size());
		OneServerActivity.loadTask = null;

		open(list, "host1", R.id.menu_item_change_login);
		AlertDialog d = latest();
		assertTrue(d instanceof LoginDialog);
		assertEquals("alice", ((EditText) d.findViewById(R.id.login_edit)).getText().toString());
	}

	// ---- a server's settings ----

	@Test
	public void settingsGoToTheServersOwnFileShowSummariesAndAreReadBack() {
		OneServerActivity s = open(startList("host1"), "host1");
		press(AlertDialog.BUTTON_NEGATIVE); // "not now" on the login dialog
		clickRow(s, "pref_port");
		((EditTextPreference) s.findPreference("pref_port")).getEditText().setText("7000");
		press(AlertDialog.BUTTON_POSITIVE);
		choose(s, "pref_compression", "9");
		choose(s, "pref_display_resolution", "1024x768");
		choose(s, "pref_reconnect_timeout", "120");
		choose(s, "pref_destroy_timeout", "5");

		SharedPreferences p = server("host1");
		assertEquals("7000", p.getString("pref_port", null));
		assertFalse(prefs().contains("pref_port"));
		assertEquals(s.getString(R.string.label_pref_port_summary, 7000), s.findPreference("pref_port").getSummary());
		assertEquals(s.getString(R.string.label_pref_compression_summary, s.getString(R.string.pref_entry_compression_best)),
				s.findPreference("pref_compression").getSummary());

		s.refreshServerConfig();
		com.lanronix.apps.LaunchOptions o = s.serverConfig;
		assertEquals(7000, o.port);
		assertEquals(9, o.compression);
		assertEquals("1024x768", o.resolution);
		assertEquals(120, o.idleTimeout);
		assertEquals(5, o.destroyTimeoutMinutes);
		assertEquals("host1", o.address);
	}

	@Test
	public void specialValuesGetTheirOwnSummariesAndBadNumbersFallBack() {
		OneServerActivity s = open(startList("host1"), "host1");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(s.getString(R.string.label_pref_downlink_unlimited_summary), s.findPreference("pref_downlink").getSummary());
		choose(s, "pref_destroy_timeout", "-1");
		assertEquals(s.getString(R.string.label_pref_destroy_timeout_never_summary), s.findPreference("pref_destroy_timeout").getSummary());
		clickRow(s, "pref_port");
		((EditTextPreference) s.findPreference("pref_port")).getEditText().setText("x1");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(s.getString(R.string.label_pref_port_summary, 6601), s.findPreference("pref_port").getSummary());
		s.refreshServerConfig();
		assertEquals(6601, s.serverConfig.port);
		assertEquals(-1, s.serverConfig.destroyTimeoutMinutes);
	}

	@Test
	public void turningOffOnePrinterChoiceTurnsOnTheOther() {
		OneServerActivity s = open(startList("host1"), "host1");
		press(AlertDialog.BUTTON_NEGATIVE);
		clickRow(s, "pref_map_printers");
		assertFalse(server("host1").getBoolean("pref_map_printers", true));
		assertTrue(server("host1").getBoolean("pref_show_server_printers", false));
		clickRow(s, "pref_show_server_printers");
		assertTrue(server("host1").getBoolean("pref_map_printers", false));
	}

	// ---- forget a server ----

	@Test
	public void forgettingFromTheListRemovesThatRowAndItsSettingsOnly() {
		server("a").edit().putString("pref_port", "1").commit();
		server("b").edit().putString("pref_port", "2").commit();
		ServersActivity list = startList("a,b,c");
		contextMenu(list, "b", R.id.menu_item_forget_server);
		assertEquals(list.getString(R.string.msg_confirm_forget_server, "b"), message(latest()));
		press(AlertDialog.BUTTON_POSITIVE);

		assertEquals(-1, row(list, "b"));
		assertTrue(row(list, "a") == 1 && row(list, "c") == 2);
		assertEquals("a,c", prefs().getString("servers", null));
		assertFalse(prefsFile(list, "b").exists());
		assertTrue(prefsFile(list, "a").exists());
		assertTrue(server("b").getAll().isEmpty());
	}

	@Test
	public void forgettingFromTheServerScreenRemovesItFromTheList() {
		server("b").edit().putString("pref_port", "2").commit();
		ServersActivity list = startList("a,b");
		clickRow(list, "b");
		Intent started = shadowOf(list).getNextStartedActivity();
		OneServerActivity s = Robolectric.buildActivity(OneServerActivity.class, started).setup().get();
		press(AlertDialog.BUTTON_NEGATIVE);
		shadowOf(s).clickMenuItem(R.id.menu_item_forget_server);
		ShadowLooper.idleMainLooper();
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
		shadowOf(list).receiveResult(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		ShadowLooper.idleMainLooper();

		assertEquals(-1, row(list, "b"));
		assertEquals("a", prefs().getString("servers", null));
		assertFalse(prefsFile(list, "b").exists());
	}

	// ---- old version installed ----

	@Test
	public void oldVersionOffersAppSettingsAndUninstallLaterGoesOn() {
		installOld(50331648);
		ServersActivity a = Robolectric.buildActivity(ServersActivity.class).setup().get();
		assertEquals(a.getString(R.string.dialog_old_version), message(latest()));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals("com.lanronix", settings.getStringExtra("com.android.settings.ApplicationPkgName"));

		shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.dialog_old_version), message(latest()));
		press(AlertDialog.BUTTON_NEGATIVE);
		TestSupport.acceptLicence();
		assertFalse(a.isFinishing());
	}

	@Test
	public void versionsOutsideTheRangeGoStraightToTheLicence() {
		for (int v : new int[] { 50331647, 50661376 }) {
			installOld(v);
			Robolectric.buildActivity(ServersActivity.class).setup();
			assertTrue("versionCode " + v, latest() instanceof LicenseDialog);
		}
	}

	@Test
	public void cancellingTheOldVersionDialogClosesTheScreen() {
		installOld(50661375);
		ServersActivity a = Robolectric.buildActivity(ServersActivity.class).setup().get();
		latest().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	// ---- steps ----

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static SharedPreferences server(String host) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(host, Context.MODE_PRIVATE);
	}

	private static File prefsFile(Context c, String host) {
		return new File(new File(c.getFilesDir().getParentFile(), "shared_prefs"), host + ".xml");
	}

	private static void installOld(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.lanronix";
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static ServersActivity startList(String servers) {
		if (servers != null)
			prefs().edit().putString("servers", servers).commit();
		ServersActivity a = Robolectric.buildActivity(ServersActivity.class).setup().get();
		TestSupport.acceptLicence();
		return a;
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private static void press(int which) {
		latest().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Row of the preference with this key in the activity's list, or -1. */
	private static int row(PreferenceActivity a, String key) {
		ListAdapter ad = a.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey()))
				return i;
		return -1;
	}

	private static void clickRow(PreferenceActivity a, String key) {
		ListView l = a.getListView();
		int p = row(a, key);
		assertTrue(key, p >= 0);
		l.performItemClick(l.getAdapter().getView(p, null, l), p, l.getAdapter().getItemId(p));
		ShadowLooper.idleMainLooper();
	}

	private static void enterHost(ServersActivity a, String text) {
		clickRow(a, "add_server");
		((EditText) latest().findViewById(R.id.add_server_input_field)).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Picks the entry with this value in a list preference's dialog. */
	private static void choose(PreferenceActivity a, String key, String value) {
		clickRow(a, key);
		int i = ((ListPreference) a.findPreference(key)).findIndexOfValue(value);
		ListView l = latest().getListView();
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses the row and returns the context menu dialog's list. */
	private static ListView longPress(PreferenceActivity a, String key) {
		ListView l = a.getListView();
		int p = row(a, key);
		assertTrue(l.showContextMenuForChild(l.getChildAt(p - l.getFirstVisiblePosition())));
		ShadowLooper.idleMainLooper();
		return latest().getListView();
	}

	private static int menuRow(ListView menu, int itemId) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
				return i;
		return -1;
	}

	private static boolean menuOffers(PreferenceActivity a, String key, int itemId) {
		ListView menu = longPress(a, key);
		boolean offered = menuRow(menu, itemId) >= 0;
		latest().dismiss();
		ShadowLooper.idleMainLooper();
		return offered;
	}

	private static void contextMenu(PreferenceActivity a, String key, int itemId) {
		ListView menu = longPress(a, key);
		int i = menuRow(menu, itemId);
		assertTrue(i >= 0);
		menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	/** Taps the server row and starts the screen it asks for. */
	private static OneServerActivity open(ServersActivity list, String host) {
		clickRow(list, host);
		return startOne(list, host, false);
	}

	/** Opens the server through the list's context menu item. */
	private static OneServerActivity open(ServersActivity list, String host, int itemId) {
		contextMenu(list, host, itemId);
		return startOne(list, host, itemId == R.id.menu_item_change_login);
	}

	private static OneServerActivity startOne(ServersActivity list, String host, boolean forced) {
		Intent i = shadowOf(list).getNextStartedActivity();
		assertEquals(OneServerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(host, i.getStringExtra("com.lanronix.login.ServerName"));
		assertEquals(forced, i.getBooleanExtra("com.lanronix.login.Forced", !forced));
		return Robolectric.buildActivity(OneServerActivity.class, i).setup().get();
	}

	/** Resources whose licence text cannot be read. */
	@Implements(Resources.class)
	public static class UnreadableLicence extends ShadowResources {
		@RealObject
		Resources real;

		@Implementation
		protected InputStream openRawResource(int id) {
			if (id != R.raw.license)
				return reflector(ResourcesReflector.class, real).openRawResource(id);
			return new InputStream() {
				@Override
				public int available() throws IOException {
					throw new IOException("licence unreadable");
				}

				@Override
				public int read() throws IOException {
					throw new IOException("licence unreadable");
				}
			};
		}
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		InputStream openRawResource(int id);
	}
}
