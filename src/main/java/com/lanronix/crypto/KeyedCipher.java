/*
 * Adds the raw key that subclasses store after a successful setKey; it is null until then.
 */
package com.lanronix.crypto;

public abstract class KeyedCipher extends BaseCipher {

    protected byte[] key = null;

    protected KeyedCipher() {

    }

    /**
     * @return A key in the raw format, if a key is instantiated.
     */
    public byte[] getKey() {
        return key;
    }

}
