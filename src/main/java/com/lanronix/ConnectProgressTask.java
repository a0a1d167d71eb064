/*
 * Shows and hides a connect progress dialog for a background protocol task through the
 * ProgressListener callbacks, with the dialog itself owned by the host activity under dialogId.
 * begin and the delayed setProgress post ShowConnectDialogRunnable to the main looper, showMessage
 * pushes text through UpdateConnectMessageRunnable, and end dismisses the dialog. The attached
 * activity may be detached (null) and later reattached via attachActivity, and the task methods
 * wait up to 7 seconds on this object's monitor for it to return. The cancelled flag is set by the
 * user cancelling or by the activity being gone, and is cleared again when the dialog is created
 * or ended.
 */
package com.lanronix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.lanronix.guiclient.R;
import com.lanronix.protocol.ProgressListener;

/**
 * Progress bar for connect/add server task.
 *
 */
public class ConnectProgressTask implements DialogInterface.OnCancelListener, ProgressListener {
   /**
    * Null while detached; attachActivity sets it and wakes any thread blocked in waitForActivity.
    */
   Activity activity;
   CharSequence message = "";
   boolean cancelled=false;
   ProgressDialog progressDialog;
   /**
    * Bound to the main looper so posted show requests always run on the UI thread, whichever
    * thread calls this task.
    */
   private Handler handler = new Handler(Looper.getMainLooper());
   private Runnable showRunnable= new ShowConnectDialogRunnable(this);
   private Runnable updateRunnable = new UpdateConnectMessageRunnable(this);
   int dialogId;

   public ConnectProgressTask(Activity activity, int dialogId) {
     if (activity==null) throw new NullPointerException();
     this.activity = activity;
     this.dialogId = dialogId;
   }

   /**
    * Blocks at most 7000 ms and only while no activity is attached; an interrupt ends the wait
    * early and callers re-check activity for null afterwards.
    */
   final synchronized void waitForActivity() {
     if (activity==null) { //wait until an activity is attached again
       try {
         wait(7000L);
       } catch (InterruptedException e) {};
     }
   }

   @Override
   public void begin() {
     waitForActivity();
     if (activity != null && !activity.isFinishing()) {
       // Already on the UI thread, so the dialog is shown synchronously instead of queued behind
       // other messages.
       if (Thread.currentThread() == handler.getLooper().getThread()) {
         showRunnable.run();
       } else {
         handler.post(showRunnable);
       }
     } else {
       cancelled = true;
     }
   }

   @Override
   public void setProgress(int timeoutMs) {
     // The show is delayed by timeoutMs, so short operations that reach end first never display
     // the dialog, because end removes this pending callback.
     handler.postDelayed(showRunnable, timeoutMs);
   }

   public synchronized void attachActivity(Activity activity) {
     this.activity = activity;
     if (activity != null) {
       // Only a non-null attach wakes waiters; detaching leaves them waiting out the timeout.
       notifyAll();
     }
   }

   public void updateMessage(Dialog dialog) {
     if (dialog instanceof ProgressDialog) ((ProgressDialog)dialog).setMessage(message);
   }

  @Override
  public void showMessage(CharSequence message) {
    this.message = message;
    if (activity != null && !activity.isFinishing()) {
      activity.runOnUiThread(updateRunnable);
    }
  }


   @Override
   public void end() {
     //hide dialog
     handler.removeCallbacks(showRunnable);
     // Holding the monitor keeps a concurrent ShowConnectDialogRunnable from showing the dialog
     // between the wait and the dismiss.
     synchronized (this) {
       waitForActivity();
       if (activity != null) {
         try {
           if (activity instanceof DialogHost) {
             ((DialogHost)activity).dismissDialog2(dialogId);
           } else {
             // Dismissing an id that was never shown throws IllegalArgumentException, which is
             // ignored below.
             activity.dismissDialog(dialogId);
           }
         } catch (IllegalArgumentException e) {
         }
       }
       cancelled = false; //reset cancel state
     }
   }

   @Override
   public void reportError(int errorResourceId) {
     // This waits for an attached activity and skips the message if none is attached.
     waitForActivity();
     Activity a = activity;
     if (a != null) {
       showMessage(a.getString(errorResourceId));
     }
   }

   public Dialog createDialog() {
     progressDialog = new ProgressDialog(activity);
     progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
     progressDialog.setTitle(R.string.msg_connect_title);
     progressDialog.setMessage(message);
     progressDialog.setCancelable(true);
     progressDialog.setCanceledOnTouchOutside(false);
     progressDialog.setOnCancelListener(this);
     // Each newly built dialog starts uncancelled, so a cancel from an earlier dialog does not
     // leak into the next connect.
     cancelled = false; //reset cancel state
     return progressDialog;
   }

   @Override
   public boolean isCancelled() {
     if (!cancelled) {
       waitForActivity();
       // A missing or finishing activity counts as a cancel, letting the background task stop
       // instead of updating a dead screen.
       if (activity == null || activity.isFinishing()) {
         cancelled = true;
       }
     }
     return cancelled;
   }

   @Override
   public void onCancel(DialogInterface dialog) {
     // The identity check ignores cancel events from any dialog other than the one built by
     // createDialog.
     if (dialog==progressDialog) {
       cancelled = true;
       if (activity instanceof DialogHost) {
         ((DialogHost)activity).dismissDialog2(dialogId);
       }
     }
   }
 }
