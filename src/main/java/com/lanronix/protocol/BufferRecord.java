/*
 * Base for records that split a ByteBuffer into a fixed header and a data view, exposing a size
 * and a left, top, right, bottom box.
 */
package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class BufferRecord extends BufferRecord2 {
    protected BufferRecord(int size) {
        super(size);
        // sliceBuffer runs here, before any subclass constructor body or field initializer, so an
        // override may rely only on what BufferRecord2 has set up.
        sliceBuffer();
    }
    protected BufferRecord(ByteBuffer buffer, int size) {
        super(buffer, size);
        sliceBuffer();
    }
    abstract protected void sliceBuffer();
    abstract public int getSize();
    abstract public short getLeft();
    abstract public short getTop();
    abstract public short getRight();
    abstract public short getBottom();
    /**
     * Rewinds the data view to its full capacity and returns that same object, so all callers
     * share its position.
     */
    public ByteBuffer getData() {
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(buffer.capacity());
        return buffer;
    }
    
    protected ByteBuffer buffer;
}
