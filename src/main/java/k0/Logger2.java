/*
 * Wraps android.util.Log in static methods. Every method without a tag argument writes under TAG,
 * and its many aliases funnel into a few levels: error, warning, info, debug and exception.
 * Methods that take a tag pass the caller's tag straight to Log. Each message goes through
 * String.valueOf first, so a null message is written as the text null.
 */
package k0;

import android.util.Log;

/**
 * The app's logger: writes to the Android log under one tag.
 */
public final class Logger2 {
    private static final String TAG = "Logger2";

    private Logger2() {
    }

    public static void error(String message) {
        // String.valueOf keeps a null message from reaching Log as null.
        Log.e(TAG, String.valueOf(message));
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void e(String message) { error(message); }
    public static void logError(String message) { error(message); }
    public static void warn(String message) { warning(message); }
    public static void logWarn(String message) { warning(message); }
    public static void logWarning(String message) { warning(message); }
    /**
     * logMessage writes at warning level, not at info or debug.
     */
    public static void logMessage(String message) { warning(message); }
    public static void info(String message) { Log.i(TAG, String.valueOf(message)); }
    public static void logInfo(String message) { info(message); }
    public static void log(String message) { Log.d(TAG, String.valueOf(message)); }
    public static void debug(String message) { log(message); }
    public static void logDebug(String message) { log(message); }

    /** Tagged messages: the tag names the part of the app that writes. */
    public static void logInfo(String tag, String message) { Log.i(tag, String.valueOf(message)); }
    /**
     * The caller's tag replaces TAG, so these lines can be filtered by the part of the app that
     * wrote them.
     */
    public static void log(String tag, String message) { Log.d(tag, String.valueOf(message)); }
    public static void debug(String tag, String message) { log(tag, message); }
    public static void logDebug(String tag, String message) { log(tag, message); }
    /**
     * Verbose output exists only in this tagged form.
     */
    public static void verbose(String tag, String message) { Log.v(tag, String.valueOf(message)); }

    /** A failed request or a caught exception, with its stack trace. */
    public static void exception(Throwable error) { Log.e(TAG, String.valueOf(error), error); }
    /**
     * d with a Throwable logs at error level with the stack trace, unlike Log.d.
     */
    public static void d(Throwable error) { exception(error); }
    /**
     * The overload is picked by argument type: log with a String writes at debug level, while log
     * with a Throwable writes at error level with the trace.
     */
    public static void log(Throwable error) { exception(error); }
    public static void error(Throwable error) { exception(error); }
    public static void logError(Throwable error) { exception(error); }
    public static void logException(Throwable error) { exception(error); }
    public static void printException(Throwable error) { exception(error); }
}
