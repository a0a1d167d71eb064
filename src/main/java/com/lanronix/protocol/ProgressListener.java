/*
 * Receives begin, end, progress, messages and error codes, and reports cancellation.
 */
package com.lanronix.protocol;

public interface ProgressListener {
    boolean isCancelled();
    void begin();
    void end();
    void setProgress(int progress);
    void showMessage(CharSequence message);
    void reportError(int error);
}
