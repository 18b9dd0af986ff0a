/*
 * Compares ANSI or ISO templates through the shared Bribetra.ANSI_ISO verify calls. matches sends
 * every request, ONE_TO_N included, down the base class's ONE_TO_ONE path, which is expected to
 * call _match per enrollee and use the returned score. matches itself never requests ONE_TO_N from
 * the base, and _matchesOneToN throws if reached.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher;

import com.bribetra.idkit.IDKit;
import com.melbevio.xpressentry.biometrics.fingerprint.Bribetra;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.HasAlgorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.HasTemplate;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Matcher;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.MatcherBase;
import com.melbevio.xpressentry.util.Utils;

import java.util.function.IntFunction;
import java.util.stream.Stream;

/**
 * Matcher for Bribetra ANSI and ISO templates. It only performs 1:1 comparisons.
 */
public class BribetraAnsiIsoMatcher extends BribetraMatcher {
  public BribetraAnsiIsoMatcher() throws Throwable {
    super(Bribetra.ANSI_ISO_ALGORITHM_CONVERTER, Bribetra.ANSI_ISO_INITIALIZER);
  }

  @Override
  public <T extends HasAlgorithm & HasTemplate> T[] matches(Matcher.MatchType matchType, Algorithm algorithm, byte[] possiblyEnrolledFingerprint, Stream<T> enrollees, Class<T> arrayGenerator) throws UnsupportedAlgorithmException, Throwable {
    // A 1:N request is logged rather than rejected, so callers still get results, just computed
    // pair by pair.
    if (matchType == Matcher.MatchType.ONE_TO_N)
      logD("1:N ANSI/ISO matching is unsupported; using 1:1...");
    // The match type is forced to ONE_TO_ONE whatever the caller asked for; the algorithm, probe,
    // enrollees and array class pass through unchanged.
    return super.matches(
      Matcher.MatchType.ONE_TO_ONE,
      algorithm,
      possiblyEnrolledFingerprint,
      enrollees,
      arrayGenerator
    );
  }

  @Override
  protected int _match(IDKit.TemplateFormat format, int securityLevel, byte[] possiblyEnrolledFingerprint, byte[] enrollee) {
    switch (format) {
      case ANSI:
        // ANSI and ISO verification both get the constant 180 as their third argument;
        // securityLevel is not passed to either call.
        return Bribetra.ANSI_ISO.ansiVerifyMatch(
          possiblyEnrolledFingerprint,
          enrollee,
          180
        );
      case ISO:
        return Bribetra.ANSI_ISO.isoVerifyMatch(
          possiblyEnrolledFingerprint,
          enrollee,
          180
        );
      default:
        // ICS or any other format reaching here throws a RuntimeException.
        throw new RuntimeException("Unsupported");
    }
  }

  @Override
  protected <T extends HasTemplate> MatcherBase.Matches<T> _matchesOneToN(
    IDKit.TemplateFormat format,
    int securityLevel,
    byte[] possiblyEnrolledFingerprint,
    Stream<T> enrollees,
    IntFunction<T[]> arrayGenerator
  ) {
    throw new RuntimeException("Unsupported");
  }

  private static void logD(Object message) {
    Utils.logD(BribetraAnsiIsoMatcher.class, message);
  }
}
