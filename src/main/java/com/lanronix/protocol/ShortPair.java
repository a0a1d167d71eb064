/*
 * A mutable pair of short values, type and version, used as table entries.
 */
package com.lanronix.protocol;

class ShortPair {
    public ShortPair() {
    }

    public ShortPair(short i, short j) {
        type = i;
        version = j;
    }

    public short type;
    public short version;
}
