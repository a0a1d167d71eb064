package com.lanronix.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Dispatches the user input and manages the registered widgets
 * and windows.
 */

public class InputDispatcher extends Element
{
    /**
     * Maps each caption to its Widget. The HashMap is not synchronized; only post, nextMessage and
     * the key-state methods are.
     */
    private Map bindings = new HashMap();
    private Queue messages = new LinkedList();
    // Windows key state, containing 0x80 if VK_n is pressed
    // and 0x01 if it is toggled
    private byte[] keyState;
    // thrown by nextMessage when set
    private InputException failure = null;
    // registered windows, destroyed on reset
    private List listeners = new ArrayList();

    public InputDispatcher()
    {
        // One state byte for each of the 256 virtual-key codes.
        keyState = new byte[0x100];
        Arrays.fill(keyState, (byte)0);
    }
    
    private static int mapVirtualKey(InputMessage input)
    {
        int vk = input.index;
        // The extended-key flag is bit 24, 0x01000000. When set, the generic modifier maps to the
        // right-hand key code, otherwise to the left-hand code.
        boolean isExtended = (input.extra & 0x01000000) != 0;
        switch (vk) { // map generic modifiers to their left/right codes
        case 16: vk = isExtended ? 161 : 160; break; // VK_LSHIFT / VK_RSHIFT
        case 17: vk = isExtended ? 163 : 162; break; // VK_LCONTROL / VK_RCONTROL
        case 18: vk = isExtended ? 165 : 164; break; // VK_LMENU / VK_RMENU
        }
        return vk;
    }
    
    /**
     * Creates a new dialog element with the specified properties.
     * 
     * @param index Index of the element.
     * @param anchor Command handler of the element.
     * @param left Position of the top left corner.
     * @param top Position of the top left corner.
     * @param normal Image to display in normal state.
     * @param hover Image to display if the mouse is over the element.
     * @param brush Brush object to paint the background color.
     * @return The newly added widget, or null if there
     *         is already a widget with the specified caption.
     */
    public Widget createWidget(int index, CommandHandler anchor,
         int left, int top, Sprite normal, Sprite hover,
         Cursor cursor, LogBrush brush, String name, String caption)
    {
        Widget widget;
        // check whether a widget with this caption already exists
        if (this.getWidget(caption) != null) {
            widget = null;
        }
        else {
            widget = new Widget(index, anchor, left, top,
                this, normal, hover, cursor, brush, name, caption);
            bindings.put(caption, widget);
        }
        return widget;
    }

    /**
     * Fetches a widget registered under the specified map key.
     * 
     * @param name Name of the widget to find.
     * @return The {@code Widget} object with the specified name, or
     *         null if there is no such widget.
     */
    public Widget getWidget(String name)
    {
        return (Widget)bindings.get(name);
    }

    void addListener(Window2 listener)
    {
        listeners.add(listener);
    }

    /**
     * Adds a message to the local input queue.
     * 
     * @param inputMessage Message object to append.
     */
    public synchronized void post(InputMessage inputMessage)
    {
        messages.add(inputMessage);
        // fire the event
        notify();
    }

    /**
     * Posts a message with code 0x12 to the input queue.
     * 
     * @param forcedExit Value stored in the message's index.
     */
    public void postSystemEvent(int forcedExit)
    {
        InputMessage si = new InputMessage(0x12);
        si.index = forcedExit;
        post(si);
    }

    void removeListener(Window2 listener)
    {
        listeners.remove(listener);
    }

    /**
     * Removes the specified widget from the dispatcher. A widget with
     * open windows cannot be removed.
     * 
     * @param caption Name of the widget to remove.
     * @return True if the removal is OK, or false if there is no such
     *         widget or there are windows that listen for it.
     */
    public boolean removeWidget(String caption)
    {
        boolean canBeRemoved;
        Widget widget = (Widget)bindings.get(caption);
        if (widget == null || widget.hasListeners()) {
            canBeRemoved = false;
        }
        else {
            bindings.remove(caption);
            canBeRemoved = true;
        }
        return canBeRemoved;
    }

    /**
     * Copies the current key state to the specified array.
     * For any pressed key, the bit value 0x80 is set.
     * See {@link #getKeyState(int)} for more information.
     * 
     * @param dst A byte array that will receive the state
     *         of the keys, indexed by virtual-key code.
     * @return True if the key state was copied completely, or false
     *         if the input array was too short or null.
     * @see #nextMessage()
     */
    public synchronized boolean copyKeyState(byte[] dst)
    {
        if (dst == null) {
            return false;
        }
        // A short destination receives the prefix that fits, but the method still returns false.
        if (dst.length < keyState.length) {
            System.arraycopy(keyState, 0, dst, 0, dst.length);
            return false;
        }
        System.arraycopy(keyState, 0, dst, 0, keyState.length);
        return true;
    }
    
