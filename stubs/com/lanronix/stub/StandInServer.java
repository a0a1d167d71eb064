/*
 * StandInServer: a STAND-IN for the remote application server host program that the app is a
 * client of. The real server (which publishes applications and runs them) is not rebuilt here.
 * This plain stand-in speaks the wire protocol as the client's own code sends and expects it
 * (apps/DeviceSession, protocol/Session, protocol/Connection, session/AppSession), so that the
 * app can run end to end on this machine, on the loopback address only.
 *
 * One TCP port (6601 by default) serves both services; every connection gets the greeting, and
 * the client's first packet tells them apart: 1767 bytes = session login, 281 bytes of type 5 =
 * reconnect, chunks of 541 bytes = list (kind 25) or resolve (kind 15) request.
 * The published applications come from stubs/apps.txt. "Running" an application means keeping a
 * frame buffer of a desktop with one window titled with the application's name and arguments and
 * sending it as bitmap updates; input is decoded, printed on stdout and recorded (events()).
 * Started with --encrypt it puts an RSA public key in the greeting and then uses the AES key the
 * client sends. Operator console on stdin: type "help".
 *
 *   java ... com.lanronix.stub.StandInServer [--port N] [--encrypt] [--apps FILE] [--user U] [--password P]
 */
package com.lanronix.stub;

import com.lanronix.crypto.AesCipher;
import com.lanronix.protocol.Checksum;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

public class StandInServer {
	public static final int DEFAULT_PORT = 6601;
	/** Protocol version announced in the greeting and the login reply (3.9.3.5). */
	static final int VERSION = 0x03090305;

	/** One published application, a line of the applications file. */
	public static class App {
		public final int id;
		public final String name, path, dir, args;
		public final int icon; // 0xRRGGBB, or -1 for none

		App(String line) {
			String[] f = line.split("\\|", -1);
			id = Integer.parseInt(f[0].trim());
			name = f[1].trim();
			path = f[2].trim();
			dir = f[3].trim();
			args = f[4].trim();
			icon = f[5].trim().equalsIgnoreCase("none") ? -1 : Integer.parseInt(f[5].trim(), 16);
		}
	}

	public final String user, password;
	public final List<App> apps = new ArrayList<>();
	private final boolean encrypt;
	private final int requestedPort;
	private volatile ServerSocket listener;
	private HttpServer http;
	private KeyPair rsa;
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private final Map<Integer, Desk> sessions = new ConcurrentHashMap<>();
	private final Map<String, byte[]> printFiles = new ConcurrentHashMap<>();
	private volatile Desk current;
	private int nextToken = 1;

	public StandInServer(int port, String user, String password, File appsFile, boolean encrypt) throws IOException {
		this.requestedPort = port;
		this.user = user;
		this.password = password;
		this.encrypt = encrypt;
		for (String line : Files.readAllLines(appsFile.toPath(), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#")) apps.add(new App(line));
	}

	/** Binds 127.0.0.1 (port 0 = any free one), starts accepting; returns the bound port. */
	public int start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (encrypt) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			rsa = g.generateKeyPair();
		}
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		listener = new ServerSocket(requestedPort, 50, lo);
		// the client reads message 79's port as a signed short: take the first free port from 8080
		for (int hp = 8080; http == null; hp++) {
			try {
				http = HttpServer.create(new InetSocketAddress(lo, hp), 0);
			} catch (java.net.BindException e) {
				if (hp > 32000) throw e;
			}
		}
		http.createContext("/print/", ex -> {
			byte[] data = printFiles.get(ex.getRequestURI().getPath().substring(7));
			log("HTTP GET " + ex.getRequestURI().getPath() + (data == null ? " (not found)" : " (" + data.length + " bytes)"));
			ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
			if (data != null) ex.getResponseBody().write(data);
			ex.close();
		});
		http.start();
		accept(listener);
		log("listening on 127.0.0.1:" + listener.getLocalPort() + (encrypt ? " (encrypted)" : ""));
		return listener.getLocalPort();
	}

