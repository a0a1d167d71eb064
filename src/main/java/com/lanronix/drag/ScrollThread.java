/*
 * Background thread that animates the owner's scroll offset toward an edge of the content, with
 * one EasedScroll per axis. startScroll records the requested direction for each axis, and when
 * scrollers already exist it restarts an axis toward its new edge. run builds scrollers from the
 * last direction, steps them every 20 ms under this object's lock, and posts an empty message to
 * owner.handler each step so ScrollHandler2 applies the positions on the UI thread. The loop ends
 * on cancel or when every active axis is done, and then the thread clears owner.scroller if it
 * still points here.
 */
package com.lanronix.drag;

import android.os.Message;
import android.view.View;

class ScrollThread extends Thread {
    final TouchMouse owner;
    
    private int lastDx = 0, lastDy = 0;
    /**
     * volatile because cancel is called from the touch handling code while run polls this flag in
     * its own thread.
     */
    private volatile boolean stopped = false;

    /**
     * Per-axis animations, where null means that axis is not scrolled; ScrollHandler2 reads them
     * under this object's lock.
     */
    EasedScroll xScroller = null, yScroller = null;
    
    private final View view;
    
    public ScrollThread(TouchMouse owner, View view) {
        if(view == null) throw new NullPointerException();
        this.owner = owner;
        this.view = view;
    }
    
    private void prepare() {
    }
    
    /**
     * Stop thread during it's next iteration (no more UI messages)
     */
    public void cancel() {
        stopped = true;
    }

    public synchronized void startScroll(int dx, int dy) {
        prepare();
        // Before run has built any scroller, as on the call made ahead of start(), only lastDx and
        // lastDy are stored below for run to use.
        if(xScroller != null || yScroller != null) {
            int scrx = view.getScrollX();
            int scry = view.getScrollY();
            if(dx > 0) {
                // right scrolling
                int targetX = owner.view.getWidth() - view.getWidth();

                // A new EasedScroll is built only when the direction changes to this one, so
                // repeated calls in the same direction keep the running animation instead of
                // restarting its acceleration.
                if (lastDx > 0 || scrx >= targetX) {
                    // if already scrolling right, or already on very right
                } else {
                    // The cursor width is the step, so the acceleration phase covers that many
                    // pixels.
                    xScroller = new EasedScroll(scrx, targetX, owner.cursorRight);
                    xScroller.begin();
                }

            } else if(dx < 0) {
                // left scrolling
                if (lastDx < 0 || scrx <= 0) {
                    // if already scrolling left, or already on very left
                } else {
                    int targetX = 0;
                    xScroller = new EasedScroll(scrx, targetX, owner.cursorLeft);
                    xScroller.begin();
                }
            } else {
                // A dx of 0 drops horizontal scrolling; ScrollHandler2 then keeps the current
                // scrollX.
                xScroller = null;
            }

            if(dy > 0) {
                // down scrolling
                int targetY = owner.view.getHeight() - view.getHeight();
                if (lastDy > 0 || scry >= targetY) {
                    // if already scrolling down, or already at the bottom
                } else {

                    yScroller = new EasedScroll(scry, targetY, owner.cursorBottom);
                    yScroller.begin();
                }
            } else if(dy < 0) {
                // up scrolling
                if(lastDy < 0 || scry <= 0) {
                    // if already scrolling up, or already at the top
                } else {
                    int targetY = 0;
                    yScroller = new EasedScroll(scry, targetY, owner.cursorTop);
                    yScroller.begin();
                }
            } else {
                yScroller = null;
            }
        }
        lastDx = dx;
        lastDy = dy;
    }

    @Override
    public void run() {

        // The direction comes from the preceding startScroll call; with both zero there is nothing
        // to animate.
        if(lastDx == 0 && lastDy == 0) {
            // nothing to scroll
            return;
        }
        prepare();


        int scrx = view.getScrollX();
        int scry = view.getScrollY();

        if(lastDx > 0) {
            // right scrolling
            xScroller = new EasedScroll(scrx, owner.view.getWidth() - view.getWidth(), owner.cursorRight);
        } else if(lastDx < 0) {
            // left scrolling
            xScroller = new EasedScroll(scrx, 0, owner.cursorLeft);
        } else {
            xScroller = null;
        }
        if(lastDy > 0) {
            // down scrolling
            yScroller = new EasedScroll(scry, owner.view.getHeight() - view.getHeight(), owner.cursorBottom);
        } else if(lastDy < 0) {
            // up scrolling
            yScroller = new EasedScroll(scry, 0, owner.cursorTop);
        } else {
            yScroller = null;
        }
        if(xScroller != null) xScroller.begin();
        if(yScroller != null) yScroller.begin();


        for(;;) {
            // only at this position will thread be stopped
            if(stopped) break;

            try {
                // About 50 steps per second; an interrupt only cuts the wait short.
                sleep(20);
            } catch(InterruptedException e) {
            }

            if(stopped) break;

            // Uses the same lock as startScroll, so a scroller is not replaced in the middle of a
            // step. The loop ends only when every non-null axis reports done, and with both axes
            // null it ends at once.
            synchronized(this) {
                boolean finished = true;
                if(xScroller != null)
                    finished &= !xScroller.update();
                if(yScroller != null)
                    finished &= !yScroller.update();
                if(finished)
                    break;
            }

            // The message carries no data; ScrollHandler2 reads the positions itself.
            Message msg = new Message();
            // message will be handled ASAP
            owner.handler.sendMessage(msg);
        }

        // finished
        synchronized(owner) {
            // Compared with this so that a newer ScrollThread already installed by the owner is
            // not cleared.
            if(owner.scroller == this)
                owner.scroller = null;
        }
    }

}
