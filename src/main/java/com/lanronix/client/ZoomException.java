package com.lanronix.client;

/**
 * Runtime exception carrying an error code.
 */
public class ZoomException extends RuntimeException {
	/**
	 * The error code given when the exception is created.
	 */
	public final int code;
	
	/**
	 * Carries no message, only the code.
	 */
	public ZoomException(int exceptionCode) {
		this.code = exceptionCode;
	}
}
