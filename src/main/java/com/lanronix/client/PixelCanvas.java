package com.lanronix.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * ARGB pixel surface. A positive height means rows are stored bottom-up and a negative height
 * means top-down.
 */
public class PixelCanvas extends Element
{
    private static final Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    
    private int width, height;
    private boolean hasAlpha;
    private Bitmap bitmap;
    private IntBuffer buffer;
    // Backing array of the above buffer, once the pixels are loaded.
    private int[] pixels;

    /**
     * Rejects a zero or negative size here, so Math.abs below never changes the height.
     */
    public PixelCanvas(int width, int height, boolean hasAlpha)
    {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.width = width;
        this.height = height;
        this.hasAlpha = hasAlpha;

        // the bitmap is later used to export this canvas to a
        // Bitmap that is used for regular drawing
        this.bitmap = Bitmap.createBitmap(width, Math.abs(height), Bitmap.Config.ARGB_8888);
        this.buffer = IntBuffer.allocate(width * Math.abs(height));
        this.pixels = buffer.array();
    }

    /**
     * Wraps an existing bitmap; its pixels are copied out only when getPixels is first called.
     */
    public PixelCanvas(Bitmap bitmap)
    {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();

        this.hasAlpha = bitmap.hasAlpha();
        this.bitmap = bitmap;
    }
    
    private void fill(int color)
    {
        fillRange(0, width * height, color);
    }
    
    /**
     * Fills the half-open index range [fromIndex, toIndex). It writes to the array if present,
     * otherwise to the buffer, otherwise it loads the pixels first.
     */
    private void fillRange(int fromIndex, int toIndex, int color)
    {
        if (fromIndex < 0 || toIndex < fromIndex) {
            throw new IndexOutOfBoundsException();
        }
        int length = toIndex - fromIndex;
        if (length != 0) {
            if (pixels != null) {
                Arrays.fill(pixels, fromIndex, toIndex, color);
            }
            else if (buffer != null) {
                // Short runs are written one at a time; longer runs are bulk-put in chunks of at
                // most one row. For example, a length of 50 with a width of 20 gives puts of 20,
                // 20 and 10.
                if (length < 16) {
                    for ( ; fromIndex < toIndex; ++fromIndex) {
                        buffer.put(fromIndex, color);
                    }
                }
                else {
                    final int tmplen = length < width ? length : width;
                    int[] tmparr = new int[tmplen];
                    Arrays.fill(tmparr, color);
                    buffer.position(fromIndex);
                    for ( ; length > tmparr.length; length -= tmparr.length) {
                        buffer.put(tmparr);
                    }
                    if (length > 0) {
                        buffer.put(tmparr, 0, length);
                    }
                    // Resets the position so later bulk operations on the buffer start at 0.
                    buffer.position(0);
                }
            }
            else {
                int[] pixels = getPixels();
                if (pixels != null) {
                    Arrays.fill(pixels, fromIndex, toIndex, color);
                }
            }
        }
    }
    
    /**
     * Fills the rectangle with a solid color given as a 0x00BBGGRR value. The result is opaque.
     */
    private void fillRect(Rect rectangle, int color)
    {
        // Windows colors are 0x00BBGGRR.  Bitmap expects colors in the
        // form 0xAARRGGBB.
        color = (0xFF000000) | (0x0000FF00 & color) |
            ((0x000000FF & color) << 16) |
            ((0x00FF0000 & color) >>> 16);
        
        if (rectangle.contains(0, 0, width, height)) {
            fill(color);
        }
        else {
            // rows are stored bottom-up when the height is positive
            int fromRow, toRow;
            if (height > 0) {
                // For bottom-up storage, canvas rows top..bottom map to stored rows height-bottom
                // up to height-top.
                fromRow = height - rectangle.bottom;
                toRow = height - rectangle.top;
            }
            else {
                fromRow = rectangle.top;
                toRow = rectangle.bottom;
            }

            // A full-width span is one contiguous range, so it is filled in a single call.
            if (rectangle.left <= 0 && rectangle.right >= width) {
                fillRange(fromRow * width, toRow * width, color);
            }
            else {
                final int spanLength = rectangle.width();
                int fromIndex = fromRow * width + rectangle.left;
                while (fromRow < toRow) {
                    fillRange(fromIndex, fromIndex + spanLength, color);
                    fromIndex += width;
                    ++fromRow;
                }
            }
        }
    }
    
