package com.lanronix.protocol;

import java.nio.ByteBuffer;

class ExtendedHeader extends ByteStruct
{
	public ExtendedHeader()
	{
		super(20);
	}

	ExtendedHeader(ByteBuffer buffer)
	{
		super(buffer, 20);
	}

	public int getTimestamp()
	{
		return readInt(8);
	}

	public void setId(int id)
	{
		writeInt(0, id);
	}

	public void setPort(short port)
	{
		writeShort(12, port);
	}
	
	public void setAddress(byte[] address)
	{
		for(int i = 0; i < 4; i++)
			writeByte(16 + i, address[i]);
	}
	
	public short getChecksum()
	{
		return readShort(14);
	}
	
	public void setSequence(int sequence)
	{
		writeInt(4, sequence);
	}

	public void setChecksum(short checksum)
	{
		writeShort(14, checksum);
	}

	public void setLength(int sessionLength)
	{
		writeInt(8, sessionLength);
	}
}
