package com.lanronix;

import android.view.View;

/**
 * Get notified when the size of a view has changed.
 */
public interface ViewSizeListener {

	/**
	 * Receives the new bounds of the view as min and max coordinates.
	 */
	public void onViewSizeChanged(View view, int minx, int miny, int maxx, int maxy);
	
}
