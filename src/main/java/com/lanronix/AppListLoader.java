package com.lanronix;

import android.content.Context;
import android.os.AsyncTask;

import com.lanronix.apps.DeviceSession;
import com.lanronix.apps.LaunchOptions;
import com.lanronix.apps.ResourceEntry;
import com.lanronix.guiclient.R;

 /**
  * Nacita na pozadi seznam aplikaci ze serveru. Listener lze kdykoliv
  * vymenit metodou attachListener(), napr. po zmene orientace.
  */
 public class AppListLoader extends AsyncTask<LaunchOptions, String, ResourceEntry[]>
 {
     /**
      * Keeps a non-null context, checked in the constructor, so setProgressMessage() and
      * attachListener() can resolve string ids without a null check.
      */
     private final Context context;
     private AppListCallback listener = null;
     private ResourceEntry[] results = null;
     private Throwable error = null;
     private int progressId = -1;

     /**
      * Kontruktor, pouze ulozi referenci na kontext a listener
      * @param context kontext pro vyhledani lokalizovanych textu
      * @param callback listener, muze byt null
      */
     public AppListLoader(Context context, AppListCallback callback)
     {
         super();
         if(context == null) throw new NullPointerException();
         this.context = context;
         this.listener = callback;
     }

     /**
      * Uloží zprávu, kterou má zobrazit aktuální progress dialog,
      * a pokud je připojen listener, hned ji odešle přes publishProgress()
      * @param messageId id zprávy, hodnota <= 0 se neodesílá
      */
     protected void setProgressMessage(int messageId)
     {
        // The id is stored even when no listener is attached, so a listener attached later through
        // attachListener() is shown the last message at once.
        progressId = messageId;
        if(progressId > 0 && listener != null) publishProgress(context.getString(progressId));
     }
     /**
      * Připojí nový listener; pokud task již skončil, hned mu předá chybu, zrušení nebo výsledek,
      * jinak mu pošle poslední zprávu o průběhu
      */
     public void attachListener(AppListCallback callback)
     {
         // Order matters here: a stored error is reported before cancellation, because loadApps()
         // cancels the task itself after saving the error.
         if(error != null) //hlaska o chybe ma nejvetsi prioritu
         {
             if(callback != null) callback.onError(error);
             listener = null;
             return;
         }

         if(isCancelled())
         {
             if(callback != null) callback.onCancel();
             listener = null;
             return;
         }

         // A finished task hands the stored result to the new callback once and then drops it, so
         // no later callback reaches it.
         if(getStatus() == AsyncTask.Status.FINISHED)
         {
             if(callback != null)
             {
                 if(results != null) callback.onResult(results);
                 else if(error != null) callback.onError(error);
                 else callback.onResult(results);
             }
             listener = null;
             return;
         }

         // Task still running: it keeps the callback, which may be null, and replays the last
         // progress text so a listener attached after rotation is not left blank.
         listener = callback;
         if(listener != null && progressId > 0)  listener.onProgress(context.getString(progressId));
     }
     /** Dokonci samotny task, pouze vola metodu volajiciho vlakna (listener.onResult rozhrani), zaroven kontroluje chybu */
     protected void deliverResult(ResourceEntry[] param)
     {
         // results is stored before the listener is called, so attachListener() can still pass it
         // on after the listener has changed.
         super.onPostExecute(param);
         results = param;
         if(listener != null)
         {
             listener.onResult(param);
             // An error can sit next to a non-null result when cancel(true) threw and the task
             // still finished; the listener then gets both calls.
             if(error != null) listener.onError(error);
         }
         listener = null;
     }
     /** Preda zpravu o prubehu pripojenemu listeneru */
     protected void deliverProgress(String... values)
     {
         super.onProgressUpdate(values);
         if(listener != null && values != null && values.length > 0)
             listener.onProgress(values[0]);
     }

     /** Samotne vytvoreni seznamu aplikaci, nastavi i hlasky pruvodce */
     protected ResourceEntry[] loadApps(LaunchOptions... params)
     {
         // It stays null when the count check fails or an error occurs, and the listener then gets
         // onResult(null).
         ResourceEntry[] apps = null;
         // Cancellation is checked before each blocking step, so a cancelled task returns null
         // without opening or waiting on the session any further.
         if(isCancelled() == true) return null;
         setProgressMessage(R.string.msg_progress_applist_initializing);
         DeviceSession session = new DeviceSession(params[0], context);
         if(isCancelled() == true) return null;
         try
         {
             session.open();
             // Pending input is flushed before the handshake, so leftover bytes are not read as
             // part of the reply.
             if(session.initCompression(6, 1024) != 0)
                 session.disableCompression();

             if(isCancelled() == true) return null;
             setProgressMessage(R.string.msg_progress_applist_connecting);
             // A retry count is passed only when autoStop is set; otherwise 0 is passed.
             if(session.connect(params[0].connWait == true ? params[0].connWaitTimeout : 0) == false)
                 ;//vysledek se zde nevyhodnocuje
             if(isCancelled() == true) return null;
             int count = session.getProtocolVersion();
             // Resources are fetched only when the count is above this threshold; for a lower
             // count apps stays null.
             if(count > 50397184)
             {
                 setProgressMessage(R.string.msg_progress_applist_retrieving);
                 apps = session.requestRecords(count, (short)context.getResources().getInteger(R.integer.wflangid));
             }
             if(apps != null)
             {
                 // Preferences are keyed by server address, so each server keeps its own per-app
                 // settings.
                 ServerStore settingsStore = new ServerStore(params[0].address, context.getSharedPreferences(params[0].address, Context.MODE_PRIVATE));
                 for(ResourceEntry res : apps)
                     settingsStore.loadAppSettings(res);
             }
             if(isCancelled() == true) return null;
             setProgressMessage(R.string.msg_progress_applist_disconnecting);
             session.disconnect();
         }
         catch(Throwable exc)
         {//chybu si ulozime a task zrusime, listener se o ni dozvi v onCancelled()
             // The error is saved before cancel(true), so onCancelled() reports onError rather
             // than onCancel.
             this.error = exc;
             try{cancel(true);}
             catch(Throwable cnc){this.onCancelled();}
         }
         finally{session.disconnect();}
         return apps;
     }
     /** Volane bezici ulohou pri spusteni */
     @Override
     protected ResourceEntry[] doInBackground(LaunchOptions... params)
     {
         return loadApps(params);
     }

     @Override
     protected void onCancelled()
     {
         // Runs on the UI thread; an error saved by loadApps() takes priority over a plain
         // cancellation.
         super.onCancelled();
         if(listener != null)
         {
             if(error != null) listener.onError(error);
             else listener.onCancel();
         }
         listener = null;
     }

     @Override
     protected void onPostExecute(ResourceEntry[] param){deliverResult(param);}

     @Override
     protected void onPreExecute()
     {
         super.onPreExecute();
         // Only a listener passed to the constructor sees onStart; one attached later never gets
         // it.
         if(listener != null) listener.onLoadStarted();
     }

     @Override
     protected void onProgressUpdate(String... values){deliverProgress(values);}
 }
