/*
 * Posted by ReconnectDialog.onError to refresh the retry-count message and the progress bar of the
 * owner's dialog on the UI thread; it reads the owner's fields when it runs, so it shows the
 * latest values.
 */
package com.lanronix;

import com.lanronix.guiclient.R;

class UpdateProgressTask implements Runnable {
	
	final ReconnectDialog owner;
	
	UpdateProgressTask(ReconnectDialog owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		int remaining = owner.maxProgress - owner.progress;
		owner.progressDialog.setMessage(
				owner.activity.getResources().
					getQuantityString(R.plurals.gtmsg_reconnect_atmp,
							remaining, remaining)
				);
		owner.progressDialog.setProgress(owner.progress);
	}
	
}
