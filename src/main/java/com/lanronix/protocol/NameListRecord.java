package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * A record holding one or two zero-terminated names.
 * 
 */
public class NameListRecord extends NameRecord
{
/**
 * Creates a new instance associated with
 * a newly allocated zero-initialized byte buffer
 */
	public NameListRecord()
	{
		super(14);
	}


	/**
	 * Creates a new instance associated with
	 * the given byte buffer.
	 * @param buffer a byte buffer which is to be associated with this instance.
	 */
	public NameListRecord(ByteBuffer buffer)
	{
		super(buffer, 14);
	}

	@Override
	public short getCount()
	{
		return readShort(4);
	}

	// reads the string at offset 12 and, if not empty, the string following its terminating zero
	@Override
	public String[] getNames()
	{
		final String s1;
		String s2;
		int offset = 12;
		// The second name begins after the zero byte that ends the first.
		s1 = readUtf8String(offset);
		while(readByte(offset++) != 0);
		s2 = readUtf8String(offset);
		// An empty second string is treated as absent, so the result then has one element.
		if(s2.length() == 0)
			s2 = null;

		return s2 == null ?
			new String[] { s1 }
				:
			new String [] { s1, s2 }
			;
	}
}
