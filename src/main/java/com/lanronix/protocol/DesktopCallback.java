/*
 * Connects a DesktopSession to the CommandHandler callbacks of the desktop window: painting copies
 * the session's desktop surface image, and accepts posts a system event but never accepts.
 */
package com.lanronix.protocol;

import android.graphics.Canvas;

import com.lanronix.client.CommandHandler;
import com.lanronix.client.InputDispatcher;
import com.lanronix.client.Window2;

class DesktopCallback extends CommandHandler {

    private DesktopSession owner;

    /**
     * Rejects a null owner here so the later callbacks can use it without checks.
     */
    public DesktopCallback(final DesktopSession owner) {
        super();
        if (owner == null) {
            throw new NullPointerException();
        } else {
            this.owner = owner;
        }

    }

    @Override
    public void onPaint(final Window2 window, final Canvas canvas) {
        // Draws the desktop surface image at canvas position 0,0.
        owner.desktopWindow.surface.image.draw(canvas, 0, 0);
    }

    @Override
    public boolean accepts(Window2 window) {
        // Posts system event 0 when both the window and its manager exist, then reports false in
        // every case.
        if (window != null) {
            final InputDispatcher manager = window.getManager();
            if (manager != null) {
                manager.postSystemEvent(0);
            }
        }
        return false;
    }
}
