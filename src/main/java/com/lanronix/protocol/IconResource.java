/*
 * Builds the displayable content for resource kind 5 from an ImageHeader. A size that fits in a
 * short is taken as a cursor identifier and resolved through ViewportController. Otherwise the
 * header's pixel area holds encoded color and mask bitmaps, which are decoded and combined. A null
 * result from any path raises GteException.
 */
package com.lanronix.protocol;

import android.graphics.Bitmap;

import com.lanronix.client.ViewportController;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IconResource extends AppListTask {
    public IconResource(ResourceContext context, short id, ByteBuffer buffer) throws GteException {
        super(context, 5, id);
        ImageHeader header = new ImageHeader(buffer);
        if(ViewportController.isShortValue(header.getSize())) {
            ViewportController controller = ViewportController.getInstance();
            if(header.getBitCount() != 0) {
                content = controller.getCustomCursor((int)header.getSize());
            } else {
                content = controller.getCursorImage((int)header.getSize());
                // fall back to the default cursor
                if(content == null)
                    content = controller.getCursorImage(32512);
            }
        } else {
            boolean mask = (header.getBitCount() != 0);
            int width = header.getWidth();
            int height = header.getHeight();
            ByteBuffer pixels = header.getPixels();
            // Nonzero header fields signal which parts are present: bitsOffset for the color
            // bitmap, which starts at the start of the pixel area, and colorsUsed for the mask,
            // which starts at bitsOffset.
            Bitmap colorMap = (header.getBitsOffset() != 0) ? BitmapDecoder2.decode(pixels) : null;
            Bitmap maskMap = null;
            if(header.getColorsUsed() != 0) {
                ((Buffer) pixels).position(header.getBitsOffset());
                maskMap = BitmapDecoder2.decode(pixels.slice().order(pixels.order()));
                ((Buffer) pixels).position(0);
            }
            if(mask)
                content = ViewportController.createOverlay(colorMap, maskMap);
            else
                content = ViewportController.createCursor(width, height, colorMap, maskMap);
        }
        if(content == null)
            throw new GteException(23, 1, "icon");
    }
}
