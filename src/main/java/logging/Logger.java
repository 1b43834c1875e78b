/*
 * Every call logs under one tag. The Throwable variants pass their message unformatted and attach
 * the stack trace.
 */
package logging;

import android.util.Log;

/**
 * Thin logging front over android.util.Log. Messages with arguments are formatted with
 * String.format.
 */
public abstract class Logger {
    private static final String TAG = "Notifications";

    private static String format(String message, Object... args) {
        // With no arguments the message passes through untouched, so a literal percent sign needs
        // no escaping. With arguments it must be a valid format string, or String.format throws.
        return args.length == 0 ? message : String.format(message, args);
    }

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void error(Throwable t, String message) {
        Log.e(TAG, message, t);
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void warn(Throwable t, String message) {
        Log.w(TAG, message, t);
    }

    public static void log(Throwable t) {
        Log.i(TAG, String.valueOf(t), t);
    }

    public static void report(Throwable t) {
        Log.e(TAG, "Unexpected failure", t);
    }
}
