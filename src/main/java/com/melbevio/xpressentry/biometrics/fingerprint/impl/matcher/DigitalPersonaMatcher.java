/*
 * Matches DigitalPersona FMDs with the shared ENGINE's Identify call, lower scores ranking first
 * under the natural ordering given to the base. A pair match turns Identify's candidates into 0
 * for a hit or Integer.MAX_VALUE for a miss. The 1:N path imports all enrollees, identifies the
 * probe against one batch at a time, and joins the hits in Identify's order.
 * getRelativeSecurityLevel turns securityLevel into the threshold used by both Identify and
 * filterScores.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher;

import android.util.Log;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Importer;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.melbevio.xpressentry.biometrics.fingerprint.DigitalPersona;
import com.melbevio.xpressentry.biometrics.fingerprint.global.HasTemplate;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.MatcherBase;
import com.melbevio.xpressentry.util.Conversions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntFunction;
import java.util.stream.Stream;

public class DigitalPersonaMatcher extends MatcherBase<DigitalPersona.Format> {
  // Maximum number of FMDs passed to a single Identify call.
  private static final int MAX_BUFFER_SIZE = 203;

  private static final Importer IMPORTER = UareUGlobal.GetImporter();

  /**
   * The same Fmd.Format is given as both the source and the target format of ImportFmd.
   */
  private static Fmd toFmd(Fmd.Format format, byte[] data) throws UareUException {
    return IMPORTER.ImportFmd(data, format, format);
  }

  public DigitalPersonaMatcher() throws Throwable {
    super(DigitalPersona.ALGORITHM_CONVERTER, DigitalPersona.INITIALIZER, Comparator.naturalOrder());
  }

  @Override
  protected int _match(DigitalPersona.Format format, int securityLevel, byte[] possiblyEnrolledFingerprint, byte[] enrollees) throws UareUException {
    Fmd possiblyEnrolledFMD = toFmd(format.fmdFormat, possiblyEnrolledFingerprint);
    Fmd[] enrolleeFMDs = new Fmd[] {
      toFmd(format.fmdFormat, enrollees)
    };
    // One enrollee, up to 2 candidates requested; only whether any candidate comes back is used.
    Engine.Candidate[] ret = DigitalPersona.ENGINE.Identify(
      possiblyEnrolledFMD,
      0,
      enrolleeFMDs,
      getRelativeSecurityLevel(securityLevel),
      2
    );
    // Every threshold is at most Integer.MAX_VALUE / 10, so filterScores drops every miss.
    if (ret.length > 0)
      return 0;
    else
      return Integer.MAX_VALUE;
  }

  /**
   * Returns hit positions within the given batch, in Identify's order; the FmdAndIndex indexes are
   * dropped here.
   */
  private Stream<Integer> getOrderedMatches(Fmd possiblyEnrolledFMD, int securityLevel, Stream<FmdAndIndex> enrolleeFMDs) throws UareUException {
    Fmd[] enrolleeFMDsArray = enrolleeFMDs.sequential()
                                          .map(fmdAndIndex -> fmdAndIndex.fmd)
                                          .toArray(Fmd[]::new);
    if (enrolleeFMDsArray.length == 0)
      return Stream.of();
    // Asking for as many candidates as the batch holds lets every enrollee under the threshold be
    // reported.
    Engine.Candidate[] identifiedCandidates = DigitalPersona.ENGINE.Identify(
      possiblyEnrolledFMD,
      0,
      enrolleeFMDsArray,
      getRelativeSecurityLevel(securityLevel),
      enrolleeFMDsArray.length
    );
    Log.d("FP COMPARE", "FP MATCHES NUM PRINTS:" + identifiedCandidates.length + "/" + enrolleeFMDsArray.length);

    return Arrays.stream(identifiedCandidates)
                 .map(candidate -> candidate.fmd_index);
  }

  @Override
  protected <T extends HasTemplate> Matches<T> _matchesOneToN(
    DigitalPersona.Format format,
    int securityLevel,
    byte[] possiblyEnrolledFingerprint,
    Stream<T> enrollees,
    IntFunction<T[]> arrayGenerator
  ) throws Throwable {
    Fmd possiblyEnrolledFMD = toFmd(format.fmdFormat, possiblyEnrolledFingerprint);
    T[] enrolleesArray = enrollees.toArray(arrayGenerator);

    List<FmdAndIndex> enrolleesOrderedOneShot = new ArrayList<>(MAX_BUFFER_SIZE);
    FmdAndIndex[] enrolledFmds = new FmdAndIndex[enrolleesArray.length];
    {
      for (int i = -1; ++i < enrolledFmds.length;) {
        enrolledFmds[i] = new FmdAndIndex(
          toFmd(format.fmdFormat, enrolleesArray[i].cloneTemplate()),
          i
        );
      }
    }
    FmdAndIndex[][] buffers = Conversions.buffer(
      MAX_BUFFER_SIZE,
      FmdAndIndex.class,
      FmdAndIndex[].class,
      enrolledFmds
    );

    for (int bufferNum = -1; ++bufferNum < buffers.length;) {
      FmdAndIndex[] buffer = buffers[bufferNum];
      Stream<Integer> enrolleesOrdered = getOrderedMatches(
        possiblyEnrolledFMD,
        securityLevel,
        Arrays.stream(buffer)
      );

      // fmd_index is a position within the batch, so buffer[index] recovers the FmdAndIndex whose
      // index points into enrolleesArray.
      enrolleesOrdered.forEach(index -> enrolleesOrderedOneShot.add(buffer[index]));
    }

    // Hits are joined batch by batch, each in Identify's order, and handed over as already
    // ordered.
    return Matches.fromOrdered(
      enrolleesOrderedOneShot.stream()
                             .map(fmdAndIndex -> enrolleesArray[fmdAndIndex.index])
                             .toArray(arrayGenerator)
    );
  }

  @Override
  protected <T> Stream<TAndScore<T>> filterScores(int securityLevel, Stream<TAndScore<T>> scores) {
    int fpScoreThreshold = getRelativeSecurityLevel(securityLevel);
    // Example: securityLevel 4 gives 2147483, so a score of 2000000 is kept and 3000000 dropped.
    return scores.filter(tAndScore -> tAndScore.score <= fpScoreThreshold);
  }
  /**
   * Levels 3 to 10 get literal thresholds that fall at every step, from 10147483 to 2147; 0,
   * negatives and values above 10 fall back to the level 1 value.
   */
  private int getRelativeSecurityLevel(int securityLevelInput){
    switch (securityLevelInput){
      case 1: return Engine.PROBABILITY_ONE/10;
      case 2: return Engine.PROBABILITY_ONE/100;
      case 3: return 10147483;
      case 4: return 2147483;
      case 5: return 1014748;
      case 6: return 214748;
      case 7: return 101474;
      case 8: return 21474;
      case 9: return 10147;
      case 10: return 2147;
      default: return Engine.PROBABILITY_ONE/10;
    }
  }

  /**
   * Keeps each imported FMD with its position in enrolleesArray, so hits from any batch map back
   * to the caller's enrollee.
   */
  private static class FmdAndIndex {
    private final Fmd fmd;
    private final int index;
    private FmdAndIndex(Fmd fmd, int index) {
      this.fmd = fmd;
      this.index = index;
    }
  }
}
