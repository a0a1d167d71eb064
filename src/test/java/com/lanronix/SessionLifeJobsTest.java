package com.lanronix;

import static com.lanronix.EndToEndTest.startSession;
import static com.lanronix.EndToEndTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanronix.client.ViewportController;
import com.lanronix.guiclient.R;
import com.lanronix.stub.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.List;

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
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * On the stand-in server: reconnect after a dropped link, idle and power,
 * and the end of the application.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionLifeJobsTest {
	private StandInServer server;
	private int port;

	@Before
	public void startStandIn() throws Exception {
		// A Main that an earlier test finished but never destroyed leaves Main's static helpers (the
		// reconnect dialog's state among them) and maybe a session: the app's own path for a
		// finishing Main drops and releases them. A session left would not be this test's first.
		ActivityController<Main> gone = Robolectric.buildActivity(Main.class).create();
		gone.get().finish();
		gone.destroy();
		waitFor("no session left", SessionLifeJobsTest::noSession);
		server = new StandInServer(0, "demo", "demo", new File("stubs/apps.txt"), false);
		port = server.start();
	}

	@After
	public void endSessions() throws Exception {
		// the app's own release path; the session thread ends before the next test starts its own
		server.setReachable(true);
		ViewportController.getInstance().release();
		waitFor("the session's end", SessionLifeJobsTest::noSession);
		server.stop();
	}

	/** No session is suspended and no session thread still runs (only the first one sets the timers). */
	static boolean noSession() {
		return ViewportController.getInstance().getSuspendCount() <= 0
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SessionThread);
	}

	// ---- reconnect after a dropped link ----

	@Test
	public void droppedLinkOrANewAddressReconnectsAndTheSessionGoesOn() throws Exception {
		Main main = run(one -> choose(one, "pref_reconnect_timeout", "10"));
		server.setReachable(false); // the network is away for a while
		server.dropLink();
		// the client notices the silent link after its read timeout (25 of its 1024 ms seconds)
		idle(Duration.ofSeconds(25));
		// the client's thread reads the clock on its own time: it goes on a second at a time until it notices
		waitFor("the reconnect dialog", () -> reconnectDialog() != null || idleOneSecond());
		ProgressDialog d = reconnectDialog();
		// the attempts left are the reconnect time's seconds not yet used (the client's seconds are 1024 ms)
		assertEquals(10, d.getMax());
		Thread.sleep(1500); // the client's tries (every 500 ms) have caught up with the clock
		ShadowLooper.idleMainLooper();
		int before = d.getProgress();
		assertEquals((10 - before) + " attempts left", String.valueOf(shadowOf(d).getMessage()));
		idle(Duration.ofMillis(4 * 1024));
		waitFor("the attempts counted", () -> d.getProgress() == before + 4
				&& (6 - before + " attempts left").equals(String.valueOf(shadowOf(d).getMessage())));
		server.setReachable(true);
		waitFor("the reconnect", () -> server.waitForEvent("reconnect of session 1", 0) != null && !d.isShowing());
		tap(main);
		waitFor("input after the reconnect", () -> after("reconnect of session 1", "mouse left down"));
		// a new local address, from the network broadcast that ScreenReceiver handles, reconnects the same way
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the second reconnect", () -> count("reconnect of session 1") == 2);
		int clicks = count("mouse left");
		tap(main);
		waitFor("input after the second reconnect", () -> count("mouse left") > clicks);
		assertEquals("the same session goes on", 1, count("login "));
		assertFalse(main.isFinishing());
	}

	@Test
	public void withReconnectOffTheDroppedLinkShowsTheError() throws Exception {
		Main main = run(one -> check(one, "pref_reconnect", false));
		server.dropLink();
		idle(Duration.ofSeconds(25));
		waitFor("the error", () -> ShadowDialog.getLatestDialog() instanceof ErrorDialog && ShadowDialog.getLatestDialog().isShowing()
				|| idleOneSecond());
		AlertDialog err = (AlertDialog) ShadowDialog.getLatestDialog();
		String shown = ((TextView) err.findViewById(R.id.error_mesage)).getText() + "\n" + ((TextView) err.findViewById(R.id.error_details)).getText();
		boolean reconnectShown = reconnectDialog() != null;
		err.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("Main to close", main::isFinishing);
		assertTrue(shown, shown.contains(main.getString(R.string.gtmsg_recverr)));
		assertFalse("no reconnect dialog", reconnectShown);
		assertNull(server.waitForEvent("reconnect of session", 0));
	}

	// ---- idle and power ----

	@Test
	public void afterTheUserLeavesTheDestroyTimeoutReleasesTheSession() throws Exception {
		Main main = run(one -> {
			choose(one, "pref_destroy_timeout", "5");
			check(one, "pref_prevent_standby", true);
		});
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue("prevent standby holds the wake lock", lock != null && lock.isHeld());
		ShadowInstrumentation.getInstrumentation().callActivityOnUserLeaving(main);
		idle(Duration.ofMinutes(4));
		assertTrue("still there after 4 minutes", desktopShown());
		idle(Duration.ofMinutes(1));
		waitFor("the release on the stand-in", () -> server.waitForEvent("session 1 ended: client disconnected", 0) != null);
		waitFor("Main to close", main::isFinishing);
		// the session's thread lets the lock go as it ends
		waitFor("the wake lock's release", () -> !lock.isHeld());
	}

	@Test
	public void screenOffDuringACallWaitsForTheCallsEnd() throws Exception {
		Main main = run(one -> choose(one, "pref_destroy_timeout", "5"));
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(Duration.ofMinutes(10));
		assertTrue("no timer during the call", desktopShown());
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		idle(Duration.ofMinutes(5));
		waitFor("the release on the stand-in", () -> server.waitForEvent("session 1 ended: client disconnected", 0) != null);
	}

	@Test
	public void destroyTimeoutNeverKeepsTheSessionAndNoStandbyTakesNoWakeLock() throws Exception {
		Main main = run(one -> {
			choose(one, "pref_destroy_timeout", "-1");
			check(one, "pref_prevent_standby", false);
		});
		assertNull(ShadowPowerManager.getLatestWakeLock());
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(Duration.ofHours(3));
		assertTrue(desktopShown());
		tap(main);
		assertNotNull("the session still takes input", server.waitForEvent("mouse left down", 10000));
		assertNull(server.waitForEvent("client disconnect", 0));
		assertFalse(main.isFinishing());
	}

	@Test
	public void afterTheProcessWasKilledMainShowsTheNotice() throws Exception {
		ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup();
		TestSupport.acceptLicence();
		Dialog before = ShadowDialog.getLatestDialog();
		// a configuration change keeps the state: no notice
		first.recreate();
		ShadowLooper.idleMainLooper();
		assertSame(before, ShadowDialog.getLatestDialog());
		// the process is killed with no live session; Android restores Main from its saved state
		Bundle saved = new Bundle();
		first.saveInstanceState(saved);
		Main restored = Robolectric.buildActivity(Main.class).setup(saved).get();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(before, notice);
		assertTrue(notice.isShowing());
		assertEquals(restored.getString(R.string.msg_client_had_been_killed), String.valueOf(shadowOf(notice).getMessage()));
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(restored.isFinishing());
	}

	// ---- end of the application ----

	@Test
	public void applicationEndEndsTheSessionAndClosesMain() throws Exception {
		Main main = run(one -> { });
		server.appEnd();
		waitFor("the session's end on the stand-in", () -> server.waitForEvent("session 1 ended: client disconnected", 0) != null);
		waitFor("Main to close", main::isFinishing);
		assertEquals(0, ViewportController.getInstance().getSuspendCount());
		assertFalse("no error", ShadowDialog.getLatestDialog() instanceof ErrorDialog);
		assertNull("back to the list by the back stack", shadowOf(main).getNextStartedActivity());
	}

	// ---- steps ----

	/** Runs "Order Entry" from the launcher; settings are made on the server's screen first. */
	private Main run(java.util.function.Consumer<OneServerActivity> settings) throws Exception {
		Main main = startSession(server, port, "Order Entry", a -> {
			if (a instanceof OneServerActivity) settings.accept((OneServerActivity) a);
		});
		waitFor("the desktop", () -> desktopShown() && server.waitForEvent("screen ", 0) != null);
		return main;
	}

	/** Whether the session's desktop window is shown (a released session leaves an empty desktop). */
	static boolean desktopShown() {
		return !ViewportController.getInstance().getDesktop().getChildren().isEmpty();
	}

	/** Runs the main looper with the clock moved on (the app's timers and the session's clock). */
	private static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Lets a second of the client's clock pass, with a quarter of one for its threads; false, so that a wait goes on. */
	private static boolean idleOneSecond() throws InterruptedException {
		idle(Duration.ofSeconds(1));
		Thread.sleep(250);
		return false;
	}

	private static ProgressDialog reconnectDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing() && String.valueOf(shadowOf((ProgressDialog) d).getTitle())
					.equals(RuntimeEnvironment.getApplication().getString(R.string.gtmsg_try_reconnect)))
				return (ProgressDialog) d;
		return null;
	}

	/** Picks the entry with this value in a list setting's own dialog. */
	private static void choose(OneServerActivity one, String key, String value) {
		clickRow(one, key);
		int i = ((ListPreference) one.findPreference(key)).findIndexOfValue(value);
		ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	/** Ticks or unticks a check box setting by tapping its row. */
	private static void check(OneServerActivity one, String key, boolean on) {
		if (((CheckBoxPreference) one.findPreference(key)).isChecked() != on) clickRow(one, key);
		assertEquals(key, on, ((CheckBoxPreference) one.findPreference(key)).isChecked());
	}

	private static void clickRow(OneServerActivity one, String key) {
		ListView l = one.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) l.getAdapter().getItem(i)).getKey())) {
				l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		fail("no row " + key);
	}

	/** A short tap on the session screen: the touch mouse clicks there. */
	private static void tap(Activity main) {
		View v = main.findViewById(R.id.mainView);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Whether an event starting with second came after the first one starting with first. */
	private boolean after(String first, String second) {
		List<String> e = server.events();
		int i = 0;
		while (i < e.size() && !e.get(i).startsWith(first)) i++;
		for (i++; i < e.size(); i++)
			if (e.get(i).startsWith(second)) return true;
		return false;
	}

	private int count(String prefix) {
		int n = 0;
		for (String e : server.events()) if (e.startsWith(prefix)) n++;
		return n;
	}
}
