/*
 * Checked exception with the fixed message "Aborted" and no cause.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

public class AbortedException extends Exception {
   
    public AbortedException() {
        super("Aborted");
    }
}
