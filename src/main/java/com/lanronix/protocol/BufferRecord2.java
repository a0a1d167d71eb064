package com.lanronix.protocol;

import java.nio.ByteBuffer;

/**
 * The same record base as {@link ByteStruct}, under the name the image and
 * app-list records use.
 */
public abstract class BufferRecord2 extends ByteStruct
{
	protected BufferRecord2(int size)
	{
		super(size);
	}

	protected BufferRecord2(ByteBuffer buffer, int size)
	{
		super(buffer, size);
	}
}
