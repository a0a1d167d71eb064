/*
 * Supplies display and locale values by calling Display.getRealMetrics and
 * Configuration.setLocale, both found by reflection when the class loads. Each falls back to the
 * superclass when the method is missing or throws. Raw height and width come from the real
 * metrics, which every call reads into the shared metrics field. getDisplaySize combines these raw
 * sizes with the window's visible frame to give the usable area for a requested orientation, and
 * estimates it when that orientation is not the current one.
 */
package com.lanronix.compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;

import java.lang.reflect.Method;
import java.util.Locale;

public class RealDisplayMetrics
	extends RawDisplaySize
{
	private static Method getRealMetricsMethod;
	private static Method setLocaleMethod;
	protected DisplayMetrics metrics = new DisplayMetrics();
	static
	{
		try
		{
			getRealMetricsMethod = Display.class.getMethod("getRealMetrics", DisplayMetrics.class);
		}
		catch (Exception e)
		{
			getRealMetricsMethod = null;
		}
		try
		{
			setLocaleMethod = Configuration.class.getMethod("setLocale", Locale.class);
		}
		catch (Exception e)
		{
			setLocaleMethod = null;
		}
	}
	
	RealDisplayMetrics()
	{
	}

	@Override
	public Point getDisplaySize(Activity activity, int orientation)
	{
		Point result;
		loadRealMetrics(activity, new DisplayMetrics());
		Window window = activity.getWindow();
		Rect rect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		Resources resources = activity.getResources();
		Configuration config = resources.getConfiguration();
		// When the requested orientation matches the current one, the visible frame's size is
		// returned as is; otherwise the frame is rotated and adjusted for system bars.
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE) == (config.orientation == Configuration.ORIENTATION_LANDSCAPE))
			result = new Point(rect.width(), rect.height());
		else
		{
			// the shorter side of the real display is at least 600dp
			boolean isTabletUI = (config.orientation == Configuration.ORIENTATION_LANDSCAPE ? getRawHeight(activity) : getRawWidth(activity)) * 160 / resources.getDisplayMetrics().densityDpi >= 600;
			// The shorter raw side is converted to dp as pixels × 160 / densityDpi, so 1200 px at
			// 320 dpi is 600 dp and counts as a tablet.
			if (isTabletUI)
			{
				// On a tablet, the height taken by bars moves to the other axis: a 2560×1100 frame
				// with a 1200 px raw height gives a difference of 100 and a result of 1200×2460.
				int heightDiff = getRawHeight(activity) - rect.height();
				result = new Point(rect.height() + heightDiff, rect.width() - heightDiff);
			}
			else
			{
				// On phones, the frame's top inset is taken as the status bar. Any gap between the
				// raw size and the frame's far edge is added back, less the platform navigation
				// bar dimension when that resource exists.
				int statusBar = rect.top;
				if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					int navGap = getRawWidth(activity) - rect.right;
					int navXSize;
					if (navGap > 0)
					{	
						final int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
						if (resourceId > 0)
							navXSize = resources.getDimensionPixelSize(resourceId);
						else
							navXSize = 0; 
					}
					else
						navXSize = 0;
					result = new Point(rect.height() + statusBar, rect.width() - statusBar + navGap - navXSize);
				}
				else
				{
					int navGap = getRawHeight(activity) - rect.bottom;
					int navYSize;
					if (navGap > 0)
					{
						final int resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
						if (resourceId > 0)
							navYSize = resources.getDimensionPixelSize(resourceId);
						else
							navYSize = 0; 
					}
					else
						navYSize = 0;
					result = new Point(navGap + (rect.height() + statusBar) - navYSize, rect.width() - statusBar);
				}
			}
		}
		return result;
	}
	
	/**
	 * Fills the given metrics from getRealMetrics when that method exists; any exception is
	 * ignored.
	 */
	protected void loadRealMetrics(Activity activity, DisplayMetrics metrics)
	{
		try
		{
			if (getRealMetricsMethod != null)
				getRealMetricsMethod.invoke(activity.getWindowManager().getDefaultDisplay(), metrics);
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void setLocale(Configuration configuration, Locale locale)
	{
		try
		{
			if (setLocaleMethod != null)
				setLocaleMethod.invoke(configuration, locale);
			else
				super.setLocale(configuration, locale);
		}
		catch (Exception e)
		{
			super.setLocale(configuration, locale);
		}
	}
	
	@Override
	public int getRawHeight(Activity activity)
	{
		int result;
		try
		{
			if (getRealMetricsMethod != null)
			{
				getRealMetricsMethod.invoke((activity.getWindowManager().getDefaultDisplay()), metrics);
				result = metrics.heightPixels;
			}	
			else
				result = super.getRawHeight(activity);
		}
		catch (Exception e)
		{
			result = super.getRawHeight(activity);
		}
		return result;
	}

	@Override
	public int getRawWidth(Activity activity)
	{
		int result;
		try
		{
			if (getRealMetricsMethod != null)
			{	
				getRealMetricsMethod.invoke((activity.getWindowManager().getDefaultDisplay()), metrics);
				result = metrics.widthPixels;
			}
			else
				result = super.getRawWidth(activity);
		}
		catch (Exception e)
		{
			result = super.getRawWidth(activity);
		}
		return result;
	}
}
