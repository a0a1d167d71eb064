/*
 * Write-only view of a 24-byte record of six consecutive ints. setFirst through setSixth write
 * offsets 0 to 20 in steps of four.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class BodyRecord extends ByteStruct
{
	public BodyRecord()
	{
		// This form owns a fresh 24-byte buffer. The other constructor shares the caller's buffer.
		super(24);
	}

	public BodyRecord(ByteBuffer buffer)
	{
		super(buffer, 24);
	}

	public void setFirst(int first)
	{
		writeInt(0, first);
	}

	public void setSecond(int second)
	{
		writeInt(4, second);
	}

	public void setThird(int third)
	{
		writeInt(8, third);
	}

	public void setFourth(int fourth)
	{
		writeInt(12, fourth);
	}

	public void setFifth(int fifth)
	{
		writeInt(16, fifth);
	}

	public void setSixth(int sixth)
	{
		writeInt(20, sixth);
	}
}
