/*
 * Produces ANSI, ISO or ICS templates by loading an Image into a one-finger IDKit User and
 * exporting that user's template in the requested format. Its own converter maps three Algorithm
 * values to IDKit formats, and the shared IDKit initializer is handed to the base class.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.extractor;

import com.bribetra.commons.img.RawGrayscaleImage;
import com.bribetra.idkit.IDKit;
import com.bribetra.idkit.User;
import com.melbevio.xpressentry.biometrics.fingerprint.Bribetra;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorBase;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorMatcherBase;

public class BribetraIDKitExtractor extends ExtractorBase<IDKit.TemplateFormat> {
  /**
   * ANSI_INCITS_378, ISO_19794_2 and ICS are the only accepted algorithms; anything else throws
   * UnsupportedAlgorithmException before any image is touched.
   */
  private static final ExtractorMatcherBase.AlgorithmConverter<IDKit.TemplateFormat> ALGORITHM_CONVERTER = algorithm -> {
    switch (algorithm) {
      case ANSI_INCITS_378:
        return IDKit.TemplateFormat.ANSI;
      case ISO_19794_2:
        return IDKit.TemplateFormat.ISO;
      case ICS:
        return IDKit.TemplateFormat.ICS;
      default:
        throw new UnsupportedAlgorithmException(algorithm);
    }
  };

  public BribetraIDKitExtractor() throws Throwable {
    super(ALGORITHM_CONVERTER, Bribetra.IDKIT_INITIALIZER);
  }

  @Override
  protected byte[] _extract(IDKit.TemplateFormat format, Image fingerprint) throws Throwable {
    // A new User is built on every call, so no fingerprint from an earlier extraction ends up in
    // the exported template; the finger position is left as UNKNOWN_FINGER.
    User user = new User(IDKit.getInstance());
    user.addFingerprint(
      IDKit.FingerPosition.UNKNOWN_FINGER,
      new RawGrayscaleImage(
        fingerprint.width,
        fingerprint.height,
        fingerprint.cloneRaw(),
        fingerprint.resolution,
        fingerprint.resolution
      )
    );
    // The export format is the converted one, so the same single-finger user can come out as ANSI,
    // ISO or ICS.
    return user.exportUserTemplate(format);
  }
}
