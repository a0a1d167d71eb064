/*
 * Singleton controller that sits between an Android host view and an emulated desktop built from
 * Window2 objects. DragTarget callbacks arrive in screen pixels; each handler subtracts the
 * margins and divides by zoom to get desktop coordinates. It then hit-tests the desktop, or uses
 * the captured window, and posts an InputMessage to that window's InputDispatcher. Key and text
 * input go through postEvent, which queues messages until a modal window or desktop has a
 * dispatcher. The class also owns the zoom, pan and margin state shared by drawing, cursor
 * placement and scrolling, plus the overlay, palette, cursor images, tones, message dialogs, and
 * threads deferred until the parent view has a size. Several methods use hostView without a null
 * check, so they rely on attachView having run first.
 */
package com.lanronix.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.lanronix.Main;
import com.lanronix.ViewLayoutListener;
import com.lanronix.ViewSizeListener;
import com.lanronix.compat.PlatformCompat;
import com.lanronix.drag.DragTarget;
import com.lanronix.drag.ScrollListener;
import com.lanronix.guiclient.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

/**
 * Receives pointer callbacks as ScrollListener, key callbacks as KeyCallback and overlay show or
 * hide callbacks as BlinkListener. Callers share one instance obtained from getInstance.
 */
public class ViewportController implements ViewLayoutListener, ViewSizeListener, ScrollListener, KeyCallback, BlinkListener {
	
	/**
	 * The button, desktop position, window and hit code of the last posted button release. onEndAt
	 * records them and onStartAt compares against them to decide on a double click.
	 */
	private int pendingButton, pressX, pressY, lastHitType;
	private Window2 pressWindow;
	/**
	 * scrollX and scrollY hold the pan scroll offset, snapshotted by beginPan and updated by
	 * scrollTo. anchorX and anchorY copy that offset in setZoomCenter so setZoom can keep the
	 * pinch point fixed.
	 */
	private float scrollX, scrollY, anchorX, anchorY;
	/**
	 * Desktop size in desktop pixels. setDesktopSize ignores anything below 160 by 120.
	 */
	private int deskWidth = 1024, deskHeight = 768;
	private boolean panning = false;
	/**
	 * Screen point where the current pinch began. When it is null, setZoom rescales without
	 * re-scrolling.
	 */
	private PointF panStart = null;
	private PointF pointerStart = new PointF(); // in content coords
	/**
	 * Scratch point that setZoom reuses so no PointF is allocated on each zoom step.
	 */
	private PointF pointerBuffer = new PointF();
	private ZoomController zoomAnimator = new ZoomController();
	Window2 desktop = null;
	private FrameTheme archive = null;
	/**
	 * Space in screen pixels around the scaled desktop on each side, set by layoutContent. Every
	 * desktop-to-screen mapping adds left and top after multiplying by zoom.
	 */
	RectF margins = new RectF();
	/**
	 * Last pointer position in desktop coordinates, or -1 before any pointer event.
	 */
	private int lastX = -1, lastY = -1;
	/**
	 * capturedWindow receives pointer events without a hit test. modalWindow is the target of key
	 * and text messages in postEvent and of the queue flush in setModalWindow.
	 */
	private Window2 capturedWindow = null, modalWindow = null;
	private int doubleTapSlop = 0;
	private long lastClickTime = 0L;
	/**
	 * mirrored swaps buttons 1 and 3. flipping is true only while setMirrored replays a held
	 * button, so both button bits are reported during the replay.
	 */
	private boolean mirrored = false, flipping = false;
	private MousePositionUpdater mousePositionUpdater = new MousePositionUpdater();
	/**
	 * Key and text messages waiting for a dispatcher. Access is guarded by locking on the list
	 * itself.
	 */
	private List pendingEvents = new ArrayList();
	/**
	 * Table of 31 ARGB colors addressed by index. updatePalette skips out-of-range indexes and
	 * getPaletteColor returns 0 for them.
	 */
	private int[] palette = {
		0xFFD4D0C8,
		0xFF6080C0,
		0xFF0A246A,
		0xFF808080,
		0xFFD4D0C8,
		0xFFFFFFFF,
		0xFF000000,
		0xFF000000,
		0xFF000000,
		0xFFFFFFFF,
		0xFFD4D0C8,
		0xFFD4D0C8,
		0xFF808080,
		0xFF0A246A,
		0xFFFFFFFF,
		0xFFD4D0C8,
		0xFF808080,
		0xFF808080,
		0xFF000000,
		0xFFD4D0C8,
		0xFFFFFFFF,
		0xFF404040,
		0xFFD4D0C8,
		0xFF000000,
		0xFFFFFFE1,
		0xFFB5B5B5,
		0xFF0000C8,
		0xFFA6CAF0,
		0xFFC0C0C0,
		0xFF0A246A,
		0xFFD4D0C8
	};
	/**
	 * Lazily created map from cursor id to decoded Cursor. attachView resets it because the
	 * bitmaps are decoded from the attached view's resources.
	 */
	private Map cursorCache = null;
	private int defaultCursorId = 32512;
	private int lockCount = 0;
	/**
	 * The single blinking overlay; each replacement disposes the previous one first.
	 */
	private BlinkingCaret activeOverlay = null;
	/**
	 * Overlay position, applied to every new overlay so it survives replacement.
	 */
	private Point hotspot = new Point(0, 0);
	/**
	 * Blink interval handed to each overlay; defaults to 1000 and is changed through
	 * setRepeatDelay.
	 */
	private int repeatDelay = 1000;
	/**
	 * Uptime of the last scrollToCursor call, or -1 if none. onViewLayout repeats that scroll when
	 * a layout arrives within 250 ms of it.
	 */
	private long lastScrollTime = -1L;
	private boolean lastScrollSmooth = true;
	private int scrollMode = 0;
	private ToneGenerator2 tonePlayer = null;
	private ToneGenerator beeper = null;
	/**
	 * Nesting depth of suspendUpdates and resumeUpdates. While it is positive, onViewLayout does
	 * not resize the desktop.
	 */
	private int suspendCount = 0;
	/**
	 * MessageDialog entries shown so far. They are re-dispatched after a view attaches, dismissed
	 * by tickPending and cleared on release.
	 */
	List pendingJobs = new ArrayList();
	/**
	 * Threads waiting for the parent view to get a positive size; a Set, so one Thread is queued
	 * only once.
	 */
	private Set deferredThreads = new HashSet();
	/**
	 * URL requested while no view was attached; attachView opens it and clears it.
	 */
	private String pendingUrl = null;

