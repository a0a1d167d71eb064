package com.lanronix.protocol;

import java.nio.ByteBuffer;

/** This class defines a base for various structures.
 * 
 */
public abstract class AbstractRecord extends ByteStruct
{
	protected AbstractRecord(int size)
	{
		// All work is passed on to ByteStruct unchanged.
		super(size);
	}

	protected AbstractRecord(ByteBuffer buffer, int size)
	{
		super(buffer, size);
	}
}
