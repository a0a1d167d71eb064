/*
 * Configures triple-DES in CFB mode without padding, so ciphertext is exactly as long as
 * plaintext, from a 24-byte key that is either generated or supplied.
 */
package com.lanronix.crypto;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher extends KeyedCipher {

    /**
     * Regenerates the cipher key randomly.
     *
     * @param keyLength
     *            The number of random bytes to generate, the initialVector size
     *            is unaffected by this parameter.
     */
    @Override
    public void generateKey(int keyLength) throws CryptoException {
        try {
            if (keyLength != 24) {
                throw new CryptoException("Requested illegal key length: "
                        + keyLength);
            }

            KeyGenerator generator;
            try {
                generator = KeyGenerator.getInstance("DESede");
                // Only 24 bytes are accepted; 24 * 7 gives 168 bits, the effective triple-DES key
                // size, and the encoded key includes the parity bits, which makes 24 bytes.
                generator.init(keyLength * 7);
            } catch (Exception e) {
                throw new CryptoException(e);
            }
            setKey(generator.generateKey().getEncoded());
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public void setKey(byte[] raw) throws CryptoException {
        if (raw == null || raw.length != 24)
            throw new CryptoException("Key length mismatch, expected 24, received "
                + (raw == null ? 0 : raw.length));

        SecretKeySpec keySpec = new SecretKeySpec(raw, "DESede");
        // The same fixed eight-byte IV is used for both ciphers and for every key.
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[] { 1, 2, 3, 4, 5,
                6, 7, 8 } );

        try {
            decryptor = Cipher.getInstance("DESede/CFB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            encryptor = Cipher.getInstance("DESede/CFB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            key = raw;
        } catch (Exception e) {
            // Clearing both ciphers on failure makes later encrypt and decrypt calls report that
            // no key is set, while key keeps its previous value.
            decryptor = encryptor = null;
            throw new CryptoException(e);
        }
    }

}
