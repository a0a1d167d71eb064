package com.lanronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanronix.client.LogBrush;
import com.lanronix.client.PixelCanvas;
import com.lanronix.client.ViewportController;
import com.lanronix.guiclient.R;
import com.lanronix.stub.StandInServer;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The whole way on the stand-in server (stubs/): add the server in ServersActivity, log in, list
 * its applications, tap one, and see its desktop in Main.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndToEndTest {
	@Test
	public void runsAPublishedApplicationOnTheStandIn() throws Exception {
		StandInServer server = new StandInServer(0, "demo", "demo", new File("stubs/apps.txt"), false);
		int port = server.start();
		try {
			Main main = startSession(server, port, "Order Entry", a -> { });
			assertNotNull(server.waitForEvent("login user=demo app=Order Entry args=-db sales", 1));
			assertNotNull(server.waitForEvent("start app=Order Entry args=-db sales", 1));
			// Main shows the desktop the stand-in sent: its window titled with name and arguments
			int w = server.frameWidth(), h = server.frameHeight();
			Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			waitFor("the desktop drawn by Main", () -> {
				new Canvas(shown).drawColor(0xFF000000);
				ViewportController.getInstance().getDesktop().draw(new Canvas(shown));
				int[] sent = server.frame(), got = new int[w * h];
				shown.getPixels(got, 0, w, 0, 0, w, h);
				for (int i = 0; i < got.length; i += 97)
					if ((got[i] & 0xFFFFFF) != sent[i]) return false;
				return true;
			});
			assertFalse(main.isFinishing());
			// the user disconnects: the stand-in ends the session
			new DisconnectConfirmListener(main).onClick(null, 0);
			waitFor("the end of the session", () -> server.waitForEvent("session 1 ended: client disconnected", 0) != null);
		} finally {
			server.stop();
		}
	}

	/** Drives the app from its launcher to a running session of the named application. */
	static Main startSession(StandInServer server, int port, String appName, Consumer<Activity> onScreen) throws Exception {
		ServersActivity servers = Robolectric.buildActivity(ServersActivity.class).setup().get();
		TestSupport.acceptLicence();
		onScreen.accept(servers);
		// add the server with the add-server dialog
		clickItem(servers.getListView(), servers.findPreference("add_server"));
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.add_server_input_field)).setText("127.0.0.1");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// open it; its port is set in its settings, then the login dialog is answered
		onScreen.accept(servers);
		clickItem(servers.getListView(), servers.findPreference("127.0.0.1"));
		Intent open = shadowOf(servers).getNextStartedActivity();
		OneServerActivity one = Robolectric.buildActivity(OneServerActivity.class, open).setup().get();
		((EditTextPreference) one.findPreference("pref_port")).setText(Integer.toString(port));
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login instanceof LoginDialog);
		((EditText) login.findViewById(R.id.login_edit)).setText(server.user);
		((EditText) login.findViewById(R.id.password_edit)).setText(server.password);
		((AlertDialog) login).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the list of published applications
		PreferenceCategory list = (PreferenceCategory) one.findPreference("list_applications");
		waitFor("the application list", () -> list.getPreferenceCount() == server.apps.size()
				&& list.getPreference(0) instanceof ServerPreference);
		onScreen.accept(one);
		ServerPreference app = null;
		for (int i = 0; i < list.getPreferenceCount(); i++)
			if (appName.equals(String.valueOf(list.getPreference(i).getTitle()))) app = (ServerPreference) list.getPreference(i);
		assertNotNull(appName + " listed", app);
		clickItem(one.getListView(), app);
		Intent run = shadowOf(one).getNextStartedActivity();
		assertEquals(Main.class.getName(), run.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, run).setup().get();
		waitFor("the application start on the stand-in", () -> server.waitForEvent("start app=", 0) != null
				&& server.frame() != null);
		return main;
	}

	/** A hatched brush fills with its own hatch: the vertical one sets column 4 of each row. */
	@Test
	public void aHatchedBrushPaintsItsOwnHatch() {
		PixelCanvas canvas = new PixelCanvas(8, 8, false);
		canvas.paintRect(new Rect(0, 0, 8, 8), LogBrush.create(2, 0xFF0000FF, 1));
		int[] pixels = canvas.getPixels();
		for (int i = 0; i < pixels.length; i++)
			assertEquals("pixel " + i, i % 8 == 4 ? 0xFF0000FF : 0xFFFFFFFF, pixels[i]);
	}

	/** Taps the list row that shows the given preference. */
	static void clickItem(ListView lv, Object pref) {
		ShadowLooper.idleMainLooper();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == pref) {
				lv.performItemClick(null, i, a.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		fail("not in the list: " + pref);
	}

	/** Runs the main looper until the condition holds (at most 30 s). */
	static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
