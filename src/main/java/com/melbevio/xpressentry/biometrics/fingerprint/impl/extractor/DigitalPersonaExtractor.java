/*
 * Builds an FMD with the shared DigitalPersona.ENGINE from the image's cloned pixels, width,
 * height and resolution, and returns that FMD's raw bytes in the format's fmdFormat.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.extractor;

import com.digitalpersona.uareu.UareUException;
import com.melbevio.xpressentry.biometrics.fingerprint.DigitalPersona;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorBase;

public class DigitalPersonaExtractor extends ExtractorBase<DigitalPersona.Format> {
  public DigitalPersonaExtractor() throws Throwable {
    super(DigitalPersona.ALGORITHM_CONVERTER, DigitalPersona.INITIALIZER);
  }

  @Override
  protected byte[] _extract(DigitalPersona.Format format, Image fingerprint) throws UareUException {
    int maximumRotation;
    // Only ANSI_378_2004 passes a non-zero value in CreateFmd's sixth argument; every other format
    // passes 0 there.
    if (format == DigitalPersona.Format.ANSI_378_2004) {
      maximumRotation   = 3407615;
    } else {
      maximumRotation   = 0;
    }
    return DigitalPersona.ENGINE.CreateFmd(
      fingerprint.cloneRaw(),
      fingerprint.width,
      fingerprint.height,
      fingerprint.resolution,
      0,
      maximumRotation,
      format.fmdFormat
    ).getData();
  }
}
