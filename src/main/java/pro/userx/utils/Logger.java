/*
 * Thin wrappers over Android's Log: info and warn use the SessionRecorder tag, while debug,
 * verbose and error take the caller's tag.
 */
package pro.userx.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "SessionRecorder";

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String tag, Throwable e) {
        // The message is the exception's toString, and the full stack trace is logged with it.
        Log.e(tag, String.valueOf(e), e);
    }
}
