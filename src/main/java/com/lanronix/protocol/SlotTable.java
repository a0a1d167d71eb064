package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The display record sent with ApplicationStart from version 2 on (228 bytes):
 * ints @0..@24, then {@link #SECTIONS} option records of 20 bytes from @28.
 */
public class SlotTable extends ByteStruct
{
	public static final int SECTIONS = 10;
	public static final int SIZE = 28 + SECTIONS * 20;

	private final OptionRecord[] sections = new OptionRecord[SECTIONS];

	public SlotTable()
	{
		super(SIZE);
		initSections();
	}

	public SlotTable(ByteBuffer buffer)
	{
		super(buffer, SIZE);
		initSections();
	}

	private void initSections()
	{
		ByteBuffer buf = getBuffer();
		for (int i = 0; i < SECTIONS; i++) {
			((Buffer) buf).position(28 + i * 20);
			sections[i] = new OptionRecord(buf.slice().order(buf.order()));
		}
		((Buffer) buf).position(0);
	}

	public void setField0(int value)
	{
		writeInt(0, value);
	}

	public void setField4(int value)
	{
		writeInt(4, value);
	}

	public void setField8(int value)
	{
		writeInt(8, value);
	}

	public void setField12(int value)
	{
		writeInt(12, value);
	}

	public void setField16(int value)
	{
		writeInt(16, value);
	}

	public void setField20(int value)
	{
		writeInt(20, value);
	}

	public void setField24(int value)
	{
		writeInt(24, value);
	}

	/** The option records, views of this record's buffer. */
	public OptionRecord[] getSections()
	{
		return sections;
	}

	/** Copies the {@link #SIZE} bytes of another record into this one. */
	public void copyFrom(SlotTable src)
	{
		for (int i = 0; i < SIZE; i++)
			writeByte(i, src.readByte(i));
	}
}
