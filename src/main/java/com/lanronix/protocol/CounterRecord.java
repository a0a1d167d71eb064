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
	 * Writes the {@code type} field
	 * of the underlying buffer.
	 * @param type the value to write.
	 */
	public void setType(int type)
	{
		// Each setter writes one int at its fixed offset; the parameter names do not match the
		// method names, so go by the offset.
		writeInt(0, type);
	}

	/**
	 * Writes the {@code maxedLength} field
	 * of the underlying buffer.
	 * @param maxedLength the value to write.
	 */
	public void setSize(int maxedLength)
	{
		writeInt(4, maxedLength);
	}

	/**
	 * Writes the flags
	 * of the underlying buffer.
	 * @param flags the value to write.
	 */
	public void setFlags(int flags)
	{
		writeInt(8, flags);
	}

	/**
	 * Writes the {@code remainingBytes} field
	 * of the underlying buffer.
	 * @param remainingBytes the value to write.
	 */
	public void setOffset(int remainingBytes)
	{
		// Offset 12 is the fourth int, although the setter is named for an offset.
		writeInt(12, remainingBytes);
	}

	/**
	 * Writes the {@code maxCommit} field
	 * of the underlying buffer.
	 * @param maxCommit the value to write.
	 */
	public void setCount(int maxCommit)
	{
		writeInt(16, maxCommit);
	}

	/**
	 * Writes the {@code currentCommit} field
	 * of the underlying buffer.
	 * @param currentCommit the value to write.
	 */
	public void setTotal(int currentCommit)
	{
		// Offset 20 is the last int; 20 + 4 fills the 24 bytes exactly.
		writeInt(20, currentCommit);
	}
}
