package com.bribetra.commons.img;

/**
 * 24-bit colour image, three bytes per pixel in B, G, R order, row by row.
 */
public class RawBGRImage {

    public final int width;
    public final int height;
    public byte[] pixelData;

    public RawBGRImage(int width, int height, byte[] pixelData) {
        this.width = width;
        this.height = height;
        this.pixelData = pixelData;
    }
}
