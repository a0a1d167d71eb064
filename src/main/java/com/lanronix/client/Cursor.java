package com.lanronix.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * An image to display as mouse pointer.
 */

public class Cursor extends Sprite
{
    /**
     * Hot spot in the coordinates of the cropped bitmap.
     */
    private int hotX, hotY;
    
    /**
     * Builds a mouse pointer from the specified image and mask
     * with the given hot spot.
     * 
     * @param data ARGB pixel data
     */
    public Cursor(int hotSpotX, int hotSpotY, Bitmap data, Bitmap mask)
    {
        super(data, mask);
        this.hotX = hotSpotX;
        this.hotY = hotSpotY;
    }
    
    /**
     * Builds a mouse pointer from the specified image.
     * The hot spot is the image center; the image is cropped
     * only to remove transparent columns or rows around it.
     * 
     * @param data ARGB pixel data
     */
    public Cursor(Bitmap data)
    {
        super(data);
        this.hotX = data.getWidth() / 2;
        this.hotY = data.getHeight() / 2;
        
        // find the non-transparent rectangle
        final int imageWidth = data.getWidth(),
                   imageHeight = data.getHeight();
        // Crops away fully transparent rows and columns, but never past the hot spot, so the hot
        // spot stays inside the image.
        int top, right, bottom, left;
        compute: {
            top = 0;
            while (top < hotY) { // scan the top half above the HotSpot
                // check whether this row is empty
                boolean pixelFound = false;
                for (int col = 0; col < imageWidth; ++col) {
                    if (Color.alpha(data.getPixel(col, top)) != 0) {
                        pixelFound = true;
                        break;
                    }
                }
                if (pixelFound) break;
                ++top;
            }
            bottom = imageHeight - 1;
            while (bottom > hotY) { // scan the bottom half below the HotSpot
                // check whether this row is empty
                boolean pixelFound = false;
                for (int col = 0; col < imageWidth; ++col) {
                    if (Color.alpha(data.getPixel(col, bottom)) != 0) {
                        pixelFound = true;
                        break;
                    }
                }
                if (pixelFound) break;
                --bottom;
            }
            left = 0;
            while (left < hotX) {
                // check whether this column is empty
                boolean pixelFound = false;
                // The column scans cover only the rows kept by the row scans.
                for (int y = top; y <= bottom; ++y) { // starting with the top border
                    if ((Color.alpha(data.getPixel(left, y)) != 0)) {
                        pixelFound = true;
                        break;
                    }
                }
                if (pixelFound) break;
                ++left;
            }
            right = imageWidth - 1;
            while (right > hotX) {
                // check whether this column is empty
                boolean pixelFound = false;
                for (int y = top; y <= bottom; ++y) { // starting with the top border
                    if ((Color.alpha(data.getPixel(right, y)) != 0)) {
                        pixelFound = true;
                        break;
                    }
                }
                if (pixelFound) break;
                --right;
            }
            break compute;
        }
        // Crops only if something was trimmed, then shifts the hot spot into the new bitmap's
        // coordinates. For example, trimming left = 3 turns hotX 16 into 13.
        if (left != 0 || top != 0 || right != imageWidth - 1 || bottom != imageHeight - 1) {
            this.bitmap = Bitmap.createBitmap(data, left, top,
                    right - left + 1, bottom - top + 1);
            this.hotX -= left;
            this.hotY -= top;
        }
    }

    public int getHotSpotX()
    {
        return hotX;
    }
    
    /**
     * Draws so that the hot spot lands at (x, y).
     */
    @Override
    public void draw(Canvas g, float x, float y)
    {
        super.draw(g, x - hotX, y - hotY);
    }

    public int getHotSpotY()
    {
        return hotY;
    }
}
