/*
 * Named accessors over a 20-byte record in a byte buffer, covering ints at offsets 0 and 8 and
 * shorts at 16 and 18. setMask and getAddressValue both use the int at offset 8.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class AddressRecord extends ByteStruct
{
	public AddressRecord(ByteBuffer buffer)
	{
		super(buffer, 20);
	}

	public int getAddressValue()
	{
		return readInt(8);
	}

	public void setAddressValue(int addressValue)
	{
		writeInt(0, addressValue);
	}
	
	public void setPortValue(short portValue)
	{
		writeShort(16, portValue);
	}

	public short getPortShort()
	{
		return readShort(16);
	}

	public void setMask(int mask)
	{
		writeInt(8, mask);
	}
	
	public void setPortCheck(short portCheck)
	{
		writeShort(18, portCheck);
	}
	
	public short getPortCheck()
	{
		return readShort(18);
	}
}
