/*
 * Sends an error message and its throwable to Android's log at error level under one fixed tag.
 */
package unnamed;

import android.util.Log;

/**
 * Log output of the unnamed classes.
 */
public final class Logger {
    private static final String TAG = "unnamed";

    private Logger() {
    }

    public static void log(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
