package com.lanronix.protocol;

import com.lanronix.client.HeaderReader;

/**
 * The pixel format of the desktop as sent by the server (message 28): the
 * header that image surfaces are configured from.
 */
public class StateHolder {
	/** Header of the pixel format, null until the server has sent one. */
	public HeaderReader target;
	/** Source type given to the surfaces configured from this state. */
	public int primaryIndex;
	/** Data size of the message that carried the header. */
	public int size;
	/** Offset field of the message that carried the header. */
	public int offset;

	public StateHolder() {
		reset();
	}

	public void reset() {
		clearTarget();
		primaryIndex = 0;
		size = 0;
		offset = 0;
	}

	public void clearTarget() {
		target = null;
	}
}
