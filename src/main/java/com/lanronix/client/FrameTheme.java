/*
 * Loads a window frame theme from the PNG entries of a ZIP stream into four FrameImages sets:
 * active and inactive, each with a small variant. It also fills in the parts the theme leaves out.
 * The ZIP constructor decodes each PNG into a map keyed by bare file name, and assignNamedImages
 * copies recognised keys into the sets. Four fill passes then derive missing edges, caption
 * pieces, corners and buttons by rotating, mirroring, half-scaling or borrowing from another set.
 * Each pass handles active before inactive, because inactive slots fall back to active ones, and
 * normal before small, because small slots are made from normal ones. getBounds and getImages read
 * the finished sets.
 */
package com.lanronix.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Window frame images for active and inactive, normal and small frames.
 */
public class FrameTheme
{
    /**
     * Edge and corner slots of the small sets hold the same Bitmap objects as the normal sets,
     * while caption and button slots of the small sets get half-scale copies made by halfScale.
     */
    private FrameImages activeImages          = new FrameImages();
    private FrameImages inactiveImages        = new FrameImages();
    private FrameImages activeSmallImages     = new FrameImages();
    private FrameImages inactiveSmallImages   = new FrameImages();

    /**
     * Built on the first halfScale call and reused by every later call, since it only ever holds a
     * scale of 0.5 on both axes.
     */
    private static Matrix halfScaleMatrix = null;

    /**
     * Runs none of the load or fill steps, so no fallback, rotated, mirrored or half-scale image
     * is derived for the four sets.
     */
    public FrameTheme()
    {
    }

    /**
     * Creates a set of frame images from the PNG files in a ZIP stream. Each image
     * is keyed by its file name without directory and extension.
     */
    public FrameTheme(ZipInputStream stream)
        throws GraphicsException, IOException
    {
        // Raw map from bare name to decoded Bitmap; a later entry that reduces to the same key
        // replaces the earlier one in the map.
        Map images = new HashMap();

        for (;;)
        {
            // getNextEntry positions the stream at the start of the next entry's data, so
            // decodeStream below reads only that entry; null means the archive has no more
            // entries.
            ZipEntry entry = stream.getNextEntry();
            if (entry == null)
                break;
            String name = entry.getName();
            // The length check skips an entry named exactly ".png", which would otherwise give an
            // empty key. The suffix test is case-sensitive, so a name ending ".PNG" is skipped.
            if (name.length() <= 4 || !name.endsWith(".png"))
                continue;
            // Entries that BitmapFactory cannot decode come back as null and are dropped without
            // raising an error.
            Bitmap img = BitmapFactory.decodeStream(stream);
            if (img == null)
                continue;

            // Removes any directory part and the four-character extension. For
            // "theme/left-active.png", p is 5 and the key becomes "left-active". With no slash, p
            // is -1 and the substring starts at 0.
            int p = name.lastIndexOf('/');
            name = name.substring(p + 1, name.length() - 4);

            images.put(name, img);
        }

        // The fill passes run inside this call, so a theme lacking a required group fails here
        // with GraphicsException.
        assignNamedImages(images);
    }

    /**
     * Turns an image upside down, so a right edge can stand in for a left edge, or a bottom edge
     * for a top edge.
     */
    private static Bitmap rotate180(Bitmap map)
    {
        return rotate(map, 180);
    }

    /**
     * Rotates about the image centre. createBitmap sizes the result to the rotated bounds, so at
     * 90 or 270 degrees width and height swap; for example, a 30x10 image becomes 10x30. The true
     * flag asks for filtered sampling.
     */
    private static Bitmap rotate(Bitmap map, float angle)
    {
        int w = map.getWidth();
        int h = map.getHeight();

        Matrix rotator = new Matrix();
        rotator.postRotate(angle, (float)w / 2, (float)h / 2);

        return Bitmap.createBitmap(map, 0, 0, w, h, rotator, true);
    }

