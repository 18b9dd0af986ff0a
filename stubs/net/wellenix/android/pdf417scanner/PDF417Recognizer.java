/*
 * Stand-in for the PDF417 recognizer SDK class (a licensed native barcode engine that cannot be had
 * here). It checks the licence key the way the engine's errors name it and never accepts one, so
 * PDF417ScanActivity ends with ERROR_INVALID_LICENSE_KEY. As no instance is ever made, the frame
 * methods below are never reached.
 */
package net.wellenix.android.pdf417scanner;

import android.content.Context;
import android.util.Base64;

public class PDF417Recognizer {

    public interface Listener {
        void onFrameProcessed(byte[] frame, String barcode);
    }

    public PDF417Recognizer(Context context, String licenseKey, Listener listener) throws PDF417RecognizerException {
        byte[] key;
        try {
            key = Base64.decode(licenseKey, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY_FORMAT, e);
        }
        if (key.length == 0) {
            throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY_FORMAT, "Empty license key.");
        }
        throw new PDF417RecognizerException(PDF417RecognizerException.ERR_INVALID_KEY, "Invalid license key.");
    }

    public void start() {
    }

    public void release() {
    }

    public void recognize(byte[] frame, int width, int height) {
    }
}
