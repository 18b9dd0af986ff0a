/*
 * Reports this module's version as a fixed string literal.
 */
package net.wellenix.components.android.multiscan.common;

public class Version {
    public static String getVersion() {
        return "1.5.1";
    }
}
