/*
 * Parses one resource record from a byte buffer into path strings, a style value and up to four
 * images, and picks the image that best fits a requested size. The constructor reads the strings
 * as UTF-16 or as byte strings depending on the remote version. It then reads a length-prefixed
 * first image and, for newer versions, three more images that are inflated before decoding.
 * readImage turns each image buffer into a Sprite through ImageHeader, BitmapDecoder2 and
 * ViewportController. pickImage and getDirectory only read the parsed fields.
 */
package com.lanronix.apps;

import android.graphics.Bitmap;

import com.lanronix.client.Sprite;
import com.lanronix.client.ViewportController;
import com.lanronix.protocol.BitmapDecoder2;
import com.lanronix.protocol.GteException;
import com.lanronix.protocol.ImageHeader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A single resource entry with its path strings and up to four images.
 */
public class ResourceEntry {
    /**
     * The full path of the entry.
     */
    public final String path;
    /**
     * The directory supplied with the entry, may be empty.
     */
    public String directory;
    /**
     * The caption of the entry.
     */
    public String caption;
    /**
     * The name of the entry.
     */
    public final String name;
    /**
     * The style value read from the record.
     */
    public final int style;
    /**
     * The primary image, or null.
     */
    public final Sprite primaryImage;
    /**
     * True if primaryImage is not null.
     */
    public final boolean hasPrimary;
    /**
     * The inflated size of the secondary image, or -1 for older versions.
     */
    public final int firstSize;
    /**
     * The secondary image, or null.
     */
    public final Sprite secondaryImage;
    /**
     * True if secondaryImage is not null.
     */
    public final boolean hasSecondary;
    /**
     * The inflated size of the tertiary image, or -1 for older versions.
     */
    public final int secondSize;
    /**
     * The tertiary image, or null.
     */
    public final Sprite tertiaryImage;
    /**
     * True if tertiaryImage is not null.
     */
    public final boolean hasTertiary;
    /**
     * The inflated size of the quaternary image, or -1 for older versions.
     */
    public final int thirdSize;
    /**
     * The quaternary image, or null.
     */
    public final Sprite quaternaryImage;
    /**
     * True if quaternaryImage is not null.
     */
    public final boolean hasQuaternary;
    /**
     * Set to zero when parsed.
     */
    public final int flags;
    /**
     * True if there is a caption string to display to the user. This would be
     * false if the caption string holds a zero-length text or null.
     */
    public final boolean hasCaption;
    /**
     * True if there is an actual directory string to display to the user.
     * This would be false if the directory string holds a zero-length text or
     * null.
     */
    public final boolean hasDirectory;

