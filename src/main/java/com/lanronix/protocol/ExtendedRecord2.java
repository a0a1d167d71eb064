package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * {@link InputRecord} with the shorts @46 and @48 (52 bytes with padding).
 */
public class ExtendedRecord2 extends InputRecord
{
	public static final int SIZE = 52;

	public ExtendedRecord2()
	{
		super(SIZE);
	}

	public ExtendedRecord2(ByteBuffer buffer)
	{
		super(buffer, SIZE);
	}

	protected ExtendedRecord2(int size)
	{
		super(size);
	}

	protected ExtendedRecord2(ByteBuffer buffer, int size)
	{
		super(buffer, size);
	}

	public void setField46(short value)
	{
		writeShort(46, value);
	}

	public void setField48(short value)
	{
		writeShort(48, value);
	}
}
