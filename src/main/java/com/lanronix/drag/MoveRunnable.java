/*
 * Carries a target position to the UI thread and repeats DraggableView.setPosition there with the
 * captured coordinates.
 */
package com.lanronix.drag;

class MoveRunnable implements Runnable
{
	final DraggableView owner;
	final float x, y;
	
	MoveRunnable(DraggableView view, float x, float y)
	{
		this.owner = view;
		this.x = x; this.y = y;
	}
	
	@Override
	public void run()
	{
		owner.setPosition(x, y);
	}
}
