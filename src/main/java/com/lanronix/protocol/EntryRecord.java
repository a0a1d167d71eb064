/*
 * Read-only view of a 40-byte entry of ten consecutive ints, with getFirst through getTenth
 * reading offsets 0 to 36 in steps of four. EntryTable creates one per table slot, each over a
 * slice of its own buffer, so reads see the caller's bytes directly.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * Represents an entry record.
 * 
 */
public class EntryRecord extends ByteStruct
{
	public EntryRecord()
	{
		super(40);
	}

	public EntryRecord(ByteBuffer buffer)
	{
		super(buffer, 40);
	}

	public int getFirst()
	{
		return readInt(0);
	}

	public int getSecond()
	{
		return readInt(4);
	}

	public int getThird()
	{
		return readInt(8);
	}

	public int getFourth()
	{
		return readInt(12);
	}

	public int getFifth()
	{
		return readInt(16);
	}

	public int getSixth()
	{
		return readInt(20);
	}

	public int getSeventh()
	{
		return readInt(24);
	}

	public int getEighth()
	{
		return readInt(28);
	}

	public int getNinth()
	{
		return readInt(32);
	}

	public int getTenth()
	{
		return readInt(36);
	}
}
