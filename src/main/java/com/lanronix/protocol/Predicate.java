package com.lanronix.protocol;

/**
 * A simple test on a {@link Message2}.
 * 
 */
public interface Predicate
{
	/**
	 * It returns true when the message matches.
	 */
	public boolean test(Message2 message);
}
