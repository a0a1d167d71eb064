/*
 * Extends the platform keyboard view so that each change into or out of VISIBLE clears the
 * modifiers of a ModifierKeyHandler listener, and skips drawing while the view has no width or
 * height.
 */
package com.lanronix.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.View;

public class CustomKeyboardView extends KeyboardView
{
	public CustomKeyboardView(Context context, AttributeSet attrSet)
	{
		super(context,attrSet);
	}
	
	public void onVisibilityChanged()
	{
		KeyboardView.OnKeyboardActionListener handler
			= getOnKeyboardActionListener();
		if (handler instanceof ModifierKeyHandler)
			((ModifierKeyHandler)handler).resetModifiers();
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		// Draw only when the view has a non-zero size
		if (getWidth() > 0  &&  getHeight() > 0)
			super.onDraw(canvas);
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		boolean isVisibleNow = (getVisibility() == View.VISIBLE);
		boolean canBeVisible = (visibility == View.VISIBLE);
		// XOR is true only when visibility crosses VISIBLE; GONE to INVISIBLE notifies nothing.
		boolean needToNotify = isVisibleNow ^ canBeVisible;
		
		super.setVisibility(visibility);
		
		if (needToNotify)
			onVisibilityChanged();
	}
}
