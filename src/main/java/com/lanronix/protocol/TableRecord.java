package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * A record holding a table of entries.
 * 
 */
public abstract class TableRecord extends ByteStruct
{
	/**
	 * This runs before the subclass constructor body, so getEntryCount reads the buffer that the
	 * superclass has just attached.
	 */
	public final EntryRecord[] entries = new EntryRecord[getEntryCount()];

/**
 * Creates a new instance associated with
 * the given byte buffer.
 * @param buffer a byte buffer which is to be associated with this instance.
 * @param capacity a minimal size necessary for this record in the associated buffer. 
 */
	protected TableRecord(ByteBuffer buffer, int capacity)
	{
		super(buffer, capacity);
	}

	/**
	 * @return number of entries in the table.
	 */
	public abstract int getEntryCount();
}