    /**
     * Create a resource entry by parsing a resource entry buffer. The buffer's
     * position is advanced past the entry.
     *
     * @param version
     *            The remote version necessary to determine string encoding.
     * @param entryBuffer
     *            The buffer containing the entire record. UTF-16 strings are
     *            read in the byte order of the buffer.
     * @throws GteException
     */
    public ResourceEntry(int version, ByteBuffer entryBuffer)
        throws GteException, DataFormatException {
        int v;

        // Read before the strings but applied only after them: once the strings and style are
        // consumed, the position moves a further recordSize bytes before the image lengths are
        // read.
        int recordSize = entryBuffer.getInt();

        // Never reassigned, so flags is always 0 for a parsed entry.
        int entryTp = 0;
        // At or above 0x03010100 the four strings are zero-terminated UTF-16 in the buffer's byte
        // order; below it they are zero-terminated byte strings.
        if (version >= 0x03010100) {
            path = readUtf16String(entryBuffer);
            directory = readUtf16String(entryBuffer);
            caption = readUtf16String(entryBuffer);
            name = readUtf16String(entryBuffer);
        } else {
            path = readCString(entryBuffer);
            directory = readCString(entryBuffer);
            caption = readCString(entryBuffer);
            name = readCString(entryBuffer);
        }
        hasDirectory = directory != null && directory.length() > 0;
        hasCaption = caption != null && caption.length() > 0;
        // getShort sign-extends, so style can be negative.
        style = (int) entryBuffer.getShort();
        this.flags = entryTp;
        ((Buffer) entryBuffer).position(entryBuffer.position() + recordSize);

        // Each image is preceded by a signed 16-bit length; -1 (0xFFFF after sign extension) marks
        // an absent image, and then no image bytes follow.
        v = entryBuffer.getShort();
        if (-1 == v) {
            primaryImage = null;
            hasPrimary = false;
        } else {
            // slice() always returns a big-endian buffer starting at the image, so the order is
            // copied; readImage parses from offset 0, and entryBuffer is then advanced by v.
            primaryImage =
                readImage(entryBuffer.slice().order(entryBuffer.order()));
            ((Buffer) entryBuffer).position(entryBuffer.position() + v);
            hasPrimary = primaryImage != null;
        }

        // Only versions above 0x03090000 carry the three compressed images; older ones get sizes
        // of -1 and no images.
        if (version > 0x03090000) {
            // each compressed image starts with an 8 byte header, the inflated
            // size is at offset 4
            v = entryBuffer.getShort();
            // Absolute getInt reads the inflated size from the header without moving the position.
            firstSize = entryBuffer.getInt(entryBuffer.position() + 4);
            if (-1 == v) {
                secondaryImage = null;
                hasSecondary = false;
            } else {
                // The target is sized exactly to the inflated size. inflateInto writes through its
                // backing array, so its position stays 0 and readImage reads the inflated bytes
                // from the start.
                ByteBuffer targetBuffer = ByteBuffer.allocate(firstSize);
                targetBuffer.order(entryBuffer.order());
                inflateInto(entryBuffer.slice().order(entryBuffer.order()), v,
                    targetBuffer);
                secondaryImage = readImage(targetBuffer);
                hasSecondary = secondaryImage != null;
                ((Buffer) entryBuffer).position(entryBuffer.position() + v);
            }

            v = entryBuffer.getShort();
            secondSize = entryBuffer.getInt(entryBuffer.position() + 4);
            if (-1 == v) {
                tertiaryImage = null;
                hasTertiary = false;
            } else {
                ByteBuffer targetBuffer = ByteBuffer.allocate(secondSize);
                targetBuffer.order(entryBuffer.order());
                inflateInto(entryBuffer.slice().order(entryBuffer.order()), v,
                    targetBuffer);
                tertiaryImage = readImage(targetBuffer);
                hasTertiary = tertiaryImage != null;
                ((Buffer) entryBuffer).position(entryBuffer.position() + v);
            }

            v = entryBuffer.getShort();
            if (-1 == v) {
                thirdSize = -1;
                quaternaryImage = null;
                hasQuaternary = false;
            } else {
                // Unlike the other two sizes, this one is read only when the image is present.
                thirdSize = entryBuffer.getInt(entryBuffer.position() + 4);
                ByteBuffer targetBuffer = ByteBuffer.allocate(thirdSize);
                targetBuffer.order(entryBuffer.order());
                inflateInto(entryBuffer.slice().order(entryBuffer.order()), v,
                    targetBuffer);
                quaternaryImage = readImage(targetBuffer);
                hasQuaternary = quaternaryImage != null;
                ((Buffer) entryBuffer).position(entryBuffer.position() + v);
            }
        } else {
            firstSize = -1;
            secondaryImage = null;
            hasSecondary = false;
            secondSize = -1;
            tertiaryImage = null;
            hasTertiary = false;
            thirdSize = -1;
            quaternaryImage = null;
            hasQuaternary = false;
        }
    }

    /**
     * Copying constructor.
     *
     * @param oth
     *            The other entry to duplicate.
     */
    public ResourceEntry(ResourceEntry oth) {
        // Shallow copy: the strings and Sprite references are shared with oth, not duplicated.
        path = oth.path;
        directory = oth.directory;
        caption = oth.caption;
        name = oth.name;
        style = oth.style;
        primaryImage = oth.primaryImage;
        hasPrimary = oth.hasPrimary;
        firstSize = oth.firstSize;
        secondaryImage = oth.secondaryImage;
        hasSecondary = oth.hasSecondary;
        secondSize = oth.secondSize;
        tertiaryImage = oth.tertiaryImage;
        hasTertiary = oth.hasTertiary;
        thirdSize = oth.thirdSize;
        quaternaryImage = oth.quaternaryImage;
        hasQuaternary = oth.hasQuaternary;
        flags = oth.flags;
        hasCaption = oth.hasCaption;
        hasDirectory = oth.hasDirectory;
    }

