/*
 * Scrolls the parent view on a background thread while a drag presses against its edge.
 * startScroll records the direction, and once run has built the per-axis EasedScroll animations,
 * it replaces an axis's animation only when that axis's direction turns around. run ticks every 20
 * ms, advances the animations and sends an empty message to the owner's handler, which applies the
 * positions on the handler's thread. The loop ends on requestStop or when no animation's update
 * returns true; the thread then clears owner.scroller under the owner's lock if it is still the
 * current scroller.
 */
package com.lanronix.drag;

import android.os.Message;
import android.view.View;

class ScrollAnimator extends Thread
{
	final DraggableView owner;
	private final View view;	// the view being scrolled
	private int directionX = 0, directionY = 0;
	private volatile boolean stopped = false;
	EasedScroll animX = null, animY = null;	// per-axis scroll animations

	public ScrollAnimator(DraggableView owner, View view)
	{
		super();
		this.owner = owner;
		if (view == null)
			throw new NullPointerException();
		this.view = view;
	}
	
	private void prepare()
	{
	}
	
	public void requestStop()
	{
		stopped = true;
	}
	
	public synchronized void startScroll(int horizontal, int vertical)
	{
		prepare();
		// Before run has built any animation both are null, so only the direction is stored.
		if (animX != null || animY != null)
		{	// redirect existing animation without interruption
			int duration = Math.min(owner.contentWidth, owner.contentHeight);
			if (horizontal > 0)
			{
				// A fresh animation is built only when the direction turns or starts; the same
				// direction keeps the running one, and a zero direction drops that axis.
				if (directionX <= 0)
				{
					// A positive direction animates toward the far limit. Example:
					// contentRect.right 40, view width 300, maxX 500 and contentRect.left 0 give
					// min(0, -260) + 500 + 0 = 240. A negative direction animates toward zero.
					animX = new EasedScroll(view.getScrollX(), 
						Math.min(0, owner.contentRect.right - view.getWidth()) + owner.maxX + owner.contentRect.left, duration);
					animX.begin();
				}
			}
			else if (horizontal < 0)
			{
				if  (directionX >= 0)
				{
					animX = new EasedScroll(view.getScrollX(), 0, duration);
					animX.begin();
				}
			}
			else
				animX = null;
			if (vertical > 0)
			{
				if (directionY <= 0)
				{
					animY = new EasedScroll(view.getScrollY(), 
						Math.min(0, owner.contentRect.bottom - view.getHeight()) + owner.maxY + owner.contentRect.top, duration);
					animY.begin();
				}
			}
			else if (vertical < 0)
			{
				if  (directionY >= 0)
				{
					animY = new EasedScroll(view.getScrollY(), 0, duration);
					animY.begin();
				}
			}
			else
				animY = null;
		}
		directionX = horizontal;
		directionY = vertical;
	}
	
	@Override
	public void run()
	{
		if (directionX == 0 && directionY == 0)
			return;
		boolean finished = false;
		prepare();
		
		// The smaller content dimension is passed to EasedScroll as its duration.
		int duration = Math.min(owner.contentWidth, owner.contentHeight);
		int currentX = view.getScrollX();
		int currentY = view.getScrollY();
		if (directionX > 0)
			animX = new EasedScroll(currentX, Math.min(0, owner.contentRect.right - view.getWidth()) + owner.maxX + owner.contentRect.left, duration);
		else if (directionX < 0)
			animX = new EasedScroll(currentX, 0, duration);
		else
			animX = null;
		if (directionY > 0)
			animY = new EasedScroll(currentY, Math.min(0, owner.contentRect.bottom - view.getHeight()) + owner.maxY + owner.contentRect.top, duration);
		else if (directionY < 0)
			animY = new EasedScroll(currentY, 0, duration);
		else
			animY = null;
		if (animX != null)
			animX.begin();
		if (animY != null)
			animY.begin();
		
    	while (!stopped)
    	{
	        try
	        {
	            Thread.sleep(20L);
	        }
	        catch (InterruptedException ie) {}	// ignore
	        if (stopped) 
	            break;
	        synchronized (this)
	        {	// keep going while any animation is still running
	        	finished = true;
	            if (animX != null && animX.update())
	            	finished = false;
	    		if (animY != null && animY.update())
	    			finished = false;
	    		if (finished)
	    			break;
	        }
	        Message msg = new Message();
	        owner.handler.sendMessage(msg);
    	}
    	
    	synchronized (owner)
    	{
    		if (owner.scroller == this)
    			owner.scroller = null;
    	}
    }
}
