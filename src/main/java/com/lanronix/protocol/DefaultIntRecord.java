/*
 * Concrete 8-byte IntRecord that stores the first int at offset 0 and the second at offset 4.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class DefaultIntRecord extends IntRecord
{
	public DefaultIntRecord()
	{
		super(8);
	}

	public DefaultIntRecord(ByteBuffer buffer)
	{
		super(buffer, 8);
	}

	@Override
	public void setFirst(int first)
	{
		writeInt(0, first);
	}

	@Override
	public void setSecond(int second)
	{
		writeInt(4, second);
	}
}