    /**
     * Inflates the compressed data after the 8 byte header of src into dst.
     *
     * @return The number of inflated bytes, -1 on error, or -2 if dst is too
     *         small.
     */
    private static int inflateInto(ByteBuffer src, int len, ByteBuffer dst)
        throws DataFormatException {
        // src must be array-backed, because its array is used directly. A slice's arrayOffset
        // includes the slice start, so input begins 8 bytes past the image start and spans len - 8
        // bytes; for example, len 100 inflates the 92 bytes after the header.
        Inflater decomp = new Inflater();
        decomp.setInput(src.array(), src.arrayOffset() + 8, len - 8);

        int off = dst.arrayOffset();
        int sz = dst.capacity();
        int res;
        // Fills dst's array from offset off and shrinks sz by each chunk; the loop stops when the
        // stream ends or dst is full.
        while (!decomp.finished() && sz > 0) {
            res = decomp.inflate(dst.array(), off, sz);
            if (res < 0) {
                return -1;
            }
            // Zero output means the inflater needs more input or a dictionary, so it is reset and
            // the loop ends with whatever was produced.
            if (res == 0) {
                decomp.reset();
                break;
            }
            off += res;
            sz -= res;
        }
        // If dst filled before the stream ended, the result is -2. Otherwise it is the number of
        // bytes written; for example, capacity 500 with a stream ending exactly at 500 bytes gives
        // 500.
        if (!decomp.finished() && sz <= 0) {
            return -2;
        }
        return dst.capacity() - sz;
    }

    /**
     * Consumes bytes through the terminating zero, or to the buffer end, and decodes the bytes
     * before it with the platform default charset. Example: 'a', 'b', 0 gives to - from = 3 and
     * the string "ab"; a lone 0 gives "".
     */
    private static String readCString(ByteBuffer in) {
        int from = in.position();
        while (in.hasRemaining() && in.get() != 0) {
        }
        int to = in.position();
        String res;
        if (to - from > 1) {
            res =
                new String(in.array(), in.arrayOffset() + from, to - from - 1);
        } else {
            res = "";
        }
        return res;
    }

    /**
     * Reads chars in the buffer's byte order up to a zero char, which is consumed; a leading zero
     * gives an empty string. The loop also stops once two or fewer bytes remain.
     */
    private static String readUtf16String(ByteBuffer in) {
        char c = in.getChar();
        String res;
        if (c == 0) {
            res = "";
        } else {
            StringBuffer sb = new StringBuffer();
            while (in.remaining() > 2 && c != 0) {
                sb.append(c);
                c = in.getChar();
            }
            res = sb.toString();
        }
        return res;
    }

    private static Sprite readImage(ByteBuffer in) throws GteException {
        // Parses the header; in is then replaced by the header's pixel buffer, whose positions are
        // used below.
        ImageHeader img = new ImageHeader(in);
        boolean alpha = img.getBitCount() != 0;
        Bitmap color = null;
        Bitmap mask = null;
        int wid = img.getWidth();
        int hig = img.getHeight();
        in = img.getPixels();
        // A non-zero bits offset decodes a colour bitmap from the pixel buffer. A non-zero
        // colours-used count decodes a mask from a slice that begins at the bits offset, after
        // which the position is restored to 0.
        if (img.getBitsOffset() != 0) {
            color = BitmapDecoder2.decode(in);
        }
        if (img.getColorsUsed() != 0) {
            ((Buffer) in).position(img.getBitsOffset());
            mask = BitmapDecoder2.decode(in.slice().order(in.order()));
            ((Buffer) in).position(0);
        }
        // A non-zero bit count selects createOverlay with the two bitmaps; otherwise createCursor
        // also receives the width and height. Either bitmap may be null here.
        if (alpha) {
            return ViewportController.createOverlay(color, mask);
        } else {
            return ViewportController.createCursor(wid, hig, color, mask);
        }
    }