    /**
     * Guarantees left, right, top and bottom for all four sets, or throws when the active set has
     * no edge image at all. Left is settled first because right and top may be derived from it.
     */
    private void fillEdgeImages()
        throws GraphicsException
    {
        // Sources are tried in order: right turned 180 degrees, bottom turned 90, then top turned
        // 270.
        if (activeImages.left == null)
        {
            if (activeImages.right != null)
                 activeImages.left = rotate180(activeImages.right);
            else if (activeImages.bottom != null)
                 activeImages.left = rotate90(activeImages.bottom);
            else if (activeImages.top != null)
                 activeImages.left = rotate270(activeImages.top);
            else
                 throw new GraphicsException("Missing left, top, right, bottom edges");
        }

        // Reached with left always set, since the block above either assigns it or throws.
        if (activeImages.right == null) 
            activeImages.right = rotate180(activeImages.left);

        // Prefers flipping the bottom edge and only rotates the left edge when neither horizontal
        // edge was supplied.
        if (activeImages.top == null)
        {
            if (activeImages.bottom != null) 
                activeImages.top = rotate180(activeImages.bottom);
            else
                activeImages.top = rotate90(activeImages.left);
        }

        if (activeImages.bottom == null)
            activeImages.bottom = rotate180(activeImages.top);

        // Same search as for the active left edge, except that a theme with no inactive edges
        // borrows the active bitmap instead of throwing.
        if (inactiveImages.left == null)
        {
            if (inactiveImages.right != null)
                 inactiveImages.left = rotate180(inactiveImages.right);
            else if (inactiveImages.bottom != null)
                 inactiveImages.left = rotate90(inactiveImages.bottom);
            else if (inactiveImages.top != null)
                 inactiveImages.left = rotate270(inactiveImages.top);
            else
                 inactiveImages.left = activeImages.left;

            // When left came from another inactive edge, right is still null here and the active
            // right edge is used as is, rather than rotating the inactive left edge.
            if (inactiveImages.right == null) 
                 inactiveImages.right = activeImages.right;
        }

        if (inactiveImages.right == null) 
            inactiveImages.right = rotate180(inactiveImages.left);

        if (inactiveImages.top == null)
        {
            if (inactiveImages.bottom != null) 
                inactiveImages.top = rotate180(inactiveImages.bottom);
            else
                inactiveImages.top = rotate90(inactiveImages.left);
        }

        if (inactiveImages.bottom == null)
            inactiveImages.bottom = rotate180(inactiveImages.top);

        // assignNamedImages already set small edges for named files, so these checks only pick up
        // edges derived above, sharing the same Bitmap objects.
        if (activeSmallImages.left == null)
            activeSmallImages.left = activeImages.left;

        if (activeSmallImages.top == null)
            activeSmallImages.top = activeImages.top;

        if (activeSmallImages.right == null)
            activeSmallImages.right = activeImages.right;

        if (activeSmallImages.bottom == null)
            activeSmallImages.bottom = activeImages.bottom;

        if (inactiveSmallImages.left == null)
            inactiveSmallImages.left = inactiveImages.left;

        if (inactiveSmallImages.top == null)
            inactiveSmallImages.top = inactiveImages.top;

        if (inactiveSmallImages.right == null)
            inactiveSmallImages.right = inactiveImages.right;

        if (inactiveSmallImages.bottom == null)
            inactiveSmallImages.bottom = inactiveImages.bottom;
    }

