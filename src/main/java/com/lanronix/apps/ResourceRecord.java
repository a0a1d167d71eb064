/*
 * Wraps a BufferRecord2 constructed with the value 602 and reads a resource's status as a short at
 * offset 0 and its UTF-16 name from offset 2.
 */
package com.lanronix.apps;

import java.nio.ByteBuffer;

import com.lanronix.protocol.BufferRecord2;

public class ResourceRecord extends BufferRecord2 {

    public ResourceRecord() {
        super(602);
    }

    public ResourceRecord(ByteBuffer src) {
        super(src, 602);
    }

    /**
     * @return The item's status, read at offset 0.
     */
    public short getStatus() {
        return readShort(0);
    }

    /**
     * @return The UTF-16 name of the resource, read at offset 2.
     */
    public String getName() {
        return readUtf16String(2);
    }

}
