package com.bribetra.iengine.ansiiso;

import com.bribetra.commons.IHasNativeValue;
import com.bribetra.commons.NativeValues;

/**
 * Specifies the image compression / data format to be used.
 */
public enum AnsiIsoImageFormatEnum
        implements IHasNativeValue {

    /**
     * Uncompressed image format.
     */
    BMP(0),
    /**
     * Portable Network Graphics (PNG) format.
     */
    PNG(1),
    /**
     * Wavelet Scalar Quantization format.
     */
    WSQ(5),
    /**
     * JPEG2000 format.
     */
    JPEG2K(6);

    /**
     * Code passed to native calls. The codes have gaps (0, 1, 5, 6), so the ordinal cannot replace
     * it.
     */
    public final int cval;

    private AnsiIsoImageFormatEnum(
            final int cval
    ) {
        this.cval = cval;
    }

    @Override
    public int getNativeValue() {
        return this.cval;
    }

    /**
     * Returns the item matching the given native value.
     */
    public static AnsiIsoImageFormatEnum fromCVal(
            final int cval
    ) {
        // The lookup goes by cval, not by ordinal, because the codes have gaps.
        return NativeValues.fromNative(AnsiIsoImageFormatEnum.class, cval, false);
    }
}
