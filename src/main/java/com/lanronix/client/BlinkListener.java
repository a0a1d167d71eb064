/*
 * Callbacks a caret fires from show, and from hide or dispose.
 */
package com.lanronix.client;

public interface BlinkListener {
	
	void onShown(BlinkingCaret caret);
	void onHidden(BlinkingCaret caret);

}
