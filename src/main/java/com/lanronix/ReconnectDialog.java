/*
 * Shows reconnection progress as a horizontal progress dialog driven by protocol Callback events.
 * The first onProgress adopts a request token and posts a ShowDialogTask, each onError updates the
 * retry count, and onResult dismisses the dialog when the same token completes. Dialog work is
 * posted with runOnUiThread, and the callbacks first wait briefly for an activity attached through
 * setActivity. Cancelling the dialog, a finishing or missing activity, or using up the retries
 * sets the cancelled flag that isDone reports.
 */
package com.lanronix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanronix.guiclient.R;
import com.lanronix.protocol.Callback;

public class ReconnectDialog implements DialogInterface.OnCancelListener, Callback {

	Activity activity;
	ProgressDialog progressDialog;
	int dialogId;
	/**
	 * Token of the request being tracked; null while idle, and cleared again by onResult.
	 */
	private Object requestToken = null;
	private ShowDialogTask showTask = null;
	private boolean cancelled = false;
	/**
	 * Retry budget and retries used; their difference is the count shown in the message.
	 */
	int maxProgress, progress;

	public ReconnectDialog(Activity activity, int dialogId) {
		if (activity == null) throw new NullPointerException();
		this.activity = activity;
		this.dialogId = dialogId;

	}
	
	/**
	 * Wait for activity to be set.  MUST call notifyAll after changing activity
	 */
	private synchronized void waitForActivity() {
		// Waits at most 7 seconds, once; callers still check activity for null afterwards.
		if (this.activity==null) {
			try {
				this.wait(7000);
			} catch (InterruptedException e) {
			}
		}
	}
	
	public synchronized void setActivity(Activity activity) {
		this.activity = activity;
		if (this.showTask!=null) {
			this.showTask.setActivity(activity);
		}
		// Waiters are woken only for a non-null activity; clearing the activity leaves them to
		// their timeout.
		if (activity!=null) this.notifyAll();
	}
	
	public void refreshDialog(Dialog dialog) {
		if (dialog instanceof ProgressDialog) {
			// Clamped at zero so the plural text never shows a negative count.
			int remaining = this.maxProgress - this.progress;
			if (remaining < 0) remaining = 0;
			ProgressDialog pd = (ProgressDialog)dialog;
			// Change number of retries remaining text:
			pd.setMessage(
					this.activity.getResources().
						getQuantityString(R.plurals.gtmsg_reconnect_atmp,
								remaining, remaining)
					);
			pd.setProgress(this.progress);
		}
	}
	
	@Override
	public void onResult(Object requestToken) {
		if (requestToken==null) throw new NullPointerException();
		// Results for any other token are ignored; the comparison is by identity, not equals.
		if (requestToken==this.requestToken) {
			
			// Cancelling the pending show task keeps it from showing the dialog after this
			// dismissal.
			if (this.showTask!=null) this.showTask.cancel();
			waitForActivity();
			if (this.activity!=null) {
				try {
					if (this.activity instanceof DialogHost) {
						((DialogHost)this.activity).dismissDialog2(dialogId);
					} else {
						this.activity.dismissDialog(dialogId);
					}
				} catch (IllegalArgumentException ex) {
				}
			}
			// Clearing the token and the flag lets the next onProgress start a fresh dialog.
			this.requestToken = null;
			this.cancelled = false;
		}

	}

	@Override
	public void onProgress(Object requestToken, int progressMax) {
		waitForActivity();
		if (this.activity==null || this.activity.isFinishing()) {
			this.cancelled = true;
			return;
		}

		if (requestToken==null) throw new NullPointerException();
		// Only the first progress call while idle starts tracking; later calls while a token is
		// set are ignored.
		if (this.requestToken==null) {
			this.requestToken = requestToken;
			this.maxProgress = progressMax;
			this.progress = 0;
			
			this.showTask = new ShowDialogTask(this.activity, this.dialogId);
			this.activity.runOnUiThread(this.showTask);
		}
	}

	@Override
	public boolean isDone() {
		// Once cancelled, the flag is returned without waiting for an activity.
		if (!this.cancelled) {
			waitForActivity();
			if (this.activity==null || this.activity.isFinishing()) {
				this.cancelled = true;
			}
		}
		return this.cancelled;
	}
	
	public Dialog createDialog() {
		this.progressDialog = new ProgressDialog(this.activity);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setTitle(R.string.gtmsg_try_reconnect);
		this.progressDialog.setMessage(
				this.activity.getResources().
					getQuantityString(R.plurals.gtmsg_reconnect_atmp,
							this.maxProgress - this.progress,
							this.maxProgress - this.progress)
				);
		this.progressDialog.setCancelable(true);
		this.progressDialog.setCanceledOnTouchOutside(false);
		// This object is the cancel listener, so both the Cancel button (via CancelClickListener)
		// and the back key set the cancelled flag.
		this.progressDialog.setOnCancelListener(this);
		this.progressDialog.setButton(this.activity.getResources().getString(android.R.string.cancel), new CancelClickListener(this));
		this.progressDialog.setMax(this.maxProgress);
		this.progressDialog.setProgress(this.progress);
		return this.progressDialog;
	}

	@Override
	public void onError(Object requestToken, int progress) {
		waitForActivity();
		if (this.activity==null || this.activity.isFinishing()) {
			this.cancelled = true;
			return;
		}

		if (requestToken==null) throw new NullPointerException();
		if (requestToken==this.requestToken) {
			this.progress = progress;
			// Using up the budget, for example progress 3 of max 3, marks the loop cancelled and
			// posts a dismissal; smaller values only update the message and bar.
			if (progress >= this.maxProgress) {
				this.cancelled = true;
				this.activity.runOnUiThread(new DismissDialogTask(this));
			}
			else {
				// Updates are posted only after createDialog has built the dialog.
				if (this.progressDialog!=null) this.activity.runOnUiThread(new UpdateProgressTask(this));
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancel reconnect loop
		this.cancelled = true;
		// Only DialogHost activities get the extra dismissDialog2 call here.
		if (this.activity instanceof DialogHost) {
			((DialogHost)this.activity).dismissDialog2(this.dialogId);
		}
	}
	
}
