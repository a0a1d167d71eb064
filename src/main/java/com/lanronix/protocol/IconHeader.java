/*
 * An eight-byte record of four shorts, width, height, color count and a reserved field, at offsets
 * 0, 2, 4 and 6, each with a getter and a setter over the record's buffer.
 */
package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class IconHeader extends BufferRecord2 {
    public IconHeader() {
        super(8);
    }

    public IconHeader(ByteBuffer buffer) {
        super(buffer, 8);
    }

    public short getWidth() {
        return readShort(0);
    }

    public void setWidth(short i) {
        writeShort(0, i);
    }

    public short getHeight() {
        return readShort(2);
    }

    public void setHeight(short i) {
        writeShort(2, i);
    }

    public short getColorCount() {
        return readShort(4);
    }

    public void setColorCount(short i) {
        writeShort(4, i);
    }

    public short getReserved() {
        return readShort(6);
    }

    public void setReserved(short i) {
        writeShort(6, i);
    }
}
