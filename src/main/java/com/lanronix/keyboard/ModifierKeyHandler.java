/*
 * Turns taps on an on-screen keyboard into KeyEvents sent to an Activity. Left and right Shift,
 * Ctrl and Alt each cycle through off, active for the next key, and locked, and a separate flag
 * tracks Caps Lock. onKey sends key-down events and advances modifiers, while onRelease sends
 * key-up events and then drops every modifier that was active for one key only. Modifier changes
 * go through setModifierState, which updates shift icons, pressed flags and, via
 * updateKeyboardView, the labels of the current layout; syncStickyKeys then marks locked keys.
 * setBaseKeyboard must run before anything reaches updateKeyboardView, which dereferences
 * currentKeyboard.
 */
package com.lanronix.keyboard;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.lanronix.compat.PlatformCompat;
import com.lanronix.guiclient.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifierKeyHandler implements KeyboardView.OnKeyboardActionListener
{
	private Activity activity = null;
	private KeyboardView keyboardView = null;
	private CustomKeyboard baseKeyboard = null;
	private CustomKeyboard currentKeyboard = null;
	private CustomKeyboard secondKeyboard = null;
	private CustomKeyboard thirdKeyboard = null;
	
	/**
	 * Each side of each modifier holds 0 for off, 1 for active until the next ordinary key is
	 * released, or 2 for locked; setModifierState ignores any other value.
	 */
	private int shiftLeftState = 0;
	private int shiftRightState = 0;
	private int ctrlLeftState = 0;
	private int ctrlRightState = 0;
	private int altLeftState = 0;
	private int altRightState = 0;
	/**
	 * True while either Shift side is non-zero, as tracked by setModifierState; passed to
	 * applyLabels together with capsLockOn and isAltModified.
	 */
	private boolean shiftActive = false;
	private boolean capsLockOn = false;

	private Drawable shiftIcon = null;
	private Drawable shiftLockedIcon = null;
	
	/**
	 * Keyed by integers read from resources, so two resources with the same integer leave only the
	 * label put last.
	 */
	private Map keyLabels = new HashMap();
	
	/**
	 * The view is checked for null only after activity.getResources(), so a null activity throws
	 * from that call first. Both shift drawables are loaded once here and reused by
	 * setModifierState.
	 */
	public ModifierKeyHandler(Activity activity, KeyboardView keyboardView)
	{
		Resources resources = activity.getResources();
		
		if (keyboardView == null)
			throw new NullPointerException();
		this.activity = activity;
		this.keyboardView = keyboardView;
		
		shiftIcon = resources.getDrawable( R.drawable.sym_keyboard_shift );
		shiftLockedIcon = resources.getDrawable( R.drawable.sym_keyboard_shift_locked );
		
		keyLabels.put( resources.getInteger(R.integer.keycode_at_grave), resources.getString(R.string.keylabel_at_grave) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_1), resources.getString(R.string.keylabel_at_1) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_2), resources.getString(R.string.keylabel_at_2) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_3), resources.getString(R.string.keylabel_at_3) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_4), resources.getString(R.string.keylabel_at_4) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_5), resources.getString(R.string.keylabel_at_5) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_6), resources.getString(R.string.keylabel_at_6) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_7), resources.getString(R.string.keylabel_at_7) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_8), resources.getString(R.string.keylabel_at_8) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_9), resources.getString(R.string.keylabel_at_9) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_0), resources.getString(R.string.keylabel_at_0) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_minus), resources.getString(R.string.keylabel_at_minus) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_equals), resources.getString(R.string.keylabel_at_equals) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_q), resources.getString(R.string.keylabel_at_q) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_w), resources.getString(R.string.keylabel_at_w) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_e), resources.getString(R.string.keylabel_at_e) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_r), resources.getString(R.string.keylabel_at_r) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_t), resources.getString(R.string.keylabel_at_t) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_y), resources.getString(R.string.keylabel_at_y) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_u), resources.getString(R.string.keylabel_at_u) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_i), resources.getString(R.string.keylabel_at_i) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_o), resources.getString(R.string.keylabel_at_o) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_p), resources.getString(R.string.keylabel_at_p) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_left_bracket), resources.getString(R.string.keylabel_at_left_bracket) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_right_bracket), resources.getString(R.string.keylabel_at_right_bracket) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_backslash), resources.getString(R.string.keylabel_at_backslash) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_a), resources.getString(R.string.keylabel_at_a) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_s), resources.getString(R.string.keylabel_at_s) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_d), resources.getString(R.string.keylabel_at_d) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_f), resources.getString(R.string.keylabel_at_f) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_g), resources.getString(R.string.keylabel_at_g) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_h), resources.getString(R.string.keylabel_at_h) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_j), resources.getString(R.string.keylabel_at_j) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_k), resources.getString(R.string.keylabel_at_k) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_l), resources.getString(R.string.keylabel_at_l) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_semicolon), resources.getString(R.string.keylabel_at_semicolon) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_apostrophe), resources.getString(R.string.keylabel_at_apostrophe) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_z), resources.getString(R.string.keylabel_at_z) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_x), resources.getString(R.string.keylabel_at_x) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_c), resources.getString(R.string.keylabel_at_c) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_v), resources.getString(R.string.keylabel_at_v) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_b), resources.getString(R.string.keylabel_at_b) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_n), resources.getString(R.string.keylabel_at_n) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_m), resources.getString(R.string.keylabel_at_m) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_comma), resources.getString(R.string.keylabel_at_comma) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_period), resources.getString(R.string.keylabel_at_period) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_slash), resources.getString(R.string.keylabel_at_slash) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_oem_102), resources.getString(R.string.keylabel_at_oem_102) );
		keyLabels.put( resources.getInteger(R.integer.keycode_at_abnt_c1), resources.getString(R.string.keylabel_at_abnt_c1) );
	}
	
	private KeyEvent createKeyEvent(int action, int keyCode)
	{
		// Down time and event time are both set to the same current moment.
		long timeNow = System.currentTimeMillis();
		int metaState = 0;
		
		// Only Caps Lock goes into the meta state; Shift, Ctrl and Alt reach the receiver as their
		// own key events instead.
		if (capsLockOn)
			metaState |= KeyEvent.META_CAPS_LOCK_ON;
		
		return new KeyEvent(timeNow,timeNow,action,keyCode,0,metaState,
			KeyCharacterMap.BUILT_IN_KEYBOARD,0,
			KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
	}
	
	/**
	 * Advances 0 to 1 to 2 and wraps to 0, so three taps on one modifier return it to off.
	 */
	private void cycleModifierState(int keyCode)
	{
		int modState = getModifierState(keyCode);
		modState++;
		if (modState > 2)
			modState = 0;
		setModifierState(keyCode,modState);
	}
	
	/**
	 * Only the one-shot state 1 is cleared; a locked modifier at 2 survives ordinary key presses.
	 * The key-up closes the key-down that onKey sent when the modifier left 0.
	 */
	private void releaseSticky(int keyCode)
	{
		int modState = getModifierState(keyCode);
		if (modState == 1)
		{
			setModifierState(keyCode,0);
			KeyEvent event = createKeyEvent(KeyEvent.ACTION_UP,keyCode);
			activity.dispatchKeyEvent(event);
		}
	}
	
    /**
     * Stores the new state, then updates the matching key on the layout shown. This covers the
     * shift icons and shiftActive, a relabel when the Alt combination flips, and the pressed flag,
     * ending with a redraw of that key. The state field is written even when the layout has no
     * such key; the early returns after that skip only the visual work.
     */
    private void setModifierState(int keyCode, int state) {
        if (state < 0 || state > 2)
            return;
        // Captured before the field changes so the later comparison can tell whether this call
        // flipped isAltModified.
        boolean oldAltModified = isAltModified();

        switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                shiftLeftState = state;
                break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                shiftRightState = state;
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                ctrlLeftState = state;
                break;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                ctrlRightState = state;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
                altLeftState = state;
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                altRightState = state;
                break;
            default:
                return;
        }

        // Searches the layout attached to the view; switchKeyboard and setBaseKeyboard attach
        // currentKeyboard there.
        int keyIndex = findKeyIndex(keyCode);
        if (keyIndex == -1)
            return;

        Keyboard.Key theKey = (Keyboard.Key) keyboardView.getKeyboard().getKeys().get(keyIndex);
        if (theKey == null)
            return;

        switch (keyCode) {
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                // Relabel only when the combined Alt condition flips; for example, setting
                // ctrlLeftState to 1 while altLeftState is 0 leaves it false and skips the
                // relabel.
                if (oldAltModified != isAltModified()) {
                    updateKeyboardView();
                }
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                switch (state) {
                    case 0:
                    {
                        boolean wasInUppercase = shiftActive;
                        // Releasing one Shift side keeps uppercase while the other side is
                        // non-zero; for example, left going to 0 with right locked at 2 keeps
                        // shiftActive true and triggers no relabel.
                        boolean nowUppercase = (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT)
                                ? (shiftRightState != 0) : (shiftLeftState != 0);
                        if (wasInUppercase ^ nowUppercase) {
                            shiftActive = nowUppercase;
                            updateKeyboardView();
                        }
                        theKey.icon = shiftIcon;
                        break;
                    }
                    case 1:
                        if (!shiftActive) {
                            shiftActive = true;
                            updateKeyboardView();
                        }
                        theKey.icon = shiftIcon;
                        break;
                    case 2:
                        if (!shiftActive) {
                            shiftActive = true;
                            updateKeyboardView();
                        }
                        theKey.icon = shiftLockedIcon;
                        break;
                    default:
                        return;
                }
                break;
        }

        // State 1 draws the key pressed, while 0 and 2 draw it unpressed, leaving the locked look
        // to syncStickyKeys. Ctrl and Alt return without a redraw when the pressed flag already
        // matches. Shift keys always reach the invalidate because their icon may have changed.
        switch (state) {
            case 0:
                if ((keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                        || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) || theKey.pressed) {
                    theKey.pressed = false;
                } else {
                    return;
                }
                break;
            case 1:
                if ((keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                        || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) || !theKey.pressed) {
                    theKey.pressed = true;
                } else {
                    return;
                }
                break;
            case 2:
                if ((keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                        || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) || theKey.pressed) {
                    theKey.pressed = false;
                } else {
                    return;
                }
                break;
            default:
                return;
        }

        PlatformCompat.getInstance().invalidateKey(keyboardView, keyIndex);
    }
    
	/**
	 * Throws IllegalArgumentException for any code but the six modifier keys, so callers must
	 * filter out Caps Lock and ordinary keys first.
	 */
	private int getModifierState(int keyCode)
	{
		int retval = 0;
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			retval = shiftLeftState;
			break;
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			retval = shiftRightState;
			break;
		case KeyEvent.KEYCODE_CTRL_LEFT:
			retval = ctrlLeftState;
			break;
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			retval = ctrlRightState;
			break;
		case KeyEvent.KEYCODE_ALT_LEFT:
			retval = altLeftState;
			break;
		case KeyEvent.KEYCODE_ALT_RIGHT:
			retval = altRightState;
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		return retval;
	}
	
	/**
	 * Requires currentKeyboard to be set; all three flags are read fresh on each call, so callers
	 * update fields first and then call this.
	 */
	private void updateKeyboardView()
	{
        currentKeyboard.applyLabels( shiftActive, capsLockOn, isAltModified() );
        PlatformCompat.getInstance().invalidateKeys(keyboardView);
	}
	
	/**
	 * Returns the index of the first key whose primary code matches, or -1 when the layout has
	 * none.
	 */
	private int findKeyIndex(int keyCode)
	{
		int retval = -1;

		List keys = keyboardView.getKeyboard().getKeys();
		int nKeys = keys.size();
		for(int i = 0; i < nKeys; i++)
		{
			Keyboard.Key key = (Keyboard.Key)keys.get(i);
			if ( key.codes[0] == keyCode )
			{
				retval = i;
				break;
			}
		}
		
		return retval;
	}

	/**
	 * Copies locked state (2) onto each modifier key's on and sticky flags, and capsLockOn onto
	 * the Caps Lock key, invalidating only keys whose flags change. Keys with other codes are
	 * skipped by continue, as is Caps Lock after its own check.
	 */
	private void syncStickyKeys()
	{
		List keys = currentKeyboard.getKeys();
		int nKeys = keys.size();
		for(int i = 0; i < nKeys; i++)
		{
			Keyboard.Key key = (Keyboard.Key)keys.get(i);
			boolean stickyNow = false;
			
			switch (key.codes[0])
			{
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                stickyNow = (shiftLeftState == 2);
                break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                stickyNow = (shiftRightState == 2);
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                stickyNow = (ctrlLeftState == 2);
                break;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                stickyNow = (ctrlRightState == 2);
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
                stickyNow = (altLeftState == 2);
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                stickyNow = (altRightState == 2);
                break;
            case KeyEvent.KEYCODE_CAPS_LOCK:
                if (key.on != capsLockOn) {
                    key.on = capsLockOn;
                    PlatformCompat.getInstance().invalidateKey(keyboardView, i);
                }
                continue;
            default:
                continue;
			}
			
			if ( (key.sticky != stickyNow) || (key.on != stickyNow) )
			{
				key.on = stickyNow;
				key.sticky = stickyNow;
                PlatformCompat.getInstance().invalidateKey(keyboardView, i);
			}
		}
	}
	
	/**
	 * Null is ignored, so choosing a mode whose layout was never provided leaves the current one
	 * in place. The first resetModifiers sends key-ups and clears the modifier keys on the old
	 * layout. After the swap, labels are reapplied and the second resetModifiers aligns the new
	 * layout's keys with the cleared state.
	 */
	private void switchKeyboard(CustomKeyboard newKeyboard)
	{
		if (newKeyboard != null)
		{
			resetModifiers();
			
			currentKeyboard = newKeyboard;
			keyboardView.setKeyboard(currentKeyboard);
			
			updateKeyboardView();
			resetModifiers();
		}
	}
	
	private void resetModifier(int keyCode)
	{
		// Caps Lock is switched off with a full down-and-up pair, whereas other modifiers get only
		// the key-up matching their earlier key-down. Labels are reapplied here even when Caps
		// Lock was already off.
		if (keyCode == KeyEvent.KEYCODE_CAPS_LOCK)
		{
			if (capsLockOn)
			{
				capsLockOn = false;
				KeyEvent event = createKeyEvent(KeyEvent.ACTION_DOWN,keyCode);
				activity.dispatchKeyEvent(event);
				event = createKeyEvent(KeyEvent.ACTION_UP,keyCode);
				activity.dispatchKeyEvent(event);
			}
			updateKeyboardView();
		}
		else
		{
			// Read before clearing so that a key-up goes out only for a modifier that was active;
			// an idle one produces no event.
			int modState = getModifierState(keyCode);
			setModifierState(keyCode,0);
			if (modState != 0)
			{
				KeyEvent event = createKeyEvent(KeyEvent.ACTION_UP,keyCode);
				activity.dispatchKeyEvent(event);
			}
		}
	}

    /**
     * True for right Alt alone, or for left Alt together with either Ctrl; e.g. altLeftState 1
     * with ctrlRightState 2 gives true, left Alt alone gives false.
     */
    private boolean isAltModified() {
        boolean retval = (altRightState != 0);
        if (!retval)
            retval = ((altLeftState != 0) && ((ctrlLeftState != 0) || (ctrlRightState != 0)));
        return retval;
    }
	
	// Public

    public int getCurrentKeyboardMode() {
        // Requires setBaseKeyboard to have run, since currentKeyboard starts null.
        return currentKeyboard.getLayoutId();
    }

    /**
     * Replaces whatever layout is showing, a second or third one included, without resetting
     * modifiers.
     */
    public void setBaseKeyboard(CustomKeyboard baseKbd) {
        if (baseKbd == null)
            throw new NullPointerException();
        baseKeyboard = baseKbd;
        currentKeyboard = baseKeyboard;
        keyboardView.setKeyboard(currentKeyboard);
        updateKeyboardView();
    }

    /**
     * Caps Lock goes last, and syncStickyKeys then clears the on and sticky marks left from locked
     * states, which setModifierState does not touch.
     */
    public void resetModifiers() {
        resetModifier(KeyEvent.KEYCODE_SHIFT_LEFT);
        resetModifier(KeyEvent.KEYCODE_SHIFT_RIGHT);
        resetModifier(KeyEvent.KEYCODE_ALT_LEFT);
        resetModifier(KeyEvent.KEYCODE_ALT_RIGHT);
        resetModifier(KeyEvent.KEYCODE_CTRL_LEFT);
        resetModifier(KeyEvent.KEYCODE_CTRL_RIGHT);
        resetModifier(KeyEvent.KEYCODE_CAPS_LOCK);
        syncStickyKeys();
    }

    /**
     * When the old second layout is on screen, the new one replaces it at once; otherwise it is
     * only stored for a later mode switch. A null argument while active leaves the old layout
     * shown, since switchKeyboard ignores null.
     */
    public void setSecondKeyboard(CustomKeyboard secondKbd) {
        boolean secondActiveNow = ((secondKeyboard != null) && (secondKeyboard == currentKeyboard));
        secondKeyboard = secondKbd;
        if (secondActiveNow)
            switchKeyboard(secondKeyboard);
    }

    /**
     * Follows the same rule as setSecondKeyboard, for the third layout.
     */
    public void setThirdKeyboard(CustomKeyboard thirdKbd) {
        boolean thirdActiveNow = ((thirdKeyboard != null) && (thirdKeyboard == currentKeyboard));
        thirdKeyboard = thirdKbd;
        if (thirdActiveNow)
            switchKeyboard(thirdKeyboard);
    }
	
	// Implementation of KeyboardView.OnKeyboardActionListener
	public void onKey(int primaryCode, int[] keyCodes)
	{
		KeyEvent event = null;
		
        if (primaryCode == KeyEvent.KEYCODE_SHIFT_LEFT
                || primaryCode == KeyEvent.KEYCODE_SHIFT_RIGHT
                || primaryCode == KeyEvent.KEYCODE_ALT_LEFT ||
                primaryCode == KeyEvent.KEYCODE_ALT_RIGHT ||
                primaryCode == KeyEvent.KEYCODE_CTRL_LEFT ||
                primaryCode == KeyEvent.KEYCODE_CTRL_RIGHT) {

			// A key-down goes out on 0 to non-zero and a key-up on non-zero to 0, while the 1 to 2
			// step sends nothing; three taps therefore yield down, nothing, up.
			int oldState = getModifierState(primaryCode);
			cycleModifierState(primaryCode);
			int newState = getModifierState(primaryCode);
			if ( (oldState == 0) && (newState != 0) )
			{
				event = createKeyEvent(KeyEvent.ACTION_DOWN,primaryCode);
			}
			else if ( (oldState != 0) && (newState == 0) )
			{
				event = createKeyEvent(KeyEvent.ACTION_UP,primaryCode);
			}
		}
		else if (primaryCode == 2000)	// base keyboard mode
		{
			switchKeyboard(baseKeyboard);
		}
		else if (primaryCode == 2001)	// second keyboard mode
		{
			switchKeyboard(secondKeyboard);
		}
		else if (primaryCode == 2002)	// third keyboard mode
		{
			switchKeyboard(thirdKeyboard);
		}
		else if (primaryCode > 0)
		{
        	// The flag is flipped before the event is built so that labels already show the new
        	// Caps Lock state; onRelease sends the matching key-up.
        	if (primaryCode == KeyEvent.KEYCODE_CAPS_LOCK)
			{
				capsLockOn = !capsLockOn;
                updateKeyboardView();
            }
            // Built with action 0, which is ACTION_DOWN, and no meta state, unlike events from
            // createKeyEvent.
            event = new KeyEvent(0,primaryCode);
		}
		
		if (event != null)
			activity.dispatchKeyEvent(event);
	}
	
	public void onPress(int primaryCode)
	{
	}
	
	public void onRelease(int primaryCode)
	{
		// Modifier and mode keys do all their work in onKey, so their release only resyncs the
		// locked marks.
		switch ( primaryCode )
		{
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT:
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_CTRL_RIGHT:
		case 2000:	// keyboard mode switches
		case 2001:
		case 2002:
			break;
		// Lock keys get their key-up but do not consume one-shot modifiers.
		case KeyEvent.KEYCODE_CAPS_LOCK:
        case KeyEvent.KEYCODE_NUM_LOCK:
        case KeyEvent.KEYCODE_SCROLL_LOCK: {
            KeyEvent event = createKeyEvent(KeyEvent.ACTION_UP, primaryCode);
            activity.dispatchKeyEvent(event);
            break;
        }
        default:
            // Non-positive codes return before syncStickyKeys runs.
            if (primaryCode > 0) {
                // The key-up is sent before the one-shot modifiers are released, so the receiver
                // sees the ordinary key end while they are still down.
                KeyEvent event = createKeyEvent(KeyEvent.ACTION_UP, primaryCode);
                activity.dispatchKeyEvent(event);
                releaseSticky(KeyEvent.KEYCODE_SHIFT_LEFT);
                releaseSticky(KeyEvent.KEYCODE_SHIFT_RIGHT);
                releaseSticky(KeyEvent.KEYCODE_ALT_LEFT);
                releaseSticky(KeyEvent.KEYCODE_ALT_RIGHT);
                releaseSticky(KeyEvent.KEYCODE_CTRL_LEFT);
                releaseSticky(KeyEvent.KEYCODE_CTRL_RIGHT);
            }
            else
                return;
            break;
		}
		
		// Runs after each handled release so that the lock marks match any states changed above.
		syncStickyKeys();
	}
	
	public void onText(CharSequence text)
	{
	}
	
	public void swipeDown()
	{
	}
	
	public void swipeLeft()
	{
	}
	
	public void swipeRight()
	{
	}
	
	public void swipeUp()
	{
	}
}
