package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * A header with a kind and a label.
 * 
 */
public class NamedHeader extends ImageRecord
{
/**
 * Creates a new instance associated with
 * a newly allocated zero-initialized byte buffer
 */
	public NamedHeader()
	{
		super(14);
	}

	/**
	 * Creates a new instance associated with
	 * the given byte buffer.
	 * @param buffer a byte buffer which is to be associated with this instance.
	 */
	public NamedHeader(ByteBuffer buffer)
	{
		super(buffer, 14);
	}

	@Override
	public short getKind()
	{
		// The kind is a short at offset 8, and the label is a UTF-16 string starting at offset 12.
		return readShort(8);
	}

	@Override
	public String getLabel()
	{
		return readUtf16String(12);
	}
}
