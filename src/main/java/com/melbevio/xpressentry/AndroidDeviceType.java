package com.melbevio.xpressentry;

import android.os.Build;

import com.melbevio.xpressentry.biometrics.fingerprint.global.FingerprintBundle;

/**
 * The device models the app runs on, told apart by Build.MODEL, and the fingerprint unit each
 * carries (fp, null for a model without a reader). F1 models carry a reader, F0 models none:
 * the XPID100 F1 has the U.are.U reader (powered through the handheld's serial-port GPIO; it is
 * the model ReaderBase.powerOn gives extra time and DigitalPersonaReader looks for), the
 * XPID200 F1 the Norlezo (BioMini-style) reader powered through the Telpo API, and the RAGTAB
 * (the Idemia tablet) the MorphoSmart CBM-E3 powered through the Idemia peripherals service.
 * Any other model, an emulator or a test host among them, is UNKNOWN and has no reader.
 */
public enum AndroidDeviceType {
    XPID_100_F0("XPID100-F0", null),
    XPID_100_F1("XPID100-F1", FingerprintBundle.U_ARE_U),
    XPID_200_F0("XPID200-F0", null),
    XPID_200_F1("XPID200-F1", FingerprintBundle.NORLEZO),
    RAGTAB("RAGTAB", FingerprintBundle.MORPHO_SMART),
    UNKNOWN(null, null);

    public final String model;
    public final FingerprintBundle fp;

    AndroidDeviceType(String model, FingerprintBundle fp) {
        this.model = model;
        this.fp = fp;
    }

    /**
     * Chosen once, when the class loads.
     */
    public static final AndroidDeviceType DEVICE_TYPE = fromModel(Build.MODEL);

    /**
     * The type whose model name equals the given one, ignoring case and surrounding blanks;
     * UNKNOWN for null or any other name.
     */
    public static AndroidDeviceType fromModel(String model) {
        for (AndroidDeviceType type : values()) {
            if (type.model != null && model != null && type.model.equalsIgnoreCase(model.trim())) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
