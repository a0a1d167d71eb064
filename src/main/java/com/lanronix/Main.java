/*
 * Runs the remote-session screen: it builds the display, cursor and keyboard views, routes touch
 * and key input to the ViewportController singleton, and drives the session, app-list,
 * keyboard-layout and error dialogs. Static fields such as the reconnect, connect-progress and
 * download helpers, the app list loader, the resolve task and the error waiter outlive a single
 * activity instance. onCreate reattaches them to the new instance, and onDestroy drops them once
 * the activity is finishing. Dialog ids requested while the activity is not resumed wait in
 * pendingDialogs, and onResume shows them. An incoming intent passes through checkLicense and
 * handleIntent, which either starts a session thread directly or resolves a link first through
 * ResolveTask. Soft keyboard visibility is never reported by the system here; onGlobalLayout
 * infers it from how much of the window is hidden.
 */
package com.lanronix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.lanronix.actionbar.CustomMenuItemView;
import com.lanronix.apps.LaunchOptions;
import com.lanronix.apps.ResourceEntry;
import com.lanronix.client.KeyHandler;
import com.lanronix.client.ViewportController;
import com.lanronix.compat.PlatformCompat;
import com.lanronix.drag.DragTarget;
import com.lanronix.drag.DraggableView;
import com.lanronix.drag.TouchMouse;
import com.lanronix.drag.TrackpadMouse;
import com.lanronix.guiclient.R;
import com.lanronix.keyboard.CustomKeyboard;
import com.lanronix.keyboard.CustomKeyboardView;
import com.lanronix.keyboard.ModifierKeyHandler;
import com.lanronix.protocol.GteException;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Registers itself as the main view's touch listener, as the root view's global layout listener
 * for soft keyboard detection, as the DialogHost that queues or shows dialogs, and as the
 * AppListCallback that receives app list loader events.
 */
