/*
 * Write-only view of a 20-byte record of ten consecutive shorts. setOption0 through setOption9
 * write offsets 0 to 18 in steps of two.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class OptionRecord extends ByteStruct
{
	public OptionRecord()
	{
		// The buffer starts zeroed, so any option never set stays 0.
		super(20);
	}

	public OptionRecord(ByteBuffer buffer)
	{
		super(buffer, 20);
	}

	public void setOption0(short option0)
	{
		writeShort(0, option0);
	}

	public void setOption1(short option1)
	{
		writeShort(2, option1);
	}

	public void setOption2(short option2)
	{
		writeShort(4, option2);
	}

	public void setOption3(short option3)
	{
		writeShort(6, option3);
	}

	public void setOption4(short option4)
	{
		writeShort(8, option4);
	}

	public void setOption5(short option5)
	{
		writeShort(10, option5);
	}

	public void setOption6(short option6)
	{
		writeShort(12, option6);
	}

	public void setOption7(short option7)
	{
		writeShort(14, option7);
	}

	public void setOption8(short option8)
	{
		writeShort(16, option8);
	}

	public void setOption9(short option9)
	{
		writeShort(18, option9);
	}
}
