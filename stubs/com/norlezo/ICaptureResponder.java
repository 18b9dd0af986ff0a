/*
 * Stand-in for the BioMini-style fingerprint SDK (com.norlezo): the callbacks of a capture.
 */
package com.norlezo;

import android.graphics.Bitmap;

public interface ICaptureResponder {

    boolean onCaptureEx(Object device, IBioMiniDevice.CaptureOption option, Bitmap image,
                        IBioMiniDevice.TemplateData template, IBioMiniDevice.FingerState fingerState);

    void onCapture(Object device, IBioMiniDevice.FingerState fingerState);

    void onCaptureError(Object device, int errorCode, String error);
}
