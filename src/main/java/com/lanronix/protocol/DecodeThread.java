/*
 * Background reader that pulls messages off the connection, checking them with the given Checksum,
 * and queues a duplicate of each non-null one until it is cancelled or disconnected. Any exception
 * ends the loop and is passed to setError, and on exit it clears connection.reader.
 */
package com.lanronix.protocol;

class DecodeThread extends java.lang.Thread {
	private boolean stopRequested;
	private Connection connection;
	private Checksum checksum;
	
	public DecodeThread(Connection connection, Checksum checksum) {
		if (connection == null || checksum == null) throw new NullPointerException();
		this.connection = connection;
		this.checksum = checksum;
		this.stopRequested = false;
	}
	
	public void cancel() {
		stopRequested = true;
		// The flag is checked only between messages, so the thread is interrupted as well.
		interrupt();
	}
	
	@Override
	public void run() {
		try {
			while (!stopRequested && connection.isConnected()) {
				Message2 message = connection.nextMessage(checksum);

				if (!connection.isConnected()) {
					break;
				} else if (message != null) {
					message = connection.duplicate(message);
					connection.queueMessage(message);
				}
			}
		} catch (Exception e) {
			connection.setError(e);
		}
		
		connection.reader = null;
		connection = null;
		checksum = null;
	}
}
