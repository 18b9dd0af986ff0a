/*
 * Wraps android.util.Log with the tag fixed to MISCCOMMJ, so callers share one tag and isLoggable
 * checks whether that tag is enabled for a given level.
 */
package com.android.internal.misccomm;

import android.util.Log;

public final class misccommLog {
    public static final String LOG_TAG = "MISCCOMMJ";

    static public boolean isLoggable(int logType) {
        return Log.isLoggable(LOG_TAG, logType);
    }

    static public void logd(String logString) {
        Log.d(LOG_TAG, logString);
    }

    static public void logi(String logString) {
        Log.i(LOG_TAG, logString);
    }

    static public void loge(String logString) {
        Log.e(LOG_TAG, logString);
    }

    static public void logw(String logString) {
        Log.w(LOG_TAG, logString);
    }

    static public void logwtf(String logString) {
        Log.wtf(LOG_TAG, logString);
    }
}
