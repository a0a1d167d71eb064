/*
 * Window that forwards redraws and region invalidations to the controller's host view. It converts
 * window coordinates to view coordinates with the controller's zoom and margins. A resize first
 * resets its own bounds to the new full size.
 */
package com.lanronix.client;

import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.util.FloatMath;

class TileInvalidator extends Window2 {
	
	final ViewportController engine;

        
	TileInvalidator(ViewportController owner, int id, String name, String title, int left, int top, int width, int height, int style, Window2 parent, LabelList labels, InputDispatcher dispatcher, Object tag) {
            super(id, name, title, left, top, width, height, style, parent, labels, dispatcher, tag);
                engine = owner;
        }
        
	@Override
	public void redraw() {
            // Invalidates the whole host view.
            ViewportController.instance.hostView.postInvalidate();
	}
	
	@Override
	public void moveChildren(int width, int height) {
		// Places this window at the origin with the new size before the base class moves the
		// children.
		setBounds(0, 0, width, height, true);
		super.moveChildren(width, height);
	}

	/* Maps the region to view coordinates; when zoomed in, each rectangle is
	 * widened by one pixel on every side. */
	@Override
	public void invalidateRegion(Region g) {
		// An empty region posts no invalidation.
		if (g.isEmpty()) return;
		if (g.isRect()) {
			Rect r = g.getBounds();
			// The extra pixel applies only when the zoom target exceeds 1. Example: r.left 10,
			// r.right 20, zoom 2, margins.left 5 gives floor(20+5-1)=24 and ceil(40+5+1)=46. Floor
			// and ceil keep fractional edges inside the invalidated area.
			float margin = (ViewportController.instance.getZoomTarget() > 1f) ? 1f : 0f;
			ViewportController.instance.hostView.postInvalidate(
					(int) FloatMath.floor(r.left * engine.zoom + engine.margins.left - margin),
					(int) FloatMath.floor(r.top * engine.zoom + engine.margins.top - margin),
					(int) FloatMath.ceil(r.right * engine.zoom + engine.margins.left + margin),
					(int) FloatMath.ceil(r.bottom * engine.zoom + engine.margins.top + margin));
		} else {
			// A non-rectangular region is split into its rectangles, and each is posted with the
			// same mapping.
			Rect r = new Rect();
			RegionIterator iterator = new RegionIterator(g);
			float margin = (ViewportController.instance.getZoomTarget() > 1f) ? 1f : 0f;
			while (iterator.next(r)) {
				ViewportController.instance.hostView.postInvalidate(
						(int) FloatMath.floor(r.left * engine.zoom + engine.margins.left - margin),
						(int) FloatMath.floor(r.top * engine.zoom + engine.margins.top - margin),
						(int) FloatMath.ceil(r.right * engine.zoom + engine.margins.left + margin),
						(int) FloatMath.ceil(r.bottom * engine.zoom + engine.margins.top + margin));
			}
		}
	}

}
