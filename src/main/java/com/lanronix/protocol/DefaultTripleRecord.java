/*
 * Sixteen-byte TripleRecord that reads its three ints at offsets 4, 8 and 12, behind a short
 * version at offset 0.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class DefaultTripleRecord extends TripleRecord
{
	public DefaultTripleRecord()
	{
		super(16);
		setVersion((short)1);
	}

	public DefaultTripleRecord(ByteBuffer buffer)
	{
		// Unlike the no-argument form, wrapping a buffer leaves its version field as found.
		super(buffer, 16);
	}

	@Override
	public int getFirst()
	{
		return readInt(4);
	}

	protected void setVersion(short version)
	{
		writeShort(0, version);
	}

	@Override
	public int getSecond()
	{
		return readInt(8);
	}

	@Override
	public int getThird()
	{
		return readInt(12);
	}
}