	/**
	 * Splits the input at the first underscore, uppercases the region part and lowercases the
	 * language part, then picks a fixed numeric id. A few languages vary by region. For example
	 * "de_CH" gives language "de" and region "CH", so the result is 0x807, while "de" alone leaves
	 * the region null and gives 0x407.
	 */
	public static int localeToLcid(String language) {
		int locLen = language.indexOf('_');
		String language2 = null;
		// Without an underscore language2 stays null; null never equals the region literals, so
		// each region test falls to its default value.
		if (locLen >= 0) {
			language2 = language.substring(locLen+1).toUpperCase(); 
			language = language.substring(0, locLen);
		}
		language = language.toLowerCase();
		if ("bg".equals(language)) {
			return 0x402;
		} else if ("ca".equals(language)) {
			return 0x403;
		} else if ("cs".equals(language)) {
			return 0x405;
		} else if ("da".equals(language)) {
			return 0x406;
		} else if ("de".equals(language)) {
			return "CH".equals(language2) || "LU".equals(language2) || "LI".equals(language2)
				? 0x807 : 0x407;
		} else if ("el".equals(language)) {
			return 0x408;
		} else if ("en".equals(language)) {
			return ("GB".equals(language2) || "IE".equals(language2))
				? 0x452 : 0x409;
		} else if ("es".equals(language)) {
			// Spanish uses the first value for a missing, empty or "ES" region and the second for
			// any other region, so "es_MX" gives 0x80A.
			if (language2 == null || "".equals(language2) ||
				"ES".equals(language2)) return 0x40A;
			else return 0x80A;
		} else if ("fi".equals(language)) {
			return 0x40B;
		} else if ("fr".equals(language)) {
			return "CH".equals(language2) || "LU".equals(language2) || "LI".equals(language2)
				? 0x100C : 0x40C;
		} else if ("he".equals(language)) {
			return 0x40D;
		} else if ("hu".equals(language)) {
			return 0x40E;
		} else if ("is".equals(language)) {
			return 0x40F;
		} else if ("it".equals(language)) {
			return "CH".equals(language2)
				? 0x100C : 0x410;
		} else if ("ja".equals(language)) {
			return 0x411;
		} else if ("ko".equals(language)) {
			return 0x412;
		} else if ("nl".equals(language)) {
			return 0x413;
		} else if ("no".equals(language) ||
			"nb".equals(language) || "nn".equals(language)) {
			return 0x414;
		} else if ("pl".equals(language)) {
			return 0x415;
		} else if ("pt".equals(language)) {
			return "BR".equals(language2)
				? 0x416 : 0x816;
		} else if ("rm".equals(language)) {
			return 0x807;
		} else if ("ro".equals(language)) {
			return 0x10418;
		} else if ("ru".equals(language)) {
			return 0x419;
		} else if ("hr".equals(language)) {
			return 0x41A;
		} else if ("sk".equals(language)) {
			return 0x41B;
		} else if ("sq".equals(language)) {
			return 0x41C;
		} else if ("sv".equals(language)) {
			return 0x41D;
		} else if ("th".equals(language)) {
			return 0x41E;
		} else if ("tr".equals(language)) {
			return 0x41F;
		} else if ("id".equals(language)) {
			return 0x421;
		} else if ("uk".equals(language)) {
			return 0x422;
		} else if ("be".equals(language)) {
			return 0x423;
		} else if ("sl".equals(language)) {
			return 0x424;
		} else if ("et".equals(language)) {
			return 0x425;
		} else if ("lv".equals(language)) {
			return 0x10426;
		} else if ("lt".equals(language)) {
			return 0x10427;
		} else if ("hy".equals(language)) {
			return 0x42B;
		} else if ("az".equals(language)) {
			return 0x42C;
		} else if ("eu".equals(language)) {
			return 0x42D;
		} else if ("hsb".equals(language)) {
			return 0x42E;
		} else if ("mk".equals(language)) {
			return 0x42F;
		} else if ("af".equals(language)) {
			return 0x436;
		} else if ("ka".equals(language)) {
			return 0x437;
		} else if ("fo".equals(language)) {
			return 0x438;
		} else if ("hi".equals(language)) {
			return 0x439;
		} else if ("mt".equals(language)) {
			return 0x1043A;
		} else if ("kk".equals(language)) {
			return 0x43F;
		} else if ("ky".equals(language)) {
			return 0x440;
		} else if ("tk".equals(language)) {
			return 0x442;
		} else if ("tt".equals(language)) {
			return 0x444;
		} else if ("bn".equals(language)) {
			return 0x445;
		} else if ("pa".equals(language)) {
			return 0x446;
		} else if ("gu".equals(language)) {
			return 0x447;
		} else if ("or".equals(language)) {
			return 0x448;
		} else if ("ta".equals(language)) {
			return 0x449;
		} else if ("te".equals(language)) {
			return 0x44A;
		} else if ("kn".equals(language)) {
			return 0x44B;
		} else if ("ml".equals(language)) {
			return 0x44C;
		} else if ("as".equals(language)) {
			return 0x44D;
		} else if ("mr".equals(language)) {
			return 0x44E;
		} else if ("sa".equals(language)) {
			return 0x44F;
		} else if ("mn".equals(language)) {
			return 0x450;
		} else if ("chr".equals(language)) {
			return 0x45C;
		} else if ("am".equals(language)) {
			return 0x45E;
		} else if ("ne".equals(language)) {
			return 0x461;
		} else if ("fy".equals(language)) {
			return 0x462;
		} else if ("ps".equals(language)) {
			return 0x463;
		} else if ("dv".equals(language)) {
			return 0x465;
		} else if ("ba".equals(language)) {
			return 0x46D;
		} else if ("lb".equals(language)) {
			return 0x46E;
		} else if ("kl".equals(language)) {
			return 0x46F;
		} else if ("mi".equals(language)) {
			return 0x481;
		} else if ("co".equals(language)) {
			return 0x483;
		} else if ("prs".equals(language)) {
			return 0x48C;
		} else if ("ku".equals(language)) {
			return 0x492;
		} else if ("zh".equals(language)) {
			return 0xC04;
		} else if ("ar".equals(language)) {
			return 0x1401;
		} else if ("ga".equals(language)) {
			return 0x1809;
		}
		// Any language not listed gets the same id as plain "en".
		return 0x409;
	}
	
	/**
	 * Builds the string from the configured Locale's toString, so a "pt_BR" locale gives 0x416
	 * through localeToLcid.
	 */
	public static int getLocaleId(Context ctx) {
		return localeToLcid(PlatformCompat.getInstance().getLocale(ctx.getResources().getConfiguration()).toString());
	}
	
	/**
	 * Read once at class load and compared in milliseconds against the gap between a release and
	 * the next press.
	 */
	private static final int doubleTapTimeout;
	
	static {
		doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
	}

	/**
	 * Returns the host view's parent only when that parent is a View. It returns null when there
	 * is no host, no parent, or the parent is not a View. The layout code measures this parent,
	 * not hostView.
	 */
	private View getParentView() {
		ViewParent p;
		return hostView == null || (p = hostView.getParent()) == null || !(p instanceof android.view.View) ? null : (android.view.View) p;
	}
	
	View hostView = null;
	
	/**
	 * Targets the modal window if there is one, otherwise the desktop. If that window has no
	 * dispatcher, the message is queued with no target, and setModalWindow later assigns the
	 * target and posts it. A null message is ignored. Holding the list lock keeps posting and
	 * flushing from interleaving.
	 */
	private void postEvent(InputMessage evt) {
		if (evt != null) {
			Window2 wnd = modalWindow != null ? modalWindow : desktop;
			InputDispatcher manager = wnd == null ? null : wnd.getManager();
			synchronized (pendingEvents) {
				if (manager == null) {
					pendingEvents.add(evt);
				} else {
					evt.target = wnd;
					manager.post(evt);
				}
			}
		}
	}
	
	/**
	 * Hands the fit-whole-desktop zoom to the animator as its target zoom; getMaxZoom reads this
	 * value back.
	 */
	private synchronized void setMinScale(float fitZoom) {
		this.zoomAnimator.setTargetZoom(fitZoom);
	}
	
	/**
	 * Cancels any delayed update scheduled by setKeyState, so a new pointer action drops a pending
	 * one.
	 */
	private void resetKeys() {
		this.mousePositionUpdater.cancel();
	}
	
	private DragTarget cursor = null, dragCursor = null;
	
	private KeyHandler keyHandler = null;
	
	float zoom = 1.0f;

	/**
	 * Private constructor; obtain the instance through getInstance.
	 */
	private ViewportController() {
	}
	
	static ViewportController instance = null;
	
	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static ViewportController getInstance() {
		return instance == null ? instance = new ViewportController() : instance;
	}
	
	/**
	 * Private copy of the bounds passed to setClipRect; null means no clip was set.
	 */
	Rect clipRect = null;

	/**
	 * Re-dispatches every stored dialog once a host view exists. The entries stay in pendingJobs
	 * afterwards.
	 */
	private void flushPending() {
		if (hostView != null) {
			for (Iterator i = pendingJobs.iterator(); i.hasNext();) {
				dispatchEntry((MessageDialog)i.next());
			}
		}
	}

	/**
	 * Starts and clears the deferred threads only when the parent has positive width and height.
	 * Otherwise they wait for the next call from attachView or onViewLayout.
	 */
	private synchronized void startDeferredThreads() {
		View rootView = getParentView();
		if (rootView != null && rootView.getWidth() > 0 && rootView.getHeight() > 0) {
			for (Iterator i = deferredThreads.iterator(); i.hasNext();) {
				((Thread)i.next()).start();
			}
			deferredThreads.clear();
		}
	}

	/**
	 * Needs a host view and a non-null message and title. The dialog is built on the UI thread
	 * through runOnUiThread, and only when the view's context is an Activity.
	 */
	private void dispatchEntry(MessageDialog ent) {
		if (hostView != null && ent.message != null && ent.title != null) {
			Context ctx = hostView.getContext();
			if (ctx instanceof Activity) ((Activity)ctx).runOnUiThread(new DialogShower(this, ent, ctx));
		}
	}

	/**
	 * Posted to the host view after layout and zoom changes.
	 */
	private Runnable redrawTask = new LayoutRequester(this);
	
	/**
	 * Computes two zoom values. The first fits the whole desktop into the parent, using Main's
	 * visible height when the context is Main, and becomes the animator's target zoom. The second
	 * first subtracts the cursor's content-rect insets from the available space, then fits, and
	 * becomes the initial zoom. Example: a 1280x720 parent and a 1024x768 desktop give min(1.25,
	 * 0.9375) = 0.9375.
	 */
	private synchronized void fitToParent() {
		android.view.View parent = getParentView();
		if (parent != null) {
			int h = parent.getWidth(), v = parent.getHeight();
			if (h > 0 && v > 0) {
				Context ctx = parent.getContext();
				if (ctx instanceof Main) v = ((Main)ctx).getVisibleHeight();
				setMinScale(Math.min((float)h / (float)deskWidth, (float)v / (float)deskHeight));
				if (cursor != null) {
					Rect rc = cursor.getContentRect();
					h -= rc.left + rc.right;
					v -= rc.top + rc.bottom;
				}
				applyZoom(Math.min((float)h / (float)deskWidth, (float)v / (float)deskHeight));
			}
		}
	}

