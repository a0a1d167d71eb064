package com.lanronix.protocol;

/**
 * An exception which carries an integer error code along with its message.
 * 
 */
public final class ProtocolException
extends Exception
{
	/**
	 * Application specific error code
	 */
	public final int code;
	
/**
 * Creates a new instance associated with a {@code code}.
 * @param code error code.
 */
	public ProtocolException(int code)
	{
		// The message stays null when only a code is given.
		this.code = code;
	}

	/**
	 * Creates a new instance associated with a {@code code}
	 * and its {@code message}.
	 * @param code error code.
	 * @param message human-readable message which explains the reason of error.
	 */
	public ProtocolException(int code, String message)
	{
		// The message passes to Exception, so getMessage returns it.
		super(message);
		this.code = code;	
	}
}
