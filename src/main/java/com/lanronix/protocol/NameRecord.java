package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * A record which holds a count and one or more names.
 * 
 */
public abstract class NameRecord extends ByteStruct
{
/**
 * Creates a new instance associated with
 * a newly allocated zero-initialized byte buffer
 */
	public NameRecord(int size)
	{
		super(size);
	}


	/**
	 * Creates a new instance associated with
	 * the given byte buffer.
	 * @param buffer a byte buffer which is to be associated with this instance.
	 */
	public NameRecord(ByteBuffer buffer, int size)
	{
		super(buffer, size);
	}

	/**
	 * The count field and the names layout are defined by each subclass.
	 */
	public abstract short getCount();
	
	public abstract String[] getNames();
}
