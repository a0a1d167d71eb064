package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * ApplicationStart body, version 2 (558 bytes before the text); see {@link PacketWriter}.
 */
public class PacketWriterV2 extends PacketWriter
{
	private final SlotTable display;

	public PacketWriterV2(ByteBuffer buffer)
	{
		super(buffer);
		display = new SlotTable(part(tail() - SlotTable.SIZE));
	}

	@Override
	protected int inputSize()
	{
		return ExtendedRecord2.SIZE;
	}

	@Override
	protected int displaySize()
	{
		return SlotTable.SIZE;
	}

	@Override
	protected InputRecord createInput(ByteBuffer view)
	{
		return new ExtendedRecord2(view);
	}

	public SlotTable getDisplayRecord()
	{
		return display;
	}
}
