package com.norlezo.util;

import android.util.Log;

/**
 * Debug log of the reader's develop menu, tagged with the calling class and method.
 */
public class Logger {
    private static final String TAG = "BioMini";

    public static void start() {
        Log.d(TAG, caller() + " START");
    }

    public static void d(String message) {
        Log.d(TAG, caller() + " " + message);
    }

    private static String caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        StackTraceElement element = trace.length > 2 ? trace[2] : trace[trace.length - 1];
        String cls = element.getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + element.getMethodName();
    }
}
