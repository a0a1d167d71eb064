/*
 * A nine-byte prefixed record with a short type at offset 0, an int size at 4, and a payload view
 * from byte 8; new instances are given type 1.
 */
package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PaletteHeader extends PrefixedRecord {
    public PaletteHeader() {
        super(9);
        setType((short)1);
    }
    public PaletteHeader(ByteBuffer buffer) {
        super(buffer, 9);
    }
    
    @Override
    protected void sliceBuffer() {
        ByteBuffer _buffer = getBuffer();
        ((Buffer) _buffer).position(8);
        buffer = _buffer.slice().order(_buffer.order());
        ((Buffer) _buffer).position(0);
    }
    protected void setType(short type) {
        writeShort(0, type);
    }
    @Override
    public int getSize() {
        return readInt(4);
    }
    
    
}
