package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class RequestRecord extends AbstractRecord
{
	public RequestRecord()
	{
		super(20);
	}

	public RequestRecord(ByteBuffer buffer)
	{
		super(buffer, 20);
	}

	public void setRequestId(int requestId)
	{
		writeInt(4, requestId);
	}
	
	public void setOpcode(short opcode)
	{
		writeShort(0, opcode);
	}

	public void setTimeout(int timeout)
	{
		writeInt(8, timeout);
	}

	public void setRetries(short retryCount)
	{
		writeShort(12, retryCount);
	}


	public void setReserved(short sink)
	{
		writeShort(14, sink);
	}

	public void setTrailer(int trailer)
	{
		// The trailer is byte-swapped and shifted right by 8, so only three bytes of it are kept.
		writeInt(16, Integer.reverseBytes(trailer) >>> 8);
	}
}
