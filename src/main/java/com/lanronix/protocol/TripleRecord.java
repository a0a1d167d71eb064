/*
 * Abstract base for records with three int getters. Each subclass decides the size and the offsets
 * read.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public abstract class TripleRecord extends ByteStruct
{

	protected TripleRecord(int size)
	{
		super(size);
	}

	protected TripleRecord(ByteBuffer buffer, int size)
	{
		super(buffer, size);
	}

	public abstract int getFirst();
	public abstract int getSecond();
	public abstract int getThird();
}
