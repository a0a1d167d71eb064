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
			while (!stopRequested && decoder.isOpen()) {
				Message2 message = decoder.receive(request);

				if (!decoder.isOpen()) {
					break;
				} else if (message != null) {
					message = decoder.process(message);
					decoder.deliver(message);
				}
			}
		} catch (Exception e) {
			decoder.onError(e);
		}
		
		decoder.thread = null;
		decoder = null;
		request = null;
	}
}
