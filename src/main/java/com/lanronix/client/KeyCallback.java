/*
 * Receives key events as virtual key plus scan code with modifier flags, or plain text.
 */
package com.lanronix.client;

public interface KeyCallback {
	void sendKey(int key, int scanCode, boolean extended, boolean alt, boolean control);
	void sendKeyWithRepeat(int key, int scanCode, int repeat, boolean extended, boolean alt, boolean control);
	void sendText(String text);
}