    /**
     * Each recognised key sets its own slots, so the unordered HashMap iteration gives the same
     * result in any order. Edges and corners go into both normal and small sets. Buttons and
     * captions go only into normal sets, and pressed buttons only into the active set.
     */
    private void assignNamedImages(Map images)
        throws GraphicsException
    {
        for (Iterator elements = images.keySet().iterator(); elements.hasNext(); )
        {
            String name = (String)elements.next();
            Bitmap image = (Bitmap)images.get(name);

            if (name.equals("bottom-active"))
            { // active bottom edge
                activeSmallImages.bottom = activeImages.bottom = image;
            }
            else if (name.equals("bottom-inactive"))
            { // inactive bottom edge
                inactiveSmallImages.bottom = inactiveImages.bottom = image;
            }
            else if (name.equals("bottom-left-active"))
            { // active bottom-left corner
                activeSmallImages.bottomLeft = activeImages.bottomLeft = image;
            }
            else if (name.equals("bottom-left-inactive"))
            { // inactive bottom-left corner
                inactiveSmallImages.bottomLeft = inactiveImages.bottomLeft = image;
            }
            else if (name.equals("bottom-right-active"))
            { // active bottom-right corner
                activeSmallImages.bottomRight = activeImages.bottomRight = image;
            }
            else if (name.equals("bottom-right-inactive"))
            { // inactive bottom-right corner
                inactiveSmallImages.bottomRight = inactiveImages.bottomRight = image;
            }
            else if (name.equals("close-active"))
            { // active close button
                activeImages.close = image;
            }
            else if (name.equals("close-inactive"))
            { // inactive close button
                inactiveImages.close = image;
            }
            else if (name.equals("close-pressed"))
            { // close button while pressed
                activeImages.closePressed = image;
            }
            else if (name.equals("hide-active"))
            { // active hide button
                activeImages.hide = image;
            }
            else if (name.equals("hide-inactive"))
            { // inactive hide button
                inactiveImages.hide = image;
            }
            else if (name.equals("hide-pressed"))
            { // hide button while pressed
                activeImages.hidePressed = image;
            }
            else if (name.equals("left-active"))
            { // active left edge
                activeSmallImages.left = activeImages.left = image;
            }
            else if (name.equals("left-inactive"))
            { // inactive left edge
                inactiveSmallImages.left = inactiveImages.left = image;
            }
            else if (name.equals("maximize-active"))
            { // active maximize button
                activeImages.maximize = image;
            }
            else if (name.equals("maximize-inactive"))
            { // inactive maximize button
                inactiveImages.maximize = image;
            }
            else if (name.equals("maximize-pressed"))
            { // maximize button while pressed
                activeImages.maximizePressed = image;
            }
            else if (name.equals("maximize-toggled-active"))
            { // active unmaximize button
                activeImages.maximizeToggled = image;
            }
            else if (name.equals("maximize-toggled-inactive"))
            { // inactive unmaximize button
                inactiveImages.maximizeToggled = image;
            }
            else if (name.equals("maximize-toggled-pressed"))
            { // pressed unmaximize button
                activeImages.maximizeTogglePressed = image;
            }
            else if (name.equals("menu-active"))
            { // active window menu button
                activeImages.menu = image;
            }
            else if (name.equals("menu-inactive"))
            { // inactive window menu button
                inactiveImages.menu = image;
            }
            else if (name.equals("menu-pressed"))
            { // window menu button while pressed
                activeImages.menuPressed = image;
            }
            else if (name.equals("right-active"))
            { // active right edge
                activeSmallImages.right = activeImages.right = image;
            }
            else if (name.equals("right-inactive"))
            { // inactive right edge
                inactiveSmallImages.right = inactiveImages.right = image;
            }
            else if (name.equals("title-1-active"))
            { // active left-hand title image
                activeImages.title1 = image;
            }
            else if (name.equals("title-1-inactive"))
            { // inactive left-hand title image
                inactiveImages.title1 = image;
            }
            else if (name.equals("title-2-active"))
            { // active left-hand title fill image
                activeImages.title2 = image;
            }
            else if (name.equals("title-2-inactive"))
            { // inactive left-hand title fill image
                inactiveImages.title2 = image;
            }
            else if (name.equals("title-3-active"))
            { // active center title image
                activeImages.title3 = image;
            }
            else if (name.equals("title-3-inactive"))
            { // inactive center title image
                inactiveImages.title3 = image;
            }
            else if (name.equals("title-4-active"))
            { // active right-hand title fill image
                activeImages.title4 = image;
            }
            else if (name.equals("title-4-inactive"))
            { // inactive right-hand title fill image
                inactiveImages.title4 = image;
            }
            else if (name.equals("title-5-active"))
            { // active right-hand title image
                activeImages.title5 = image;
            }
            else if (name.equals("title-5-inactive"))
            { // inactive right-hand title image
                inactiveImages.title5 = image;
            }
            else if (name.equals("top-left-active"))
            { // active top-left corner
                activeSmallImages.topLeft = activeImages.topLeft = image;
            }
            else if (name.equals("top-left-inactive"))
            { // inactive top-left corner
                inactiveSmallImages.topLeft = inactiveImages.topLeft = image;
            }
            else if (name.equals("top-right-active"))
            { // active top-right corner
                activeSmallImages.topRight = activeImages.topRight = image;
            }
            else if (name.equals("top-right-inactive"))
            { // inactive top-right corner
                inactiveSmallImages.topRight = inactiveImages.topRight = image;
            }
            else
            { // unrecognized image, release it
                // Bitmaps under keys that match none of the names are recycled here, so nothing
                // keeps them.
                image.recycle();
            }
        }

        // Order of these four passes decides which GraphicsException is reported first when
        // several groups are missing. No pass reads slots set by another.
        fillEdgeImages();
        fillCaptionImages();
        fillCornerImages();
        fillButtonImages();
    }

