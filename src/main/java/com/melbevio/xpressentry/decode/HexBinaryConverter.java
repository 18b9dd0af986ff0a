package com.melbevio.xpressentry.decode;

import com.melbevio.xpressentry.classes.IClassSE;
import com.melbevio.xpressentry.util.Conversions;

/**
 * Static hex/binary helpers used by the NFC readers, TLV, CHUID and the Freedom PIN/fingerprint
 * blocks; the same rules as Conversion.
 */
public final class HexBinaryConverter {

    private HexBinaryConverter() {}

    public static byte[] hexStringToByteArray(String s) {
        return Conversion.hexStringToByteArray(s);
    }

    /** Two upper-case hex digits per byte, no separator. */
    public static String bytesToHex(byte[] bytes) {
        return Conversions.toHex(bytes);
    }

    public static boolean IsValidHex(String s) {
        return Conversion.IsValidHex(s);
    }

    /** Decimal text of a hex number: "1A" gives "26". */
    public static String hex2dec(String hex) {
        return IClassSE.hex2dec(hex);
    }

    public static String hexToBin(String hex) {
        return Conversion.hexToBin(hex);
    }

    /** Decimal text of a bit string of any length. */
    public static String bin2dec(String bits) {
        return Conversion.bin2dec(bits);
    }

    /** 4 bits per hex digit, leading zeros kept. */
    public static String HexStrToBin(String hex) {
        return IClassSE.HexStrToBin(hex);
    }
}
