/*
 * Stand-in for com.google.android.gms.logs.Logger (not served here): c() logs the context that
 * checked in, and nothing else.
 */
package com.google.android.gms.logs;

import android.content.Context;
import android.util.Log;

public class Logger {

    public static void c(Context context) {
        Log.d("Logger", "check-in from " + context.getClass().getName());
    }
}
