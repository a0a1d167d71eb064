/*
 * Carries the outcome of a lookup: launch options, a list of items or a single item, a point, two
 * flags, or an error.
 */
package com.lanronix;

import android.graphics.PointF;

import com.lanronix.apps.ResourceEntry;
import com.lanronix.core.LaunchOptions;

class LookupResult {
	public boolean autoKeyboard;
	public boolean mouseWheelEnabled;
	public LaunchOptions info;
	public ResourceEntry[] items;
	public ResourceEntry item;
	public PointF point;
	public Throwable error;
}
