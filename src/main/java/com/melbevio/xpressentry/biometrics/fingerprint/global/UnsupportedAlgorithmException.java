/*
 * Checked exception whose message names the given Algorithm as unsupported.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

public class UnsupportedAlgorithmException extends Exception {
   public UnsupportedAlgorithmException(Algorithm eq) {
      super("Algorithm " + eq + " is unsupported!");
   }
}