    /**
     * Quarter turn used to make a vertical edge from a horizontal one or the reverse; width and
     * height swap in the result.
     */
    private static Bitmap rotate90(Bitmap map)
    {
        return rotate(map, 90);
    }

    private static Bitmap rotate270(Bitmap map)
    {
        return rotate(map, 270);
    }

    /**
     * Guarantees title1 and title5 for every set, or throws when the active set has no caption
     * piece at all. The other caption slots may remain null.
     */
    private void fillCaptionImages()
        throws GraphicsException
    {
        // Fallback order for the left caption piece: the right end mirrored, the left fill as is,
        // the right fill mirrored, then the centre piece as is.
        if (activeImages.title1 == null)
        {
            if (activeImages.title5 != null)
                activeImages.title1 = mirrorHorizontal(activeImages.title5);
            else if (activeImages.title2 != null)
                activeImages.title1 = activeImages.title2;
            else if (activeImages.title4 != null)
                activeImages.title1 = mirrorHorizontal(activeImages.title4);
            else if (activeImages.title3 != null)
                activeImages.title1 = activeImages.title3;
            else
                throw new GraphicsException("Missing caption bar images");
        }

        // title1 is non-null by this point, so mirroring it always yields a right-hand end.
        if (activeImages.title5 == null)
            activeImages.title5 = mirrorHorizontal(activeImages.title1);

        // Same search for the inactive set, except that an inactive set with no caption pieces
        // borrows active title1 and, if still missing, active title5.
        if (inactiveImages.title1 == null)
        {
            if (inactiveImages.title5 != null)
                inactiveImages.title1 = mirrorHorizontal(inactiveImages.title5);
            else if (inactiveImages.title2 != null)
                inactiveImages.title1 = inactiveImages.title2;
            else if (inactiveImages.title4 != null)
                inactiveImages.title1 = mirrorHorizontal(inactiveImages.title4);
            else if (inactiveImages.title3 != null)
                inactiveImages.title1 = inactiveImages.title3;
            else
                inactiveImages.title1 = activeImages.title1;

            if (inactiveImages.title5 == null)
                inactiveImages.title5 = activeImages.title5;
        }

        if (inactiveImages.title5 == null)
            inactiveImages.title5 = mirrorHorizontal(inactiveImages.title1);

        // Missing inactive fill and centre pieces are copied from the active set, which may itself
        // hold null for them.
        if (inactiveImages.title2 == null)
            inactiveImages.title2 = activeImages.title2;

        if (inactiveImages.title4 == null)
            inactiveImages.title4 = activeImages.title4;

        if (inactiveImages.title3 == null)
            inactiveImages.title3 = activeImages.title3;

        // Small caption pieces are half-scale copies. For example, a 20x24 title1 gives a 10x12
        // small title1.
        if (activeSmallImages.title1 == null)
            activeSmallImages.title1 = halfScale(activeImages.title1);

        // The fill images title2 and title4 and the centre image title3 may stay null; only
        // non-null ones get a small copy. title1 and title5 are always non-null here, so they are
        // scaled directly.
        if (activeSmallImages.title2 == null && activeImages.title2 != null)
            activeSmallImages.title2 = halfScale(activeImages.title2);

        if (activeSmallImages.title3 == null && activeImages.title3 != null)
            activeSmallImages.title3 = halfScale(activeImages.title3);

        if (activeSmallImages.title4 == null && activeImages.title4 != null)
            activeSmallImages.title4 = halfScale(activeImages.title4);

        if (activeSmallImages.title5 == null)
            activeSmallImages.title5 = halfScale(activeImages.title5);

        // Inactive small pieces are scaled from the already completed inactive normal set, not
        // from the active one.
        if (inactiveSmallImages.title1 == null)
            inactiveSmallImages.title1 = halfScale(inactiveImages.title1);

        if (inactiveSmallImages.title2 == null && inactiveImages.title2 != null)
            inactiveSmallImages.title2 = halfScale(inactiveImages.title2);

        if (inactiveSmallImages.title3 == null && inactiveImages.title3 != null)
            inactiveSmallImages.title3 = halfScale(inactiveImages.title3);

        if (inactiveSmallImages.title4 == null && inactiveImages.title4 != null)
            inactiveSmallImages.title4 = halfScale(inactiveImages.title4);

        if (inactiveSmallImages.title5 == null)
            inactiveSmallImages.title5 = halfScale(inactiveImages.title5);
    }

