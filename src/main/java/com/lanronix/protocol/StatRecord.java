package com.lanronix.protocol;

import java.nio.ByteBuffer;

/** A record of five int fields followed by two short fields.
 * 
 */
public class StatRecord extends ByteStruct
{
/**
 * Creates a new instance associated with
 * a newly allocated zero-initialized byte buffer
 * @param size the capacity of the backing byte buffer.
 */
	public StatRecord(int size)
	{
		// The caller chooses the size; the fields reach offset 24, so a smaller size cannot hold
		// them.
		super(size);
	}

	/**
	 * Creates a new instance associated with
	 * the given byte buffer.
	 * @param buffer a byte buffer which is to be associated with this instance.
	 */
	public StatRecord(ByteBuffer buffer)
	{
		// A wrapped buffer must hold at least 24 bytes.
		super(buffer, 24);
	}

	/** Retrieves the int field at offset 0
	 * @return the value of the field read. 
	 */
	public int getFirst()
	{
		return readInt(0);
	}

	/** Writes the int field at offset 0
	 * @param id the value to write.
	 */
	public void setFirst(int id)
	{
		writeInt(0, id);
	}

	public void setMarker(short marker)
	{
		// The shorts at 20 and 22 follow the five ints; getFlagsShort reads the same short at 20.
		writeShort(20, marker);
	}

	/** Retrieves the int field at offset 4
	 * @return the value of the field read.
	 */
	public int getSecond()
	{
		return readInt(4);
	}

	public void setSecond(int second)
	{
		writeInt(4, second);
	}

	public void setFooter(short footer)
	{
		writeShort(22, footer);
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

	public short getFlagsShort()
	{
		return readShort(20);
	}

	public void setSixth(int valueA)
	{
		// setSixth, setSeventh and setEighth write the ints that getThird, getFourth and getFifth
		// read.
		writeInt(8, valueA);
	}

	public void setSeventh(int valueB)
	{
		writeInt(12, valueB);
	}

	public void setEighth(int valueC)
	{
		writeInt(16, valueC);
	}
}
