/*
 * Reports the raw display height and width by calling Display's getRawHeight and getRawWidth
 * through reflection on the activity's default display. Each method is looked up once when the
 * class loads and left null if it is absent. Each getter falls back to the superclass's value when
 * its check fails or the reflective call throws.
 */
package com.lanronix.compat;

import android.app.Activity;
import android.view.Display;

import java.lang.reflect.Method;

public class RawDisplaySize
	extends Api11Compat
{
	private static Method getRawHeightMethod;
	private static Method getRawWidthMethod;
	/**
	 * Each lookup has its own try block, so a missing height method does not stop the width method
	 * from being found.
	 */
	static
	{
		try
		{
			getRawHeightMethod = Display.class.getMethod("getRawHeight");
		}
		catch (Exception e)
		{
			getRawHeightMethod = null;
		}
		try
		{
			getRawWidthMethod = Display.class.getMethod("getRawWidth");
		}
		catch (Exception e)
		{
			getRawWidthMethod = null;
		}
	}
	
	RawDisplaySize()
	{
	}

	@Override
	public int getRawHeight(Activity activity)
	{
		int result;
		try
		{
			if (getRawHeightMethod != null)
				result = (Integer)getRawHeightMethod.invoke((activity.getWindowManager().getDefaultDisplay()));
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
			if (getRawHeightMethod != null)
				result = (Integer)getRawWidthMethod.invoke((activity.getWindowManager().getDefaultDisplay()));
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
