/*
 * Lets matchers check which Algorithm a candidate's template is in.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

public interface HasAlgorithm {
   Algorithm getAlgorithm();
}
