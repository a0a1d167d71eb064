/*
 * Caret whose rectangle is filled with a repeating two-by-two black and white pattern, combined
 * with the screen by XOR while visible.
 */
package com.lanronix.client;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelXorXfermode;
import android.graphics.Shader.TileMode;

class PatternCaret extends BlinkingCaret {

	private static Paint patternPaint = new Paint();
	static {
		// Four opaque ARGB pixels in row order, tiled in both directions by the shader so the fill
		// alternates pixel by pixel.
		int[] pattern = new int[]{0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000};
		patternPaint.setShader(new BitmapShader(Bitmap.createBitmap(pattern, 2, 2, Config.ARGB_8888), TileMode.REPEAT, TileMode.REPEAT));
		patternPaint.setXfermode(new PixelXorXfermode(Color.WHITE)); 
	}
	
	PatternCaret(int width, int height, Window2 host) {
		super(width, height, host);
	}
	
	@Override
	public void draw(Canvas c) {
		if(visible)
			c.drawRect(left, top, left + width, top + height, patternPaint);
	}
	
}
