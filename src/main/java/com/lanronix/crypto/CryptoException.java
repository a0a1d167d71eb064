/*
 * Checked exception used by the cipher classes, built from a message, a cause, both, or neither.
 */
package com.lanronix.crypto;

public class CryptoException extends Exception {

    public CryptoException() {
        super();
    }

    public CryptoException(String s) {
        super(s);
    }

    public CryptoException(String s, Throwable cause) {
        super(s, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }

}
