/*
 * Keeps one process-wide record of the usable screen size in landscape and in portrait, each
 * tagged with a confidence level so that a size is only replaced by one of a higher level.
 * measureScreen first restores sizes saved in default shared preferences, then measures the
 * current orientation from the window's visible frame and estimates the other one from the display
 * size. The action bar height comes off the height in portrait and off the width in landscape.
 * Each size is also kept as a scaled string, divided by the whole number of times 480 fits into
 * its height.
 */
package com.lanronix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.Window;

import com.lanronix.compat.PlatformCompat;
import com.lanronix.guiclient.R;

public class DisplayLayoutManager {

	/**
	 * Created on the first getInstance call and shared from then on.
	 */
	private static DisplayLayoutManager instance = null;
	/**
	 * Confidence level as listed in measureScreen; the setters ignore any level that is not higher
	 * than the current one.
	 */
	private int landscapeLevel = 0;
	/**
	 * Stored as "WxH", the same format that is saved in preferences.
	 */
	private String landscapeSize = null;
	private int portraitLevel = 0;
	private String portraitSize = null;
	/**
	 * Size divided by the integer scale from the setters; it equals the raw size whenever the
	 * height is under 960.
	 */
	private String landscapeScaledSize = null;
	private String portraitScaledSize = null;
	
	private DisplayLayoutManager() {
	}
	
	public static DisplayLayoutManager getInstance() {
		if (instance==null) {
			instance = new DisplayLayoutManager();
		}
		return instance;
	}
	
	/**
	 * Load saved screen size values.  We save them as preferences:
	 * screen_landscape="WxH"
	 * screen_portrait="WxH"
	 */
	private void loadSavedSizes(Context context) {
		// Only sides still below level 3 are loaded, so a restored value never overwrites a better
		// one.
		if (this.portraitLevel < 3 || this.landscapeLevel < 3) {
			// Load sizes of screen in portrait and landscape modes
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			if (this.landscapeLevel < 3) {
				String value = prefs.getString("screen_landscape", "");
				int separator = value.indexOf('x');
				int maxSeparator = value.length() - 1;
				// Requires at least one character on each side of the first 'x'; values such as
				// "1080x" or "x720" are skipped without parsing.
				if (separator >= 1 && separator < maxSeparator) {
					// Non-numeric parts raise NumberFormatException, which leaves that side's
					// level unchanged.
					try {
						int width = Integer.parseInt(value.substring(0, separator));
						int height = Integer.parseInt(value.substring(separator+1));
						this.setLandscapeSize(context, 3, width, height);
					} catch (NumberFormatException ex) {
					}
				}
			}
			
			if (this.portraitLevel < 3) {
				String value = prefs.getString("screen_portrait", "");
				int separator = value.indexOf('x');
				int maxSeparator = value.length() - 1;
				if (separator >= 1 && separator < maxSeparator) {
					try {
						int width = Integer.parseInt(value.substring(0, separator));
						int height = Integer.parseInt(value.substring(separator+1));
						this.setPortraitSize(context, 3, width, height);
					} catch (NumberFormatException ex) {
					}
				}
			}
		}
	}
	
