/*
 * Encrypts with an RSA public key only. initPublicKey decodes a hex string into an X.509 encoded
 * public key and prepares an OAEP cipher. encrypt then splits the input into chunks, each of which
 * becomes one RSA block behind a length prefix. Key generation and decryption always throw.
 */
package com.lanronix.crypto;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher extends BaseCipher {

    /**
     * Table of the uppercase HEX digits.
     */
    private static final byte[] HEX_CHARS =
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F' };

    /**
     * Keeps the public key in a raw format.
     */
    protected byte[] publicKey;

    /**
     * Decodes the HEX string into a binary data structure. Throws if the
     * source is not a valid HEX string.
     *
     * @param in
     *            The input HEX string, uppercase or lowercase chars.
     * @param from
     *            The first char index to start from
     * @param to
     *            The first char index after the HEX string. Must be an even
     *            difference between to and from.
     * @return The decoded raw data as a new array.
     * @throws CryptoException
     */
    private static byte[] decodeHex(byte[] in, int from, int to)
        throws CryptoException {
        // Rejects an empty or out-of-range span and an odd number of digits, such as 5 characters.
        if (to <= from || from < 0 || to > in.length) {
            throw new CryptoException("Invalid RSA key");
        }
        if (0 != ((to - from) & 1)) {
            throw new CryptoException("Invalid RSA key");
        }
        // Two hex digits per output byte; from advances by two on each iteration.
        byte[] out = new byte[(to - from) / 2];
        for (int i = 0; i < out.length; ++i) {
            int high;
            switch (in[from++]) {
            case '0':
                high = 0;
                break;
            case '1':
                high = 1;
                break;
            case '2':
                high = 2;
                break;
            case '3':
                high = 3;
                break;
            case '4':
                high = 4;
                break;
            case '5':
                high = 5;
                break;
            case '6':
                high = 6;
                break;
            case '7':
                high = 7;
                break;
            case '8':
                high = 8;
                break;
            case '9':
                high = 9;
                break;
            case 'A':
            case 'a':
                high = 10;
                break;
            case 'B':
            case 'b':
                high = 11;
                break;
            case 'C':
            case 'c':
                high = 12;
                break;
            case 'D':
            case 'd':
                high = 13;
                break;
            case 'E':
            case 'e':
                high = 14;
                break;
            case 'F':
            case 'f':
                high = 15;
                break;
            default:
                throw new CryptoException("Invalid RSA key");
            }
            // The high digit is shifted into the top four bits, and the byte cast keeps the bit
            // pattern, so "F0" becomes -16. Example: "1F" yields 0x10 | 15 = 31.
            byte nibble = (byte) (high << 4);
            switch (in[from++]) {
            case '0':
                nibble |= 0;
                break;
            case '1':
                nibble |= 1;
                break;
            case '2':
                nibble |= 2;
                break;
            case '3':
                nibble |= 3;
                break;
            case '4':
                nibble |= 4;
                break;
            case '5':
                nibble |= 5;
                break;
            case '6':
                nibble |= 6;
                break;
            case '7':
                nibble |= 7;
                break;
            case '8':
                nibble |= 8;
                break;
            case '9':
                nibble |= 9;
                break;
            case 'A':
            case 'a':
                nibble |= 10;
                break;
            case 'B':
            case 'b':
                nibble |= 11;
                break;
            case 'C':
            case 'c':
                nibble |= 12;
                break;
            case 'D':
            case 'd':
                nibble |= 13;
                break;
            case 'E':
            case 'e':
                nibble |= 14;
                break;
            case 'F':
            case 'f':
                nibble |= 15;
                break;
            default:
                throw new CryptoException("Invalid RSA key");
            }
            out[i] = nibble;
        }
        return out;
    }

    /**
     * Encrypts a buffer of data and returns the number of bytes produced.
     *
     * @param src
     *            The raw data to encrypt, must be prepared in a buffer.
     * @param dest
     *            The buffer to output into. The number of returned bytes are
     *            written into the position field. The beginning four bytes
     *            will contain the unencrypted length of the source message,
     *            followed by the encrypted blocks.
     * @return The number of bytes returned in the buffer, including the
     *         length field.
     * @throws CryptoException
     *             Some internal encryption error occurred, or the encryption
     *             was not initialized correctly.
     */
    @Override
    public int encrypt(ByteBuffer src, ByteBuffer dest) throws CryptoException {
        // out holds a block of at most 128 bytes; at that size OAEP with SHA-1 adds 42 bytes of
        // overhead and allows 86 bytes of input, so each 85-byte chunk fits one block.
        byte[] in = new byte[85];
        byte[] out = new byte[128];
        int sZ = src.remaining();
        int res;
        int p0 = dest.position();
        // The length prefix uses dest's byte order and counts the source bytes remaining before
        // encryption.
        dest.putInt(sZ);
        try {
            // Example: 200 source bytes give two full chunks and a 30-byte tail, so with 128-byte
            // blocks the result is 4 + 3 * 128 = 388.
            while (sZ >= in.length) {
                src.get(in);
                res = encryptor.doFinal(in, 0, in.length, out);
                dest.put(out, 0, res);
                sZ = src.remaining();
            }
            if (sZ > 0) {
                src.get(in, 0, sZ);
                res = encryptor.doFinal(in, 0, sZ, out);
                dest.put(out, 0, res);
            }
            // Counted from the original dest position, so the four-byte prefix is included.
            return dest.position() - p0;
        } catch (Exception e) {
            // Any failure, including a missing encryptor or a dest too small for the output, is
            // reported as an RSA encryption error.
            throw new CryptoException("RSA encryption error", e);
        }
    }

    @Override
    public void generateKey(int keyLength) throws CryptoException {
        throw new CryptoException("Generating the RSA keys is not supported");
    }

    /**
     * Makes the publicKey variable valid with the public key as a parameter.
     * It also initializes the encryption algorithm internal data structures.
     *
     * @param keyBuffer
     *            The public key in HEX format, terminated by a null character
     *            or by the end of the buffer.
     * @param offset
     *            The index of the first key character.
     * @param carg
     *            Optional seed for the random source used by the padding.
     */
    public void initPublicKey(byte[] keyBuffer, int offset, String carg)
        throws CryptoException {
        try {
            // The key text ends at the first zero byte or at the array end; a zero at offset gives
            // an empty span and an Invalid RSA key error.
            int to = offset;
            while (to < keyBuffer.length && keyBuffer[to] != 0) {
                ++to;
            }
            publicKey = decodeHex(keyBuffer, offset, to);
            // The decoded bytes are parsed as a DER SubjectPublicKeyInfo.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            encryptor =
                Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
            // A non-empty carg seeds a SecureRandom for the OAEP padding with its default-charset
            // bytes; otherwise the provider's default randomness is used.
            if (carg != null && carg.length() > 0) {
                encryptor.init(Cipher.ENCRYPT_MODE, kf.generatePublic(spec),
                    new SecureRandom(carg.getBytes()));
            } else {
                encryptor.init(Cipher.ENCRYPT_MODE, kf.generatePublic(spec));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every failure path clears encryptor, so encrypt fails rather than using a key from
            // an earlier call.
            encryptor = null;
            throw new CryptoException("RSA encryption unsupported", e);
        } catch (NoSuchPaddingException e) {
            encryptor = null;
            throw new CryptoException("This kind of RSA encryption unsupported", e);
        } catch (CryptoException e) {
            // A CryptoException from decodeHex is rethrown unchanged, keeping its message.
            encryptor = null;
            throw e;
        } catch (Exception e) {
            encryptor = null;
            throw new CryptoException(e);
        }
    }

    public void initPublicKey(byte[] keyBuffer, String carg)
            throws CryptoException {
        // Same as the three-argument form, with the key starting at index 0.
        initPublicKey(keyBuffer, 0, carg);
    }

    @Override
    public int decrypt(ByteBuffer src, ByteBuffer dest) throws CryptoException {
        // Always throws; this class never sets decryptor.
        throw new CryptoException("RSA decryption is not implemented in this application.");
    }
}
