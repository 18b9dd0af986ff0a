/*
 * Callback that receives a FingerprintCaptureResult once a capture finishes.
 */
package com.melbevio.xpressentry.classes.fingerprint;

public interface FingerprintCaptureResultInterface
{
    void showResult(FingerprintCaptureResult result);
}
