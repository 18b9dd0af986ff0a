/*
 * Groups nested fingerprint types. Image keeps raw grayscale bytes and renders them into an opaque
 * Bitmap. Fingerprint ties a user id to an Algorithm and a template. HasAlgorithm and HasTemplate
 * let matchers read such records, and the exceptions carry fixed messages. The stored byte arrays
 * are private and leave only as clones.
 */
package com.melbevio.xpressentry.biometrics.fingerprint.global;

import android.graphics.Bitmap;

public class Common {

   public static interface HasAlgorithm {
      Algorithm getAlgorithm();
   }


   public static class Image {
      public final int width, height, resolution; private final byte[] raw; public final Bitmap bitmap;
      public Image(int width, int height, int resolution, byte[] raw) {
         this.width = width;
         this.height = height;
         this.resolution = resolution;
         this.raw = raw;
         // One ARGB int per raw byte; Bitmap.createBitmap needs at least width*height entries, so
         // raw must hold one byte per pixel, row by row.
         int[] is = new int[raw.length];
         for (int i = -1; ++i < raw.length; ) {
            // Masking turns the signed byte into 0..255, so byte -128 becomes 128.
            int b = raw[i] & 0xFF;
            // Copies the gray level into red, green and blue at full alpha, so 128 gives
            // 0xFF808080.
            is[i] = 0xFF000000 + (b << 16) + (b << 8) + b;
         }
         this.bitmap = Bitmap.createBitmap(is, width, height, Bitmap.Config.ARGB_8888);
      }

      public final byte[] cloneRaw() {
         return raw.clone();
      }
   }


   public static class Fingerprint implements Common.HasAlgorithm, Common.HasTemplate {
      public final int user_id;
      private final Algorithm algorithm;
      private final byte[] template;

      public Fingerprint(int user_id, Algorithm algorithm, byte[] template) {
         this.user_id = user_id;
         this.algorithm = algorithm;
         this.template = template;
      }

      @Override
      public Algorithm getAlgorithm() {
         return algorithm;
      }

      @Override
      public byte[] cloneTemplate() {
         return template.clone();
      }
   }

// region ================================== Exceptions ===================================================================================================
   public static interface HasTemplate {
      byte[] cloneTemplate();
   }

   public static class UnsupportedAlgorithmException extends Exception {
      public UnsupportedAlgorithmException(Algorithm eq) {
         super("Algorithm " + eq + " is unsupported!");
      }
   }

   public static class timeoutException extends Exception {

      public timeoutException() {
         super("Timed out");
      }
   }

   public static class AbortedException extends Exception {

      public AbortedException() {
         super("Aborted");
      }
   }

// endregion
}
