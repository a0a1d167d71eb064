/*
 * Wraps an Android Bitmap as a drawable image. The two-image constructor builds an ARGB picture
 * from one source and erases it wherever a second source is bright in red, using a silhouette
 * colour filter with DST_OUT. The scaled and drawInto methods fit the image to a target size,
 * scaling only past set thresholds and otherwise centering it.
 */
package com.lanronix.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.util.FloatMath;

public class Sprite extends Spacer
{
    /**
     * Colour matrix that outputs black with alpha equal to the source's red channel, so only red
     * brightness decides how much is erased.
     */
    private static final ColorFilter SILHOUETTE_FILTER = new ColorMatrixColorFilter(new float[] {
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        1, 0, 0, 0, 0
    });
    
    /**
     * DST_OUT keeps the destination only where the drawn source is transparent, scaling
     * destination alpha by one minus source alpha.
     */
    private static final Xfermode CLEAR_MODE = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    
    protected Bitmap bitmap;
    
    public Sprite(Bitmap bitmap)
    {
        if (bitmap == null) {
            throw new NullPointerException();
        }
        this.bitmap = bitmap;
    }
    
    public Sprite(Bitmap data, Bitmap dataRight)
    {
        Rect rightFrame = null;
        // create the widget image with an alpha channel
        Canvas g2d;
        // With a second image, that image becomes the picture and all of data is the erase mask;
        // without one, data is read as two stacked halves, lower half the picture and upper half
        // the mask.
        if (dataRight != null) {
            bitmap = Bitmap.createBitmap(dataRight.getWidth(),
                    dataRight.getHeight(), Bitmap.Config.ARGB_8888);
            g2d = new Canvas(bitmap);
            g2d.drawBitmap(dataRight, 0,0, null);
        }
        else {
            int halfWidth = data.getWidth();
            int halfHeight = data.getHeight() / 2;
    
            bitmap = Bitmap.createBitmap(halfWidth, halfHeight, Bitmap.Config.ARGB_8888);
            g2d = new Canvas(bitmap);
            rightFrame = new Rect(0, 0, halfWidth, halfHeight);
            g2d.drawBitmap(data, new Rect(0, rightFrame.bottom, rightFrame.right,
                    rightFrame.bottom * 2), rightFrame, null);
        }

        // create drawing paint with the silhouette filter
        Paint dstPaint = new Paint();
        dstPaint.setAntiAlias(true);

        dstPaint.setColorFilter(SILHOUETTE_FILTER);
        dstPaint.setXfermode(CLEAR_MODE);

        // Drawing data through dstPaint clears picture pixels where the mask's red is high; for a
        // stacked image only the upper-half rectangle is read.
        if (rightFrame == null) {
            g2d.drawBitmap(data, 0,0, dstPaint);
        }
        else {
            g2d.drawBitmap(data, rightFrame, rightFrame, dstPaint);
        }
    }
    
    /**
     * Scales the sprite into a square of the given size, keeping the
     * aspect ratio.
     */
    public Bitmap scaleSquare(int patternSize)
    {
        return scaled(patternSize, patternSize);
    }

    public Bitmap scaled(int newWidth, int newHeight)
    {
        final int oldWidth = bitmap.getWidth(),
                  oldHeight = bitmap.getHeight();
        Bitmap result;
        // A target of 7 px or less in either dimension, or equal to the current size, returns this
        // sprite's own bitmap instead of a copy.
        if (newWidth > 7 && newHeight > 7 && (newWidth != oldWidth || newHeight != oldHeight)) {
            result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas g2d = new Canvas(result);

            // define area to draw the image into
            Rect area;
            // Zoom to fit only when shrinking, or when growing by at least half in some dimension;
            // smaller enlargements keep the original size and are just centered.
            if (oldWidth > newWidth || oldHeight > newHeight || oldWidth * 3 <= newWidth * 2 || oldHeight * 3 <= newHeight * 2)
            {
                float zoom = (float)newWidth / oldWidth;
                float zoomY = (float)newHeight / oldHeight;
                if (!(zoom < zoomY)) zoom = zoomY;
                // Zooms above 2 become whole factors: 16x16 into 40x40 gives 2.5, floored to 2, so
                // a 32x32 area offset by 4 on each axis.
                if (zoom > 2.0F) zoom = FloatMath.floor(zoom);
                area = new Rect(0,0, (int)(oldWidth * zoom), (int)(oldHeight * zoom));
            }
            else {
                area = new Rect(0,0, oldWidth, oldHeight);
            }
            if (area.width() < newWidth) area.offset((newWidth - area.width()) / 2, 0);
            if (area.height() < newHeight) area.offset(0, (newHeight - area.height()) / 2);

            Paint paint = new Paint();
            paint.setAntiAlias(false);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            g2d.drawBitmap(bitmap, null, area, paint);
        }
        else {
            result = bitmap;
        }
        return result;
    }
    
    public void draw(Canvas g, float x, float y)
    {
        g.drawBitmap(bitmap, x, y, null);
    }
    
    public void drawInto(Canvas g, Rect rect)
    {
        int excessWidth = bitmap.getWidth() - rect.width();
        int excessHeight = bitmap.getHeight() - rect.height();
        // Example: a 20 px wide bitmap in a 24 px rect has excess -4 and is drawn 2 px in from the
        // left; an excess of 1 shifts by 0.
        if (excessWidth > 1 || excessHeight > 1) {
            g.drawBitmap(bitmap, null, rect, null);
        }
        else { // unscaled unless the bitmap is more than 1 px larger
            g.drawBitmap(bitmap, rect.left - excessWidth / 2, rect.top - excessHeight / 2, null);
        }
    }
    
    public int getWidth()
    {
        return bitmap.getWidth();
    }
    
    public int getHeight()
    {
        return bitmap.getHeight();
    }
}
