/*
 * Runnable that asks the controller's host view for a new layout. It does nothing while hostView
 * is null.
 */
package com.lanronix.client;

class LayoutRequester implements Runnable {

	final ViewportController engine;
        
        
	LayoutRequester(ViewportController owner) {
            engine = owner;
        }
        
	@Override
	public void run() {
		if (engine.hostView != null) {
                    engine.hostView.requestLayout();
                }
	}

}
