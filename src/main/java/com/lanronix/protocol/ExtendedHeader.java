/*
 * Package-private 20-byte header with ints at 0, 4 and 8, shorts at 12 and 14, and four address
 * bytes at 16–19. Several setters share a slot: setId and setLength write offset 0, setSequence
 * and setRequestType write 4, setPort and setExtraDataLength write 12, and setChecksum and
 * setFlags write 14. Whichever setter is called last decides that slot.
 */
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
		// Copies exactly address[0..3]. A shorter array throws ArrayIndexOutOfBoundsException.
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
		writeInt(0, sessionLength);
	}

	// Reconnect request/reply: @0 BE length, @4 type (request 5, reply 1005), @8 version,
	// @12 extra data length, @14 flags (the status in the reply), @16 local address.
	public int getType()
	{
		return readInt(4);
	}

	public void setRequestType(int type)
	{
		writeInt(4, type);
	}

	public void setVersion(int version)
	{
		writeInt(8, version);
	}

	public void setExtraDataLength(short length)
	{
		writeShort(12, length);
	}

	public void setFlags(short flags)
	{
		writeShort(14, flags);
	}
}
