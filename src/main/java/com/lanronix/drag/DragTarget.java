package com.lanronix.drag;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.lanronix.ViewSizeListener;
import com.lanronix.client.Cursor;

/**
 * Base for an item dragged inside a parent view, reporting actions and moves to an optional
 * ScrollListener.
 */
public abstract class DragTarget implements View.OnTouchListener, ViewSizeListener
{
	protected Cursor overlay = null;
	private ScrollListener listener = null;
	protected int minX = 0, minY = 0, maxX = 0, maxY = 0;
	protected ViewGroup parentView = null;
	protected View view = null;
	
	public abstract float getX();
	public abstract float getY();
	public abstract void setPosition(float x, float y);
	
	public abstract void draw(Canvas canvas);
	
	/** Find out which actions of this drag target activated its listener
	 *  @return	Zero if this drag target has no active action, or the bits of the actions it has notified
	 *  		its listener about and not yet ended. */
	public abstract int getFlags();
	
	/** Translates the action bits returned by getFlags into access flags.
	 *  @return	a combination of the access flag bits */
	public int getAccessFlags()
	{
		// Each action bit is mapped to a different access bit, e.g. flags 0x01|0x08 give 0x01|0x02
		// = 0x03; bit 0x04 maps to nothing.
		int mode = 0;
		
		int moving = getFlags();
		if ((moving & 0x01) != 0)
			mode = 0x01;
		if ((moving & 0x02) != 0)
			mode |= 0x10;
		if ((moving & 0x08) != 0)
			mode |= 0x02;
		if ((moving & 0x10) != 0)
			mode |= 0x20;
		if ((moving & 0x20) != 0)
			mode |= 0x40;
		
		return mode;
	}
	
	public abstract Rect getHitRect();
	public abstract Rect getContentRect();
	public abstract void refreshView();
	
	protected void notifyAction(int action)
	{
		// With no listener attached, every notify method does nothing.
		if (listener != null)
			listener.onStartAt(this, action);
	}
	protected void notifyActionEnd(int action)
	{
		if (listener != null)
			listener.onEndAt(this, action);
	}
	protected void notifyDragStarted()
	{
		if (listener != null)
			listener.onStart(this);
	}
	protected void notifyDragEnded()
	{
		if (listener != null)
			listener.onEnd(this);
	}
	protected void notifyStatusChange(boolean enable, int mode)
	{
		if (listener != null)
			listener.onScroll(this, enable, mode);
	}
	public void setView(View view)
	{
		// Invalidate the old view's area, then the new one's, so neither keeps a stale image;
		// assigning the same view does nothing.
		if (this.view != view)
		{
			refreshView();
			this.view = view;
			refreshView();
		}
	}
	public void setParentView(ViewGroup container)
	{
		this.parentView = container;
	}
	public void setListener(ScrollListener listener)
	{
		this.listener = listener;
	}
	public void setOverlay(Cursor overlay)
	{
		this.overlay = overlay;
	}
	/** Set the bounds for where this drag target can be moved within the viewgroup.  If the current position of this
	 * DragTarget is outside the new bounds, it is adjusted accordingly immediately.
	 * @param minX	the minimum x position for the drag target within the view group */
	public void setBounds(int minX, int minY, int maxX, int maxY)
	{
		// Unchanged bounds return early without validating or moving the target.
		boolean updated = minX != this.minX || minY != this.minY || maxX != this.maxX || maxY != this.maxY;
		if (updated)
		{
			// Fields are only written after both checks pass, so a rejected call leaves the old
			// bounds in place.
			if (minX > maxX)
				throw new IllegalArgumentException("min > max");
			if (minY > maxY)
				throw new IllegalArgumentException("min > max");
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
			
			// Clamp the current position into the new bounds, e.g. x 500 with maxX 300 becomes
			// 300.
			float x = getX();
			float y = getY();
			if (x > maxX)
				x = maxX;
			else if (x < minX)
				x = minX;
			if (y > maxY)
				y = maxY;
			else if (y < minY)
				y = minY;
			
			setPosition(x, y);
		}
	}
	public Cursor getOverlay()
	{
		return overlay;
	}
}
