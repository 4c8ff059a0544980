/*
 * Records diagnostics when a thread dies from an uncaught exception. uncaughtException logs the
 * throwable, dumps the current logcat buffer into a timestamped ".log" file in the app's private
 * files directory, clears the buffer, then passes the exception on to the optional parent handler.
 * The static helpers find, count and delete those files by their suffix, so the name format and
 * the suffix must stay in step. resetLogging clears the buffer on its own, without writing a file.
 */
package com.valtavik.tekcarestaff;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * An exception handler that logs debugging information.
 */
public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = LoggingExceptionHandler.class.getSimpleName();
    /**
     * The %s takes the formatted timestamp, giving "logcat.<timestamp>.log"; the ending must match
     * CRASH_LOG_SUFFIX or getAvailableLogs will not find the file.
     */
    private static final String CRASH_LOG_NAME_FORMAT = "logcat.%s.log";
    private static final String CRASH_LOG_SUFFIX = ".log";
    /**
     * The pattern has no colons or spaces, so the text can go straight into a file name. With
     * second precision, two crashes in the same second get the same name.
     */
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
    private final Context context;
    /**
     * May be null (single-argument constructor); then the crash is only written to a file and not
     * forwarded.
     */
    private final Thread.UncaughtExceptionHandler parentHandler;

    public LoggingExceptionHandler(Context context) {
        this(context, null);
    }

    public LoggingExceptionHandler(Context context, Thread.UncaughtExceptionHandler handler) {
        this.context = context;
        this.parentHandler = handler;
    }

    public static void resetLogging() {
        try {
            // waitFor blocks until "logcat -c" exits. A failure to start or wait is ignored, so
            // the buffer may simply stay uncleared.
            Runtime.getRuntime().exec("logcat -c").waitFor();
        } catch (InterruptedException | IOException ex) {
            // don't care
        }
    }

    public static void clearLogs(Context context) {
        File[] logs = getAvailableLogs(context);
        for (File f : logs) {
            // The result of delete is ignored, so a file that cannot be removed stays and keeps
            // hasAvailableLogs true.
            f.delete();
        }
    }

    public static boolean hasAvailableLogs(Context context) {
        File[] logs = getAvailableLogs(context);
        return logs.length > 0;
    }

    public static File[] getAvailableLogs(Context context) {
        return context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Any file in the files directory ending in ".log" counts, not only the ones this
                // class wrote.
                return filename.endsWith(CRASH_LOG_SUFFIX);
            }
        });
    }

    public void uncaughtException(Thread thread, Throwable exception) {
        final String fullName = String.format(CRASH_LOG_NAME_FORMAT, TIMESTAMP_FORMAT.format(System.currentTimeMillis()));
        final File outputFile = new File(context.getFilesDir(), fullName);
        try {
            Log.e(TAG, "Application crash due to: " + exception.getMessage(), exception);
            // "-d" dumps the buffer and exits, and "-f" writes it to the file. waitFor makes sure
            // the dump is finished before resetLogging clears the buffer.
            Runtime.getRuntime().exec("logcat -d -f " + outputFile.getAbsolutePath()).waitFor();
            // Clearing after the dump means the next crash file holds only entries logged after
            // this one.
            resetLogging();
        } catch (InterruptedException | IOException ex) {
            // don't care
        }
        // The parent runs last, so whatever it does with the exception happens after the dump is
        // on disk.
        if (parentHandler != null)
            parentHandler.uncaughtException(thread, exception);
    }
}
