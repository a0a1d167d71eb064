package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public abstract class BaseSession extends ByteStruct
{
	protected CharBuffer text;
	protected MainRecord channel;
	protected BaseRecord2 sink;

	CounterRecord request;

/**
 * Creates a new instance associated with
 * a newly allocated zero-initialized byte buffer
 */
	public BaseSession(int capacity)
	{
		super(capacity);
		// init runs from the superclass constructor, before subclass fields are initialized, and
		// is expected to set up text, channel and sink.
		init();
	}


	/**
	 * Creates a new instance associated with
	 * the given byte buffer.
	 * @param buffer a byte buffer which is to be associated with this instance.
	 */
	public BaseSession(ByteBuffer buffer, int capacity)
	{
		super(buffer, capacity);
		init();
	}

	protected abstract void init();

	public MainRecord getChannel()
	{
		return channel;
	}

	public BaseRecord2 getSink()
	{
		return sink;
	}

	public CharBuffer getText()
	{
		((Buffer)text).position(0);
		((Buffer)text).limit(text.capacity());
		return text;
	}

	public abstract void setValueCount(int count);

	public abstract void setNameListLength(int length);
}
