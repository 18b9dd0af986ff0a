/*
 * Parses one BER-TLV-style element from hex, with the byte-array constructor converting to hex
 * first, into a tag, a length and a value hex string. Any trailing hex is kept in ExtraData so
 * that a caller can parse the next element from it. Nested elements inside Value are not parsed.
 */
package com.melbevio.xpressentry.classes;

import com.melbevio.xpressentry.decode.HexBinaryConverter;

public class TLV {
    public String Tag;
    /**
     * Holds only the first tag byte, even when Tag has two bytes.
     */
    public int iTag;
    public int Length;
    public String Value;
    public String ExtraData; // This will hold any extra data not part of this TLV

    public TLV() {}

    public TLV(byte[] bsTLV) {
        String sHex = HexBinaryConverter.bytesToHex(bsTLV);
        parseTLV(sHex);
    }

    public TLV(String sHexTLV) {
        parseTLV(sHexTLV);
    }

    public void parseTLV(String sTLV) {
        // An odd number of hex characters cannot form whole bytes.
        if (sTLV == null || sTLV.length() % 2 != 0)
        {
            throw new RuntimeException("Invalid sTLV, null or odd length");
        }
        int iOffset = 0;
        int iNewOffset= 0;

        try
        {
            this.Tag = sTLV.substring(iOffset, iOffset + 2);
            iTag = Integer.parseInt(Tag,16);

            System.out.println("TAG = " +Tag);
            // Low five bits all set mark a two-byte tag: "9F02…" gives Tag "9F02" while iTag stays
            // 0x9F. Only one extra tag byte is read.
            if ((Integer.parseInt(Tag, 16) & 0x1F) == 0x1F)
                this.Tag += sTLV.substring(iOffset + 2, iOffset + 4);

            iNewOffset = iOffset + Tag.length();
            String sLen = sTLV.substring(iOffset + Tag.length(), iOffset + Tag.length() + 2);
            System.out.println("len = " + sLen);
            this.Length = Integer.parseInt(sLen, 16);
            System.out.println("Length = " + Length);
            iNewOffset = iNewOffset + 2;
            int iNewLength = 0;

            // Long form: the low seven bits give the count of length bytes that follow. For "5F 82
            // 0100", the 2 bytes give Length 256, and the offset skips all three length bytes.
            if(Length > 127)
            {
                iNewLength = Length - 128;
                String newSLen = sTLV.substring(iOffset + Tag.length() +2, iOffset + Tag.length() + 2 + (iNewLength * 2));
                System.out.println("new len = " + newSLen);
                this.Length = Integer.parseInt(newSLen, 16);
                System.out.println("new Length = " + Length);
                iNewOffset = iOffset + Tag.length() + 2 + (iNewLength * 2);
            }

            if (Length > sTLV.substring(iOffset).length() / 2) //overflow
            {
                this.Value = sTLV.substring(iNewOffset, iNewOffset + Length);
                this.ExtraData = sTLV.substring(iNewOffset + Length);
            }
            else
            {
                // For "5A021234AB", Value is "1234" (Length × 2 hex characters) and ExtraData is
                // "AB".
                this.Value = sTLV.substring(iNewOffset, iNewOffset + (Length * 2));
                this.ExtraData = sTLV.substring(iNewOffset + (Length * 2));
            }

            System.out.println("Value = " +this.Value);
        }
        catch(NumberFormatException e)
        {
            // Both parse failures are logged and rethrown as RuntimeException, so callers handle a
            // single exception type.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            throw new RuntimeException("Error parsing number", e);
        }
        catch(IndexOutOfBoundsException e)
        {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            throw new RuntimeException("Error processing field", e);
        }
    }
}
