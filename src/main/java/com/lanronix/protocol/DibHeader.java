/*
 * A 17-byte record with a short type at offset 0, an int size at 4, and four shorts for left, top,
 * right and bottom at offsets 8 to 14, followed by a data view from byte 16.
 */
package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DibHeader extends BufferRecord {
    public DibHeader() {
        super(17);
        // New headers are given type 1, while wrapped buffers keep whatever type they already
        // hold.
        setType((short)1);
    }
    public DibHeader(ByteBuffer buffer) {
        super(buffer, 17);
    }
    
    @Override
    protected void sliceBuffer() { // data following the 16-byte header
        ByteBuffer _buffer = getBuffer();
        ((Buffer) _buffer).position(16);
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
    @Override
    public short getLeft() {
        return readShort(8);
    }
    @Override
    public short getTop() {
        return readShort(10);
    }
    @Override
    public short getRight() {
        return readShort(12);
    }
    @Override
    public short getBottom() {
        return readShort(14);
    }
}
