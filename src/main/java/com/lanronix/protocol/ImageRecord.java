/*
 * Abstract fixed-size record over BufferRecord2 that subclasses complete with a kind and a text
 * label.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

abstract public class ImageRecord extends BufferRecord2 {
    public ImageRecord(int size) {
        super(size);
    }
    public ImageRecord(ByteBuffer buffer, int size) {
        super(buffer, size);
    }
    abstract public short getKind();
    abstract public String getLabel();
}
