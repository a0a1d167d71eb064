/*
 * A 22-byte message record that also carries two plain Java fields, an IconHeader handler and a
 * data ByteBuffer. Several accessor names share one slot: offset 2 serves kind, flags and
 * priority; offset 4 serves status and type; offset 6 serves level and sequence; offset 12 serves
 * tag and size; offset 16 serves count, offset and limit; offset 20 serves trailerSize and crc.
 * Writing through any one name changes what every other name for that slot returns.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class Message2 extends ByteStruct
{
	/**
	 * Held only in this object, not in the 22 record bytes.
	 */
	private IconHeader handler;
	private ByteBuffer buffer;

	public Message2()
	{
		super(22);
	}

	public Message2(ByteBuffer buffer)
	{
		super(buffer, 22);
	}

	public short getKind()
	{
		return readShort(2);
	}

	public void setTag(int tag)
	{
		writeInt(12, tag);
	}

/** Attaches the handler associated with this instance.
 * @param handler the handler to attach.
 */
	public void setHandler(IconHeader handler)
	{
		this.handler = handler;
	}

	/**
	 * This shares its field with setData, so the later of the two calls decides what getData and
	 * getAttachedBuffer return.
	 */
	public void setBuffer(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}

	public void setHeaderSize(short headerSize)
	{
		writeShort(0, headerSize);
	}

	public short getFlags()
	{
		return readShort(2);
	}

	public void setCount(int count)
	{
		writeInt(16, count);
	}

	public void setPriority(short priority)
	{
		writeShort(2, priority);
	}

	public short getStatus()
	{
		return readShort(4);
	}

	public void setStatus(short status)
	{
		writeShort(4, status);
	}

	public short getLevel()
	{
		return readShort(6);
	}

	public void setLevel(short level)
	{
		writeShort(6, level);
	}

	public int getSize()
	{
		return readInt(12);
	}

	public void setKind(short kind)
	{
		writeShort(2, kind);
	}

	public void setTrailerSize(short trailerSize)
	{
		writeShort(20, trailerSize);
	}

	public int getOffset()
	{
		return readInt(16);
	}

	public int getLimit()
	{
		return readInt(16);
	}

	public short getCrc()
	{
		return readShort(20);
	}

	public IconHeader getHandler()
	{
		return handler;
	}

	// Layout of the 22-byte record: @0 header size, @2 flags (getKind), @4 type (getStatus),
	// @6 sequence (getLevel), @8 thread tag, @10 copy mode, @12 int size, @16 int offset (getLimit).
	public short getHeaderSize()
	{
		return readShort(0);
	}

	public void setFlags(short flags)
	{
		writeShort(2, flags);
	}

	public short getType()
	{
		return readShort(4);
	}

	public void setType(short type)
	{
		writeShort(4, type);
	}

	public short getSequence()
	{
		return readShort(6);
	}

	public void setSequence(short sequence)
	{
		writeShort(6, sequence);
	}

	public short getThreadTag()
	{
		return readShort(8);
	}

	public void setThreadTag(short tag)
	{
		writeShort(8, tag);
	}

	public void setCopyMode(short mode)
	{
		writeShort(10, mode);
	}

	public void setSize(int size)
	{
		writeInt(12, size);
	}

	public void setOffset(int offset)
	{
		writeInt(16, offset);
	}

	/** The message data, the same buffer as {@link #getAttachedBuffer()}. */
	public ByteBuffer getData()
	{
		return buffer;
	}

	public void setData(ByteBuffer data)
	{
		this.buffer = data;
	}

	public ByteBuffer getAttachedBuffer()
	{
		return buffer;
	}
}
