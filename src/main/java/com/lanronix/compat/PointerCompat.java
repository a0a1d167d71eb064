/*
 * Answers pointer queries by calling MotionEvent's multi-pointer methods directly: pointer id to
 * index, index to id, and the x and y of the pointer at an index.
 */
package com.lanronix.compat;

import android.view.MotionEvent;

class PointerCompat
	extends KeyboardViewCompat
{
	@Override
	public int getPointerIndex(MotionEvent event, int pointerId)
	{
		return event.findPointerIndex(pointerId);
	}

	/**
	 * Turns a pointer index into a pointer id.
	 */
	@Override
	public int getPointerId(MotionEvent event, int index)
	{
		return event.getPointerId(index);
	}

	@Override
	public float getPointerX(MotionEvent event, int pointerIndex)
	{
		return event.getX(pointerIndex);
	}

	@Override
	public float getPointerY(MotionEvent event, int pointerIndex)
	{
		return event.getY(pointerIndex);
	}
}
