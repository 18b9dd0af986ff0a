/*
 * Turns a raw iClass SE reader response into a hex string made of the bit length followed by the
 * card data. The raw bytes are unwrapped through four nested TLV values. The first byte of the
 * innermost value gives a count of padding bits, which are cut from the end, and an equal number
 * of zeros is put in front before the bits are converted back to hex. The static helpers convert
 * between bytes, hex digits and bit strings and hold only constant tables.
 */
package com.melbevio.xpressentry.classes;

import com.melbevio.xpressentry.decode.Conversion;

public class IClassSE {
    private static String[] staticLookup = {"0000","0001","0010","0011",
            "0100","0101","0110","0111",
            "1000","1001","1010","1011",
            "1100","1101","1110","1111"};
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String ProcessBytesIClassSE(byte[] rawdata)
    {
        return ParseIClassSeHexString(byteArrayToHexString(rawdata), rawdata);
    }

    public static String ParseIClassSeHexString(String strIn, byte[] rawdata)
    {
        String sReturn = "";
        strIn = strIn.replace(" ", "");

        TLV tlv1 = new TLV(rawdata);
        String strWorking = tlv1.Value;

        // the value starts with 0A4400000000, followed by nested TLVs that hold the card data
        if (strWorking.startsWith("0A4400000000")) {
            // Skips those 12 hex digits (6 bytes) before reading the next TLV.
            strWorking = strWorking.substring(12);
            TLV tlv2 = new TLV(strWorking);
            strWorking = tlv2.Value;
            TLV tlv3 = new TLV(strWorking);
            strWorking = tlv3.Value;
            TLV tlv4 = new TLV(strWorking);
            if (!tlv4.Tag.equals(Integer.toHexString(80))) {
                tlv4.Tag.equals("81");
            }

            strWorking = tlv4.Value;
            String strBin = HexStrToBin(strWorking);

            // the first byte holds the number of padding bits at the end of the data
            String strPad = strWorking.substring(0, 2);
            // Example: value "03A5C8" gives iPad 3. Dropping the first byte leaves the 16 bits of
            // A5C8, cutting 3 leaves 13 bits, and three zeros are prepended so dw is 16 bits wide
            // again.
            int iPad = Integer.parseInt(hex2dec(strPad));
            strBin = strBin.substring(8);
            strBin = strBin.substring(0, strBin.length() - iPad);
            for (int i = 0; i < iPad; i++) {
                sReturn = sReturn + "0";
            }
            String dw = sReturn + strBin;


            String hex = Conversion.bin2hex(dw);
            if (hex.length() % 2 != 0) {
                hex = "0" + hex;
            }

            // bit length in hex followed by the data
            sReturn = Integer.toHexString(strBin.length()) + hex;
        }
        return sReturn;
    }

    public static String hex2dec(String hex) {
        return Long.toString(Long.parseLong(hex, 16));
    }
    public static String HexCharToBinary(char c)
    {
        // Throws NumberFormatException for any char that is not a hex digit, so HexStrToBin fails
        // on non-hex input.
        return staticLookup[ Integer.parseInt(Character.toString(c), 16) ];
    }

    public static String HexStrToBin(String strIn)
    {
        String value = "";
        strIn = strIn.replace(" ", "");
        char[] strChars = strIn.toCharArray();

        for (int i = 0; i < strIn.length(); i++)
            value = value + HexCharToBinary(strChars[i]);

        return value;
    }
    public static String byteArrayToHexString(byte[] bytes )
    {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF maps negative bytes to 0..255 before splitting into nibbles,
            // giving two uppercase digits per byte.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
