/*
 * Base for records split into a fixed prefix and a payload view, which subclasses carve out in
 * sliceBuffer from both constructors.
 */
package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class PrefixedRecord extends BufferRecord2 {
    protected PrefixedRecord(int size) {
        super(size);
        sliceBuffer();
    }
    protected PrefixedRecord(ByteBuffer buffer, int size) {
        super(buffer, size);
        sliceBuffer();
    }
    abstract protected void sliceBuffer();
    abstract public int getSize();
    /**
     * Rewinds the payload view to its full capacity and returns that same object.
     */
    public ByteBuffer getPayload() {
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(buffer.capacity());
        return buffer;
    }
    protected ByteBuffer buffer;
}
