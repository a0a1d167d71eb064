/*
 * Abstract base for records that embed a BodyRecord. Subclasses create it in init, and getBody
 * then returns it.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

/** A base for session records which contain an embedded body record.
 * 
 */
public abstract class SessionRecord extends ByteStruct
{
	protected BodyRecord body;

	public SessionRecord(int size)
	{
		super(size);
		// init runs here, before subclass field initializers, so it must not depend on subclass
		// fields.
		init();
	}
	
	public SessionRecord(ByteBuffer buffer, int size)
	{
		super(buffer, size);
		init();
	}

	protected abstract void init();

	public abstract void setTimestamp(long timestamp);

	public abstract void setVersion(short major);

	public abstract void writeBytes(byte[] bytes, int trailerSize);

	public BodyRecord getBody()
	{
		return body;
	}

	public abstract void setFlags(short flags);

	public abstract void setLength(short length);
}
