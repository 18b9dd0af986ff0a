/*
 * Holds one fingerprint capture: the reader's raw result, an optional template and an optional
 * bitmap.
 */
package com.melbevio.xpressentry.classes.fingerprint;

import android.graphics.Bitmap;

import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;

public class FingerprintCaptureResult
{
    public Reader.CaptureResult cap_result;
    public Fmd template;
    public Bitmap bmp;
}