	/**
	 * Store measured screen sizes
	 */
	private void saveSizes(Context context) {
		// Only levels above 3 are written, so sizes restored from preferences (level 3) or
		// measured (levels 1 and 2) are not saved back.
		if (this.landscapeLevel > 3 || this.portraitLevel > 3) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			if (this.landscapeLevel > 3) editor.putString("screen_landscape", this.landscapeSize);
			if (this.portraitLevel > 3) editor.putString("screen_portrait", this.portraitSize);
			editor.commit();
		}
	}
	
	/**
	 * Get display size separately for portrait and landscape mode
	 */
	public void measureScreen(Activity activity) {
		// Try to restore values
		if (this.landscapeLevel < 3 || this.portraitLevel < 3) this.loadSavedSizes(activity);

		Resources resources = activity.getResources();
		int orientation = resources.getConfiguration().orientation;
		// See what level of portrait/lanscape size calculations need to be done:
		// 0 - not measured yet
		// 1 - estimated from the display size
		// 2 - measured for current orientation
		// 3 - restored from saved preferences
		if (orientation == Configuration.ORIENTATION_LANDSCAPE ? this.landscapeLevel < 2 || this.portraitLevel < 1 : this.landscapeLevel < 1 || this.portraitLevel < 2) {
			// Measuring happens only when the current orientation is below level 2 or the other is
			// below level 1; for example, in landscape with landscape at 3 and portrait at 1,
			// nothing is measured.
			int menuHeight = resources.getDimensionPixelSize(R.dimen.customActionBarSize);

			// Visible area of the window; space for the ActionBar is deducted below
			Window window = activity.getWindow();
			Rect visibleRect = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(visibleRect);
			int visibleWidth = visibleRect.width();
			int visibleHeight = visibleRect.height();
			
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Calculate size in landscape mode considering menu bar height
				this.setLandscapeSize(activity, 2, visibleWidth - menuHeight, visibleHeight);
				// The portrait size can only be estimated from the display here, so it gets level
				// 1, with the action bar taken off its height.
				Point displaySize = PlatformCompat.getInstance().getDisplaySize(activity, Configuration.ORIENTATION_PORTRAIT);
				this.setPortraitSize(activity, 1, displaySize.x, displaySize.y - menuHeight);
			} else {
				// Calculate size in portrait mode considering menu bar height
				this.setPortraitSize(activity, 2, visibleWidth, visibleHeight - menuHeight);
				// The landscape estimate loses the action bar from its width, matching how the
				// landscape measurement above is made.
				Point displaySize = PlatformCompat.getInstance().getDisplaySize(activity, Configuration.ORIENTATION_LANDSCAPE);
				this.setLandscapeSize(activity, 1, displaySize.x-menuHeight, displaySize.y);
			}
		}
	}

	public void setLandscapeSize(Context context, int dimenlevel, int w, int h) {
		// An equal level is ignored, so a second level-2 measurement leaves the first one in
		// place.
		if (this.landscapeLevel < dimenlevel) {
			this.landscapeLevel = dimenlevel;
			this.landscapeSize = Integer.toString(w) + "x" + Integer.toString(h);
			// Example: w=1920, h=1080 gives scale 2 and scaled size 960x540; h=900 gives scale 1,
			// so the scaled size equals the raw one.
			int scale = (int)Math.floor(h/480.);
			if (scale <= 1) this.landscapeScaledSize = this.landscapeSize;
			else this.landscapeScaledSize = Integer.toString(w/scale) + "x" + Integer.toString(h/scale);
			// Only levels above 3 cause saving; lower levels stay in memory only.
			if (dimenlevel > 3) this.saveSizes(context);
		}
	}
	
	public int getLandscapeLevel() {
		return this.landscapeLevel;
	}
	
	public void setPortraitSize(Context context, int dimenlevel, int w, int h) {
		// Same rules as setLandscapeSize, applied to the portrait fields.
		if (this.portraitLevel < dimenlevel) {
			this.portraitLevel = dimenlevel;
			this.portraitSize = Integer.toString(w) + "x" + Integer.toString(h);
			int scale = (int)Math.floor(h/480.);
			if (scale <= 1) this.portraitScaledSize = this.portraitSize;
			else this.portraitScaledSize = Integer.toString(w/scale) + "x" + Integer.toString(h/scale);
			if (dimenlevel > 3) this.saveSizes(context);
		}
	}
	
	public int getPortraitLevel() {
		return this.portraitLevel;
	}
	
	public String getLandscapeSize() {
		return this.landscapeSize;
	}
	
	public String getPortraitSize() {
		return this.portraitSize;
	}
	
	public String getLandscapeScaledSize() {
		return this.landscapeScaledSize;
	}

	public String getPortraitScaledSize() {
		return this.portraitScaledSize;
	}
	
}
