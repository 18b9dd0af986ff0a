/*
 * Captures a template live on the Idemia device behind the IdemiaReader given at construction,
 * using MD.capture with the requested TemplateType and Idemia.OBSERVER for callbacks. Each pass of
 * the endless loop makes one single-acquisition capture and checks its status through
 * Idemia.check. The loop only exits by returning the first captured template's bytes or by
 * throwing.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.extractor;

import com.morpho.morphosmart.sdk.CallbackMask;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.CompressionAlgorithm;
import com.morpho.morphosmart.sdk.DetectionMode;
import com.morpho.morphosmart.sdk.EnrollmentType;
import com.morpho.morphosmart.sdk.LatentDetection;
import com.morpho.morphosmart.sdk.TemplateFVPType;
import com.morpho.morphosmart.sdk.TemplateList;
import com.morpho.morphosmart.sdk.TemplateType;
import com.melbevio.xpressentry.biometrics.fingerprint.Idemia;
import com.melbevio.xpressentry.biometrics.fingerprint.global.AbortedException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorBase;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.IdemiaReader;
import com.melbevio.xpressentry.util.Tryer;
import com.melbevio.xpressentry.util.Utils;

public class IdemiaExtractor extends ExtractorBase<TemplateType> {
  private static void log(Object o) {
    Utils.logD(ExtractorBase.class, o);
  }

  public IdemiaExtractor(IdemiaReader reader) throws Throwable {
    super(Idemia.ALGORITHM_CONVERTER, Idemia.INITIALIZER, reader);
  }

  @Override
  protected byte[] _extract(TemplateType format, Image fingerprint) throws AbortedException, Exception {
    // Set once before the loop, so every retry captures with the same force-finger-on-top
    // detection mode.
    int detectionModes = DetectionMode.MORPHO_FORCE_FINGER_ON_TOP_DETECT_MODE.getValue();
    while (true) {
    // A fresh TemplateList per attempt means a failed capture's leftovers are never read on the
    // next pass.
    TemplateList ret = new TemplateList();
    int status = CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue();
    LatentDetection msoLatentDetection
            = LatentDetection.LATENT_DETECT_ENABLE
            ;
    int highestStatus = Idemia.MD.capture(
            0,
            0,
            0,
            1,
            format,
            TemplateFVPType.MORPHO_NO_PK_FVP,
            1,
            EnrollmentType.ONE_ACQUISITIONS,
            msoLatentDetection,
            Coder.MORPHO_DEFAULT_CODER,
            detectionModes,
            CompressionAlgorithm.MORPHO_NO_COMPRESS,
            0,
            ret,
            status,
            Idemia.OBSERVER
    );
    // On failure the reader is power-cycled, and after one second the whole capture is retried.
    // Retrying stops on success, on an abort, on an interrupt, or once the extractor is no longer
    // initialized.
    try {
      Idemia.check(highestStatus);
      // Index 0 is read because the capture asks for one acquisition.
      return ret.getTemplate(0).getData();
    } catch (Exception e) {
      // The abort test comes before powerCycle, so a cancelled capture leaves the reader
      // untouched.
      if (e instanceof AbortedException)
        throw e;
      ((IdemiaReader) reader).powerCycle();
      // This runs after powerCycle, so the reader is power-cycled even when no retry follows.
      if (!isInitialized())
        throw e;
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ie) {
        // The interrupt flag is set again before the capture error is rethrown, so callers can
        // still see the interrupt.
        Thread.currentThread().interrupt();
        throw e;
      }
    }
    }
  }
}
