/*
 * Turns a captured grayscale Image into a template byte array through the shared Bribetra.ANSI_ISO
 * object. The base class gets the shared ANSI/ISO converter and initializer, so _extract receives
 * an IDKit.TemplateFormat already mapped from the caller's Algorithm.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.extractor;

import com.bribetra.commons.img.RawGrayscaleImage;
import com.bribetra.idkit.IDKit;
import com.melbevio.xpressentry.biometrics.fingerprint.Bribetra;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorBase;

/**
 * Builds ANSI or ISO templates with the Bribetra ANSI/ISO library from a raw grayscale image.
 */
public class BribetraAnsiIsoExtractor extends ExtractorBase<IDKit.TemplateFormat> {
  public BribetraAnsiIsoExtractor() throws Throwable {
    super(Bribetra.ANSI_ISO_ALGORITHM_CONVERTER, Bribetra.ANSI_ISO_INITIALIZER);
  }

  @Override
  protected byte[] _extract(IDKit.TemplateFormat format, Image fingerprint) {
    // The raw pixels come from cloneRaw, and the one resolution value fills both the horizontal
    // and the vertical resolution arguments.
    RawGrayscaleImage processedImage = new RawGrayscaleImage(fingerprint.width, fingerprint.height,
      fingerprint.cloneRaw(), fingerprint.resolution, fingerprint.resolution);
    switch (format) {
      case ANSI:
        return Bribetra.ANSI_ISO.ansiCreateTemplate(processedImage);
      case ISO:
        return Bribetra.ANSI_ISO.isoCreateTemplate(processedImage);
      default:
        // Any TemplateFormat other than ANSI or ISO, such as ICS, ends in a RuntimeException.
        throw new RuntimeException("Unsupported");
    }
  }
}