	/**
	 * Starts from the cursor's content-rect insets, or zero without a cursor. On each axis it
	 * raises both margins to at least half the space the scaled desktop leaves free. If the total
	 * still falls short of the view, it centers exactly, rounding the left margin and giving the
	 * remainder to the right. Example: a 1280-wide view at zoom 1 with a 1024-wide desktop leaves
	 * 128 on each side.
	 */
	private void layoutContent() {
		float oldLeft = margins.left, oldTop = margins.top;
		if (cursor == null) margins.setEmpty();
		else margins.set(cursor.getContentRect());
		android.view.View parent = getParentView();
		if (parent != null) {
			int viewWidth = parent.getWidth(), viewHeight = parent.getHeight();
			float clientWidth = zoom * (float)deskWidth + margins.left + margins.right,
				clientHeight = zoom * (float)deskHeight + margins.top + margins.bottom;
			float deltaWidth = (float)viewWidth - clientWidth, deltaHeight = (float)viewHeight - clientHeight;
			float halfDelta = ((float)viewWidth - zoom * (float)deskWidth) / 2.0f;
			if (margins.right < halfDelta) margins.right = halfDelta;
			if (margins.left < halfDelta) margins.left = halfDelta;
			if (zoom * (float)deskWidth + margins.left + margins.right < viewWidth) {
				margins.left = Math.round(((float)viewWidth - zoom * (float)deskWidth) / 2.0f);
				margins.right = (float)viewWidth - zoom * (float)deskWidth - margins.left;
			}
			halfDelta = ((float)viewHeight - zoom * (float)deskHeight) / 2.0f;
			if (margins.bottom < halfDelta) margins.bottom = halfDelta;
			if (margins.top < halfDelta) margins.top = halfDelta;
			if (zoom * (float)deskHeight + margins.top + margins.bottom < viewHeight) {
				margins.top = Math.round(((float)viewHeight - zoom * (float)deskHeight) / 2.0f);
				margins.bottom = (float)viewHeight - zoom * (float)deskHeight - margins.top;
			}
		}
		// Shifts the cursor by the change in the left and top margins, so it stays over the same
		// desktop point after the bounds are recomputed.
		if (cursor != null) {
			float cursorX = cursor.getX() + margins.left - oldLeft, cursorY = cursor.getY() + margins.top - oldTop;
			this.updateCursorBounds();
			cursor.setPosition(cursorX, cursorY);
		}
	}
	
	/**
	 * Limits the cursor to the screen rectangle covering desktop pixels 0 to size minus 1,
	 * flooring the start and ceiling the end. Example: zoom 1.5, width 1024 and left margin 10
	 * give right = ceil(1534.5 + 10) = 1545.
	 */
	private void updateCursorBounds() {
		cursor.setBounds(
			(int)FloatMath.floor(margins.left),
			(int)FloatMath.floor(margins.top),
			(int)FloatMath.ceil(zoom * (float)(deskWidth - 1) + margins.left),
			(int)FloatMath.ceil(zoom * (float)(deskHeight - 1) + margins.top));
	}
	
	/**
	 * Returns null when there is no host view, context or resources.
	 */
	private DisplayMetrics getMetrics() {
		DisplayMetrics metrics = null;
		Context ctx;
		if (this.hostView != null && (ctx = hostView.getContext()) != null) {
			Resources res;
			if ((res = ctx.getResources()) != null) metrics = res.getDisplayMetrics();
		}
		return metrics;
	}

	/**
	 * Falls back to 160 when no display metrics are available; getYdpi does the same.
	 */
	public float getXdpi() {
		DisplayMetrics metrics = getMetrics();
		return metrics == null ? 160.0f : metrics.xdpi;
	}

	public float getYdpi() {
		DisplayMetrics metrics = getMetrics();
		return metrics == null ? 160.0f : metrics.ydpi;
	}

	/**
	 * Returns the counter after the increment or decrement. There is no bound, so it can go
	 * negative.
	 */
	public int adjustLockCount(boolean increment) {
		return increment ? ++lockCount : --lockCount;
	}
	
	public static Cursor createCursor(int xHotspot, int yHotspot, Bitmap colors, Bitmap mask) {
		return new Cursor(xHotspot, yHotspot, colors, mask);
	}
	