    /**
     * Returns state of the specified key on the keyboard. The result
     * depends on whether the key is up or down as well as whether the
     * key was toggled. Key states are set by {@link #nextMessage()}.
     * 
     * @param virtualKey
     *            Specifies a virtual-key code for the key whose state
     *            is to be fetched.
     * @return State of the specified keyboard key. If the high-order
     *         bit is 1, the key is down, i.e. the result is negative
     *         number; otherwise, it is up.  If the low-order bit is
     *         1, the key is toggled.
     */
    public synchronized short getKeyState(int virtualKey)
    {
        if (virtualKey >= 0 && virtualKey < keyState.length) {
            // bit 0x8000 indicates down state, 0x0001: toggled
            byte bits = keyState[virtualKey];
            // Spreads the byte into a short. For example, 0x81 becomes 0x8001, which is negative;
            // 0x01 becomes 0x0001.
            return (short)((bits | (bits << 8)) & 0x8001);
        }
        return 0;
    }

    /**
     * Destroys the registered windows and removes all widgets of the
     * dispatcher.
     */
    public void reset()
    {
        // Destroy windows and discard event listeners.
        while (!listeners.isEmpty()) {
            Window2 window = (Window2)listeners.get(0);
            if (window != null) {
                window.destroy();
            }
            listeners.remove(window);
        }
        if (!bindings.isEmpty()) {
            // make a copy to avoid ConcurrentModificationException
            Set names = new HashSet();
            names.addAll(bindings.keySet());
            Iterator iter = names.iterator();
            while (iter.hasNext()) {
                String nameRef = (String)iter.next();
                if (nameRef != null) {
                    // Widgets that still have listeners are not removed here; the clear below
                    // drops them anyway.
                    removeWidget(nameRef);
                }
            }
            bindings.clear();
        }
    }

    /**
     * Reads the next input message from the user input queue. The
     * message will be removed from the input queue and hence won't
     * be available for later reads.
     * 
     * @return The oldest input message in the input queue, or null
     *         if the queue is empty.
     * @throws InputException
     *            If a failure has been recorded.
     * @see #copyKeyState(byte[])
     */
    public synchronized InputMessage nextMessage() throws InputException
    {
        // A recorded failure is thrown on every call until it is cleared.
        if (failure != null) {
            throw failure;
        }
        InputMessage next = (InputMessage)messages.poll();
        if (next != null) {
            // Key and mouse state is updated as messages are read, so copyKeyState reflects the
            // messages consumed so far.
            switch (next.code) {
            case 0x0100: //WM_KEYDOWN
            case 0x0104: //WM_SYSKEYDOWN
            {
                int vk = mapVirtualKey(next);
                if (vk >= 0 && vk < keyState.length) {
                    // Sets the pressed bit and keeps the toggle bit.
                    keyState[vk] |= 0x80;
                    switch (vk) {
                    case 0x14: //VK_CAPITAL
                    case 0x90: //VK_NUMLOCK
                    case 0x91: //VK_SCROLL
                        // flip the "toggled" state bit (0x01)
                        keyState[vk] ^= 0x01;
                        break;
                    case 0xA0: //VK_LSHIFT
                    case 0xA1: //VK_RSHIFT
                        keyState[0x10] |= 0x80; // VK_SHIFT: 0x10
                        break;
                    case 0xA2: //VK_LCONTROL
                    case 0xA3: //VK_RCONTROL
                        keyState[0x11] |= 0x80; // VK_CONTROL: 0x11
                        break;
                    case 0xA4: //VK_LMENU
                    case 0xA5: //VK_RMENU
                        keyState[0x12] |= 0x80; // VK_MENU: 0x12
                        break;
                    }
                }
                break;
            }
            case 0x0101: //WM_KEYUP
            case 0x0105: //WM_SYSKEYUP
            {
                int vk = mapVirtualKey(next);
                if (vk >= 0 && vk < keyState.length) {
                    // Clears the pressed bit but keeps the toggle bit.
                    keyState[vk] &= 0x7F;
                    // the generic modifier takes the state of the other side's key
                    switch (vk) {
                    case 0xA0:
                        // When one side is released, the generic modifier takes the other side's
                        // state.
                        keyState[0x10] = keyState[0xA1];
                        break;
                    case 0xA1:
                        keyState[0x10] = keyState[0xA0];
                        break;
                    case 0xA2:
                        keyState[0x11] = keyState[0xA3];
                        break;
                    case 0xA3:
                        keyState[0x11] = keyState[0xA2];
                        break;
                    case 0xA4:
                        keyState[0x12] = keyState[0xA5];
                        break;
                    case 0xA5:
                        keyState[0x12] = keyState[0xA4];
                        break;
                    }
                }
                break;
            }
            case 0x0200: // mouse messages 0x0200 to 0x020E
            case 0x0201:
            case 0x0202:
            case 0x0203:
            case 0x0204:
            case 0x0205:
            case 0x0206:
            case 0x0207:
            case 0x0208:
            case 0x0209:
            case 0x020A:
            case 0x020B:
            case 0x020C:
            case 0x020D:
            case 0x020E:
                // update state of the mouse buttons
                if ((next.index & 0x0001) != 0) keyState[1]|= 0x80;
                else keyState[1]&= 0x7F;
                if ((next.index & 0x0002) != 0) keyState[2]|= 0x80;
                else keyState[2]&= 0x7F;
                if ((next.index & 0x0010) != 0) keyState[4]|= 0x80;
                else keyState[4]&= 0x7F;
                if ((next.index & 0x0020) != 0) keyState[5]|= 0x80;
                else keyState[5]&= 0x7F;
                if ((next.index & 0x0040) != 0) keyState[6]|= 0x80;
                else keyState[6]&= 0x7F;
                break;
            }
        }
        return next;
    }
}
