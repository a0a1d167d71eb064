/*
 * Eight-byte ShortRecord with marker 1 written at 0 on construction, the short value at 2 and the
 * int value at 4.
 */
package com.lanronix.protocol;

public class DefaultShortRecord extends ShortRecord
{
	public DefaultShortRecord()
	{
		super(8);
		setMarker((short)1);
	}

	@Override
	public void setValue(int value)
	{
		writeInt(4, value);
	}

	@Override
	public void setShortValue(short shortValue)
	{
		writeShort(2, shortValue);
	}

	protected void setMarker(short marker)
	{
		writeShort(0, marker);
	}
}
