package com.lanronix.client;

import android.graphics.Bitmap;

/**
 * One set of window frame bitmaps, filled by FrameTheme and drawn by OverlayLayout.
 */
public class FrameImages
{
    // edges
    public Bitmap left, right, top, bottom;

    // corners of a frame without a caption, and the bottom corners
    public Bitmap cornerTopLeft, cornerTopRight, bottomLeft, bottomRight;

    // title-bar corners
    public Bitmap topLeft, topRight;

    // caption bar: left end, left fill, centre, right fill, right end
    public Bitmap title1, title2, title3, title4, title5;

    // caption buttons
    public Bitmap menu, menuPressed;
    public Bitmap hide, hidePressed;
    public Bitmap maximize, maximizePressed;
    public Bitmap maximizeToggled, maximizeTogglePressed;
    public Bitmap close, closePressed;
}
