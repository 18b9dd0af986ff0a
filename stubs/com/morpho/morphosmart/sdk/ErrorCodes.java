/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: the text of a return code.
 */
package com.morpho.morphosmart.sdk;

public class ErrorCodes {

    public static String getError(int ret, int internalError) {
        switch (ret) {
            case MorphoDevice.MORPHOERR_NO_DEVICE:
                return "Device not opened";
            case MorphoDevice.MORPHOERR_TIMEOUT:
                return "Timeout";
            case MorphoDevice.MORPHOERR_CMDE_ABORTED:
                return "Command aborted";
            case MorphoDevice.MORPHOERR_NO_HIT:
                return "No hit";
            default:
                return "Unknown error " + ret + ", Internal Error = " + internalError;
        }
    }
}
