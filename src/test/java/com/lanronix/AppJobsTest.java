package com.lanronix;

import static com.lanronix.EndToEndTest.clickItem;
import static com.lanronix.EndToEndTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanronix.client.ViewportController;
import com.lanronix.guiclient.R;
import com.lanronix.stub.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * On the stand-in server: list a server's applications, run one (cancelling its
 * connect), edit an application's directory and arguments, and run it from a home-screen shortcut.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {
	private StandInServer server;
	private int port;
	private ServersActivity servers;
	private ActivityController<Main> main;
	private final List<ServerSocket> relays = new java.util.ArrayList<>();

	@Before
	public void startStandIn() throws Exception {
		server = new StandInServer(0, "demo", "demo", new File("stubs/apps.txt"), false);
		port = server.start();
	}

	@After
	public void stopAll() throws Exception {
		if (main != null) {
			// the user's exit (again while the session is still starting); its sessions end before the
			// next test, as they are static
			long[] exitAt = {0};
			waitFor("the sessions' end", () -> {
				if (System.currentTimeMillis() > exitAt[0]) {
					new DisconnectConfirmListener(main.get()).onClick(null, 0);
					exitAt[0] = System.currentTimeMillis() + 3000;
				}
				return ViewportController.getInstance().getSuspendCount() <= 0;
			});
			main.get().finish();
			main.pause().stop().destroy();
		}
		OneServerActivity.loadTask = null;
		for (ServerSocket r : relays) r.close();
		server.stop();
	}

	// ---- list a server's applications ----

	@Test
	public void listShowsProgressThenNamesAndIconsAndHelpUntilDontShowAgain() throws Exception {
		OneServerActivity one = login(port, "demo");
		ShadowLooper.idleMainLooper();
		assertTrue(shown(ProgressDialog.class, one.getString(R.string.msg_progress_applist_title)) > 0);
		PreferenceCategory list = awaitList(one);
		String[] names = {"Notepad", "Calculator", "Order Entry"};
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], String.valueOf(list.getPreference(i).getTitle()));
		// icons: the stand-in's colour (inside a black frame); the app's own icon where it sent none
		assertEquals(0xFF3366CC, centre(icon(one, "Notepad")));
		assertEquals(0xFFCC6633, centre(icon(one, "Order Entry")));
		assertEquals(R.drawable.icon, shadowOf(icon(one, "Calculator")).getCreatedFromResId());
		// the help shows the first time; OK without the box keeps it for the next time
		AlertDialog help = help();
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		awaitList(reopen());
		help = help();
		((CheckBox) help.findViewById(R.id.button_dont_show_again)).setChecked(true);
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		int helps = helpsShown();
		awaitList(reopen());
		assertEquals(helps, helpsShown());
	}

	@Test
	public void wrongPasswordGivesTheErrorWhoseRetryOpensTheLogin() throws Exception {
		OneServerActivity one = login(port, "wrong");
		ErrorDialog error = awaitError();
		assertEquals("Wrong user name or password", message(error));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again instanceof LoginDialog && again.isShowing());
		// a password longer than the login's 32-byte field is refused the same way
		((EditText) again.findViewById(R.id.password_edit)).setText("a-much-too-long-password-of-40-letters!!");
		((AlertDialog) again).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		error = awaitError();
		assertEquals("Wrong user name or password", message(error));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		again = ShadowDialog.getLatestDialog();
		assertTrue(again instanceof LoginDialog && again.isShowing());
		// the right password then lists the applications
		((EditText) again.findViewById(R.id.password_edit)).setText("demo");
		((AlertDialog) again).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(3, awaitList(one).getPreferenceCount());
	}

	@Test
	public void serverThatDoesNotAnswerGivesTheConnectionErrorWhoseRetryLoadsAgain() throws Exception {
		server.stop(); // nothing answers on its port
		OneServerActivity one = login(port, "demo");
		ErrorDialog error = awaitError();
		assertEquals(one.getString(R.string.msg_vtm_err_connect), message(error));
		assertEquals(one.getString(R.string.button_retry), error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// the server comes back on the same port; retry loads the list, not the login
		server = new StandInServer(port, "demo", "demo", new File("stubs/apps.txt"), false);
		server.start();
		int loads = shown(ProgressDialog.class, one.getString(R.string.msg_progress_applist_title));
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(loads + 1, shown(ProgressDialog.class, one.getString(R.string.msg_progress_applist_title)));
		assertEquals(3, awaitList(one).getPreferenceCount());
	}

	@Test
	public void cancellingTheListProgressDropsTheLoadAndALaterLoginLoads() throws Exception {
		// the load is held on its way to the stand-in until the user has cancelled it
		CountDownLatch release = new CountDownLatch(1);
		OneServerActivity one = login(holdingRelay(release), "demo");
		ShadowLooper.idleMainLooper();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		progress.cancel();
		ShadowLooper.idleMainLooper();
		release.countDown();
		idle(500);
		PreferenceCategory list = (PreferenceCategory) one.findPreference("list_applications");
		assertFalse("a cancelled load shows its list", list.getPreference(0) instanceof ServerPreference);
		assertFalse(ShadowDialog.getLatestDialog() instanceof ErrorDialog);
		// logging in again loads the list
		clickItem(one.getListView(), one.findPreference("server_login"));
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof LoginDialog);
		((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(3, awaitList(one).getPreferenceCount());
		// the cancelled load stopped before it asked for the list
		assertEquals(1, server.events().stream().filter(e -> e.startsWith("list user=")).count());
	}

	// ---- run an application, cancel its connect ----

	@Test
	public void cancellingTheConnectProgressStopsTheConnect() throws Exception {
		OneServerActivity one = login(port, "demo");
		awaitList(one);
		// the connect is held on its way to the stand-in, so the user sees the progress and cancels it
		CountDownLatch release = new CountDownLatch(1);
		int held = holdingRelay(release);
		((EditTextPreference) one.findPreference("pref_port")).setText(Integer.toString(held));
		startMain(tap(one, "Notepad"));
		// the connect progress shows after its delay
		waitFor("the connect progress", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
		});
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(main.get().getString(R.string.msg_connect_title), shadowOf(progress).getTitle().toString());
		progress.cancel();
		ShadowLooper.idleMainLooper();
		release.countDown();
		// the login it had sent is the last step: the client then ends the connection, starts no
		// application and shows no error
		awaitEvent("login user=demo app=Notepad");
		waitFor("the stand-in's next event", () -> !server.events().get(server.events().size() - 1).startsWith("login "));
		assertNull("application started after cancel", server.waitForEvent("start app=", 0));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ErrorDialog);
	}

	// ---- edit an application's directory and arguments ----

	@Test
	public void editedDirectoryAndArgumentsAreStoredPerAppAndUsedWhenItRuns() throws Exception {
		withEditorApp();
		OneServerActivity one = login(port, "demo");
		awaitList(one);
		help().dismiss();
		EditParamsDialog edit = editParams(one, "Editor");
		((EditText) edit.findViewById(R.id.edit_dir)).setText("C:\\Temp");
		((EditText) edit.findViewById(R.id.edit_params)).setText("notes.txt");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Run starts Main with them (Main sends them as the login's working directory and arguments)
		com.lanronix.core.LaunchOptions run = params(shadowOf(one).getNextStartedActivity());
		assertEquals("C:\\Temp Editor::C:\\Tools\\edit.exe notes.txt", run.fileName + " " + run.addressPrefix + "::" + run.hostName + " " + run.trailer);
		// stored for this app only: the list shows them next time, and a tap runs with them
		OneServerActivity again = reopen();
		awaitList(again);
		assertEquals(again.getString(R.string.label_dir_summary, "C:\\Temp"), summary(again, "Editor"));
		run = params(tap(again, "Editor"));
		assertEquals("C:\\Temp notes.txt", run.fileName + " " + run.trailer);
		run = params(tap(again, "Calculator"));
		assertEquals("C:\\Windows -scientific", run.fileName + " " + run.trailer);
	}

	@Test
	public void editLocksPresetFieldsShowsStoredOnesAndClearingForgetsThem() throws Exception {
		withEditorApp();
		OneServerActivity one = login(port, "demo");
		awaitList(one);
		help().dismiss();
		// Calculator publishes its arguments: only the directory can be edited
		EditParamsDialog edit = editParams(one, "Calculator");
		assertFalse(((EditText) edit.findViewById(R.id.edit_params)).isEnabled());
		assertTrue(((EditText) edit.findViewById(R.id.edit_dir)).isEnabled());
		edit.cancel();
		ShadowLooper.idleMainLooper();
		edit = editParams(one, "Editor");
		((EditText) edit.findViewById(R.id.edit_dir)).setText("C:\\Temp");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		OneServerActivity again = reopen();
		awaitList(again);
		edit = editParams(again, "Editor");
		EditText dir = edit.findViewById(R.id.edit_dir);
		assertEquals("C:\\Temp", dir.getText().toString());
		dir.setText("");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// nothing stored any more: the program's own folder is the directory again
		assertEquals("C:\\Tools", params(shadowOf(again).getNextStartedActivity()).fileName);
		assertFalse(again.getSharedPreferences("127.0.0.1", 0).contains("app_settings_4"));
	}

	@Test
	public void bothPresetShowsTheAllParamsPresetMessage() throws Exception {
		OneServerActivity one = login(port, "demo");
		awaitList(one);
		help().dismiss();
		contextMenu(one, "Notepad", R.id.menu_item_edit_app_params);
		Dialog d = ShadowDialog.getLatestDialog();
		assertFalse(d instanceof EditParamsDialog);
		assertEquals(one.getString(R.string.msg_all_params_preset),
				((TextView) d.findViewById(android.R.id.message)).getText().toString());
	}

	// ---- home-screen shortcut ----

	@Test
	public void shortcutBroadcastsTheScrambledCommandLineAndStartsTheSameApp() throws Exception {
		OneServerActivity one = login(port, "demo");
		awaitList(one);
		help().dismiss();
		Intent install = shortcut(one, "Order Entry");
		assertEquals("Order Entry@127.0.0.1", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		assertEquals(0xFFCC6633, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		String arg = shortcut.getStringExtra("com.lanronix.gte.Params");
		assertTrue(arg, arg.startsWith("-earg=!"));
		assertFalse("not scrambled: " + arg, arg.contains("orders.exe") || arg.contains("demo"));
		// the launcher starts Main with it: the same application runs on the stand-in
		startMain(shortcut);
		awaitEvent("login user=demo app=Order Entry args=-db sales dir=D:\\Apps\\Orders");
		awaitEvent("start app=Order Entry args=-db sales");
	}

	@Test
	public void shortcutOfAnAppWithoutIconOrDirectoryUsesTheAppIconAndReadsBack() throws Exception {
		OneServerActivity one = login(port, "demo");
		awaitList(one);
		help().dismiss();
		Intent install = shortcut(one, "Calculator");
		Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(one.getResources().getResourceName(R.drawable.icon), icon.resourceName);
		// no directory: "." stands in for it, so the command line Main reads still names the program
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		com.lanronix.core.LaunchOptions read = new com.lanronix.core.LaunchOptions(shortcut.getStringExtra("com.lanronix.gte.Params"));
		assertEquals(". Calculator::C:\\Windows\\calc.exe -scientific",
				read.fileName + " " + read.addressPrefix + "::" + read.hostName + " " + read.trailer);
	}

	/** "Create shortcut" from the app's context menu; returns the install broadcast. */
	private static Intent shortcut(OneServerActivity one, String app) {
		contextMenu(one, app, R.id.menu_item_create_app_shortcut);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		return install;
	}

	// ---- steps ----

	/** From the launcher: accept the licence, add 127.0.0.1, open it, set the port, log in. */
	private OneServerActivity login(int serverPort, String password) throws Exception {
		servers = Robolectric.buildActivity(ServersActivity.class).setup().get();
		TestSupport.acceptLicence();
		clickItem(servers.getListView(), servers.findPreference("add_server"));
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.add_server_input_field)).setText("127.0.0.1");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		OneServerActivity one = reopen();
		((EditTextPreference) one.findPreference("pref_port")).setText(Integer.toString(serverPort));
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof LoginDialog);
		((EditText) login.findViewById(R.id.login_edit)).setText("demo");
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		((CheckBox) login.findViewById(R.id.save_password_checkbox)).setChecked(true);
		((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return one;
	}

	/** Taps the server's row in the server list. */
	private OneServerActivity reopen() {
		clickItem(servers.getListView(), servers.findPreference("127.0.0.1"));
		return Robolectric.buildActivity(OneServerActivity.class, shadowOf(servers).getNextStartedActivity()).setup().get();
	}

	/** The stand-in again, publishing one more application that presets neither directory nor arguments. */
	private void withEditorApp() throws Exception {
		server.stop();
		File apps = File.createTempFile("apps", ".txt");
		apps.deleteOnExit();
		List<String> lines = new java.util.ArrayList<>(java.nio.file.Files.readAllLines(new File("stubs/apps.txt").toPath()));
		lines.add("4|Editor|C:\\Tools\\edit.exe|||none");
		java.nio.file.Files.write(apps.toPath(), lines);
		server = new StandInServer(0, "demo", "demo", apps, false);
		port = server.start();
	}

	private PreferenceCategory awaitList(OneServerActivity one) throws Exception {
		PreferenceCategory list = (PreferenceCategory) one.findPreference("list_applications");
		waitFor("the application list", () -> list.getPreferenceCount() == server.apps.size() && list.getPreference(0) instanceof ServerPreference);
		ShadowLooper.idleMainLooper();
		return list;
	}

	/** Runs the main looper for a while, for what must not happen. */
	private static void idle(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			ShadowLooper.idleMainLooper();
	}

	private void awaitEvent(String prefix) throws Exception {
		waitFor(prefix, () -> server.waitForEvent(prefix, 0) != null);
	}

	private static ErrorDialog awaitError() throws Exception {
		waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof ErrorDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return (ErrorDialog) ShadowDialog.getLatestDialog();
	}

	/** How many dialogs of this type and title were shown so far. */
	private static int shown(Class<?> type, String title) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (type.isInstance(d) && title.equals(String.valueOf(shadowOf(d).getTitle()))) n++;
		return n;
	}

	private static int helpsShown() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.button_dont_show_again) != null) n++;
		return n;
	}

	private static String message(ErrorDialog error) {
		return ((TextView) error.findViewById(R.id.error_mesage)).getText().toString();
	}

	private static AlertDialog help() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("help shown", d.isShowing() && d.findViewById(R.id.button_dont_show_again) != null);
		return (AlertDialog) d;
	}

	private static int rowOf(OneServerActivity one, String app) {
		ListView lv = one.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof ServerPreference
					&& app.equals(String.valueOf(((ServerPreference) lv.getAdapter().getItem(i)).getTitle())))
				return i;
		throw new AssertionError("not listed: " + app);
	}

	/** The icon in the application's row. */
	private static Drawable icon(OneServerActivity one, String app) {
		ListView lv = one.getListView();
		View row = lv.getAdapter().getView(rowOf(one, app), null, lv);
		return ((ImageView) row.findViewById(R.id.app_icon)).getDrawable();
	}

	private static int centre(Drawable d) {
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static String summary(OneServerActivity one, String app) {
		ListView lv = one.getListView();
		return String.valueOf(((ServerPreference) lv.getAdapter().getItem(rowOf(one, app))).getSummary());
	}

	/** Taps the application's row; returns the intent it starts. */
	private static Intent tap(OneServerActivity one, String app) {
		clickItem(one.getListView(), one.getListView().getAdapter().getItem(rowOf(one, app)));
		Intent run = shadowOf(one).getNextStartedActivity();
		assertEquals(Main.class.getName(), run.getComponent().getClassName());
		return run;
	}

	private static com.lanronix.core.LaunchOptions params(Intent run) {
		return (com.lanronix.core.LaunchOptions) run.getSerializableExtra("com.lanronix.gte.Params");
	}

	private static EditParamsDialog editParams(OneServerActivity one, String app) {
		contextMenu(one, app, R.id.menu_item_edit_app_params);
		return (EditParamsDialog) ShadowDialog.getLatestDialog();
	}

	/** Long-presses the application's row and picks the item of its context menu. */
	private static void contextMenu(OneServerActivity one, String app, int itemId) {
		ListView lv = one.getListView();
		int p = rowOf(one, app);
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(p - lv.getFirstVisiblePosition())));
		ShadowLooper.idleMainLooper();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		fail("not in the menu: " + itemId);
	}

	private void startMain(Intent intent) {
		main = Robolectric.buildActivity(Main.class, intent).setup();
	}

	/** A relay to the stand-in that holds the connections until released. */
	private int holdingRelay(CountDownLatch release) throws Exception {
		ServerSocket relay = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		relays.add(relay);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket in = relay.accept();
					release.await();
					Socket out = new Socket("127.0.0.1", port);
					pump(out.getInputStream(), in.getOutputStream());
					pump(in.getInputStream(), out.getOutputStream());
				}
			} catch (Exception e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
		return relay.getLocalPort();
	}

	private static void pump(InputStream from, OutputStream to) {
		Thread t = new Thread(() -> {
			byte[] b = new byte[8192];
			try {
				for (int n; (n = from.read(b)) > 0; ) to.write(b, 0, n);
				to.close();
			} catch (Exception e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
