/*
 * Stand-in for the Morpho (Idemia) MorphoSmart SDK (com.morpho.morphosmart.sdk), which is not served on Maven
 * Central: an 8-bit grayscale image. Live images travel encoded as columns, rows and resolution (16-bit\n * each, big-endian) followed by the pixels.
 */
package com.morpho.morphosmart.sdk;

import java.nio.ByteBuffer;

public class MorphoImage {

    private MorphoImageHeader header;
    private byte[] image;

    public MorphoImage() {
    }

    void set(int columns, int rows, int resolution, byte[] pixels) {
        header = new MorphoImageHeader(columns, rows, resolution);
        image = pixels;
    }

    static byte[] encodeLive(int columns, int rows, int resolution, byte[] pixels) {
        return ByteBuffer.allocate(6 + pixels.length).putShort((short) columns).putShort((short) rows)
                .putShort((short) resolution).put(pixels).array();
    }

    public static MorphoImage getMorphoImageFromLive(byte[] live) {
        ByteBuffer buffer = ByteBuffer.wrap(live);
        int columns = buffer.getShort() & 0xFFFF, rows = buffer.getShort() & 0xFFFF, resolution = buffer.getShort() & 0xFFFF;
        byte[] pixels = new byte[buffer.remaining()];
        buffer.get(pixels);
        MorphoImage morphoImage = new MorphoImage();
        morphoImage.set(columns, rows, resolution, pixels);
        return morphoImage;
    }

    public MorphoImageHeader getMorphoImageHeader() {
        return header;
    }

    public byte[] getImage() {
        return image;
    }
}