	/**
	 * Acts only when given a different view. It drops cached cursor bitmaps and reads the
	 * double-tap slop, clamping negatives to 0. It sets the zoom limit to 8 times density rounded
	 * to the nearest half, so density 1.5 gives floor(24.5)/2 = 12. It then loads a theme, starts
	 * deferred threads, re-shows dialogs and opens any pending URL.
	 */
	public void attachView(android.view.View v) {
		if (hostView != v) {
			hostView = v;
			if (cursor != null) cursor.setView(v);
			cursorCache = null;
			Context ctx = v.getContext();
			doubleTapSlop = ViewConfiguration.get(ctx).getScaledDoubleTapSlop();
			if (doubleTapSlop < 0) doubleTapSlop = 0;
			setZoomLimit(FloatMath.floor(8.0f * ctx.getResources().getDisplayMetrics().density * 2.0f + 0.5f) / 2.0f);
			// use the first theme archive among the assets that loads
			try {
				AssetManager assets = ctx.getAssets();
				String[] list = assets.list("");
				for (String ent : list) {
					// Only top-level asset names ending in ".zip" are tried. An archive that
					// throws IOException or GraphicsException is skipped with continue, the
					// finally block still closes its stream, and the first one that loads ends the
					// loop through break.
					if (ent.endsWith(".zip")) {
						ZipInputStream zis = new ZipInputStream(new BufferedInputStream(assets.open(ent)));
						try {
							archive = new FrameTheme(zis);
							zis.close();
						} catch (IOException | GraphicsException ex) {
							continue;
						} finally {
							zis.close();
						}
						break;
					}
				}
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
			// Falls back to a FrameTheme built without an archive, so getPageSet is non-null after
			// any attach.
			if (archive == null) {
				archive = new FrameTheme();
			}
			startDeferredThreads();
			flushPending();
			if (pendingUrl != null) {
				openUrl(pendingUrl);
				pendingUrl = null;
			}
		}
	}

	@Override
	public void onViewLayout(View v, int width, int height, int oldWidth, int oldHeight) {
		if (hostView != null && hostView.getParent() == v && width > 0 && height > 0) {
			if (getSuspendCount() <= 0) setDesktopSize(width, height);
			layoutContent();
			fitToParent();
			if (hostView != null) hostView.post(redrawTask);
			startDeferredThreads();
		}
		// a resize shortly after scrolling to the caret repeats that scroll
		if (SystemClock.uptimeMillis() - lastScrollTime < 250L) {
			// scrollToCursor resets lastScrollTime to now. Restoring the saved value keeps the 250
			// ms window anchored to the original scroll, so repeated layouts cannot extend it.
			long scrollTime = lastScrollTime;
			scrollToCursor(lastScrollSmooth);
			lastScrollTime = scrollTime;
		}
	}

	/**
	 * Disposes the old overlay and detaches its listener, then builds kind 0 or kind 1; any other
	 * kind throws IllegalArgumentException. The new overlay gets the current blink interval and
	 * hotspot. The controller registers itself as its listener only when a Playable listener is
	 * set.
	 */
	public void setOverlayKind(short kind, int width, int height, Window2 host) {
		if (activeOverlay != null) {
			activeOverlay.dispose();
			activeOverlay.setListener(null);
		}
		switch (kind) {
			case 0:
				activeOverlay = new SolidCaret(width, height, host);
				break;
			case 1:
				activeOverlay = new PatternCaret(width, height, host);
				break;
			default:
				throw new IllegalArgumentException();
		}
		activeOverlay.setBlinkInterval(repeatDelay);
		activeOverlay.setPosition(hotspot.x, hotspot.y);
		if (listener != null) {
			activeOverlay.setListener(this);
		}
	}

	@Override
	public void onScroll(DragTarget target, boolean horizontal, int distance) {
		if (target != dragCursor) {
			if (dragCursor != null && dragCursor.getFlags() != 0) return;
			dragCursor = target;
			onStart(target);
		}
		this.resetKeys();
		InputMessage evt = new InputMessage(horizontal ? 0x20e : 0x20a);
		// Maps screen to desktop coordinates. Screen x 228 with left margin 128 at zoom 0.5 gives
		// floor(100 / 0.5) = 200.
		int x = (int)FloatMath.floor((target.getX() - margins.left) / zoom), y = (int)FloatMath.floor((target.getY() - margins.top) / zoom);
		Window2 hit;
		InputDispatcher dispatcher;
		if (capturedWindow != null) evt.target = capturedWindow;
		else if (desktop != null) {
			hit = desktop.hitTest(x, y);
			if (hit == null) return;
			evt.target = hit;
		}
		evt.index = mirrorModifiers(target.getAccessFlags()) | (distance << 16);
		evt.extra = x | (y << 16);
		evt.position = new Point(x, y);
		dispatcher = evt.target.getManager();
		if (dispatcher != null) dispatcher.post(evt);
	}

	@Override
	public void onViewSizeChanged(android.view.View v, int xNew, int yNew, int xPrev, int yPrev) {
		if (!panning) {
			if (cursor != null) cursor.onViewSizeChanged(v, xNew, yNew, xPrev, yPrev);
		}
	}
	
	// while flipping both button bits are reported, while mirrored the left and right button bits are swapped
    private int mirrorModifiers(int accessFlags) {
    	if (flipping) {
    		accessFlags = (accessFlags & 1) != 0 ? accessFlags | 2 : ((accessFlags & 2) != 0 ? accessFlags | 1 : accessFlags);
    	} else if (mirrored) {
    		// Swaps only when exactly one of bits 1 and 2 is set, so flags 1 become 2 and flags 3
    		// stay 3. While flipping, flags 1 become 3.
    		if (((accessFlags & 1) == 0) != ((accessFlags & 2) == 0))
    			accessFlags = ((accessFlags & 1) == 0) ? accessFlags & ~2 | 1 : accessFlags & ~1 | 2;
    	}
		return accessFlags;
	}

	@Override
	public void onStart(DragTarget target) {
		if (dragCursor == null || dragCursor == target || dragCursor.getFlags() == 0) {
			resetKeys();
			int x = (int)FloatMath.floor((target.getX() - margins.left) / zoom), y = (int)FloatMath.floor((target.getY() - margins.top) / zoom);
			InputMessage evt = null;
			if (capturedWindow != null) {
				if (capturedWindow.isDragging()) {
					capturedWindow.dragTo(x, y);
					return;
				} else if (capturedWindow.getPressedCode() != -2) {
					capturedWindow.toggleState(x, y);
					return;
				} else {
					evt = new InputMessage(0x200);
					evt.target = capturedWindow;
					evt.index = mirrorModifiers(target.getAccessFlags());
					evt.position = new Point(x, y);
					capturedWindow.fromParentPoint(evt.position);
				}
			} else if (desktop != null) {
				Window2 hit = desktop.hitTest(x, y);
				if (hit != null) {
					if (!hit.isAccessible()) return;
					else {
						int hitCode = hit.hitTestCode(x, y);
						switch (hitCode) {
							case 0:
								break;
							case 1:
								evt = new InputMessage(0x200);
								evt.target = hit;
								evt.index = mirrorModifiers(target.getAccessFlags());
								evt.position = new Point(x, y);
								hit.fromParentPoint(evt.position);
								break;
							default:
								evt = new InputMessage(0xa0);
								evt.target = hit;
								evt.index = hitCode;
								evt.position = new Point(x, y);
								break;
						}
					}
				}
			}
			if (evt != null) {
				// y goes in the high half and x is masked to 16 bits, so a negative local x such
				// as -1 becomes 0xffff instead of spilling into y.
				evt.extra = evt.position.y << 16 | (evt.position.x & 0xffff);
				InputDispatcher dispatcher = evt.target.getManager();
				if (dispatcher != null) {
					dispatcher.post(evt);
				}
			}
			lastY = y;
			lastX = x;
		}
	}
	
	@Override
	public void onStartAt(DragTarget target, int button) {
		if (target != dragCursor) {
			if (dragCursor != null && dragCursor.getFlags() != 0) return;
			else dragCursor = target;
		}
		this.resetKeys();
		if (mirrored) switch (button) {
		case 1:
			button = 3;
			break;
		case 3:
			button = 1;
			break;
		}
		lastX = (int)FloatMath.floor((target.getX() - margins.left) / zoom);
		lastY = (int)FloatMath.floor((target.getY() - margins.top) / zoom);
		Window2 hit = desktop.hitTest(lastX, lastY);
		if (hit != null && hit.isAccessible()) {
			InputDispatcher dispatcher = hit.getManager();
			if (dispatcher != null) {
				int hitCode = hit.hitTestCode(lastX, lastY);
				InputMessage evt = null;
				Widget arg = hit.getLayoutInfo();
				boolean spin = arg == null ? false : (arg.getIndex() & 0x08) != 0;
				// Example: a release at (100, 100) and a press at (103, 104) are 5 pixels apart,
				// so the press qualifies when the slop is at least 5.
				boolean dblClick = spin && hit == pressWindow &&
					hitCode == lastHitType &&
					button == pendingButton &&
					System.currentTimeMillis() - lastClickTime <= doubleTapTimeout &&
					Math.hypot(lastX - pressX, lastY - pressY) <= doubleTapSlop;
				// The release record is cleared on every press, so a third quick press cannot form
				// another double click until a new release is recorded.
				lastClickTime = 0L;
				pendingButton = 0;
				pressWindow = null;
				switch (hitCode) {
				case 0:
					break;
				// Hit code 1 gets window-local coordinates and modifier flags; every other code
				// gets the code in index and desktop coordinates.
				case 1:
					switch (button) {
					case 1:
						evt = new InputMessage(dblClick ? 0x203 : 0x201);
						break;
					case 2:
						evt = new InputMessage(dblClick ? 0x209 : 0x207);
						break;
					case 3:
						evt = new InputMessage(dblClick ? 0x206 : 0x204);
						break;
					case 4:
						evt = new InputMessage(dblClick ? 0x20d : 0x20b);
						break;
					default:
						return;
					}
					evt.index = mirrorModifiers(target.getAccessFlags());
					evt.position = new Point(lastX, lastY);
					hit.fromParentPoint(evt.position);
					break;
				default:
					switch (button) {
					case 1:
						evt = new InputMessage(dblClick ? 0xa3 : 0xa1);
						break;
					case 2:
						evt = new InputMessage(dblClick ? 0xa9 : 0xa7);
						break;
					case 3:
						evt = new InputMessage(dblClick ? 0xa6 : 0xa4);
						break;
					case 4:
						evt = new InputMessage(dblClick ? 0xad : 0xab);
						break;
					default:
						return;
					}
					evt.index = hitCode;
					evt.position = new Point(lastX, lastY);
					break;
				}
				if (evt != null) {
					evt.target = hit;
					evt.extra = evt.position.y << 16 | (evt.position.x & 0xffff);
					dispatcher.post(evt);
				}
			}
		}
	}

	@Override
	public void onEnd(DragTarget target) {
		if (dragCursor != null) {
			if (dragCursor == target) {
				if (dragCursor.getFlags() == 0) {
					dragCursor = null;
				}
			} else if (dragCursor.getFlags() != 0) {
				return;
			}
		}
		if (target != cursor && cursor != null && target.getFlags() == 0) {
			setKeyState(100);
		}
	}
	
	@Override
	public void onEndAt(DragTarget target, int button) {
		if (dragCursor != null) {
			if (dragCursor == target) {
				if (dragCursor.getFlags() == 0) {
					dragCursor = null;
				}
			} else if (dragCursor.getFlags() != 0) {
				return;
			}
		}
    	if (mirrored) switch (button) {
		case 1:
			button = 3;
			break;
		case 3:
			button = 1;
			break;
		}
		lastX = (int)FloatMath.floor((target.getX() - margins.left) / zoom);
		lastY = (int)FloatMath.floor((target.getY() - margins.top) / zoom);
		InputMessage evt = null;
		if (capturedWindow != null) {
			if (button == 1 && capturedWindow.isDragging()) {
				capturedWindow.dragTo(lastX, lastY);
				capturedWindow.clearDragStart();
				// getInstance returns this same object, so this clears this controller's capture.
				getInstance().clearCapturedWindow();
                return;
            } else if (button == 1 && capturedWindow.getPressedCode() != -2) {
                capturedWindow.handleClick(lastX, lastY);
                return;
            } else switch (button) {
			case 1:
				evt = new InputMessage(0x202);
				break;
			case 2:
				evt = new InputMessage(0x208);
				break;
			case 3:
				evt = new InputMessage(0x205);
				break;
			case 4:
				evt = new InputMessage(0x20c);
				break;
			default:
				return;
			}
			evt.index = mirrorModifiers(target.getAccessFlags());
			evt.position = new Point(lastX, lastY);
			capturedWindow.fromParentPoint(evt.position);
			evt.target = capturedWindow;
			lastHitType = 1;
		} else {
			Window2 hit = desktop.hitTest(lastX, lastY);
			if (hit != null) {
				int hitCode = hit.hitTestCode(lastX, lastY);
				lastHitType = hitCode;
				switch (hitCode) {
				case 0:
					break;
				case 1:
					switch (button) {
					case 1:
						evt = new InputMessage(0x202);
						break;
					case 2:
						evt = new InputMessage(0x208);
						break;
					case 3:
						evt = new InputMessage(0x205);
						break;
					case 4:
						evt = new InputMessage(0x20c);
						break;
					default:
						return;
					}
					evt.target = hit;
					evt.index = mirrorModifiers(target.getAccessFlags());
					evt.position = new Point(lastX, lastY);
					hit.fromParentPoint(evt.position);
					break;
				default:
					switch (button) {
					case 1:
						evt = new InputMessage(0xa2);
						break;
					case 2:
						evt = new InputMessage(0xa8);
						break;
					case 3:
						evt = new InputMessage(0xa5);
						break;
					case 4:
						evt = new InputMessage(0xac);
						break;
					default:
						return;
					}
					evt.target = hit;
					evt.index = hitCode;
					evt.position = new Point(lastX, lastY);
					break;
				}
			}
		}
		if (evt != null) {
			// Records the time, button, position and window only when a message was built, for the
			// double-click test on the next press.
			lastClickTime = System.currentTimeMillis();
			pendingButton = button;
			pressX = lastX;
			pressY = lastY;
			pressWindow = evt.target;
			evt.extra = evt.position.y << 16 | (evt.position.x & 0xffff);
			InputDispatcher dispatcher = evt.target.getManager();
			if (dispatcher != null) {
				dispatcher.post(evt);
			}
		}
		if (target != cursor && cursor != null && target.getFlags() == 0) {
			setKeyState(100);
		}
	}
	
	@Override
	public void sendKey(int code, int repeat, boolean shift, boolean control, boolean extended) {
		boolean sys = !extended && (control || code == 18) || modalWindow == null || code == 121;
		InputMessage evt = new InputMessage(sys ? 0x105 : 0x101);
		evt.index = code;
		evt.extra = (control ? 0x20000000 : 0) |
			0xc0000000 |
			(shift ? 0x1000000 : 0) | (repeat << 16 & 0xff0000) | 1;
		postEvent(evt);
	}
	
	@Override
	public void sendKeyWithRepeat(int code, int repeat, int times, boolean shift, boolean control, boolean extended) {
		boolean sys = !extended && (control || code == 18) || modalWindow == null || code == 121;
		InputMessage evt = new InputMessage(sys ? 0x104 : 0x100);
		evt.index = code;
		evt.extra = (control ? 0x20000000 : 0) |
			(times > 0 ? 0x40000000 : 0) |
			(shift ? 0x1000000 : 0) | (repeat << 16 & 0xff0000) | 1;
		postEvent(evt);
	}
	
	public DragTarget getCursor() {
		return cursor;
	}
	
	/**
	 * Creates the cache on first use. Unknown ids return null and nothing is cached. A bitmap that
	 * fails to decode returns null and is tried again on the next call. Decoding uses hostView's
	 * resources, so a view must be attached.
	 */
	public Cursor getCursorImage(int arrayId) {
		Cursor cached;
		if (cursorCache == null) {
			cursorCache = new HashMap();
			cached = null;
		} else {
			cached = (Cursor)cursorCache.get(arrayId);
		}
		if (cached == null) {
			Bitmap bmp;
			int resId;
			switch (arrayId) {
			case 32512:
				resId = R.drawable.idc_arrow;
				break;
			case 32513:
				resId = R.drawable.idc_ibeam;
				break;
			case 32514:
				resId = R.drawable.idc_wait;
				break;
			case 32515:
				resId = R.drawable.idc_cross;
				break;
			case 32516:
				resId = R.drawable.idc_uparrow;
				break;
			case 32642:
				resId = R.drawable.idc_sizenwse;
				break;
			case 32643:
				resId = R.drawable.idc_sizenesw;
				break;
			case 32644:
				resId = R.drawable.idc_sizewe;
				break;
			case 32645:
				resId = R.drawable.idc_sizens;
				break;
			case 32646:
				resId = R.drawable.idc_sizeall;
				break;
			case 32648:
				resId = R.drawable.idc_no;
				break;
			case 32649:
				resId = R.drawable.idc_hand;
				break;
			case 32650:
				resId = R.drawable.idc_appstarting;
				break;
			case 32651:
				resId = R.drawable.idc_help;
				break;
			default:
				return null;
			}
			bmp = BitmapFactory.decodeResource(hostView.getResources(), resId);
			if (bmp == null) cached = null;
			else {
				cached = new Cursor(bmp);
				cursorCache.put(arrayId, cached);
			}
		}
		return cached;
	}
	
	/**
	 * Always returns null.
	 */
	public Sprite getCustomCursor(int cursorId) {
		return null;
	}
	
	/**
	 * Desktop to screen: multiply by zoom, then add the left and top margins. At zoom 2 with left
	 * margin 50, x 10 becomes 70, and toContentCoords maps 70 back to 10.
	 */
	public void toScreenCoords(PointF p) {
		p.x = p.x * zoom + margins.left;
		p.y = p.y * zoom + margins.top;
	}
	
	public void toContentCoords(PointF p) {
		p.x = (p.x - margins.left) / zoom;
		p.y = (p.y - margins.top) / zoom;
	}	

	/**
	 * Applies the same desktop-to-screen mapping as toScreenCoords to all four edges of the
	 * rectangle, in place.
	 */
	public void mapRect(RectF r) {
		r.left = r.left * zoom + margins.left;
		r.top = r.top * zoom + margins.top;
		r.right = r.right * zoom + margins.left;
		r.bottom = r.bottom * zoom + margins.top;
	}
	
	public void setDragBitmap(android.graphics.Bitmap bmp, int xHotspot, int yHotspot, Window2 host) {
		// A null bitmap falls back to a kind 0 caret, and xHotspot and yHotspot become its width
		// and height. Otherwise the old overlay is disposed and replaced, configured as in
		// setOverlayKind.
		if (bmp == null) setOverlayKind((short)0, xHotspot, yHotspot, host);
	    else {
	        if (activeOverlay != null) {
	            activeOverlay.dispose();
	            activeOverlay.setListener(null);
	        }
	        activeOverlay = new BitmapCaret(bmp, host);
	        activeOverlay.setBlinkInterval(repeatDelay);
	        activeOverlay.setPosition(hotspot.x, hotspot.y);
	        if (listener != null) {
	            activeOverlay.setListener(this);
	        }
	    }
	}
	
	/**
	 * A null host matches any overlay. Returns false when there is no overlay or it belongs to
	 * another host; otherwise shows the overlay.
	 */
	public boolean cancelOverlay(Window2 host) {
		if (activeOverlay == null || host != null && host != activeOverlay.getHost()) {
			return false;
		} else {
			activeOverlay.show();
			return true;
		}
	}
	
	/**
	 * Same matching as cancelOverlay, but hides the overlay.
	 */
	public boolean finishOverlay(Window2 host) {
		if (activeOverlay == null || host != null && host != activeOverlay.getHost()) {
			return false;
		} else {
			activeOverlay.hide();
			return true;
		}
	}
	
	/**
	 * Always returns true, even when there was no overlay.
	 */
	public boolean clearDragOverlay() {
		if (activeOverlay != null) {
			activeOverlay.dispose();
			activeOverlay.setListener(null);
			activeOverlay = null;
		}
		return true;
	}
	
	/**
	 * Rejects negative delays. An unchanged value is a no-op that still returns true.
	 */
	public boolean setRepeatDelay(int delay) {
		if (delay < 0) return false;
		else if (delay != repeatDelay) {
			repeatDelay = delay;
			if (activeOverlay != null) activeOverlay.setBlinkInterval(repeatDelay);
		}
		return true;
	}
	
	/**
	 * Stored even with no overlay, so the next overlay starts at this point.
	 */
	public boolean setHotspot(int x, int y) {
		hotspot.set(x, y);
		if (activeOverlay != null) activeOverlay.setPosition(x, y);
		return true;
	}
	
	/**
	 * Returns true even when p is null.
	 */
	public boolean getHotspot(Point p) {
		if (p != null) p.set(hotspot.x, hotspot.y);
		return true;
	}

	// re-sends a held button as the other one when the button mapping flips
	public void setMirrored(boolean value) {
		if (value != mirrored) {
			DragTarget target = dragCursor == null ? cursor : dragCursor;
			if (target != null) {
				int modifiers = getKeyFlags();
				try {
					flipping = true;
					// The replay runs only when exactly one of bits 1 and 4 is set. Example: with
					// left held and value true, mirrored is still false during the replay, so
					// onStartAt presses button 3 unswapped and onEndAt releases button 1.
					switch (modifiers & (1 | 4)) {
					case 1:
						onStartAt(target, value ? 3 : 1);
						onEndAt(target, !value ? 3 : 1);
						break;
					case 4:
						onStartAt(target, value ? 1 : 3);
						onEndAt(target, !value ? 1 : 3);
						break;
					}
				} finally {
					flipping = false;
				}
			}
			// Updated only after the replay, so the replayed calls see the old mapping and do not
			// swap again.
			mirrored = value;
		}
	}
	
	public boolean isMirrored() {
		return mirrored;
	}

	/**
	 * Clears panStart on every call, but snapshots the parent's scroll only when a pan starts;
	 * without a parent the snapshot is 0.
	 */
	public synchronized void beginPan() {
		panStart = null;
		if (!panning) {
			View parent = getParentView();
			if (parent != null) {
				scrollX = parent.getScrollX();
				scrollY = parent.getScrollY();
			} else {
				scrollX = 0.0f;
				scrollY = 0.0f;
			}
			panning = true;
		}
	}

	/**
	 * While the zoom animation runs it only requests a refresh and stays panning, so a later call
	 * must finish the pan.
	 */
	public synchronized void endPan() {
		if (panning) {
			if (zoomAnimator.isAnimating()) {
				zoomAnimator.requestRefresh();
			} else {
				panning = false;
				panStart = null;
				hostView.invalidate();
			}
		}
	}

	/**
	 * Has an effect only when no pan is active. It records the screen point, the desktop point
	 * under it, and the scroll anchor that setZoom uses to keep that point fixed.
	 */
	public synchronized void setZoomCenter(PointF p) {
		if (!panning) {
			beginPan();
			panStart = new PointF(p.x, p.y);
			pointerStart.set(p);
			toContentCoords(pointerStart);
			anchorX = scrollX;
			anchorY = scrollY;
		}
	}

	/**
	 * Stores the float offset but scrolls the parent to rounded, non-negative integers. During a
	 * pan the cursor receives the clamped new and old offsets through onViewSizeChanged, and the
	 * host is invalidated.
	 */
	public void scrollTo(float x, float y) {
		int oldX = clampScrollX(scrollX), oldY = clampScrollY(scrollY);
		scrollX = x;
		scrollY = y;
		View parent = getParentView();
		if (parent != null) {
			parent.scrollTo(x > 0.0f ? Math.round(x) : 0, y > 0.0f ? Math.round(y) : 0);
		}
		if (panning) {
			if (cursor != null) {
				cursor.onViewSizeChanged(parent, clampScrollX(scrollX), clampScrollY(scrollY), oldX, oldY);
			}
			hostView.invalidate();
		}
	}

	public synchronized void zoomTo(float target, int duration) {
		zoomAnimator.zoomTo(target, duration);
	}
	
	/**
	 * The desktop is drawn translated by the margins, then offset by the gap between the parent's
	 * real scroll and the pan scroll, then scaled. A parent scroll of 300 against a scrollX of 280
	 * gives dx = 20. The cursor gets only that same offset, since its position is already in
	 * screen pixels. Each draw advances the zoom animation by one tick.
	 */
	public void drawViewport(Canvas c) {
		float dx = 0, dy = 0;
		c.save();
		c.translate(margins.left, margins.top);
		c.save();
		if (panning) {
			View parent = getParentView();
			if (parent != null) {
				dx = parent.getScrollX() - scrollX;
				dy = parent.getScrollY() - scrollY;
			} else {
				dx = -scrollX;
				dy = -scrollY;
			}
			if (dx != 0 || dy != 0) c.translate(dx, dy);
		}
		if (zoom != 1) c.scale(zoom, zoom);
		getDesktop().draw(c);
		c.restore();
		// shade the margins around the desktop
		if (margins.left != 0 || margins.top != 0 || margins.right != 0 || margins.bottom != 0) {
			Rect clip = c.getClipBounds();
			float desktopWidth = zoom * (float)deskWidth,
				desktopHeight = zoom * (float)deskHeight,
				viewWidth = desktopWidth + margins.right,
				viewHeight = desktopHeight + margins.bottom;
			// A non-empty clip widens the shaded area, so the shading reaches the clip's right and
			// bottom edges beyond the margins.
			if (!clip.isEmpty()) {
				if (viewWidth < clip.right) viewWidth = clip.right;
				if (viewHeight < clip.bottom) viewHeight = clip.bottom;
			}
			float edgeWidth = FloatMath.floor(desktopWidth), edgeHeight = FloatMath.floor(desktopHeight);
			Paint clr = new Paint();
			clr.setColor(0xC0000000);
			c.drawRect(-margins.left, -margins.top, dx, viewHeight, clr);
			c.drawRect(dx + edgeWidth, -margins.top, viewWidth, viewHeight, clr);
			c.drawRect(dx, -margins.top, dx + edgeWidth, dy, clr);
			c.drawRect(dx, dy + edgeHeight, dx + edgeWidth, viewHeight, clr);
		}
		c.restore();
		if (cursor != null) {
			if (dx == 0 && dy == 0) cursor.draw(c);
			else {
				c.save();
				c.translate(dx, dy);
				cursor.draw(c);
				c.restore();
			}
		}
		if (zoomAnimator.isAnimating()) zoomAnimator.tick();
	}
	
	/**
	 * True for 0 to 65535. A negative value shifts to -1 and gives false.
	 */
	public static boolean isShortValue(long value) {
		return value >> 16 == (long)0;
	}
	
	/**
	 * Walks the entries from the last to the first and skips indexes outside the table. A count
	 * larger than either array throws. Each top-level child with a dispatcher is then sent code
	 * 21, and the whole desktop is invalidated.
	 */
	public boolean updatePalette(int count, int[] entries, int[] values) {
		int index;
		while(--count >= 0) {
			index = entries[count];
			if (index >= 0 && index < palette.length) palette[index] = values[count];
		}
		if (desktop != null) {
			for (Iterator i = desktop.getChildren().iterator(); i.hasNext();) {
				Window2 wnd2 = (Window2)i.next();
				InputDispatcher dispatcher = wnd2.getManager();
				if (dispatcher != null) {
					InputMessage evt = new InputMessage(21);
					evt.target = wnd2;
					dispatcher.post(evt);
				}
			}
			desktop.invalidate(null, true);
		}
		return true;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < palette.length;
	}

	/**
	 * Out-of-range indexes read as 0 instead of throwing.
	 */
	public int getPaletteColor(int index) {
		return index < 0 || index >= palette.length ? 0 : palette[index];
	}
	
	public FrameTheme getPageSet() {
		return archive;
	}

	/**
	 * -1, or a type whose 0x70 bits are 0, plays the default beep; bits 4 to 6 choose the other
	 * tones. 0x50, 0x60 and 0x70 return false without sound. The generator is created on first use
	 * at volume 100 on the notification stream.
	 */
	public boolean playTone(int type) {
		int code;
		if (type == -1) code = ToneGenerator.TONE_PROP_BEEP;
		else switch (type & 0x70) {
		case 0:
			code = ToneGenerator.TONE_PROP_BEEP;
			break;
		case 0x10:
			code = ToneGenerator.TONE_PROP_NACK;
			break;
		case 0x20:
			code = ToneGenerator.TONE_PROP_PROMPT;
			break;
		case 0x30:
			code = ToneGenerator.TONE_PROP_ACK;
			break;
		case 0x40:
			code = ToneGenerator.TONE_PROP_PROMPT;
			break;
		default:
			return false;
		}
		if (beeper == null) beeper = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		beeper.startTone(code);
		return true;
	}
	
	/**
	 * The controller listens to the overlay only while a listener is set, and forwards onShown and
	 * onHidden to its start and stop.
	 */
	public void setListener(Playable listener) {
		if (this.listener != listener) {
			this.listener = listener;
			if (activeOverlay != null) activeOverlay.setListener(listener == null ? null : this);
		}
	}

	@Override
	public void onShown(BlinkingCaret overlay) {
		if (this.listener != null) this.listener.start();
	}

	@Override
	public void onHidden(BlinkingCaret overlay) {
		if (this.listener != null) this.listener.stop();
	}

	private Playable listener;

	@Override
	public void sendText(String text) {
		int length = text.length();
		if (length < 1) return;
		for (int i = 0; i < length; i++) {
			InputMessage evt = new InputMessage(0x286);
			evt.index = text.charAt(i);
			evt.extra = 1;
			postEvent(evt);
		}
	}

	/**
	 * An unchanged zoom only schedules a redraw while animating. Otherwise the cursor is rescaled
	 * about the margins to stay over the same desktop point, and the margins are recomputed.
	 * During a pinch the view then scrolls so pointerStart lands back under panStart. Example:
	 * anchor 0, pointerStart at desktop x 100, margin 0, new zoom 2 and panStart x 100 give 0 +
	 * 200 - 100 = 100.
	 */
	synchronized void setZoom(float zoom) {
		float scrollTop = 0.0f;
		if (zoom == this.zoom) {
			if (zoomAnimator.isAnimating()) hostView.postInvalidateDelayed(10L);
		} else {
			if (cursor != null) {
				float cursorX = (cursor.getX() - margins.left) / this.zoom * zoom + margins.left;
				float cursorY = (cursor.getY() - margins.top) / this.zoom * zoom + margins.top;
				this.zoom = zoom;
				updateCursorBounds();
				cursor.setPosition(cursorX, cursorY);
			} else {
				this.zoom = zoom;
			}
			layoutContent();
			// keep the content point under the pan start where it was
			if (panStart != null) {
				pointerBuffer.set(pointerStart);
				toScreenCoords(pointerBuffer);
				float newX = anchorX + pointerBuffer.x - panStart.x;
				float newY = anchorY + pointerBuffer.y - panStart.y;
				View parent = getParentView();
				float scrollLeft;
				if (newX < 0.0f) {
					scrollLeft = 0.0f;
				} else {
					// The upper limit is the scaled desktop plus both margins minus the parent's
					// width; a negative newX scrolls to 0.
					scrollLeft = deskWidth * zoom - parent.getWidth() + margins.left + margins.right;
					if (!(newX > scrollLeft)) scrollLeft = newX;
				}
				// A negative newY leaves scrollTop at 0; otherwise it is clamped the same way as
				// the X value.
				if (!(newY < 0.0f)) {
					scrollTop = deskHeight * zoom - parent.getHeight() + margins.top + margins.bottom;
					if (!(newY > scrollTop)) scrollTop = newY;
				}
				scrollTo(scrollLeft, scrollTop);
			}
			if (hostView != null) hostView.post(redrawTask);
		}
	}
	
	/**
	 * Releases the beeper, dismisses and forgets every dialog, and destroys the desktop;
	 * getDesktop builds a new one on the next call.
	 */
	public void release() {
		if (beeper != null) {
			beeper.release();
			beeper = null;
		}
		tickPending();
		pendingJobs.clear();
		if (desktop != null) {
			desktop.destroy();
			desktop = null;
		}
	}

	/**
	 * Schedules mousePositionUpdater with the value; resetKeys cancels it.
	 */
	private void setKeyState(int buttonState) {
		mousePositionUpdater.schedule(buttonState);
	}

	public synchronized float getZoomTarget() {
		return zoomAnimator.getZoom();
	}
	
	float getZoomLevel() {
		return zoom;
	}
	
	/**
	 * Returns the animator's initial zoom, which applyZoom sets from fitToParent's inset-adjusted
	 * fit.
	 */
	public synchronized float getMinZoom() {
		return zoomAnimator.getInitialZoom();
	}
	
	/**
	 * Returns the animator's target zoom, which setMinScale sets to the fit of the whole desktop.
	 */
	public synchronized float getMaxZoom() {
		return zoomAnimator.getTargetZoom();
	}

	public synchronized void setZoomLimit(float limit) {
		zoomAnimator.setMaxZoom(limit);
	}
	
	/**
	 * Only the outermost call refits, resets the animator, gives the cursor image 32512, centers
	 * it on the scaled desktop and clears mirroring. Every call increments the depth.
	 */
	public synchronized void suspendUpdates() {
		if (suspendCount == 0) {
			fitToParent();
			zoomAnimator.reset();
			if (cursor != null) {
				cursor.setOverlay(getCursorImage(32512));
				cursor.setPosition(this.zoom * deskWidth / 2.0f + margins.left, this.zoom * deskHeight / 2.0f + margins.top);
			}
			setMirrored(false);
		}
		++suspendCount;
	}
	
	/**
	 * When the depth drops to zero or below, mirroring is cleared and the hosting Activity is
	 * finished unless it is already finishing.
	 */
	public synchronized void resumeUpdates() {
		if (--suspendCount <= 0) {
			setMirrored(false);
			if (hostView != null) {
				Context ctx = hostView.getContext();
				if (ctx instanceof Activity && !((Activity)ctx).isFinishing()) ((Activity)ctx).finish();
			}
		}
	}
	
	public synchronized int getSuspendCount() {
		return suspendCount;
	}

	/**
	 * Reads flags from dragCursor, else the cursor, else 0. While flipping, bits 1 and 4 are each
	 * copied into the other, so 1 becomes 5. While mirrored they are swapped, so 1 becomes 4 and 5
	 * stays 5. This uses bits 1 and 4, while mirrorModifiers uses 1 and 2.
	 */
	public int getKeyFlags() {
		int modifiers = dragCursor != null ? dragCursor.getFlags() : (cursor != null ? cursor.getFlags() : 0);
		if (flipping) modifiers |= (modifiers & 0x01) << 2 | (modifiers >> 2 & 1);
		else if (mirrored) modifiers = (modifiers & ~(0x01 | 1 << 2)) | (modifiers >> 2 & 1) | ((modifiers & 1) << 2);
		return modifiers;
	}
	
	/**
	 * Without a cursor this decodes the default image through getCursorImage.
	 */
	public Cursor getCurrentCursor() {
		return cursor != null ? cursor.getOverlay() : getCursorImage(defaultCursorId);
	}

	public Window2 getModalWindow() {
		return this.modalWindow;
	}

	public boolean playFrequency(int frequency, int duration) {
		boolean played = false;
		// Only frequencies from 37 to 32767 with a positive duration are played. The player is
		// created on first use.
		if (frequency >= 37 && frequency <= 32767 && duration > 0) {
			if (tonePlayer == null) tonePlayer = new ToneGenerator2();
			tonePlayer.playTone(frequency, duration);
			played = true;
		}
		return played;
	}
	
	public int getDeskWidth() {
        return this.deskWidth;
    }

	public int getDeskHeight() {
		return this.deskHeight;
	}

	public Window2 getDesktop() {
		// Double-checked creation under the instance lock builds a TileInvalidator sized to the
		// current desktop, with a BackgroundRenderer handler.
		if (desktop == null) synchronized (this) {
			if (desktop != null) return desktop;
			else {
				desktop = new TileInvalidator(this, 0, "#32769", "desktop",
					0x10000000, 0, 0, deskWidth, deskHeight, null, null, null, null);
				desktop.setHandler(new BackgroundRenderer(this));
			}
		}
		return desktop;
	}

	public void setDesktopSize(int xNew, int yNew) {
		// Rejects sizes below 160x120 and unchanged sizes. When not suspended, the cursor is
		// placed at half the new size and the parent is scrolled to 0, 0. Margins and zoom are
		// recomputed when a view is attached, and existing children are moved with moveChildren.
		if (xNew < 160 || yNew < 120 || xNew == deskWidth && yNew == deskHeight) return;
		deskWidth = xNew;
		deskHeight = yNew;
		if (cursor != null) {
			updateCursorBounds();
			if (suspendCount <= 0) {
				cursor.setPosition((float)xNew / 2.0f, (float)yNew / 2.0f);
				android.view.View parent = getParentView();
				if (parent != null) parent.scrollTo(0, 0);
			}
		}
		if (hostView != null) {
			layoutContent();
			fitToParent();
			hostView.requestLayout();
		}
		if (desktop != null) desktop.moveChildren(xNew, yNew);
	}
	
	/**
	 * Sets the animator's initial zoom, which getMinZoom returns.
	 */
	public synchronized void applyZoom(float zoom) {
		zoomAnimator.setInitialZoom(zoom);
	}
	
	/**
	 * Limits the scroll to the scaled desktop width minus the parent width, plus the cursor's
	 * horizontal insets. Example: 1024 at zoom 2 in a 1280-wide parent gives 768, so 800 clamps to
	 * 768. Values at or below 0, or no parent, give 0. clampScrollY works the same way vertically.
	 */
	private int clampScrollX(float scrollX) {
		if (scrollX <= 0) return 0;
		android.view.View parent = getParentView();
		if (parent == null) return 0;
		int limit = Math.round(deskWidth * zoom) - parent.getWidth();
		if (cursor != null) {
			Rect rc = cursor.getContentRect();
			limit += rc.left + rc.right;
		}
		return scrollX >= limit ? limit : Math.round(scrollX);
	}
	
	private int clampScrollY(float scrollY) {
		if (scrollY <= 0) return 0;
		android.view.View parent = getParentView();
		if (parent == null) return 0;
		int limit = Math.round(deskHeight * zoom) - parent.getHeight();
		if (cursor != null) {
			Rect rc = cursor.getContentRect();
			limit += rc.top + rc.bottom;
		}
		return scrollY >= limit ? limit : Math.round(scrollY);
	}
	
	/**
	 * Returns the previously captured window in both branches; passing the same window changes
	 * nothing.
	 */
	public Window2 setCapturedWindow(Window2 window) {
		Window2 previous;
		if (window == capturedWindow) previous = capturedWindow;
		else {
			previous = capturedWindow;
			capturedWindow = window;
		}
		return previous;
	}

	public void clearCapturedWindow() {
		capturedWindow = null;
	}
    
	public Window2 getCapturedWindow() {
		return this.capturedWindow;
	}
	
	/**
	 * A null window clears the modal. A window with a dispatcher receives every queued message in
	 * order, retargeted to it, and the queue is emptied under its lock. Without a dispatcher the
	 * queue stays as it is.
	 */
	public void setModalWindow(Window2 modalWindow) {
		if ((this.modalWindow = modalWindow) != null) {
			InputDispatcher dispatcher = modalWindow.getManager();
			if (dispatcher != null) synchronized (pendingEvents) {
				InputMessage evt;
				if (!pendingEvents.isEmpty()) {
					for (Iterator i = pendingEvents.iterator(); i.hasNext();) {
						evt = (InputMessage)i.next();
						evt.target = modalWindow;
						dispatcher.post(evt);
					}
					pendingEvents.clear();
				}
			}
		}
	}

	/**
	 * Detaches the old cursor. The new one inherits the old image and screen position, or without
	 * an old cursor gets image 32512 centered on the scaled desktop. dragCursor is cleared if it
	 * was the old cursor. The new cursor is then bound, its hit rect is brought on screen
	 * immediately, and layout is redone because the insets may differ.
	 */
	public void setCursor(DragTarget cursor) {
		if (this.cursor != cursor) {
			if (this.cursor != null) {
				this.cursor.setView((View)null);
				this.cursor.setListener(null);
			}
			if (cursor != null) {
				if (this.cursor != null) {
					cursor.setOverlay(this.cursor.getOverlay());
					cursor.setPosition(this.cursor.getX(), this.cursor.getY());
				} else {
					cursor.setOverlay(getCursorImage(32512));
					cursor.setPosition(zoom * deskWidth / 2.0f + margins.left, zoom * deskHeight / 2.0f + margins.top);
				}
			}
			if (this.cursor == dragCursor) {
				dragCursor = null;
			}
			this.cursor = cursor;
			if (this.cursor != null) {
				updateCursorBounds();
				this.cursor.setView(hostView);
				this.cursor.setListener(this);
				if (hostView != null) {
					hostView.requestLayout();
					Rect rc = cursor.getHitRect();
					hostView.getParent().requestChildRectangleOnScreen(hostView, rc, true);
					cursor.refreshView();
				}
			}
			layoutContent();
			fitToParent();
			if (hostView != null) {
				hostView.requestLayout();
			}
		}
	}
	
	public void setCursorImage(Cursor cursorImage) {
		if (cursor != null) cursor.setOverlay(cursorImage);
	}
	
	/**
	 * Draws the overlay only during its own host's draw call.
	 */
	public void drawWindowOverlay(Window2 host, Canvas c) {
	    if (activeOverlay != null && host == activeOverlay.getHost()) activeOverlay.draw(c);
	}
	
	/**
	 * Clamps desktop coordinates to 0 through size minus 1, so x 2000 on a 1024-wide desktop
	 * becomes 1023, then maps to screen pixels.
	 */
	public void moveCursor(int x, int y) {
		if (cursor == null) return;
		if (x < 0) x = 0;
		else if (x >= deskWidth) x = deskWidth - 1;
		if (y < 0) y = 0;
		else if (y >= deskHeight) y = deskHeight - 1;
		cursor.setPosition(x * zoom + margins.left, y * zoom + margins.top);
	}

	/**
	 * The old handler is unbound from the view and listener, and the new one is bound to the
	 * current host view and this controller.
	 */
	public void setKeyHandler(KeyHandler sb) {
		if (keyHandler != sb) {
			if (keyHandler != null) {
				keyHandler.onViewChanged(null);
				keyHandler.setListener(null);
			}
			if ((keyHandler = sb) != null) {
				keyHandler.onViewChanged(hostView);
				keyHandler.setListener(this);
			}
		}
	}

	/**
	 * Dismisses every dialog but keeps them in the list; release clears the list afterwards.
	 */
	public void tickPending() {
		for (Iterator i = pendingJobs.iterator(); i.hasNext();) {
			((MessageDialog)i.next()).dismiss();
		}
	}

	/**
	 * Stored before dispatch so that the dialog can be shown again after a later attachView.
	 */
	public void showMessage(String message, String title) {
		MessageDialog ent = new MessageDialog();
		ent.message = message;
		ent.title = title;
		pendingJobs.add(ent);
		dispatchEntry(ent);
	}
	
	/**
	 * Starts the thread immediately only when defer is false and the parent already has positive
	 * size; otherwise it waits in deferredThreads.
	 */
	public synchronized void startOrDefer(Thread thread, boolean defer) {
		if (!defer) {
			android.view.View parent = getParentView();
			if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
				thread.start();
				return;
			}
		}
		deferredThreads.add(thread);
	}
	
