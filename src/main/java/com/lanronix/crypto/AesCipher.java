/*
 * Builds AES/CBC/PKCS5Padding encrypt and decrypt ciphers from a raw key, which is either
 * generated here or supplied, and records the key for getKey.
 */
package com.lanronix.crypto;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher extends KeyedCipher {

    @Override
    public void generateKey(int keyLength) throws CryptoException {
        try {
            if (keyLength < 1) {
                throw new CryptoException("Requested illegal key length: "
                        + keyLength);
            }

            KeyGenerator generator;
            try {
                generator = KeyGenerator.getInstance("AES");
                // keyLength is in bytes and init takes bits, so 16 becomes 128; an unsupported
                // size fails here and is wrapped.
                generator.init(keyLength * 8);
            } catch (Exception e) {
                throw new CryptoException(e);
            }
            byte[] key = generator.generateKey().getEncoded();
            // Rejects a provider key whose size differs from the requested length.
            if (key == null || key.length != keyLength) {
                throw new CryptoException("Generated key length mismatch, expected "
                    + keyLength + ", generated " + (key == null ? 0 : key.length));
            }
            setKey(key);
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public void setKey(byte[] raw) throws CryptoException {
        try {
            decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
            // The block size falls back to 8 if the decryptor reports none; a differing non-zero
            // encryptor size is rejected because both ciphers share one IV.
            int aSz = decryptor.getBlockSize();
            if (aSz <= 0) {
                aSz = 8;
            }
            int bSz = encryptor.getBlockSize();
            if (bSz > 0 && bSz != aSz) {
                throw new CryptoException(
                        "Cannot use this encryption because the encryptor and decryptor block size does not match. Encryptor: "
                                + bSz + ", decryptor: " + aSz);
            }
            // IV bytes count up from 1, for example 1 to 16 for a 16-byte block, and are identical
            // for both ciphers and every key.
            byte[] iv = new byte[aSz];
            for (int i = 0; i < aSz; ++i) {
                iv[i] = (byte) (i + 1);
            }
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            decryptor.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            encryptor.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // Stored only after both ciphers have been initialized.
            key = raw;
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

}
