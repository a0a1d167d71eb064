/*
 * Decodes a compressed stream of run-length commands into the int pixel array of state.image,
 * filling a rectangle row by row. Each command byte selects one of four operations: a skip or
 * copy, a single-color run, a two-color bitmask run or a run of raw colors. Most commands carry a
 * run length, either in the command byte or in up to four bytes after it. A 16-entry palette of
 * recent colors is shared by every command of one call, so later commands can name a color by a
 * 4-bit index. The palette starts zeroed on each call, so nothing carries over between rectangles.
 */
package com.lanronix.protocol;

import android.graphics.Rect;

import com.lanronix.client.Window2;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BitmapDecoder {
    /**
     * Widens each 5-bit field to 8 bits by repeating its top three bits in the low bits, so 0x1F
     * becomes 0xFF and 0x10 becomes 0x84. The field at bits 10-14 lands in the lowest byte and the
     * field at bits 0-4 in bits 16-23, with alpha forced to 0xFF; for example 0x7C00 gives
     * 0xFF0000FF.
     */
    private static int rgb555ToArgb(int color) {
        int r = (color >> 10) & 0x1F;
        r = (r << 3) | (r >> 2);
        int g = (color >> 5) & 0x1F;
        g = (g << 3) | (g >> 2);
        int b = (color) & 0x1F;
        b = (b << 3) | (b >> 2);
        return (0xFF << 24) | (b << 16) | (g << 8) | r;
    }
    /**
     * Reads size bytes of commands from buffer at absolute offsets from 0, so the buffer's
     * position is neither used nor moved. It always returns false, calls clearTarget on the image
     * when decoding ends or fails, and turns any out-of-range read or write into GteException.
     * When size is below 3, nothing is decoded and clearTarget is not called.
     */
    public static boolean decode (DecodeState state, Rect updateRectangle, ByteBuffer buffer, int size, Window2 window) throws GteException {
        int count = 0;
        Rect bounds;
        // With no update rectangle the whole image is decoded. When flipped, the rectangle's
        // vertical span is mirrored into image rows, so with height 100 a rectangle from 10 to 30
        // covers rows 70 to 90.
        if(updateRectangle != null) {
            bounds = new Rect(updateRectangle);
            if(state.flipped) {
                bounds.top = state.height - updateRectangle.bottom;
                bounds.bottom = state.height - updateRectangle.top;
            }
        } else {
            bounds = new Rect(0, 0, state.width, state.height);
        }
        int bytesPerPixel = state.bytesPerPixel;
        int bytesPerLine = state.rowStride;
        int colorMask;
        int colorStep;
        // Two bytes per pixel means 16-bit colors, and any other value is treated as 24-bit.
        // colorStep is how far a color advances the read offset, while each color is fetched as a
        // four-byte int and trimmed by colorMask.
        if(state.bytesPerPixel == 2) {
            colorMask = 0x0000FFFF;
            colorStep = 2;
        } else {
            colorMask = 0x00FFFFFF;
            colorStep = 3;
        }
        int NumberOfScanLines = (bounds.top > bounds.bottom) ? (bounds.top - bounds.bottom) : (bounds.bottom - bounds.top);
        // Width of the rectangle in pixels; columnsLeft counts down from it and a row ends when it
        // reaches zero.
        int NumberOfColumns = bounds.right - bounds.left;
        int bytesToCopy = bytesPerPixel * NumberOfColumns;
        int endOfLine;
        // Added at the last pixel of a row, just before the usual p2++, to land on the rectangle's
        // left edge in the next row: one row down when flipped and one row up otherwise. With
        // width 640 and 10 columns, unflipped, the last pixel left+9 becomes left+9-650+1 =
        // left-640.
        if(state.flipped)
            endOfLine = state.width - NumberOfColumns;
        else
            endOfLine = -state.width - NumberOfColumns;
        // palette of recently used colors and the tick of their last use
        int useCounter = 0;
        // The least recently used slot is the one with the smallest tick, lowest index on ties,
        // and every read or write of a slot stamps it with ++useCounter.
        int[] palette = new int[16];
        Arrays.fill(palette, 0);
        int[] counters = new int[16];
        Arrays.fill(counters, 0);
        // Acquire image's pixel buffer
        int[] pixel = state.image.getPixels();
        // Start position is the rectangle's top-left when flipped, otherwise the left end of its
        // bottom row, since unflipped decoding runs upward.
        int p2 = (state.flipped ? bounds.top : bounds.bottom - 1) * state.width + bounds.left;
        // The last three bytes never start a command, though a command near the end may still read
        // into them; any read past the buffer's limit lands in the catch below.
        if (size >= 3) try {
            final int totalSize = size - 3;
            int columnsLeft = NumberOfColumns;
            int length;
            // p is the offset of the current command, and length becomes that command's total byte
            // count so that p moves on to the next one.
            for (int p = 0; p < totalSize; p += length) {
                byte code = buffer.get(p);
                byte cmd;
                // The command comes from the byte's top bits. 11xxxxxx is 0xC0 and 10xxxxxx is
                // 0x80; otherwise bits 5-6 give 0x00, 0x20, 0x40 or 0x60, and for 0x40 and 0x60
                // bit 4 also counts, giving 0x50 or 0x70. For example 0x53 gives 0x50 and 0x35
                // gives 0x20.
                if ((code & 0x80) != 0) {
                    if ((code & 0x40) != 0) {
                        cmd = (byte) 0xC0;
                    } else {
                        cmd = (byte) 0x80;
                    }
                } else {
                    cmd = (byte) (code & 0x60);
                    if (cmd == 0x40 || cmd == 0x60) {
                        cmd |= code & 0x10;
                    }
                }
                // commands with an explicit run length
                length = 1;
                // Since && binds tighter than ||, 0x80 takes this path only with kind 0x30. Bits
                // 2-3 pick the count field after the command byte: one byte, a 16-bit short, the
                // low 24 bits of an int, or a full int, each plus one. In the one-byte form, bits
                // 0-1 become the high bits of a 10-bit count, except for 0x40, which keeps them as
                // color flags; 0x21 followed by 0x05 gives 262.
                if (cmd == 0x20 || cmd == 0x40 || cmd == 0x60 || cmd == (byte) 0x80 && (code & 0x30) == 0x30) {
                    int lengthKind = code & 0xC;
                    if (lengthKind == 0) {
                        count = cmd == 0x40 ? (buffer.get(p + 1) & 0xFF) + 1
                                : ((code & 3) << 8 | buffer.get(p + 1) & 0xFF) + 1;
                        length = 2;
                    } else if (lengthKind == 4) {
                        count = (buffer.getShort(p + 1) & 0xFFFF) + 1;
                        length = 3;
                    } else if (lengthKind == 8) {
                        // Four bytes are read but only three are consumed, and which three make up
                        // the count follows the buffer's byte order.
                        count = (buffer.getInt(p + 1) & 0xFFFFFF) + 1;
                        length = 4;
                    } else {
                        // The full-int form is not masked, so a stored -1 gives a count of 0 and a
                        // run that writes nothing.
                        count = buffer.getInt(p + 1) + 1;
                        length = 5;
                    }
                }
                switch (cmd) {
                    case (byte) 0x80: {
                        // run of a single color, either given or taken from the palette
                        int kind = code & 0x30;
                        int color;
                        int slot;
                        // Kind 0x30 takes its count from the field parsed above, and the literal
                        // color follows that field.
                        if (kind == 0x30) {
                            int value = buffer.getInt(p + length) & colorMask;
                            switch (colorMask) {
                                case 0x0000FFFF:
                                    color = rgb555ToArgb(value);
                                    break;
                                case 0x00FFFFFF:
                                    color = bgrToArgb(value);
                                    break;
                                default:
                                    state.image.clearTarget();
                                    throw new GteException(35, 1, 0);
                            }
                            length += colorStep;
                            // 0xFF is not a palette index; it marks a literal color to be stored
                            // in the palette below.
                            slot = 0xFF;
                        } else if (kind == 0x20) {
                            count = (code & 0xF) + 1;
                            int value = buffer.getInt(p + length) & colorMask;
                            switch (colorMask) {
                                case 0x0000FFFF:
                                    color = rgb555ToArgb(value);
                                    break;
                                case 0x00FFFFFF:
                                    color = bgrToArgb(value);
                                    break;
                                default:
                                    state.image.clearTarget();
                                    throw new GteException(35, 1, 0);
                            }
                            length += colorStep;
                            slot = 0xFF;
                        } else if (kind == 0x10) {
                            count = (buffer.getInt(p + 1) & 0xFFFFFF) + 1;
                            length += 3;
                            slot = code & 0xF;
                            color = palette[slot];
                            counters[slot] = ++useCounter;
                        } else {
                            count = (buffer.get(p + 1) & 0xFF) + 1;
                            length++;
                            slot = code & 0xF;
                            color = palette[slot];
                            counters[slot] = ++useCounter;
                        }
                        // Literal colors always replace the least recently used slot and take the
                        // newest tick, even when the palette already holds the same color.
                        if (slot == 0xFF) {
                            int oldest = 0;
                            for (int j = 1; j < 16; j++)
                                if (counters[j] < counters[oldest])
                                    oldest = j;
                            palette[oldest] = color;
                            counters[oldest] = ++useCounter;
                        }
                        // Writes the run left to right, wrapping to the next row through endOfLine
                        // whenever the rectangle's width is used up, so one run can span several
                        // rows.
                        while (count-- != 0) {
                            pixel[p2] = color;
                            if (--columnsLeft == 0) {
                                p2 += endOfLine;
                                columnsLeft = NumberOfColumns;
                            }
                            p2++;
                        }
                        break;
                    }
                    case (byte) 0xC0: {
                        // short run of a palette color
                        int slot = code & 0xF;
                        int color = palette[slot];
                        counters[slot] = ++useCounter;
                        // Bits 4-5 hold the run length minus one and the low nibble the slot, so
                        // 0xE3 paints 3 pixels with palette[3].
                        count = ((code & 0x30) >> 4) + 1;
                        while (count-- != 0) {
                            pixel[p2] = color;
                            if (--columnsLeft == 0) {
                                p2 += endOfLine;
                                columnsLeft = NumberOfColumns;
                            }
                            p2++;
                        }
                        break;
                    }
                    case 0x00: {
                        // skip pixels, optionally copying them from the neighbouring line
                        count = (code & 0xF) + 1;
                        // Bit 4 first copies the pixels from the row decoded just before: width
                        // pixels earlier in the array when flipped, width pixels later otherwise.
                        if ((code & 0x10) != 0) {
                            if(state.flipped)
                                System.arraycopy(pixel, p2 - state.width, pixel, p2, count);
                            else
                                System.arraycopy(pixel, state.width + p2, pixel, p2, count);
                        }
                        // Moves p2 past count pixels without writing: whole rows first, then the
                        // remainder within or across the current row. With 10 columns, 3 left in
                        // the row and count 5, rows is 0 and advance is 5, so p2 wraps to column 2
                        // of the next row with 8 columns left.
                        int rows = count / NumberOfColumns;
                        int advance = count - rows * NumberOfColumns;
                        int mov;
                        if(state.flipped)
                            mov = rows * state.width + p2;
                        else
                            mov = p2 - rows * state.width;
                        // An advance equal to columnsLeft ends the row exactly and goes through
                        // the wrap below, leaving columnsLeft at the full width.
                        if (advance < columnsLeft) {
                            p2 = mov + advance;
                            columnsLeft -= advance;
                            break;
                        }
                        // endOfLine plus advance already includes the step that the pixel loops
                        // make with p2++ after wrapping.
                        p2 = advance + endOfLine + mov;
                        columnsLeft = NumberOfColumns - (advance - columnsLeft);
                        break;
                    }
                    // Works like 0x00 but takes its count from the explicit length field, so it
                    // can move past many rows at once; bit 4 again selects copying.
                    case 0x20: {
                        if ((code & 0x10) != 0) {
                            if(state.flipped)
                                System.arraycopy(pixel, p2 - state.width, pixel, p2, count);
                            else
                                System.arraycopy(pixel, state.width + p2, pixel, p2, count);
                        }
                        int rows = count / NumberOfColumns;
                        int advance = count - rows * NumberOfColumns;
                        int mov;
                        if(state.flipped)
                            mov = rows * state.width + p2;
                        else
                            mov = p2 - rows * state.width;
                        if (advance < columnsLeft) {
                            p2 = mov + advance;
                            columnsLeft -= advance;
                            break;
                        }
                        p2 = advance + endOfLine + mov;
                        columnsLeft = NumberOfColumns - (advance - columnsLeft);
                        break;
                    }
                    case 0x40: {
                        // two-color bitmask run
                        int colorA;
                        int colorB;
                        // Bits 0-1 choose the colors. A value of 0 means one byte holding two
                        // palette indices, the high nibble for A, painted on set bits, and the low
                        // nibble for B. Otherwise bit 1 makes A a literal color instead of a
                        // one-byte index, bit 0 does the same for B, and A's bytes come first.
                        if ((code & 3) == 0) {
                            int indexA = (buffer.get(p + length) & 0xF0) >> 4;
                            int indexB = buffer.get(p + length) & 0xF;
                            length++;
                            colorA = palette[indexA];
                            colorB = palette[indexB];
                            counters[indexA] = ++useCounter;
                            counters[indexB] = ++useCounter;
                        } else {
                            int offset;
                            if ((code & 2) != 0) {
                                int value = buffer.getInt(p + length) & colorMask;
                                switch (colorMask) {
                                    case 0x0000FFFF:
                                        colorA = rgb555ToArgb(value);
                                        break;
                                    case 0x00FFFFFF:
                                        colorA = bgrToArgb(value);
                                        break;
                                    default:
                                        state.image.clearTarget();
                                        throw new GteException(35, 1, 0);
                                }
                                offset = length + colorStep;
                            } else {
                                byte index = buffer.get(p + length);
                                colorA = palette[index];
                                counters[index] = ++useCounter;
                                offset = length + 1;
                            }
                            if ((code & 1) != 0) {
                                int value = buffer.getInt(p + offset) & colorMask;
                                switch (colorMask) {
                                    case 0x0000FFFF:
                                        colorB = rgb555ToArgb(value);
                                        break;
                                    case 0x00FFFFFF:
                                        colorB = bgrToArgb(value);
                                        break;
                                    default:
                                        state.image.clearTarget();
                                        throw new GteException(35, 1, 0);
                                }
                                length = offset + colorStep;
                            } else {
                                byte index = buffer.get(p + offset);
                                length = offset + 1;
                                colorB = palette[index];
                                counters[index] = ++useCounter;
                            }
                            // Literal colors enter the palette only after both have been read, A
                            // first and B only when it differs from A, so two equal literals take
                            // a single slot.
                            if ((code & 2) != 0) {
                                int oldest = 0;
                                for (int j = 1; j < 16; j++)
                                    if (counters[j] < counters[oldest])
                                        oldest = j;
                                palette[oldest] = colorA;
                                counters[oldest] = ++useCounter;
                            }
                            if ((code & 1) != 0 && colorB != colorA) {
                                int oldest = 0;
                                for (int j = 1; j < 16; j++)
                                    if (counters[j] < counters[oldest])
                                        oldest = j;
                                palette[oldest] = colorB;
                                counters[oldest] = ++useCounter;
                            }
                        }
                        // Pixel bits are read most significant first, one byte per eight pixels,
                        // starting right after the colors. A 10-pixel run consumes two mask bytes
                        // and ignores the last six bits.
                        int bit = 0;
                        byte bits = 0;
                        while (count-- != 0) {
                            if (bit == 0) {
                                bits = buffer.get(p + length);
                                length++;
                                bit = 0x80;
                            }
                            if ((bits & bit) != 0) {
                                pixel[p2] = colorA;
                            } else {
                                pixel[p2] = colorB;
                            }
                            bit >>= 1;
                            columnsLeft--;
                            if (columnsLeft == 0) {
                                p2 += endOfLine;
                                columnsLeft = NumberOfColumns;
                            }
                            p2++;
                        }
                        break;
                    }
                    case 0x50: {
                        // short two-color bitmask run using palette colors
                        int indexA = (buffer.get(p + length) & 0xF0) >> 4;
                        int indexB = buffer.get(p + length) & 0xF;
                        length++;
                        int colorA = palette[indexA];
                        int colorB = palette[indexB];
                        counters[indexA] = ++useCounter;
                        counters[indexB] = ++useCounter;
                        int bit = 0;
                        byte bits = 0;
                        // The count is in the low nibble, 1 to 16 pixels, so at most two mask
                        // bytes follow the index byte.
                        count = (code & 0xF) + 1;
                        while (count-- != 0) {
                            if (bit == 0) {
                                bits = buffer.get(p + length);
                                length++;
                                bit = 0x80;
                            }
                            if ((bits & bit) != 0) {
                                pixel[p2] = colorA;
                            } else {
                                pixel[p2] = colorB;
                            }
                            bit >>= 1;
                            columnsLeft--;
                            if (columnsLeft == 0) {
                                p2 += endOfLine;
                                columnsLeft = NumberOfColumns;
                            }
                            p2++;
                        }
                        break;
                    }
                    case 0x60:
                    case 0x70: {
                        // raw colors
                        if (cmd == 0x70)
                            count = (code & 0xF) + 1;
                        // prev starts at 0, which no decoded color equals because both converters
                        // set alpha to 0xFF, so the first color always updates the palette.
                        int prev = 0;
                        while (count-- != 0) {
                            // Each color costs colorStep bytes, so a 0x70 run of four 16-bit
                            // colors uses 1 + 8 bytes.
                            int value = buffer.getInt(p + length) & colorMask;
                            int color;
                            switch (colorMask) {
                                case 0x0000FFFF:
                                    color = rgb555ToArgb(value);
                                    break;
                                case 0x00FFFFFF:
                                    color = bgrToArgb(value);
                                    break;
                                default:
                                    state.image.clearTarget();
                                    throw new GteException(35, 1, 0);
                            }
                            length += colorStep;
                            pixel[p2] = color;
                            // A color repeated from the previous pixel leaves the palette
                            // untouched. Otherwise an existing match just gets a fresh tick, and a
                            // new color replaces the least recently used slot.
                            if (color != prev) {
                                int slot = 0xFF;
                                for (int j = 0; j < 16; j++)
                                    if (palette[j] == color) {
                                        slot = j;
                                        break;
                                    }
                                if (slot == 0xFF) {
                                    int oldest = 0;
                                    for (int j = 1; j < 16; j++)
                                        if (counters[j] < counters[oldest])
                                            oldest = j;
                                    palette[oldest] = color;
                                    counters[oldest] = ++useCounter;
                                } else {
                                    counters[slot] = ++useCounter;
                                }
                            }
                            columnsLeft--;
                            if (columnsLeft == 0) {
                                p2 += endOfLine;
                                columnsLeft = NumberOfColumns;
                            }
                            p2++;
                            prev = color;
                        }
                        break;
                    }
                    default: {
                        state.image.clearTarget();
                        throw new GteException(39, 1, cmd);
                    }
                }
            }
            // The loop ends once p reaches size - 3, but a command that started before that point
            // is always finished.
            state.image.clearTarget();
        } catch (IndexOutOfBoundsException e) {
            // run lengths, palette indices or offsets outside the image or the received data
            state.image.clearTarget();
            throw new GteException(39, 1, 0);
        }
        // No path returns true; errors are reported only through exceptions.
        return false;
    }

    /**
     * Swaps the low and high bytes of a 24-bit value and sets alpha to 0xFF, so 0x112233 becomes
     * 0xFF332211.
     */
    private static int bgrToArgb(int c) {
        int r = 0xFF & c;
        int g = (0x00FF00 & c);
        int b = (0xFF0000 & c);
        int alpha = 0xFF;
        return (alpha << 24) | (g | (r << 16) | (b >>> 16));
    }
}
