/*
 * Abstract base for records with two int setters. Subclasses choose the size and where each int is
 * stored.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public abstract class IntRecord extends ByteStruct
{

	protected IntRecord(int size)
	{
		super(size);
	}

	protected IntRecord(ByteBuffer buffer, int size)
	{
		super(buffer, size);
	}

	public abstract void setFirst(int first);

	public abstract void setSecond(int second);
}
