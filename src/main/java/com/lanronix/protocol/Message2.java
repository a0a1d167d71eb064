package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class Message2 extends ByteStruct
{
	/**
	 * The handler and the attached buffer are stored in Java fields only and are never written to
	 * the byte record.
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
		// Getters and setters do not pair by offset: setStatus writes 4 while getStatus reads 6,
		// and setLevel writes 6 while getLevel reads 8.
		writeInt(12, tag);
	}

/** Attaches the handler associated with this instance.
 * @param handler the handler to attach.
 */
	public void setHandler(IconHeader handler)
	{
		this.handler = handler;
	}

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
		return readShort(4);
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
		return readShort(6);
	}

	public void setStatus(short status)
	{
		writeShort(4, status);
	}

	public short getLevel()
	{
		return readShort(8);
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
		writeShort(8, kind);
	}

	public void setTrailerSize(short trailerSize)
	{
		writeShort(20, trailerSize);
	}

	public int getOffset()
	{
		// getOffset and getLimit both read the int at offset 16, which setCount writes.
		return readInt(16);
	}

	public int getLimit()
	{
		return readInt(16);
	}

	public short getCrc()
	{
		// The short at offset 20 is shared by getCrc and setTrailerSize.
		return readShort(20);
	}

	public IconHeader getHandler()
	{
		return handler;
	}

	public ByteBuffer getAttachedBuffer()
	{
		return buffer;
	}
}
