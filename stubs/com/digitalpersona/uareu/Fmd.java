/*
 * Stand-in for the DigitalPersona U.are.U SDK's Fmd (fingerprint minutiae data, the template). The stand-in
 * engine's template is: "FMR\0", the format, width, height and resolution of the image it came from (16-bit
 * each) and the SHA-256 digest of the image's pixels.
 */
package com.digitalpersona.uareu;

public class Fmd {

    public enum Format { ANSI_378_2004, ISO_19794_2_2005 }

    static final int SIZE = 4 + 1 + 6 + 32;

    private final byte[] data;
    private final Format format;

    Fmd(byte[] data, Format format) {
        this.data = data;
        this.format = format;
    }

    public byte[] getData() {
        return data.clone();
    }

    public Format getFormat() {
        return format;
    }

    /** The digest part, which two templates of the same image share. */
    byte[] digest() {
        byte[] d = new byte[32];
        System.arraycopy(data, SIZE - 32, d, 0, 32);
        return d;
    }
}