    /**
     * Fills the corner slots of all four sets, or throws when the active set has no corner image.
     * assignNamedImages never sets cornerTopLeft or cornerTopRight, so these two are always
     * derived here.
     */
    private void fillCornerImages()
        throws GraphicsException
    {
        // For example, with only top-left-active supplied, cornerTopLeft becomes topLeft.
        // cornerTopRight and topRight become horizontal mirrors of it, and bottomLeft and
        // bottomRight become vertical flips of the two top corners.
        if (activeImages.cornerTopLeft == null)
        {
            // Search order: the top-right corner mirrored, the bottom-left flipped vertically, the
            // bottom-right turned 180 degrees, then topLeft as is, then topRight mirrored.
            if (activeImages.cornerTopRight != null)
                activeImages.cornerTopLeft = mirrorHorizontal(activeImages.cornerTopRight);
            else if (activeImages.bottomLeft != null)
                activeImages.cornerTopLeft = mirrorVertical(activeImages.bottomLeft);
            else if (activeImages.bottomRight != null)
                activeImages.cornerTopLeft = rotate180(activeImages.bottomRight);
            else if (activeImages.topLeft != null)
                activeImages.cornerTopLeft = activeImages.topLeft;
            else if (activeImages.topRight != null)
                activeImages.cornerTopLeft = mirrorHorizontal(activeImages.topRight);
            else
                throw new GraphicsException("Missing window corner images");
        }

        if (activeImages.cornerTopRight == null)
        {
            // A supplied bottom-right corner is preferred over mirroring the left corner, so an
            // asymmetric theme keeps its right-hand shape.
            if (activeImages.bottomRight != null)
                activeImages.cornerTopRight = mirrorVertical(activeImages.bottomRight);
            else
                activeImages.cornerTopRight = mirrorHorizontal(activeImages.cornerTopLeft);
        }

        // When neither top corner was supplied, both are taken from the corner images derived
        // above.
        if (activeImages.topLeft == null)
        {
            if (activeImages.topRight != null)
                activeImages.topLeft = mirrorHorizontal(activeImages.topRight);
            else
            {
                activeImages.topLeft = activeImages.cornerTopLeft;
                activeImages.topRight = activeImages.cornerTopRight;
            }
        }

        if (activeImages.topRight == null)
            activeImages.topRight = mirrorHorizontal(activeImages.topLeft);

        // Bottom corners missing from the theme are vertical flips of the matching top corner
        // images.
        if (activeImages.bottomLeft == null)
            activeImages.bottomLeft = mirrorVertical(activeImages.cornerTopLeft);

        if (activeImages.bottomRight == null)
            activeImages.bottomRight = mirrorVertical(activeImages.cornerTopRight);

        // Same search for the inactive set, falling back to the active corner when the inactive
        // set supplies none.
        if (inactiveImages.cornerTopLeft == null)
        {
            if (inactiveImages.cornerTopRight != null)
                inactiveImages.cornerTopLeft = mirrorHorizontal(inactiveImages.cornerTopRight);
            else if (inactiveImages.bottomLeft != null)
                inactiveImages.cornerTopLeft = mirrorVertical(inactiveImages.bottomLeft);
            else if (inactiveImages.bottomRight != null)
                inactiveImages.cornerTopLeft = rotate180(inactiveImages.bottomRight);
            else if (inactiveImages.topLeft != null)
                inactiveImages.cornerTopLeft = inactiveImages.topLeft;
            else if (inactiveImages.topRight != null)
                inactiveImages.cornerTopLeft = mirrorHorizontal(inactiveImages.topRight);
            else
                inactiveImages.cornerTopLeft = activeImages.cornerTopLeft;

			// When the inactive set lacks both the top-right corner and the bottom-right corner,
			// the active top-right corner is borrowed rather than mirrored from the inactive left
			// one.
			if (inactiveImages.cornerTopRight == null && inactiveImages.bottomRight == null)
				inactiveImages.cornerTopRight = activeImages.cornerTopRight;
        }

        if (inactiveImages.cornerTopRight == null)
        {
            if (inactiveImages.bottomRight != null)
                inactiveImages.cornerTopRight = mirrorVertical(inactiveImages.bottomRight);
            else
                inactiveImages.cornerTopRight = mirrorHorizontal(inactiveImages.cornerTopLeft);
        }

        // With neither inactive top corner present, both are taken from the finished active set.
        if (inactiveImages.topLeft == null)
        {
            if (inactiveImages.topRight != null)
                inactiveImages.topLeft = mirrorHorizontal(inactiveImages.topRight);
            else
            {
                inactiveImages.topLeft = activeImages.topLeft;
                inactiveImages.topRight = activeImages.topRight;
            }
        }

        if (inactiveImages.topRight == null)
            inactiveImages.topRight = mirrorHorizontal(inactiveImages.topLeft);

        if (inactiveImages.bottomLeft == null)
            inactiveImages.bottomLeft = mirrorVertical(inactiveImages.cornerTopLeft);

        if (inactiveImages.bottomRight == null)
            inactiveImages.bottomRight = mirrorVertical(inactiveImages.cornerTopRight);

		// Small sets share the corner Bitmap objects of their normal set; corners are not scaled
		// down.
		if (activeSmallImages.topLeft == null)
			activeSmallImages.topLeft = activeImages.topLeft;

		if (activeSmallImages.cornerTopLeft == null)
			activeSmallImages.cornerTopLeft = activeImages.cornerTopLeft;

        if (activeSmallImages.topRight == null)
			activeSmallImages.topRight = activeImages.topRight;

		if (activeSmallImages.cornerTopRight == null)
			activeSmallImages.cornerTopRight = activeImages.cornerTopRight;

		if (activeSmallImages.bottomLeft == null)
			activeSmallImages.bottomLeft = activeImages.bottomLeft;

		if (activeSmallImages.bottomRight == null)
			activeSmallImages.bottomRight = activeImages.bottomRight;

		if (inactiveSmallImages.topLeft == null)
			inactiveSmallImages.topLeft = inactiveImages.topLeft;

		if (inactiveSmallImages.cornerTopLeft == null)
			inactiveSmallImages.cornerTopLeft = inactiveImages.cornerTopLeft;

        if (inactiveSmallImages.topRight == null)
			inactiveSmallImages.topRight = inactiveImages.topRight;

		if (inactiveSmallImages.cornerTopRight == null)
			inactiveSmallImages.cornerTopRight = inactiveImages.cornerTopRight;

		if (inactiveSmallImages.bottomLeft == null)
			inactiveSmallImages.bottomLeft = inactiveImages.bottomLeft;

		if (inactiveSmallImages.bottomRight == null)
			inactiveSmallImages.bottomRight = inactiveImages.bottomRight;
    }

