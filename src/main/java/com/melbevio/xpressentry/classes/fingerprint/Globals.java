package com.melbevio.xpressentry.classes.fingerprint;

import android.graphics.Bitmap;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUException;

/**
 * Shared settings and helpers of the U.are.U capture task.
 */
public class Globals {

    public static Reader.ImageProcessing DefaultImageProcessing = Reader.ImageProcessing.IMG_PROC_DEFAULT;

    /**
     * The first resolution the reader reports, e.g. 500.
     */
    public static int GetFirstDPI(Reader reader) throws UareUException {
        return reader.GetCapabilities().resolutions[0];
    }

    /**
     * Grey bitmap of an 8-bit image, one byte per pixel (0 black, 255 white).
     */
    public static Bitmap GetBitmapFromRaw(byte[] raw, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int v = raw[i] & 0xFF;
            pixels[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
