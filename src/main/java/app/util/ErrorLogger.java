package app.util;

import android.util.Log;

/**
 * Writes what the catch blocks hand over to the Android log.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void logException(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Error error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public static void logMessage(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
