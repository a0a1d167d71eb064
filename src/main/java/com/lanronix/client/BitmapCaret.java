/*
 * Blinking caret drawn from its own immutable copy of a bitmap, combined with the screen by XOR;
 * dispose recycles that copy, so draw must not be called after it.
 */
package com.lanronix.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelXorXfermode;

class BitmapCaret extends BlinkingCaret {

	private Bitmap bitmap;
	private static Paint xorPaint = new Paint();
	static { xorPaint.setXfermode(new PixelXorXfermode(Color.BLACK)); }
	
	BitmapCaret(Bitmap bitmap, Window2 host) {
		super(bitmap.getWidth(), bitmap.getHeight(), host);
		// getConfig can be null, in which case the copy is made as ARGB_8888.
		Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
		this.bitmap = bitmap.copy(config, false);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(visible)
			canvas.drawBitmap(bitmap, left, top, xorPaint);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		bitmap.recycle();
	}

}
