/*
 * Translates Android key events into key-down and key-up calls on a KeyCallback, each carrying a
 * Windows virtual key, a scan code, an extended flag and the Alt and Ctrl state. onKey keeps
 * per-side Ctrl, Alt and Shift state in fields that persist between events, so downs and ups must
 * arrive in order for the flags to stay right. Some keys produce extra events: right Alt adds a
 * Ctrl event, and '@' may add a left Shift around the digit 2. The return value tells Android
 * whether the event was consumed; unmapped keys and some Menu events are left to the system.
 */
package com.lanronix.client;

import android.view.KeyEvent;
import android.view.View;

public class KeyHandler implements View.OnKeyListener {
	public void onViewChanged(View view) {
	}

	/**
	 * When null, modifier and Menu state are still tracked but nothing is sent, and
	 * ACTION_MULTIPLE events are left unconsumed.
	 */
	private KeyCallback listener = null;

	/**
	 * Set when '@' went down with Shift held, so its release also maps to the grave key even if
	 * Shift was let go in between.
	 */
	private boolean pendingRelease = false;
	/**
	 * True from a Menu press until any other key event arrives; it decides whether the Menu
	 * release is consumed.
	 */
	private boolean menuHandled = false;

	/**
	 * While Menu is held, it counts as Ctrl in the control flag of every other key.
	 */
	private boolean menuDown = false;
	private boolean ctrlLeft = false;
	private boolean ctrlRight = false;
	private boolean altLeft = false;
	private boolean altRight = false;
	private boolean shiftLeft = false;
	private boolean shiftRight = false;

	public void setListener(KeyCallback listener) {
		this.listener = listener;
	}

