package com.lanronix.keyboard;

import android.content.Context;
import android.util.AttributeSet;

public class CustomKeyboardViewV4 extends CustomKeyboardView
{
	public CustomKeyboardViewV4(Context context, AttributeSet attrSet)
	{
		super(context,attrSet);
	}
	
	/**
	 * This redraws a single key, so layout code may call it before the view has been measured.
	 */
	public void invalidateKey(int keyIndex)
	{
		// Invalidate only when the view has a non-zero size
		if (getWidth() > 0  &&  getHeight() > 0)
			super.invalidateKey(keyIndex);
	}

}
