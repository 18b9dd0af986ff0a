package com.melbevio.xpressentry.decode;

import android.content.Context;

import com.melbevio.xpressentry.activity.freedom.BitConverter;
import com.melbevio.xpressentry.classes.IClassSE;
import com.melbevio.xpressentry.util.Conversions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Hex, binary and decimal text conversions for the badge decoders (WiegandBadgeInput, FASCN, NFC,
 * KeyLink, AES256, XTEA). Where the project already has the conversion, it is handed on to.
 */
public final class Conversion {
    private static final String TAG = "Conversion";
    private static Conversion instance;

    private Conversion() {}

    public static synchronized Conversion getInstance() {
        if (instance == null) {
            instance = new Conversion();
        }
        return instance;
    }

    /**
     * Two hex characters per byte, either case. An odd count gets a leading "0" ("ABC" gives 0A BC).
     * Non-hex characters do not throw: Character.digit gives -1 for them, as keys such as a reader
     * GUID or a placeholder text also arrive here.
     */
    public static byte[] hexStringToByteArray(String s) {
        if (s.length() % 2 == 1) {
            s = "0" + s;
        }
        return BitConverter.hexStringToByteArray(s, false);
    }

    /** Two upper-case hex digits per byte, no separator. */
    public static String byteArrayToHexString(byte[] bytes) {
        return Conversions.toHex(bytes);
    }

    /** Exactly 4 bits per hex digit, leading zeros kept: "0A" gives "00001010". */
    public static String hexToBin(String hex) {
        return IClassSE.HexStrToBin(hex);
    }

    /**
     * Upper-case hex of a bit string, right-aligned and left-padded with zeros to whole bytes, so
     * 26 bits give 8 digits. No bits give "".
     */
    public static String bin2hex(String bits) {
        if (bits.isEmpty()) {
            return "";
        }
        String sHex = new BigInteger(bits, 2).toString(16).toUpperCase();
        int iDigits = (bits.length() + 3) / 4;
        iDigits += iDigits % 2;
        StringBuilder sb = new StringBuilder();
        while (sb.length() + sHex.length() < iDigits) {
            sb.append('0');
        }
        return sb.append(sHex).toString();
    }

    /** Upper-case hex with at least 2 digits: 26 gives "1A", 5 gives "05". */
    public static String dec2hex(long value) {
        String sHex = Long.toHexString(value).toUpperCase();
        return sHex.length() < 2 ? "0" + sHex : sHex;
    }

    public static String dec2bin(long value) {
        return Long.toBinaryString(value);
    }

    /** Decimal text of the unsigned value of a bit string of any length. */
    public static String bin2dec(String bits) {
        return new BigInteger(bits, 2).toString();
    }

    /** The low width bits of value, left-padded with zeros to exactly width characters. */
    public static String d2b(long value, int width) {
        StringBuilder sb = new StringBuilder(Long.toBinaryString(value));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.substring(sb.length() - width);
    }

    public static boolean IsValidBinary(String s) {
        return s != null && s.matches("[01]+");
    }

    public static boolean IsValidHex(String s) {
        return s != null && s.matches("[0-9A-Fa-f]+");
    }

    /** Reverses the order of the 2-digit bytes: "0A1B2C3D" gives "3D2C1B0A". */
    public static String ReverseBytes(String hex) {
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * Hex of a bit string for the %..._HEX% output tokens. Every caller passes (bits, -1, false,
     * false, false), the plain conversion; the other arguments are not used.
     */
    public String BinaryStringToHexString(String bits, int iLength, boolean bOption1, boolean bOption2, boolean bOption3) {
        return bin2hex(bits);
    }

    /** Two hex digits per character (its UTF-8 byte, so ASCII keys give one byte each). */
    public static String stringToHex(String s) {
        return Conversions.toHex(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The whole raw resource as text, line breaks kept. */
    public static String readRawTextFile(Context context, int rawId) {
        try (InputStream is = context.getResources().openRawResource(rawId)) {
            return getInstance().convertStreamToString(is);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The whole stream as UTF-8 text, line breaks kept. The stream is left open. */
    public String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int iRead;
        while ((iRead = is.read(buffer)) != -1) {
            out.write(buffer, 0, iRead);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
