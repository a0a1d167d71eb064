package com.lanronix;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The positive button closes the dialog, records retry, and releases the waiter. When upgradable,
 * it opens the store instead of calling onRetry.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
	final ErrorDialog dialog; 
	RetryClickListener(ErrorDialog owner) {
		dialog = owner;
	}

        @Override
	public void onClick(DialogInterface xdialog, int which) {
		dialog.retry = true;
		Activity pa = dialog.getOwnerActivity();
		if (pa instanceof DialogHost)
			((DialogHost)pa).removeDialog2(dialog.errorCode);
		else if (pa != null)
			pa.removeDialog(dialog.errorCode);
		
		if (dialog.waiter != null) 
			synchronized(dialog.waiter) {
				// The result is false when upgradable, so the waiting side does not reconnect.
				dialog.waiter.setResult(!dialog.upgradable); // result==true means reconnect and continue the operation (dialog.upgradable is a special case when we just asking to open market)
				dialog.waiter.notify();
			}
		
		if (dialog.upgradable)
			dialog.openMarket();
		else
			dialog.onRetry();
	} 
}
