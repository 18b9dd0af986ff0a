/*
 * Maps each matcher implementation to a factory and caches one instance per constant, built on the
 * first getMatcher call. UNIVERSAL lists the matchers FingerprintBundle merges with every bundle's
 * own matcher types.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

import com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher.DigitalPersonaMatcher;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher.IdemiaMatcher;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher.BribetraAnsiIsoMatcher;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher.BribetraIDKitMatcher;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.matcher.NorlezoMatcher;
import com.melbevio.xpressentry.util.functional.NonNullSupplierThrows;

public enum MatcherType {
   DIGITAL_PERSONA(DigitalPersonaMatcher::new),
   BRIBETRA_ANSI_ISO(BribetraAnsiIsoMatcher::new),
   BRIBETRA_IDKIT(BribetraIDKitMatcher::new),
   NORLEZO(ReaderType.usesReader(NorlezoMatcher::new)),
   IDEMIA(ReaderType.usesReader(IdemiaMatcher::new));

   static MatcherType[] UNIVERSAL =  new MatcherType[]{DIGITAL_PERSONA, BRIBETRA_ANSI_ISO, BRIBETRA_IDKIT};

   /**
    * Set once under the constant's lock; volatile so threads reading without the lock see a fully
    * built matcher.
    */
   private final NonNullSupplierThrows<? extends Matcher, Throwable> getMatcher; private volatile Matcher matcher;
   MatcherType(NonNullSupplierThrows<? extends Matcher, Throwable> getMatcher) {this.getMatcher = getMatcher;}

   public Matcher getMatcher() throws Throwable {
      Matcher matcher = this.matcher;
      // Double-checked locking: only the first caller runs the factory. A factory that throws
      // leaves the field null, so the next call retries.
      if(matcher == null) synchronized (this){
         matcher = this.matcher;
         if(matcher == null)
            matcher = this.matcher = getMatcher.get();
      }
      return matcher;
   }
}
