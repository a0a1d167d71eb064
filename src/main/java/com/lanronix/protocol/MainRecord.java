package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The system metrics sent with ApplicationStart (240 bytes): @0 short state,
 * @4 the client version (a {@link VersionInfo}), @20 int desk width, then ints
 * @24 .. @236.
 */
public class MainRecord extends ByteStruct
{
	public static final int SIZE = 240;

	public MainRecord()
	{
		super(SIZE);
	}

	public MainRecord(ByteBuffer buffer)
	{
		super(buffer, SIZE);
	}

	public void setField0(short value)
	{
		writeShort(0, value);
	}

	/** The version record at bytes 4..19, sharing this record's buffer. */
	public VersionInfo getIdentity()
	{
		ByteBuffer buf = getBuffer();
		((Buffer) buf).position(4);
		ByteBuffer part = buf.slice().order(buf.order());
		((Buffer) buf).position(0);
		return new VersionInfo(part);
	}

	public void setHeaderSize(int width)
	{
		writeInt(20, width);
	}

	public void setField24(int value)
	{
		writeInt(24, value);
	}

	public void setField28(int value)
	{
		writeInt(28, value);
	}

	public void setField32(int value)
	{
		writeInt(32, value);
	}

	public void setField36(int value)
	{
		writeInt(36, value);
	}

	public void setField40(int value)
	{
		writeInt(40, value);
	}

	public void setField44(int value)
	{
		writeInt(44, value);
	}

	public void setField48(int value)
	{
		writeInt(48, value);
	}

	public void setField52(int value)
	{
		writeInt(52, value);
	}

	public void setField56(int value)
	{
		writeInt(56, value);
	}

	public void setField60(int value)
	{
		writeInt(60, value);
	}

	public void setField64(int value)
	{
		writeInt(64, value);
	}

	public void setField68(int value)
	{
		writeInt(68, value);
	}

	public void setField72(int value)
	{
		writeInt(72, value);
	}

	public void setField76(int value)
	{
		writeInt(76, value);
	}

	public void setField80(int value)
	{
		writeInt(80, value);
	}

	public void setField84(int value)
	{
		writeInt(84, value);
	}

	public void setField88(int value)
	{
		writeInt(88, value);
	}

	public void setField92(int value)
	{
		writeInt(92, value);
	}

	public void setField96(int value)
	{
		writeInt(96, value);
	}

	public void setField100(int value)
	{
		writeInt(100, value);
	}

	public void setField104(int value)
	{
		writeInt(104, value);
	}

	public void setField108(int value)
	{
		writeInt(108, value);
	}

	public void setField112(int value)
	{
		writeInt(112, value);
	}

	public void setField116(int value)
	{
		writeInt(116, value);
	}

	public void setField120(int value)
	{
		writeInt(120, value);
	}

	public void setField124(int value)
	{
		writeInt(124, value);
	}

	public void setField128(int value)
	{
		writeInt(128, value);
	}

	public void setField132(int value)
	{
		writeInt(132, value);
	}

	public void setField136(int value)
	{
		writeInt(136, value);
	}

	public void setField140(int value)
	{
		writeInt(140, value);
	}

	public void setField144(int value)
	{
		writeInt(144, value);
	}

	public void setField148(int value)
	{
		writeInt(148, value);
	}

	public void setField152(int value)
	{
		writeInt(152, value);
	}

	public void setField156(int value)
	{
		writeInt(156, value);
	}

	public void setField160(int value)
	{
		writeInt(160, value);
	}

	public void setField164(int value)
	{
		writeInt(164, value);
	}

	public void setField168(int value)
	{
		writeInt(168, value);
	}

	public void setField172(int value)
	{
		writeInt(172, value);
	}

	public void setField176(int value)
	{
		writeInt(176, value);
	}

	public void setField180(int value)
	{
		writeInt(180, value);
	}

	public void setField184(int value)
	{
		writeInt(184, value);
	}

	public void setField188(int value)
	{
		writeInt(188, value);
	}

	public void setField192(int value)
	{
		writeInt(192, value);
	}

	public void setField196(int value)
	{
		writeInt(196, value);
	}

	public void setField200(int value)
	{
		writeInt(200, value);
	}

	public void setField204(int value)
	{
		writeInt(204, value);
	}

	public void setField208(int value)
	{
		writeInt(208, value);
	}

	public void setField212(int value)
	{
		writeInt(212, value);
	}

	public void setField216(int value)
	{
		writeInt(216, value);
	}

	public void setField220(int value)
	{
		writeInt(220, value);
	}

	public void setField224(int value)
	{
		writeInt(224, value);
	}

	public void setField228(int value)
	{
		writeInt(228, value);
	}

	public void setField232(int value)
	{
		writeInt(232, value);
	}

	public void setField236(int value)
	{
		writeInt(236, value);
	}

	/** Copies the {@link #SIZE} bytes of another record into this one. */
	public void copyFrom(MainRecord src)
	{
		for (int i = 0; i < SIZE; i++)
			writeByte(i, src.readByte(i));
	}
}