	private void accept(ServerSocket l) {
		Thread t = new Thread(() -> {
			while (!l.isClosed()) {
				try {
					Socket s = l.accept();
					new Thread(() -> serve(s), "stand-in conn").start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "stand-in accept");
		t.setDaemon(true);
		t.start();
	}

	/** false: closes the port, new connections are refused (the network is away); true: listens on it again. */
	public synchronized void setReachable(boolean reachable) throws IOException {
		if (!reachable) listener.close();
		else if (listener.isClosed()) {
			ServerSocket l = new ServerSocket();
			l.setReuseAddress(true);
			l.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), listener.getLocalPort()), 50);
			listener = l;
			accept(l);
		}
		log((reachable ? "reachable" : "unreachable") + " on port " + listener.getLocalPort());
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public void stop() throws IOException {
		listener.close();
		http.stop(0);
		for (Desk d : sessions.values()) d.end("server stopped");
	}

	/** Everything received and done so far, one line each (also printed on stdout). */
	public List<String> events() {
		synchronized (events) {
			return new ArrayList<>(events);
		}
	}

	/** Waits for an event starting with prefix; returns it, or null after timeoutMs. */
	public String waitForEvent(String prefix, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (String e : events())
				if (e.startsWith(prefix)) return e;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** The current session's frame buffer (0xRRGGBB, rows top-down), or null. */
	public int[] frame() {
		Desk d = current;
		if (d == null || d.fb == null) return null;
		synchronized (d) {
			int[] px = d.pixels().clone();
			for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
			return px;
		}
	}

	public int frameWidth() {
		Desk d = current;
		return d == null || d.fb == null ? 0 : d.fb.getWidth();
	}

	public int frameHeight() {
		Desk d = current;
		return d == null || d.fb == null ? 0 : d.fb.getHeight();
	}

	void log(String s) {
		events.add(s);
		System.out.println("[stand-in] " + s);
	}

	// ---- operator console: what a real server pushes -------------------------------------------

	/** Administrator message (control header type 4 + 600 bytes of UTF-16). */
	public void adminMessage(String text) throws IOException {
		ByteBuffer b = le(new byte[610]);
		b.putInt(0, 10).putShort(4, (short) 4);
		putUtf16(b, 10, text.length() > 299 ? text.substring(0, 299) : text);
		desk().write(b.array());
		log("sent admin message: " + text);
	}

	/** Beep: query 53, kind 2 (play tone), answered by the client with command 100. */
	public void beep() throws IOException {
		ByteBuffer b = le(new byte[16]);
		b.putInt(4, 2).putInt(8, 0);
		desk().send(msg(53, 0, 0, b.array()));
		log("sent beep");
	}

	/** Cursor shape: message 31, op 3, stock cursor id (32512 arrow, 32513 I-beam, 32514 wait...). */
	public void cursorShape(int id) throws IOException {
		ByteBuffer b = le(new byte[12]);
		b.putInt(4, 3).putInt(8, id);
		desk().send(msg(31, 0, 0, b.array()));
		log("sent cursor shape " + id);
	}

	/** Text caret: message 13 sub 1 (solid caret of w x h), then sub 3 (shown at x, y). */
	public void textCaret(int x, int y, int w, int h) throws IOException {
		ByteBuffer a = le(new byte[20]);
		a.putShort(2, (short) 1).putInt(8, w).putInt(12, h).putShort(18, (short) 0);
		ByteBuffer b = le(new byte[20]);
		b.putShort(2, (short) 3).putInt(8, x).putInt(12, y);
		desk().send(msg(13, 0, 0, a.array()), msg(13, 0, 0, b.array()));
		log("sent text caret " + w + "x" + h + " at " + x + "," + y);
	}

	/** Print job: the file is served over HTTP on 127.0.0.1, message 79 tells the client where. */
	public void printJob(String fileName, byte[] data) throws IOException {
		printFiles.put(fileName, data);
		byte[] path = ("print/" + fileName).getBytes(StandardCharsets.UTF_8);
		byte[] name = fileName.getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = le(new byte[12 + path.length + 1 + name.length + 1]);
		b.putShort(4, (short) http.getAddress().getPort());
		b.position(12);
		b.put(path).put((byte) 0).put(name).put((byte) 0);
		desk().send(msg(79, 0, 0, b.array()));
		log("sent print job " + fileName + " (" + data.length + " bytes) on port " + http.getAddress().getPort());
	}

	/** Drops the link (closes the socket); the session waits for the client's reconnect. */
	public void dropLink() throws IOException {
		Desk d = desk();
		log("dropping the link");
		d.sock.close();
	}

	/** Application error: message 41 with code and text; the client then disconnects. */
	public void appError(int code, String text) throws IOException {
		ByteBuffer b = le(new byte[12 + 2 * text.length() + 2]);
		b.putShort(8, (short) code);
		putUtf16(b, 12, text);
		desk().send(msg(41, 0, 0, b.array()));
		log("sent application error " + code + ": " + text);
	}

	/** Application end: message 40, a clean end of the session. */
	public void appEnd() throws IOException {
		Desk d = desk();
		d.send(msg(40, 0, 0, new byte[4]));
		log("sent application end");
	}

	private Desk desk() throws IOException {
		Desk d = current;
		if (d == null) throw new IOException("no session");
		return d;
	}

	/** Reads console commands until end of input. */
	public void runConsole(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+", 2);
			String rest = w.length > 1 ? w[1] : "";
			try {
				switch (w[0]) {
					case "msg": adminMessage(rest); break;
					case "beep": beep(); break;
					case "cursor": cursorShape(rest.isEmpty() ? 32512 : Integer.parseInt(rest)); break;
					case "caret": {
						String[] n = (rest.isEmpty() ? "100 100 2 16" : rest).split("\\s+");
						textCaret(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3]));
						break;
					}
					case "print": {
						File f = new File(rest);
						printJob(f.getName(), Files.readAllBytes(f.toPath()));
						break;
					}
					case "drop": dropLink(); break;
					case "error": {
						String[] n = (rest.isEmpty() ? "1 application error" : rest).split("\\s+", 2);
						appError(Integer.parseInt(n[0]), n.length > 1 ? n[1] : "");
						break;
					}
					case "end": appEnd(); break;
					case "quit": stop(); return;
					case "": break;
					default:
						System.out.println("commands: msg TEXT | beep | cursor [ID] | caret [X Y W H] | print FILE | drop"
								+ " | error [CODE TEXT] | end | quit");
				}
			} catch (Exception e) {
				System.out.println("[stand-in] " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = DEFAULT_PORT;
		boolean enc = false;
		String appsFile = "stubs/apps.txt", u = "demo", p = "demo";
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--port": port = Integer.parseInt(args[++i]); break;
				case "--encrypt": enc = true; break;
				case "--apps": appsFile = args[++i]; break;
				case "--user": u = args[++i]; break;
				case "--password": p = args[++i]; break;
				default: throw new IllegalArgumentException(args[i]);
			}
		}
		StandInServer s = new StandInServer(port, u, p, new File(appsFile), enc);
		s.start();
		s.runConsole(System.in);
	}

