package com.lanronix.protocol;

/**
 * A 10-byte header with length, type and sequence fields.
 * 
 */
final class ResponseHeader extends ByteStruct
{
	public ResponseHeader()
	{
		// The layout is length (int, 0), type (short, 4) and sequence (int, 6), which totals 10
		// bytes.
		super(10);
	}

	/** Retrieves the length of the response
	 * @return the value of the field read.
	 */
	public int getLength()
	{
		return readInt(0);
	}

	/** Writes the length of the response
	 * @param length the value to write.
	 */
	public void setLength(int length)
	{
		writeInt(0, length);
	}

	/**
	 * Writes the type of the response
	 * @param type the value to write.
	 */
	public void setType(short type)
	{
		writeShort(4, type);
	}

	/**
	 * Retrieves the type of the response
	 * @return the value of the field read
	 */
	public short getType()
	{
		return readShort(4);
	}

	/**
	 * Writes the {@code sequence} value for keepalive checks
	 * @param sequence the value to write.
	 */
	public void setFlags(int sequence)
	{
		// This setter is named for flags but writes the sequence int at offset 6.
		writeInt(6, sequence);
	}

	/**
	 * Retrieves the {@code sequence number} for keepalive checks
	 * @return the value of the field read.
	 */
	public int getFlags()
	{
		// It reads the same int at offset 6 that setFlags writes.
		return readInt(6);
	}
}
