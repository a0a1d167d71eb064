/*
 * Caret that fills its rectangle with black through an XOR transfer mode while visible, and draws
 * nothing in its hidden phase.
 */
package com.lanronix.client;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelXorXfermode;

class SolidCaret extends BlinkingCaret {

	private static Paint solidPaint = new Paint();
	static {
		solidPaint.setColor(Color.BLACK); 
		solidPaint.setXfermode(new PixelXorXfermode(Color.WHITE));
	}
	
	SolidCaret(int width, int height, Window2 host) {
		super(width, height, host);
	}
	
	@Override
	public void draw(Canvas c) {
		if(visible)
			c.drawRect(left, top, left+width, top+height, solidPaint);
	}

}
