package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * ApplicationStart body, version 3 (566 bytes before the text); see {@link PacketWriter}.
 */
public class PacketWriterV3 extends PacketWriter
{
	private final SlotTable display;

	public PacketWriterV3(ByteBuffer buffer)
	{
		super(buffer);
		display = new SlotTable(part(tail() - SlotTable.SIZE));
	}

	@Override
	protected int inputSize()
	{
		return FullRecord.SIZE;
	}

	@Override
	protected int displaySize()
	{
		return SlotTable.SIZE;
	}

	@Override
	protected InputRecord createInput(ByteBuffer view)
	{
		return new FullRecord(view);
	}

	public SlotTable getDisplayRecord()
	{
		return display;
	}
}
