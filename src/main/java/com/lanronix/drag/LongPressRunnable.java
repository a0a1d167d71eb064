/*
 * Runs on the view's handler after the long-press timeout. Under the owner's lock, it marks the
 * press as long, which onTouch reads on release or drag, and vibrates for 100 ms.
 */
package com.lanronix.drag;

import android.content.Context;
import android.os.Vibrator;

class LongPressRunnable implements Runnable
{
	final DraggableView owner;
	private final Context context;	// used to reach the vibrator service
	
	public LongPressRunnable(DraggableView owner, Context context)
	{
		this.owner = owner;
		if (context == null)
			throw new NullPointerException();
		this.context = context;
	}
	
	@Override
	public void run()
	{
		synchronized (owner)
		{
			owner.longPressed = true;
			Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(100);
		}
	}
}