    /**
     * Translating by minus the width and then scaling x by -1 maps x to width minus x. For
     * example, with width 10, x = 2 goes to -8 and then to 8, so the image is mirrored left to
     * right within the same bounds.
     */
    private static Bitmap mirrorHorizontal(Bitmap image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        Matrix mirror = new Matrix();
        mirror.postTranslate(-width, 0);
        mirror.postScale(-1, 1);
        return Bitmap.createBitmap(image, 0, 0, width, height, mirror, true);
    }

    /**
     * Requires close, hide and maximize images (or a substitute for each) in the active set and
     * throws otherwise. The menu button is optional and may stay null in every set.
     */
    private void fillButtonImages()
        throws GraphicsException
    {
        // Falls back to the inactive close image, then to the pressed image.
        if (activeImages.close == null)
        {
            if (inactiveImages.close != null)
                activeImages.close = inactiveImages.close;
            else if (activeImages.closePressed != null)
                activeImages.close = activeImages.closePressed;
            else
                throw new GraphicsException("Missing close button image");
        }

        // Without a pressed image, the normal image is shown when pressed too.
        if (activeImages.closePressed == null)
           activeImages.closePressed = activeImages.close;

        if (activeImages.hide == null)
        {
            if (inactiveImages.hide != null)
                activeImages.hide = inactiveImages.hide;
            else if (activeImages.hidePressed != null)
                activeImages.hide = activeImages.hidePressed;
            else
                throw new GraphicsException("Missing minimize button image");
        }

        if (activeImages.hidePressed == null)
           activeImages.hidePressed = activeImages.hide;

        // The maximize and toggled images stand in for each other first. For example, with only
        // maximize-toggled-active supplied, maximize, maximizePressed and maximizeTogglePressed
        // all end up as that one bitmap.
        if (activeImages.maximize == null)
            activeImages.maximize = activeImages.maximizeToggled;
        else if (activeImages.maximizeToggled == null)
            activeImages.maximizeToggled = activeImages.maximize;

        // Still null only when neither the maximize image nor the toggled image was supplied;
        // inactive and pressed variants are then tried.
        if (activeImages.maximize == null)
        {
            if (inactiveImages.maximize != null)
                activeImages.maximize = inactiveImages.maximize;
            else if (activeImages.maximizePressed != null)
                activeImages.maximize = activeImages.maximizePressed;
            else
                throw new GraphicsException("Missing maximize button image");
        }

        if (activeImages.maximizePressed == null)
           activeImages.maximizePressed = activeImages.maximize;

        if (activeImages.maximizeToggled == null)
           activeImages.maximizeToggled = activeImages.maximize;

        // Defaults to the maximize pressed image, which by now is non-null.
        if (activeImages.maximizeTogglePressed == null)
           activeImages.maximizeTogglePressed = activeImages.maximizePressed;

        // No exception here: a theme may leave out the menu button entirely.
        if (activeImages.menu == null)
        {
            if (inactiveImages.menu != null)
                activeImages.menu = inactiveImages.menu;
            else if (activeImages.menuPressed != null)
                activeImages.menu = activeImages.menuPressed;
        }

        if (activeImages.menuPressed == null) {
            activeImages.menuPressed = activeImages.menu;
            }

        if (inactiveImages.menu == null)
            inactiveImages.menu = activeImages.menu;

        // assignNamedImages never gives the inactive set pressed images, so they are always copied
        // from the active set here.
        if (inactiveImages.menuPressed == null)
            inactiveImages.menuPressed = activeImages.menuPressed;

        if (inactiveImages.hide == null)
            inactiveImages.hide = activeImages.hide;

        if (inactiveImages.hidePressed == null)
            inactiveImages.hidePressed = activeImages.hidePressed;

        if (inactiveImages.maximize == null)
            inactiveImages.maximize = activeImages.maximize;

        if (inactiveImages.maximizePressed == null)
            inactiveImages.maximizePressed = activeImages.maximizePressed;

        if (inactiveImages.maximizeToggled == null)
            inactiveImages.maximizeToggled = activeImages.maximizeToggled;

        if (inactiveImages.maximizeTogglePressed == null)
            inactiveImages.maximizeTogglePressed = activeImages.maximizeTogglePressed;

        if (inactiveImages.close == null)
            inactiveImages.close = activeImages.close;

        if (inactiveImages.closePressed == null)
            inactiveImages.closePressed = activeImages.closePressed;

		// Menu images are scaled only when present; every other button is non-null by now and is
		// scaled unconditionally.
		if (activeSmallImages.menu == null && activeImages.menu != null)
            activeSmallImages.menu = halfScale(activeImages.menu);

		if (activeSmallImages.menuPressed == null && activeImages.menuPressed != null)
            activeSmallImages.menuPressed = halfScale(activeImages.menuPressed);

		if (activeSmallImages.hide == null)
			activeSmallImages.hide = halfScale(activeImages.hide);

		if (activeSmallImages.hidePressed == null)
			activeSmallImages.hidePressed = halfScale(activeImages.hidePressed);

		if (activeSmallImages.maximize == null)
			activeSmallImages.maximize = halfScale(activeImages.maximize);

		if (activeSmallImages.maximizePressed == null)
			activeSmallImages.maximizePressed = halfScale(activeImages.maximizePressed);

		if (activeSmallImages.maximizeToggled == null)
			activeSmallImages.maximizeToggled = halfScale(activeImages.maximizeToggled);

		if (activeSmallImages.maximizeTogglePressed == null)
			activeSmallImages.maximizeTogglePressed = halfScale(activeImages.maximizeTogglePressed);

		if (activeSmallImages.close == null)
			activeSmallImages.close = halfScale(activeImages.close);

		if (activeSmallImages.closePressed == null)
			activeSmallImages.closePressed = halfScale(activeImages.closePressed);

		// Inactive small buttons are scaled from the completed inactive normal set.
		if (inactiveSmallImages.menu == null && inactiveImages.menu != null)
            inactiveSmallImages.menu = halfScale(inactiveImages.menu);

		if (inactiveSmallImages.menuPressed == null && inactiveImages.menuPressed != null)
            inactiveSmallImages.menuPressed = halfScale(inactiveImages.menuPressed);

		if (inactiveSmallImages.hide == null)
			inactiveSmallImages.hide = halfScale(inactiveImages.hide);

		if (inactiveSmallImages.hidePressed == null)
			inactiveSmallImages.hidePressed = halfScale(inactiveImages.hidePressed);

		if (inactiveSmallImages.maximize == null)
			inactiveSmallImages.maximize = halfScale(inactiveImages.maximize);

		if (inactiveSmallImages.maximizePressed == null)
			inactiveSmallImages.maximizePressed = halfScale(inactiveImages.maximizePressed);

		if (inactiveSmallImages.maximizeToggled == null)
			inactiveSmallImages.maximizeToggled = halfScale(inactiveImages.maximizeToggled);

		if (inactiveSmallImages.maximizeTogglePressed == null)
			inactiveSmallImages.maximizeTogglePressed = halfScale(inactiveImages.maximizeTogglePressed);

		if (inactiveSmallImages.close == null)
			inactiveSmallImages.close = halfScale(inactiveImages.close);

		if (inactiveSmallImages.closePressed == null)
			inactiveSmallImages.closePressed = halfScale(inactiveImages.closePressed);
    }

