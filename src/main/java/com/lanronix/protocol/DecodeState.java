/*
 * Holds the geometry and format of one decode target and the PixelCanvas it draws into. The
 * constructors chain down to the last one, which zeros every field and calls configure only when a
 * StateHolder and nonzero rows and columns are given. configure briefly writes the requested size
 * into the shared state.target header under its lock, so that the PixelCanvas is built from it. It
 * then puts the old values back and copies the depth and stride into this object.
 */
package com.lanronix.protocol;

import com.lanronix.client.Element;
import com.lanronix.client.HeaderReader;
import com.lanronix.client.PixelCanvas;

import java.nio.ByteBuffer;

public class DecodeState {
	public PixelCanvas image;
	
	public int format;
	public String description;
	public Element colorTable;
	
	public boolean flipped;
	public ByteBuffer buffer;
	
	public int width;
	public int height;
	public int rowStride;
	
	public int colorCount;
	public int sourceType;
	public int bitsPerPixel;
	public int bytesPerPixel;
	
	HeaderReader header;

	public int offsetX;
	public int offsetY;
	
	public DecodeState() {
		this(null);
	}
	
	public DecodeState(StateHolder state) {
		this(state, 0);
	}
	
	public DecodeState(StateHolder state, int columns) {
		this(state, columns, 0);
	}
	
	public DecodeState(StateHolder state, int columns, int rows) {
		this(state, columns, rows, false);
	}
	
	public DecodeState(StateHolder state, int columns, int rows, boolean isFlipped) {
		this(state, columns, rows, isFlipped, 0);
	}

	public DecodeState(StateHolder state, int columns, int rows, boolean isFlipped, int index) {
		this(state, columns, rows, isFlipped, index, null);
	}

	public DecodeState(StateHolder state, int columns, int rows, boolean isFlipped, int index, String stateID) {
		this.image = null;

		this.format = 0;
		this.description = "";
		this.colorTable = null;
		
		this.flipped = false;
		this.buffer = null;

		this.height = 0;
		this.width = 0;
		this.rowStride = 0;
		
		this.colorCount = 0;
		this.sourceType = 0;
		this.bitsPerPixel = 0;
		this.bytesPerPixel = 0;
		
		this.header = null;
		this.offsetX = 0;
		this.offsetY = 0;
		
		// Otherwise the object stays empty until configure is called.
		if (state != null && rows != 0 && columns != 0) configure(state, columns, rows, isFlipped, index, stateID);
	}
	
	public int configure(StateHolder state, int columns, int rows) {
		return configure(state, columns, rows, false);
	}

	public int configure(StateHolder state, int columns, int rows, boolean isFlipped) {
		return configure(state, columns, rows, isFlipped, 0);
	}

	public int configure(StateHolder state, int columns, int rows, boolean isFlipped, int index) {
		return configure(state, columns, rows, isFlipped, index, null);
	}

	public int configure(StateHolder state, int columns, int rows, boolean isFlipped, int index, String stateID) {
		int error = 0;
		
		// retain current target values; restore them after PixelCanvas is created
		synchronized (state) {
			int savedRows = state.target.fields.height;
			int savedColumns = state.target.fields.width;
			int savedSize = state.target.fields.byteSize;
			
			// flipped images are described by a negative height
			if (isFlipped) state.target.fields.height = -rows;
			else state.target.fields.height = rows;
			
			state.target.fields.width = columns;
			// Four bytes per pixel: 10 rows by 20 columns give 800.
			state.target.fields.byteSize = rows*columns*4;
	
			// Only index 0 creates a canvas. With any other index, an image left by an earlier
			// configure is kept; if there is none, the call returns 1.
			if (index == 0) image = new PixelCanvas(state.target.fields.width, state.target.fields.height, false);
	
			state.target.fields.height = savedRows;
			state.target.fields.width = savedColumns;
			state.target.fields.byteSize = savedSize;
			
			if (image == null) {
				error = 1;
			}
		}
		
		// Fields are updated only on success; on error they keep their previous values.
		if (error == 0) {
			this.flipped = isFlipped;
			
			this.width = columns;
			this.height = rows;
			
			this.sourceType = state.primaryIndex;
			this.bitsPerPixel = state.target.fields.bitsPerPixel;
			
			// Below 8 bpp, bytesPerPixel keeps whatever it held before.
			if (bitsPerPixel >= 8) this.bytesPerPixel = bitsPerPixel>>3;
			// Rows pad to 32 bits: 24 bpp over 10 columns gives (240+31)/32 = 8 words, which is 32
			// bytes.
			this.rowStride = ((state.target.fields.bitsPerPixel*columns+31)/32)*4; // bytes
		}
		
		return error;
	}
}
