/*
 * Runnable that, when run while its TouchMouse's pressState is 1 or 2, switches the state to 7 and
 * reports action 3 as a right click; in any other state it only logs.
 */
package com.lanronix.drag;

import android.util.Log;

class RightClickTask implements Runnable {

    final TouchMouse owner;
    
    RightClickTask(TouchMouse owner) {
        this.owner = owner;
     }
    
    @Override
    public void run() {

        if (owner.pressState == 2 || owner.pressState == 1) {
            Log.i("MOUSE","Pressed for 1 s, you want a right click");
            owner.pressState = 7;
            owner.notifyAction(3);
        } else {
            Log.i("MOUSE","1000 ms timeout in invalid state " + owner.pressState);

        }
    }
}
