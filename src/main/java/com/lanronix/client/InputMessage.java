/*
 * Holds one input event: a numeric code, a target window, an index and two 16-bit values packed
 * into one int, stamped with its creation time. dispatch unpacks the pair and calls the target's
 * CommandHandler method chosen by the code, adding a fixed number from 1 to 4 for the grouped
 * codes.
 */
package com.lanronix.client;

import android.graphics.Point;
import android.os.SystemClock;

public class InputMessage {
	/**
	 * Milliseconds since boot from SystemClock.elapsedRealtime, so it does not move when the wall
	 * clock changes.
	 */
	final public long createdAt;
	public Window2 target;
	final public int code;
	public int index;
	public int extra;	// Encodes 2x shorts
	public Point position;
	
	public InputMessage(int code) {
		createdAt = SystemClock.elapsedRealtime();
		position = new Point();
		this.code = code;
	}
	
	/**
	 * Copies every field except createdAt, which is taken anew. The copy gets its own Point, so
	 * changing one position leaves the other as it was.
	 */
	public InputMessage(InputMessage i) {
		createdAt = SystemClock.elapsedRealtime();
		target = i.target;
		code = i.code;
		index = i.index;
		extra = i.extra;
		position = i.position == null ? null : new Point(i.position);
	}

	/**
	 * Masking keeps only the low 16 bits of each value, so a negative short cannot spill sign bits
	 * into the other half; pos1 = 3 and pos2 = -2 give 0xFFFE0003.
	 */
	static public int packShorts(short pos1, short pos2) {
		return ((pos1 & 0xffff) | ((pos2 & 0xffff)<<16));
	}

	static public int packShortPair(short x, short y) {
		return packShorts(x,y);
	}

	public void reset() {
	}

	public void dispatch() {
		// Nothing is dispatched without a target or a handler on it.
		if (target == null) return;
		CommandHandler h = target.getHandler();
		if (h == null) return;

		// Both halves come out unsigned, so extra = 0xFFFE0003 gives pos1 = 3 and pos2 = 65534.
		int pos1 = (extra & 0xffff);
		int pos2 = (extra >>> 16);

		// Codes are Windows message numbers (WM_*)
		switch (code) {
		case 160: h.onDrag(target, index, pos1, pos2); break;

		case 161: h.onCommand(target, index, 1, pos1, pos2); break;
		case 162: h.onResize(target, index, 1, pos1, pos2); break;
		case 164: h.onCommand(target, index, 3, pos1, pos2); break;
		case 165: h.onResize(target, index, 3, pos1, pos2); break;
		case 167: h.onCommand(target, index, 2, pos1, pos2); break;
		case 168: h.onResize(target, index, 2, pos1, pos2); break;
		case 171: h.onCommand(target, index, 4, pos1, pos2); break;
		case 172: h.onResize(target, index, 4, pos1, pos2); break;

		// The signed shift sign-extends the high half, so the same extra gives -2 here instead of
		// 65534.
		case 274: h.onSysCommand(target, index, pos1, extra >> 16); break;

		case 512: h.onTap(target, pos1, pos2); break;

		case 513: h.onMove(target, 1, pos1, pos2); break;
		case 514: h.onRelease(target, 1, pos1, pos2); break;
		case 516: h.onMove(target, 3, pos1, pos2); break;
		case 517: h.onRelease(target, 3, pos1, pos2); break;
		case 519: h.onMove(target, 2, pos1, pos2); break;
		case 520: h.onRelease(target, 2, pos1, pos2); break;
		case 523: h.onMove(target, 4, pos1, pos2); break;
		case 524: h.onRelease(target, 4, pos1, pos2); break;

		// extra is passed whole here, not split.
		case 646: h.onLeave(target, index, extra); break;
		default:
		}
	}
}
