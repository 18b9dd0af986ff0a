/*
 * Compares templates pairwise on the Idemia device behind the IdemiaReader given at construction,
 * through MD.verifyMatch. matches sends every request down the base class's ONE_TO_ONE path, which
 * calls _match per enrollee. A NoHitException becomes score 0, which filterScores then drops. The
 * comparison given to the base returns prior minus lastScore, i.e. reverse numeric order.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher;

import com.morpho.morphosmart.sdk.CustomInteger;
import com.morpho.morphosmart.sdk.Template;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;
import com.melbevio.xpressentry.biometrics.fingerprint.Idemia;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.HasAlgorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.HasTemplate;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Matcher;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.MatcherBase;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.IdemiaReader;
import com.melbevio.xpressentry.util.Utils;

import java.util.function.IntFunction;
import java.util.stream.Stream;

public class IdemiaMatcher extends MatcherBase<TemplateType> {
  public IdemiaMatcher(IdemiaReader reader) throws Throwable {
    // Example: for lastScore 50 and prior 80 it returns 30, a positive result, so used as a
    // Comparator it puts 80 ahead of 50.
    super(Idemia.ALGORITHM_CONVERTER, Idemia.INITIALIZER, (lastScore, prior) -> prior - lastScore, reader);
  }

  private static Template from(TemplateType templateType, byte[] data) {
    Template ret = new Template();
    ret.setTemplateType(templateType);
    ret.setData(data);
    return ret;
  }

  @Override
  public <T extends HasAlgorithm & HasTemplate> T[] matches(
    Matcher.MatchType matchType, Algorithm algorithm,
    byte[] possiblyEnrolledFingerprint,
    Stream<T> enrollees,
    Class<T> arrayGenerator
  ) throws UnsupportedAlgorithmException, Throwable {
    // A 1:N request is only logged, then served one enrollee at a time.
    if (matchType == Matcher.MatchType.ONE_TO_N)
      logD("1:N Idemia matching is currently unsupported; using 1:1...");
    return super.matches(
      Matcher.MatchType.ONE_TO_ONE,
      algorithm,
      possiblyEnrolledFingerprint,
      enrollees,
      arrayGenerator
    );
  }

  @Override
  protected int _match(TemplateType format, int securityLevel, byte[] possiblyEnrolledFingerprint, byte[] enrollees) throws Throwable {
    // Probe and enrollee each go into their own TemplateList holding one Template typed with
    // format.
    TemplateList templateList1 = new TemplateList();
    TemplateList templateList2 = new TemplateList();
    templateList1.putTemplate(
      from(format, possiblyEnrolledFingerprint)
    );
    templateList2.putTemplate(
      from(format, enrollees)
    );
    CustomInteger score = new CustomInteger();
    long start = System.currentTimeMillis();
    try {
      // securityLevel goes to the device as is, with no mapping to a threshold.
      Idemia.check(Idemia.MD.verifyMatch(
        securityLevel,
        templateList1,
        templateList2,
        score
      ));
    } catch (Idemia.NoHitException e) {
      // A miss becomes score 0 instead of an exception; any other failing status that Idemia.check
      // throws propagates.
      score.setValueOf(0);
    }
    long diff = System.currentTimeMillis() - start;
    logD("match duration: " + diff + "ms");
    logD("score: " + score.getValueOf());
    return score.getValueOf();
  }

  @Override
  protected <T extends HasTemplate> Matches<T> _matchesOneToN(TemplateType format, int securityLevel, byte[] possiblyEnrolledFingerprint, Stream<T> enrollees, IntFunction<T[]> arrayGenerator) {
    throw new RuntimeException("Unsupported");
  }

  @Override
  protected <T> Stream<TAndScore<T>> filterScores(int securityLevel, Stream<TAndScore<T>> scores) {
    // Zero is what _match returns for a no-hit; every non-zero score is kept, whatever the
    // securityLevel.
    return scores.filter(tAndScore -> tAndScore.score != 0);
  }

  private static void logD(Object message) {
    Utils.logD(IdemiaMatcher.class, message);
  }
}
