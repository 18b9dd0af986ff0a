/*
 * Compares a probe template with candidates in one Algorithm under a MatchType and returns the
 * matches. cls is needed to build a typed array, because generic types are erased.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

import com.melbevio.xpressentry.biometrics.fingerprint.HiddenInitializer;
import com.melbevio.xpressentry.biometrics.fingerprint.SupportsAlgorithms;

import java.util.stream.Stream;

public interface Matcher extends HiddenInitializer, SupportsAlgorithms {
   enum MatchType { ONE_TO_ONE, ONE_TO_N }
   <T extends HasAlgorithm & HasTemplate> T[] matches(MatchType type, Algorithm eq, byte[] probe, Stream<T> candidates, Class<T> cls) throws Throwable;
}
