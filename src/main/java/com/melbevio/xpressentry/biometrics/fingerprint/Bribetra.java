/*
 * Holds one shared ANSI/ISO template engine, a converter from the Algorithm enum to the SDK's
 * template format, and two initializers that load the same bundled license. Both initializers are
 * wrapped in OneTimeInitializer, so each repeats only until it first returns true.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

import com.bribetra.idkit.IDKit;
import com.bribetra.iengine.ansiiso.AnsiIso;
import com.melbevio.xpressentry.biometrics.fingerprint.global.UnsupportedAlgorithmException;
import com.melbevio.xpressentry.biometrics.fingerprint.impl.base.ExtractorMatcherBase;
import com.melbevio.xpressentry.util.IO;
import com.melbevio.xpressentry.util.functional.Initializer;

public class Bribetra {
    private static final String LICENSE_PATH = "res/raw/iengine.lic";

    public static final AnsiIso ANSI_ISO = new AnsiIso();

    /**
     * Only ANSI and ISO map to a format; any other algorithm throws UnsupportedAlgorithmException.
     */
    public static final ExtractorMatcherBase.AlgorithmConverter<IDKit.TemplateFormat> ANSI_ISO_ALGORITHM_CONVERTER = algorithm -> {
        switch (algorithm) {
            case ANSI_INCITS_378:
                return IDKit.TemplateFormat.ANSI;
            case ISO_19794_2:
                return IDKit.TemplateFormat.ISO;
            default:
                throw new UnsupportedAlgorithmException(algorithm);
        }
    };

    /**
     * If reading the license or init() throws, the wrapper stays uninitialized and the next call
     * retries from the start.
     */
    public static final Initializer ANSI_ISO_INITIALIZER = new OneTimeInitializer(() -> {
        byte[] license = IO.getResource(LICENSE_PATH);
        ANSI_ISO.setLicenseContent(license, license.length);
        ANSI_ISO.init();
        return true;
    });

    public static final Initializer IDKIT_INITIALIZER = new OneTimeInitializer(() -> {
        IDKit.initWithLicense(IO.getResource(LICENSE_PATH));
        // getInstance is called only after initWithLicense has run, keeping licensing first.
        IDKit idKit = IDKit.getInstance();
        idKit.connect("type=memory");
        idKit.setParameter(IDKit.InstanceParameter.CFG_SIMILARITY_THRESHOLD, 0);
        return true;
    });
}
