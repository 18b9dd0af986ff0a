/*
 * Exposes a shared BioMini device handle, a converter from the shared Algorithm enum to the SDK's
 * template types, and an initializer that does nothing and reports success.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

import com.norlezo.IBioMiniDevice;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorMatcherBase;
import com.melbevio.xpressentry.util.functional.Initializer;

public class Norlezo {
    /**
     * A shared, mutable handle that is null until something assigns it.
     */
    public static IBioMiniDevice iBioMiniDevice;

    /**
     * NORLEZO maps to the vendor's own template type; any algorithm other than ANSI, ISO and
     * NORLEZO throws.
     */
    public static final ExtractorMatcherBase.AlgorithmConverter<IBioMiniDevice.TemplateType> ALGORITHM_CONVERTER = algorithm -> {
        switch (algorithm) {
            case ANSI_INCITS_378:
                return IBioMiniDevice.TemplateType.ANSI378;
            case ISO_19794_2:
                return IBioMiniDevice.TemplateType.ISO19794_2;
            case NORLEZO:
                return IBioMiniDevice.TemplateType.NORLEZO;
            default:
                throw new UnsupportedAlgorithmException(algorithm);
        }
    };

    public static final Initializer INITIALIZER = () -> true;
}
