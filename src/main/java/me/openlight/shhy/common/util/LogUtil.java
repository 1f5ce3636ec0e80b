/*
 * Each method passes its tag straight to android.util.Log and turns the message into text with
 * String.valueOf, so a null prints as "null"; the throwable forms attach the stack trace.
 */
package me.openlight.shhy.common.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, in the forms the app calls.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }
}
