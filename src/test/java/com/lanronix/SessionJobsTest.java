package com.lanronix;

import static com.lanronix.EndToEndTest.startSession;
import static com.lanronix.EndToEndTest.waitFor;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanronix.apps.ResourceEntry;
import com.lanronix.client.ViewportController;
import com.lanronix.guiclient.R;
import com.lanronix.stub.StandInServer;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * On the stand-in server: a wfl: link, another application from the session,
 * exit, and the session's errors.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionJobsTest {
	private StandInServer server;
	private int port;

	@Before
	public void startStandIn() throws Exception {
		endSessions(); // sessions that an earlier test left running
		// a fixed free port, so that the stand-in can be stopped and started again on it
		if (port == 0) try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		standIn();
	}

	private void standIn() throws Exception {
		server = new StandInServer(port, "demo", "demo", new File("stubs/apps.txt"), false);
		server.start();
	}

	@After
	public void stopStandIn() throws Exception {
		// the sessions end before the stand-in goes, or a session would wait on its error dialog
		endSessions();
		server.stop();
		Main.resolveTask = null;
		Main.appListLoader = null;
	}

	/**
	 * Ends the sessions by the app's own release (as exit does). One still starting adds its window
	 * later, so the release is repeated until none is left.
	 */
	private static void endSessions() throws Exception {
		waitFor("the sessions' end", () -> {
			ViewportController.getInstance().release();
			return ViewportController.getInstance().getSuspendCount() <= 0;
		});
	}

	// ---- a wfl: link ----

	@Test
	public void wflLinkResolvesTheIndexAndRunsTheApp() throws Exception {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class, link(3, "127.0.0.1")).setup();
		TestSupport.acceptLicence();
		waitFor("the resolved app's start", () -> server.waitForEvent("start app=Order Entry args=-db sales", 0) != null);
		assertNotNull(server.waitForEvent("resolve index=0000003 -> Order Entry", 0));
		assertNotNull(server.waitForEvent("login user=demo app=Order Entry args=-db sales dir=D:\\Apps\\Orders", 0));
		assertFalse(c.get().isFinishing());
		// while it runs, a link to another server is refused with its message; the session stays
		waitForDesktop();
		c.newIntent(link(1, "127.0.0.2"));
		waitFor("the refusal", () -> latestAlert() instanceof FinishOnDisconnectDialog);
		AlertDialog refused = latestAlert();
		assertTrue(text(refused).contains(c.get().getString(R.string.gtmsg_already_clients_on_another_server)));
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(c.get().isFinishing());
		assertEquals(1, ViewportController.getInstance().getSuspendCount());
		assertNull(server.waitForEvent("resolve index=0000001", 0));
		// a link to the same server is taken: its app runs beside the first
		c.newIntent(link(1, "127.0.0.1"));
		waitFor("the second app's start", () -> server.waitForEvent("start app=Notepad args=readme.txt", 0) != null);
	}

	@Test
	public void wflLinkToAnUnpublishedIndexShowsTheServerErrorAndClosesMain() throws Exception {
		Main main = Robolectric.buildActivity(Main.class, link(9, "127.0.0.1")).setup().get();
		TestSupport.acceptLicence();
		waitFor("the resolve error", () -> latestAlert() instanceof ErrorDialog && latestAlert().isShowing());
		AlertDialog err = latestAlert();
		assertTrue(text(err).contains("No published application for this link"));
		err.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("Main to close", main::isFinishing);
		assertNull(server.waitForEvent("login ", 0));
	}

	// ---- another application from the session ----

	@Test
	public void launchAppListsTheServersAppsRunsOneAndEditsAnotherFirst() throws Exception {
		Main main = startSession(server, port, "Order Entry", a -> { });
		// the action bar's "launch app" loads the same server's list; a tap runs the app
		ListView lv = findList(openAppList(main));
		assertEquals(server.apps.size(), lv.getAdapter().getCount());
		lv.performItemClick(null, row(lv, "Notepad"), 0);
		waitFor("Notepad's start", () -> server.waitForEvent("start app=Notepad args=readme.txt", 0) != null);
		assertNotNull(server.waitForEvent("login user=demo app=Notepad args=readme.txt dir=C:\\Users\\demo", 0));
		// Calculator publishes no working directory: its edit dialog lets the user set one first
		lv = findList(openAppList(main));
		contextItem(lv, row(lv, "Calculator"), R.id.menu_item_edit_app_params);
		AlertDialog edit = latestAlert();
		assertTrue(edit instanceof EditParamsDialog);
		EditText dir = edit.findViewById(R.id.edit_dir), pars = edit.findViewById(R.id.edit_params);
		assertTrue(dir.isEnabled());
		assertFalse("preset arguments stay", pars.isEnabled());
		dir.setText("C:\\Temp");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("Calculator's start", () -> server.waitForEvent("start app=Calculator", 0) != null);
		assertNotNull(server.waitForEvent("login user=demo app=Calculator args=-scientific dir=C:\\Temp", 0));
		// the edited directory was stored for the app: the next list shows it
		lv = findList(openAppList(main));
		assertEquals("C:\\Temp", ((ResourceEntry) lv.getAdapter().getItem(row(lv, "Calculator"))).directory);
		// an app with both preset shows the message instead of the editor
		contextItem(lv, row(lv, "Notepad"), R.id.menu_item_edit_app_params);
		AlertDialog preset = latestAlert();
		assertFalse(preset instanceof EditParamsDialog);
		assertEquals(main.getString(R.string.msg_all_params_preset), text(preset));
	}

	// ---- exit ----

	@Test
	public void exitAsksFirstNoStaysYesDisconnectsAndCloses() throws Exception {
		Main main = startSession(server, port, "Order Entry", a -> { });
		clickAction(main, R.id.item_exit);
		AlertDialog ask = latestAlert();
		assertEquals(main.getString(R.string.msg_confirm_exit), text(ask));
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());
		assertNull(server.waitForEvent("client ", 300));
		assertEquals(1, ViewportController.getInstance().getSuspendCount());
		clickAction(main, R.id.item_exit);
		ask = latestAlert();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the disconnect on the stand-in", () -> server.waitForEvent("session 1 ended: client disconnected", 0) != null);
		waitFor("Main to close", main::isFinishing);
		// the stand-in answered the client's close, so the client takes it as the link's end
		assertNull(server.waitForEvent("reconnect", 2000));
	}

	// ---- errors ----

	@Test
	public void sessionErrorShowsDetailsAndRetryRunsTheSessionAgain() throws Exception {
		Main main = linkWithServerDownAtConnect(3);
		ErrorDialog err = (ErrorDialog) latestAlert();
		CompoundButton details = err.findViewById(R.id.error_show_details);
		View pane = err.findViewById(R.id.error_details);
		assertEquals(View.GONE, pane.getVisibility());
		details.performClick();
		assertEquals(View.VISIBLE, pane.getVisibility());
		details.performClick();
		assertEquals(View.GONE, pane.getVisibility());
		standIn(); // the server is back, on the same port
		err.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the session's second run", () -> server.waitForEvent("start app=Order Entry", 0) != null);
		waitForDesktop();
		assertFalse(main.isFinishing());
	}

	@Test
	public void backEndsTheSessionAndClosesMain() throws Exception {
		Main main = linkWithServerDownAtConnect(3);
		latestAlert().cancel(); // Back
		waitFor("the session's end", () -> ViewportController.getInstance().getSuspendCount() == 0);
		waitFor("Main to close", main::isFinishing);
	}

	@Test
	public void backOnAnErrorLeavesNoStaleDialogForTheNextError() throws Exception {
		Main main = startSession(server, port, "Order Entry", a -> { });
		main.onNewIntent(link(9, "127.0.0.1"));
		waitFor("the first error", () -> latestAlert() instanceof ErrorDialog && latestAlert().isShowing());
		AlertDialog first = latestAlert();
		first.cancel(); // Back
		waitFor("the first link's end", () -> Main.resolveTask == null);
		assertFalse("the session stays", main.isFinishing());
		// the next error has a dialog of its own, whose answer ends its wait
		main.onNewIntent(link(8, "127.0.0.1"));
		waitFor("the next error", () -> latestAlert() != first && latestAlert() instanceof ErrorDialog && latestAlert().isShowing());
		latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the next link's end", () -> Main.resolveTask == null);
		assertFalse(main.isFinishing());
		assertEquals(1, ViewportController.getInstance().getSuspendCount());
	}

	@Test
	public void applicationErrorEndsTheSessionWithItsMessage() throws Exception {
		Main main = startSession(server, port, "Order Entry", a -> { });
		server.appError(7, "Disk full on the server");
		waitFor("the application error", () -> latestAlert() instanceof ErrorDialog && latestAlert().isShowing());
		AlertDialog err = latestAlert();
		TextView details = err.findViewById(R.id.error_details);
		assertTrue(details.getText().toString(), details.getText().toString().contains(
				main.getString(R.string.msg_cmd_app_error, 7, "Disk full on the server")));
		assertNotEquals("no retry for an application error", View.VISIBLE, err.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertNotNull(server.waitForEvent("session 1 ended", 5000));
		err.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the session's end", () -> ViewportController.getInstance().getSuspendCount() == 0);
		waitFor("Main to close", main::isFinishing);
	}

	// ---- steps ----

	private Intent link(int index, String host) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("wfl:" + index + "%20-addr=" + host + "%20-port=" + port));
	}

	/** Opens a link; the stand-in goes down between the resolve and the session's connect. */
	private Main linkWithServerDownAtConnect(int index) throws Exception {
		Main main = Robolectric.buildActivity(Main.class, link(index, "127.0.0.1")).setup().get();
		TestSupport.acceptLicence();
		// the stand-in goes down once it has answered the resolve (its answer still goes out); the
		// session cannot connect before the main thread runs again
		assertNotNull(server.waitForEvent("resolve index=", 10000));
		server.stop();
		waitFor("the session error", () -> latestAlert() instanceof ErrorDialog && latestAlert().isShowing());
		return main;
	}

	/** Waits until Main shows the desktop that the stand-in sent (some of its pixels). */
	private void waitForDesktop() throws Exception {
		waitFor("the desktop shown by Main", () -> {
			int w = server.frameWidth(), h = server.frameHeight();
			int[] sent = server.frame();
			if (sent == null) return false;
			Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			ViewportController.getInstance().getDesktop().draw(new Canvas(shown));
			for (int i = 0; i < sent.length; i += 997)
				if ((shown.getPixel(i % w, i / w) & 0xFFFFFF) != sent[i]) return false;
			return true;
		});
	}

	private static AlertDialog openAppList(Main main) throws Exception {
		clickAction(main, R.id.item_launch_app);
		waitFor("the app list", () -> latestAlert() instanceof RunAppListDialog && latestAlert().isShowing());
		return latestAlert();
	}

	private static void clickAction(Main main, int id) {
		assertTrue(main.findViewById(id).performClick());
		ShadowLooper.idleMainLooper();
	}

	/** The list of applications in the dialog. */
	private static ListView findList(AlertDialog d) {
		return find(d.getWindow().getDecorView());
	}

	private static ListView find(View v) {
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof AppListAdapter) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView f = find(((ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		return null;
	}

	private static int row(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (name.equals(((ResourceEntry) lv.getAdapter().getItem(i)).name)) return i;
		fail("not listed: " + name);
		return -1;
	}

	/** Long-presses a row and picks the item of its context menu. */
	private static void contextItem(ListView lv, int row, int itemId) {
		lv.measure(0, 0);
		lv.layout(0, 0, 400, 800);
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(row - lv.getFirstVisiblePosition())));
		ShadowLooper.idleMainLooper();
		ListView menu = latestAlert().getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
				menu.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		fail("no such menu item");
	}

	private static AlertDialog latestAlert() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog ? (AlertDialog) d : null;
	}

	/** The message the dialog shows (its plain message, or the error layout's text). */
	private static String text(AlertDialog d) {
		TextView m = d.findViewById(android.R.id.message);
		if (m == null || m.getText().length() == 0) m = d.findViewById(R.id.error_mesage);
		return m == null ? "" : m.getText().toString();
	}
}
