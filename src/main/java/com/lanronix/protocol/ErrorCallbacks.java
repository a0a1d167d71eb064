package com.lanronix.protocol;

import android.graphics.Bitmap;

import com.lanronix.client.PixelCanvas;

import java.nio.ByteBuffer;

public class ErrorCallbacks extends AppListTask {

	/**
	 * Decodes the bitmap in buf as a picture resource of kind 2.
	 */
	public ErrorCallbacks(ResourceContext ctx, short packetKey, ByteBuffer buf) throws GteException {
		super(ctx, 2, packetKey);
		Bitmap bitmap = BitmapDecoder2.decode(buf);
		content = new PixelCanvas(bitmap);
	}

}
