/*
 * Logging sink that accepts message ids, formatted ids, files, text and errors, with flush, level,
 * progress and an enabled check.
 */
package com.lanronix.protocol;

import java.io.File;

public interface Logger {
    void log();
    void logId(int messageId);
    void logFormatted(int messageId, Object... parameters);
    void logFile(File file);
    void logText(CharSequence text);
    void logError(Throwable e);
    void flush();
    void setLevel(int level);
    void setProgress(int progress);
    boolean isEnabled();
}
