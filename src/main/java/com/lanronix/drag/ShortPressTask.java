/*
 * Runnable for the 250 ms point of a press, advancing TouchMouse.pressState: a press still held
 * (1) moves to 2, and a press already released (3) becomes a left click, reported as action 1 and
 * then its end, with the pending right-click task removed.
 */
package com.lanronix.drag;

import android.util.Log;

class ShortPressTask implements Runnable {
    final TouchMouse owner;

    ShortPressTask(TouchMouse owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (owner.pressState) {
        case 1:// may still become a long press
            Log.i("MOUSE","Pressed for 250 ms already, still waiting");
            owner.pressState = 2;
            break;
            // pressed and released before
        case 3:

            Log.i("MOUSE","Pressed, released and 250 ms passed, you want a simple click");

            owner.handler.removeCallbacks(owner.rightClickTask); // right click no longer wanted
            // State 6 is seen by listeners only during notifyAction(1); it is back to 0 before the
            // end is reported.
            owner.pressState = 6;
            owner.notifyAction(1);
            owner.pressState = 0;
            owner.notifyActionEnd(1);
            break;

        default:
            Log.i("MOUSE","250 ms timeout in invalid state " + owner.pressState);
            break;
        }
    }
}
