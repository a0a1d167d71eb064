/*
 * Decodes an uncompressed bitmap held in a ByteBuffer into an Android ARGB_8888 Bitmap.
 * HeaderReader supplies the dimensions, bit depth and color table. The sizes are checked against
 * the buffer before anything is allocated, then the pixel bytes are sliced off and one branch per
 * bit depth writes the pixels row by row, stepping over each row's padding. A positive height
 * means rows are stored bottom-up and a negative one means top-down. The source buffer's position
 * is left at 0 afterwards.
 */
package com.lanronix.protocol;

import com.lanronix.client.HeaderReader;

public class BitmapDecoder2 {
	
	public static android.graphics.Bitmap decode(java.nio.ByteBuffer pixels) throws GteException {
		HeaderReader header = new HeaderReader(pixels, pixels.limit());
	
		android.graphics.Bitmap bmp = null;
		
		// Palette size: an explicit colorCount wins. Otherwise it is 1 << bpp for depths up to 8
		// (4 bpp gives 16) and 0 above that, so no table is skipped.
		int count = (header.fields.colorCount == 0 ? header.fields.bitsPerPixel <= 8 ? 1 << header.fields.bitsPerPixel : 0 : header.fields.colorCount);
		int height = header.fields.height;
		int width = header.fields.width;
		// With a zero width or height nothing is decoded and null is returned.
		if (width != 0 && height != 0) {
			// Sizes are computed in long so that width times depth and the row arithmetic can't
			// overflow before the checks below.
			long rows = Math.abs((long)height);
			long rowBits = (long)width * header.fields.bitsPerPixel;
			// Rows are padded to 32 bits: 10 pixels at 24 bpp give 240 bits, which rounds to 256,
			// so 32 bytes.
			long stride = ((rowBits + 31) & ~31L) >> 3;
			// Pixel data starts after 44 bytes plus 4 bytes per table entry; 8 bpp with no
			// colorCount gives 256*4+44 = 1068.
			long dataStart = (long)count * 4 + 44;
			// The last row needs only its unpadded bytes: 3 rows of the 10-pixel 24 bpp example
			// need 32*2 + 30 = 94 bytes.
			long dataSize = stride * (rows - 1) + ((rowBits + 7) >> 3);
			// Rejects a negative width or depth, a height whose absolute value can't be an int,
			// and any table or pixel area that runs past the buffer's limit.
			if (width < 0 || height == Integer.MIN_VALUE || count < 0 || header.fields.bitsPerPixel < 0
					|| dataStart > pixels.limit() || dataSize > pixels.limit() - dataStart) {
				throw new GteException(64, 1, "Invalid bitmap: " + width + "x" + height + ", " + header.fields.bitsPerPixel + " bpp");
			}
			bmp = android.graphics.Bitmap.createBitmap(header.fields.width, height > 0 ? height : -height, android.graphics.Bitmap.Config.ARGB_8888);
			pixels.position(count * 4 + 44);
			// The slice puts the first pixel byte at index 0, and copying the order makes getShort
			// and getInt below read in the source's byte order.
			java.nio.ByteBuffer data = pixels.slice().order(pixels.order());  // move position to pixel data
			pixels.position(0);

			// Row stride in bytes, rounded the same way as stride; each row starts at a multiple
			// of it in the slice.
			int offset = ((header.fields.width*header.fields.bitsPerPixel+31)&~31)>>3;   // round up
			
			switch (header.fields.bitsPerPixel) {
				case 1:
					{
						// Clear bits take table entry 0 and set bits take entry 1, most
						// significant bit first, with alpha forced opaque.
						int black = 0xff000000 | (header.table[0] & 0xffffff);
						int white = 0xff000000 | (header.table[1] & 0xffffff);

						int dataRowOffset = 0;
						int bitMask = 0x80;
						byte map = (byte)0;

						// in Java, Android: ">>" is arithmetic shift, ">>>" is logical shift
						for (int y = height > 0 ? height - 1 : 0;height > 0 ? y >= 0 : y < -height;y += height > 0 ? -1 : 1) {
							for (int x=0;x < width;x++) {
								// A new byte is read only when the mask is back at the top bit, so
								// eight pixels share one byte.
								if (bitMask == 0x80) map = data.get();
								
								bmp.setPixel(x, y, (map & bitMask) == 0 ? black : white);

								bitMask >>= 1;
								if (bitMask == 0) bitMask = 0x80; // end of byte
							} // each pixel
							bitMask = 0x80; // start each row on a fresh byte

							// Jumps to the next row start and skips the padding; the clamp keeps
							// position() from throwing on a short final row.
							data.position(Math.min(dataRowOffset+offset, data.limit()));
							dataRowOffset += offset;
						} // each row
					}
					break;
				case 4:
					{
						int dataRowOffset = 0;

						// A positive height starts at the bottom row and counts down; a negative
						// one starts at row 0 and counts up to -height.
						int y = height > 0 ? height - 1 : 0;
						int x = 0;
						
						while (height > 0 ? y >= 0 : y < -height) {
							byte map = data.get();

							// The high nibble is the left pixel of each pair.
							int pcolor = (0xff000000 | (header.table[(map >>> 4) & 0xf] & 0xffffff));
							
							bmp.setPixel(x++, y, pcolor);
														
							// At the end of an odd-width row the low nibble is padding, so
							// continue skips it and the next row starts on a fresh byte.
							if (x >= width) {
								if (height > 0) {
									--y;
									// Leaving after the last row keeps any byte past the image
									// from being read.
									if (y < 0) break;
								} else {
									++y;
									if (y >= -height) break;
								}
								x = 0;
								data.position(dataRowOffset + offset);
								dataRowOffset += offset;
								continue;
							}
							
							pcolor = (0xff000000 | (header.table[map & 0x0f] & 0xffffff));

							bmp.setPixel(x++, y, pcolor);

							if (x >= width) {
								if (height > 0) {
									--y;
									if (y < 0) break;
								} else {
									++y;
									if (y >= -height) break;
								}
								x = 0;
								data.position(dataRowOffset + offset);
								dataRowOffset += offset;
							}
						} // each byte
					}
					break;
				case 8:
					{
						int dataRowOffset = 0;

						// in Java, Android: ">>" is arithmetic shift, ">>>" is logical shift
						for (int y = height > 0 ? height - 1 : 0;height > 0 ? y >= 0 : y < -height;y += height > 0 ? -1 : 1) {
							for (int x=0;x < width;x++) {
								int pcolor = (0xff000000 | (header.table[data.get() & 0xff] & 0xffffff));
								
								bmp.setPixel(x, y, pcolor);
							} // each byte
	
							data.position(Math.min(dataRowOffset+offset, data.limit()));
							dataRowOffset += offset;
						} // each row
					}
					break;
				case 16:
					{
						int dataRowOffset = 0;

						int y = height > 0 ? height - 1 : 0;
						int x = 0;
						
						while (height > 0 ? y >= 0 : y < -height) {
							// 5-5-5 layout: red bits 10-14 shift up 9 to bits 19-23, green bits
							// 5-9 shift up 6 to 11-15, and blue bits 0-4 shift up 3 to 3-7; bit 15
							// is dropped.
							int pixel = data.getShort() & 0xffff;
							int a = 0xff000000;
							int r = ((pixel & 0x7c00) << 9);
							int g = ((pixel & 0x03e0) << 6);
							int b = ((pixel & 0x001f) << 3);
							
							int pcolor = a | r | g | b;
							
							bmp.setPixel(x++, y, pcolor);

							if (x >= width) {
								x = 0;
								if (height > 0) --y; else ++y;
								data.position(Math.min(dataRowOffset + offset, data.limit()));
								dataRowOffset += offset;
							}
						} // each pixel
					}
					break;
				case 24:
					{
						int dataRowOffset = 0;

						// in Java, Android: ">>" is arithmetic shift, ">>>" is logical shift
						for (int y = height > 0 ? height - 1 : 0;height > 0 ? y >= 0 : y < -height;y += height > 0 ? -1 : 1) {
							for (int x=0;x < width;x++) {
								// Bytes are stored blue, green, red.
								int b = data.get() & 0xff;
								int g = (data.get() & 0xff) << 8;
								int r = (data.get() & 0xff) << 16;
								int pcolor = (0xff000000 | r | g | b);
								
								bmp.setPixel(x, y, pcolor);
							} // each pixel
	
							data.position(Math.min(dataRowOffset+offset, data.limit()));
							dataRowOffset += offset;
						} // each row
					}
					break;
				case 32:
					{
						boolean alphaDepth = false;
						// The limit is cut to exactly width times rows times 4 bytes so that the
						// scan and the copy see only image pixels.
						int end = data.position() + (width * (height > 0 ? height : -height) * 4);
						if (data.limit() > end) data.limit(end);
						// If every pixel has a zero top byte, alpha is taken as unused and the
						// pixels are made opaque below; one nonzero top byte keeps all values as
						// read.
						while (data.remaining() >= 4) {
							int color = data.getInt();
							if ((color & 0xff000000) != 0) {
								alphaDepth = true;
								break;
							}
						}
						data.position(0);
						
						int[] bv = new int[data.remaining()/4];
						int index = 0;
						if (alphaDepth) {
							while (index < bv.length) {
								int color = data.getInt();
								bv[index++] = color;
							} // each pixel
						} else {
							while (index < bv.length) {
								int color = data.getInt();
								bv[index++] = 0xff000000 | (color & 0x00ffffff);
							} // each pixel
						}
						
						// For bottom-up data a negative stride, starting at the last array row,
						// writes that row to bitmap row 0.
						if (height > 0) bmp.setPixels(bv, (height-1)*width, -width, 0, 0, width, height); // copy pixels into bitmap
						else bmp.setPixels(bv, 0, width, 0, 0, width, -height); // copy pixels into bitmap
						
						// Restores the limit that was cut above.
						data.limit(data.capacity());
					}
					break;
				default:
					// The bitmap is freed before throwing because the caller never receives it.
					bmp.recycle();
					throw new GteException(64, 1, "Unsupported bitmap: " + header.fields.bitsPerPixel + " bpp");
			} // set pixels
		}
		
		return bmp;
	}

}
