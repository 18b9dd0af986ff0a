/*
 * Gives the DigitalPersona U.are.U engine one shared instance, a converter from the shared
 * Algorithm enum to a paired image/template format, and an initializer that does nothing. Callers
 * pick a Format and use its two fields.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorMatcherBase;
import com.melbevio.xpressentry.util.functional.Initializer;

public class DigitalPersona {
    /**
     * Obtained once at class initialization and shared by all users.
     */
    public static final Engine ENGINE = UareUGlobal.GetEngine();

    /**
     * Only ANSI and ISO are supported; any other algorithm throws.
     */
    public static final ExtractorMatcherBase.AlgorithmConverter<Format> ALGORITHM_CONVERTER = algorithm -> {
        switch (algorithm) {
            case ANSI_INCITS_378:
                return Format.ANSI_378_2004;
            case ISO_19794_2:
                return Format.ISO_19794_2_2005;
            default:
                throw new UnsupportedAlgorithmException(algorithm);
        }
    };

    public static final Initializer INITIALIZER = () -> true;

    /**
     * Each constant ties an image (Fid) format to the matching template (Fmd) format, e.g.
     * ANSI_378_2004 uses ANSI 381 images and ANSI 378 templates.
     */
    public enum Format {
        ANSI_378_2004(
                Fid.Format.ANSI_381_2004, Fmd.Format.ANSI_378_2004),
        ISO_19794_2_2005(
                Fid.Format.ISO_19794_4_2005, Fmd.Format.ISO_19794_2_2005);

        public final Fid.Format fidFormat;
        public final Fmd.Format fmdFormat;

        Format(Fid.Format fidFormat, Fmd.Format fmdFormat) {
            this.fidFormat = fidFormat;
            this.fmdFormat = fmdFormat;
        }
    }
}
