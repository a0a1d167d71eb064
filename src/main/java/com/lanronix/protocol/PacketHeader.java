package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class PacketHeader
extends AbstractStruct
{
	public PacketHeader()
	{
		super(8);
	}

	public PacketHeader(ByteBuffer buffer)
	{
		super(buffer, 8);
	}

	public short getWidth()
	{
		return readShort(0);
	}

	public short getHeight()
	{
		return readShort(2);
	}

	// byte-swaps the value at offset 4, keeps its 24 bits and sets the top byte to 0xFF
	public int getColor()
	{
		// Example: stored bytes 01 02 03 04 with reverseBytes give 0x04030201, and >>>8 gives
		// 0x040302, so the result is 0xFF040302.
		return 0xFF000000 | (0x00FFFFFF & (Integer.reverseBytes(readInt(4)) >>> 8));
	}
}