public class Main extends Activity implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener,
	DialogHost, AppListCallback
{
	// dialog ids
	private static final int IDD_EXIT = 1;
	/**
	 * Ids passed to showDialog and showDialog2 and dispatched by onCreateDialog and
	 * onPrepareDialog, so each value must stay unique. The reconnect, connect-progress and
	 * download ids are also handed to the constructors of their helper objects in onCreate.
	 */
	private static final int IDD_ERROR = 2;
	private static final int IDD_DISCONNECTED = 3;
	private static final int IDD_RECONNECT = 4;
	private static final int IDD_KEYBOARD_LAYOUT = 5;
	private static final int IDD_CONNECT_PROGRESS = 6;
	private static final int IDD_LICENSE_AGREEMENT = 7;
	private static final int IDD_APPLIST_PROGRESS = 8;
	private static final int IDD_APPLIST = 9;
	private static final int IDD_APP_PARAMS = 10;
	private static final int IDD_NO_SUSPENSION = 11;
	private static final int IDD_DOWNLOAD_PROGRESS = 12;
	private static final int IDD_DOWNLOAD_CANCELED = 13;
	private static final int IDD_MORE_LAYOUTS = 14;
	private static final int IDD_BARCODE_SCANNER_MISSING = 15;

	// touch timeouts
	private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
	/**
	 * longPressTimeout decides in onTouch whether an unconsumed early move is still reported as
	 * handled; zoomControlsTimeout is the delay before hideZoomRunnable runs.
	 */
	private static final long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
	
	/**
	 * Created while the activity is constructed on the UI thread, so every runnable posted here
	 * runs on that thread: keyboard toggle checks, the idle timer, zoom hiding and results from
	 * the server-address check thread.
	 */
	private final Handler handler = new Handler();
	
	// dialogs that are awaiting display
	private static LinkedList pendingDialogs = new LinkedList();
	
	/**
	 * Static so it survives activity recreation; onCreate either creates it or gives it the new
	 * activity, and onDestroy clears it only when the activity is finishing.
	 */
	private static ReconnectDialog reconnectDialog = null;
	
	/**
	 * Shared with SessionThread and ResolveTask when they are built; it follows the same
	 * create-or-reattach pattern as reconnectDialog.
	 */
	static ConnectProgressTask connectProgressTask = null;
	
	/**
	 * Created once with both download dialog ids; onDestroy detaches it on every destroy but
	 * finishes it only when the activity itself is finishing.
	 */
	private static DownloadProgressTask downloadProgress = null;
	
	/**
	 * Non-null while an app list load runs, which makes launchApp refuse to start a second one;
	 * every loader callback resets it to null at the end.
	 */
	static AppListLoader appListLoader = null;

	/**
	 * Replaced by each resolveApp call; onCreate hands a recreated activity to a task that is
	 * still running.
	 */
	static ResolveTask resolveTask = null;
	
	/**
	 * Set only while showErrorAndWait blocks a worker thread; the error dialogs receive it, and
	 * onDestroy notifies it during finishing so that thread does not wait forever.
	 */
	private static DialogResult errorWaiter = null;

	/**
	 * Passed to ErrorDialog; the handleIntent paths set it false for GteException failures and
	 * true for any other exception.
	 */
	private static boolean upgradable;

	CustomKeyboardView keyboardView;

	private ZoomControls zoomControls;
	
	private View zoomOverviewButton;

	private View zoomFitButton;
	
	private View rootView, customActionBar;
	
	/**
	 * Stays null below SDK level 5 or when the constructor raises VerifyError; onTouch then
	 * scrolls the layout itself instead of routing events to pinch zoom.
	 */
	private PinchZoomTouchListener pinchZoom;
	
	/**
	 * activeTarget is the drag target that claimed the current gesture on ACTION_DOWN, and it
	 * receives every later event until up, cancel or outside ends it.
	 */
	private DragTarget activeTarget = null, touchMouse, cursorTarget, trackpadMouse;
	
	private ProgressDialog appListProgress = null;
	
	/**
	 * Scaled distance in pixels a finger must move from its down point before onTouch shows the
	 * zoom buttons.
	 */
	private int touchSlop;
	
	/**
	 * Raw screen coordinates of the last down that neither the cursor nor the trackpad took,
	 * measured against touchSlop on moves.
	 */
	private float downRawX, downRawY;
	
	private KeyHandler keyHandler;

	// menu items
	private CustomMenuItemView mouseItem, rightButtonItem, wheelItem, keyboardItem,
		keyboardLayoutItem;
	
	/**
	 * Inferred by onGlobalLayout from the hidden window height, not reported by the input method,
	 * so it can lag behind the real keyboard.
	 */
	private boolean softKeyboardVisible = false;

	/**
	 * True when the "keyboard_layout_locale" preference equals "android" in any letter case; the
	 * system soft keyboard is then used instead of CustomKeyboardView.
	 */
	boolean androidKeyboardLayout = false;

	private boolean windowFocused;
	
	/**
	 * Follows the hardKeyboardHidden configuration value through onConfigurationChanged.
	 */
	private boolean hardwareKeyboardPresent = false;
	
	/**
	 * Holds the cursor position as fractions of the layout size while the mouse is disabled, so it
	 * can be restored at another size; it is retained across recreation.
	 */
	private PointF savedCursorPoint = null;
	
	private boolean mouseWheelEnabled = false;

	private boolean autoKeyboard = false;
	
	/**
	 * True between onResume and onPause; showDialog2 queues dialog ids while it is false.
	 */
	private boolean resumed;
	
	/** true when no state was retained from a previous instance */
	private boolean freshInstance = false;

	/**
	 * Negative values disable the idle timer, zero fires it at once, and a positive value is the
	 * delay in minutes.
	 */
	private int idleMinutes = 30;
	
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Tracks whether the idle timer is considered started, so setIdleTimer acts only on real
	 * changes.
	 */
	private boolean idleTimerRunning = false;
	
	private BroadcastReceiver screenReceiver = new ScreenReceiver(this);

	/**
	 * Created lazily when auto keyboard is on. It is registered as the controller listener while
	 * resumed and is also posted as a Runnable on handler for delayed keyboard checks.
	 */
	private ConnectionStateNotifier keyboardToggler = null;

	/**
	 * Reused by getVisibleHeight so each call fills the same Rect instead of allocating one.
	 */
	private Rect windowFrame = new Rect();

	/**
	 * Last app list received from the loader; createAppListDialog shows a "no apps" message when
	 * it is null or empty.
	 */
	ResourceEntry[] userApps = null;

	ResourceEntry selectedApp = null;
	
	private DialogInterface.OnCancelListener appListCancelListener = new CancelTasksListener(this);
	
	/**
	 * The first connection parameters accepted by setLaunchParams; buildLaunchOptions and the
	 * same-server check in handleIntent read it.
	 */
	com.lanronix.core.LaunchOptions launchParams = null;
		
	private DialogInterface.OnDismissListener dismissListener = new DismissListener(this);

	/**
	 * Error shown by the next error or disconnect dialog; it is retained across recreation with
	 * the other state in LookupResult.
	 */
	private Throwable pendingError = null;
	
	/** visible window frame, used to detect the soft keyboard */
	private Rect displayFrame = new Rect();

	MyScrollingLayout scrollingLayout;

	/**
	 * Layout size last recorded with no keyboard covering it; updateLayout recomputes the display
	 * sizes only when this changes.
	 */
	private int lastWidth = 0, lastHeight = 0;
	
	/**
	 * A present hardware keyboard counts as visible even when nothing is drawn on screen, which
	 * keeps the layout menu item shown in that case.
	 */
	public boolean isKeyboardVisible()
	{
		return softKeyboardVisible || hardwareKeyboardPresent
			|| keyboardView.getVisibility() == View.VISIBLE;
	}

	final void hideKeyboard()
	{
		// Only the custom keyboard view is hidden here. The menu items are reset only when neither
		// the Android layout mode nor a visible soft keyboard still needs them.
		keyboardView.setVisibility(View.GONE);
		if( !androidKeyboardLayout && !softKeyboardVisible )
		{
			keyboardLayoutItem.setVisibility(View.GONE);
			keyboardItem.setChecked(false);
		}
	}

	final void showKeyboard()
	{
		// Closes the system soft keyboard first so the two keyboards never overlap; the slide-in
		// animation plays only when the view was GONE, so repeated calls do not replay it.
		hideSoftKeyboard();
		if( keyboardView.getVisibility() == View.GONE )
		{
			PlatformCompat compat = PlatformCompat.getInstance();
			compat.startViewAnimation(this, keyboardView, R.anim.slide_in_bottom);
			keyboardView.setVisibility(View.VISIBLE);
		}
		updateKeyboardLayoutIcon();
		keyboardLayoutItem.setVisibility(View.VISIBLE);
		keyboardItem.setChecked(true);
	}

	/**
	 * Hides the on-screen keyboard and toggles the soft keyboard;
	 * shows a hint instead if a hardware keyboard is present.
	 */
	final void toggleKeyboard()
	{
		// With a hardware keyboard only the hint is shown and the menu item unchecked. Otherwise
		// the soft keyboard is toggled open only when it is believed hidden and mainView accepts
		// focus; a visible soft keyboard is left as it is.
		hideKeyboard();
		if( hardwareKeyboardPresent )
		{
			keyboardItem.setChecked(false);
			Toast.makeText(this, R.string.msg_hardware_keyboard_detected, Toast.LENGTH_SHORT).show();
		}
		else if( !softKeyboardVisible )
		{
			if( findViewById(R.id.mainView).requestFocus() )
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInputFromWindow(findViewById(R.id.mainView).getWindowToken(), 0, 0);
			}
		}
	}
	
	private void hideSoftKeyboard()
	{
		// toggleSoftInputFromWindow would open a hidden keyboard, so the toggle runs only when the
		// keyboard is believed visible.
		if( softKeyboardVisible )
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(findViewById(R.id.mainView).getWindowToken(), 0, 0);
		}
	}

	/** Called when the hardware keyboard becomes hidden */
	private void onHardwareKeyboardHidden()
	{
		// The guard makes repeated configuration calls harmless; the layout item disappears only
		// if no other keyboard is still visible.
		if( hardwareKeyboardPresent )
		{
			hardwareKeyboardPresent = false;
			if( !isKeyboardVisible() )
			{
				keyboardLayoutItem.setVisibility(View.GONE);
			}
		}
	}

	private void onHardwareKeyboardPresent()
	{
		// In Android layout mode the layout item appears for the hardware keyboard, but the
		// keyboard item stays unchecked because no on-screen keyboard is open.
		if( !hardwareKeyboardPresent )
		{
			hardwareKeyboardPresent = true;
			if( androidKeyboardLayout )
			{
				updateKeyboardLayoutIcon();
				keyboardLayoutItem.setVisibility(View.VISIBLE);
				keyboardItem.setChecked(false);
			}
		}
	}

	void hideActiveKeyboard()
	{
		// Picks the keyboard that matches the configured mode: the system soft keyboard in Android
		// layout mode, the custom view otherwise.
		if( androidKeyboardLayout )
		{
			hideSoftKeyboard();
		}
		else
		{
			hideKeyboard();
		}
	}

	private void onSoftKeyboardShown()
	{
		// onGlobalLayout calls this on every layout pass while the window is shrunk, so the guard
		// keeps the icon and items from being updated again and again.
		if( !softKeyboardVisible )
		{
			softKeyboardVisible = true;
			updateKeyboardLayoutIcon();
			keyboardLayoutItem.setVisibility(View.VISIBLE);
			keyboardItem.setChecked(true);
		}
	}

	private void onSoftKeyboardHidden()
	{
		if( softKeyboardVisible )
		{
			softKeyboardVisible = false;
			// The menu items are cleared only if neither the hardware keyboard nor the custom view
			// still counts as a visible keyboard.
			if( !isKeyboardVisible() )
			{
				keyboardLayoutItem.setVisibility(View.GONE);
				keyboardItem.setChecked(false);
			}
		}
	}

	/**
	 * Toggles the mouse cursor.
	 */
	private void toggleMouse()
	{
		ViewportController controller = ViewportController.getInstance();
		// A null controller cursor means the mouse is currently disabled, so this branch enables
		// it.
		if( controller.getCursor() == null )
		{
			// enabling it
			mouseItem.setChecked(true);
			controller.setCursor(cursorTarget);
			// transform and offset the saved cursor position
			if( scrollingLayout != null && savedCursorPoint != null )
			{
				// show the mouse at the saved location
				int widthDip = scrollingLayout.getWidth(),
					heightDip = scrollingLayout.getHeight();
				// Scales the relative point back to pixels and clamps it inside the cursor's
				// content insets. Example: (0.5, 0.25) in an 800x600 layout becomes (400, 150);
				// with a content rect right inset of 20, x is capped at 780. A non-positive
				// maximum skips that cap.
				savedCursorPoint.x *= (float)widthDip;
				savedCursorPoint.y *= (float)heightDip;
				// restrict it between borders
				Rect mouseContentRect = cursorTarget.getContentRect();
				int mouseMaxX = widthDip - mouseContentRect.right,
					mouseMaxY = heightDip - mouseContentRect.bottom;
				if( savedCursorPoint.x < mouseContentRect.left )
				{
					savedCursorPoint.x = mouseContentRect.left;
				}
				if( mouseMaxX > 0 && savedCursorPoint.x > mouseMaxX )
				{
					savedCursorPoint.x = mouseMaxX;
				}
				if( savedCursorPoint.y < mouseContentRect.top )
				{
					savedCursorPoint.y = mouseContentRect.top;
				}
				if( mouseMaxY > 0 && savedCursorPoint.y > mouseMaxY )
				{
					savedCursorPoint.y = mouseMaxY;
				}
				// Adds the scroll offset because the cursor is placed in scrolled content
				// coordinates, while the saved point was relative to the visible area.
				savedCursorPoint.offset(scrollingLayout.getScrollX(), scrollingLayout.getScrollY());
				cursorTarget.setPosition(savedCursorPoint.x, savedCursorPoint.y);
			}
			// Cleared after use so a later enable without newly saved state keeps the cursor where
			// the controller has it.
			savedCursorPoint = null;
		}
		else
		{
			// Disabling stores the position relative to the visible area. Example: cursor x 1000,
			// scrollX 600 and width 800 give (1000 - 600) / 800 = 0.5. A layout with zero size
			// leaves the point null.
			savedCursorPoint = null; // do not restore the point from before
			// save the cursor position in relative coordinates
			if( scrollingLayout != null )
			{
				int placeWidth = scrollingLayout.getWidth(),
					placeHeight = scrollingLayout.getHeight();
				if( placeWidth > 0 && placeHeight > 0 )
				{
					savedCursorPoint = new PointF(cursorTarget.getX(), cursorTarget.getY());
					savedCursorPoint.offset(-scrollingLayout.getScrollX(), -scrollingLayout.getScrollY());
					savedCursorPoint.x /= (float)placeWidth;
					savedCursorPoint.y /= (float)placeHeight;
				}
			}
			mouseItem.setChecked(false);
			controller.setCursor((DragTarget)null);
		}
	}

	private void toggleRightMouseButton()
	{
		ViewportController controller = ViewportController.getInstance();
		// Flips the controller's mirrored flag and keeps the menu check in step with it.
		boolean mirror = !controller.isMirrored();
		controller.setMirrored(mirror);
		rightButtonItem.setChecked(mirror);
	}
	
	private void launchApp()
	{
		// Only one loader may run at a time. The old error is cleared so the callbacks'
		// showPendingError cannot show a stale one. buildLaunchOptions reads launchParams, so
		// connection parameters must already have been accepted.
		if( appListLoader == null )
		{
			pendingError = null;
			appListLoader = new AppListLoader(this, this);
			LaunchOptions options = buildLaunchOptions();
			appListLoader.execute(new LaunchOptions[] { options });
		}
	}
	
	void useKeyboardLocale(String preferredKeyboard)
	{
		// Converts the locale string through ViewportController.localeToLcid and rebuilds the
		// keyboards for that id.
		int locale = ViewportController.localeToLcid(preferredKeyboard);
		setupKeyboardLayout(locale);
	}
	
	private void useLocaleKeyboard(Context context)
	{
		int locale = ViewportController.getLocaleId(context);
		setupKeyboardLayout(locale);
	}
	
	void updateKeyboardLayoutIcon()
	{
		if( keyboardLayoutItem != null )
		{
			// Android mode shows a fixed icon. Otherwise the label for the controller's scroll
			// mode is looked up, and a missing label falls back to the plain keyboard icon.
			if( androidKeyboardLayout )
			{
				keyboardLayoutItem.setIcon(R.drawable.ic_action_keyboard_layout_android);
			}
			else
			{
				String keyboardName = null;
				int scrollMode = ViewportController.getInstance().getScrollMode();
				keyboardName = findLayoutLabel(scrollMode);
				if( keyboardName == null )
				{
					keyboardLayoutItem.setIcon(R.drawable.ic_action_keyboard);
				}
				else
				{
					// check if the label can be shortened to its prefix
					int underscoreIdx = keyboardName.indexOf('_');
					// Labels without an underscore, or starting with one, are shown whole.
					// Example: "ab_cd" becomes "AB" unless another shortlisted label such as
					// "ab_ef" shares the prefix "ab_", in which case "AB_CD" is shown.
					if( underscoreIdx > 0 )
					{
						// see if another shortlisted layout has the same prefix
						List shortlist = findKeyboardLabels(appendToShortlist(scrollMode));
						boolean prefixConflict = false;
						String nameHead = keyboardName.substring(0, underscoreIdx + 1);
						for(Iterator i = shortlist.iterator(); i.hasNext(); )
						{
							String availableLayout = (String)i.next();
							if( availableLayout.startsWith(nameHead)
								&& !availableLayout.equals(keyboardName) )
							{
								prefixConflict = true;
								break;
							}
						}
						if( !prefixConflict )
						{
							// Drops the trailing underscore that nameHead kept for the prefix
							// comparison.
							keyboardName = nameHead.substring(0, underscoreIdx);
						}
					}
					// The uppercased label is drawn over the standard keyboard icon.
					keyboardLayoutItem.setIcon(
						new LabeledIconDrawable(getResources(),
							getResources().getDrawable(R.drawable.ic_action_keyboard),
							keyboardName.toUpperCase()));
				}
			}
		}
	}
	
	private void setupZoomControls()
	{
		// One touch listener is shared by all zoom views. The controls start INVISIBLE, which
		// dispatchTouchEvent treats as hidden because it only acts on VISIBLE.
		TouchListener buttonListener = new TouchListener(this);
		zoomControls = (ZoomControls)findViewById(R.id.zoomControls);
		zoomControls.setOnTouchListener(buttonListener);
		zoomControls.setOnZoomInClickListener(new FirstModeClickListener(this));
		zoomControls.setOnZoomOutClickListener(new SecondModeClickListener(this));
		
		zoomOverviewButton = findViewById(R.id.imageButtonZoomOverview);
		zoomOverviewButton.setOnTouchListener(buttonListener);
		zoomOverviewButton.setOnClickListener(new ScrollTopClickListener(this));
		zoomFitButton = findViewById(R.id.imageButtonZoomFit);
		zoomFitButton.setOnTouchListener(buttonListener);
		zoomFitButton.setOnClickListener(new ThirdModeClickListener(this));

		zoomControls.setVisibility(View.INVISIBLE);
	}
	
	private void checkLicense()
	{
		// A missing stored version (null) or any version other than the current license text
		// version shows the agreement dialog; only a matching version goes straight on to handle
		// the intent.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String confirmedVersionString = prefs.getString("dont_show_license_version", null);
		String currentVersionString = getString(R.string.msg_license_text_version);
		if( !currentVersionString.equals(confirmedVersionString) )
		{
			showDialog(IDD_LICENSE_AGREEMENT);
		}
		else
		{
			handleIntent(getIntent());
		}
	}

	private List findKeyboardLabels(String shortlist)
	{
		// Entries that do not parse as integers are skipped, and the set drops duplicates. The
		// labels come back in the order of the resource arrays, which must stay parallel, not in
		// shortlist order.
		String[] codeStrings = shortlist.split(",");
		Set codes = new HashSet();
		for(int o = 0; o < codeStrings.length; o++)
		{
			try
			{
				codes.add(Integer.valueOf(codeStrings[o]));
			}
			catch(NumberFormatException ignored)
			{
			}
		}
		Resources res = getResources();
		int[] ids = res.getIntArray(R.array.available_keyboard_layout_ids);
		String[] labels = res.getStringArray(R.array.keyboard_display_labels);
		List names = new ArrayList();
		for(int o = 0; o < ids.length; o++)
		{
			if( codes.contains(ids[o]) )
			{
				names.add(labels[o]);
			}
		}
		return names;
	}

	private void setupKeyboardLayout(int lcViewLanguagesId)
	{
		int keycodesRes;
		// Every case assigns keycodesRes, but a case that sets only keycodesRes keeps this default
		// label resource; the pl case passes 0 for labels instead.
		int labelsRes = R.xml.keylabels_fr_ch;

		switch( lcViewLanguagesId )
		{
			case 0x0402: // bg
				keycodesRes = R.xml.keycodes_bg;
				labelsRes = R.xml.keylabels_bg;
				break;

			case 0x0405: // cs
				keycodesRes = R.xml.keycodes_cs;
				labelsRes = R.xml.keylabels_cs;
				break;

			case 0x0406: // da
				keycodesRes = R.xml.keycodes_da;
				labelsRes = R.xml.keylabels_da;
				break;
				
			case 0x0407: // de
				keycodesRes = R.xml.keycodes_de;
				labelsRes = R.xml.keylabels_de;
				break;
				
			case 0x0408: // el
				keycodesRes = R.xml.keycodes_el;
				labelsRes = R.xml.keylabels_el;
				break;

			case 0x040A: // es
				keycodesRes = R.xml.keycodes_es;
				labelsRes = R.xml.keylabels_es;
				break;

			case 0x040B: // fi
				keycodesRes = R.xml.keycodes_fi;
				labelsRes = R.xml.keylabels_fi;
				break;

			case 0x040C: // fr
				keycodesRes = R.xml.keycodes_fr;
				labelsRes = R.xml.keylabels_fr;
				break;
				
			case 0x040E: // hu
				keycodesRes = R.xml.keycodes_hu;
				labelsRes = R.xml.keylabels_hu;
				break;

			case 0x0410: // it
				keycodesRes = R.xml.keycodes_it;
				labelsRes = R.xml.keylabels_it;
				break;
				
			case 0x0413: // nl
				keycodesRes = R.xml.keycodes_nl;
				labelsRes = R.xml.keylabels_nl;
				break;

			case 0x0414: // nb
				keycodesRes = R.xml.keycodes_nb;
				labelsRes = R.xml.keylabels_nb;
				break;
				
			case 0x0415: // pl, no label resource
				keycodesRes = R.xml.keycodes_pl;
				labelsRes = 0;
				break;
				
			case 0x0416: // pt_BR
				keycodesRes = R.xml.keycodes_pt_br;
				labelsRes = R.xml.keylabels_pt_br;
				break;
				
			case 0x0419: // ru
				keycodesRes = R.xml.keycodes_ru;
				labelsRes = R.xml.keylabels_ru;
				break;

			case 0x041A: // hr
				keycodesRes = R.xml.keycodes_hr;
				labelsRes = R.xml.keylabels_hr;
				break;

			case 0x041B: // sk
				keycodesRes = R.xml.keycodes_sk;
				labelsRes = R.xml.keylabels_sk;
				break;

			case 0x041C: // sq
				keycodesRes = R.xml.keycodes_sq;
				labelsRes = R.xml.keylabels_sq;
				break;

			case 0x041D: // sv
				keycodesRes = R.xml.keycodes_sv;
				labelsRes = R.xml.keylabels_sv;
				break;

			case 0x041F: // tr
				keycodesRes = R.xml.keycodes_tr;
				labelsRes = R.xml.keylabels_tr;
				break;

			case 0x0422: // uk
				keycodesRes = R.xml.keycodes_uk;
				labelsRes = R.xml.keylabels_uk;
				break;

			case 0x0423: // be
				keycodesRes = R.xml.keycodes_be;
				labelsRes = R.xml.keylabels_be;
				break;

			case 0x0424: // sl, uses the hr labels
				keycodesRes = R.xml.keycodes_sl;
				labelsRes = R.xml.keylabels_hr;
				break;

			case 0x0425: // et
				keycodesRes = R.xml.keycodes_et;
				labelsRes = R.xml.keylabels_et;
				break;

			case 0x0452: // en_GB
				keycodesRes = R.xml.keycodes_en_gb;
				labelsRes = R.xml.keylabels_en_gb;
				break;

			case 0x046E: // lb, keeps the default labels
				keycodesRes = R.xml.keycodes_lb;
				break;

			case 0x0807: // de_CH
				keycodesRes = R.xml.keycodes_de_ch;
				labelsRes = R.xml.keylabels_de_ch;
				break;

			case 0x080A: // es_US
				keycodesRes = R.xml.keycodes_es_us;
				labelsRes = R.xml.keylabels_es_us;
				break;

			case 0x0816: // pt
				keycodesRes = R.xml.keycodes_pt;
				labelsRes = R.xml.keylabels_pt;
				break;

			case 0x100C: // fr_CH
				keycodesRes = R.xml.keycodes_fr_ch;
				break;

			case 0x1809: // ga
				keycodesRes = R.xml.keycodes_ga;
				labelsRes = R.xml.keylabels_ga;
				break;

			case 0x10418: // ro
				keycodesRes = R.xml.keycodes_ro;
				labelsRes = R.xml.keylabels_ro;
				break;

			case 0x10426: // lv
				keycodesRes = R.xml.keycodes_lv;
				labelsRes = R.xml.keylabels_lv;
				break;

			case 0x10427: // lt
				keycodesRes = R.xml.keycodes_lt;
				labelsRes = R.xml.keylabels_lt;
				break;

			case 0x1043A: // mt
				keycodesRes = R.xml.keycodes_mt;
				labelsRes = R.xml.keylabels_mt;
				break;

			// Any id not listed above, including unknown locales, falls back to the en_US key
			// codes and labels.
			default: // en_US
				keycodesRes = R.xml.keycodes_en_us;
				labelsRes = R.xml.keylabels_en_us;
				break;
		}

		// Builds base, numeric and function keyboards that share one key code and label resource
		// pair. The new handler replaces the view's previous listener, and the controller's scroll
		// mode is taken from it, which updateKeyboardLayoutIcon later reads back.
		ModifierKeyHandler modifierKeyHandler = new ModifierKeyHandler(
			this, keyboardView);
		modifierKeyHandler.setBaseKeyboard(new CustomKeyboard(this,
			R.xml.keyboard, keycodesRes, labelsRes));
		modifierKeyHandler.setSecondKeyboard(new CustomKeyboard(this,
			R.xml.keyboard_numeric, keycodesRes, labelsRes));
		modifierKeyHandler.setThirdKeyboard(new CustomKeyboard(this,
			R.xml.keyboard_func, keycodesRes, labelsRes));
		keyboardView.setOnKeyboardActionListener(modifierKeyHandler);
		ViewportController controller = ViewportController.getInstance();
		controller.setScrollMode(modifierKeyHandler.getCurrentKeyboardMode());
	}

	private String findLayoutLabel(int scrollMode)
	{
		// Linear scan of the parallel id and label arrays; the first matching id wins, and an
		// unlisted id returns null.
		String keyboardName = null;
		Resources res = getResources();
		int[] ids = res.getIntArray(R.array.available_keyboard_layout_ids);
		String[] labels = res.getStringArray(R.array.keyboard_display_labels);
		for(int o = 0; o < ids.length; o++)
		{
			if( scrollMode == ids[o] )
			{
				keyboardName = labels[o];
				break;
			}
		}
		return keyboardName;
	}

	/**
	 * Appends the given keyboard layout to the stored comma-separated shortlist.
	 * @return
	 *     the updated shortlist
	 */
	private String appendToShortlist(int scrollMode)
	{
		// Nothing is saved back to preferences, and an id already stored is appended again.
		// Example: stored "5,9" with id 7 returns "5,9,7"; an empty store returns "7".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String shortlistString = prefs.getString("keyboard_layout_shortlist", "");
		if( shortlistString.length() > 0 )
		{
			shortlistString = shortlistString + "," + scrollMode;
		}
		else
		{
			shortlistString = Integer.toString(scrollMode);
		}

		return shortlistString;
	}
	
	void updateLayout()
	{
		// save the screen sizes for calculating the fit position
		if( !softKeyboardVisible && keyboardView.getVisibility() == View.GONE
			&& scrollingLayout != null )
		{
			// Runs only when no keyboard covers the layout and the size is positive and has
			// changed. grayHeight is the screen height not used by the layout, and it is moved to
			// the other axis to estimate the size in the other orientation.
			int width = scrollingLayout.getWidth(), height = scrollingLayout.getHeight();
			if( width > 0 && height > 0 && (lastWidth != width || lastHeight != height) )
			{
				lastWidth = width;
				lastHeight = height;
				Resources res = getResources();
				Configuration conf = res.getConfiguration();
				int actionBarHeight = res.getDimensionPixelSize(R.dimen.customActionBarSize);
				// calculate the border around the app area
				int screenHeight = PlatformCompat.getInstance().getDisplayHeight(this);
				int grayHeight = screenHeight - height;
				DisplayLayoutManager tracker = DisplayLayoutManager.getInstance();
				// Landscape example: screen height 480, layout 800x400, so grayHeight is 80 and
				// the portrait estimate is 480x720. Portrait example: screen 800, layout 480x700
				// and a 48-pixel action bar give a landscape estimate of 752x428.
				if( conf.orientation == Configuration.ORIENTATION_LANDSCAPE )
				{
					tracker.setLandscapeSize(this, 4, width, height);
					tracker.setPortraitSize(this, 1,
						height + grayHeight, width - grayHeight);
				}
				else // portrait
				{
					tracker.setPortraitSize(this, 4, width, height);
					tracker.setLandscapeSize(this, 1,
						height + grayHeight - actionBarHeight, width - grayHeight + actionBarHeight);
				}
			}
		}
	}

	void requestKeyboardShow()
	{
		// This does nothing until setAutoKeyboard or onResume has created keyboardToggler.
		// requestKeyboardHide has no such guard and needs keyboardToggler to be non-null.
		if( keyboardToggler != null )
		{
			// Cancelling first means only the latest show or hide request survives, and the 750 ms
			// delay lets rapid changes settle before the toggler checks.
			cancelKeyboardToggle();
			keyboardToggler.setWanted(true);
			keyboardToggler.scheduleCheck(handler, 750L);
		}
	}

	void requestKeyboardHide()
	{
		cancelKeyboardToggle();
		keyboardToggler.setWanted(false);
		keyboardToggler.scheduleCheck(handler, 750L);
	}

	private void cancelKeyboardToggle()
	{
		handler.removeCallbacks(keyboardToggler);
	}

	/**
	 * Starts or stops the idle timer.
	 * @param isIdle
	 *     true to start the timer, false to stop it
	 */
	void setIdleTimer(boolean isIdle)
	{
		// Acts only when the state changes. A disabled timer returns before the flag is updated,
		// so it stays stopped. Thirty minutes posts idleRunnable after 30 * 60000 = 1,800,000 ms,
		// and zero runs it synchronously.
		if( isIdle != idleTimerRunning )
		{
			if( isIdle )
			{
				if( idleMinutes < 0 )
				{
					return; // timer disabled
				}
				else if( idleMinutes == 0 )
				{
					idleRunnable.run();
				}
				else
				{
					handler.postDelayed(idleRunnable, idleMinutes * 60000L);
				}
			}
			else
			{
				handler.removeCallbacks(idleRunnable);
			}
			idleTimerRunning = isIdle;
		}
	}

	void setIdleTimeout(int minutes)
	{
		// Takes effect the next time the timer starts; an already posted idleRunnable keeps its
		// old delay.
		this.idleMinutes = minutes;
	}

	final synchronized void acquireWakeLock()
	{
		// Synchronized on the activity so at most one partial wake lock is held. It keeps the CPU
		// running while the screen may turn off, and releaseWakeLock does nothing when no lock is
		// held.
		if( wakeLock == null )
		{
			PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
			wakeLock.acquire();
		}
	}

	final synchronized void releaseWakeLock()
	{
		if( wakeLock != null )
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void setLaunchParams(com.lanronix.core.LaunchOptions params)
	{
		// The first non-null parameters win; later intents cannot replace them, so the same-server
		// check always compares with the first session's address.
		if( launchParams == null && params != null ) // accept the first offering
		{
			launchParams = params;
		}
	}

	/** Starts a session thread with the given connection parameters */
	void startSessionThread(com.lanronix.core.LaunchOptions params)
	{
		// Hands the static reconnect, connect-progress and download helpers to the new
		// SessionThread and lets the controller start or defer it.
		ViewportController controller = ViewportController.getInstance();
		SessionThread sessionThread = new SessionThread(params, reconnectDialog,
			connectProgressTask, downloadProgress);
		if( sessionThread != null )
		{
			controller.startOrDefer(sessionThread, false);
		}
	}

	/** Starts a session with the parameters resolved from a link */
	static void launchResolved(Main main, com.lanronix.core.LaunchOptions params)
	{
		// Records the parameters if none were accepted yet, then starts a session thread with
		// them.
		main.setLaunchParams(params);
		main.startSessionThread(params);
	}

	@Override
	public void showDialog2(int id)
	{
		// While not resumed, the id waits in pendingDialogs, and onResume shows the queued ids in
		// order. The same lock guards removal in dismissDialog2 and removeDialog2.
		if( resumed )
		{
			showDialog(id);
		}
		else
		{
			synchronized(pendingDialogs)
			{
				pendingDialogs.add(Integer.valueOf(id));
			}
		}
	}

	void showKeyboardOrMenu(boolean queued)
	{
		// In Android layout mode with a hardware keyboard present, the soft keyboard is toggled
		// only when queued is true; custom layout mode always shows the custom keyboard.
		if( androidKeyboardLayout )
		{
			if( !hardwareKeyboardPresent || queued )
			{
				toggleKeyboard();
				updateKeyboardLayoutIcon();
			}
		}
		else
		{
			showKeyboard();
		}
	}

	private LaunchOptions buildLaunchOptions()
	{
		LaunchOptions options = new LaunchOptions();
		// Copies the stored connection parameters into loader options; the connect wait fields are
		// taken from sequence only when bit 0x80 is set.
		options.actEnabled = launchParams.active;
		// Bit 0x80 of dirtyMask1 says whether sequence carries the connect wait timeout.
		if( (launchParams.dirtyMask1 & 0x80) != 0 )
		{
			options.connWait = true;
			options.connWaitTimeout = launchParams.sequence;
		}
		else
		{
			options.connWait = false;
			options.connWaitTimeout = 0;
		}
		// read the bandwidth limit preference to be fresh
		SharedPreferences prefs = getSharedPreferences(launchParams.address, 0);
		// Read from the per-server preferences named by the address; the LaunchOptions default is
		// used when the key is absent.
		options.bandwidthLimit = prefs.getBoolean("pref_bandwidth_limit", options.bandwidthLimit);
		options.bitDepth = launchParams.colorDepth;
		options.port = launchParams.port;
		options.address = launchParams.address;
		options.user = launchParams.user;
		options.userPassword = launchParams.password;
		options.domain = launchParams.domain;
		return options;
	}

	static com.lanronix.core.LaunchOptions toConnectionParams(LaunchOptions options)
	{
		com.lanronix.core.LaunchOptions params = new com.lanronix.core.LaunchOptions();
		// Copies the fields one by one. reconnectTime is set only when reconnect is on; otherwise
		// it keeps the new instance's default.
		params.dirtyMask1 = options.flags;
		params.remoteMark = options.debugMode;
		params.netStat = options.netStats;
		params.packetSize = options.smallPackets;
		params.compression = options.compression;
		params.reservedH = options.tlsEnabled;
		params.printEnabled = options.printerEnabled;
		params.fileEmf = options.pluginsEnabled;
		params.binaryPrint = options.keepAlive;
		params.extraFlagL = options.logEnabled;
		params.binaryPrintMode = options.logLevel;
		params.noDefaultPrinter = options.strictMode;
		params.serverPrint = options.showServerPrinters;
		params.port = options.port;
		params.cropType = options.cropOption;
		params.windowPaint = options.animate;
		params.active = options.actEnabled;
		params.smooth = options.smoothDraw;
		params.colorDepth = options.bitDepth;
		params.resolution = options.resolution;
		params.destroyTimeoutMinutes = options.destroyTimeoutMinutes;
		params.showKeyboardAuto = options.showKeyboardAuto;
		params.colorMapEnabled = options.hidden;
		params.craEnabled = options.scaled;
		params.cbwEnabled = options.smooth;
		params.colorMapPort = options.language;
		params.serverBws = options.forceMode;
		if( options.reconnect )
			params.reconnectTime = options.idleTimeout;
		// Mirrors buildLaunchOptions: the timeout goes into sequence and bit 0x80 marks it.
		// Example: flags 0x01 with connWait gives dirtyMask1 0x81.
		if( options.connWait )
		{
			params.sequence = options.connWaitTimeout;
			params.dirtyMask1 |= 0x80;
		}
		params.dgOptimize = options.dgoptEnabled;
		params.mwMap = options.mwmapMode;
		params.downlinkRate = options.downlinkRate;
		params.uplinkRate = options.uplinkRate;
		params.delay = options.delay;
		params.address = options.address;
		// the resolve reply has put user, password, domain, application path, working
		// directory and arguments into these fields
		params.user = options.user;
		params.password = options.userPassword;
		params.domain = options.domain;
		params.hostName = options.author;
		params.fileName = options.httpWorkDir;
		params.trailer = options.httpParams;
		params.extra = options.caption;
		params.preventStandby = options.preventStandby;
		return params;
	}

	/** Reads launch options from a URL, stored server preferences filling the gaps */
	private LaunchOptions paramsFromUri(Uri uri) throws GteException
	{
		// The whole URI is decoded before parsing. The first parse yields the address that names
		// the preferences file, stored values fill in the rest, and the second parse lets the URL
		// override them. Parse errors surface as GteException.
		String url = Uri.decode(uri.toString());
		LaunchOptions options = new LaunchOptions();
		options.parseArgs(url);
		new ServerStore(options.address, getSharedPreferences(options.address, 0))
			.readPreferences(options);
		// parse again so that the URL takes precedence
		options.parseArgs(url);
		return options;
	}

	void handleIntent(Intent intent)
	{
		// An intent relaunched from recents starts nothing. Without suspended sessions it opens
		// ServersActivity and finishes; with suspended sessions nothing happens.
		if( (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 )
		{
			// The extra may hold a ready LaunchOptions object or a string that the LaunchOptions
			// constructor parses.
			Serializable paramsExtra = intent.getSerializableExtra("com.lanronix.gte.Params");
			if( paramsExtra instanceof com.lanronix.core.LaunchOptions )
			{
				setLaunchParams((com.lanronix.core.LaunchOptions)paramsExtra);
				startSessionThread((com.lanronix.core.LaunchOptions)paramsExtra);
			}
			else if( paramsExtra instanceof String )
			{
				try
				{
					com.lanronix.core.LaunchOptions params = new com.lanronix.core.LaunchOptions((String)paramsExtra);
					setLaunchParams(params);
					startSessionThread(params);
				}
				catch(GteException e)
				{
					// An unparsable parameter string shows the disconnect dialog with upgradable
					// set false.
					pendingError = e;
					upgradable = false;
					showDialog2(IDD_DISCONNECTED);
				}
			}
			else if( Intent.ACTION_VIEW.equals(intent.getAction()) )
			{
				try
				{
					LaunchOptions options = paramsFromUri(intent.getData());
					// While sessions are suspended, a link must point to the same server. The
					// blocking DNS lookups run on a new thread instead of the UI thread.
					if( ViewportController.getInstance().getSuspendCount() > 0 && launchParams != null )
					{
						// running sessions must all use the same server
						final String currentAddress = launchParams.address;
						final LaunchOptions linkOptions = options;
						new Thread(new Runnable()
						{
							public void run()
							{
								Throwable failure = null;
								boolean failureUpgradable = false;
								try
								{
									// Both names are resolved and their addresses compared, so
									// different host names resolving to the same address pass. A
									// lookup failure becomes an upgradable error.
									InetAddress currentServer = InetAddress.getByName(currentAddress);
									if( !InetAddress.getByName(linkOptions.address).equals(currentServer) )
									{
										failure = new GteException(87, 97,
											R.string.gtmsg_already_clients_on_another_server);
									}
								}
								catch(Exception e)
								{
									failure = e;
									failureUpgradable = true;
								}
								final Throwable error = failure;
								final boolean errorUpgradable = failureUpgradable;
								// Posting back to handler makes resolveApp and the dialog calls
								// run on the UI thread.
								handler.post(new Runnable()
								{
									public void run()
									{
										if( error == null )
										{
											resolveApp(linkOptions);
										}
										else
										{
											pendingError = error;
											upgradable = errorUpgradable;
											showDialog2(IDD_DISCONNECTED);
										}
									}
								});
							}
						}).start();
					}
					else
					{
						// With no suspended sessions, or no accepted parameters yet, the link is
						// resolved directly.
						resolveApp(options);
					}
				}
				catch(GteException e)
				{
					pendingError = e;
					upgradable = false;
					showDialog2(IDD_DISCONNECTED);
				}
				catch(Exception e)
				{
					pendingError = e;
					upgradable = true;
					showDialog2(IDD_DISCONNECTED);
				}
			}
			// Clears the extra so a later handleIntent on this same intent does not start the
			// session again.
			if( paramsExtra != null )
			{
				intent.putExtra("com.lanronix.gte.Params", (Serializable)null);
			}
		}
		else if( ViewportController.getInstance().getSuspendCount() <= 0 )
		{
			Intent serversIntent = new Intent(this, ServersActivity.class);
			serversIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(serversIntent);
			finish();
		}
	}

	private void showPendingError()
	{
		// Nothing happens when no error was recorded. The waiter is cleared so the disconnect
		// dialog is built without one.
		if( pendingError != null )
		{
			errorWaiter = null;
			showDialog2(IDD_DISCONNECTED);
		}
	}

	/** Shows an error that no thread waits on */
	void showError(Throwable error)
	{
		// Uses whatever upgradable value was set last, because this path does not set it.
		pendingError = error;
		errorWaiter = null;
		showDialog2(IDD_ERROR);
	}
	
	/** Starts the app resolution task */
	private void resolveApp(LaunchOptions options)
	{
		// Replaces the static task; a recreated activity is reattached to it through setActivity
		// in onCreate.
		resolveTask = new ResolveTask(this, connectProgressTask);
		resolveTask.execute(new LaunchOptions[] { options });
	}

	/*****************************************************************************
	 * DialogHost interface
	 *****************************************************************************/
	
	@Override
	public void dismissDialog2(int id)
	{
		// Integer.valueOf selects LinkedList.remove(Object), which drops the first queued
		// occurrence; a plain int would remove by index. dismissDialog throws
		// IllegalArgumentException for a dialog never shown, and that is ignored.
		synchronized(pendingDialogs)
		{
			pendingDialogs.remove(Integer.valueOf(id));
			try
			{
				dismissDialog(id);
			}
			catch(IllegalArgumentException suppressed)
			{
				// ignore if it wasn't displayed
			}
		}
	}

	@Override
	public void removeDialog2(int id)
	{
		// Unlike dismissing, removeDialog discards the cached Dialog, so the next show calls
		// onCreateDialog again; this is how each app list load gets a fresh progress dialog.
		synchronized(pendingDialogs)
		{
			pendingDialogs.remove(Integer.valueOf(id));
			try
			{
				removeDialog(id);
			}
			catch(IllegalArgumentException suppressed)
			{
				// ignore if it wasn't displayed
			}
		}
	}

	/*****************************************************************************
	 * ActionBar events and utils
	 *****************************************************************************/
	
	/** Handles an action bar item; returns false for unknown ids */
	public boolean onMenuAction(int id)
	{
		// Returns true for every id it handles and false for any other id, so callers can fall
		// back to default handling.
		boolean consume = true;
		switch( id )
		{
			case R.id.item_exit:
				showDialog(IDD_EXIT);
				break;
			
			case R.id.item_keyboard:
				// In Android layout mode a visible soft keyboard is hidden, otherwise toggled
				// open; in custom mode the custom keyboard view switches visibility.
				if( androidKeyboardLayout )
				{
					if( softKeyboardVisible )
					{
						hideSoftKeyboard();
					}
					else
					{
						toggleKeyboard();
						updateKeyboardLayoutIcon();
					}
				}
				else if( keyboardView.getVisibility() == View.GONE )
				{
					showKeyboard();
				}
				else
				{
					hideKeyboard();
				}
				break;

			case R.id.item_keyboard_layout:
				showDialog(IDD_KEYBOARD_LAYOUT);
				break;

			case R.id.item_mouse:
				toggleMouse();
				break;
				
			case R.id.item_right_mouse_button:
				toggleRightMouseButton();
				break;

			case R.id.item_mouse_wheel:
				// The wheel flag decides whether onTouch offers a new gesture to the trackpad
				// mouse.
				setMouseWheelEnabled(!mouseWheelEnabled);
				break;
				
			case R.id.item_launch_app:
				launchApp();
				break;
				
			case R.id.item_barcode_scanner:
				startBarcodeScan();
				break;
				
			default:
				consume = false;
				break;
		}
		return consume;
	}

	private void setMouseWheelEnabled(boolean wanted)
	{
		// Does nothing when the state is unchanged, so the menu check is touched only on a real
		// switch.
		if( wanted != mouseWheelEnabled )
		{
			mouseWheelEnabled = wanted;
			wheelItem.setChecked(wanted);
		}
	}

	/*****************************************************************************
	 * Barcode scan
	 *****************************************************************************/
	
	private void startBarcodeScan()
	{
		// Request code 0 is matched in onActivityResult. If no activity handles the scan action,
		// the missing-scanner dialog appears instead.
		Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
		scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try
		{
			startActivityForResult(scanIntent, 0);
		}
		catch(ActivityNotFoundException e)
		{
			showDialog(IDD_BARCODE_SCANNER_MISSING);
		}
	}

	private Dialog createBarcodeScannerMissingDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.msg_no_barcode_scanner_title);
		alertDialogBuilder.setMessage(R.string.msg_no_barcode_scanner_message);
		alertDialogBuilder.setPositiveButton(
			getString(R.string.button_yes),
			new InstallScannerListener(this));

		// The null listener leaves the "no" button to the dialog's default behaviour of dismissing
		// it.
		alertDialogBuilder.setNegativeButton(
			getString(R.string.button_no),
			null);
		return alertDialogBuilder.create();
	}

	/*****************************************************************************
	 * Dialogs
	 *****************************************************************************/
	
	private Dialog createAppParamsDialog()
	{
		AlertDialog dialog;
		// A null selectedApp yields no dialog. An app with caption and directory both preset gets
		// an information box. Any other app gets the editor with run and cancel buttons. Only the
		// dialogs actually built get the shared cancel listener.
		if( selectedApp == null )
		{
			dialog = null;
		}
		else if( selectedApp.hasCaption && selectedApp.hasDirectory )
		{
			// all params preset; no need to edit them
			dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(selectedApp.name);
			dialog.setMessage(getString(R.string.msg_all_params_preset));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.button_ok), new DismissAppDialogListener(this));
		}
		else
		{
			EditParamsDialog paramsDialog = new EditParamsDialog(this);
			dialog = paramsDialog;
			paramsDialog.setTitle(selectedApp.name);
			paramsDialog.setSettings(selectedApp);
			paramsDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_runapp),
				new SaveAppParamsListener(this));
			paramsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
				new CancelAppDialogListener(this));
		}
		if( dialog != null )
		{
			dialog.setOnCancelListener(new AppDialogCancelListener(this));
		}
		return dialog;
	}

	private Dialog createExitDialog()
	{
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(R.string.menu_exit);
		dialog.setMessage(getString(R.string.msg_confirm_exit));
		// Yes goes to DisconnectConfirmListener and no to DismissDialogListener.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_yes),
			new DisconnectConfirmListener(this));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_no),
			new DismissDialogListener(this));
		return dialog;
	}

	private Dialog createKeyboardLayoutDialog()
	{
		// onPrepareDialog casts this dialog, and the one from createMoreLayoutsDialog, to
		// KeyboardLayoutDialog2, so both must be that type.
		AlertDialog dialog = new KeyboardLayoutDialog(this, this, 1);
		dialog.setTitle(R.string.dialog_keyboard_layout_main_title);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
			new CloseDialogListener(this));
		return dialog;
	}

	private Dialog createMoreLayoutsDialog()
	{
		AlertDialog dialog = new EmptyKeyboardLayoutDialog(this, this, 2);
		dialog.setTitle(R.string.dialog_more_layouts_main_title);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_close),
			new SaveShortlistListener(this));
		return dialog;
	}

	private Dialog createLicenseDialog()
	{
		AlertDialog dialog;
		// The RestartIntentTask constructor can throw IOException; the dialog then becomes a
		// FinishOnErrorDialog carrying that exception.
		try
		{
			dialog = new RestartIntentTask(this, this, IDD_LICENSE_AGREEMENT);
		}
		catch(IOException e)
		{
			dialog = new FinishOnErrorDialog(this, this, IDD_LICENSE_AGREEMENT, e, null, false);
		}
		return dialog;
	}

	private Dialog createKilledDialog()
	{
		// Both the OK button and cancelling lead to finish listeners, so this message ends the
		// activity either way.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(R.string.msg_title_message);
		dialog.setMessage(getString(R.string.msg_client_had_been_killed));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_ok),
			new FinishAfterDialogListener(this));
		dialog.setOnCancelListener(new FinishOnCancelListener(this));
		return dialog;
	}

	/*****************************************************************************
	 * Touch event helpers
	 *****************************************************************************/
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// While the zoom controls are visible, every up, move, cancel or outside event anywhere
		// restarts the hide timer; downs do not. The event is always passed on to super.
		if( zoomControls != null && zoomControls.getVisibility() == View.VISIBLE )
		{
			switch(ev.getAction())
			{
				case MotionEvent.ACTION_UP: // postpone zoom control hiding
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					if( zoomControls.getVisibility() == View.VISIBLE )
					{
						scheduleHideZoom();
					}
					break;
				default:
					break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Priority order: an ongoing pinch scale takes everything; otherwise an already claimed
		// target keeps the gesture; otherwise a down is offered to the enabled cursor, then the
		// trackpad when the wheel is on, then the touch mouse, and the first to accept wins.
		int action = event.getAction();
		boolean consumed = false;
		boolean handled = true;
		if( pinchZoom != null && pinchZoom.isScaling() )
		{
			consumed = true;
		}
		else if( activeTarget != null )
		{
			consumed = activeTarget.onTouch(view, event);
		}
		else
		{
			// is there a new drag starting down there?
			if( action == MotionEvent.ACTION_DOWN )
			{
				if( ViewportController.getInstance().getCursor() == cursorTarget && cursorTarget.onTouch(view, event) )
				{
					activeTarget = cursorTarget;
					consumed = true;
				}
				else if( mouseWheelEnabled
					&& trackpadMouse.onTouch(view, event) )
				{
					activeTarget = trackpadMouse;
					consumed = true;
				}
				else if( touchMouse.onTouch(view, event) )
				{
					activeTarget = touchMouse;
					consumed = true;
				}
				// Cursor and trackpad drags hide the zoom buttons; every other down records its
				// start point for the later slop check.
				if( activeTarget == cursorTarget
					|| activeTarget == trackpadMouse )
				{
					// dragging the cursor or the trackpad hides the zoom controls
					hideZoomButtons();
				}
				else
				{
					downRawX = event.getRawX();
					downRawY = event.getRawY();
				}
			}
		}
		// listen to active drag targets until they're released
		if( activeTarget != null )
		{
			// The target still saw the releasing event above, and it is dropped only afterwards.
			switch(action)
			{
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					activeTarget = null;
					break;
				default:
					// keep it
					break;
			}
		}
		// Pinch zoom sees events only when no target holds the gesture or the target's flags are
		// 0. If it starts scaling during a drag, the target receives a synthetic ACTION_CANCEL and
		// the original action is restored for the code below.
		if( pinchZoom != null && (activeTarget == null || activeTarget.getFlags() == 0) )
		{
			if( activeTarget == null )
			{
				pinchZoom.markForward();
			}
			if( pinchZoom.onTouch(view, event) && activeTarget != null )
			{
				/*
				 *  after pinchZoom's onTouch returns true, cancel any action on a draggable view:
				 *  -> send an ACTION_CANCEL event
				 */
				event.setAction(MotionEvent.ACTION_CANCEL);
				activeTarget.onTouch(view, event);
				activeTarget = null;
				event.setAction(action);
				hideZoomButtons();
			}
			// always consume scaling!
			consumed = true;
		}
		// Fallback scrolling applies only without pinch zoom. The event is shifted by minus the
		// scroll before the layout handles it and shifted back afterwards. Example: touch x 500
		// with scrollX 300 reaches the layout as 200.
		if( pinchZoom == null && activeTarget == null && scrollingLayout != null )
		{
			// scroll the main view
			// in order to calculate the correct motion vector, decrement the missing offset
			int offsetX = scrollingLayout.getScrollX(),
				offsetY = scrollingLayout.getScrollY();
			event.offsetLocation(-offsetX, -offsetY);
			MyScrollingLayout container = scrollingLayout;
			container.onTouchEvent(event);
			event.offsetLocation(offsetX, offsetY);
			consumed = true;
		}
		// unconsumed downs and early moves are still reported as handled
		if( consumed || action != MotionEvent.ACTION_DOWN && (action != MotionEvent.ACTION_MOVE
			|| event.getEventTime() - event.getDownTime() >= longPressTimeout) )
		{
			handled = consumed;
		}
		// Movement past touchSlop shows the zoom buttons, except during scaling or cursor and
		// trackpad drags. Example: down (100,100) and move (120,100) travel 20 pixels, which is
		// enough if the slop is 16.
		if( action == MotionEvent.ACTION_MOVE && (pinchZoom == null || !pinchZoom.isScaling())
			&& activeTarget != cursorTarget && activeTarget != trackpadMouse
			&& (activeTarget == null || activeTarget.getFlags() == 0) )
		{
			double pathLength = Math.hypot(
				downRawX - event.getRawX(),
				downRawY - event.getRawY());
			if( pathLength > touchSlop )
			{
				showZoomButtons();
			}
		}
		return handled;
	}

	/*****************************************************************************
	 * Zoom buttons helpers
	 *****************************************************************************/

	private Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	
	/**
	 * Posted only through scheduleHideZoom and removed by the show and hide methods.
	 */
	private final Runnable hideZoomRunnable = new UpdateRunnable(this);

	/**
	 * Zooms around the center of the view.
	 * @param mode
	 *     0 zooms in, 1 zooms out, 2 resets the scale to 1
	 */
	void zoom(int mode)
	{
		// Restarts the hide timer first so the buttons stay up. The zoom center is in content
		// coordinates: scroll (200,100) with an 800x600 view gives (600,400). An unknown mode
		// throws before endPan runs.
		scheduleHideZoom();
		int scrollX = scrollingLayout.getScrollX();
		int scrollY = scrollingLayout.getScrollY();
		PointF center = new PointF(scrollX + scrollingLayout.getWidth() / 2.0F,
			scrollY + scrollingLayout.getHeight() / 2.0F);
		ViewportController controller = ViewportController.getInstance();
		controller.setZoomCenter(center);
		switch( mode )
		{
			case 0:
				controller.zoomStep(true, 500);
				break;
			case 1:
				controller.zoomStep(false, 500);
				break;
			case 2:
				controller.zoomTo(1.0F, 500);
				break;
			default:
				throw new IllegalArgumentException();
		}
		controller.endPan();
	}
	
	void showZoomButtons()
	{
		// Cancels any pending hide but starts no timer; the next up passing through
		// dispatchTouchEvent schedules the hide.
		handler.removeCallbacks(hideZoomRunnable);
		zoomControls.setVisibility(View.VISIBLE);
		zoomOverviewButton.setVisibility(View.VISIBLE);
		zoomFitButton.setVisibility(View.VISIBLE);
	}

	void hideZoomButtons()
	{
		handler.removeCallbacks(hideZoomRunnable);
		// One shared fade animation is started only on views that are visible, so views that are
		// already hidden do not flash.
		fadeOut.setDuration(500L);
		if( zoomControls.getVisibility() == View.VISIBLE )
		{
			zoomControls.startAnimation(fadeOut);
			zoomControls.setVisibility(View.GONE);
		}
		if( zoomOverviewButton.getVisibility() == View.VISIBLE )
		{
			zoomOverviewButton.startAnimation(fadeOut);
			zoomOverviewButton.setVisibility(View.GONE);
		}
		if( zoomFitButton.getVisibility() == View.VISIBLE )
		{
			zoomFitButton.startAnimation(fadeOut);
			zoomFitButton.setVisibility(View.GONE);
		}
	}

	void scheduleHideZoom()
	{
		// Removing before posting keeps at most one hide pending, and each call restarts the full
		// delay.
		handler.removeCallbacks(hideZoomRunnable);
		handler.postDelayed(hideZoomRunnable, zoomControlsTimeout);
	}

	/*****************************************************************************
	 * Runnables
	 *****************************************************************************/
	
	private final Runnable idleRunnable = new ResetTask();

	/*****************************************************************************
	 * Multipurpose dialog responses
	 *****************************************************************************/
	
	/**
	 * Shows the error dialog on the UI thread and waits until it is answered.
	 * @param error
	 *     throwable for the dialog
	 * @param upgradable
	 *     passed on to the error dialog
	 * @return
	 *     the result of the dialog
	 */
	static synchronized boolean showErrorAndWait(Main mainActivity, Throwable error, boolean upgradable)
	{
		// Blocks the calling thread until the dialog answers, so it must not run on the UI thread
		// that shows the dialog. Being static synchronized on Main.class, concurrent callers wait
		// their turn, and only one errorWaiter exists at a time.
		DialogResult waiter = new DialogResult();
		mainActivity.pendingError = error;
		errorWaiter = waiter;
		Main.upgradable = upgradable;
		mainActivity.runOnUiThread(new DelayedActionRunnable(mainActivity));
		synchronized(waiter)
		{
			try
			{
				// Woken by the dialog's answer or by onDestroy while finishing; an interrupt also
				// ends the wait, and the result is whatever the waiter holds then.
				waiter.wait();
			}
			catch(InterruptedException ignored)
			{
			}
		}
		// Cleared after waking so later dialogs are not built around a waiter nobody listens to.
		errorWaiter = null;
		return waiter.getResult();
	}

	/*****************************************************************************
	 * Application list
	 *****************************************************************************/

	private Dialog createAppListDialog()
	{
		AlertDialog appListDialog;
		// A null or empty list gets a plain message dialog, and a real list gets the run list;
		// both are cancelable and share dismissListener.
		if( userApps == null || userApps.length <= 0 )
		{
			appListDialog = new AlertDialog.Builder(this).create();
			appListDialog.setTitle(R.string.msg_title_message);
			appListDialog.setMessage(getString(R.string.msg_vtm_err_nouserapps));
			appListDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_ok),
				new ConfirmClickListener(this));
		}
		else
		{
			appListDialog = new RunAppListDialog(this, this, userApps);
			appListDialog.setTitle(R.string.dialog_app_list_title);
			appListDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel),
				new ClickCloseListener(this));
		}
		appListDialog.setCancelable(true);
		appListDialog.setOnDismissListener(dismissListener);
		return appListDialog;
	}

	@Override
	public void onLoadStarted()
	{
		// Goes through showDialog2 so the progress dialog waits in the queue if the activity is
		// paused.
		showDialog2(IDD_APPLIST_PROGRESS);
	}

	@Override
	public void onProgress(String message)
	{
		// Messages arriving before onCreateDialog has built the progress dialog, or null messages,
		// are dropped.
		if( appListProgress != null && message != null )
		{
			appListProgress.setMessage(message);
		}
	}

	@Override
	public void onError(final Throwable t)
	{
		// The error is stored before the progress dialog is removed and shown. Clearing the loader
		// last lets launchApp start a new load afterwards.
		pendingError = t;
		removeDialog2(IDD_APPLIST_PROGRESS);
		appListProgress = null;
		showPendingError();
		appListLoader = null;
	}

	@Override
	public void onResult(final ResourceEntry[] list)
	{
		removeDialog2(IDD_APPLIST_PROGRESS);
		appListProgress = null;
		// A null list is treated as a failure; if no error was recorded, nothing is shown.
		if( list == null )
		{
			showPendingError();
		}
		else
		{
			userApps = list;
			showDialog2(IDD_APPLIST);
		}
		appListLoader = null;
	}
	
	@Override
	public void onCancel()
	{
		// only hide the progress dialog and end
		removeDialog2(IDD_APPLIST_PROGRESS);
		appListProgress = null;
		showPendingError();
		appListLoader = null;
	}

	/** Updates the windowFrame and returns the height up to which the app view is actually visible */
	public int getVisibleHeight()
	{
		// Root height minus the top of the visible frame, minus the action bar when it starts at
		// the left edge. Example: 800 - 25 - 48 = 727.
		int rootViewHeight = rootView.getRootView().getHeight();
		Window w = getWindow();
		View decorView = w.getDecorView();
		decorView.getWindowVisibleDisplayFrame(windowFrame);
		int visibleHeight = rootViewHeight - windowFrame.top;
		// subtract the action bar when it starts at the left edge
		if( customActionBar != null && customActionBar.getLeft() == 0 )
		{
			visibleHeight -= customActionBar.getHeight();
		}
		return visibleHeight;
	}

	/*****************************************************************************
	 * Application lifecycle
	 *****************************************************************************/
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A successful scan sends its non-empty text through the controller; other request codes
		// and results go only to super.
		if( requestCode == 0 ) // barcode scanner
		{
			if( resultCode == Activity.RESULT_OK )
			{
				String contents = intent.getStringExtra("SCAN_RESULT");
				if( contents != null && contents.length() > 0 )
				{
					ViewportController controller = ViewportController.getInstance();
					controller.sendText(contents);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only hardKeyboardHidden matters here; undefined values change nothing. onPostCreate also
		// calls this to pick up a keyboard present at start.
		switch( newConfig.hardKeyboardHidden )
		{
			case Configuration.KEYBOARDHIDDEN_NO:
				onHardwareKeyboardPresent();
				break;
			case Configuration.KEYBOARDHIDDEN_YES:
				onHardwareKeyboardHidden();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Listens for screen on and off, phone state and connectivity changes; onDestroy
		// unregisters the receiver on every destroy.
		IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		receiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
		receiverFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		receiverFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(screenReceiver, receiverFilter);
		
		setContentView(R.layout.main);
		
		// A resolve task from a previous instance reports to this activity from now on.
		if( resolveTask != null )
		{
			resolveTask.setActivity(this);
		}
		SessionThread.setMain(this);
		MainView mainView = (MainView)findViewById(R.id.mainView);
		mainView.setOnTouchListener(this);

		ViewportController controller = ViewportController.getInstance();
		
		mainView.setDisplay(controller);
		
		// prepare cursor glow resources
		Resources res = getResources();
		
		Drawable imageDrawable = res.getDrawable(R.drawable.mouseimage);
		int offsetX = res.getDimensionPixelOffset(R.dimen.mouse_left_offset),
			offsetY = res.getDimensionPixelOffset(R.dimen.mouse_top_offset);
		int radius = res.getDimensionPixelSize(R.dimen.mouse_glow_radius);
		int color = res.getColor(R.color.mouse_glow_color);
		
		cursorTarget = new DraggableView(imageDrawable, offsetX, offsetY, radius, color);

		scrollingLayout = (MyScrollingLayout)findViewById(R.id.scrollingLayout);
		scrollingLayout.setOnResizeListener(controller);
		scrollingLayout.setScrollViewListener(controller);
		
		cursorTarget.setParentView(scrollingLayout);
		
		// The cursor is enabled on first creation, or when the controller still has one, so the
		// new cursorTarget replaces the previous instance's. Retained state read next overwrites
		// savedCursorPoint and userApps.
		if( savedInstanceState == null || controller.getCursor() != null )
		{
			// initially, the mouse cursor is displayed.
			controller.setCursor(cursorTarget);
			savedCursorPoint = null;
			userApps = null; // app list dialog must be updated
		}
		
		// Present only after a configuration change; otherwise freshInstance marks that no state
		// survived, which onPostCreate uses to detect a killed process.
		Object lastInstance = getLastNonConfigurationInstance();
		if( lastInstance instanceof LookupResult )
		{
			LookupResult retained = (LookupResult)lastInstance;
			savedCursorPoint = retained.point;
			launchParams = retained.info;
			userApps = retained.items;
			selectedApp = retained.item;
			// Called through setAutoKeyboard so the toggler gets created; resumed is still false,
			// so onResume registers it with the controller.
			setAutoKeyboard(retained.autoKeyboard);
			mouseWheelEnabled = retained.mouseWheelEnabled;
			pendingError = retained.error;
		}
		else
		{
			// fresh instance: don't trust pending dialogs
			freshInstance = true;
		}
		
		touchMouse = new TouchMouse();
		touchMouse.setParentView(scrollingLayout);
		touchMouse.setListener(controller);
		touchMouse.setView(mainView);
		
		trackpadMouse = new TrackpadMouse();
		trackpadMouse.setParentView(scrollingLayout);
		trackpadMouse.setListener(controller);
		trackpadMouse.setView(mainView);

		// Multi-touch pinch zoom is tried only on SDK level 5 and above, and a VerifyError from
		// missing platform classes leaves it null.
		if( Integer.valueOf(Build.VERSION.SDK).intValue() >= 5 )
		{
			try
			{
				pinchZoom = new PinchZoomTouchListener(scrollingLayout);
			}
			catch(VerifyError notImportant)
			{
				// not available
				pinchZoom = null;
			}
		}
		
		mouseItem = (CustomMenuItemView)findViewById(R.id.item_mouse);
		rightButtonItem = (CustomMenuItemView)findViewById(R.id.item_right_mouse_button);
		wheelItem = (CustomMenuItemView)findViewById(R.id.item_mouse_wheel);
		keyboardItem = (CustomMenuItemView)findViewById(R.id.item_keyboard);
		keyboardLayoutItem = (CustomMenuItemView)findViewById(R.id.item_keyboard_layout);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String preferredKeyboard = prefs.getString("keyboard_layout_locale", null);
		androidKeyboardLayout = "android".equalsIgnoreCase(preferredKeyboard);
		
		rootView = findViewById(R.id.main_activity_root_view); 
		// Every layout pass of the root view runs onGlobalLayout, which drives the soft keyboard
		// detection.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		keyHandler = new BackKeyListener(this);
		// The same key handler serves both the controller and the main view's key events.
		controller.setKeyHandler(keyHandler);

		mainView.setOnKeyListener(keyHandler);

		if( reconnectDialog == null )
		{
			reconnectDialog = new ReconnectDialog(this, IDD_RECONNECT);
		}
		else
		{
			reconnectDialog.setActivity(this);
		}
		
		if( connectProgressTask == null )
		{
			connectProgressTask = new ConnectProgressTask(this, IDD_CONNECT_PROGRESS);
		}
		else
		{
			connectProgressTask.attachActivity(this);
		}
		
		if( downloadProgress == null )
		{
			downloadProgress = new DownloadProgressTask(this, IDD_DOWNLOAD_PROGRESS, IDD_DOWNLOAD_CANCELED);
		}
		else
		{
			downloadProgress.attachActivity(this);
		}
		
		if( savedInstanceState == null )
		{
			// Runs only on first creation, so recreation does not process the intent again.
			// resumed is still false, so any dialog it requests through showDialog2 waits for
			// onResume.
			checkLicense();
		}

		keyboardView = (CustomKeyboardView)findViewById(R.id.keyboard_view);
		keyboardView.setPreviewEnabled(res.getBoolean(R.bool.key_preview_enabled));
		// A non-empty preference other than "android" selects that layout; otherwise the custom
		// keyboards follow the device locale, even in Android layout mode.
		if( !androidKeyboardLayout && preferredKeyboard != null
			&& preferredKeyboard.length() > 0 )
		{
			useKeyboardLocale(preferredKeyboard);
		}
		else
		{
			useLocaleKeyboard(this);
		}

		customActionBar = findViewById(R.id.custom_action_bar);
		
		setupZoomControls();
		
		ViewConfiguration vc = ViewConfiguration.get(this);
		touchSlop = vc.getScaledTouchSlop();
	}

	@Override
	protected Dialog onCreateDialog(int whichDialog)
	{
		// Returns null for unknown ids or when the needed static helper is missing. The error and
		// disconnect dialogs take pendingError and errorWaiter as they stand when built.
		Dialog dialog = null;
		switch( whichDialog )
		{
			case IDD_EXIT:
				dialog = createExitDialog();
				break;

			case IDD_ERROR:
				dialog = new ErrorDialog(this, IDD_ERROR,
					pendingError, errorWaiter, upgradable);
				break;

			case IDD_DISCONNECTED:
				dialog = new FinishOnDisconnectDialog(this, this, IDD_DISCONNECTED,
					pendingError, errorWaiter, false);
				break;

			case IDD_RECONNECT:
				if( reconnectDialog != null )
				{
					dialog = reconnectDialog.createDialog();
				}
				break;

			case IDD_KEYBOARD_LAYOUT:
				dialog = createKeyboardLayoutDialog();
				break;

			case IDD_CONNECT_PROGRESS:
				if( connectProgressTask != null )
				{
					dialog = connectProgressTask.createDialog();
				}
				break;

			case IDD_LICENSE_AGREEMENT:
				dialog = createLicenseDialog();
				break;

			case IDD_APPLIST_PROGRESS:
				// A new progress dialog is built for each load because removeDialog2 discards the
				// old one. Attaching the listener here lets a recreated activity receive a running
				// loader's callbacks.
				appListProgress = new ProgressDialog(this);
				appListProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				appListProgress.setTitle(R.string.msg_progress_applist_title);
				appListProgress.setCancelable(true);
				appListProgress.setOnCancelListener(appListCancelListener);
				if( appListLoader != null )
				{
					appListLoader.attachListener(this);
				}
				dialog = appListProgress;
				break;

			case IDD_APPLIST:
				dialog = createAppListDialog();
				break;

			case IDD_APP_PARAMS:
				dialog = createAppParamsDialog();
				break;
				
			case IDD_NO_SUSPENSION:
				dialog = createKilledDialog();
				break;

			case IDD_DOWNLOAD_PROGRESS:
			case IDD_DOWNLOAD_CANCELED:
				if( downloadProgress != null )
				{
					dialog = downloadProgress.createDialog(whichDialog);
				}
				break;

			case IDD_MORE_LAYOUTS:
				dialog = createMoreLayoutsDialog();
				break;

			case IDD_BARCODE_SCANNER_MISSING:
				dialog = createBarcodeScannerMissingDialog();
				break;

			default:
				break;
		}

		return dialog;
	}
	
	@Override
	protected void onDestroy()
	{
		// Helpers are detached from this instance on every destroy. Ending sessions, releasing the
		// controller, waking a waiting thread, stopping the timer and the wake lock, and dropping
		// the statics happen only when finishing.
		super.onDestroy();
		if( reconnectDialog != null )
		{
			reconnectDialog.setActivity((Activity)null);
		}
		if( connectProgressTask != null )
		{
			if( isFinishing() )
			{
				connectProgressTask.end();
			}
			connectProgressTask.attachActivity((Activity)null);
		}
		if( downloadProgress != null )
		{
			// detach pending GUI hooks only
			downloadProgress.attachActivity((Activity)null);
		}
		ViewportController controller = ViewportController.getInstance();
		controller.tickPending();
		if( isFinishing() )
		{
			controller.release();
			// end the waiting thread
			if( errorWaiter != null )
			{
				// notify requires holding the waiter's monitor, hence the synchronized block.
				synchronized(errorWaiter)
				{
					errorWaiter.notify();
				}
			}
			setIdleTimer(false);
			releaseWakeLock();
			reconnectDialog = null;
			connectProgressTask = null;
			if( downloadProgress != null )
			{
				downloadProgress.finish();
				downloadProgress = null;
			}
			if( appListLoader != null )
			{
				appListLoader.cancel(true);
				appListLoader.attachListener(null);
				appListLoader = null;
			}
		}
		unregisterReceiver(screenReceiver);
	}

	/** Detects soft keyboard visibility from layout changes */
	@Override
	public void onGlobalLayout()
	{
		// displayFrame receives the visible area of the window
		rootView.getWindowVisibleDisplayFrame(displayFrame);
		// height hidden from the root view
		int visibleHeight = rootView.getRootView().getHeight() - displayFrame.height();

		// if more than 100 pixels are hidden, it's probably a keyboard
		boolean wasKeyboardVisible = softKeyboardVisible;
		// Example: a 1280-pixel root with an 800-pixel visible frame hides 480 pixels and counts
		// as a keyboard. When nothing is hidden, updateLayout records sizes first, while no
		// keyboard covers the layout.
		if( visibleHeight > 100 )
		{
			onSoftKeyboardShown();
		}
		else
		{
			updateLayout();
			onSoftKeyboardHidden();
		}
		// if there was a keyboard state change, alter the height of the parent layout
		if( wasKeyboardVisible != softKeyboardVisible )
		{
			// On a change the root view's height is set to the visible frame height, so the layout
			// shrinks above the keyboard or grows back.
			FrameLayout.LayoutParams layoutParams = 
				(FrameLayout.LayoutParams)rootView.getLayoutParams();
			
			layoutParams.height = displayFrame.height();
			rootView.requestLayout();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces getIntent so handleIntent, reached through checkLicense, reads the new intent;
		// the license is checked again each time.
		setIntent(intent);
		checkLicense();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the mouse, exit and keyboard items are routed from the options menu; everything
		// else goes to the default handling.
		switch( item.getItemId() )
		{
			case R.id.item_mouse:
			case R.id.item_exit:
			case R.id.item_keyboard:
				return onMenuAction(item.getItemId());
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// resumed is cleared first so dialogs requested afterwards are queued; the controller
		// listener is removed until onResume registers it again.
		resumed = false;
		cancelKeyboardToggle();

		ViewportController controller = ViewportController.getInstance();
		controller.setListener(null);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// check menus to reflect the current state
		keyboardItem.setChecked(false);

		ViewportController controller = ViewportController.getInstance();
		mouseItem.setChecked(controller.getCursor() != null);
		rightButtonItem.setChecked(controller.isMirrored());
		wheelItem.setChecked(mouseWheelEnabled);

		// simulate configuration change check for hardware keyboard in case of recreate
		onConfigurationChanged(getResources().getConfiguration());

		// restored without retained state and without suspended sessions: the process was killed
		if( freshInstance && savedInstanceState != null && controller.getSuspendCount() <= 0 )
		{
			showDialog(Main.IDD_NO_SUSPENSION);
		}
	}
	
	@Override
	protected void onPrepareDialog(final int whichDialog, final Dialog dialog)
	{
		switch( whichDialog )
		{
			case IDD_RECONNECT:
				if( reconnectDialog != null )
				{
					// update the dialog
					reconnectDialog.refreshDialog(dialog);
				}
				break;

			case IDD_KEYBOARD_LAYOUT:
			{
				// Android mode selects id 1; otherwise the controller's scroll mode is used.
				// Appending the active id to the shortlist guarantees it is among the available
				// layouts.
				int activeLayout;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String locale = prefs.getString("keyboard_layout_locale", null);
				if( "android".equalsIgnoreCase(locale) )
				{
					activeLayout = 1; // the Android layout
				}
				else
				{
					activeLayout = ViewportController.getInstance().getScrollMode();
				}
				KeyboardLayoutDialog2 kd = (KeyboardLayoutDialog2)dialog;
				kd.selectLayout(activeLayout);
				String shortlist = appendToShortlist(activeLayout);
				kd.setAvailableIds(shortlist);
				break;
			}

			case IDD_CONNECT_PROGRESS:
				if( connectProgressTask != null )
				{
					connectProgressTask.updateMessage(dialog);
				}
				break;

			case IDD_LICENSE_AGREEMENT:
			{
				// The positive button is enabled only while the confirm box is checked; dialogs
				// without the box, or not AlertDialogs, are left alone.
				CheckBox confirmBox = (CheckBox)dialog.findViewById(R.id.button_confirm_license_agreement);
				if( confirmBox != null )
				{
					if( dialog instanceof AlertDialog )
					{
						Button button = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
						if( button != null )
						{
							button.setEnabled(confirmBox.isChecked());
						}
					}
				}
				break;
			}

			case IDD_DOWNLOAD_PROGRESS:
				if( downloadProgress != null )
				{
					downloadProgress.updateDialog(dialog);
				}
				break;

			case IDD_MORE_LAYOUTS:
			{
				// clear the available layouts from any previous state data
				KeyboardLayoutDialog2 keyboardDialog = (KeyboardLayoutDialog2)dialog;
				// Available ids are reset before the stored shortlist, possibly null, is marked as
				// selected.
				keyboardDialog.setAvailableIds(null);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String shortlist = prefs.getString("keyboard_layout_shortlist", null);
				keyboardDialog.setSelectedIds(shortlist);
				break;
			}

			default:
				break;
		}
		super.onPrepareDialog(whichDialog, dialog);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		resumed = true;
		// If focus arrived earlier, the idle timer stops here; otherwise onWindowFocusChanged
		// stops it once focus comes.
		if( windowFocused )
		{
			setIdleTimer(false);
		}
		if( autoKeyboard )
		{
			if( keyboardToggler == null )
			{
				keyboardToggler = new ConnectionStateNotifier(this);
			}
	
			ViewportController controller = ViewportController.getInstance();
			controller.setListener(keyboardToggler);
		}
		
		// finally, unroll pending dialogs waiting in the queue
		synchronized(pendingDialogs)
		{
			// Queued ids are shown in the order they were requested, then the queue is emptied
			// under the same lock used by showDialog2.
			Iterator i = pendingDialogs.iterator();
			while( i.hasNext() )
			{
				int id = ((Integer)i.next()).intValue();
				showDialog(id);
			}
			pendingDialogs.clear();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The counterpart of the LookupResult read in onCreate; every retained field has to be
		// restored there.
		LookupResult state = new LookupResult();
		state.point = savedCursorPoint;
		state.info = launchParams;
		state.items = userApps;
		state.item = selectedApp;
		state.autoKeyboard = autoKeyboard;
		state.mouseWheelEnabled = mouseWheelEnabled;
		state.error = pendingError;
		return state;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Detaches the loader so its callbacks do not reach a stopped activity; a rebuilt progress
		// dialog attaches it again.
		hideKeyboard();
		if( appListLoader != null )
		{
			appListLoader.attachListener(null);
		}
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Leaving by user choice starts the idle timer, which resuming with window focus stops
		// again.
		setIdleTimer(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		windowFocused = hasFocus;
		// Stops the idle timer only when focus returns while resumed.
		if( hasFocus && resumed )
		{
			setIdleTimer(false);
		}
	}
	
	void setAutoKeyboard(boolean active)
	{
		// Turning it on creates the toggler and registers it only if resumed. Turning it off
		// clears the controller listener and any pending toggle, but keeps the toggler object.
		if( active != autoKeyboard )
		{
			autoKeyboard = active;
			if( active )
			{
				if( keyboardToggler == null )
				{
					keyboardToggler = new ConnectionStateNotifier(this);
				}
				if( resumed )
				{
					ViewportController controller = ViewportController.getInstance();
					controller.setListener(keyboardToggler);
				}
			}
			else
			{
				// remove active listeners
				ViewportController controller = ViewportController.getInstance();
				controller.setListener(null);
				cancelKeyboardToggle();
			}
		}
	}

}
