package com.lanronix;

import static com.lanronix.EndToEndTest.clickItem;
import static com.lanronix.EndToEndTest.startSession;
import static com.lanronix.EndToEndTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanronix.client.Cursor;
import com.lanronix.client.ViewportController;
import com.lanronix.drag.DragTarget;
import com.lanronix.guiclient.R;
import com.lanronix.stub.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * What the server pushes into a running session, each on the stand-in server
 * with "Order Entry" run from the app's launcher.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerPushJobsTest {
	private StandInServer server;
	private Main main;

	/** Starts the stand-in and runs "Order Entry" on it; onScreen sees each screen on the way. */
	private void run(boolean encrypt, Consumer<Activity> onScreen) throws Exception {
		server = new StandInServer(0, "demo", "demo", new File("stubs/apps.txt"), encrypt);
		main = startSession(server, server.start(), "Order Entry", onScreen);
		// the session's own desktop window: the stand-in's pushes go to it
		waitFor("the session's desktop window", SessionLifeJobsTest::desktopShown);
	}

	private void run(boolean encrypt) throws Exception {
		run(encrypt, a -> { });
	}

	@After
	public void endSession() throws Exception {
		// the user disconnects; Main then ends as on a device (its onDestroy releases its statics)
		if (main != null) {
			if (!main.isFinishing()) new DisconnectConfirmListener(main).onClick(null, 0);
			Instrumentation in = ShadowInstrumentation.getInstrumentation();
			in.callActivityOnPause(main);
			in.callActivityOnStop(main);
			in.callActivityOnDestroy(main);
			ShadowLooper.idleMainLooper();
		}
		if (server != null) {
			server.waitForEvent("session 1 ended", 5000);
			server.stop();
		}
	}

	// ---- administrator message ----

	@Test
	public void administratorMessageShowsInTheMessageDialog() throws Exception {
		run(false);
		server.adminMessage("The server restarts at 18:00");
		waitFor("the message dialog", () -> latest() instanceof AlertDialog
				&& "The server restarts at 18:00".equals(String.valueOf(shadowOf((AlertDialog) latest()).getMessage())));
		AlertDialog d = (AlertDialog) latest();
		assertTrue(d.isShowing());
		assertEquals("Administrator", String.valueOf(shadowOf(d).getTitle()));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
	}

	// ---- sound and pointer ----

	@Test
	public void beepPlaysAToneAndIsAnswered() throws Exception {
		run(false);
		ShadowToneGenerator.reset();
		server.beep();
		waitFor("the tone", () -> !ShadowToneGenerator.getPlayedTones().isEmpty());
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertNotNull(server.waitForEvent("beep answered, result 1", 5000));
	}

	@Test
	public void cursorShapeChangesTheOnScreenPointer() throws Exception {
		run(false);
		ViewportController vc = ViewportController.getInstance();
		DragTarget pointer = vc.getCursor();
		assertNotNull("the on-screen pointer shows", pointer);
		Cursor arrow = pointer.getOverlay();
		assertNotNull(arrow);
		server.cursorShape(32513);
		waitFor("the I-beam", () -> pointer.getOverlay() != arrow);
		assertSame(vc.getCursorImage(32513), pointer.getOverlay());
		// shape 0 is no pointer image at all
		server.cursorShape(0);
		waitFor("no pointer image", () -> pointer.getOverlay() == null);
	}

	@Test
	public void aCaretShowsAndTheKeyboardShowsItselfWhenTheServerSettingIsOn() throws Exception {
		// only the first of the app's live sessions applies this setting: earlier sessions must be over (a
		// disconnected session thread lingers some seconds; this test runs first in the class to wait less)
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof SessionThread) waitFor("the end of an earlier session", () -> !t.isAlive());
		run(false, a -> {
			if (a instanceof OneServerActivity) { // the user ticks "show keyboard automatically"
				OneServerActivity one = (OneServerActivity) a;
				clickItem(one.getListView(), one.findPreference("pref_show_keyboard_auto"));
			}
		});
		View keyboard = main.findViewById(R.id.keyboard_view);
		assertEquals(View.GONE, keyboard.getVisibility());
		server.textCaret(60, 80, 2, 16);
		waitFor("the caret on the desktop", this::caretDrawn);
		waitFor("the keyboard", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return keyboard.getVisibility() == View.VISIBLE;
		});
	}

	@Test
	public void withTheSettingOffTheCaretLeavesTheKeyboardAlone() throws Exception {
		run(false);
		server.textCaret(60, 80, 2, 16);
		waitFor("the caret on the desktop", this::caretDrawn);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, main.findViewById(R.id.keyboard_view).getVisibility());
	}

	/** Whether the desktop Main draws has the black caret at 60,80 (the stand-in's window is white there). */
	private boolean caretDrawn() {
		int w = server.frameWidth(), h = server.frameHeight();
		Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		ViewportController.getInstance().getDesktop().draw(new Canvas(shown));
		return server.frame()[88 * w + 61] == 0xFFFFFF && (shown.getPixel(61, 88) & 0xFFFFFF) == 0;
	}

	// ---- print output ----

	@Test
	public void printJobIsDownloadedIntoTheSpoolFolderAndOpenedInAPdfViewer() throws Exception {
		run(false);
		byte[] pdf = "%PDF-1.4 stand-in print job".getBytes(StandardCharsets.US_ASCII);
		server.printJob("invoice.pdf", pdf);
		waitFor("the progress dialog", () -> latest() instanceof ProgressDialog && latest().isShowing());
		assertEquals(main.getString(R.string.msg_progress_downloading_title),
				String.valueOf(shadowOf(latest()).getTitle()));
		waitFor("the viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(new File(spool(), "invoice.pdf"), new File(view.getData().getPath()));
		assertArrayEquals(pdf, Files.readAllBytes(new File(spool(), "invoice.pdf").toPath()));
		assertNotNull(server.waitForEvent("HTTP GET /print/invoice.pdf (", 0));
	}

	@Test
	public void withNoPdfViewerTheDialogOffersOne() throws Exception {
		run(false);
		// nothing can view a PDF; a store app is installed
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Search");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(store, market);
		server.printJob("invoice.pdf", "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
		String title = main.getString(R.string.msg_no_pdf_title);
		waitFor("the no-viewer dialog", () -> latest() instanceof AlertDialog
				&& title.equals(String.valueOf(shadowOf((AlertDialog) latest()).getTitle())));
		AlertDialog d = (AlertDialog) latest();
		assertTrue(d.isShowing());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// the store opens at its search for a PDF reader
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		assertEquals("market://search?q=pdf+reader&c=apps", search.getDataString());
	}

	@Test
	public void aPrintFileNamedOutsideTheSpoolFolderIsRefusedWithAnError() throws Exception {
		run(false);
		server.printJob("../escaped.pdf", "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
		assertNotNull(server.waitForEvent("HTTP GET /print/../escaped.pdf (", 10000));
		waitFor("the error", () -> latest() instanceof AlertDialog && latest().isShowing()
				&& String.valueOf(shadowOf((AlertDialog) latest()).getMessage()).contains("escaped.pdf"));
		assertFalse(new File(spool().getParentFile(), "escaped.pdf").exists());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private static File spool() {
		return new File(new File(Environment.getExternalStorageDirectory(), "lanronix"), "trmspool");
	}

	// ---- encrypted session ----

	@Test
	public void encryptedSessionShowsTheDesktopAndCarriesInput() throws Exception {
		run(true);
		assertTrue(server.waitForEvent("login user=demo app=Order Entry", 0).endsWith("(encrypted)"));
		// the desktop came through the session cipher as sent
		int w = server.frameWidth(), h = server.frameHeight();
		Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		waitFor("the desktop drawn", () -> {
			ViewportController.getInstance().getDesktop().draw(new Canvas(shown));
			int[] sent = server.frame();
			for (int i = 0; i < sent.length; i += 89)
				if ((shown.getPixel(i % w, i / w) & 0xFFFFFF) != sent[i]) return false;
			return true;
		});
		// a tap on the screen goes back through it as a click
		View v = main.findViewById(R.id.mainView);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		ShadowLooper.idleMainLooper();
		assertNotNull(server.waitForEvent("mouse left down", 10000));
		assertNotNull(server.waitForEvent("mouse left up", 5000));
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}
}
