/*
 * Timer task that flips its caret's visibility on each run and asks the host to repaint the
 * caret's highlight.
 */
package com.lanronix.client;

import java.util.TimerTask;

class BlinkTask extends TimerTask {

	private BlinkingCaret owner;
	
	public BlinkTask(BlinkingCaret owner) {
		if(owner == null) throw new NullPointerException();
		this.owner = owner;
	}
	
	@Override
	public boolean cancel() {
		synchronized (this) {
			boolean value = super.cancel();
			// Cleared under the same lock run holds, so once cancel returns no later run touches
			// the caret.
			owner = null;
			return value;			
		}
	}
	
	@Override
	public void run() {
		synchronized(this) {
			if(owner != null) {
				owner.visible = !owner.visible;
				if(owner.host != null)
					owner.host.updateHighlight(owner);
			}				
		}
	}

}
