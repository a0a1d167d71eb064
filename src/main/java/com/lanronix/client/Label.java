/*
 * Draws one line of text centred in a rectangle and can underline a single character of it;
 * measure reports the size the text needs.
 */
package com.lanronix.client;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Label {
	private String text;
	private int underlineIndex;
	
	/**
	 * Centres the text in bounds and, when underlineIndex is zero or more, underlines only that
	 * character by drawing underlined spaces clipped to the character's width.
	 */
	public void draw(Canvas canvas, Rect bounds,Paint paint) {
		if (text!=null) {
			// Text wider than bounds is pinned to the left edge instead of starting outside it.
			float textX = (bounds.left+bounds.right-paint.measureText(text))/2;
			if (textX<bounds.left) textX = bounds.left;
			
			// ascent is negative, so this puts the middle of the glyph box at the middle of
			// bounds.
			float textY = bounds.top+(bounds.height()-paint.ascent()-paint.descent())/2;
	    	canvas.drawText(text, textX, textY, paint);
	    	
	    	if (underlineIndex==0) {
	    		paint.setUnderlineText(true);
	    		canvas.save();
	    		canvas.clipRect(textX, bounds.top, textX+paint.measureText(text,0,1), bounds.bottom);
	    		canvas.drawText("      ", textX, textY, paint);
	    		canvas.restore();
	    		// The underline flag is reset because the caller's paint is reused for later text.
	    		paint.setUnderlineText(false);
	    	} 
	    	else if (underlineIndex>0) {	    		
	    		// Prefix widths with and without the character give its right (x1) and left (x2)
	    		// edge; for "File" with index 1, x2 is the width of "F" and x1 that of "Fi".
	    		float x1 = paint.measureText(text, 0, underlineIndex+1);
	    		float x2 = paint.measureText(text, 0, underlineIndex);
	    		
	    		paint.setUnderlineText(true);
	    		canvas.save();
	    		canvas.clipRect(textX+x2, bounds.top, textX+x1, bounds.bottom);
	    		canvas.drawText("      ", textX+x2, textY, paint);
	    		canvas.restore();
	    		paint.setUnderlineText(false);
	    	}
    	}
	}
	
	public void measure(Rect bounds,Paint paint) {
		// The size starts at the origin: height is the font spacing rounded up, and width is the
		// text plus two widths of "c" as padding, or zero for null or empty text.
		bounds.top = bounds.left = 0;
    	bounds.bottom = (int)Math.ceil(paint.getFontSpacing());		
	
    	float cWidth = paint.measureText("c");
    	if (text!=null && text.length()>0) bounds.right = (int)Math.ceil(cWidth*2+paint.measureText(text));
    	else bounds.right = 0;
	}
}
