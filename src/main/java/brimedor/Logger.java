/*
 * Writes messages to the Android log under one shared, settable tag, prefixing each with the name
 * CallerInfo.getCallerMethodName() returns, followed by "(): ".
 */
package brimedor;

import android.util.Log;

public class Logger {
    /**
     * Every log call reads this tag. It stays "UNKNOWN" until setTag runs, and a change affects
     * all later calls.
     */
    private static String TAG = "UNKNOWN";

    public static void logDebug(String message) {
        Log.d(getTag(), CallerInfo.getCallerMethodName() + "(): " + message);
    }

    public static void logError(String message) {
        Log.e(getTag(), CallerInfo.getCallerMethodName() + "(): " + message);
    }

    /**
     * Appends the exception's class name and message but not its stack trace; a null ex throws
     * NullPointerException.
     */
    public static void logError(String message, Exception ex) {
        Log.e(getTag(), CallerInfo.getCallerMethodName() + "(): " + message + ", " + ex.getClass().getName() + ": " + ex.getMessage());
    }

    public static void logInfo(String message) {
        Log.i(getTag(), CallerInfo.getCallerMethodName() + "(): " + message);
    }

    public static void logWarning(String message) {
        Log.w(getTag(), CallerInfo.getCallerMethodName() + "(): " + message);
    }

    public static void logWarning(String message, Exception ex) {
        Log.w(getTag(), CallerInfo.getCallerMethodName() + "(): " + message + ", " + ex.getClass().getName() + ": " + ex.getMessage());
    }

    public static void setTag(String tag) {
        TAG = tag;
    }

    private static String getTag() {
        return TAG;
    }
}
