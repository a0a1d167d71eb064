/*
 * A 28-byte BaseRecord with no field accessors of its own.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class ExtendedRecord
extends BaseRecord
{
	public ExtendedRecord()
	{
		super(28);
	}

	public ExtendedRecord(ByteBuffer buffer)
	{
		super(buffer, 28);
	}
}
