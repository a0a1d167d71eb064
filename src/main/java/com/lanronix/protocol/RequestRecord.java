/*
 * Write-only 20-byte record with a short opcode at 0, width and height ints at 4 and 8, shorts at
 * 12 and 14, and a packed int at 16.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class RequestRecord extends AbstractRecord
{
	public RequestRecord()
	{
		super(20);
	}

	public RequestRecord(ByteBuffer buffer)
	{
		super(buffer, 20);
	}

	public void setWidth(int width)
	{
		writeInt(4, width);
	}
	
	public void setOpcode(short opcode)
	{
		writeShort(0, opcode);
	}

	public void setHeight(int height)
	{
		writeInt(8, height);
	}

	public void setWidthMm(short widthMm)
	{
		writeShort(12, widthMm);
	}


	public void setHeightMm(short heightMm)
	{
		writeShort(14, heightMm);
	}

	public void setTrailer(int trailer)
	{
		// The value is byte-swapped, then shifted right 8. For example, 0x11AABBCC becomes
		// 0xCCBBAA11, then 0x00CCBBAA, so the top byte is dropped and the low three bytes are
		// stored reversed.
		writeInt(16, Integer.reverseBytes(trailer) >>> 8);
	}
}
