package com.lanronix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ListPopupWindow;

import com.lanronix.actionbar.CustomMenuItemView;
import com.lanronix.client.ViewportController;
import com.lanronix.drag.DragTarget;
import com.lanronix.guiclient.R;
import com.lanronix.keyboard.CustomKeyboardView;
import com.lanronix.stub.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Input jobs of a running session: the user's keys, pointer, zoom and barcodes reach
 * the stand-in server, each with the values the app computes from the user's touches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputJobsTest {
	private static final int LONG_PRESS = ViewConfiguration.getLongPressTimeout();

	private StandInServer server;
	private Main main;
	/** stand-in events before this index are already matched */
	private int seen;
	private long downTime;

	@Before
	public void runSession() throws Exception {
		EndToEndTest.waitFor("no session left", SessionLifeJobsTest::noSession);
		server = new StandInServer(0, "demo", "demo", new File("stubs/apps.txt"), false);
		int port = server.start();
		main = EndToEndTest.startSession(server, port, "Order Entry", a -> { });
		EndToEndTest.waitFor("the remote desktop window", SessionLifeJobsTest::desktopShown);
		seen = server.events().size();
	}

	@After
	public void endSession() throws Exception {
		try {
			// the pointer settings outlive the activity in the controller: the user turns them back
			if (vc().isMirrored()) tapItem(R.id.item_right_mouse_button);
			if (vc().getCursor() == null) tapItem(R.id.item_mouse);
			// the next test starts only once this session is over (its thread ends, Main finishes):
			// that takes the app some 9 s, mostly in Session.shutdown's waits
			if (!main.isFinishing()) new DisconnectConfirmListener(main).onClick(null, 0);
			ViewportController.getInstance().release();
			EndToEndTest.waitFor("the end of the session", SessionLifeJobsTest::noSession);
		} finally {
			server.stop();
		}
	}

	// ---- on-screen keyboard -----------------------------------------------------------------

	@Test
	public void keyboardItemShowsTheKeyboardWhoseKeysReachTheStandInAndBackHidesIt() throws Exception {
		CustomKeyboardView kv = (CustomKeyboardView) main.findViewById(R.id.keyboard_view);
		tapItem(R.id.item_keyboard);
		assertEquals(View.VISIBLE, kv.getVisibility());
		assertTrue(item(R.id.item_keyboard).isChecked());
		assertEquals(View.VISIBLE, item(R.id.item_keyboard_layout).getVisibility());
		tapKey(kv, KeyEvent.KEYCODE_A);
		expect("^key down vk=0x41 ");
		expect("^key up vk=0x41 ");
		tapKey(kv, KeyEvent.KEYCODE_ENTER);
		expect("^key down vk=0xd ");
		// Back hides the keyboard and sends nothing
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, kv.getVisibility());
		assertFalse(item(R.id.item_keyboard).isChecked());
		// the item shows it again, and a second tap hides it
		tapItem(R.id.item_keyboard);
		assertEquals(View.VISIBLE, kv.getVisibility());
		tapItem(R.id.item_keyboard);
		assertEquals(View.GONE, kv.getVisibility());
		Thread.sleep(300);
		assertNoEventYet("vk=0x1b ");
	}

	@Test
	public void modifiersAreOneShotThenLockedCapsLockRelabelsAndTheOtherKeyboardsSwitchInAndBack() throws Exception {
		CustomKeyboardView kv = (CustomKeyboardView) main.findViewById(R.id.keyboard_view);
		tapItem(R.id.item_keyboard);
		// one tap: held for the next key only
		tapKey(kv, KeyEvent.KEYCODE_SHIFT_LEFT);
		expect("^key down vk=0x10 ");
		assertEquals("Q", label(kv, KeyEvent.KEYCODE_Q));
		tapKey(kv, KeyEvent.KEYCODE_A);
		expect("^key down vk=0x41 keys=\\[10:80 41:80");
		expect("^key up vk=0x41 ");
		expect("^key up vk=0x10 ");
		assertEquals("q", label(kv, KeyEvent.KEYCODE_Q));
		tapKey(kv, KeyEvent.KEYCODE_B);
		expect("^key down vk=0x42 keys=\\[42:80\\]");
		// two taps: locked over several keys, released by a third tap
		tapKey(kv, KeyEvent.KEYCODE_CTRL_LEFT);
		tapKey(kv, KeyEvent.KEYCODE_CTRL_LEFT);
		expect("^key down vk=0x11 ");
		tapKey(kv, KeyEvent.KEYCODE_C);
		tapKey(kv, KeyEvent.KEYCODE_V);
		expect("^key down vk=0x43 keys=\\[11:80 43:80");
		expect("^key down vk=0x56 keys=\\[11:80 56:80");
		expect("^key up vk=0x56 ");
		assertNoEventYet("key up vk=0x11 ");
		tapKey(kv, KeyEvent.KEYCODE_CTRL_LEFT);
		expect("^key up vk=0x11 ");
		// Alt is sticky the same way, and makes the next key a system key
		tapKey(kv, KeyEvent.KEYCODE_ALT_LEFT);
		expect("^key down \\(sys\\) vk=0x12 ");
		tapKey(kv, KeyEvent.KEYCODE_F);
		expect("^key down \\(sys\\) vk=0x46 ");
		expect("^key up \\(sys\\) vk=0x12 ");
		// Caps Lock toggles on the server and turns the labels to capitals until it is tapped again
		tapKey(kv, KeyEvent.KEYCODE_CAPS_LOCK);
		expect("^key down vk=0x14 ");
		expect("^key up vk=0x14 ");
		assertEquals("Q", label(kv, KeyEvent.KEYCODE_Q));
		tapKey(kv, KeyEvent.KEYCODE_CAPS_LOCK);
		expect("^key down vk=0x14 ");
		assertEquals("q", label(kv, KeyEvent.KEYCODE_Q));
		// the numeric keyboard comes in, its keys are sent, the function keyboard likewise,
		// and the ABC key brings the letters back
		Keyboard base = kv.getKeyboard();
		tapKey(kv, 2001);
		assertNotSame(base, kv.getKeyboard());
		tapKey(kv, KeyEvent.KEYCODE_NUMPAD_7);
		expect("^key down vk=0x67 ");
		tapKey(kv, 2002);
		tapKey(kv, KeyEvent.KEYCODE_F5);
		expect("^key down vk=0x74 ");
		tapKey(kv, 2000);
		assertSame(base, kv.getKeyboard());
	}

	@Test
	public void withTheAndroidLayoutTheItemTogglesTheSoftKeyboardWhoseTextArrivesAsCharacters() throws Exception {
		tapItem(R.id.item_keyboard);
		chooseLayout(main.getString(R.string.system_keyboard_layout_item_name));
		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		CustomKeyboardView kv = (CustomKeyboardView) main.findViewById(R.id.keyboard_view);
		assertEquals(View.GONE, kv.getVisibility());
		// the item toggles the system keyboard (here the request made on choosing, while the list
		// still had the window focus, reaches no view)
		boolean open = shadowOf(imm).isSoftInputVisible();
		tapItem(R.id.item_keyboard);
		assertNotEquals(open, shadowOf(imm).isSoftInputVisible());
		if (!shadowOf(imm).isSoftInputVisible()) tapItem(R.id.item_keyboard);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertEquals(View.GONE, kv.getVisibility());
		// the system keyboard commits text to the main view: it reaches the stand-in as characters
		View mainView = main.findViewById(R.id.mainView);
		assertTrue(mainView.hasFocus());
		InputConnection input = mainView.onCreateInputConnection(new EditorInfo());
		input.commitText("\u00e4\u00df", 1);
		expect("^char '\u00e4' \\(0xe4\\)");
		expect("^char '\u00df' \\(0xdf\\)");
		// a delete that is not recommitted goes out as a backspace; a second delete of the
		// remaining character and the text "ßä" then send another backspace and the whole text
		input.deleteSurroundingText(1, 0);
		input.finishComposingText();
		expect("^key down vk=0x8 ");
		input.deleteSurroundingText(1, 0);
		input.commitText("\u00df\u00e4", 1);
		expect("^key down vk=0x8 ");
		expect("^char '\u00df' \\(0xdf\\)");
		// a hardware keyboard's keys reach it too
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
		expect("^key down vk=0x57 ");
		expect("^key up vk=0x57 ");
		// the item toggles the system keyboard off; with a hardware keyboard attached it does not
		// open it again but says why
		tapItem(R.id.item_keyboard);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		Configuration conf = new Configuration(main.getResources().getConfiguration());
		conf.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		main.onConfigurationChanged(conf);
		tapItem(R.id.item_keyboard);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals(View.GONE, kv.getVisibility());
		assertEquals(main.getString(R.string.msg_hardware_keyboard_detected), ShadowToast.getTextOfLatestToast());
	}

	// ---- keyboard layout --------------------------------------------------------------------

	@Test
	public void aLayoutAddedToTheShortlistAndChosenLoadsItsKeysShowsItsLabelAndReachesTheStandIn() throws Exception {
		CustomKeyboardView kv = (CustomKeyboardView) main.findViewById(R.id.keyboard_view);
		tapItem(R.id.item_keyboard);
		tapItem(R.id.item_keyboard_layout);
		// German is not on the short list yet: "More layouts" adds it
		ListView list = dialogList();
		assertEquals(-1, row(list, "German"));
		list.performItemClick(null, row(list, main.getString(R.string.label_more_keyboard_layouts)), 0);
		AlertDialog more = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(more instanceof EmptyKeyboardLayoutDialog);
		ListView all = dialogList();
		all.performItemClick(null, row(all, "German"), 0);
		more.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// the layout list shows it now; choosing it loads its codes and labels
		list = dialogShownAgain(5);
		assertNotEquals(-1, row(list, "German"));
		list.performItemClick(null, row(list, "German"), 0);
		windowFocusBack();
		expect("^keyboard layout 0x407$");
		assertEquals(0x407, vc().getScrollMode());
		assertEquals("z", label(kv, KeyEvent.KEYCODE_Y));
		assertEquals("y", label(kv, KeyEvent.KEYCODE_Z));
		// the item shows the layout's label, and the choice is kept for the next start
		assertTrue(sameLook(item(R.id.item_keyboard_layout).getIcon(), labelled("DE")));
		assertFalse(sameLook(item(R.id.item_keyboard_layout).getIcon(), labelled("EN")));
		assertEquals(0x407, ViewportController.localeToLcid(PreferenceManager.getDefaultSharedPreferences(main)
				.getString("keyboard_layout_locale", "")));
		// AltGr (right Alt) shows the layout's AltGr characters: German q is @, sent as Ctrl+Alt+Q
		tapKey(kv, KeyEvent.KEYCODE_ALT_RIGHT);
		assertEquals("@", label(kv, KeyEvent.KEYCODE_Q));
		tapKey(kv, KeyEvent.KEYCODE_Q);
		expect("^key down vk=0x51 keys=\\[11:80 12:80 51:80");
		assertEquals("q", label(kv, KeyEvent.KEYCODE_Q));
	}

	// ---- pointer modes ----------------------------------------------------------------------

	@Test
	public void thePointerClicksRightClicksAndDragsAtItsDesktopPoint() throws Exception {
		DragTarget pointer = vc().getCursor();
		assertNotNull("the on-screen pointer is shown at the start", pointer);
		Point at = desktopPoint(pointer.getX(), pointer.getY());
		float tx = pointer.getX() + 8, ty = pointer.getY() + 8; // on the pointer image
		// tap: left click
		touch(MotionEvent.ACTION_DOWN, tx, ty);
		touch(MotionEvent.ACTION_UP, tx, ty);
		expectAt("mouse left down", at);
		expectAt("mouse left up", at);
		// long press, release: right click
		touch(MotionEvent.ACTION_DOWN, tx, ty);
		wait(LONG_PRESS + 50);
		touch(MotionEvent.ACTION_UP, tx, ty);
		expectAt("mouse right down", at);
		expectAt("mouse right up", at);
		// long press, drag: the left button goes down where the pointer was and up where it is left
		touch(MotionEvent.ACTION_DOWN, tx, ty);
		wait(LONG_PRESS + 50);
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, tx - 10 * i, ty - 6 * i);
		touch(MotionEvent.ACTION_UP, tx - 40, ty - 24);
		Point to = desktopPoint(pointer.getX(), pointer.getY());
		assertTrue(to.x < at.x - 40 && to.y < at.y - 24);
		expectAt("mouse left down", at);
		// the pointer's moves are sent from another thread: only the button's up carries the end point
		expectAt("mouse left up", to);
	}

	@Test
	public void withoutThePointerClicksLandAtTheFingerTheRightButtonSwapsAndTheWheelTurns() throws Exception {
		// the first tap goes where the pointer was before it was hidden
		float x = vc().getCursor().getX() + 8, y = vc().getCursor().getY() + 8;
		tapItem(R.id.item_mouse);
		assertNull(vc().getCursor());
		assertFalse(item(R.id.item_mouse).isChecked());
		Point p = desktopPoint(x, y);
		tap(x, y);
		expectAt("mouse left down", p);
		expectAt("mouse left up", p);
		// a second tap at once is a double click
		tap(x, y);
		expectAt("mouse left double-click", p);
		expectAt("mouse left up", p);
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
		// long press: right click at the finger
		touch(MotionEvent.ACTION_DOWN, x, y);
		wait(LONG_PRESS + 50);
		touch(MotionEvent.ACTION_UP, x, y);
		expectAt("mouse right down", p);
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
		// the right-button item swaps the buttons
		tapItem(R.id.item_right_mouse_button);
		assertTrue(item(R.id.item_right_mouse_button).isChecked());
		tap(x, y);
		expectAt("mouse right down", p);
		expectAt("mouse right up", p);
		Thread.sleep(ViewConfiguration.getDoubleTapTimeout() + 50);
		touch(MotionEvent.ACTION_DOWN, x, y);
		wait(LONG_PRESS + 50);
		touch(MotionEvent.ACTION_UP, x, y);
		expectAt("mouse left down", p);
		tapItem(R.id.item_right_mouse_button);
		assertFalse(vc().isMirrored());
		// the wheel item: a drag turns the wheel, 120 a step of 15 px per zoom, at the finger
		tapItem(R.id.item_mouse_wheel);
		assertTrue(item(R.id.item_mouse_wheel).isChecked());
		float step = 15 * vc().getZoomTarget();
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x, y - 2 * step);
		touch(MotionEvent.ACTION_MOVE, x + step, y - 2 * step);
		touch(MotionEvent.ACTION_UP, x + step, y - 2 * step);
		expectAt("wheel delta=-240", p);
		expectAt("horizontal wheel delta=-120", p);
		Thread.sleep(300);
		assertNoEventYet("^mouse ");
	}

	// ---- zoom and pan -----------------------------------------------------------------------

	@Test
	public void pinchZoomsAroundTheFingersADragPansAndTheZoomControlsWork() throws Exception {
		tapItem(R.id.item_mouse); // touch mouse: clicks land at the finger
		View mainView = main.findViewById(R.id.mainView), layout = main.findViewById(R.id.scrollingLayout);
		View controls = main.findViewById(R.id.zoomControls);
		RectF shown = shownDesktop();
		float cx = shown.left + shown.width() * 0.3f, cy = shown.top + shown.height() * 0.4f;
		int[] origin = new int[2];
		mainView.getLocationInWindow(origin);
		float wx = origin[0] + cx, wy = origin[1] + cy; // the fingers' middle in the window
		Point before = desktopPoint(cx, cy);
		float zoom = vc().getZoomTarget();
		pinch(wx, wy, 30, 120);
		int pinchedX = layout.getScrollX(), pinchedY = layout.getScrollY();
		frames(500);
		assertTrue("zoomed in: " + zoom + " -> " + vc().getZoomTarget(), vc().getZoomTarget() > zoom * 1.5f);
		// no fling after the lift: the view stays where the pinch left it, the desktop point under
		// the fingers too, and a tap there clicks it
		assertEquals(pinchedX, layout.getScrollX());
		assertEquals(pinchedY, layout.getScrollY());
		mainView.getLocationInWindow(origin);
		Point after = desktopPoint(wx - origin[0], wy - origin[1]);
		assertTrue(after + " near " + before, Math.abs(after.x - before.x) <= 2 && Math.abs(after.y - before.y) <= 2);
		touchWindow(MotionEvent.ACTION_DOWN, wx, wy);
		touchWindow(MotionEvent.ACTION_UP, wx, wy);
		expectAt("mouse left down", after);
		expectAt("mouse left up", after);
		// a drag pans (no click) and brings up the zoom controls
		assertNotEquals(View.VISIBLE, controls.getVisibility());
		int scrollX = layout.getScrollX(), scrollY = layout.getScrollY();
		touchWindow(MotionEvent.ACTION_DOWN, wx, wy);
		for (int i = 1; i <= 5; i++) touchWindow(MotionEvent.ACTION_MOVE, wx - 12 * i, wy - 10 * i);
		assertEquals(View.VISIBLE, controls.getVisibility());
		touchWindow(MotionEvent.ACTION_UP, wx - 60, wy - 50);
		assertEquals("panned with the finger", scrollX + 60, layout.getScrollX(), 1);
		assertEquals("panned with the finger", scrollY + 50, layout.getScrollY(), 1);
		// the overview button shows the whole desktop, the fit button 1:1
		main.findViewById(R.id.imageButtonZoomOverview).performClick();
		frames(700);
		shown = shownDesktop();
		assertTrue(shown + " fits", shown.width() <= layout.getWidth() + 1 && shown.height() <= layout.getHeight() + 1);
		main.findViewById(R.id.imageButtonZoomFit).performClick();
		frames(700);
		assertEquals(1f, vc().getZoomTarget(), 0.001f);
		assertEquals(server.frameWidth(), shownDesktop().width(), 1);
		// the controls hide after their timeout
		assertEquals(View.VISIBLE, controls.getVisibility());
		wait((int) ViewConfiguration.getZoomControlsTimeout() + 100);
		assertNotEquals(View.VISIBLE, controls.getVisibility());
		Thread.sleep(300);
		assertNoEventYet("^mouse ");
	}

	// ---- barcode ----------------------------------------------------------------------------

	@Test
	public void theBarcodeItemInTheOverflowStartsTheScannerWhoseResultIsTypedOrOffersToInstallOne() throws Exception {
		// the item does not fit on the bar: the overflow button opens it in a popup
		assertEquals(0, main.findViewById(R.id.item_barcode_scanner).getWidth());
		tapItem(R.id.item_barcode_scanner);
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "40x7"));
		expect("^char '4' ");
		expect("^char '0' ");
		expect("^char 'x' ");
		expect("^char '7' ");
		// a cancelled scan types nothing
		tapItem(R.id.item_barcode_scanner);
		scan = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(scan, Activity.RESULT_CANCELED, new Intent().putExtra("SCAN_RESULT", "9"));
		// with no scanner installed the dialog offers to install one
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tapItem(R.id.item_barcode_scanner);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(main.getString(R.string.msg_no_barcode_scanner_message), shadowOf(d).getMessage().toString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.google.zxing.client.android"));
		Thread.sleep(300);
		assertNoEventYet("^char ");
	}

	// ---- helpers -------------------------------------------------------------------------------

	private static ViewportController vc() {
		return ViewportController.getInstance();
	}

	private CustomMenuItemView item(int id) {
		return (CustomMenuItemView) main.findViewById(id);
	}

	/** Taps an action bar item: on the bar, or in the overflow popup when it did not fit. */
	private void tapItem(int id) {
		ShadowLooper.idleMainLooper();
		View v = main.findViewById(id);
		if (v.getWidth() > 0) v.performClick();
		else {
			ViewGroup bar = (ViewGroup) main.findViewById(R.id.custom_action_bar);
			bar.getChildAt(bar.getChildCount() - 1).performClick();
			ShadowLooper.idleMainLooper();
			ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
			assertTrue("overflow popup shown", popup != null && popup.isShowing());
			ListView list = popup.getListView();
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItemId(i) == id) {
					list.performItemClick(null, i, id);
					break;
				}
		}
		ShadowLooper.idleMainLooper();
	}

	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	private ListView dialogList() {
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d + " showing", d.isShowing());
		return findList(d.getWindow().getDecorView());
	}

	/**
	 * The list of a managed dialog shown again. Activity.showDialog runs onPrepareDialog before
	 * every show; Robolectric's shadow runs it only for a new dialog, so the test makes the call
	 * the platform makes.
	 */
	private ListView dialogShownAgain(int id) {
		ShadowLooper.idleMainLooper();
		Dialog d = shadowOf(main).getDialogById(id);
		assertSame(d, ShadowDialog.getLatestDialog());
		main.onPrepareDialog(id, d);
		return dialogList();
	}

	/** The row whose text is the given text, or -1. */
	private int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			String label = o instanceof KeyboardLayout ? ((KeyboardLayout) o).label : String.valueOf(o);
			if (text.equals(label)) return i;
		}
		return -1;
	}

	/** Opens the layout list from its item and picks the named row (adding it to the short list if needed). */
	private void chooseLayout(String name) {
		tapItem(R.id.item_keyboard_layout);
		ListView list = dialogList();
		if (row(list, name) < 0) {
			list.performItemClick(null, row(list, main.getString(R.string.label_more_keyboard_layouts)), 0);
			ListView all = dialogList();
			all.performItemClick(null, row(all, name), 0);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			list = dialogShownAgain(5);
		}
		list.performItemClick(null, row(list, name), 0);
		windowFocusBack();
	}

	/** The closed dialog gives the window focus back to the activity, as the window manager does. */
	private void windowFocusBack() {
		ShadowLooper.idleMainLooper();
		ShadowViewRootImpl root = Shadow.extract(main.getWindow().getDecorView().getViewRootImpl());
		root.callWindowFocusChanged(true);
		ShadowLooper.idleMainLooper();
	}

	private static String label(CustomKeyboardView kv, int code) {
		return String.valueOf(key(kv, code).label);
	}

	private static Keyboard.Key key(CustomKeyboardView kv, int code) {
		for (Keyboard.Key k : kv.getKeyboard().getKeys())
			if (k.codes[0] == code) return k;
		throw new AssertionError("no key " + code + " on the keyboard shown");
	}

	/** A finger tap on the key of the keyboard view. */
	private void tapKey(CustomKeyboardView kv, int code) {
		Keyboard.Key k = key(kv, code);
		float x = kv.getPaddingLeft() + k.x + k.width / 2f, y = kv.getPaddingTop() + k.y + k.height / 2f;
		long t = SystemClock.uptimeMillis();
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A touch on the main view at its own (scrolled content) coordinates, sent through the window. */
	private void touch(int action, float x, float y) {
		int[] origin = new int[2];
		main.findViewById(R.id.mainView).getLocationInWindow(origin);
		touchWindow(action, origin[0] + x, origin[1] + y);
	}

	private void touchWindow(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
		main.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** Two fingers put down around (x, y) in the window, spread from span0 to span1 apart, lifted. */
	private void pinch(float x, float y, float span0, float span1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		downTime = SystemClock.uptimeMillis();
		send2(MotionEvent.ACTION_DOWN, props, 1, x, y, span0);
		send2(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, props, 2, x, y, span0);
		for (float s = span0; s < span1; s = Math.min(span1, s + 10)) {
			send2(MotionEvent.ACTION_MOVE, props, 2, x, y, Math.min(span1, s + 10));
			wait(16);
			frames(16);
		}
		// the fingers rest a moment (the screen keeps reporting them) while the zoom settles
		for (int i = 0; i < 40; i++) {
			send2(MotionEvent.ACTION_MOVE, props, 2, x, y, span1);
			wait(16);
			frames(16);
		}
		send2(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, props, 2, x, y, span1);
		// the other finger rests a frame, then lifts
		wait(16);
		send2(MotionEvent.ACTION_MOVE, props, 1, x, y, span1);
		wait(16);
		send2(MotionEvent.ACTION_UP, props, 1, x, y, span1);
	}

	private void send2(int action, MotionEvent.PointerProperties[] props, int n, float x, float y, float span) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		main.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** Lets time pass on the main looper. */
	private static void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the display draw frames of the window for the given time (zoom and scroll animations tick there). */
	private void frames(int ms) {
		View v = main.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		for (int t = 0; t <= ms; t += 16) {
			v.draw(new Canvas(b));
			wait(16);
		}
		v.draw(new Canvas(b));
		ShadowLooper.idleMainLooper();
	}

	private Drawable labelled(String text) {
		return new LabeledIconDrawable(main.getResources(), main.getResources().getDrawable(R.drawable.ic_action_keyboard), text);
	}

	/** Whether the two drawables draw the same pixels. */
	private static boolean sameLook(Drawable a, Drawable b) {
		int w = Math.max(48, a.getIntrinsicWidth()), h = Math.max(48, a.getIntrinsicHeight());
		Bitmap x = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), y = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		a.setBounds(0, 0, w, h);
		b.setBounds(0, 0, w, h);
		a.draw(new Canvas(x));
		b.draw(new Canvas(y));
		return x.sameAs(y);
	}

	/** Where the remote desktop shows in the main view. */
	private RectF shownDesktop() {
		RectF r = new RectF();
		vc().getDesktop().toRectF(r);
		vc().mapRect(r);
		return r;
	}

	/** The desktop pixel shown at (x, y) of the main view. */
	private Point desktopPoint(float x, float y) {
		RectF r = shownDesktop();
		return new Point((int) Math.floor((x - r.left) * server.frameWidth() / r.width()),
				(int) Math.floor((y - r.top) * server.frameHeight() / r.height()));
	}

	/** Waits for the next stand-in event (after those matched before) that matches the pattern. */
	private String expect(String regex) throws Exception {
		Pattern p = Pattern.compile(regex);
		String[] found = new String[1];
		EndToEndTest.waitFor("stand-in event /" + regex + "/ after " + server.events().subList(0, seen).size()
				+ " events", () -> {
			List<String> ev = server.events();
			for (int i = seen; i < ev.size(); i++)
				if (p.matcher(ev.get(i)).find()) {
					seen = i + 1;
					found[0] = ev.get(i);
					return true;
				}
			return false;
		});
		return found[0];
	}

	/** Waits for the next event that starts so, and checks its desktop point (to the pixel, float rounding aside). */
	private void expectAt(String what, Point p) throws Exception {
		String e = expect("^" + what + " x=-?\\d+ y=-?\\d+$");
		Matcher m = Pattern.compile("x=(-?\\d+) y=(-?\\d+)").matcher(e);
		assertTrue(m.find());
		assertTrue(e + ", expected near " + p, Math.abs(Integer.parseInt(m.group(1)) - p.x) <= 1
				&& Math.abs(Integer.parseInt(m.group(2)) - p.y) <= 1);
	}

	private void assertNoEventYet(String regex) {
		Pattern p = Pattern.compile(regex);
		List<String> ev = server.events();
		for (int i = seen; i < ev.size(); i++)
			assertFalse(ev.get(i), p.matcher(ev.get(i)).find());
	}
}