    /**
     * Moves the mask one bit to the right, wrapping from 0x01 back to 0x80.
     */
    private static byte nextShiftBit(byte shiftBit)
    {
        shiftBit = (byte)(((shiftBit & 0x000000FF) >>> 1));
        if (shiftBit == 0) {
            shiftBit = (byte)0x80;
        }
        
        return shiftBit;
    }
    
    /**
     * Hatch patterns are 8x8 bitmasks anchored to canvas coordinates modulo 8. Pixels set in the
     * pattern get the given color and all other pixels become opaque white.
     */
    private void fillHatch(Rect rectangle, int hatch, int color)
    {
        int fromRow, toRow;
        if (hatch < 0 || hatch > 5) {
            // just skip unknown hatch style
            return;
        }
        getPixels();
        if (height > 0) {
            fromRow = height - rectangle.top - 1;
            toRow = height - rectangle.bottom - 1;
        }
        else {
            fromRow = rectangle.top;
            toRow = rectangle.bottom;
        }

        // The starting column bit and the pattern row come from the rectangle origin, so adjacent
        // fills line up with each other.
        int irow = rectangle.left % 8;
        int ip = rectangle.top % 8;
        byte shiftBit = (byte)(0x80 >>> (irow % 8));

        // The loop walks up or down depending on the storage direction and stops when it reaches
        // toRow, which is excluded.
        while (fromRow != toRow) {
            byte p = LogBrush.HATCH_PATTERNS[hatch][ip];
            byte testBit = shiftBit;
            for (int col = rectangle.left; col < rectangle.right; ++col) {
                if ((p & testBit) != 0) {
                    // set the pixel with brush color
                    pixels[width * fromRow + col] = color;
                }
                else {
                    // pixels outside the hatch pattern become white
                    pixels[width * fromRow + col] = 0xFFFFFFFF;
                }
                testBit = nextShiftBit(testBit);
            }
            if (++ip >= 8) {
                ip = 0;
            }
            if (fromRow > toRow) {
                --fromRow;
            }
            else if (fromRow < toRow) {
                ++fromRow;
            }
        }
    }
    
    /**
     * Tiles the pattern canvas over the rectangle row by row. Each row is filled with whole copies
     * of the pattern, then a partial copy for any remaining width.
     */
    private void copyFrom(Rect rectangle, PixelCanvas pixels)
    {
        // rows are stored bottom-up when the height is positive
        int fromRow, toRow;
        if (this.height > 0) {
            fromRow = this.height - rectangle.top - 1;
            toRow = this.height - rectangle.bottom - 1;
        }
        else {
            fromRow = rectangle.top;
            toRow = rectangle.bottom;
        }
        
        int yOffs;
        if (pixels.height > 0) {
            // For a bottom-up pattern, starts at the pattern row matching the rectangle's last
            // line. For example, a rectangle height of 10 with a pattern height of 8 gives yOffs =
            // 1.
            yOffs = (rectangle.height() - 1) % pixels.height;
        } else {
            yOffs = 0;
        }
        final int numWholeBricks = rectangle.width() / pixels.width;
        final int remainderLength = rectangle.width() % pixels.width;
        final int[] brickData = pixels.getPixels();
        getPixels();
        
        while (fromRow != toRow) {
            int brickRawIndex = rectangle.left + width * fromRow;
            int newBrickRow = yOffs * pixels.width;
            for (int col = 0; col < numWholeBricks; ++col) {
                System.arraycopy(brickData, newBrickRow, this.pixels, brickRawIndex, pixels.width);
                brickRawIndex += pixels.width;
            }
            if (remainderLength > 0) {
                System.arraycopy(brickData, newBrickRow, this.pixels, brickRawIndex, remainderLength);
            }
            fromRow += this.height > 0 ? -1 : 1;
            if (pixels.height > 0) {
                if (--yOffs < 0) {
                    yOffs = pixels.height - 1;
                }
            }
            else if (++yOffs >= -pixels.height) {
                yOffs = 0;
            }
        }
    }

