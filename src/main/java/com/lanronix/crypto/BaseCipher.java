/*
 * Holds the JCE encrypt and decrypt ciphers that subclasses set up, and runs each buffer through
 * doFinal, wrapping every failure in CryptoException.
 */
package com.lanronix.crypto;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

public abstract class BaseCipher {
    /**
     * Null until a subclass initializes them; encrypt and decrypt check for that first.
     */
    protected Cipher encryptor = null;
    protected Cipher decryptor = null;

    /**
     * Encrypts a buffer of data and returns the number of bytes produced.
     *
     * @param src
     *            The raw data to encrypt, must be prepared in a buffer.
     * @param dest
     *            The buffer to output into. The number of returned bytes are
     *            written into the position field.
     * @return The number of bytes returned in the buffer.
     * @throws CryptoException
     *             Some internal encryption error occurred, or the encryption
     *             was not initialized correctly.
     */
    public int encrypt(ByteBuffer src, ByteBuffer dest) throws CryptoException {
        if (encryptor == null) {
            throw new CryptoException(
                    "Encryptor object not initialized, you must provide or generate a key.");
        }
        try {
            // doFinal consumes src up to its limit, advances dest by the output size and resets
            // the cipher to its initialized state, so every call is processed as a separate
            // message.
            return encryptor.doFinal(src, dest);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Regenerates the cipher key randomly.
     *
     * @param keyLength The length of the generated key, in bytes.
     * @throws CryptoException
     */
    public abstract void generateKey(int keyLength) throws CryptoException;

    /**
     * Mirror of encrypt, using the decryptor with the same null check and error wrapping.
     */
    public int decrypt(ByteBuffer src, ByteBuffer dest) throws CryptoException {
        if (decryptor == null) {
            throw new CryptoException(
                    "Decryptor object not initialized, you must provide or generate a key.");
        }
        try {
            return decryptor.doFinal(src, dest);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
}
