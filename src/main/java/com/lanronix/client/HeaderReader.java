/*
 * Reads a fixed sequence of header fields and an optional int table from the start of a byte
 * buffer, in the buffer's current byte order, stopping at the first field the given length cannot
 * cover. Unread fields keep what a fresh HeaderFields holds, and table stays null when no entries
 * are read.
 */
package com.lanronix.client;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class HeaderReader {

    public HeaderFields fields;
    public int[] table;
	
    public HeaderReader() {
    	fields = new HeaderFields();
    	table = null;
    }

    public HeaderReader(ByteBuffer bytes, int length) {
    	fields = new HeaderFields();
    	table = null;
        // Locked on the buffer because reading moves its shared position, which is reset to 0
        // first.
        synchronized (bytes) {
            ((Buffer) bytes).position(0);
            // each field is read only while enough bytes remain for it and all before it
            if (length >= 4) { fields.headerSize = bytes.getInt(); length -= 4;
            if (length >= 4) { fields.width = bytes.getInt(); length -= 4;
            if (length >= 4) { fields.height = bytes.getInt(); length -= 4;
            if (length >= 2) { fields.planes = bytes.getShort(); length -= 2;
            if (length >= 2) { fields.bitsPerPixel = bytes.getShort(); length -= 2;
            if (length >= 4) { fields.compression = bytes.getInt(); length -= 4;
            if (length >= 4) { fields.byteSize = bytes.getInt(); length -= 4;
            if (length >= 4) { fields.xPixelsPerMeter = bytes.getInt(); length -= 4;
            if (length >= 4) { fields.yPixelsPerMeter = bytes.getInt(); length -= 4;
            if (length >= 4) { fields.colorCount = bytes.getInt(); length -= 4;
            if (length >= 4) { fields.colorsImportant = bytes.getInt(); length -= 4;
                // Entry count: colorCount if set, else 2 to the power bitsPerPixel below 4 bits (1
                // bit gives 2), then raised to the ints left in length and capped by the ints left
                // in the buffer.
                int tableSize = fields.colorCount != 0 ? fields.colorCount : (fields.bitsPerPixel < 4 ? 1 << fields.bitsPerPixel : 0);
                if (tableSize < length / 4) tableSize = length / 4;
                if (tableSize > ((Buffer) bytes).remaining() / 4) tableSize = ((Buffer) bytes).remaining() / 4;
                if (tableSize > 0) {
                    table = new int[tableSize];
                    for(int i=0; i<table.length; i++)
                    	table[i] = bytes.getInt();
                }
            }}}}}}}}}}}
        }
    }

}
