package com.lanronix.protocol;

/**
 * A pair of host name and port.
 * 
 */
public final class HostPort
{
	/**
	 * Both fields are public, mutable and unset until a caller assigns them.
	 */
	public String host = null;
	public int port = 0;
}
