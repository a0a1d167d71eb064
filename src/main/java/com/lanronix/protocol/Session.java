/*
 * Manages one client connection to a server over TCP. connect() opens the socket, retrying over
 * time and through stored alternate addresses. It reads the server's hello and sends a handshake,
 * which may wrap a newly generated AES or DES key with RSA. It follows a dynamic-instance redirect
 * and returns the server's reply. handshake() then exchanges the short version/signature record
 * and starts the keep-alive thread. After that, sendPacket and receivePacket move sequenced
 * packets that may be checksum-transformed or encrypted, tracking acknowledgements under
 * stateLock. Unacknowledged packets stay in pendingPackets so reconnect() can replay them.
 * attachContext must run before connect, because preferences and strings need the Context.
 */
package com.lanronix.protocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.lanronix.DeviceIdUtil;
import com.lanronix.client.ViewportController;
import com.lanronix.crypto.AesCipher;
import com.lanronix.crypto.CryptoException;
import com.lanronix.crypto.DesCipher;
import com.lanronix.crypto.KeyedCipher;
import com.lanronix.crypto.RsaCipher;
import com.lanronix.guiclient.R;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class Session {
	/**
	 * Number of data packets written so far; the next packet's sequence number is sendCount + 1,
	 * and comparing it with ackCount decides whether the watchdog is cleared or reset.
	 */
	private int sendCount;
	/**
	 * Set by shutdown() and stop() and read across threads; shutdown() waits while it stays true,
	 * and handshake() clears it before starting the keep-alive thread.
	 */
	volatile boolean stopRequested;
	/**
	 * Tracks the capacity of workBuffer; sendPacket grows the buffer and updates this when an
	 * encrypted packet needs more room.
	 */
	private int recvCapacity;
	/**
	 * Highest sequence number received; incoming packets numbered at or below it are dropped, and
	 * it is sent back as the acknowledgement in outgoing packets.
	 */
	int recvSeq;
	/**
	 * Value of recvSeq at the last send; with 8-byte headers only the difference recvSeq - lastSeq
	 * is sent.
	 */
	int lastSeq;
	/**
	 * Copies of sent packets keyed by sequence number, kept only while reconnectTimeout > 0;
	 * removeAcked prunes it and resendPending replays it in key order.
	 */
	private SortedMap pendingPackets;
	public int serverTokenLow;
	public int serverTokenHigh;
	/**
	 * Symmetric cipher picked from the key type in the server hello; it is used only when
	 * encrypted is true.
	 */
	private KeyedCipher cipher;
	/**
	 * Little-endian scratch buffer reused for handshake frames, the reconnect exchange and
	 * encryption output in sendPacket and handshake.
	 */
	private ByteBuffer workBuffer;
	public Object sendLock;
	public Object stateLock;
	/**
	 * Cumulative count of our packets that the server has acknowledged, compared with sendCount.
	 */
	private int ackCount;
	public boolean disconnected;
	/**
	 * Consulted by reconnect() for progress, errors and whether to give up.
	 */
	private Callback policy;
	private boolean connecting;
	private int retryCount;
	private boolean authEnabled;
	/**
	 * elapsedMs accumulates uptime deltas measured from lastUptime; getElapsedTime() is the only
	 * code that advances them.
	 */
	private long elapsedMs;
	private long lastUptime;
	private ProgressListener reporter;
	public Object timeLock;
	private boolean needsKeys;
	/**
	 * True when the server hello carried a public key; all later traffic then goes through cipher.
	 */
	private boolean encrypted;
	private boolean initialized;
	/**
	 * cipherKey and keyLength come from the Checksum in handshake(); a nonzero keyLength without
	 * encryption means every packet passes through csk.transform.
	 */
	private byte[] cipherKey;
	private int keyLength;
	private RsaCipher rsaCipher;
	/**
	 * Calls clearState() first and then rebuilds the locks, buffer and pending map, so a session
	 * can be reused after clearState().
	 */
	public void reset() {
		clearState();
		status = 0;
		serverName = "";
		macAddress = null;
		disconnected = false;
		// (short)0xFFFF is -1; connect() replaces it with the server's value, which reconnect()
		// sends back.
		extraDataLength = (short)0xFFFF;
		lastUptime = System.currentTimeMillis();
		elapsedMs = 0;
		socket = null;
		serverAddress = null;
		sendLock = new Object();
		timeLock = new Object();
		stateLock = new Object();
		reconnectMode = 0;
		retryCount = 0;
		stopRequested = false;
		connectTime = lastPingTime =
			lastWriteTime = lastRecvTime = getElapsedTime();
		// Seconds allowed for a header read in receivePacket; the same value bounds the idle time
		// since the last receive.
		readTimeoutSec = 25;
		pendingReset = false;
		encrypted = false;
		rsaCipher = null;
		cipher = null;
		// 1024 bytes matches the largest handshake frame that connect() and reconnect() accept.
		recvCapacity = 1024;
		workBuffer = ByteBuffer.allocate(recvCapacity);
		if (workBuffer == null) recvCapacity = 0;
		workBuffer.order(ByteOrder.LITTLE_ENDIAN);
		needsKeys = false;
		initialized = false;
		cipherKey = null;
		reconnectTimeout = 0;
		lastSeq = 0;
		ackCount = 0;
		recvSeq = 0;
		sendCount = 0;
		connecting = false;
		serverTokenLow = 0;
		serverTokenHigh = 0;
		// A sorted map keeps resendPending replaying packets in ascending sequence order.
		pendingPackets = new TreeMap();
	}
	private byte[] scratchHeader = new byte[25], scratchBuf = new byte[256];
	/**
	 * Seconds allowed for reconnecting; zero or less disables packet storage and reconnects.
	 * connect() loads it from the reply's address bytes.
	 */
	private int reconnectTimeout;
	/**
	 * Created anew by each successful connect(); receive and send clear, reset, extend or delay it
	 * as acknowledgements arrive.
	 */
	private TimeoutWatchdog heartbeat;
	Socket socket;
	public byte[] macAddress;
	private short extraDataLength;
	private int serverVersion;
	public SocketAddress serverAddress;
	/**
	 * 8 for servers below the packed version threshold, 10 otherwise; an 8-byte header makes send
	 * and receive shift the payload by 4 bytes.
	 */
	int headerSize;
	private int status;
	public String serverName;
	public boolean enabled = true;
	private int readTimeoutSec;
	private long lastPingTime;
	private long lastRecvTime;
	long lastWriteTime, connectTime;
	private boolean pendingReset;
	/**
	 * 0 until connect() succeeds and sets 2; send and receive call reconnect() only in mode 2.
	 */
	private int reconnectMode;
	private int versionCode;
	/**
	 * Packs a dotted version into one int, one byte per part with the major part highest. Missing
	 * or non-numeric parts become 0. For example, "2.1.10" has no fourth part, so the index
	 * exception yields 0 and the result is 0x02010A00. A part above 255 overlaps the bits of the
	 * part above it.
	 */
	private static int parseVersion(String version) {
		String[] ver = version.split("\\.");
		int ver_major, ver_minor, ver_release, ver_build;
		try {
			ver_major = Integer.parseInt(ver[0]);
		} catch(Exception e) {
			ver_major = 0;
		}
		try {
			ver_minor = Integer.parseInt(ver[1]);
		} catch(Exception e) {
			ver_minor = 0;
		}
		try {
			ver_release = Integer.parseInt(ver[2]);
		} catch(Exception e) {
			ver_release = 0;
		}
		try {
			// Only the leading digits of the fourth part count, so "7-beta" gives 7; with no
			// leading digit, parseInt("") throws and the build becomes 0.
			final int imax = ver[3].length();
			int i = 0;
			while(i < imax && Character.isDigit(ver[3].charAt(i))) i++;
			ver_build = Integer.parseInt(ver[3].substring(0, i));
		} catch(Exception e) {
			ver_build = 0;
		}
		return (ver_major << 24) | (ver_minor << 16) | (ver_release << 8) | ver_build ;
	}
	private String versionName = "???";
	private Context context = null;
	/**
	 * Both listeners are required; reset() then puts every field in its starting state.
	 */
	public Session(Callback callbacks, ProgressListener listener) {
		if (callbacks == null || listener == null) throw new NullPointerException();
		policy = callbacks;
		reporter = listener;
		reset();
	}
	/**
	 * Skips filterNum entries. Each entry is 10 fixed bytes plus a NUL-terminated name, padded to
	 * an even offset. Then it reads a 2-byte-per-char string up to a zero char into serverName and
	 * returns the offset past its terminator. For example, with one entry named "ab", pos goes to
	 * 10, the scan stops at 13, and 13 is odd, so reading starts at 14.
	 */
	private int readServerName(ByteBuffer buffer, int filterNum) {
		int pos=0;
		int end = buffer.limit();
		for (int i=0; i<filterNum; i++) {
			pos += 10;			
			if (pos >= end) break;
			while (pos<=end && buffer.get(pos++) != 0);
			if ((pos & 1) == 1) pos += 1;
			if (pos >= end) break;
		}
		StringBuffer buf = new StringBuffer();
		char ch;
		// Lowering end keeps each two-byte getChar inside the limit.
		end--;
		while (pos < end) {
			ch = buffer.getChar(pos);
			if (ch == 0) break;
			pos += 2;
			buf.append(ch);
		}
		serverName = buf.toString();
		return pos + 2;
		
	}
	/**
	 * Appends the client record at the buffer's position and returns its byte count: a zero byte
	 * and an 8-byte address (9), optional redirect fields, and the host name plus NUL only when
	 * the address is 0. Newer servers with auth enabled also get a 6-byte MAC, and the newest get
	 * a 4-byte ms count. With no fields, a nonzero address and the newest server, the count is 9 +
	 * 6 + 4 = 19.
	 */
	private int writeHeader(final ByteBuffer buf, final ByteBuffer flds,
			final int flds_len, final long inetAddr, final String hostName,
			final long uptimeStart) {
		int size = 0;
		buf.put((byte)0).putLong(inetAddr); //9
		size += 9;
		if (flds != null) {
			flds.position(0);
			flds.limit(flds_len);
			checkCopy("n", buf, flds);
			buf.put(flds);
			size += flds_len;
		}
		if (inetAddr == 0 && hostName != null) {
			byte[] bytes = hostName.getBytes();
			buf.put(bytes);
			buf.put((byte)0);
			size += bytes.length + 1;
		}
		if (serverVersion > 0x03090304 && authEnabled) {
			// Six zero bytes stand in when no usable MAC is cached, so the record length depends
			// only on the server version and auth flag.
			if (macAddress == null || macAddress.length < 6) 
				for (int i=0; i<6; i++) buf.put((byte)0);
			else
				for (int i=0; i<6; i++) buf.put(macAddress[i]);
			size += 6;
		}
		if (serverVersion > 0x03090402) {
			// Milliseconds since connect() finished reading the server hello.
			buf.putInt((int)(SystemClock.uptimeMillis() - uptimeStart));
			size += 4;
		}
		return size;
	}
	/**
	 * Copies the first len bytes of the packet into a new buffer stored under seq, then restores
	 * the source's position and limit so the caller's record is unchanged. It shares the instance
	 * monitor with removeAcked, resendPending and reconnect.
	 */
	private synchronized void storePacket(StatRecord sr, final int len, final int seq) {
		ByteBuffer dst = ByteBuffer.allocate(len);
		ByteBuffer src = sr.getBuffer(); 
		dst.order(src.order());
		src.position(0);
		src.limit(len);
		checkCopy("abs", dst, src);
		dst.put(src);
		dst.flip();
		src.position(0);
		src.limit(src.capacity());
		pendingPackets.put(seq, dst);
	}
	/**
	 * Fails with a message naming the call site and both buffers' positions and sizes, instead of
	 * the bare BufferOverflowException that put() would raise.
	 */
	private static void checkCopy(String id, ByteBuffer dst, ByteBuffer src) {
		int sr = src.remaining();
		int dr = dst.remaining();
		if (sr > dr) {
			throw new RuntimeException("BufferOverflowException loc="+id+", src pos="+src.position()+
					" count="+sr+" cap="+src.capacity()+", dst pos="+dst.position()+
					" count="+dr+" cap="+dst.capacity());
		}
	}
	private void saveAlternateIPs(final String host, final ByteBuffer ipBuffer, short ipNumber) {
		StringBuffer addrs = new StringBuffer(641);
		SharedPreferences sp;
		String key = context.getString(R.string.registry_like_per_server_wfc_config_key, host);
		if ((sp=context.getSharedPreferences(key, Context.MODE_PRIVATE)) != null) {
			if (ipNumber > 32) ipNumber = 32;
			int pos = 0;
			for (int i=0; i< ipNumber; i++) {
				int port = ipBuffer.getShort(pos) & 0xFFFF; pos += 2;
				int addr = ipBuffer.getInt(pos);    pos += 4;
				pos += 4;
				int start = pos;
				if (ipBuffer.get(pos) != 0) {
					while (ipBuffer.get(++pos) != 0);
					addrs.append(new String(ipBuffer.array(), ipBuffer.arrayOffset() + start, pos - start)).
						append('/').append(Integer.toHexString(port)).append(';');
				} else {
					int C = addr & 0xFF; addr >>>= 8;
					int B = addr & 0xFF; addr >>>= 8;
					int A = addr & 0xFF; addr >>>= 8;
					addrs.append(C).append('.').append(B).
						append('.').append(A).
						append('.').append(addr).
						append('/').append(Integer.toHexString(port)).append(';');
				}
				// names are stored as an even number of bytes including the terminator
				pos = ((pos - start) / 2 + 1 << 1) + start;
			}
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("AlternateIPs", addrs.toString());
			// commit() writes synchronously, so the list is saved before connect() can read it
			// back in a later attempt.
			edit.commit();
		}
	}
	private void setBlocking(boolean block) {
	}
	/**
	 * Loads the i-th (1-based) "host/hexport" entry of the stored AlternateIPs list into hp. Only
	 * indexes 1 to 3 are tried. A missing list, a missing entry, a missing slash, a bad hex port
	 * or port 0 all return false. For example, with "a/50;b/51;" and i = 2, the second scan ends
	 * at 9, giving host "b" and port 0x51 = 81.
	 */
	private boolean loadAlternateAddress(String host, HostPort hp, int i) {
		if (i > 3) return false;
		String key = context.getString(R.string.registry_like_per_server_wfc_config_key, host);
		SharedPreferences sp;
		if ((sp=context.getSharedPreferences(key, Context.MODE_PRIVATE)) != null) {
			String hpList;
			try {
				hpList = sp.getString("AlternateIPs", null);
				if (hpList == null) return false;
			} catch(Exception e) {
				return false;
			}
			int start = 0;
			int end = -1;
			for (int j=0; j<i; j++) {
				start = end + 1;
				end = hpList.indexOf(';', start);
				if (end == -1) return false;
			}

			String addr = hpList.substring(start, end);
			int slash = addr.indexOf('/');
			if (slash != -1) {
				hp.host = addr.substring(0, slash);
				try {
					hp.port = Integer.parseInt(addr.substring(slash + 1), 16);
				} catch (NumberFormatException e) {
					return false;
				}
				if (hp.port != 0) return true;
			}
		}
		return false;
	}
	/**
	 * Opens the session and returns bb's buffer holding the server's final reply. It throws
	 * ProtocolException codes for failures. Each pass of the outer loop connects, reads the hello,
	 * sends the handshake and reads the reply. A redirect (status -500) closes the socket and
	 * loops to the new address with the redirect fields. hasInstanceId stops use of stored
	 * alternates and marks the handshake with flag 0x100.
	 */
	public ByteBuffer connect(HostPort hp, BufferProvider bb, boolean hasInstanceId, int retryPeriod) throws ProtocolException, CryptoException {
		int errorCode = 0;
		ByteBuffer packet = null;
		// This local shadows the field; it counts outer passes and also indexes the stored
		// alternate address to try after a failure.
		int retryCount = 0;
		// Holds up to 1024 bytes of fields that a redirecting server hands back, for writeHeader
		// to send in the next handshake.
		ByteBuffer fields = ByteBuffer.allocate(1024);
		short fieldSize = 0;
		needsKeys = true;
		try {
			InetSocketAddress addr = new InetSocketAddress(hp.host, hp.port);
			if (addr.isUnresolved()) {
				throw new ProtocolException(6);
			}
			final String host = hp.host;
			ByteBuffer hsBuf = null;
			while(true) {
				retryCount ++;
				errorCode = 7;
				serverAddress = addr;
				// retryPeriod is in seconds; all socket attempts of this pass share one deadline.
				final long deadline = System.currentTimeMillis() + retryPeriod * 1000;
				IOException connectError = null;
				while(true) {
					long istart = System.currentTimeMillis();
					socket = new Socket();
					try {
						int connectTimeout = (int)(deadline - System.currentTimeMillis());
						// Uses the time left before the deadline, or 8000 ms once it has passed,
						// which is always the case when retryPeriod is 0.
						socket.connect(addr, (connectTimeout > 0) ? connectTimeout : 8000);
						break;
					} catch(IOException e) {
						if (retryPeriod <= 0 || System.currentTimeMillis() >= deadline) {
							connectError = e;
							break;
						}
						// Keeps attempts at least 2 s apart: a failure after 300 ms sleeps 1700 ms
						// more.
						final long diff = System.currentTimeMillis() - istart;
						if (diff < 2000) {
							try {
								Thread.sleep(2000 - diff);
							} catch (InterruptedException e1) {
							}
						}
					}
				}
				if (connectError != null) {
					// try the next stored alternate address before giving up
					if (!hasInstanceId && loadAlternateAddress(host, hp, retryCount)) {
						addr = new InetSocketAddress(hp.host, hp.port);
						if (addr.isUnresolved()) {
							throw new ProtocolException(6);
						}
						// Re-entering the outer loop increments retryCount, so the next failure
						// loads the next stored entry. After the third, loadAlternateAddress
						// refuses and the last error is thrown.
						continue;
					}
					throw connectError;
				}
				// After an alternate or redirect, hp reports the address actually reached.
				if (retryCount > 1) {
					hp.host = addr.getAddress().getHostAddress();
					hp.port = addr.getPort();
				}
				// errorCode follows the phase (5 socket options, 9 receive, 8 send) so that a
				// plain IOException is reported with the code of the step that failed.
				errorCode = 5;
				applySocketOptions();
				if (needsKeys) rsaCipher = new RsaCipher();
				errorCode = 9;
				int idx = 0;
				// Reads the 4-byte length prefix and then the rest of the frame. The prefix counts
				// itself, and reverseBytes over the little-endian buffer makes it big-endian.
				// Frames over 1024 bytes are rejected because workBuffer holds no more.
				while(idx < 4) {
					int j = socket.getInputStream().read(workBuffer.array(),
							workBuffer.arrayOffset() + idx, 4 - idx);
					if (j <= 0) throw new ProtocolException(9);
					idx += j;
				}
				int size = Integer.reverseBytes(workBuffer.getInt(0));
				if (size > 1024) throw new ProtocolException(9);
				while(idx < size) {
					int j = socket.getInputStream().read(workBuffer.array(),
							workBuffer.arrayOffset() + idx, size - idx);
					if (j <= 0) throw new ProtocolException(9);
					idx += j;
				}
				long uptime = SystemClock.uptimeMillis();
				serverVersion = workBuffer.getInt(20);
				// Bit 0x200 of the hello's trailer turns on MAC-based authentication, and a MAC
				// must then be available on newer servers.
				authEnabled = (new InfoRecord(workBuffer).getTrailer() & 0x200) != 0;
				if (serverVersion > 0x03090304 && authEnabled) {
					int res = loadMacAddress();
					if (res < 0) {
						// loadMacAddress returns -26 on failure, which becomes error code 26.
						errorCode = -res;
						throw new ProtocolException(errorCode);
					}								
				}
				if (serverVersion < 0x03060001) {
				    headerSize = 8;
				} else {
				    headerSize = 10;
				}
				int hsBufSize;
				if (serverVersion >= 0x03050701)
					hsBufSize = 1767;
				else
				    hsBufSize = 927;
				// The packet is reused across passes while the size is unchanged. hsBuf is a view
				// from offset 20 of the same array, so reply data is later read through it.
				if (packet == null || packet.capacity() != hsBufSize + 128) {
					packet = ByteBuffer.allocate(hsBufSize + 128);
					if (packet == null) {
						throw new ProtocolException(11);
					}
					packet.order(ByteOrder.LITTLE_ENDIAN);
					packet.position(20);
					hsBuf = packet.slice().order(packet.order());
					packet.position(0);
				}
				InfoRecord infoRec = new InfoRecord(packet);
				ConfigRecord cfgRec = new ConfigRecord(packet);
				// bb supplies a version-specific template copied to the packet start; its length
				// csckey is where the session key or client record goes.
				ByteBuffer buffer = bb.getBuffer(serverVersion);
				buffer.position(0);
				checkCopy("cts1", packet, buffer);
				packet.put(buffer);
				int csckey = buffer.limit();
				// From offset 36 the hello holds a NUL-terminated string, then a NUL-terminated
				// public key; an empty key means the session is unencrypted.
				int id = 36;
				while (workBuffer.get(id) != 0) id++;
				int keyPos = id + 1;
				int pubKeyLen = 0;
				while (workBuffer.get(keyPos + pubKeyLen) != 0) pubKeyLen++;
				encrypted = pubKeyLen > 0;
				if (needsKeys) {
				}
				byte[] remote = addr.getAddress().getAddress();
				int high = (remote[3] & 0xFF) << 24 | (remote[2] & 0xFF) << 16 | (remote[1] & 0xFF) << 8;
				long remoteAddr = ((remote[0] & 0xFF) | high) & 0xFFFFFFFFL;
				int pos;
				if (encrypted && needsKeys) { //encryption
					byte[] key = new byte[pubKeyLen];
					workBuffer.position(keyPos);
					workBuffer.get(key);
					workBuffer.position(0);
					String timestamp = rsaCipher.toString() + System.currentTimeMillis();
					// When the text contains '@' with more than 8 characters after it, only the
					// part after '@' seeds initPublicKey.
					int at = timestamp.indexOf('@');
					if (at >= 0 && at < timestamp.length() - 8) {
						at++;
						timestamp = timestamp.substring(at);
					}
					rsaCipher.initPublicKey(key, timestamp);
					pos = pubKeyLen + 1 + keyPos;
					// After the key's NUL come a 2-byte key type (1 AES, 2 DES; any other type
					// throws) and a 2-byte key length.
					short keyType = workBuffer.getShort(pos); 		pos += 2;
					short keyLen = workBuffer.getShort(pos);  		pos += 2;
					switch(keyType) {
					case 1:
						cipher = new AesCipher(); break;
					case 2:
						cipher = new DesCipher(); break;
					default:
						throw new CryptoException("Unsupported decryption algorithm type "+keyType);
					}
					cipher.generateKey(keyLen);
					// The new session key follows the template, and the client record follows the
					// key.
					packet.put(cipher.getKey(), 0, keyLen);								
					int first = csckey + keyLen;
					packet.position(first);
					first += writeHeader(packet, fields, fieldSize, remoteAddr,
							addr.getAddress().getHostName(),
							uptime);
					// Bytes 24 up to the end of the client record are RSA-encrypted; the first 24
					// bytes go out in clear.
					packet.position(24);
					packet.limit(first);
					// Output room is (first / 85 + 1) * 128 + 8 bytes; for first = 300 that is 4 *
					// 128 + 8 = 520.
					final ByteBuffer v = ByteBuffer.allocate((first / 85 + 1 << 7) + 8);
					v.order(packet.order());
					rsaCipher.encrypt(packet, v);
					v.flip();
					packet.position(24);
					packet.limit(packet.capacity());
					checkCopy("cts2", packet, v); 
					packet.put(v);
					packet.position();
					packet.position(0);
					// Flag 0x200 in the config record tells the server the handshake body is
					// encrypted.
					cfgRec.setShortB((short)(cfgRec.getFlags() | 0x200));
				} else {
					if (encrypted) {
						// A hello that carries a key without key setup in this call is refused
						// with code 17.
						throw new ProtocolException(17);
					}
					//no encryption
					packet.position(csckey);
					int first = writeHeader(packet, fields, fieldSize, remoteAddr,
							addr.getAddress().getHostName(),
							uptime) + csckey;
					// Steps over the key's NUL plus the 4 key-type and length bytes, so the
					// alternate-port list is read from the same offset in both branches.
					pos = pubKeyLen + 1 + keyPos + 4;
				}
				// Newer servers list alternate ports: a count, then that many shorts; a count of
				// zero or less clears altPorts.
				if (serverVersion >= 0x03050400) {
					short altPortNumber = workBuffer.getShort(pos);
					int p = pos + 2;
					if (altPortNumber > 0) {
						altPorts = new short[altPortNumber];
						if (altPorts == null) {
							throw new ProtocolException(11);
						}
						for (int i=0; i<altPortNumber; i++) {
							altPorts[i] = workBuffer.getShort(p);
							p += 2;
						}
					} else altPorts = null;
				}
				cfgRec.setAddress(getLocalAddress(socket));
				// The config record carries the local address and the handshake size; flag 0x100
				// marks an instance id, and 0x2000 marks appended redirect fields.
				cfgRec.setId(hsBufSize);
				if (hasInstanceId)
					cfgRec.setShortB((short)(cfgRec.getFlags() | 0x100));
				if (fieldSize != 0)
					cfgRec.setShortB((short)(cfgRec.getFlags() | 0x2000));
				errorCode = 8;
				// Always sends hsBufSize bytes, whatever length the written content reached.
				socket.getOutputStream().write(packet.array(), packet.arrayOffset(), hsBufSize);
				idx = 0;
				errorCode = 9;
				while(idx < 4) {
					int j = socket.getInputStream().read(workBuffer.array(),
							workBuffer.arrayOffset() + idx, 4 - idx);
					if (j <= 0) throw new ProtocolException(9);
					idx += j;
				}
				size = Integer.reverseBytes(workBuffer.getInt(0));
				if (size > 1024) throw new ProtocolException(9);
				while(idx < size) {
					int j = socket.getInputStream().read(workBuffer.array(),
							workBuffer.arrayOffset() + idx, size - idx);
					if (j <= 0) throw new ProtocolException(9);
					idx += j;
				}
				if (encrypted) {
					// For encrypted replies the InfoRecord version slot holds the frame length.
					// Bytes from 4 are decrypted into packet, and the slot is rewritten to the
					// decrypted end, which idx keeps as the reply length.
					size = new InfoRecord(workBuffer).getVersion();
					workBuffer.position(4);
					workBuffer.limit(size);
					packet.position(4);
					cipher.decrypt(workBuffer, packet);
					idx = packet.position();
					new InfoRecord(packet).setVersion(idx);
					workBuffer.position(0);
					workBuffer.limit(workBuffer.capacity());
					packet.position(0);
				} else {
					packet.position(0);
					packet.limit(packet.capacity());
					workBuffer.position(0);
					workBuffer.limit(idx);
					checkCopy("cts3", packet, workBuffer);
					packet.put(workBuffer);
					packet.position(0);
					packet.limit(packet.capacity());
					workBuffer.position(0);
					workBuffer.limit(workBuffer.capacity());								
				}
				ByteBuffer hdr = infoRec.getBuffer();
				hdr.position(24);
				// The final server version comes from two shorts at offset 24 of the reply, high
				// half first.
				serverVersion = ((hdr.getShort() & 0xFFFF) << 16) | (hdr.getShort() & 0xFFFF);
				hdr.position(0);

				// Status 0 is acceptance. hsBuf skips a NUL-terminated string from 16 and a block
				// with a one-byte length prefix. Then comes a list of shortD entries, the server
				// name and, on newer servers, two token ints. For example, a string ending at 20
				// gives start 21, and a length byte of 5 moves to 27.
				if (infoRec.getShortC() == 0) {
					int start = 16;
					while (hsBuf.get(start) != 0) start++;
					start++;
					hsBuf.position(start + ((0xFF & hsBuf.get(start)) + 1));
					hsBuf = hsBuf.slice().order(hsBuf.order());
					if (serverVersion >= 0x03050000) {
						int next = readServerName(hsBuf, infoRec.getShortD());
						if (serverVersion >= 0x03070503) {
							serverTokenHigh = hsBuf.getInt(next);
							next += 4;
							serverTokenLow = hsBuf.getInt(next);
						}
					}
				}
				// Alternates are saved both on success and on a redirect, but never once an
				// instance id is in use.
				if (!hasInstanceId && (infoRec.getShortC() == -500 || infoRec.getShortC() == 0)) {
					saveAlternateIPs(hp.host, hsBuf, infoRec.getShortD());
				}
				boolean redirected = false;
				if (infoRec.getShortC() == -500) { //dynamic instance
					byte[] bs = infoRec.getAddress();
					// The address bytes hold the index of the redirect target; -1 means there is
					// none, and the -500 status then fails in the block below.
					int count = bs[0] | bs[1] << 8 | bs[2] << 16 | bs[3] << 24;
					if (count != -1) {
						int p = 0;
						// Skips count entries of 10 fixed bytes plus an even-padded name, reaching
						// the target's port, 4 address bytes and name.
						for (int i=0; i<count; i++) {
							int start = p + 10;
							int len = 0;
							while (hsBuf.get(start + len) != 0) len++;
							p = (len / 2 + 1 << 1) + start;
						}
						hp.port = hsBuf.getShort(p) & 0xFFFF; p += 2;
						byte[] rbuf = new byte[4];
						rbuf[0] = hsBuf.get(p++);
						rbuf[1] = hsBuf.get(p++);
						rbuf[2] = hsBuf.get(p++);
						rbuf[3] = hsBuf.get(p++);
						p += 4;
						InetSocketAddress dynaAddr = new InetSocketAddress(InetAddress.getByAddress(rbuf), hp.port);
						// A target name is resolved by DNS, and the current address is kept if
						// that fails; with no name, the raw address bytes are used.
						if (hsBuf.get(p) != 0) {
							int end = p + 1;
							while (hsBuf.get(end) != 0) end++;
							String name = new String(hsBuf.array(), hsBuf.arrayOffset() + p, end - p);
							InetSocketAddress resolved;
							try {
								resolved = new InetSocketAddress(InetAddress.getByName(name), hp.port);
								if (resolved.isUnresolved()) resolved = addr;
							} catch (UnknownHostException e) {
								resolved = addr;
							}
							addr = resolved;
						} else {
							addr = dynaAddr;
						}
						redirected = true;
					}
				}
				// The reply (idx bytes) is copied into the caller's buffer before the status
				// check. A nonzero status throws, with shortB -2 meaning a NUL-terminated message
				// at offset 36 is attached.
				if (!redirected) {
					packet.position(0);
					packet.limit(idx);
					buffer.position(0);
					checkCopy("cts5", buffer, packet);
					buffer.put(packet);
					packet.limit(packet.capacity());
					buffer.limit(buffer.capacity());
					if (infoRec.getShortC() != 0) {
						if (infoRec.getShortB() != -2) {
							throw new ProtocolException(infoRec.getShortC());
						}
						id = 36;
						while (buffer.get(id) != 0) id++;
						id -= 36;
						throw new ProtocolException(infoRec.getShortC(),
							new String(buffer.array(), 36, id));
					}
					extraDataLength = infoRec.getShortB();
					byte[] bs = infoRec.getAddress();
					// reconnectTimeout is the address bytes read as a little-endian int; bytes
					// 0x3C,0,0,0 give 60 seconds.
					int tableSize = ((int)bs[0] & 0xFF) | (((int)bs[1] & 0xFF) << 8) |
							(((int)bs[2] & 0xFF) << 16);
					reconnectTimeout = (((int)bs[3] & 0xFF) << 24) | tableSize;
					// A fresh watchdog replaces any earlier one, and mode 2 enables reconnects
					// from send and receive.
					if (heartbeat != null) heartbeat.shutdown();
					heartbeat = new TimeoutWatchdog(this);
					heartbeat.start();
					reconnectMode = 2;
					return buffer;
				}
				// fields returned by the redirecting server go with the next handshake
				if ((infoRec.getTrailer() & 0x80000000) != 0) {
					// The redirect fields follow the shortD entries as a 2-byte size and data; a
					// size outside 0 to 1024 fails with code 7.
					int p = 0;
					short count = infoRec.getShortD();
					for (int i=0; i<count; i++) {
						int start = p + 10;
						int len = 0;
						while (hsBuf.get(start + len) != 0) len++;
						p = (len / 2 + 1 << 1) + start;
					}
					fieldSize = hsBuf.getShort(p);
					if (fieldSize > 1024 || fieldSize < 0) {
						throw new ProtocolException(7);
					}
					fields.clear();
					hsBuf.limit(p + fieldSize);
					hsBuf.position(p);
					checkCopy("cts4", fields, hsBuf);
					fields.put(hsBuf);
				}
				socket.close();
				socket = null;
				// The next pass connects to the redirect target with the instance-id flag,
				// skipping alternates.
				hasInstanceId = true;
			}
		} catch (UnknownHostException e) {
			closeSocket();
			AppLogger.logThrowable(2, 2, versionName, e);
			throw new ProtocolException(6);
		} catch (BindException e) {
			closeSocket();
			AppLogger.logThrowable(1, 2, versionName, e);
			throw new ProtocolException(2);
		} catch (ConnectException e) {
			closeSocket();
			AppLogger.logThrowable(2, 2, versionName, e);
			throw new ProtocolException(7);
		} catch (SocketException e) {
			closeSocket();
			AppLogger.logThrowable(1, 2, versionName, e);
			throw new ProtocolException(1);
		} catch (IOException e) {
			closeSocket();
			AppLogger.logThrowable(1, 2, versionName, e);
			throw new ProtocolException(errorCode);
		} catch (ProtocolException e) {
			closeSocket();
			AppLogger.logThrowable(1, 2, versionName, e);
			throw e;
		}
	}
	/**
	 * Sends the 20-byte record (length 20, shortA 2), transformed with the checksum key,
	 * encrypted, or plain. It reads one reply of up to 1024 bytes and decodes it the same way. It
	 * requires status 0 and a nonzero shortD (else code 12). On success it starts the keep-alive
	 * thread and returns 0; otherwise it closes the socket and returns 8 for send, 9 for receive,
	 * 5 for options, or the protocol code.
	 */
	public int handshake(Checksum csk, ByteBuffer buffer) throws CryptoException {
		int phase = 9;
		int result = 0;
		InfoRecord ir = new InfoRecord(buffer);
		try {
			csk.reset();
			keyLength = csk.keyLength;
			cipherKey = csk.key;
			ir.setVersion(20);
			ir.setShortA((short)2);
			ByteBuffer buf;
			int first;
			if (!encrypted && keyLength != 0) {
				csk.transform(buffer.array(), 20, cipherKey);
				first = 20;
				buf = buffer;
			} else if (encrypted) {
				// Bytes 4 to 20 are encrypted into workBuffer at offset 4, and the length slot is
				// set to the ciphertext end, so the plain first 4 bytes carry the size.
				buffer.position(4);
				buffer.limit(20);
				workBuffer.position(4);
				cipher.encrypt(buffer, workBuffer);
				first = workBuffer.position();
				buffer.position(0);
				buffer.limit(buffer.capacity());
				workBuffer.position(0);
				new InfoRecord(workBuffer).setVersion(first);
				buf = workBuffer;
			} else {
				first = 20;
				buf = buffer;
			}
			boolean sent = false;
			try {
				socket.getOutputStream().write(buf.array(), buf.arrayOffset(),
						first); //send version + signature
				sent = true;
			} catch (IOException e) {
				result = 8;
			}
			if (sent) {
				try {
					// Takes a single read, so the whole reply must arrive in one call.
					int read = socket.getInputStream().read(buf.array(), buf.arrayOffset(), 1024);
					if (read <= 0) throw new ProtocolException(9);
					if (!encrypted && keyLength != 0) {
						csk.transform(buffer.array(), read, cipherKey);
					} else if (encrypted) {
						workBuffer.position(4);
						workBuffer.limit(read);
						buffer.position(4);
						cipher.decrypt(workBuffer, buffer);
						int position = buffer.position();
						workBuffer.position(0);
						workBuffer.limit(workBuffer.capacity());
						buffer.position(0);
						ir.setVersion(position);
					}
					if (ir.getShortC() != 0)
						throw new ProtocolException(ir.getShortC());
					if (ir.getShortD() == 0) throw new ProtocolException(12);
					phase = 5;
					socket.setTcpNoDelay(true);
					phase = 23;
					setBlocking(false);
					// Cleared before the keep-alive thread starts, so it runs.
					stopRequested = false;
					KeepAliveThread kat = new KeepAliveThread(this);
					kat.start();
					return result;
				} catch (IOException e) {
					result = phase;
				}
			}
		} catch (ProtocolException e) {
			result = e.code;
		}
		if (socket != null) {
			try { socket.close(); } catch(Exception e1) {}
		}
		socket = null;
		return result;
	}
	/**
	 * Reads exactly 600 bytes (300 two-byte chars). A read that returns nothing sleeps 100 ms, and
	 * 5 s without completing returns 5. The text up to the first zero char, decoded in the
	 * buffer's little-endian order, is shown as a message from "Administrator". It returns 0 on
	 * success.
	 */
	private int readMessage() throws IOException {
		long t1 = SystemClock.uptimeMillis();
		ByteBuffer src = ByteBuffer.allocate(602);
		if (src == null) return 1;
		src.order(ByteOrder.LITTLE_ENDIAN);
		int readed = 0;
		final int MSG_SIZE = 300 * 2; //300 chars of 2 bytes; the buffer keeps 2 more bytes for the zero terminator
		do {
			int i = socket.getInputStream().read(src.array(), readed, MSG_SIZE - readed);
			if (i > 0) {
				readed += i;
			} else {
				if (SystemClock.uptimeMillis() - t1 >= 5000) return 5; //time out
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		} while(readed < MSG_SIZE);
		// The forced terminator at 600 stops the scan below even when all 300 chars are nonzero.
		src.putChar(MSG_SIZE, (char)0);
		int pos = 0;
		while (src.getChar(pos) != 0) pos += 2;
		String msg;
		if (pos == 0) {
			msg = "";
		} else {
			src.limit(pos);
			msg = src.asCharBuffer().toString();
		}
		ViewportController.getInstance().showMessage(msg, "Administrator");
		return 0;
	}
	/**
	 * Loops on headers. Header-only packets are control messages handled in place. A data packet
	 * is read fully, decoded, sequence-checked and acknowledged, and returned in the 10-byte
	 * layout. It returns null for an empty read before the idle limit, for a duplicate, after a
	 * server disconnect, or after a successful reconnect. Other failures throw GteException.
	 */
	public StatRecord receivePacket(Checksum csk) throws CryptoException, GteException {
		int socketStatus = 9;
		Exception error = null;
		status = 0;
		try {
			ResponseHeader rh = new ResponseHeader();
			ByteBuffer src = rh.getBuffer();
			while (true) {
				// The read timeout covers only the header read; 0 afterwards makes body reads wait
				// indefinitely.
				socket.setSoTimeout(readTimeoutSec * 1000);
				int j;
				try {
					j = socket.getInputStream().read(src.array(), src.arrayOffset(), headerSize);
				} catch (SocketTimeoutException e) {
					throw new ProtocolException(14);
				} catch (SocketException e) {
					String msg = e.getMessage();
					// A SocketException whose message contains ETIMEDOUT is reported like a read
					// timeout, as code 14.
					if (msg != null && msg.contains("ETIMEDOUT")) {
						throw new ProtocolException(14);
					}
					throw e;
				}
				socket.setSoTimeout(0);

				if (j <= 0) {
					// getElapsedTime counts 1024 ms units, so this compares roughly seconds since
					// the last receive with readTimeoutSec.
					if (getElapsedTime() - lastRecvTime > readTimeoutSec) {
						if (reconnectMode == 4)
							throw new GteException(18, 65, getErrorMessage(14), 14);
						throw new ProtocolException(14);
					}
					return null;
				}
				// Finishes a partial header; -1 fails with 9, and 0 just reads again.
				if (j < headerSize) {
					socketStatus = 23;
					setBlocking(true);
					socketStatus = 9;
					while (j < headerSize) {
						int k = socket.getInputStream().read(src.array(), src.arrayOffset() + j,
								headerSize - j);
						if (k < 0) {
							throw new ProtocolException(9);
						}
						j += k;
					}
					socketStatus = 23;
					setBlocking(false);
				}
				
				int len = rh.getLength();
				// Type bits: 1 carries the cumulative acknowledgement count in flags, 8 extends
				// the watchdog by flags, 2 is a server disconnect (19), and 4 means a 600-byte
				// admin message follows.
				if (len == headerSize) { // header only: ping or control request
					short type = rh.getType();
					if ((type & 1) != 0) {
						synchronized(stateLock) {
							// For example, with ackCount 5 and flags 8, acks = 3 and stored
							// packets up to 8 are pruned.
							int acks = rh.getFlags() - ackCount;
							ackCount = rh.getFlags();
							if (ackCount >= sendCount) heartbeat.clear();
							else heartbeat.reset();
							if (reconnectTimeout > 0 && acks > 0) removeAcked(ackCount);
						}
					}
					if ((type & 8) != 0) {
						heartbeat.extend(rh.getFlags());
					}
					if ((type & 2) != 0) {
						disconnected = true;
						if (heartbeat != null) heartbeat.shutdown();
						socketStatus = 19;
						throw new ProtocolException(19);
					}
					if ((type & 4) != 0) {
						switch(readMessage()) {
						case 0:
							break;
						case 1:
							throw new ProtocolException(111);
						default:
							throw new ProtocolException(109);
						}
					}
				}
				lastRecvTime = getElapsedTime();
				if (len == headerSize) continue;

				// Short-header packets get 4 spare bytes for the shift to the 10-byte layout
				// below.
				StatRecord pkt = new StatRecord((headerSize == 10) ? len : len + 4);
				src.limit(headerSize);
				checkCopy("r1", pkt.getBuffer(), src);
				pkt.getBuffer().put(src);
				ByteBuffer data = pkt.getBuffer();
				// The first j bytes are the header copied in above, so the body read starts there.
				int pos = j;
				socketStatus = 9;
				while (true) {
					int k = socket.getInputStream().read(data.array(), data.arrayOffset() + pos, len - pos);
					if (k > 0) {
						pos += k;
						if (pos >= len) {
							if (!encrypted && keyLength != 0) csk.transform(pkt.getBuffer().array(), len, cipherKey);
							else if (encrypted) {
								// Decrypts into a new record with 20 bytes of room; data still
								// refers to the received buffer, and the length field becomes the
								// decrypted end.
								pkt = new StatRecord(len + 20);
								data.position(4);
								data.limit(len);
								ByteBuffer dst = pkt.getBuffer();
								dst.position(4);
								cipher.decrypt(data, dst);
								len = dst.position();
								dst.position(0);
								pkt.setFirst(len);
							}
							int acked;
							synchronized(stateLock) {
								int seq = pkt.getSecond();
								if (seq <= recvSeq) return null; //already received and acknowledged: drop
								recvSeq = seq;
								int acks;
								// Short headers carry only the count of newly acknowledged
								// packets, while long headers carry the cumulative count in the
								// fifth field.
								if (headerSize < 10) {
									AddressRecord ar = new AddressRecord(pkt.getBuffer());
									acks = ar.getPortShort();
									ackCount += acks;	
								} else {
									acks = pkt.getFifth() - ackCount;
									ackCount += acks;
								}
								acked = ackCount;
								if (ackCount >= sendCount) heartbeat.clear();
								else heartbeat.reset();
								if (reconnectTimeout > 0 && acks > 0) removeAcked(ackCount);
							}
							// Turns an 8-byte-header packet into the 10-byte layout: the body
							// moves from 20 to 24, and the lengths grow by 4. The saved port
							// becomes the marker, and the acknowledgement count is filled in,
							// which reverses the conversion in sendPacket.
							if (headerSize < 10) {
								ByteBuffer buf = pkt.getBuffer();
								short port = new AddressRecord(buf).getPortCheck();
								ByteBuffer dup = buf.duplicate();
								dup.order(buf.order());
								buf.position(20);
								buf.limit(len);
								dup.position(24);
								checkCopy("r2", dup, buf);
								dup.put(buf);
								buf.clear();
								pkt.setFirst(len + 4);
								pkt.setSixth(pkt.getThird() + 4);
								pkt.setMarker(port);
								pkt.setFooter((short)0);
								pkt.setEighth(acked);
							}
							return pkt; //received successfully
						}
						heartbeat.reset();
					} else if (k < 0) {
						throw new ProtocolException(9);
					}
				}
			}
		} catch (CryptoException e) {
			// Crypto failures propagate unchanged; every other failure is kept and handled after
			// the socket is closed.
			throw e;
		} catch (Exception e) {
			error = e;
		}
		if (socket != null) {
			try { socket.close(); } catch(Exception e1) {}
			socket = null;
		}
		// Once the server has announced a disconnect, the result is null rather than an error.
		if (disconnected) return null;
		// socketStatus holds the phase reached (9 receive, 19 disconnect, 23), not the exception's
		// code. A reconnect is tried only when enabled and the phase matches; success returns null
		// so the caller reads again.
		if (reconnectTimeout > 0 && (10 == socketStatus || 9 == socketStatus ||
			(14 == socketStatus && 2 == reconnectMode)))
		{
			if (reconnectMode == 2) socketStatus = reconnect();
			else if (reconnectMode == 4)
				socketStatus = reconnectFallback();
			if (socketStatus == 0) return null;
		}
		// A disconnect (19) is reported with 81, and everything else with 65.
		throw new GteException(18, (socketStatus == 19) ? 81 : 65,
				getErrorMessage(socketStatus), socketStatus, error);
	}
	/**
	 * Caches the hardware address; returns 1 when 6 or more bytes are available, else -26.
	 */
	private int loadMacAddress() {
		if (macAddress == null || macAddress.length < 6) {
			macAddress = DeviceIdUtil.getHardwareAddress(context);
			if (macAddress == null || macAddress.length < 6) return -26;
		}
		return 1;
	}

	private void closeSocket() {
		if (socket != null) try {
			socket.close();
		} catch (Exception e2) {
		}
		socket = null;
	}
	private short[] altPorts;

	public short[] getAltPorts() {
		return altPorts;
	}
	
	/**
	 * Adds uptime deltas to elapsedMs, counting 1 ms when the clock appears to go backwards. It
	 * returns whole 1024 ms units, so 5120 ms gives 5.
	 */
	public long getElapsedTime() {
		long res;
		synchronized(timeLock) {
			long delta = SystemClock.uptimeMillis();
			if (delta < lastUptime) elapsedMs++;
			else elapsedMs += (delta - lastUptime);
			lastUptime = delta;
			res = (elapsedMs >> 10);
		}
		return res;
	}
	public void setReconnectTimeout(final int reconnectTimeout) {
		this.reconnectTimeout = reconnectTimeout;
	}

	/**
	 * Required before connect(), which needs the Context for preferences. The packed app version
	 * is sent in reconnect requests; if the package is not found, versionCode stays 0.
	 */
	public void attachContext(final Context context) {
		if (context == null) throw new NullPointerException();
		this.context = context;
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pkgInfo.versionName;
			versionCode = parseVersion(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "???"; 
		}
	}
	private int reconnectFallback() {
		return -1;
	}
	private void applySocketOptions() throws SocketException {
		configureSocket(socket);
	}
	/**
	 * Disables Nagle batching and makes close() linger up to 3 s to flush unsent data.
	 */
	private static void configureSocket(final java.net.Socket socket) throws SocketException {
		socket.setTcpNoDelay(true);
		socket.setSoLinger(true, 3);
	}
	private static byte[] getLocalAddress(final java.net.Socket socket) {
		return socket.getLocalAddress().getAddress();
	}
	/**
	 * Drops every stored packet whose sequence number is at or below seq.
	 */
	private synchronized void removeAcked(final int seq) {
		Iterator iter = pendingPackets.keySet().iterator();
		while(iter.hasNext()) {
			if (((Integer)iter.next()).intValue() <= seq) iter.remove();
		}
	}
	/**
	 * Sends one packet and returns 0 on success or an error code. Only data packets (len >
	 * headerSize) get a sequence number, a piggybacked acknowledgement, and the transform or
	 * encryption; header-only packets go out as they are. A failed write can trigger a reconnect
	 * and one retry. Success counts the packet and stores it for resend when reconnects are
	 * enabled.
	 */
	public int sendPacket(final Checksum csum, StatRecord pkt) throws CryptoException {
		int len = pkt.getFirst();
		if (disconnected) return 0;
		if (headerSize < 10) {
			// The port is read before the shift overwrites it.
			short port = pkt.getFlagsShort();
			ByteBuffer buf = pkt.getBuffer();
			buf.clear();
			ByteBuffer newBuf = buf.duplicate();
			newBuf.order(buf.order());
			// For 8-byte headers the body moves from 24 back to 20 and the length drops by 4; a
			// 104-byte packet gets address value 100 and mask 96.
			buf.position(24); buf.limit(len);
			newBuf.position(20); newBuf.limit(len);
			checkCopy("s1", newBuf, buf);
			newBuf.put(buf);
			buf.clear();
			len -= 4;
			AddressRecord ar = new AddressRecord(buf);
			ar.setAddressValue(len);
			ar.setMask(ar.getAddressValue() - 4);
			ar.setPortCheck(port);
		}
		synchronized(sendLock) {
			int lastAcked = -1;
			int sendTimer = this.sendCount + 1;
			int result = 11;
			try {
				if (len > headerSize) {
					synchronized(stateLock) {
						lastAcked = recvSeq;
					}
					pkt.setSecond(sendTimer);
					if (headerSize < 10) {
						// Short headers carry the number of packets received since the last send;
						// long headers carry the absolute recvSeq.
						new AddressRecord(pkt.getBuffer()).setPortValue((short)(lastAcked - lastSeq));
					}
					else pkt.setEighth(lastAcked);
					if (!encrypted && keyLength != 0) {
						csum.transform(pkt.getBuffer().array(), len, cipherKey);
					} else if (encrypted) {
						// Grows workBuffer to len + 16 bytes, copying its old content, before
						// encrypting into it.
						if (recvCapacity < len + 16) {
							StatRecord enc = new StatRecord(len + 16);
							workBuffer.position(0);
							workBuffer.limit(workBuffer.capacity());
							checkCopy("s2", enc.getBuffer(), workBuffer);
							enc.getBuffer().put(workBuffer);
							workBuffer = enc.getBuffer();
							recvCapacity = len + 16;
						}
						ByteBuffer buf = pkt.getBuffer();
						buf.position(4);
						buf.limit(len);
						workBuffer.position(4);
						cipher.encrypt(buf, workBuffer);
						len = workBuffer.position();
						buf.position(0);
						buf.limit(buf.capacity());
						workBuffer.position(0);
						// The ciphertext is copied out of the shared workBuffer; this copy is what
						// gets written and stored.
						ByteBuffer encCopy = ByteBuffer.allocate(len);
						encCopy.order(workBuffer.order());
						workBuffer.limit(len);
						encCopy.put(workBuffer);
						workBuffer.limit(workBuffer.capacity());
						workBuffer.position(0);
						encCopy.position(0);
						pkt = new StatRecord(encCopy);
						pkt.setFirst(len);
					}
				}
				ByteBuffer buf = pkt.getBuffer();
				buf.position(0);
				buf.limit(len);
				// result becomes 8 just before the write, so only a failed write qualifies for a
				// reconnect; earlier failures keep 11.
				result = 8;
				socket.getOutputStream().write(buf.array(), buf.arrayOffset(), len);
				buf.limit(buf.capacity());
				heartbeat.delay(5L);
			} catch (Exception e) {
				if (socket != null) {
					try { socket.close(); } catch(Exception e1) {}
				}
				socket = null;
				if (disconnected) return 0;
				if (e instanceof CryptoException) throw (CryptoException)e;
				AppLogger.logThrowable(2, 2, versionName, e);
				if (!disconnected) {
					if (reconnectTimeout > 0 && 8 == result) {
						if (reconnectMode == 2) result = reconnect();
						else if (reconnectMode == 4)
							result = reconnectFallback();
						// reconnect() already replayed the stored packets; this one is not stored
						// yet, so it is written directly.
						if (result == 0) {
							ByteBuffer buf = pkt.getBuffer();
							try {
								socket.getOutputStream().write(buf.array(), buf.arrayOffset(), len);
							} catch (IOException e1) {
								result = 8;
							}
						}
					}
				} else result = 19;
				// Bookkeeping below runs after a failure only when reconnecting succeeded and the
				// retry write worked.
				if (reconnectTimeout <= 0 || result != 0) {
					if (socket != null) {
						try { socket.close(); } catch(Exception e1) {}
					}
					socket = null;
					return result;
				}
			}
			sendCount++;
			// Stores the bytes actually written, under the sequence number assigned above.
			if (reconnectTimeout > 0) storePacket(pkt, len, sendTimer);
			lastSeq = lastAcked;
			lastWriteTime = getElapsedTime();
			result = 0;
			return result;
		}
	}

	/**
	 * Sends a header-only type-2 packet under sendLock, ignoring errors, and stops the watchdog.
	 * It waits 200 ms, then up to 50 more steps of 100 ms while stopRequested stays true, so up to
	 * 5.2 s. It always returns 0.
	 */
	public int shutdown() {
		ResponseHeader rh = new ResponseHeader();
		rh.setLength(headerSize);
		rh.setType((short)2);
		rh.setFlags(0);
		stopRequested = true;
		if (socket != null) {
			synchronized(sendLock) {
				setBlocking(true);
				try {
					ByteBuffer buf = rh.getBuffer();
					socket.getOutputStream().write(buf.array(), buf.arrayOffset(), headerSize);
				} catch (Exception e2) {}
			}
		}
		if (heartbeat != null) heartbeat.shutdown();
		try {
			Thread.sleep(200);
			int i = 0;
			while(i < 50 && stopRequested) {
				Thread.sleep(100);
				i++;
			}
		} catch (InterruptedException e) {
		}
		return 0;
	}
	/**
	 * Maps a code to a localized message, with unknown codes giving the unrecoverable-error text;
	 * without a Context it returns the resource id as decimal text.
	 */
	public String getErrorMessage(int errorCode) {
		final int id;
		switch(errorCode) {
		case 0:
			id = R.string.gtmsg_ipconnnoerror;
			break;
		case 5:
			id = R.string.gtmsg_soptionerr;
			break;
		case 8:
			id = R.string.gtmsg_senderr;
			break;
		case 9:
			id = R.string.gtmsg_recverr;
			break;
		case 10:
			id = R.string.gtmsg_connclosed;
			break;
		case 11:
			id = R.string.gtmsg_memerr;
			break;
		case 14: 
			id = R.string.gtmsg_pingerr;
			break;
		case 16:
			id = R.string.gtmsg_nosrverr;
			break;
		case 20:
			id = R.string.gtmsg_noapptoreconnect;
			break;
		default:
			id = R.string.gtmsg_unrecover_err;
		}
		return (context != null) ? context.getString(id) : Integer.toString(id);
	}
	/**
	 * Acts only when the socket is missing or closed, and returns 0 otherwise. It retries
	 * connecting to serverAddress every 500 ms until reconnectTimeout seconds pass or the policy
	 * reports done. It then exchanges the 281-byte reconnect request, installs the new socket and
	 * replays stored packets. It returns 0 or an error code, and the reporter's cancellation
	 * aborts with 8 or 9.
	 */
	final synchronized int reconnect() {
		int errorCode = 7;
		int result = 0;
		ExtendedHeader eh = new ExtendedHeader(workBuffer);
		if (socket == null || !socket.isConnected() || socket.isClosed()) {
			if (policy.isDone()) return 7;
			Socket sock = null;
			try {
				if (reconnectTimeout <= 0) throw new ProtocolException(7);
				int timeout = reconnectTimeout;
				policy.onProgress(this, reconnectTimeout);
				connecting = true;
				final long timeoutTime = getElapsedTime();
				errorCode = 7;
				while (true) {
					try {
						sock = new Socket();
						// timeout is in seconds, so each attempt waits at most 10 s.
						sock.connect(serverAddress, timeout > 10 ? 10000 : timeout * 1000);
						errorCode = 5;
						configureSocket(sock);
						errorCode = 0;
						break; //Connected successfully
					} catch (IOException e) {
					}
					final int elapsedTimeout = (int)(getElapsedTime() - timeoutTime);
					// The remaining time shrinks as seconds pass, and the policy hears the elapsed
					// value each time it does.
					if ((reconnectTimeout - elapsedTimeout) < timeout) {
						timeout = reconnectTimeout - elapsedTimeout;
						policy.onError(this, elapsedTimeout);
					}
					if (policy.isDone()) {
						throw new ProtocolException(7);
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
					// Leaving by time keeps errorCode at 7 (or 5 if socket options failed), which
					// is thrown below.
					if (elapsedTimeout >= reconnectTimeout) break;
				}
				if (errorCode != 0) {
					throw new ProtocolException(errorCode);
				}
				lastRecvTime = getElapsedTime();
				policy.onResult(this);
				reporter.setProgress(4000);
				reporter.reportError(R.string.msg_connect_reconnecting_in_progress);
				errorCode = 9;
				int pos = 0;
				while(pos < 4) {
					int j = sock.getInputStream().read(workBuffer.array(),
							workBuffer.arrayOffset() + pos, 4 - pos);
					if (j <= 0) throw new ProtocolException(9);
					pos += j;
					if (reporter.isCancelled()) {
						throw new ProtocolException(9);
					}
				}
				int size = Integer.reverseBytes(workBuffer.getInt(0));
				if (size > 1024) throw new ProtocolException(9);
				while(pos < size) {
					int j = sock.getInputStream().read(workBuffer.array(),
							workBuffer.arrayOffset() + pos, size - pos);
					if (j <= 0) throw new ProtocolException(9);
					pos += j;
					if (reporter.isCancelled()) {
						throw new ProtocolException(9);
					}
				}
				// The request is built over the hello in workBuffer. It holds a big-endian 281
				// length, request type 5, the extraDataLength from connect(), the packed app
				// version and the local address.
				eh.setLength(Integer.reverseBytes(281));
				eh.setExtraDataLength(extraDataLength);
				eh.setFlags((short)0);
				eh.setRequestType(5);
				eh.setVersion(versionCode);
				eh.setAddress(getLocalAddress(sock));
				sock.getOutputStream().write(workBuffer.array(), workBuffer.arrayOffset(), 281);
				if (reporter.isCancelled()) throw new ProtocolException(8);
				pos = 0;
				while(pos < 4) {
					int j = sock.getInputStream().read(workBuffer.array(),
							workBuffer.arrayOffset() + pos, 4 - pos);
					if (j <= 0) throw new ProtocolException(9);
					pos += j;
					if (reporter.isCancelled()) {
						throw new ProtocolException(9);
					}
				}
				size = Integer.reverseBytes(workBuffer.getInt(0));
				if (size > 1024) throw new ProtocolException(9);
				while(pos < size) {
					int j = sock.getInputStream().read(workBuffer.array(),
							workBuffer.arrayOffset() + pos, size - pos);
					if (j <= 0) throw new ProtocolException(9);
					pos += j;
				}
				// The reply must be type 1005. Its status -301 maps to 20 (no application to
				// reconnect), -300 maps to 19, and 0 means accepted.
				if (eh.getType() != 1005) throw new ProtocolException(9);
				switch (eh.getChecksum()) {
				case -301:
					throw new ProtocolException(20); 
				case -300:
					throw new ProtocolException(19);
				case 0:
					break;
				default:
					throw new ProtocolException(9);					
				}

				errorCode = 8;
				// The socket is installed before the replay, because resendPending writes to it.
				socket = sock;
				if (reporter.isCancelled()) throw new ProtocolException(8); 
				reporter.reportError(R.string.msg_connect_sending_stored_blocks);
				if (!resendPending()) throw new ProtocolException(8);
				errorCode = 5;
				configureSocket(sock);
				errorCode = 23;
				setBlocking(false);
			} catch (Exception e) {
				if (sock != null) {
					try {
						sock.close();
					} catch (Exception e1) {
					}
				}
				if (e instanceof ProtocolException) {
					result = ((ProtocolException)e).code;
				} else {
					e.printStackTrace();
					result = errorCode;
				}
			} finally {
				// The reporter is ended exactly once per attempt, on success or failure.
				reporter.end();
			}
			return result;
		}
		return result;
	}
	/**
	 * Each stored buffer begins with its total length as an int, and that many bytes are written.
	 * The map is cleared only after all are sent; on cancellation it stays intact and false is
	 * returned.
	 */
	private synchronized boolean resendPending() throws IOException {
		Collection ints = pendingPackets.values();
		Iterator e = ints.iterator();
		while(e.hasNext()) {
			ByteBuffer bb = (ByteBuffer)e.next();
			int len = bb.getInt(0);
			socket.getOutputStream().write(bb.array(), 0, len);
			if (reporter.isCancelled()) return false;
		}
		pendingPackets.clear();
		return true;
	}
	/**
	 * Shuts down input and output, then closes, ignoring each failure, so a blocked reader on
	 * another thread is released; it always returns 0.
	 */
	public int closeConnection() {
		if (socket != null) {
			try {
				socket.shutdownInput();
			} catch (Exception e1) {}
			try {
				socket.shutdownOutput();
			} catch (Exception e1) {}
			try {
				socket.close();
			} catch (Exception e1) {}
			socket = null;
		}
		return 0;
	}
	/**
	 * Closes a connected socket when the given address is null or empty or differs from the
	 * socket's local address; does nothing when not connected.
	 */
	public void checkLocalAddress(final byte[] inetAddr) {
		if (socket != null && !socket.isClosed() && socket.isConnected()) {
			if (inetAddr == null || inetAddr.length == 0) {
				closeConnection();
				return;
			}
			byte[] closeAddr = socket.getLocalAddress().getAddress(); 
			if (!Arrays.equals(closeAddr, inetAddr)) {
				closeConnection();
			}
		}
	}
	/**
	 * Nulls the locks, buffer and pending map, so reset() must run before the session is used
	 * again.
	 */
	public void clearState() {
		rsaCipher = null;
		cipher = null;
		workBuffer = null;
		recvCapacity = 0;
		sendLock = null;
		stateLock = null;
		timeLock = null;
		pendingPackets = null;
		altPorts = null;
		macAddress = null;
		status = 0;
	}
	/**
	 * Unlike shutdown(), it sends nothing and does not wait.
	 */
	public void stop() {
		stopRequested = true;
		if (heartbeat != null) heartbeat.shutdown();
	}
}
