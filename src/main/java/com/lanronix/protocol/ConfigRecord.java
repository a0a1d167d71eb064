/*
 * Mostly write-only view of a 24-byte record: ints at 0, 4 and 20, shorts at 8 and 12, and four
 * address bytes at 16–19.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class ConfigRecord extends ByteStruct
{
	public ConfigRecord()
	{
		super(24);
	}

	public ConfigRecord(ByteBuffer buffer)
	{
		super(buffer, 24);
	}

	public short getFlags()
	{
		return readShort(12);
	}

	public void setId(int id)
	{
		// The id is byte-swapped before writing, so it is stored in the opposite order to the
		// other ints.
		writeInt(0, Integer.reverseBytes(id));
	}

	public void setShortA(short value0)
	{
		writeShort(8, value0);
	}

	public void setAddress(byte[] address)
	{
		// Only address[0..3] are copied. A shorter array throws ArrayIndexOutOfBoundsException.
		for(int i = 0; i < 4; i++)
			writeByte(16 + i, address[i]);
	}

	public void setLength(int length)
	{
		writeInt(4, length);
	}

	public void setShortB(short shortB)
	{
		writeShort(12, shortB);
	}

	public void setTrailer(int i)
	{
		writeInt(20, i);
	}
}
