package com.lanronix.protocol;

/**
 * The legacy login scrambler and the optional light packet transform used
 * when a session is not encrypted with a real cipher.
 * <p>
 * Every step draws bytes from one key stream, a linear congruential
 * generator started from an int value:
 * <pre>
 *   state = start;
 *   next byte: state = state * 1103515245 + 12345; byte = (state &gt;&gt;&gt; 16) &amp; 0xff
 * </pre>
 * ({@link #stream(int, int)} returns the first n bytes of that stream.)
 * While {@link #keyLength} is 0 the packet transform is not used and
 * {@link #processRange} changes nothing, so the traffic stays plain.
 */
public class Checksum {
	/** Start value of the key stream, the session id once logged in (0 before). */
	public int seed;
	/** Number of key bytes used by the packet transform; 0 = no transform. */
	public int keyLength;
	/** The key made by {@link #reset()}: {@link #keyLength} bytes of the stream of {@link #seed}. */
	public byte[] key = new byte[0];

	/**
	 * Returns the first n bytes of the key stream started from the given value.
	 */
	public static byte[] stream(int start, int n) {
		byte[] out = new byte[n];
		int state = start;
		for (int i = 0; i < n; i++) {
			state = state * 1103515245 + 12345;
			out[i] = (byte) (state >>> 16);
		}
		return out;
	}

	/**
	 * Makes {@link #key} again from {@link #seed} and {@link #keyLength}.
	 */
	public void reset() {
		key = stream(seed, keyLength > 0 ? keyLength : 0);
	}

	/**
	 * Transforms a packet in place: bytes 4..len-1 (the length prefix at 0..3
	 * stays readable) are XORed with key[(i - 4) % key.length]. Applying it
	 * twice gives the original back. Does nothing with an empty key.
	 */
	public void transform(byte[] data, int len, byte[] key) {
		if (key == null || key.length == 0) return;
		for (int i = 4; i < len && i < data.length; i++)
			data[i] ^= key[(i - 4) % key.length];
	}

	/**
	 * Scrambles a NUL-terminated password in place. Only the bytes before the
	 * first 0 change, each stays non-zero, so the length is kept.
	 * With k = stream(seed, n)[i] &amp; 0xff and b the unsigned byte at i:
	 * <pre>
	 *   scrambled = ((b - 1 + k) % 255) + 1
	 *   original  = ((scrambled - 1 - k + 255 * 2) % 255) + 1
	 * </pre>
	 * A server checks a password by scrambling its own copy with the same
	 * seed (0 for the first login) and comparing, or by reversing as above.
	 */
	public void scramble(byte[] pwd) {
		int n = 0;
		while (n < pwd.length && pwd[n] != 0) n++;
		byte[] k = stream(seed, n);
		for (int i = 0; i < n; i++)
			pwd[i] = (byte) (((pwd[i] & 0xff) - 1 + (k[i] & 0xff)) % 255 + 1);
	}

	/**
	 * Mixes a whole buffer in place with a value (a sum over the user name and
	 * the scrambled password): buf[i] ^= stream(seed ^ value, buf.length)[i].
	 * Mixing again with the same value gives the original back.
	 */
	public void mix(byte[] buf, int value) {
		byte[] k = stream(seed ^ value, buf.length);
		for (int i = 0; i < buf.length; i++)
			buf[i] ^= k[i];
	}

	/**
	 * Fills out with the key stream started from value (the key of a reply).
	 */
	public void deriveKey(byte[] out, int value) {
		byte[] k = stream(value, out.length);
		System.arraycopy(k, 0, out, 0, out.length);
	}

	/**
	 * XORs data[off .. off+len-1] with key[i % keyLength] (i counted from off),
	 * key coming from {@link #deriveKey}. Does nothing while keyLength is 0.
	 */
	public void processRange(byte[] data, int off, int len, byte[] key) {
		if (keyLength <= 0) return;
		int n = Math.min(keyLength, key.length);
		for (int i = 0; i < len && off + i < data.length; i++)
			data[off + i] ^= key[i % n];
	}
}
