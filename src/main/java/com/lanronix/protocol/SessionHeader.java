/*
 * A 44-byte SessionRecord laid out as magic 1 at 0, version at 2, flags at 4, the body view from
 * offset 8, a long timestamp at 32, a short length at 40, and trailer bytes from 42.
 */
package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Represents a session header.
 * Bytes 8 to 32 hold the embedded body record.
 * 
 */
public class SessionHeader extends SessionRecord
{
	public SessionHeader()
	{
		super(44);
		setMagic((short)1);
	}

	public SessionHeader(ByteBuffer buffer)
	{
		super(buffer, 44);
		// The magic is written even into a caller's buffer.
		setMagic((short)1);
	}

	@Override
	protected void init()
	{
		// init runs from the SessionRecord constructor, before this constructor's body. It narrows
		// limit and position to slice bytes 8–31 for the body, then restores them so all 44 bytes
		// stay addressable.
		final ByteBuffer buf = getBuffer();
		((Buffer)buf).limit(32);
		((Buffer)buf).position(8);
		body = new BodyRecord(buf.slice().order(buf.order()));
		((Buffer)buf).position(0);
		((Buffer)buf).limit(buf.capacity());
	}
	
	@Override
	public void setTimestamp(long timestamp)
	{
		writeLong(32, timestamp);
	}

	@Override
	public void setVersion(short major)
	{
		writeShort(2, major);
	}

	@Override
	public void writeBytes(byte[] bytes, int trailerSize)
	{
		// Copies bytes[0..trailerSize-1] to offset 42 onward, which leaves room for two bytes in
		// this record.
		for(int i = 0; i < trailerSize; i++)
			writeByte(42 + i, bytes[i]);
	}

	@Override
	public void setFlags(short flags)
	{
		writeShort(4, flags);
	}

	@Override
	public void setLength(short length)
	{
		writeShort(40, length);
	}

	protected void setMagic(short magicValue)
	{
		writeShort(0, magicValue);
	}
}
