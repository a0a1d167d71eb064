package com.lanronix.protocol;

import java.nio.ByteBuffer;

/** This class defines a base for various structures.
 * 
 */
public abstract class AbstractStruct extends ByteStruct
{
	protected AbstractStruct(int size)
	{
		// All work is passed on to ByteStruct unchanged.
		super(size);
	}

	protected AbstractStruct(ByteBuffer buffer, int size)
	{
		super(buffer, size);
	}
}
