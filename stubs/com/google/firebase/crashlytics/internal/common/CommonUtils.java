/*
 * Stand-in for Crashlytics' internal CommonUtils: only the root check the app calls.
 */
package com.google.firebase.crashlytics.internal.common;

import java.io.File;

public class CommonUtils {

    /** A device is taken as rooted when an su binary stands in one of the usual places. */
    public static boolean isRooted() {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
