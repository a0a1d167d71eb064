/*
 * Paints a window's background by filling its whole width and height with palette color 1, taken
 * from the shared ViewportController instance.
 */
package com.lanronix.client;

import android.graphics.Canvas;
import android.graphics.Paint;

class BackgroundRenderer extends CommandHandler {
	
	final ViewportController engine;

	
	BackgroundRenderer(ViewportController owner) {
            engine = owner;
        }
	
	@Override
	public void onPaint(Window2 host, Canvas canvas) {
		final Paint paint = new Paint();
		paint.setColor(ViewportController.instance.getPaletteColor(1));
		canvas.drawRect(0, 0, host.getWidth(), host.getHeight(), paint);
	}

}
