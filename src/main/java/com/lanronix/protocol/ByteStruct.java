package com.lanronix.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Base of the fixed-layout records: absolute reads and writes at byte offsets
 * of the buffer the record is attached to. Offsets are bounded by the buffer's
 * capacity (not by the record's size); position and limit are left alone.
 */
public abstract class ByteStruct
{
	/** The attached buffer; {@link StatRecord#resize(int)} replaces it. */
	ByteBuffer buffer;

	/**
	 * Creates a record on a new zero-filled little-endian heap buffer.
	 * @param size the capacity of the new buffer.
	 */
	protected ByteStruct(int size)
	{
		buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Creates a record on the given buffer, keeping its byte order; offset 0 of
	 * the record is index 0 of the buffer.
	 * @param buffer the buffer holding the record.
	 * @param size the size the record needs in the buffer.
	 */
	protected ByteStruct(ByteBuffer buffer, int size)
	{
		this.buffer = buffer;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	protected byte readByte(int offset)
	{
		return buffer.get(offset);
	}

	protected void writeByte(int offset, byte value)
	{
		buffer.put(offset, value);
	}

	protected short readShort(int offset)
	{
		return buffer.getShort(offset);
	}

	protected void writeShort(int offset, short value)
	{
		buffer.putShort(offset, value);
	}

	protected int readInt(int offset)
	{
		return buffer.getInt(offset);
	}

	protected void writeInt(int offset, int value)
	{
		buffer.putInt(offset, value);
	}

	protected long readLong(int offset)
	{
		return buffer.getLong(offset);
	}

	protected void writeLong(int offset, long value)
	{
		buffer.putLong(offset, value);
	}

	/**
	 * Reads a NUL-terminated UTF-8 string starting at the offset (the whole rest
	 * of the buffer when no NUL follows).
	 */
	protected String readUtf8String(int offset)
	{
		int end = offset;
		while (end < buffer.capacity() && buffer.get(end) != 0) end++;
		byte[] b = new byte[end - offset];
		for (int i = 0; i < b.length; i++) b[i] = buffer.get(offset + i);
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a NUL-terminated UTF-16 string (in the buffer's byte order) starting
	 * at the offset.
	 */
	protected String readUtf16String(int offset)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i + 1 < buffer.capacity(); i += 2) {
			char c = buffer.getChar(i);
			if (c == 0) break;
			sb.append(c);
		}
		return sb.toString();
	}
}
