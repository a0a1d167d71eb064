package com.lanronix.protocol;

import java.nio.ByteBuffer;

public class IconResourceVariant extends IconResource {
	
	public IconResourceVariant(ResourceContext ctx, short packetKey, ByteBuffer buf) throws GteException {
		super(ctx, packetKey, buf);
		// Overrides the kind that the parent set, after the parent finished reading buf.
		kind = 4;
	}


}
