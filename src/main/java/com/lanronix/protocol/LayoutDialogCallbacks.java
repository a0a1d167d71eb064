package com.lanronix.protocol;

import com.lanronix.client.Element;
import com.lanronix.client.LogBrush;
import com.lanronix.client.PixelCanvas;

import java.nio.ByteBuffer;

public class LayoutDialogCallbacks extends AppListTask {
	/*
	 * Structure:
	 * 	1. Resource type <dword32>
	 * 	2. Color <dword32>
	 * 	3. Option/resource key <dword32>
	 * Types 3 and 7 refer to a picture resource by its key,
	 * types 5, 6 and 8 give no brush.
	 */

	public LayoutDialogCallbacks(ResourceContext ctx, short packetKey, ByteBuffer buf){
		super(ctx, 3, packetKey);
		Element e = null;
		// The type is read as is; the color bytes are reversed, so only the RGB order differs.
		int kind = buf.getInt(0);
		//byte order swapped, alpha forced to opaque
		int color = 0xFF000000 | Integer.reverseBytes(buf.getInt(4)) >>> 8;
		int a = buf.getInt(8);
		switch(kind) {
		case 3:
		case 7:
			Element e2 = ctx.getImage((short)a);
			// A key that names no picture leaves content null.
			if(e2 instanceof PixelCanvas)
			e = LogBrush.create(kind, color, (PixelCanvas)e2);
			break;
		case 5:
		case 6:
		case 8: e = null; break;
		default: 
			e = LogBrush.create(kind, color, a); 
			break;
		}
		content = e;
	}

}
