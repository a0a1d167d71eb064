package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * An interface for objects that return the {@code index}th buffer.
 * 
 */
public interface BufferProvider
{
	/**
	 * Returns the buffer with the given {@code index}.
	 * @param index identifier of a buffer.
	 * @return a byte buffer.
	 */
	public ByteBuffer getBuffer(int index);
}
