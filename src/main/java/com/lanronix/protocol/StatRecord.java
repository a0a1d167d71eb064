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

	// Packet header view: @0 wire size, @4 sequence, @8 length, @12 message count,
	// @16 acknowledged sequence, @20 short flags (bit 0 = compressed).
	public int getPacketSize()
	{
		return readInt(0);
	}

	public void setPacketSize(int size)
	{
		writeInt(0, size);
	}

	public int getLength()
	{
		return readInt(8);
	}

	public void setLength(int length)
	{
		writeInt(8, length);
	}

	public int getCount()
	{
		return readInt(12);
	}

	public void setCount(int count)
	{
		writeInt(12, count);
	}

	public short getFlags()
	{
		return readShort(20);
	}

	public void setFlags(short flags)
	{
		writeShort(20, flags);
	}

	/**
	 * Replaces the buffer by a zero-filled one of the new capacity holding
	 * a copy of the old contents (as much as fits).
	 */
	public void resize(int size)
	{
		ByteBuffer old = getBuffer();
		ByteBuffer grown = ByteBuffer.allocate(size).order(old.order());
		for (int i = 0; i < old.capacity() && i < size; i++)
			grown.put(i, old.get(i));
		buffer = grown;
	}
}
