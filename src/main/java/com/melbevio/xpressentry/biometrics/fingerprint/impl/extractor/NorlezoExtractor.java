/*
 * Gets a template from the shared Norlezo.iBioMiniDevice by setting its TEMPLATE_TYPE parameter to
 * the converted format and returning extractTemplate's data.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.impl.extractor;

import com.norlezo.IBioMiniDevice;
import com.melbevio.xpressentry.biometrics.fingerprint.Norlezo;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorBase;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.reader.NorlezoReader;

/**
 * Extraction goes through the shared Norlezo device and is tied to the NorlezoReader it was built
 * with.
 */
public class NorlezoExtractor extends ExtractorBase<IBioMiniDevice.TemplateType> {
  public NorlezoExtractor(NorlezoReader reader) throws Throwable {
    super(Norlezo.ALGORITHM_CONVERTER, Norlezo.INITIALIZER, reader);
  }

  @Override
  protected byte[] _extract(IBioMiniDevice.TemplateType format, Image fingerprint) {
    // TEMPLATE_TYPE is a device-wide parameter on a shared object, so it is set right before each
    // extraction; otherwise the type left by the last caller would apply.
    Norlezo.iBioMiniDevice.setParameter(new IBioMiniDevice.Parameter(
      IBioMiniDevice.ParameterType.TEMPLATE_TYPE,
      format.value()
    ));
    IBioMiniDevice.TemplateData ret = Norlezo.iBioMiniDevice.extractTemplate();
    // The template's data array is returned as-is, with no status check on the TemplateData.
    return ret.data;
  }
}
