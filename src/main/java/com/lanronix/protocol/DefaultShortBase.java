/*
 * Four-byte ShortBase that holds a short marker at offset 0 and the short value at offset 2.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class DefaultShortBase extends ShortBase
{
	public DefaultShortBase()
	{
		super(4);
		setMarker((short)1);
	}

	public DefaultShortBase(ByteBuffer buffer)
	{
		super(buffer, 4);
		// The marker 1 is written even into a caller's buffer, replacing what was there.
		setMarker((short)1);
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
