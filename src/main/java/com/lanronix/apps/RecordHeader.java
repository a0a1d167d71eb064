/*
 * Fixed 24-byte record over BufferRecord2 with typed accessors at set byte offsets: ints at 0, 4,
 * 12 and 16, shorts at 8, 10 and 20; each getter reads the same offset its setter writes.
 */
package com.lanronix.apps;

import com.lanronix.protocol.BufferRecord2;

import java.nio.ByteBuffer;

public class RecordHeader extends BufferRecord2
{
    public RecordHeader()
    {
        super(24);
    }
    
    public RecordHeader(ByteBuffer source)
    {
        super(source, 24);
    }

    public int getCode()
    {
        return readInt(0);
    }
    
    public void setCode(int code)
    {
        writeInt(0, code);
    }
    
    public void setKind(short kind)
    {
        writeShort(8, kind);
    }

    public short getKind()
    {
        return readShort(8);
    }
    
    /**
     * Tag (offset 4) and flags (offset 20) can only be written here; bytes 22 and 23 have no
     * accessor.
     */
    public void setTag(int tag)
    {
        writeInt(4, tag);
    }

    public void setLevel(short level)
    {
        writeShort(10, level);
    }

    public short getLevel()
    {
        return readShort(10);
    }

    public void setFlags(short flags)
    {
        writeShort(20, flags);
    }
    
    public int getLeft()
    {
        return readInt(12);
    }
    
    public int getRight()
    {
        return readInt(16);
    }
    
    public void setLeft(int value)
    {
        writeInt(12, value);
    }

    public void setRight(int value)
    {
        writeInt(16, value);
    }
}
