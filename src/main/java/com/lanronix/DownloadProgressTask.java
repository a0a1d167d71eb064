/*
 * Reports a download through the Logger callbacks: log opens a progress dialog, logText, setLevel
 * and setProgress update it, and flush or finish removes it. The dialog is owned by the host
 * activity under dialogId and built by createDialog; a second id, pdfDialogId, offers help when no
 * PDF viewer is found. Progress, maximum and message are kept in fields, so a rebuilt dialog can
 * be refilled by updateDialog. While the activity is detached, a pending show, a downloaded file
 * and an error are stored, then replayed by attachActivity. The done flag, read through isEnabled,
 * turns true on user cancel or finish and is reset by flush.
 */
package com.lanronix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lanronix.guiclient.R;
import com.lanronix.protocol.Logger;

import java.io.File;

/**
 * Progress bar for download task.
 *
 */
public class DownloadProgressTask implements DialogInterface.OnCancelListener, Logger {

  Activity activity;
  private ProgressDialog progressDialog;
  private int progress;
  /**
   * A value of zero or less means the total size is unknown and the bar is indeterminate.
   */
  private int maxProgress;
  /**
   * Kept so flush can cancel a show still queued on the UI thread and attachActivity can retarget
   * it.
   */
  private ShowDownloadDialogRunnable loader = null;
  private boolean done = false;
  /**
   * True from log until flush, so a reattached activity knows the dialog should be showing.
   */
  private boolean pendingShow = false;
  private final int dialogId;
  private final int pdfDialogId;
  private CharSequence message = " ";
  private File pendingFile = null;
  private Throwable pendingError = null;

  public DownloadProgressTask(Activity activity, int dialogId, int pdfDialogId) {
    if (activity==null) throw new NullPointerException();
    this.activity = activity;
    this.dialogId = dialogId;
    this.pdfDialogId = pdfDialogId;
  }

  private void showDownloadDialog() {
    loader = new ShowDownloadDialogRunnable(activity, dialogId);
    activity.runOnUiThread(loader);
  }

  @Override
  public void log() {
    progress = 0;
    // -1 starts the bar indeterminate until setLevel supplies a positive total.
    maxProgress = -1;
    pendingShow = true;
    if (activity != null) showDownloadDialog();
  }

  @Override
  public void logId(int stringResourceId) {
    if (activity != null) logText(activity.getString(stringResourceId));
  }

  @Override
  public void logFormatted(int formatResourceId, Object... args) {
    if (activity != null) {
      // Only these two formats carry unit arguments; an Integer equal to one of the unit resource
      // ids is replaced by its localized text before formatting.
      if (formatResourceId==R.string.msg_progress_downloading_indeterminate ||
          formatResourceId==R.string.msg_progress_downloading_with_total) {
        for (int i = args.length-1; i>=0; i--) {
          if (args[i] instanceof Integer) {
            switch ((Integer)args[i]) {
            case R.string.label_unit_byte:case R.string.label_unit_kbyte:
            case R.string.label_unit_mbyte:case R.string.label_unit_gbyte:
              args[i] = activity.getString(((Integer)args[i]).intValue());
              break;
            }
          }
        }
      }
      logText(activity.getString(formatResourceId, args));
    }
  }

  public synchronized void attachActivity(Activity activity) {
    this.activity = activity;
    // The queued runnable is retargeted first, so it never shows the dialog on the old activity.
    if (loader != null) loader.attachActivity(activity);
    if (activity!=null) {
      if (pendingShow) {
        showDownloadDialog();
      } else {
        // No show pending means the download ended while detached, so any leftover dialog is
        // removed.
        flush();
      }
      if (pendingFile!=null) {
        // A stored file takes precedence; a stored error is replayed only when there is no file.
        logFile(pendingFile);
      } else if (pendingError!=null) logError(pendingError);
    }
  }

