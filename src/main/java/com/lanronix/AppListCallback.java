package com.lanronix;

import com.lanronix.apps.ResourceEntry;

/** Rozhrani, ktere je volano v metodach AsyncTasku */
public interface AppListCallback
{
    /**
     * All methods are called on the UI thread from the AsyncTask callbacks.
     */
    void onLoadStarted();
    void onProgress(String text);
    void onError(Throwable e);
    void onResult(ResourceEntry[] results);
    void onCancel();
}
