/*
 * Stand-in for the DigitalPersona U.are.U SDK's Fid (fingerprint image data): one view holding the captured
 * 8-bit grayscale image.
 */
package com.digitalpersona.uareu;

public class Fid {

    public enum Format { ANSI_381_2004, ISO_19794_4_2005 }

    public static class Fiv {
        private final int width, height;
        private final byte[] imageData;

        Fiv(int width, int height, byte[] imageData) {
            this.width = width;
            this.height = height;
            this.imageData = imageData;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public byte[] getImageData() {
            return imageData.clone();
        }
    }

    private final Fiv[] views;

    Fid(Fiv... views) {
        this.views = views;
    }

    public Fiv[] getViews() {
        return views.clone();
    }
}
