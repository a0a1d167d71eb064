package com.lanronix.protocol;

class DecodeThread extends java.lang.Thread {
	private boolean stopRequested;
	private Connection decoder;
	private Checksum request;
	
	public DecodeThread(Connection decoder, Checksum request) {
		if (decoder == null || request == null) throw new NullPointerException();
		this.decoder = decoder;
		this.request = request;
		this.stopRequested = false;
	}
	
	public void cancel() {
		stopRequested = true;
		interrupt();
	}
	
	@Override
	public void run() {
		try {
			while (!stopRequested && decoder.isConnected()) {
				Message2 message = decoder.nextMessage(request);

				if (!decoder.isConnected()) {
					break;
				} else if (message != null) {
					message = decoder.duplicate(message);
					decoder.queueMessage(message);
				}
			}
		} catch (Exception e) {
			decoder.setError(e);
		}
		
		decoder.reader = null;
		decoder = null;
		request = null;
	}
}
