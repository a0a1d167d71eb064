/*
 * Callback that receives a view together with its left, top, right and bottom coordinates.
 */
package com.lanronix;

import android.view.View;

public interface ViewLayoutListener {
	public void onViewLayout(View view, int left, int top, int right, int bottom);
}
