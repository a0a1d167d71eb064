/*
 * Draws an optional icon stretched to the drawable bounds, then overlays a text label. A label
 * with an underscore after its first character is split into a left-aligned main label and a
 * smaller right-aligned sub-label; otherwise the whole text is centred. Each text is drawn twice,
 * first as a black stroke and then as a light gray fill, which gives outlined lettering. The size
 * comes from the icon, or is 32 pixels each way without one, and text sizes are in scaled pixels
 * from the display metrics of the given resources.
 */
package com.lanronix;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

class LabeledIconDrawable extends Drawable {
	
	private final Drawable icon;
	private final String label;
	private final String subLabel;

    private final DisplayMetrics metrics;
	
	private int alpha = 255;
	private ColorFilter colorFilter = null;
	
	public LabeledIconDrawable(Resources res, Drawable icon, String labelText) {
		this.icon = icon;
        // Null resources fall back to the system resources, so metrics always has a source.
        res = res != null ? res : Resources.getSystem();
        metrics = res.getDisplayMetrics();
        // idx > 0 leaves a leading underscore unsplit: "App_2" gives "App" and "2", but "_x" stays
        // one label.
        int idx = labelText.indexOf('_');
        if(idx > 0) {
            label = labelText.substring(0, idx);
            subLabel = labelText.substring(idx+1);
        } else {
            label = labelText;
            subLabel = null;
        }
	}

	@Override
	public void draw (Canvas canvas) {
		if(icon != null) {
			icon.setBounds(getBounds());
			icon.draw(canvas);
		}
		
		// Text is placed from the intrinsic size, while the icon fills the bounds.
		int width = getIntrinsicWidth();
		int height = getIntrinsicHeight();
	
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColorFilter(colorFilter);
		p.setAlpha(alpha);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 3, metrics));
        p.setColor(Color.BLACK);
		
		if(subLabel == null) {
            p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, metrics));
			// Ascent is negative, so this puts the baseline so the text is centred vertically:
			// with height 48, ascent -15 and descent 4 it gives (48+15-4)/2 = 29.5, rounded to 30.
			float textTopY = (height - p.ascent() - p.descent()) / 2.0f;
	        p.setTextAlign(Paint.Align.CENTER);
	        canvas.drawText(label, width/2, Math.round(textTopY), p);

            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.LTGRAY);
            canvas.drawText(label, width/2, Math.round(textTopY), p);
		} else {
            p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, metrics));
            float textTopY = (height - p.ascent() - p.descent()) / 2.0f;

	        p.setTextAlign(Paint.Align.LEFT);
	        canvas.drawText(label, 0, Math.round(textTopY), p);

            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.LTGRAY);
            canvas.drawText(label, 0, Math.round(textTopY), p);

            // The sub-label shares the main label's baseline and is right-aligned at the right
            // edge.
            p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, metrics));
	        p.setTextAlign(Paint.Align.RIGHT);

            p.setStyle(Paint.Style.STROKE);
            // BLACK is 0xFF000000, so the mask keeps only the top alpha bit, giving a
            // half-transparent black outline.
            p.setColor(Color.BLACK & 0x80000000);
          	canvas.drawText(subLabel, width, Math.round(textTopY), p);

            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.LTGRAY);
            canvas.drawText(subLabel, width, Math.round(textTopY), p);            
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return icon != null ? icon.getIntrinsicHeight() : 32;
	}

	@Override
	public int getIntrinsicWidth() {
		return icon != null ? icon.getIntrinsicWidth() : 32;
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		this.colorFilter = cf;
	}

}