	/**
	 * Includes the margins only when a cursor exists. For example ceil(0.9375 * 1024) = 960
	 * without one.
	 */
	public int getScaledWidth() {
		return cursor != null ? (int)FloatMath.ceil(zoom * (float)deskWidth + margins.left + margins.right) : (int)FloatMath.ceil(zoom * deskWidth);
	}

	public int getScaledHeight() {
		return cursor != null ? (int)FloatMath.ceil(zoom * (float)deskHeight + margins.top + margins.bottom) : (int)FloatMath.ceil(zoom * deskHeight);
	}
	
	/**
	 * Maps a desktop rectangle to screen pixels like mapRect, but rounds each edge to an int.
	 */
	public void toContentRect(Rect bounds) {
		bounds.left = Math.round(bounds.left * zoom + margins.left);
		bounds.top = Math.round(bounds.top * zoom + margins.top);
		bounds.right = Math.round(bounds.right * zoom + margins.left);
		bounds.bottom = Math.round(bounds.bottom * zoom + margins.top);
	}

	/**
	 * Copies the bounds into a rectangle it keeps, so later changes to the argument do not affect
	 * clipRect.
	 */
	public void setClipRect(Rect bounds) {
		if (bounds != null) {
			if (clipRect == null) clipRect = new Rect(bounds);
			else clipRect.set(bounds);
		} else {
			clipRect = null;
		}
	}

