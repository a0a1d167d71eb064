/*
 * Reads a Message2 within a ThreadContext and returns an int result.
 */
package com.lanronix.protocol;

import com.lanronix.crypto.CryptoException;

public interface Decoder {
    int read(Message2 message, ThreadContext context) throws GteException, CryptoException;
}
