/*
 * Ties each device setup to its ReaderType and the extractor and matcher types it allows, and runs
 * a full capture. That capture aborts any pending one, powers on, broadcasts a present-finger
 * prompt, captures with the preferred timeout, then builds a template. The type, match type and
 * algorithm getters are not overridden by any constant, so every bundle extracts with
 * DIGITAL_PERSONA in ANSI_INCITS_378.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.IdemiaReader;
import com.melbevio.xpressentry.broadcast.IntentAction;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.Conversions;
import com.melbevio.xpressentry.util.Tryer;
import com.melbevio.xpressentry.util.Utils;

import java.util.Set;

public enum FingerprintBundle {
   NORLEZO(ReaderType.NORLEZO,   arr(ExtractorType.NORLEZO),   arr(MatcherType.NORLEZO)),
   U_ARE_U(ReaderType.U_ARE_U,   arr(),          arr()),
   MORPHO_SMART(ReaderType.CBM_E3,     arr(ExtractorType.IDEMIA),   arr(MatcherType.IDEMIA));;

   FingerprintBundle(ReaderType readerType, ExtractorType[] extractorTypes, MatcherType[] matcherTypes) {

      this.readerType = readerType;
      // Set.of rejects nulls and repeated elements, so the merged array must list each type once
      // or enum initialization fails.
      this.extractorTypes = Set.of(Conversions.unbuffer(ExtractorType.class, ExtractorType.UNIVERSAL, extractorTypes));
      this.matcherTypes = Set.of(Conversions.unbuffer(MatcherType.class, MatcherType.UNIVERSAL, matcherTypes));
   }

   public final ReaderType readerType;
   public final Set<ExtractorType> extractorTypes;
   public final Set<MatcherType> matcherTypes;

   public ExtractorType getExtractorType() {
      return ExtractorType.DIGITAL_PERSONA;
   }

   public MatcherType getMatcherType() {
      return MatcherType.DIGITAL_PERSONA;
   }

   public Matcher.MatchType getMatchType() {
      return Matcher.MatchType.ONE_TO_ONE;
   }

   public Algorithm getAlgorithm() {
      return  Algorithm.ANSI_INCITS_378;
   }

   public final CaptureAndExtractResult powerCaptureAndExtract()
      throws AbortedException, Throwable
   {
      Utils.logD(FingerprintBundle.class,"powerCaptureAndExtract");
      try {
         // getReader stays null until ReaderType.create has run for this type, so create must come
         // first.
         Reader reader = readerType.getReader();
         if(reader.isInitialized()) Tryer.tryCatch(reader::abortCapture);
         reader.powerOn();
         XPressEntry.broadcast(IntentAction.FINGERPRINT_PRESENT_FINGER.toIntent());

         // Falls back to 10000 when the preference is unset; the value is passed to capture
         // unchanged.
         int timeout = XPressEntry.prefs().getInt("fingerprint_timeout",10000);

         Algorithm algorithm = getAlgorithm();
         Image capture; byte[] template;

         // Only the IDEMIA branch sets the request before capturing, since its template arrives
         // with the capture; other types capture first and extract afterwards.
         switch (getExtractorType()){
            case IDEMIA:
               // the Idemia reader produces the template itself during capture
               ((IdemiaReader) reader).templateRequest = algorithm;
               capture = reader.capture(timeout);
               template = ((IdemiaReader) reader).templateResponse;
               break;

            default:
               capture = reader.capture(timeout);
               // The extractor is built on first use, so its construction errors surface here,
               // after the capture has finished.
               template = getExtractorType().getExtractor().extract(algorithm, capture);
         }

         return  new CaptureAndExtractResult(capture, algorithm, template);
      } finally {
         // Runs on success and on failure. It checks the device's configured bundle, not this
         // constant, and powers off only Norlezo readers.
         if( AndroidDeviceType.DEVICE_TYPE.fp.readerType==ReaderType.NORLEZO)Tryer.tryCatch(AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader()::powerOff);
      }
   }

   /**
    * Varargs helper so constants can pass typed arrays inline; arr() yields an empty array.
    */
   @SafeVarargs private static <T> T[] arr(T... o) {return o;}

   /**
    * One capture's outcome: the image, the algorithm used and a template handed out only as a
    * copy.
    */
   public static class CaptureAndExtractResult{
      final public Image image;
      final public Algorithm algorithm;
      final private byte[] template;

      public CaptureAndExtractResult(Image image, Algorithm algorithm, byte[] template) {
         this.image = image;
         this.algorithm = algorithm;
         this.template = template;
      }

      public byte[] cloneTemplate() {
         return template.clone();
      }
   }
}