	public static Sprite createOverlay(Bitmap colors, Bitmap mask) {
		return new Sprite(colors, mask);
	}
	
	/**
	 * Records the time and mode before any early return, so onViewLayout can replay the request.
	 * The overlay bounds are converted to parent coordinates, grown on every side by the larger of
	 * width and height, mapped to screen pixels and requested on screen. A 2x16 caret grows to
	 * 34x48. Empty bounds are skipped.
	 */
	public void scrollToCursor(boolean animated) {
		lastScrollTime = SystemClock.uptimeMillis();
		lastScrollSmooth = animated;
		if (panning || activeOverlay == null) return;
		Rect rc = activeOverlay.getBounds();
		Window2 host = activeOverlay.getHost();
		if (host != null) host.toParentRect(rc);
		int width = rc.width(), height = rc.height();
		if (width > 0 && height > 0) {
			int radius = width > height ? width : height;
			rc.inset(-radius, -radius);
			toContentRect(rc);
			hostView.getParent().requestChildRectangleOnScreen(hostView, rc, animated);
		}
	}

	/**
	 * Drops the capture, modal state, overlay and double-click record that refer to the removed
	 * window.
	 */
	public void onWindowRemoved(Window2 wnd) {
		if (wnd != null) {
			if (wnd == getCapturedWindow()) clearCapturedWindow();
			if (wnd == getModalWindow()) setModalWindow(null);
			if (activeOverlay != null && activeOverlay.getHost() == wnd) clearDragOverlay();
			if (wnd == pressWindow) pressWindow = null;
		}
	}

	/**
	 * Without a view only the latest URL is kept, for attachView to open.
	 */
	public void openUrl(String url) {
		Intent i;
		if (hostView == null) pendingUrl = url;
		else {
			Context ctx = hostView.getContext();
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			ctx.startActivity(i);
		}
	}

	/**
	 * Forwards to the zoom animator's step method.
	 */
	public void zoomStep(boolean enabled, int delay) {
		zoomAnimator.step(enabled, delay);
	}

	/**
	 * Notifies the top-level windows only on a change, posting code 0x51 with the new mode in
	 * extra.
	 */
	public void setScrollMode(int scrollMode) {
		if (this.scrollMode != scrollMode) {
			this.scrollMode = scrollMode;
			if (desktop != null) {
				for (Iterator i = desktop.getChildren().iterator(); i.hasNext();) {
					Window2 wnd2 = (Window2)i.next();
					InputDispatcher dispatcher = wnd2.getManager();
					if (dispatcher != null) {
						InputMessage evt = new InputMessage(0x51);
						evt.target = wnd2;
						evt.extra = scrollMode;
						dispatcher.post(evt);
					}
				}
			}
		}
	}
	
	public int getScrollMode() {
		return scrollMode;
	}
	
}
