/*
 * Parses a table whose int at offset 4 is an entry count, followed from offset 8 by that many
 * 40-byte entries. Each entry is an EntryRecord over a slice of the same buffer, and the buffer's
 * position is reset to 0 afterwards.
 */
package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class EntryTable extends TableRecord
{
	public EntryTable(ByteBuffer buffer)
	{
		super(buffer, tableSize(buffer));
		final int N = getEntryCount();
		int position = 8;
		for(int i = 0; i < N; i++)
		{
			((Buffer)buffer).position(position);
			// The slice starts at the current position and keeps the parent's byte order.
			entries[i] = new EntryRecord(buffer.slice().order(buffer.order()));
			position = position + 40;
		}
		((Buffer)buffer).position(0);
	}

	@Override
	public int getEntryCount()
	{
		return readInt(4);
	}

	private static int tableSize(ByteBuffer buffer)
	{
		final int count = buffer.getInt(4);
		// For example, capacity 88 allows (88-8)/40 = 2 entries, giving a size of 8+2*40 = 88.
		// Negative or larger counts throw.
		if(count < 0 || count > (buffer.capacity() - 8) / 40)
			throw new IllegalArgumentException("entry count = " + count);
		return 8 + 40 * count;
	}
}
