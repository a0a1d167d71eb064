package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * {@link ExtendedRecord2} with the shorts @50..@54 and the int @56 (60 bytes).
 */
public class FullRecord extends ExtendedRecord2
{
	public static final int SIZE = 60;

	public FullRecord()
	{
		super(SIZE);
	}

	public FullRecord(ByteBuffer buffer)
	{
		super(buffer, SIZE);
	}

	public void setField50(short value)
	{
		writeShort(50, value);
	}

	public void setField52(short value)
	{
		writeShort(52, value);
	}

	public void setField54(short value)
	{
		writeShort(54, value);
	}

	public void setField56(int value)
	{
		writeInt(56, value);
	}
}
