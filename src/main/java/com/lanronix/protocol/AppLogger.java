/*
 * Appends timestamped entries to one of two log files on external storage, chosen by a level
 * argument, and rotates a file once it reaches 1 MiB. Each public log method gets a writer from
 * openLogWriter, which finds the file and rotates it if needed. It then writes a header through
 * writeHeader, writes the body, and closes the writer. configureLogs has to run first so the file
 * names and rotation patterns are set. All public methods are static synchronized, so writes and
 * renames from different threads run one at a time, and an exception just drops the entry.
 */
package com.lanronix.protocol;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class AppLogger {

	/**
	 * Paths relative to the external storage directory, set only by configureLogs.
	 */
	private static String appLogName;
	private static String gteLogName;
	/**
	 * String.format patterns built by buildLogPattern, each with a %d slot for the backup number.
	 */
	private static String appLogPattern;
	private static String gteLogPattern;

	/**
	 * Rotates only when n and n2 are positive and logFile has reached n2 bytes. Slot n is deleted,
	 * each slot k from n-1 down to 1 moves to k+1, and the live file moves to slot 1. With n = 4
	 * and pattern app.%d.log: app.4.log is deleted, then app.3 moves to 4, app.2 to 3, app.1 to 2,
	 * and app.log to app.1.log. The returned File keeps the live path, so appending starts a new
	 * file.
	 */
	private static File rotateLogFiles(File logFile, final String pattern,
			int n, final long n2) throws IOException {
		if (n > 0 && n2 > 0L && logFile.length() >= n2) {
			final File externalStorageDirectory = Environment
					.getExternalStorageDirectory();
			File init = new File(externalStorageDirectory,
					String.format(pattern, n));
			init.delete();
			while (--n > 0) {
				File file = new File(externalStorageDirectory, String.format(pattern, n));
				final String absolutePath = file.getAbsolutePath();
				file.renameTo(init);
				init = new File(absolutePath);
			}
			final String absolutePath2 = logFile.getAbsolutePath();
			if (logFile.renameTo(init)) {
				logFile = new File(absolutePath2);
				return logFile;
			}
			logFile.createNewFile();
		}
		return logFile;
	}

	private static File getLogFile(final String child) {
		final File externalStorageDirectory = Environment
				.getExternalStorageDirectory();
		final File logFile = new File(externalStorageDirectory, child);
		// Creates any missing parent directories so the FileWriter can open the file.
		logFile.getParentFile().mkdirs();
		return logFile;
	}

	private static PrintWriter openLogWriter(final int n, final int n2)
			throws IOException {
		File logFile;
		// Levels 5 and above go to the GTE log and lower ones to the app log; both keep four
		// backups and rotate at 1048576 bytes.
		if (n >= 5) {
			logFile = getLogFile(AppLogger.gteLogName);
			logFile = rotateLogFiles(logFile, AppLogger.gteLogPattern, 4,
					1048576L);
		} else {
			logFile = getLogFile(AppLogger.appLogName);
			logFile = rotateLogFiles(logFile, AppLogger.appLogPattern, 4,
					1048576L);
		}
		// Opened in append mode, so earlier entries in the current file are kept.
		return new PrintWriter(new FileWriter(logFile, true));
	}

	public static void configureLogs(final int attempt, final int n3,
			final String appLogName, final String gteLogName) {
		// A null name keeps the previous name and its pattern.
		if (appLogName != null) {
			AppLogger.appLogName = appLogName;
			AppLogger.appLogPattern = buildLogPattern(appLogName);
		}
		if (gteLogName != null) {
			AppLogger.gteLogName = gteLogName;
			AppLogger.gteLogPattern = buildLogPattern(gteLogName);
		}
	}

	/**
	 * Writes the header, then s2 on its own line, then the stack trace of t.
	 */
	public static synchronized void logException(final int n, final int n2,
			final String s, final String s2, final Throwable t) {
		try {
			final PrintWriter openLogWriter = openLogWriter(n, n2);
			writeHeader(openLogWriter, n2, s);
			openLogWriter.println(s2);
			t.printStackTrace(openLogWriter);
			openLogWriter.flush();
			openLogWriter.close();
		} catch (Exception ex) {
		}
	}

	public static synchronized void logFormatted(final int n, final int n2,
			final String s, final String format, final Object... args) {
		try {
			final PrintWriter openLogWriter = openLogWriter(n, n2);
			writeHeader(openLogWriter, n2, s);
			openLogWriter.format(format, args);
			openLogWriter.flush();
			openLogWriter.close();
		} catch (Exception ex) {
		}
	}

	public static synchronized void logThrowable(final int n, final int n2,
			final String s, final Throwable t) {
		try {
			final PrintWriter openLogWriter = openLogWriter(n, n2);
			writeHeader(openLogWriter, n2, s);
			t.printStackTrace(openLogWriter);
			openLogWriter.flush();
			openLogWriter.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Bit 0 of n selects the APP or GTE tag and s is the version text. The current time follows as
	 * an ISO date and a 24-hour time, so a line starts with "[APP v2.1|Android] " and then the
	 * timestamp.
	 */
	private static void writeHeader(final PrintWriter printWriter,
			final int n, final String s) {
		if ((n & 0x1) != 0x0) {
			printWriter.printf("[APP v%s", s);
		} else {
			printWriter.printf("[GTE v%s", s);
		}
		printWriter.print("|Android] ");
		printWriter.printf("%1$tF %1$tT ", new Date());
	}

	/**
	 * Inserts .%d before the extension, using the last '.' only when no '/' comes after it.
	 * "logs/app.log" gives "logs/app.%d.log". "logs/app" and "a.b/c" just get ".%d" appended.
	 * ".log" gives ".%d.log" and "app." gives "app.%d.".
	 */
	private static String buildLogPattern(final String s) {
		int lastIndex = s.lastIndexOf(46);
		if (lastIndex >= 0 && s.indexOf(47, lastIndex) >= 0) {
			lastIndex = -1;
		}
		if (lastIndex < 0) {
			return String.valueOf(s) + ".%d";
		}
		if (lastIndex == 0) {
			return ".%d" + s;
		}
		if (lastIndex == s.length() - 1) {
			return String.valueOf(s) + "%d.";
		}
		final StringBuffer sb = new StringBuffer(s);
		sb.insert(lastIndex, ".%d");
		return sb.toString();
	}

	public static synchronized void logMessage(final int n, final int n2,
			final String s, final String x) {
		try {
			final PrintWriter openLogWriter = openLogWriter(n, n2);
			writeHeader(openLogWriter, n2, s);
			openLogWriter.println(x);
			openLogWriter.flush();
			openLogWriter.close();
		} catch (Exception ex) {
		}
	}

}
