/*
 * A 28-byte image record with a long size at offset 0, ints for width, height, bitsOffset and
 * colorsUsed at offsets 8 to 20, a short bitCount at 24, and a pixel view from byte 26 that is
 * built once at construction.
 */
package com.lanronix.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class  ImageHeader extends BufferRecord2 {
    public ImageHeader() {
        super(28);
        initBuffer();
    }
    public ImageHeader(ByteBuffer buffer) {
        super(buffer, 28);
        initBuffer();
    }
    private void initBuffer() {
        ByteBuffer _buffer = getBuffer();
        ((Buffer) _buffer).position(26);
        pixelBuffer = _buffer.slice().order(_buffer.order());
        ((Buffer) _buffer).position(0);
    }
    public long getSize() {
        return readLong(0);
    }
    public int getWidth() {
        return readInt(8);
    }
    public int getHeight() {
        return readInt(12);
    }
    public int getBitsOffset() {
        return readInt(16);
    }
    public int getColorsUsed() {
        return readInt(20);
    }
    public short getBitCount() {
        return readShort(24);
    }
    /**
     * Returns the same view every time, so a caller that moves its position should reset it.
     */
    public ByteBuffer getPixels() {
        return pixelBuffer;
    }
    
    private ByteBuffer pixelBuffer;
}
