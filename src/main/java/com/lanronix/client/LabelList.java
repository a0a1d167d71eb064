package com.lanronix.client;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds Label items and lays them out either side by side as a band across the top of a window, or
 * stacked as a column when bound to other content. Window2 calls measure to learn the band's
 * height and draw to paint it; while a source is set the list is never in window mode.
 */
public class LabelList extends Element {
	private Window2 window;
	private List/*Label*/ items = new ArrayList();
	private Object source;
	private Label label;
	
	/**
	 * Window mode needs a window and no source, so a source always takes precedence.
	 */
	private boolean hasWindow() {return window!=null && source==null;}
	private boolean hasContent() {return label!=null || source!=null;}
	
	public Rect measure() {
		Rect rect;
		if (hasWindow()) {
			Paint paint = new Paint();
			rect = window.getGlobalRect();
			// Margins from the page set shrink the window's global rect on the left, top and
			// right; the bottom is recomputed below.
			Rect marginRect = ViewportController.getInstance().getPageSet().getBounds(window);
			rect.left+= marginRect.left;
			rect.top+= marginRect.top;
			rect.right-= marginRect.right;
			
			Rect itemRect = new Rect();
			int maxHeight = 0;
			for(Iterator it = items.iterator();it.hasNext();) {
				Label item = (Label)it.next();
				item.measure(itemRect, paint);
				
				// w holds the item height here; the band is as tall as the tallest label, plus one
				// row for the separator line that draw puts at bottom-1.
				int w = itemRect.height();
  				if (w>maxHeight) maxHeight = w;
			}
			
			rect.bottom = rect.top + maxHeight + 1;
		} //if hasWindow
		else if (hasContent()) {
			Paint paint = new Paint();
			// Column layout: heights add up and the width is the widest item, so two labels 20 and
			// 18 high give a bottom of 38.
			rect = new Rect(0, 0, 0, 0);
			Rect itemRect = new Rect();
			for(Iterator it = items.iterator();it.hasNext();) {
				Label item = (Label)it.next();
				item.measure(itemRect, paint);
				
				rect.bottom+= itemRect.height();
  				int w = itemRect.width();
  				if (w>rect.right) rect.right = w;
			}
  		} //if hasContent
		else rect = null;
		return rect;
	}
	
	void setWindow(Window2 window) {
		// Clearing label means content mode now depends only on source.
		label = null;
		this.window = window;
	}

	void draw(Canvas canvas) {
		if (hasWindow()) {
			ViewportController viewport = ViewportController.getInstance();
			canvas.drawColor(viewport.getPaletteColor(4));
			Paint paint = new Paint();
			Rect bounds = measure();
			paint.setColor(viewport.getPaletteColor(15));
			// The separator line runs along the band's last row, which measure reserved with its
			// +1.
			canvas.drawLine(bounds.left, bounds.bottom-1, bounds.right, bounds.bottom-1, paint);
			paint.setColor(viewport.getPaletteColor(7));
			paint.setAntiAlias(true);
			int startX = 0;
			for(Iterator it = items.iterator();it.hasNext();) {
				Label item = (Label)it.next();
				// Each item is measured at the origin, then shifted right by the widths of the
				// items before it, and clipped to its own cell so long text cannot spill into the
				// next one.
				item.measure(bounds, paint);
				bounds.offset(startX,0);
				
				canvas.save();
				if (canvas.clipRect(bounds)) item.draw(canvas,bounds,paint);
    			canvas.restore();
				
				startX+= bounds.width();
				
			}
		}
		else if (hasContent()) {
			
		}
	}
}
