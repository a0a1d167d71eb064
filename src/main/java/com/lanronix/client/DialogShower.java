/*
 * Runnable that shows a MessageDialog later. It keeps the dialog and a Context, and run() calls
 * dialog.show(context).
 */
package com.lanronix.client;

import android.content.Context;

class DialogShower implements Runnable {
	
	final ViewportController engine;
	final MessageDialog dialog;
	final Context context;
	
	DialogShower(ViewportController owner, MessageDialog dialog, Context context) {
            engine = owner;
            this.dialog = dialog;
            this.context = context;
        }
	
	@Override
	public void run() {
            dialog.show(context);
        }

}
