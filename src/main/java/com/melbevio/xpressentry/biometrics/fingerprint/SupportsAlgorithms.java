/*
 * Lets an implementation list the Algorithm values it can handle.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;

public interface SupportsAlgorithms {
    Algorithm[] getSupportedAlgorithms();
}
