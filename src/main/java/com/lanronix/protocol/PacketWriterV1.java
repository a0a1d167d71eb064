package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * ApplicationStart body, version 1 (326 bytes before the text); see {@link PacketWriter}.
 */
public class PacketWriterV1 extends PacketWriter
{
	public PacketWriterV1(ByteBuffer buffer)
	{
		super(buffer);
	}

	@Override
	protected int inputSize()
	{
		return InputRecord.SIZE;
	}

	@Override
	protected int displaySize()
	{
		return 0;
	}

	@Override
	protected InputRecord createInput(ByteBuffer view)
	{
		return new InputRecord(view);
	}
}