    /**
     * Mirror of mirrorHorizontal on the y axis: y maps to height minus y, flipping the image top
     * to bottom.
     */
    private static Bitmap mirrorVertical(Bitmap image)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        Matrix mirror = new Matrix();
        mirror.postTranslate(0, -height);
        mirror.postScale(1, -1);
        return Bitmap.createBitmap(image, 0, 0, width, height, mirror, true);
    }

    /**
     * For example, a 20x16 button gives a 10x8 small copy; filtering is on. A new Bitmap is
     * returned on each call, even for the same source.
     */
    private static Bitmap halfScale(Bitmap map)
    {
        if (halfScaleMatrix == null)
        {
            halfScaleMatrix = new Matrix();
            halfScaleMatrix.postScale(0.5f, 0.5f);
        }
        return Bitmap.createBitmap(map, 0, 0, map.getWidth(), map.getHeight(), halfScaleMatrix, true);
    }

    /**
     * Returns frame insets as a Rect whose left, top, right and bottom fields hold the left edge
     * width, caption or top height, right edge width and bottom edge height. Only active sets are
     * read. The Window2 checks are tried in order: not focusable gives all zeros, not interactive
     * gives all ones, and otherwise the insets come from the images.
     */
    public Rect getBounds(int flags, int extraFlags)
    {
        Rect bounds;

        if (!Window2.isFocusable(flags, extraFlags))
            bounds = new Rect(0, 0, 0, 0);
        else if (!Window2.isInteractive(flags, extraFlags))
            bounds = new Rect(1, 1, 1, 1);
        else
        {
            FrameImages map;
            // When isCheckable holds, the small set is used. Its edges share bitmaps with the
            // normal set, so only the top inset can differ, and only on the caption path.
            if (Window2.isCheckable(flags, extraFlags))
                 map = activeSmallImages;
            else
                 map = activeImages;

            int title;
            // The caption path prefers the centre piece's height and falls back to title1, which
            // fillCaptionImages always sets. For example, a 24px-high title3 with 4px side edges
            // and a 6px bottom gives Rect(4, 24, 4, 6).
            if (Window2.isAnchored(flags, extraFlags))
                 title = (map.title3 != null ? map.title3 : map.title1).getHeight();
            else
                 title = map.top.getHeight();

            bounds = new Rect(map.left.getWidth(), title, map.right.getWidth(), map.bottom.getHeight());
        }

        return bounds;
    }

    /**
     * Uses the window's current flags, so the insets follow any later flag change only when called
     * again.
     */
    public Rect getBounds(Window2 window)
    {
        return getBounds(window.getFlags(), window.getExtraFlags());
    }

    /**
     * Returns the live set object, not a copy, so changes made through it affect this theme.
     */
    public FrameImages getImages(boolean active, boolean small)
    {
        if (active)
            return small ? activeSmallImages : activeImages;
        else
            return small ? inactiveSmallImages : inactiveImages;
    }
 }
