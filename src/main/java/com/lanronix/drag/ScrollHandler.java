/*
 * Applies ScrollAnimator positions to the parent view on the handler's looper thread. Each message
 * scrolls to the current animation positions and leaves an axis with no animation where it is;
 * messages are ignored once owner.scroller is null.
 */
package com.lanronix.drag;

import android.os.Handler;
import android.os.Message;

class ScrollHandler extends Handler
{
	final DraggableView owner;
	
	ScrollHandler(DraggableView scrollable)
	{
		owner = scrollable;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		synchronized (owner)
		{
			if (owner.scroller == null)
				return;
			
			if (owner.parentView != null)
			{
				synchronized (owner.scroller)
				{
		        	owner.parentView.scrollTo(owner.scroller.animX == null ?
		        		owner.parentView.getScrollX() : owner.scroller.animX.getPosition(),
		        		owner.scroller.animY == null ? owner.parentView.getScrollY() : owner.scroller.animY.getPosition());
				}
			}
		}
	}
}
