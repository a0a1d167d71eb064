/*
 * An error dialog whose retry action reopens dialog 1 once the activity has seen a login error,
 * and otherwise starts loading again.
 */
package com.lanronix;

import android.content.Context;

class ErrorRetryDialog extends ErrorDialog {

	final OneServerActivity activity;

	ErrorRetryDialog(OneServerActivity activity, Context context,
			int errorCode, Throwable exception,
			DialogResult closeResult, boolean isRetryable) 
	{
		super(context, errorCode, exception, closeResult, isRetryable);
		this.activity = activity;
	}
		
	@Override
	public void onRetry() {
		if(activity.seenLoginError) {
			activity.showDialog(1);
		} else {
			activity.startLoading();			
		}
	}}
