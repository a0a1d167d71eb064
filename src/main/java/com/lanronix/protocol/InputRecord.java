package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * The input and printing options sent with ApplicationStart: shorts @0 (the
 * compression level) to @44; 48 bytes with padding. {@link ExtendedRecord2}
 * and {@link FullRecord} add the fields of later versions.
 */
public class InputRecord extends BaseRecord2
{
	public static final int SIZE = 48;

	private final int size;

	public InputRecord()
	{
		this(SIZE);
	}

	public InputRecord(ByteBuffer buffer)
	{
		this(buffer, SIZE);
	}

	protected InputRecord(int size)
	{
		super(size);
		this.size = size;
	}

	protected InputRecord(ByteBuffer buffer, int size)
	{
		super(buffer, size);
		this.size = size;
	}

	/** The compression level. */
	public short getKind()
	{
		return readShort(0);
	}

	public void setKind(short level)
	{
		writeShort(0, level);
	}

	/** Field 2: nonzero holds back plain mouse moves over the arrow cursor. */
	public short getMode()
	{
		return readShort(2);
	}

	public void setField2(short value)
	{
		writeShort(2, value);
	}

	public void setField4(short value)
	{
		writeShort(4, value);
	}

	public void setField6(short value)
	{
		writeShort(6, value);
	}

	public void setField8(short value)
	{
		writeShort(8, value);
	}

	public void setField10(short value)
	{
		writeShort(10, value);
	}

	public void setField12(short value)
	{
		writeShort(12, value);
	}

	public void setField14(short value)
	{
		writeShort(14, value);
	}

	public void setField16(short value)
	{
		writeShort(16, value);
	}

	public void setField18(short value)
	{
		writeShort(18, value);
	}

	public void setField20(short value)
	{
		writeShort(20, value);
	}

	public void setField22(short value)
	{
		writeShort(22, value);
	}

	public void setField24(short value)
	{
		writeShort(24, value);
	}

	public void setField26(short value)
	{
		writeShort(26, value);
	}

	public void setField28(short value)
	{
		writeShort(28, value);
	}

	public void setField30(short value)
	{
		writeShort(30, value);
	}

	public void setField32(short value)
	{
		writeShort(32, value);
	}

	public void setField34(short value)
	{
		writeShort(34, value);
	}

	public void setField36(short value)
	{
		writeShort(36, value);
	}

	public void setField38(short value)
	{
		writeShort(38, value);
	}

	public void setField40(short value)
	{
		writeShort(40, value);
	}

	public void setField42(short value)
	{
		writeShort(42, value);
	}

	public void setField44(short value)
	{
		writeShort(44, value);
	}

	/** Copies as many bytes of another record as both hold (this record's layout size at most). */
	public void copyFrom(InputRecord src)
	{
		for (int i = 0; i < size && i < src.size; i++)
			writeByte(i, src.readByte(i));
	}
}
