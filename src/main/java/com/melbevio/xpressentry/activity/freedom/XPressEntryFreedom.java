/*
 * Holds string constants that name the stages of a freedom authorization: not checked,
 * authorizing, failed, succeeded and timed out.
 */
package com.melbevio.xpressentry.activity.freedom;

public class XPressEntryFreedom {
    public static String FREEDOM_NOT_CHECKED="not_checked";
    public static String FREEDOM_AUTHORIZING="authorizing";
    public static String FREEDOM_AUTHORIZATION_FAILED ="authorization_failed";
    public static String FREEDOM_AUTHORIZATION_SUCCESS ="authorization_success";
    public static String FREEDOM_AUTHORIZATION_TIMED_OUT = "authorization_timed_out";
}
