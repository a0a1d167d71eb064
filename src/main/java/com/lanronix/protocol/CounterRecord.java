package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * A 24-byte record of six int fields.
 * 
 */
public class CounterRecord extends ByteStruct
{
/**
 * Creates a new instance associated with
 * a newly allocated zero-initialized byte buffer
 */
	public CounterRecord()
	{
		// The record spans 24 bytes: six ints at offsets 0, 4, 8, 12, 16 and 20.
		super(24);
	}

	/**
	 * Creates a new instance associated with
	 * the given byte buffer.
	 * @param buffer a byte buffer which is to be associated with this instance.
	 */
	public CounterRecord(ByteBuffer buffer)
	{
		super(buffer, 24);
	}

	/**
	 * Writes the desktop origin's x
	 * to the underlying buffer.
	 * @param originX the value to write.
	 */
	public void setOriginX(int originX)
	{
		// Each setter writes one int at its fixed offset.
		writeInt(0, originX);
	}

	/**
	 * Writes the desktop origin's y
	 * to the underlying buffer.
	 * @param originY the value to write.
	 */
	public void setOriginY(int originY)
	{
		writeInt(4, originY);
	}

	/**
	 * Writes the desktop's extent in x
	 * to the underlying buffer.
	 * @param extentX the value to write.
	 */
	public void setExtentX(int extentX)
	{
		writeInt(8, extentX);
	}

	/**
	 * Writes the desktop's extent in y
	 * to the underlying buffer.
	 * @param extentY the value to write.
	 */
	public void setExtentY(int extentY)
	{
		writeInt(12, extentY);
	}

	/**
	 * Writes the screen's resolution in x
	 * to the underlying buffer.
	 * @param resolutionX the value to write.
	 */
	public void setResolutionX(int resolutionX)
	{
		writeInt(16, resolutionX);
	}

	/**
	 * Writes the screen's resolution in y
	 * to the underlying buffer.
	 * @param resolutionY the value to write.
	 */
	public void setResolutionY(int resolutionY)
	{
		// Offset 20 is the last int; 20 + 4 fills the 24 bytes exactly.
		writeInt(20, resolutionY);
	}
}
