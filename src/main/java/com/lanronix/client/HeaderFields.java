package com.lanronix.client;

/**
 * Bitmap info header fields, in the order HeaderReader reads them.
 */
public class HeaderFields {

    public int headerSize;
    public int width;
    /**
     * Positive for bottom-up rows, negative for top-down.
     */
    public int height;
    public int planes;
    public int bitsPerPixel;
    public int compression;
    public int byteSize;
    public int xPixelsPerMeter;
    public int yPixelsPerMeter;
    public int colorCount;
    public int colorsImportant;

}
