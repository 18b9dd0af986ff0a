/*
 * Maps each extractor implementation to a factory and caches one instance per constant, built on
 * the first getExtractor call. UNIVERSAL lists the types FingerprintBundle merges with each
 * bundle's own extractor types.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

import com.melbevio.xpressentry.biometrics.fingerprint.impl.extractor.DigitalPersonaExtractor;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.extractor.IdemiaExtractor;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.extractor.BribetraAnsiIsoExtractor;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.extractor.BribetraIDKitExtractor;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.extractor.NorlezoExtractor;
import com.melbevio.xpressentry.util.functional.NonNullSupplierThrows;

public enum ExtractorType {
   DIGITAL_PERSONA(DigitalPersonaExtractor::new),
   BRIBETRA_ANSI_ISO(BribetraAnsiIsoExtractor::new),
   BRIBETRA_IDKIT(BribetraIDKitExtractor::new),
   /**
    * NORLEZO and IDEMIA wrap the reader of the device's configured bundle, which is null until
    * ReaderType.create has run.
    */
   NORLEZO(ReaderType.usesReader(NorlezoExtractor::new)),
   IDEMIA(ReaderType.usesReader(IdemiaExtractor::new));

   static ExtractorType[] UNIVERSAL =  new ExtractorType[]{DIGITAL_PERSONA, BRIBETRA_ANSI_ISO, BRIBETRA_IDKIT};

   /**
    * Written once under the constant's lock; volatile so threads that skip the lock still see a
    * fully built extractor.
    */
   private final NonNullSupplierThrows<? extends Extractor, Throwable> getExtractor; private volatile Extractor extractor;
   ExtractorType(NonNullSupplierThrows<? extends Extractor, Throwable> getExtractor) {this.getExtractor = getExtractor;}

   public Extractor getExtractor() throws Throwable {
      Extractor extractor = this.extractor;
      // Double-checked: the recheck inside the lock keeps two threads from both running the
      // factory. If the factory throws, the field stays null and the next call tries again.
      if(extractor == null) synchronized (this){
         extractor = this.extractor;
         if(extractor == null)
            extractor = this.extractor = getExtractor.get();
      }
      return extractor;
   }
}