    /**
     * Chooses the image that best fits the requested size.
     * <p>
     * If no image is present, the primary image is returned. If exactly one
     * image is present, that image is returned.
     * <p>
     * If the primary image is present, the quaternary image is chosen when the
     * tertiary (or else the primary) image is too small. Otherwise the
     * tertiary image is chosen when the primary is too small, then a large
     * enough secondary image, and finally the primary image.
     * <p>
     * Without a primary image, a large enough secondary image, then a large
     * enough tertiary image is preferred over the quaternary image; without a
     * quaternary image, a large enough secondary image is preferred over the
     * tertiary image. In all other cases the quaternary image is returned.
     *
     * @param width
     *            The width.
     * @param height
     *            The height.
     * @return The chosen image.
     */
    public Sprite pickImage(int width, int height) {
        // Each has flag is true only for a non-null image, so counting them lets a single present
        // image be returned without size checks.
        if (hasPrimary || hasSecondary || hasTertiary || hasQuaternary) {
            int filled = 0;
            if (hasPrimary) {
                ++filled;
            }
            if (hasSecondary) {
                ++filled;
            }
            if (hasTertiary) {
                ++filled;
            }
            if (hasQuaternary) {
                ++filled;
            }
            if (filled == 1) {
                if (hasPrimary && primaryImage != null) {
                    return primaryImage;
                }
                if (hasSecondary && secondaryImage != null) {
                    return secondaryImage;
                }
                if (hasTertiary && tertiaryImage != null) {
                    return tertiaryImage;
                }
                if (hasQuaternary && quaternaryImage != null) {
                    return quaternaryImage;
                }
            }
            // Example with a 32x32 primary, 48x48 tertiary and 256x256 quaternary: a 64x64 request
            // finds the tertiary too small and returns the quaternary. A 40x40 request returns the
            // tertiary because the primary is too small. A 16x16 request returns the primary
            // unless a secondary of at least 16x16 exists.
            if (hasPrimary && primaryImage != null) {
                if (hasQuaternary && quaternaryImage != null) {
                    Sprite ref;
                    if (hasTertiary && tertiaryImage != null) {
                        ref = tertiaryImage;
                    } else {
                        ref = primaryImage;
                    }
                    if (ref.getWidth() < width || ref.getHeight() < height) {
                        return quaternaryImage;
                    }
                }
                if (hasTertiary
                    && tertiaryImage != null
                    && (primaryImage.getWidth() < width || primaryImage
                        .getHeight() < height)) {
                    return tertiaryImage;
                }
                if (hasSecondary && secondaryImage != null
                    && secondaryImage.getWidth() >= width
                    && secondaryImage.getHeight() >= height) {
                    return secondaryImage;
                }
                return primaryImage;
            }
            // Without a primary, the first large-enough image in secondary then tertiary order
            // wins, and the quaternary is the fallback whatever its size.
            if (hasQuaternary && quaternaryImage != null) {
                if (hasSecondary && secondaryImage != null
                    && secondaryImage.getWidth() >= width
                    && secondaryImage.getHeight() >= height) {
                    return secondaryImage;
                }
                if (hasTertiary && tertiaryImage != null
                    && tertiaryImage.getWidth() >= width
                    && tertiaryImage.getHeight() >= height) {
                    return tertiaryImage;
                }
                return quaternaryImage;
            }
            if (hasTertiary && tertiaryImage != null) {
                if (hasSecondary && secondaryImage != null
                    && secondaryImage.getWidth() >= width
                    && secondaryImage.getHeight() >= height) {
                    return secondaryImage;
                }
                return tertiaryImage;
            }
            return quaternaryImage;
        } else {
            // No images at all: primaryImage is null here, so the caller receives null.
            return primaryImage;
        }
    }

    /**
     * Returns the directory name: either the specified one, or the first part
     * of the entry path.
     *
     * @return The directory.
     */
    public String getDirectory() {
        // Scans back from the last character for '/' or '\\'. Index 0 is never tested, so a
        // separator only at the start yields "". Example: "a/b/c.exe" stops at index 3 and returns
        // "a/b".
        if (directory != null && directory.length() > 0) {
            return directory;
        } else if (path == null) {
            return "";
        } else {
            int i = path.length();
            while (--i > 0 && path.charAt(i) != '/' && path.charAt(i) != '\\') {
            }
            if (i > 0) {
                return path.substring(0, i);
            } else {
                return "";
            }
        }
    }
}
