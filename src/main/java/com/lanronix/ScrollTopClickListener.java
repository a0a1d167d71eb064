/*
 * Toggles the controller zoom between its maximum and minimum over 500 and scrolls Main's layout
 * to 0,0, all inside one beginPan/endPan pair.
 */
package com.lanronix;

import android.view.View;

import com.lanronix.client.ViewportController;

class ScrollTopClickListener implements View.OnClickListener {

	final Main main;
	
	ScrollTopClickListener(Main main) {
		this.main = main;
	}
	
	@Override
	public void onClick(View view) {
		ViewportController controller = ViewportController.getInstance();
		float maxZoom = controller.getMaxZoom();
		controller.beginPan();
		float newZoom;
		float zoomTarget = controller.getZoomTarget();
		// The float compare is exact, so only a target equal to the maximum zooms out.
		if (zoomTarget == maxZoom) {
			newZoom = controller.getMinZoom();
		} else {
			newZoom = maxZoom;
		}
		controller.zoomTo(newZoom, 500);
		if (main.scrollingLayout != null) main.scrollingLayout.scrollTo(0, 0);
		controller.endPan();
	}

}
