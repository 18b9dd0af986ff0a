/*
 * Holds a raw 8-bit grayscale capture with its size and resolution. It converts the bytes once
 * into an opaque ARGB Bitmap, with each byte setting red, green and blue equally. The raw bytes
 * leave only as clones.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

import android.graphics.Bitmap;

public class Image {
   public final int width, height, resolution; private final byte[] raw; public final Bitmap bitmap;
   public Image(int width, int height, int resolution, byte[] raw) {
      this.width = width;
      this.height = height;
      this.resolution = resolution;
      this.raw = raw;
      int[] is = new int[raw.length];
      for (int i = -1; ++i < raw.length; ) {
         int b = raw[i] & 0xFF;
         is[i] = 0xFF000000 + (b << 16) + (b << 8) + b;
      }
      this.bitmap = Bitmap.createBitmap(is, width, height, Bitmap.Config.ARGB_8888);
   }

   public final byte[] cloneRaw() {
      return raw.clone();
   }
}
