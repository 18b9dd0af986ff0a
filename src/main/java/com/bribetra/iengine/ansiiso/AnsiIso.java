/*
 * The static lib is shared by all instances. Each public method forwards to one native function
 * and turns a nonzero return into an exception. Template creation passes a 64 KiB scratch buffer
 * with its capacity, then keeps only the byte count the native side reports back.
 */
package com.bribetra.iengine.ansiiso;

import com.bribetra.commons.img.RawGrayscaleImage;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * Wrapper of the native ANSI/ISO template library (iengine_ansi_iso): the licence, template
 * creation from raw grayscale images and 1:1 matching. The library is loaded on the first call,
 * not when an instance is made. Native error codes come out as RuntimeException.
 */
public class AnsiIso {

    /** Largest template the library writes. */
    private static final int MAX_TEMPLATE_SIZE = 1 << 16;

    private static AnsiIsoLib lib;

    /**
     * Synchronized so that concurrent first calls load the library only once.
     */
    private static synchronized AnsiIsoLib getLib() {
        if (lib == null) {
            lib = Native.load("iengine_ansi_iso", AnsiIsoLib.class);
        }
        return lib;
    }

    /**
     * Zero means success; any other code, say 5, becomes "ANSI/ISO error 5".
     */
    private static void check(int errorNo) {
        if (errorNo != 0) {
            throw new RuntimeException("ANSI/ISO error " + errorNo);
        }
    }

    public void setLicenseContent(byte[] license, int length) {
        check(getLib().IEngine_SetLicenseContent(license, length));
    }

    public void init() {
        check(getLib().IEngine_Init());
    }

    public byte[] ansiCreateTemplate(RawGrayscaleImage image) {
        return createTemplate(true, image);
    }

    public byte[] isoCreateTemplate(RawGrayscaleImage image) {
        return createTemplate(false, image);
    }

    private byte[] createTemplate(boolean ansi, RawGrayscaleImage image) {
        // 1 << 16 is 65536 bytes. size goes in holding this capacity and comes back holding the
        // number of bytes written.
        byte[] buffer = new byte[MAX_TEMPLATE_SIZE];
        IntByReference size = new IntByReference(buffer.length);
        check(ansi
                ? getLib().ANSI_CreateTemplate(image.pixelData, image.width, image.height, buffer, size)
                : getLib().ISO_CreateTemplate(image.pixelData, image.width, image.height, buffer, size));
        // Only the reported length is copied, so a size of 812 yields an 812-byte template. A size
        // above the buffer length makes arraycopy throw.
        byte[] template = new byte[size.getValue()];
        System.arraycopy(buffer, 0, template, 0, template.length);
        return template;
    }

    /**
     * Returns the similarity score of the two templates; higher is closer.
     */
    public int ansiVerifyMatch(byte[] probe, byte[] gallery, int maxRotation) {
        // Receives the score the native call writes; it is read only after check accepts the
        // return code.
        IntByReference score = new IntByReference();
        check(getLib().ANSI_VerifyMatch(probe, gallery, maxRotation, score));
        return score.getValue();
    }

    public int isoVerifyMatch(byte[] probe, byte[] gallery, int maxRotation) {
        IntByReference score = new IntByReference();
        check(getLib().ISO_VerifyMatch(probe, gallery, maxRotation, score));
        return score.getValue();
    }

    /**
     * JNA binds each method to the native function of the same name in the loaded library.
     */
    interface AnsiIsoLib extends Library {
        int IEngine_SetLicenseContent(byte[] license, int length);

        int IEngine_Init();

        int ANSI_CreateTemplate(byte[] rawImage, int width, int height, byte[] template, IntByReference size);

        int ISO_CreateTemplate(byte[] rawImage, int width, int height, byte[] template, IntByReference size);

        int ANSI_VerifyMatch(byte[] probe, byte[] gallery, int maxRotation, IntByReference score);

        int ISO_VerifyMatch(byte[] probe, byte[] gallery, int maxRotation, IntByReference score);
    }
}
