/*
 * Returns the first locale of the system's default LocaleList, reached through reflection that is
 * looked up once when the class loads. If that class or its methods are missing, the list is null,
 * or a call throws, getLocale falls back to the superclass's locale for the configuration.
 */
package com.lanronix.compat;

import android.content.res.Configuration;

import java.lang.reflect.Method;
import java.util.Locale;

public class LocaleListSupport
	extends RealDisplayMetrics
{
	private static Method getDefaultMethod;
	private static Method getMethod;
	static
	{
		try
		{
			Class<?> appTaskClass = Class.forName("android.os.LocaleList");
			getDefaultMethod = appTaskClass.getMethod("getDefault");
			getMethod = appTaskClass.getMethod("get", int.class);
		}
		catch (Exception e)
		{
			getMethod = null;
			getDefaultMethod = null;
		}
	}
	
	LocaleListSupport()
	{
	}

	@Override
	public Locale getLocale(Configuration configuration)
	{
		Locale result;
		try
		{
			if (getMethod != null)
			{
				Object localeList = getDefaultMethod.invoke(null);
				if (localeList != null)
					result = (Locale)getMethod.invoke(localeList, 0);
				else
					result = super.getLocale(configuration);
			}
			else
				result = super.getLocale(configuration);
		}
		catch (Exception e)
		{
			result = super.getLocale(configuration);
		}
		return result;
	}
}
