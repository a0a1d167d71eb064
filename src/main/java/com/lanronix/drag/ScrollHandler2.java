/*
 * Handler that, on any message, scrolls the owner's parentView to the positions of the owner's
 * current ScrollThread, keeping an axis at its present offset when that axis has no EasedScroll.
 */
package com.lanronix.drag;

import android.os.Handler;
import android.os.Message;

class ScrollHandler2 extends Handler {
    final TouchMouse owner;
    
    ScrollHandler2(TouchMouse owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        synchronized(owner) {
            if(owner.scroller != null && owner.parentView != null) {
                // Holding the scroller's lock keeps startScroll from replacing xScroller or
                // yScroller between the null check and getPosition.
                synchronized(owner.scroller) {    
                    owner.parentView.scrollTo(
                            owner.scroller.xScroller == null ? owner.parentView.getScrollX() : owner.scroller.xScroller.getPosition(),
                            owner.scroller.yScroller == null ? owner.parentView.getScrollY() : owner.scroller.yScroller.getPosition());
                }
            }
        }
    }
    
}
