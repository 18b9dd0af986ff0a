/*
 * Turns a captured Image into template bytes in the requested Algorithm, and declares
 * UnsupportedAlgorithmException for formats it cannot produce.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

import com.melbevio.xpressentry.biometrics.fingerprint.HiddenInitializer;
import com.melbevio.xpressentry.biometrics.fingerprint.SupportsAlgorithms;

public interface Extractor extends HiddenInitializer, SupportsAlgorithms {
   byte[] extract(Algorithm algorithm, Image image) throws UnsupportedAlgorithmException, Throwable;
}