	/**
	 * Returns true to consume the event. Only down, up and multiple actions are handled; any other
	 * action returns false without touching state.
	 */
	@Override
	public boolean onKey(View view, int i, KeyEvent event) {
		boolean press, extended = false;
		int key, scanCode;

		switch (event.getAction()) {
			case (KeyEvent.ACTION_DOWN):
				press = true;
				break;
			case (KeyEvent.ACTION_UP):
				press = false;
				break;
			// A multiple-character event carries its text, which is forwarded whole instead of as
			// key codes.
			case (KeyEvent.ACTION_MULTIPLE):
				if (listener != null) {
					listener.sendText(event.getCharacters());
					return true;
				}
				return false;
			default:
				return false;
		}

		// key is the Windows virtual key, scanCode the matching scan code
		switch(event.getKeyCode()) {
			// Back sends the same codes as KEYCODE_ESCAPE below.
			case KeyEvent.KEYCODE_BACK:	scanCode = 1; key = 27; break;

			case KeyEvent.KEYCODE_0: scanCode = 11; key = 48; break;
			case KeyEvent.KEYCODE_1: scanCode = 2; key = 49; break;
			case KeyEvent.KEYCODE_2: scanCode = 3; key = 50; break;
			case KeyEvent.KEYCODE_3: scanCode = 4; key = 51; break;
			case KeyEvent.KEYCODE_4: scanCode = 5; key = 52; break;
			case KeyEvent.KEYCODE_5: scanCode = 6; key = 53; break;
			case KeyEvent.KEYCODE_6: scanCode = 7; key = 54; break;
			case KeyEvent.KEYCODE_7: scanCode = 8; key = 55; break;
			case KeyEvent.KEYCODE_8: scanCode = 9; key = 56; break;
			case KeyEvent.KEYCODE_9: scanCode = 10; key = 57; break;

			// Cursor keys
			case KeyEvent.KEYCODE_DPAD_UP:	scanCode = 72; key = 38; extended = true; break;
			case KeyEvent.KEYCODE_DPAD_DOWN:	scanCode = 80; key = 40; extended = true; break;
			case KeyEvent.KEYCODE_DPAD_LEFT:	scanCode = 75; key = 37; extended = true; break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:	scanCode = 77; key = 39; extended = true; break;

			case KeyEvent.KEYCODE_VOLUME_UP: scanCode = 115; key = 175; break;
			case KeyEvent.KEYCODE_VOLUME_DOWN: scanCode = 114; key = 174; break;
			case KeyEvent.KEYCODE_CAMERA: scanCode = 99; key = 42; break;

			case KeyEvent.KEYCODE_A: scanCode = 30; key = 65; break;
			case KeyEvent.KEYCODE_B: scanCode = 48; key = 66; break;
			case KeyEvent.KEYCODE_C: scanCode = 46; key = 67; break;
			case KeyEvent.KEYCODE_D: scanCode = 32; key = 68; break;
			case KeyEvent.KEYCODE_E: scanCode = 18; key = 69; break;
			case KeyEvent.KEYCODE_F: scanCode = 33; key = 70; break;
			case KeyEvent.KEYCODE_G: scanCode = 34; key = 71; break;
			case KeyEvent.KEYCODE_H: scanCode = 35; key = 72; break;
			case KeyEvent.KEYCODE_I: scanCode = 23; key = 73; break;
			case KeyEvent.KEYCODE_J: scanCode = 36; key = 74; break;
			case KeyEvent.KEYCODE_K: scanCode = 37; key = 75; break;
			case KeyEvent.KEYCODE_L: scanCode = 38; key = 76; break;
			case KeyEvent.KEYCODE_M: scanCode = 50; key = 77; break;
			case KeyEvent.KEYCODE_N: scanCode = 49; key = 78; break;
			case KeyEvent.KEYCODE_O: scanCode = 24; key = 79; break;
			case KeyEvent.KEYCODE_P: scanCode = 25; key = 80; break;
			case KeyEvent.KEYCODE_Q: scanCode = 16; key = 81; break;
			case KeyEvent.KEYCODE_R: scanCode = 19; key = 82; break;
			case KeyEvent.KEYCODE_S: scanCode = 31; key = 83; break;
			case KeyEvent.KEYCODE_T: scanCode = 20; key = 84; break;
			case KeyEvent.KEYCODE_U: scanCode = 22; key = 85; break;
			case KeyEvent.KEYCODE_V: scanCode = 47; key = 86; break;
			case KeyEvent.KEYCODE_W: scanCode = 17; key = 87; break;
			case KeyEvent.KEYCODE_X: scanCode = 45; key = 88; break;
			case KeyEvent.KEYCODE_Y: scanCode = 21; key = 89; break;
			case KeyEvent.KEYCODE_Z: scanCode = 44; key = 90; break;

			case KeyEvent.KEYCODE_COMMA:	scanCode = 51; key = 188; break;
			case KeyEvent.KEYCODE_PERIOD:	scanCode = 52; key = 190; break;

			// Modifier flags are set before the shared send below, so the Alt key's own down
			// reports alt true and its up reports alt false.
			case KeyEvent.KEYCODE_ALT_LEFT:	altLeft = press; scanCode = 56; key = 18; break;
			case KeyEvent.KEYCODE_ALT_RIGHT:
				// Right Alt is sent as AltGr: a Ctrl key event accompanies it
				altRight = press;
				if (press) {
					// This Ctrl down goes out before the Alt down from the shared send and carries
					// the same repeat count, but with its alt and control flags false.
					if (listener != null) listener.sendKeyWithRepeat(17, 29, event.getRepeatCount(), false, false, false);
					altRight = true;
				} else {
					// On release the Ctrl up precedes the Alt up. It is skipped while left Ctrl is
					// held, so that Ctrl stays down on the remote side.
					if (listener != null && !ctrlLeft) listener.sendKey(17, 29, false, true, false);
					altRight = false;
				}
				key = 18;
				scanCode = 56;
				extended = true;
				break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:	shiftLeft = press; scanCode = 42; key = 16; break;
			case KeyEvent.KEYCODE_SHIFT_RIGHT:	shiftRight = press; scanCode = 54; key = 16; break;

			case KeyEvent.KEYCODE_TAB:	scanCode = 15; key = 9; break;
			case KeyEvent.KEYCODE_SPACE:	scanCode = 57; key = 32; break;
			case KeyEvent.KEYCODE_ENVELOPE:	scanCode = 215; key = 180; break;
			case KeyEvent.KEYCODE_ENTER:	scanCode = 28; key = 13; break;
			case KeyEvent.KEYCODE_DEL:	scanCode = 14; key = 8; break;
			case KeyEvent.KEYCODE_GRAVE:	scanCode = 41; key = 192; break;
			case KeyEvent.KEYCODE_MINUS:	scanCode = 12; key = 189; break;
			case KeyEvent.KEYCODE_EQUALS:	scanCode = 13; key = 187; break;
			case KeyEvent.KEYCODE_LEFT_BRACKET:	scanCode = 26; key = 219; break;
			case KeyEvent.KEYCODE_RIGHT_BRACKET:	scanCode = 27; key = 221; break;
			case KeyEvent.KEYCODE_BACKSLASH:	scanCode = 43; key = 220; break;
			case KeyEvent.KEYCODE_SEMICOLON:	scanCode = 39; key = 186; break;
			case KeyEvent.KEYCODE_APOSTROPHE:	scanCode = 40; key = 222; break;
			case KeyEvent.KEYCODE_SLASH:	scanCode = 53; key = 191; break;

			case KeyEvent.KEYCODE_AT:
				// '@' is typed as left Shift plus 2; with Shift held the grave key is sent
				if (press) {
					if (!shiftLeft && !shiftRight) {
						boolean alt = altLeft || altRight;
						boolean control = ctrlLeft || ctrlRight || menuDown || altRight;
						// The Shift down carries the current Alt and Ctrl flags and goes out
						// before the 2 sent by the shared code.
						if (listener != null) listener.sendKeyWithRepeat(160, 42, event.getRepeatCount(), false, alt, control);
						scanCode = 3;
						key = 50;
					} else {
						pendingRelease = true;
						scanCode = 41;
						key = 192;
					}
				} else if (pendingRelease) {
					pendingRelease = false;
					scanCode = 41;
					key = 192;
				} else {
					scanCode = 3;
					key = 50;
				}
				break;

			// Menu uses Ctrl's codes, so the remote side sees it as left Ctrl.
			case KeyEvent.KEYCODE_MENU:	scanCode = 29; key = 17; break;

			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: scanCode = 164; key = 179; break;
			case KeyEvent.KEYCODE_MEDIA_STOP: scanCode = 166; key = 178; break;
			case KeyEvent.KEYCODE_MEDIA_NEXT: scanCode = 163; key = 176; break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: scanCode = 165; key = 177; break;
			case KeyEvent.KEYCODE_MUTE: scanCode = 113; key = 173; break;

			case KeyEvent.KEYCODE_PAGE_UP:	scanCode = 73; key = 33; extended = true; break;
			case KeyEvent.KEYCODE_PAGE_DOWN:	scanCode = 81; key = 34; extended = true; break;

			case KeyEvent.KEYCODE_ESCAPE:	scanCode = 1; key = 27; break;
			case KeyEvent.KEYCODE_FORWARD_DEL:	scanCode = 83; key = 46; extended = true; break;
			case KeyEvent.KEYCODE_CTRL_LEFT:	scanCode = 29; key = 17; ctrlLeft = press; break;
			case KeyEvent.KEYCODE_CTRL_RIGHT:	extended = true; scanCode = 29; key = 17; ctrlRight = press; break;
			case KeyEvent.KEYCODE_CAPS_LOCK:	scanCode = 58; key = 20; break;
			case KeyEvent.KEYCODE_SCROLL_LOCK:	scanCode = 70; key = 145; break;
			case KeyEvent.KEYCODE_META_LEFT:	scanCode = 91; key = 91; extended = true; break;
			case KeyEvent.KEYCODE_META_RIGHT:	scanCode = 92; key = 92; extended = true; break;
			case KeyEvent.KEYCODE_SYSRQ:	scanCode = 84; key = 44; break;
			case KeyEvent.KEYCODE_MOVE_HOME:	scanCode = 71; key = 36; extended = true; break;
			case KeyEvent.KEYCODE_MOVE_END:	scanCode = 79; key = 35; extended = true; break;
			case KeyEvent.KEYCODE_INSERT:	scanCode = 82; key = 45; extended = true; break;

			case KeyEvent.KEYCODE_F1:	scanCode = 59; key = 112; break;
			case KeyEvent.KEYCODE_F2:	scanCode = 60; key = 113; break;
			case KeyEvent.KEYCODE_F3:	scanCode = 61; key = 114; break;
			case KeyEvent.KEYCODE_F4:	scanCode = 62; key = 115; break;
			case KeyEvent.KEYCODE_F5:	scanCode = 63; key = 116; break;
			case KeyEvent.KEYCODE_F6:	scanCode = 64; key = 117; break;
			case KeyEvent.KEYCODE_F7:	scanCode = 65; key = 118; break;
			case KeyEvent.KEYCODE_F8:	scanCode = 66; key = 119; break;
			case KeyEvent.KEYCODE_F9:	scanCode = 67; key = 120; break;
			case KeyEvent.KEYCODE_F10:	scanCode = 68; key = 121; break;
			case KeyEvent.KEYCODE_F11:	scanCode = 87; key = 122; break;
			case KeyEvent.KEYCODE_F12:	scanCode = 88; key = 123; break;

			// Num Lock is flagged extended, while the keypad digits and operators are not.
			case KeyEvent.KEYCODE_NUM_LOCK:	scanCode = 69; key = 144; extended = true; break;
			case KeyEvent.KEYCODE_NUMPAD_0:	scanCode = 82; key = 96; break;
			case KeyEvent.KEYCODE_NUMPAD_1:	scanCode = 79; key = 97; break;
			case KeyEvent.KEYCODE_NUMPAD_2:	scanCode = 80; key = 98; break;
			case KeyEvent.KEYCODE_NUMPAD_3:	scanCode = 81; key = 99; break;
			case KeyEvent.KEYCODE_NUMPAD_4:	scanCode = 75; key = 100; break;
			case KeyEvent.KEYCODE_NUMPAD_5:	scanCode = 76; key = 101; break;
			case KeyEvent.KEYCODE_NUMPAD_6:	scanCode = 77; key = 102; break;
			case KeyEvent.KEYCODE_NUMPAD_7:	scanCode = 71; key = 103; break;
			case KeyEvent.KEYCODE_NUMPAD_8:	scanCode = 72; key = 104; break;
			case KeyEvent.KEYCODE_NUMPAD_9:	scanCode = 73; key = 105; break;
			case KeyEvent.KEYCODE_NUMPAD_DIVIDE:	scanCode = 53; key = 111; break;
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:	scanCode = 55; key = 106; break;
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:	scanCode = 74; key = 109; break;
			case KeyEvent.KEYCODE_NUMPAD_ADD:	scanCode = 78; key = 107; break;

			case KeyEvent.KEYCODE_VOLUME_MUTE:	scanCode = 113; key = 173; break;

			case 1008:	scanCode = 95; key = 223; break;
			case 1093:	scanCode = 93; key = 93; extended = true; break;
			case 1102:	scanCode = 86; key = 226; break;
			case 1193:	scanCode = 115; key = 193; break;
			case 1194:	scanCode = 126; key = 194; break;

			// Unmapped keys go to the system and clear menuHandled, so a Menu release that follows
			// is consumed.
			default:
				menuHandled = false;
				return false;
		}

		// alt and control are computed before menuDown is set below, so Menu's own down reports
		// control false unless a Ctrl is held, while its up still reports control true.
		if (listener != null) {
			boolean alt = altLeft || altRight;
			boolean control = ctrlLeft || ctrlRight || menuDown || altRight;

			// Only downs carry the repeat count; ups always go through sendKey.
			if (press) {
				listener.sendKeyWithRepeat(key, scanCode, event.getRepeatCount(), extended, alt, control);
			} else {
				// Menu and left Ctrl both send key 17 with scan code 29, so the up of one is held
				// back while the other is down; otherwise the remote Ctrl would be released while
				// a key here still holds it.
				if ((!ctrlLeft || event.getKeyCode() != KeyEvent.KEYCODE_MENU) && (!menuDown || event.getKeyCode() != KeyEvent.KEYCODE_CTRL_LEFT)) {

					listener.sendKey(key, scanCode, extended, alt, control);
				}
				// Release the left Shift that was pressed for '@'
				if (key == 50 && !shiftLeft && event.getKeyCode() == KeyEvent.KEYCODE_AT) listener.sendKey(160, 42, false, alt, control);
			}
		}

		// Menu state is updated after sending, so only later keys see menuDown.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (press) {
				// Menu acts as Ctrl; its release is consumed only if another key was pressed meanwhile
				menuHandled = true;
				menuDown = true;
				// The Menu down is not consumed, so the system receives it as well.
				return false;
			} else {
				menuDown = false;
				// Example: Menu down then Menu up leaves menuHandled true, so the up returns
				// false; Menu down, A down, A up, Menu up clears it, so the Menu up returns true.
				if (menuHandled) {
					menuHandled = false;
					return false;
				}
			}
		} else {
			// Any other mapped key, down or up, marks Menu as having been used as a modifier.
			menuHandled = false;
		}

		// Mapped keys other than Menu always reach this line and are consumed, even with no
		// listener.
		return true;
	}
}