	// ---- connections ---------------------------------------------------------------------------

	private void serve(Socket s) {
		try {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			out.write(greeting());
			byte[] first = readBE(in);
			ByteBuffer b = le(first);
			if (first.length == 1767) login(s, in, out, b);
			else if (first.length == 281 && b.getInt(4) == 5) reconnect(s, in, out, b);
			else listOrResolve(s, out, b);
		} catch (Exception e) {
			if (!(e instanceof java.io.EOFException)) log("connection error: " + e);
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** The hello: version, name (digits "2.9" at bytes 95/97), RSA key, cipher, command table. */
	private byte[] greeting() {
		ByteBuffer g = le(new byte[1024]);
		g.putShort(10, (short) 80);
		g.putInt(20, VERSION);
		int p = putAscii(g, 36, String.format("%-59s2.9", "Stand-in application server"));
		p = putAscii(g, p, rsa == null ? "" : hex(rsa.getPublic().getEncoded()));
		g.putShort(p, (short) (rsa == null ? 0 : 1)).putShort(p + 2, (short) (rsa == null ? 0 : 16));
		p += 4;
		// [nTypes, nCmds, (type<<8|ver)..., (cmd<<8|ver)...]
		int[] types = {11, 13, 27, 28, 31, 40, 41, 53, 62, 67, 79};
		int[][] cmds = {{1, 1}, {10, 3}, {13, 1}, {15, 1}};
		g.putShort(p, (short) (2 + types.length + cmds.length)).putShort(p + 2, (short) types.length)
				.putShort(p + 4, (short) cmds.length);
		p += 6;
		for (int t : types) {
			g.putShort(p, (short) (t << 8 | 1));
			p += 2;
		}
		for (int[] c : cmds) {
			g.putShort(p, (short) (c[0] << 8 | c[1]));
			p += 2;
		}
		g.putInt(0, Integer.reverseBytes(p));
		return Arrays.copyOf(g.array(), p);
	}

	/** Checks user and password as the client makes them: Checksum.scramble, then mix. */
	private boolean credentialsOk(String u, byte[] scrambled, byte[] mixed, boolean charSum) {
		if (!user.equals(u)) return false;
		Checksum ck = new Checksum();
		byte[] mine = Arrays.copyOf(password.getBytes(), 32);
		ck.scramble(mine);
		int n = 0;
		while (mine[n] != 0) n++;
		if (!Arrays.equals(Arrays.copyOf(mine, n), scrambled)) return false;
		int sum = 0;
		if (charSum) for (char c : u.toCharArray()) sum += c;
		else for (byte c : u.getBytes()) sum += c & 0xff;
		for (byte c : scrambled) sum += c & 0xff;
		byte[] raw = Arrays.copyOf(mixed, 32);
		ck.mix(raw, sum);
		return new String(raw, 0, password.length()).equals(password) && (password.length() >= 30 || raw[password.length()] == 0);
	}

	/** The head of a list, resolve or login body: user (UTF-16), scrambled password (NUL-ended, then padded to even), 30 challenge bytes. */
	private static final class Credentials {
		final String user;
		final byte[] scrambled, challenge;
		/** the offset after the challenge */
		final int end;

		Credentials(byte[] body) {
			user = utf16(le(body), 0);
			int p = (user.length() + 1) * 2, s0 = p;
			while (body[p] != 0) p++;
			scrambled = Arrays.copyOfRange(body, s0, p);
			p++;
			if ((p & 1) != 0) p++;
			challenge = Arrays.copyOfRange(body, p, p + 30);
			end = p + 30;
		}
	}

	// ---- list and resolve service (apps/DeviceSession) -----------------------------------------

	private void listOrResolve(Socket s, OutputStream out, ByteBuffer req) throws Exception {
		int kind = req.getShort(8), level = req.getShort(10) & 0xffff;
		byte[] body = Arrays.copyOfRange(req.array(), 24, req.capacity());
		AesCipher sym = null;
		if ((level & 0x200) != 0) {
			body = rsaDecrypt(body);
			sym = new AesCipher();
			sym.setKey(Arrays.copyOfRange(body, body.length - 17, body.length - 1));
		}
		Credentials c = new Credentials(body);
		String u = c.user;
		byte[] chal = c.challenge;
		ByteBuffer r = le(new byte[65536]);
		r.putShort(8, (short) (kind + 1000));
		int end;
		if (kind == 25) {
			if (!credentialsOk(u, c.scrambled, chal, false)) {
				log("list refused: wrong user or password for '" + u + "'");
				sendReply(out, error(r, -4, "Wrong user name or password"), false, sym);
				return;
			}
			log("list user=" + u + ": " + apps.size() + " applications");
			r.putInt(12, apps.size());
			putUtf16(r, 26, "Stand-in server, " + apps.size() + " published applications");
			end = 24 + 602;
			for (App a : apps) {
				r.putInt(end, 0);
				end = putUtf16(r, end + 4, a.path);
				end = putUtf16(r, end, a.dir);
				end = putUtf16(r, end, a.args);
				end = putUtf16(r, end, a.name);
				r.putShort(end, (short) a.id);
				end += 2;
				byte[] icon = a.icon < 0 ? null : icon(a.icon);
				r.putShort(end, (short) (icon == null ? -1 : icon.length));
				end += 2;
				if (icon != null) {
					r.position(end);
					r.put(icon);
					end += icon.length;
				}
				for (int i = 0; i < 3; i++, end += 2) r.putShort(end, (short) -1);
			}
			end += 8;
		} else if (kind == 15) {
			String index = new String(chal, StandardCharsets.US_ASCII).replace("\0", "");
			App app = null;
			if (index.matches("\\d{7}(:.*)?")) {
				int id = Integer.parseInt(index.substring(0, 7));
				for (App a : apps) if (a.id == id) app = a;
			}
			if (app == null) {
				log("resolve refused: no published application for '" + (index.matches("\\d{7}(:.*)?") ? index : "") + "'");
				sendReply(out, error(r, -60, "No published application for this link"), false, sym);
				return;
			}
			log("resolve index=" + index + " -> " + app.name);
			r.putInt(24, (int) System.nanoTime());
			end = 28;
			for (String str : new String[]{user, password, "", app.path, app.dir, app.args}) end = putUtf16(r, end, str);
		} else {
			log("unknown request kind " + kind);
			sendReply(out, error(r, -38, "Unknown request"), false, sym);
			return;
		}
		sendReply(out, Arrays.copyOf(r.array(), end), (level & 0x1000) != 0, sym);
	}

	private static byte[] error(ByteBuffer r, int code, String text) {
		r.putShort(10, (short) 0x8000).putInt(16, code);
		return Arrays.copyOf(r.array(), putUtf16(r, 24, text));
	}

	/** Bytes 12.. deflated when asked, then encrypted from byte 4; BE length at 0. */
	private static void sendReply(OutputStream out, byte[] plain, boolean compress, AesCipher sym) throws Exception {
		if (compress) {
			Deflater d = new Deflater();
			d.setInput(plain, 12, plain.length - 12);
			d.finish();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.write(plain, 0, 12);
			byte[] buf = new byte[8192];
			while (!d.finished()) o.write(buf, 0, d.deflate(buf));
			d.end();
			plain = o.toByteArray();
		}
		byte[] wire = sym == null ? plain : encryptFrom4(sym, plain);
		le(wire).putInt(0, Integer.reverseBytes(wire.length));
		out.write(wire);
		out.flush();
	}

	/** A 16x16 icon of one colour: ImageHeader (28 B) + BITMAPINFOHEADER + 4 + 24-bit rows. */
	private static byte[] icon(int rgb) {
		// as an icon: 16 colour rows, then 16 mask rows (0 = opaque), so the bitmap is 16x32
		ByteBuffer b = le(new byte[26 + 44 + 32 * 48]);
		b.putInt(8, 16).putInt(12, 16).putInt(16, 1).putInt(20, 0).putShort(24, (short) 1);
		b.putInt(26, 40).putInt(30, 16).putInt(34, 32).putShort(38, (short) 1).putShort(40, (short) 24);
		for (int i = 26 + 44; i < 26 + 44 + 16 * 48; i += 3) {
			int x = (i - 70) % 48 / 3, y = (i - 70) / 48;
			int c = (x == 0 || y == 0 || x == 15 || y == 15) ? 0 : rgb;
			b.put(i, (byte) c).put(i + 1, (byte) (c >> 8)).put(i + 2, (byte) (c >> 16));
		}
		return b.array();
	}

	// ---- session service (protocol/Session, Connection, session/AppSession) -------------------

	private void login(Socket s, DataInputStream in, OutputStream out, ByteBuffer pk) throws Exception {
		boolean enc = (pk.getShort(12) & 0x200) != 0;
		byte[] body = Arrays.copyOfRange(pk.array(), 24, pk.capacity());
		if (enc) body = rsaDecrypt(body);
		ByteBuffer b = le(body);
		Credentials c = new Credentials(body);
		String u = c.user;
		int p = c.end;
		String workDir = utf16(b, p);
		p += (workDir.length() + 1) * 2;
		String command = utf16(b, p);
		p += (command.length() + 1) * 2 + 32;
		String domain = utf16(b, p);
		p += (domain.length() + 1) * 2 + 14;
		int reconnectTime = b.getInt(p);
		p += 6;
		AesCipher aes = null;
		if (enc) {
			aes = new AesCipher();
			aes.setKey(Arrays.copyOfRange(body, p, p + 16));
		}
		ByteBuffer r = le(new byte[256]);
		if (!credentialsOk(u, c.scrambled, c.challenge, true)) {
			log("login refused: wrong user or password for '" + u + "'");
			r.putShort(6, (short) -2).putShort(8, (short) -4);
			int end = putAscii(r, 36, "Wrong user name or password");
			writeBE(out, aes, Arrays.copyOf(r.array(), end));
			s.close();
			return;
		}
		Desk d = new Desk(s, in, out, aes, command, workDir);
		synchronized (this) {
			d.token = nextToken++;
		}
		d.reconnectSecs = Math.max(reconnectTime, 0); // 0: the client asked for no reconnect
		sessions.put(d.token, d);
		log("login user=" + u + " app=" + d.app + " args=" + d.args + " dir=" + workDir + (enc ? " (encrypted)" : ""));
		r.putShort(6, (short) d.token).putShort(8, (short) 0).putShort(10, (short) 0).putInt(12, d.reconnectSecs);
		r.putShort(20, (short) 1).putShort(22, (short) 0x0601).putShort(24, (short) (VERSION >>> 16))
				.putShort(26, (short) VERSION).putInt(32, d.token * 7919);
		int end = putAscii(r, 36, "stand-in") + 1; // + empty length-prefixed string
		end = putUtf16(r, end, "Stand-in server") + 8; // + two zero flag words
		writeBE(out, aes, Arrays.copyOf(r.array(), end));
		// handshake: 20 bytes (type 2) in, status 0 and a non-zero word out
		byte[] hs = readBE(in);
		if (aes != null) hs = decryptFrom4(aes, hs);
		if (le(hs).getShort(4) != 2) throw new IOException("no handshake");
		ByteBuffer h = le(new byte[20]);
		h.putShort(8, (short) 0).putShort(10, (short) 1);
		writeBE(out, aes, h.array());
		current = d;
		d.run();
	}

	private void reconnect(Socket s, DataInputStream in, OutputStream out, ByteBuffer req) throws IOException {
		Desk d = sessions.get((int) req.getShort(12));
		ByteBuffer r = le(new byte[20]);
		r.putInt(0, Integer.reverseBytes(20)).putInt(4, 1005).putShort(14, (short) (d == null ? -300 : 0));
		out.write(r.array());
		if (d == null) {
			log("reconnect refused: no session " + req.getShort(12));
			s.close();
			return;
		}
		log("reconnect of session " + d.token);
		d.attach(s, in, out);
	}

	/** One running session: the link, the application's desktop and its frame buffer. */
	class Desk {
		volatile Socket sock;
		DataInputStream in;
		OutputStream out;
		final AesCipher aes;
		final String app, args, dir;
		int token, reconnectSecs, lastIn, outSeq;
		BufferedImage fb;
		private volatile boolean ended;
		private Thread keepAlive;

		Desk(Socket s, DataInputStream in, OutputStream out, AesCipher aes, String command, String dir) {
			this.sock = s;
			this.in = in;
			this.out = out;
			this.aes = aes;
			this.dir = dir;
			// command: ["]name::path["] args   or   ["]path["] args
			String c = command.trim(), target, rest;
			if (c.startsWith("\"")) {
				int q = c.indexOf('"', 1);
				target = c.substring(1, q < 0 ? c.length() : q);
				rest = q < 0 ? "" : c.substring(q + 1).trim();
			} else {
				int sp = c.indexOf(' ');
				target = sp < 0 ? c : c.substring(0, sp);
				rest = sp < 0 ? "" : c.substring(sp + 1).trim();
			}
			String path = target.contains("::") ? target.substring(target.indexOf("::") + 2) : target;
			String name = path;
			for (App a : apps) if (a.path.equalsIgnoreCase(path)) name = a.name;
			this.app = name;
			this.args = rest;
		}

		int[] pixels() {
			return ((DataBufferInt) fb.getRaster().getDataBuffer()).getData();
		}

		synchronized void attach(Socket s, DataInputStream in, OutputStream out) {
			this.sock = s;
			this.in = in;
			this.out = out;
			notifyAll();
		}

		void end(String why) {
			if (ended) return;
			ended = true;
			sessions.remove(token);
			if (current == this) current = null;
			try {
				sock.close();
			} catch (IOException ignored) {
			}
			synchronized (this) {
				notifyAll();
			}
			log("session " + token + " ended: " + why);
		}

		/** Raw bytes on the link (control headers); a dropped link swallows them. */
		void write(byte[] data) {
			synchronized (this) {
				try {
					out.write(data);
					out.flush();
				} catch (IOException ignored) {
				}
			}
		}

		void ack() {
			control(1, lastIn);
		}

		/** A header-only packet: length 10, type, flags. */
		void control(int type, int flags) {
			ByteBuffer b = le(new byte[10]);
			b.putInt(0, 10).putShort(4, (short) type).putInt(6, flags);
			write(b.array());
		}

		/** One data packet: 24-byte header, the messages; encrypted from byte 4 if the session is. */
		void send(byte[]... msgs) {
			synchronized (this) {
				int total = 24;
				for (byte[] m : msgs) total += m.length;
				ByteBuffer b = le(new byte[total]);
				b.putInt(0, total).putInt(4, ++outSeq).putInt(8, total).putInt(12, msgs.length).putInt(16, lastIn);
				b.position(24);
				for (byte[] m : msgs) b.put(m);
				byte[] wire = b.array();
				if (aes != null) {
					wire = encryptFrom4(aes, wire);
					le(wire).putInt(0, wire.length);
				}
				write(wire);
			}
		}

		void run() {
			keepAlive = new Thread(() -> {
				while (!ended) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						return;
					}
					if (!ended) ack();
				}
			}, "stand-in keepalive");
			keepAlive.setDaemon(true);
			keepAlive.start();
			while (!ended) {
				try {
					readPacket();
				} catch (Exception e) {
					if (ended) break;
					log("link down (" + e.getMessage() + "), waiting " + reconnectSecs + " s for a reconnect");
					Socket old = sock;
					try {
						old.close();
					} catch (IOException ignored) {
					}
					synchronized (this) {
						long until = System.currentTimeMillis() + (reconnectSecs + 30) * 1000L; // the client notices late
						while (sock == old && !ended && System.currentTimeMillis() < until) {
							try {
								wait(until - System.currentTimeMillis());
							} catch (InterruptedException ie) {
								break;
							}
						}
					}
					if (sock == old) end("link lost");
					else if (fb != null) sendRect(0, 0, fb.getWidth(), fb.getHeight());
				}
			}
			keepAlive.interrupt();
		}

		private void readPacket() throws Exception {
			byte[] head = new byte[4];
			in.readFully(head);
			int len = le(head).getInt(0);
			if (len == 10) {
				byte[] c = new byte[6];
				in.readFully(c);
				int type = le(c).getShort(0);
				if ((type & 2) != 0) {
					log("client disconnect");
					control(2, 0); // the answer that the client reads as the link's end
					end("client disconnected");
				}
				return;
			}
			if (len < 24 || len > (1 << 24)) throw new IOException("bad packet length " + len);
			byte[] pkt = new byte[len];
			System.arraycopy(head, 0, pkt, 0, 4);
			in.readFully(pkt, 4, len - 4);
			if (aes != null) pkt = decryptFrom4(aes, pkt);
			ByteBuffer b = le(pkt);
			int seq = b.getInt(4), full = b.getInt(8), count = b.getInt(12);
			if ((b.getShort(20) & 1) != 0) {
				byte[] plain = Arrays.copyOf(pkt, full);
				Inflater inf = new Inflater();
				inf.setInput(pkt, 24, pkt.length - 24);
				int n = 24;
				while (n < full && !inf.finished()) n += inf.inflate(plain, n, full - n);
				inf.end();
				b = le(plain);
			}
			if (seq <= lastIn) {
				ack();
				return;
			}
			lastIn = seq;
			ack();
			int p = 24;
			for (int i = 0; i < count; i++) p = readMessage(b, p);
		}

		/** Decodes one message at p (header as Connection writes it); returns the next offset. */
		private int readMessage(ByteBuffer b, int p) {
			int flags = b.getShort(p) & 0xffff, seq = b.getShort(p + 2) & 0xffff;
			int size = b.get(p + 6) & 0xff, type = b.get(p + 7) & 0xff, d = p + 8;
			if ((flags & 0x1000) != 0) {
				size = b.getShort(d) & 0xffff;
				d += 2;
			} else if ((flags & 0x2000) != 0) {
				size = b.getInt(d);
				d += 4;
			}
			if ((flags & 0x4000) != 0) {
				type = b.getShort(d);
				d += 2;
			}
			if ((flags & 0x8000) != 0) d += 2;
			else if ((flags & 0x100) != 0) d += 4;
			ByteBuffer m = le(Arrays.copyOfRange(b.array(), d, d + size));
			switch (type) {
				case 10: startApp(m); break;
				case 18: screenSize(m, seq); break;
				case 1: input(m); break;
				case 15: log("keyboard layout 0x" + Integer.toHexString(m.getInt(4))); break;
				case 13: log("client cleanup before disconnect"); break;
				case 100: log("beep answered, result " + m.getInt(0)); break;
				default: log("message type " + type + " (" + size + " bytes)"); break;
			}
			if ((flags & 0x800) != 0 && type != 18) send(msg(type, 0x10 | 0x80, seq, new byte[0]));
			return d + size;
		}

		/** Command 10 (version 3 layout): 240 B metrics, 60 B input record, 228 B slots, geometry. */
		private void startApp(ByteBuffer m) {
			log("start app=" + app + " args=" + args + " screen=" + m.getInt(20) + "x" + m.getInt(24)
					+ " desk=" + m.getInt(528 + 8) + "x" + m.getInt(528 + 12) + " dpi=" + m.getInt(528 + 16)
					+ " compression=" + m.getShort(240) + " env=" + m.getShort(552));
		}

		/** Command 18: pixel format (28), the reply with size and colour, then the whole desktop. */
		private void screenSize(ByteBuffer m, int seq) {
			int w = m.getInt(4), h = m.getInt(8);
			if (w <= 0 || h <= 0) {
				w = 1024;
				h = 768;
			}
			log("screen " + w + "x" + h + " (" + m.getShort(12) + "x" + m.getShort(14) + " mm)");
			synchronized (this) {
				fb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				paintDesktop();
			}
			ByteBuffer pf = le(new byte[48]);
			pf.putShort(0, (short) 1).putInt(4, 40);
			pf.putInt(8, 40).putInt(12, w).putInt(16, h).putShort(20, (short) 1).putShort(22, (short) 24);
			ByteBuffer rep = le(new byte[8]);
			rep.putShort(0, (short) w).putShort(2, (short) h).put(4, (byte) 0).put(5, (byte) 0x80).put(6, (byte) 0x80);
			send(msg(28, 0, 0, pf.array()), msg(18, 0x10, seq, rep.array()));
			sendRect(0, 0, w, h);
		}

		private void paintDesktop() {
			Graphics2D g = fb.createGraphics();
			int w = fb.getWidth(), h = fb.getHeight();
			g.setColor(new Color(0x008080));
			g.fillRect(0, 0, w, h);
			int x = w / 10, y = h / 10, ww = w * 8 / 10, wh = h * 7 / 10;
			g.setColor(new Color(0xC0C0C0));
			g.fillRect(x, y, ww, wh);
			g.setColor(new Color(0x000080));
			g.fillRect(x + 3, y + 3, ww - 6, 24);
			g.setColor(Color.WHITE);
			g.fillRect(x + 3, y + 30, ww - 6, wh - 33);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 15));
			g.drawString(app + (args.isEmpty() ? "" : " " + args), x + 10, y + 21);
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
			g.drawString("Working directory: " + dir, x + 12, y + 52);
			g.dispose();
		}

		/** Sends a rectangle of the frame buffer as DIB updates (11), in bands of 32 rows. */
		void sendRect(int x, int y, int w, int h) {
			for (int top = y; top < y + h; top += 32) {
				int bottom = Math.min(y + h, top + 32);
				ByteArrayOutputStream s = new ByteArrayOutputStream();
				int n = 0;
				byte[] run = new byte[3 * 65536];
				synchronized (this) {
					int[] px = pixels();
					int fw = fb.getWidth();
					// rows bottom-up, each left to right; runs of at most 65536 raw pixels (opcode 0x64)
					for (int row = bottom - 1; row >= top; row--)
						for (int col = x; col < x + w; col++) {
							int c = px[row * fw + col];
							run[3 * n] = (byte) (c >> 16);
							run[3 * n + 1] = (byte) (c >> 8);
							run[3 * n + 2] = (byte) c;
							if (++n == 65536) {
								flushRun(s, run, n);
								n = 0;
							}
						}
				}
				if (n > 0) flushRun(s, run, n);
				s.write(0);
				s.write(0);
				s.write(0); // the decoder ignores the last 3 bytes
				byte[] stream = s.toByteArray();
				ByteBuffer d = le(new byte[16 + stream.length]);
				d.putShort(0, (short) 1).putInt(4, stream.length).putShort(8, (short) x).putShort(10, (short) top)
						.putShort(12, (short) (x + w)).putShort(14, (short) bottom);
				d.position(16);
				d.put(stream);
				send(msg(11, 0, 0, d.array()));
			}
		}

		private void flushRun(ByteArrayOutputStream s, byte[] run, int n) {
			s.write(0x64);
			s.write((n - 1) & 0xff);
			s.write((n - 1) >> 8);
			s.write(run, 0, 3 * n);
		}

		/** Input command 1: SessionHeader @2 cmd, body @8: code, wParam, lParam, time, x, y; data @42. */
		private void input(ByteBuffer m) {
			int code = m.getInt(8), wp = m.getInt(12), lp = m.getInt(16), x = m.getInt(24), y = m.getInt(28);
			int dataLen = m.getShort(40);
			String what;
			switch (code) {
				case 256: case 257: case 260: case 261:
					what = (code == 256 || code == 260 ? "key down" : "key up") + (code >= 260 ? " (sys)" : "")
							+ " vk=0x" + Integer.toHexString(wp) + " keys=" + keys(m, dataLen);
					break;
				case 646: what = "char '" + new String(Character.toChars(wp)) + "' (0x" + Integer.toHexString(wp) + ")"; break;
				case 512: what = "mouse move x=" + x + " y=" + y; break;
				case 513: case 514: case 515: what = "mouse left " + updown(code - 513) + " x=" + x + " y=" + y; break;
				case 516: case 517: case 518: what = "mouse right " + updown(code - 516) + " x=" + x + " y=" + y; break;
				case 519: case 520: case 521: what = "mouse middle " + updown(code - 519) + " x=" + x + " y=" + y; break;
				case 522: case 526:
					what = (code == 522 ? "wheel" : "horizontal wheel") + " delta=" + (wp >> 16) + " x=" + x + " y=" + y;
					break;
				default: what = "input code " + code + " wParam=0x" + Integer.toHexString(wp) + " lParam=0x" + Integer.toHexString(lp);
			}
			log(what);
			if ((code == 513 || code == 516 || code == 519) && fb != null) mark(x, y);
		}

		private String updown(int i) {
			return i == 0 ? "down" : i == 1 ? "up" : "double-click";
		}

		private String keys(ByteBuffer m, int dataLen) {
			StringBuilder sb = new StringBuilder("[");
			int n = dataLen > 0 ? m.get(42) & 0xff : 0;
			for (int i = 0; i < n && 44 + 2 * i < m.capacity(); i++)
				sb.append(i > 0 ? " " : "").append(Integer.toHexString(m.get(43 + 2 * i) & 0xff)).append(':')
						.append(Integer.toHexString(m.get(44 + 2 * i) & 0xff));
			return sb.append(']').toString();
		}

		/** Paints a red cross where a click landed and sends that part of the desktop. */
		private void mark(int x, int y) {
			int x0 = Math.max(0, x - 6), y0 = Math.max(0, y - 6);
			int x1 = Math.min(fb.getWidth(), x + 7), y1 = Math.min(fb.getHeight(), y + 7);
			if (x0 >= x1 || y0 >= y1) return;
			synchronized (this) {
				Graphics2D g = fb.createGraphics();
				g.setColor(Color.RED);
				g.fillRect(x - 6, y - 1, 13, 3);
				g.fillRect(x - 1, y - 6, 3, 13);
				g.dispose();
			}
			sendRect(x0, y0, x1 - x0, y1 - y0);
		}
	}

	private short msgSeq;

	/** A message: header as Connection.readHeader decodes it (flags, seq, tag, size|type), then the data. */
	synchronized byte[] msg(int type, int flags, int seq, byte[] data) {
		int size = data.length, hl = size <= 0xff ? 8 : size <= 0xffff ? 10 : 12;
		ByteBuffer b = le(new byte[hl + size]);
		if (size <= 0xff) b.putShort(6, (short) (size | type << 8));
		else {
			b.putShort(6, (short) (type << 8));
			if (size <= 0xffff) b.putShort(8, (short) size);
			else b.putInt(8, size);
			flags |= size <= 0xffff ? 0x1000 : 0x2000;
		}
		b.putShort(0, (short) flags).putShort(2, (short) ((flags & 0x10) != 0 ? seq : ++msgSeq)).putShort(4, (short) 0);
		b.position(hl);
		b.put(data);
		return b.array();
	}

	// ---- helpers -------------------------------------------------------------------------------

	static ByteBuffer le(byte[] a) {
		return ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Reads a packet whose first 4 bytes are its big-endian total length. */
	static byte[] readBE(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 4 || len > 65536) throw new IOException("bad length " + len);
		byte[] a = new byte[len];
		le(a).putInt(0, Integer.reverseBytes(len));
		in.readFully(a, 4, len - 4);
		return a;
	}

	/** Writes plain (or encrypted from byte 4) with the big-endian total length at 0. */
	static void writeBE(OutputStream out, AesCipher aes, byte[] plain) throws IOException {
		byte[] wire = aes == null ? plain : encryptFrom4(aes, plain);
		le(wire).putInt(0, Integer.reverseBytes(wire.length));
		out.write(wire);
		out.flush();
	}

	static byte[] encryptFrom4(AesCipher aes, byte[] plain) {
		try {
			ByteBuffer dst = ByteBuffer.allocate(plain.length + 32);
			dst.position(4);
			aes.encrypt(ByteBuffer.wrap(plain, 4, plain.length - 4), dst);
			return Arrays.copyOf(dst.array(), dst.position());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] decryptFrom4(AesCipher aes, byte[] wire) {
		try {
			ByteBuffer dst = ByteBuffer.allocate(wire.length);
			dst.put(wire, 0, 4);
			aes.decrypt(ByteBuffer.wrap(wire, 4, wire.length - 4), dst);
			return Arrays.copyOf(dst.array(), dst.position());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** RsaCipher's format: int plain length (LE), then 128-byte RSA-OAEP-SHA1 blocks of 85 bytes each. */
	private byte[] rsaDecrypt(byte[] data) throws Exception {
		if (rsa == null) throw new IOException("encrypted request, but started without --encrypt");
		Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		int len = le(data).getInt(0);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int p = 4; o.size() < len; p += 128) o.write(c.doFinal(data, p, 128));
		return o.toByteArray();
	}

	private static String hex(byte[] a) {
		StringBuilder sb = new StringBuilder();
		for (byte x : a) sb.append(String.format("%02X", x));
		return sb.toString();
	}

	private static String utf16(ByteBuffer b, int p) {
		StringBuilder sb = new StringBuilder();
		for (char c; p + 1 < b.capacity() && (c = b.getChar(p)) != 0; p += 2) sb.append(c);
		return sb.toString();
	}

	/** Puts a NUL-terminated UTF-16 string; returns the offset behind it. */
	static int putUtf16(ByteBuffer b, int p, String s) {
		for (char c : s.toCharArray()) {
			b.putChar(p, c);
			p += 2;
		}
		b.putChar(p, (char) 0);
		return p + 2;
	}

	/** Puts a NUL-terminated ASCII string; returns the offset behind it. */
	static int putAscii(ByteBuffer b, int p, String s) {
		for (byte c : s.getBytes(StandardCharsets.US_ASCII)) b.put(p++, c);
		b.put(p, (byte) 0);
		return p + 1;
	}
}