    /**
     * Scrolls a rectangular area of the canvas vertically and/or
     * horizontally.
     * 
     * @param scrollX
     *            Amount of horizontal scrolling. This parameter must
     *            be a negative value to scroll left or a positive
     *            value to scroll right.
     * @param scrollY
     *            Amount of vertical scrolling. This parameter must be
     *            a negative value to scroll up or a positive value to
     *            scroll down.
     * @param scrollRect
     *            Rectangle within the image destination bounds to
     *            scroll. The coordinates of the rectangle are relative
     *            to the canvas bounds.
     * @param clipRect
     *            Clipping rectangle for the scroll area. This
     *            parameter is optional and may be null.
     */
    public void scroll(int scrollX, int scrollY, Rect scrollRect, Rect clipRect)
    {
        if (scrollX != 0 || scrollY != 0) {
            // Limits the area to the canvas and then the clip rectangle; the source must also stay
            // inside the canvas once shifted by (scrollX, scrollY).
            Rect fromRect = new Rect(0, 0, width, height);
            if (clipRect == null || fromRect.intersect(clipRect)) {
                Rect startRect = new Rect(fromRect);
                if (scrollRect == null || startRect.intersect(scrollRect)) {
                    Rect toRect = new Rect(startRect);
                    toRect.offset(scrollX, scrollY);
                    Rect limitRect = new Rect(fromRect);
                    limitRect.offset(-scrollX, -scrollY);
                    if (toRect.intersect(fromRect) && startRect.intersect(limitRect)) {
                        // startRect: source area of the scrolled image data
                        // toRect: area where the data from startRect
                        // will be copied
                        int startRow, endRow, delta;
                        // The copy runs in the direction that reads each source row before the
                        // overlapping destination rows overwrite it.
                        if (toRect.top <= startRect.top) {
                            startRow = startRect.top;
                            endRow = startRect.bottom;
                            delta = +1;
                        }
                        else {
                            startRow = startRect.bottom - 1;
                            endRow = startRect.top - 1;
                            delta = -1;
                        }
                        int toRow = toRect.top + startRow - startRect.top;
                        // Loads the pixels into the array before copying rows in place.
                        if (pixels == null) {
                            getPixels();
                        }
                        // When whole rows move, the rows form one contiguous block.
                        // System.arraycopy handles overlapping source and destination correctly.
                        if (startRect.left == 0 && toRect.left == 0 &&
                            startRect.right == width && toRect.right == width)
                        {
                            // Scrolling image copies all pixels, so use
                            // bulk copy.
                            System.arraycopy(pixels, width * startRect.top, pixels, width * toRect.top, width * startRect.height());
                        }
                        else {
                            // Partial image is scrolled.
                            final int newWidth = startRect.width();
                            while (startRow != endRow) {
                                System.arraycopy(pixels,
                                        width * startRow + startRect.left,
                                        pixels, width * toRow + toRect.left,
                                        newWidth);
                                startRow += delta;
                                toRow += delta;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Synchronized together with getPixels and clearTarget, so the bitmap is not drawn while its pixels
     * are being copied.
     */
    public synchronized void draw(Canvas canvas, int xPos, int yPos)
    {
        canvas.drawBitmap(bitmap, xPos, yPos, drawPaint);
    }
    
    public void paintRect(Rect rectangle, LogBrush brush)
    {
        if (rectangle == null || brush == null) {
            return;
        }
        // Style 1 paints nothing.
        if (brush.getStyle() == 1) {
            // don't paint with the NULL brush
            return;
        }

        // Clamp drawing rectangle to the canvas bounds.
        Rect rect = new Rect(0, 0, width, height);
        if (!rect.intersect(rectangle)) {
            // don't paint if rectangle is positioned outside the canvas
            return;
        }

        switch (brush.getStyle()) {
        case 0:
            // The brush color is in form 0x00BBGGRR, but canvas
            // uses 0xAARRGGBB
            fillRect(rect, brush.getColor());
            break;
        case 2:
            fillHatch(rect, brush.getHatch(), brush.getColor());
            break;
        case 3:
        // Styles 3 and 7 tile the brush's pattern canvas.
        case 7:
            copyFrom(rect, brush.getPattern());
            break;
        }
    }
    
    /**
     * Loads the bitmap pixels once and then caches them. The first check runs without the lock, so
     * once the array is set it is returned directly.
     */
    public int[] getPixels()
    {
        if (pixels != null) {
            return pixels;
        }
        synchronized (this) {
            if (buffer == null) {
                this.buffer = IntBuffer.allocate(width * Math.abs(height));
            }
            bitmap.copyPixelsToBuffer(buffer);
            pixels = buffer.array();
            return pixels;
        }
    }

    /**
     * Pushes the pixel buffer back into the bitmap. It does nothing if the pixels were never
     * loaded.
     */
    public synchronized void clearTarget()
    {
        if (buffer != null) {
            buffer.clear();
            bitmap.copyPixelsFromBuffer(buffer);
        }
    }
}
