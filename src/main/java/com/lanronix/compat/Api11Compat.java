package com.lanronix.compat;

import android.app.Activity;

/**
 * Variant for API levels 11 and 12. The raw display size is the display size here; later
 * variants read the real one.
 */
class Api11Compat
	extends Api9Compat
{
	Api11Compat()
	{
	}

	public int getRawHeight(Activity activity)
	{
		return getDisplayHeight(activity);
	}

	public int getRawWidth(Activity activity)
	{
		return getDisplayWidth(activity);
	}
}
