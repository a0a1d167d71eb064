/*
 * Runs one application session per thread, while a static set tracks live sessions across threads.
 * The first session started while the set is empty applies its launch options to Main, then sizes
 * the desktop and picks a keyboard layout on the UI thread. Each session then waits for
 * UiDismissTask and loads its package, retrying while Main.showErrorAndWait returns true. The last
 * session to leave the set releases the wake lock.
 */
package com.lanronix;

import android.graphics.Point;

import com.lanronix.client.InputException;
import com.lanronix.client.ViewportController;
import com.lanronix.client.ZoomException;
import com.lanronix.core.AppVersionInfo;
import com.lanronix.core.LaunchOptions;
import com.lanronix.crypto.CryptoException;
import com.lanronix.guiclient.R;
import com.lanronix.protocol.Callback;
import com.lanronix.protocol.GteException;
import com.lanronix.protocol.Logger;
import com.lanronix.protocol.ProgressListener;
import com.lanronix.session.AppSession;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class SessionThread extends Thread {

	/**
	 * Set by setMain; run dereferences it, so it must be set before a thread starts.
	 */
	static Main mainActivity;

	private UiDismissTask uiTask = new UiDismissTask();
	private final LaunchOptions params;
	private Callback inputHandler;
	private ProgressListener outputHandler;
	private Logger events;

	SessionThread(LaunchOptions params, Callback inputHandler,
			ProgressListener outputHandler, Logger events) {
		this.params = params;
		this.inputHandler = inputHandler;
		this.outputHandler = outputHandler;
		this.events = events;
	}

	/**
	 * Turns a resolution string into a size. n1 to n4 pick the tracker's landscape, portrait,
	 * landscape scaled and portrait scaled sizes; any other string is parsed as WIDTHxHEIGHT, so
	 * "800x480" gives (800, 480). A bad n1 size falls back to the controller's desktop size, and
	 * any other bad or null string falls back to n1.
	 */
	private static Point parsePoint(String str) {
		DisplayLayoutManager tracker = DisplayLayoutManager.getInstance();
		if (tracker.getLandscapeLevel() == 0 && tracker.getPortraitLevel() == 0) {
			// экран ещё не измерен
			tracker.measureScreen(mainActivity);
		}
		Point retval;
		if ("n2".equals(str)) {
			retval = parsePoint(tracker.getPortraitSize());
		} else if ("n3".equals(str)) {
			retval = parsePoint(tracker.getLandscapeScaledSize());
		} else if ("n4".equals(str)) {
			retval = parsePoint(tracker.getPortraitScaledSize());
		} else {
			boolean checkLevel = "n1".equals(str);
			if (checkLevel) {
				str = tracker.getLandscapeSize();
			}
			try {
				int pos = str.indexOf('x');
				int deskWidth = Integer.valueOf(str.substring(0, pos));
				int deskHeight = Integer.valueOf(str.substring(pos + 1));
				if (deskWidth <= 0 || deskHeight <= 0) throw new IllegalArgumentException();
				retval = new Point(deskWidth, deskHeight);
				return retval;
			} catch (Exception ex) {
			}
			if (checkLevel) {
				ViewportController controller = ViewportController.getInstance();
				retval = new Point(controller.getDeskWidth(), controller.getDeskHeight());
			} else {
				retval = parsePoint("n1");
			}
		}
		return retval;
	}

	/**
	 * Holds each running AppSession, read back as AppVersionInfo, and serves as the lock for the
	 * set and for setMain's update.
	 */
	private static Set sessions = new HashSet();

	public static void setMain(Main main) {
		if (mainActivity == main) return;
		synchronized (sessions) {
			mainActivity = main;
			for (Iterator it = sessions.iterator(); it.hasNext(); ) {
				AppVersionInfo appInfo = (AppVersionInfo)it.next();
				appInfo.setContext(mainActivity);
			}
		}
	}

	static void broadcastBytes(byte[] ipv4) {
		synchronized (sessions) {
			for (Iterator it = sessions.iterator(); it.hasNext(); ) {
				AppVersionInfo appInfo = (AppVersionInfo)it.next();
				appInfo.handleData(ipv4);
			}
		}
	}

	@Override
	public void run() {
		AppSession appSession;
		boolean first;
		synchronized (sessions) {
			// first is decided in the same locked block that adds the session, so two threads
			// starting together cannot both see the set empty.
			if (first = sessions.isEmpty()) {
				mainActivity.setIdleTimeout(params.destroyTimeoutMinutes);
				mainActivity.setAutoKeyboard(params.showKeyboardAuto);
				if (params.preventStandby) mainActivity.acquireWakeLock();
			}
			appSession = new AppSession(mainActivity, params, inputHandler, outputHandler, events);
			sessions.add(appSession);
		}
		if (first) {
			Point size = parsePoint(params.resolution);
			int keyboardLayout = ViewportController.getLocaleId(mainActivity);
			int[] allowedLayouts = mainActivity.getResources().getIntArray(R.array.available_keyboard_layout_ids);
			boolean isAllowed = false;
			for (int id : allowedLayouts) {
				if (id == keyboardLayout) {
					isAllowed = true;
					break;
				}
			}
			// A locale id missing from the allowed resource array is replaced by 0x409.
			if (!isAllowed) keyboardLayout = 0x409;
			new ScreenSetupTask(size.x, size.y, keyboardLayout).runAndWait(mainActivity);
		}
		uiTask.runAndWait(mainActivity);
		boolean retry;
		do {
			retry = false;
			try {
				// A ZoomException ends the loop with no error dialog and no retry.
				appSession.loadPackageInfo();
			} catch (ZoomException zoom) {
			} catch (Throwable error) {
				final boolean darkroomError;
				if (error instanceof GteException) {
					int code = ((GteException) error).code;
					// GteException codes 53 and 52 are passed on as the darkroomError flag.
					darkroomError = code == 53 || code == 52;
				} else {
					darkroomError = false;
				}
				if (error instanceof GteException
						|| error instanceof CryptoException
						|| error instanceof InputException) {
					// при ошибке соединения пытаемся отправить запрос на отключение
					try {
						appSession.requestDisconnect(true);
					} catch (GteException e) {
					} catch (CryptoException e) {
					}
				}
				retry = Main.showErrorAndWait(mainActivity, error, darkroomError);
			}
		} while (retry);
		appSession.reset();
		ViewportController.getInstance().resumeUpdates();
		synchronized (sessions) {
			sessions.remove(appSession);
			if (sessions.isEmpty()) mainActivity.releaseWakeLock();
		}
	}

}
