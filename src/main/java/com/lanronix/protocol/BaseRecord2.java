package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * Base of the input option records ({@link InputRecord} and its versions), the
 * record a {@link BaseSession} body carries as its sink.
 */
public abstract class BaseRecord2 extends ByteStruct
{
	protected BaseRecord2(int size)
	{
		super(size);
	}

	protected BaseRecord2(ByteBuffer buffer, int size)
	{
		super(buffer, size);
	}
}
