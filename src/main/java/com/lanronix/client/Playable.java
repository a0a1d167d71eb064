package com.lanronix.client;

/**
 * Something that can be started and stopped.
 */
public interface Playable {
	
	/**
	 * Begins playback.
	 */
	void start();
	/**
	 * Ends playback.
	 */
	void stop();

}
