/*
 * Read-only 20-byte record over BufferRecord2 that reads level and right at RecordHeader's
 * offsets, 10 and 16.
 */
package com.lanronix.apps;

import com.lanronix.protocol.BufferRecord2;

import java.nio.ByteBuffer;

public class RecordSummary extends BufferRecord2
{
    public RecordSummary()
    {
        super(20);
    }
    
    public RecordSummary(ByteBuffer source)
    {
        super(source, 20);
    }

    public short getLevel()
    {
        return readShort(10);
    }

    public int getRight()
    {
        return readInt(16);
    }
}
