package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class InfoRecord extends ByteStruct
{
	public InfoRecord()
	{
		super(20);
	}

	public InfoRecord(ByteBuffer buffer)
	{
		super(buffer, 20);
	}

	public int getVersion()
	{
		// The version is byte-swapped on both read and write, so the two round-trip.
		return Integer.reverseBytes(readInt(0));
	}

	public void setVersion(int version)
	{
		writeInt(0, Integer.reverseBytes(version));
	}

	public void setShortA(short value0)
	{
		writeShort(4, value0);
	}
	
	public short getShortB()
	{
		return readShort(6);
	}

	public short getShortC()
	{
		return readShort(8);
	}

	public short getShortD()
	{
		return readShort(10);
	}
	
	public byte[] getAddress()
	{
		final byte[] b = new byte[4];
		// The copy reads the backing array directly at offset 12, relative to its arrayOffset, and
		// returns a fresh 4-byte array.
		System.arraycopy(getBuffer().array(), getBuffer().arrayOffset() + 12, b, 0, 4);
		return b;
	}
	
	public int getTrailer()
	{
		return readInt(16);
	}
}
