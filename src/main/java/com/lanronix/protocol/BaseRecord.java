package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * This class defines a base for various structures.
 * 
 */
public abstract class BaseRecord extends ByteStruct
{
	/**
	 * Creates a new instance associated with
	 * a newly allocated zero-initialized byte buffer having a specified capacity.
	 * @param capacity the capacity of the backing byte buffer.
	 */
	protected BaseRecord(int capacity)
	{
		// The capacity must cover all the fields that a subclass reads or writes.
		super(capacity);
	}

	/**
	 * Creates a new instance associated with
	 * the given byte buffer.
	 * @param buffer a byte buffer which is to be associated with this instance.
	 * @param capacity a minimal size necessary for this record in the associated buffer. 
	 */
	protected BaseRecord(ByteBuffer buffer, int capacity)
	{
		// The buffer must hold at least capacity bytes for this record.
		super(buffer, capacity);
	}
}