  public void updateDialog(Dialog dialog) {
    if (dialog instanceof ProgressDialog) {
      final ProgressDialog pd = (ProgressDialog)dialog;
      // Mirrors setLevel: a max of zero or less gives an indeterminate bar.
      if (maxProgress<=0) {
        pd.setIndeterminate(true);
      } else {
        pd.setIndeterminate(false);
        pd.setMax(maxProgress);
      }
      pd.setProgress(progress);
      pd.setMessage(message);
    }
  }

  @Override
  public void logFile(File file) {
    if (activity != null) {
      pendingFile = null;
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is opened as a PDF; when no app handles the view intent, the no-viewer dialog
        // is shown instead.
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        if (activity instanceof DialogHost) {
          ((DialogHost)activity).showDialog2(pdfDialogId);
        } else {
          activity.showDialog(pdfDialogId);
        }
      }
    } else {
      // Kept until attachActivity calls this again with an activity present.
      pendingFile = file;
    }
  }

  @Override
  public void logText(CharSequence message) {
    this.message = message;
    // The message is stored even with no dialog, so createDialog and updateDialog can apply it
    // later.
    if (progressDialog != null) progressDialog.setMessage(message);
  }

  @Override
  public void logError(Throwable errorText) {
    // Only Main can show errors; with any other or no activity the error is kept for
    // attachActivity.
    if (activity instanceof Main) {
      pendingError = null;
      ((Main)activity).showError(errorText);
    } else {
      pendingError = errorText;
    }
  }

  @Override
  public void flush() {
    pendingShow = false;
    // Cancelling the loader stops a runOnUiThread show that has not yet run from reopening the
    // dialog.
    if (loader != null) loader.cancel(); //prevent a pending show of the dialog
    synchronized (this) {
      if (activity != null) {
        try {
        if (activity instanceof DialogHost) {
          ((DialogHost)activity).removeDialog2(dialogId);
        } else {
          // Removing an id that was never shown throws IllegalArgumentException, which is ignored
          // below.
          activity.removeDialog(dialogId);
        }
        } catch (IllegalArgumentException e) {
        }
      }
      progressDialog = null;
    }
    done = false; //for new task
  }

  @Override
  public void setLevel(int max) {
    // Indeterminate mode switches only when the sign crosses: from -1 to 500 turns the bar
    // determinate with max 500, while 500 to 800 only changes the max.
    if (maxProgress != max) {
      if (progressDialog != null) {
        if (maxProgress > 0) {
          if (max <= 0) progressDialog.setIndeterminate(true);
        } else if (max > 0) {
          progressDialog.setIndeterminate(false);
        }
        progressDialog.setMax(max);
      }
      maxProgress = max;
    }
  }

  @Override
  public void setProgress(int progress) {
    this.progress = progress;
    if (progressDialog!=null) {
      progressDialog.setProgress(progress);
    }
  }

  @Override
  public boolean isEnabled() {
    // Reports done, true after cancel or finish and false again after flush.
    return done;
  }

  public Dialog createDialog(int id) {
    Dialog dialog = null;
    if (id == dialogId) {
      // The built dialog is kept so the progress setters can update it directly.
      progressDialog = new DownloadProgressDialog(this, activity);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setTitle(R.string.msg_progress_downloading_title);
      progressDialog.setMessage(" ");
      progressDialog.setCancelable(true);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setOnCancelListener(this);
      progressDialog.setButton(activity.getResources().getString(android.R.string.cancel),
          new DownloadCancelClickListener(this));
      dialog = progressDialog;
    } else if (id == pdfDialogId) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.msg_no_pdf_title);
      builder.setMessage(R.string.msg_no_pdf_message);
      builder.setPositiveButton(activity.getString(R.string.button_yes), new NoPdfReaderClickListener(this));
      builder.setNegativeButton(activity.getString(R.string.button_no), null);
      dialog = builder.create();
    }
    return dialog;
  }
  public void finish() {
    flush();
    // Set after flush, because flush clears done.
    done = true;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Marks the task done so the download side can notice the cancel through isEnabled.
    done = true;
  }
}
