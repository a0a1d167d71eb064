/*
 * Abstract base for records with one short setter. Subclasses fix the size and the offset.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public abstract class ShortBase extends ByteStruct
{

	protected ShortBase(int size)
	{
		super(size);
	}

	protected ShortBase(ByteBuffer buffer, int size)
	{
		super(buffer, size);
	}

	public abstract void setShortValue(short shortValue);
}
