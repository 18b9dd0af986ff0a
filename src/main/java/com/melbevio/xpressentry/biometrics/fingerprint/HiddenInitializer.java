/*
 * Declares one query: whether setup has already run.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

public interface HiddenInitializer {
    boolean isInitialized();
}
