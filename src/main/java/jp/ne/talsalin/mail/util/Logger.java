/*
 * Thin wrappers that send messages to Android's log at info, debug or error level, the last with
 * the throwable's stack trace.
 */
package jp.ne.talsalin.mail.util;

import android.util.Log;

public class Logger {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
