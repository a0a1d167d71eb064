/*
 * Runnable posted by TouchMouse after the long-press timeout; it marks the owner as long-pressed
 * and vibrates for 100 ms.
 */
package com.lanronix.drag;

import android.content.Context;
import android.os.Vibrator;

class VibrateTask implements Runnable {
    final TouchMouse owner;
    // for retrieving the Vibrator service
    final Context context;
    
    VibrateTask(TouchMouse owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() { 
        // Takes the owner's lock, the same lock TouchMouse holds while posting and removing this
        // task.
        synchronized(owner) {
            owner.longPressed = true;
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); 
            vibrator.vibrate(100);
        }
    }
}
