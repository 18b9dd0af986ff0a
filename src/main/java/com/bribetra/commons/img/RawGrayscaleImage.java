package com.bribetra.commons.img;

/**
 * 8-bit grayscale image, one byte per pixel row by row, with an optional resolution (0 = unknown).
 */
public class RawGrayscaleImage {

    public final int width;
    public final int height;
    public byte[] pixelData;
    public int dpiX;
    public int dpiY;

    public RawGrayscaleImage(int width, int height, byte[] pixelData) {
        this(width, height, pixelData, 0, 0);
    }

    public RawGrayscaleImage(int width, int height, byte[] pixelData, int dpiX, int dpiY) {
        this.width = width;
        this.height = height;
        this.pixelData = pixelData;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
    }

    public boolean hasDPI() {
        return dpiX > 0 && dpiY > 0;
    }
}
