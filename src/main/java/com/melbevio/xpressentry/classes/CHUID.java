/*
 * Parses a data object tagged 0x53 from a byte array or a hex string. The string and byte
 * constructors both feed ParseData, which checks the outer TLV tag and reads the first nested TLV
 * without keeping it. Failures are written to the crash report and rethrown as
 * IllegalArgumentException.
 */
package com.melbevio.xpressentry.classes;

import com.melbevio.xpressentry.decode.HexBinaryConverter;

public class CHUID {

    /**
     * Stores the given FASCN; no parsing takes place.
     */
    public CHUID (FASCN fasc)
    {
        FASCN = fasc;
    }

    public CHUID (String input)
    {
        // Spaces are removed first, so "53 0A" is checked as "530A".
        input = input.replace(" ", "");
        try {
            if (!HexBinaryConverter.IsValidHex(input))
                throw new Exception("Invalid Characters In Hex String");
            // An odd count of hex digits cannot form whole bytes, so for example "530" is
            // rejected.
            if (input.length() % 2 != 0)
                throw new Exception("Invalid Hex String Length");

            // A parse failure is written to the crash report by ParseData, again here and again by
            // the outer catch, and reaches the caller as an IllegalArgumentException wrapping
            // another one.
            try {
                ParseData(HexBinaryConverter.hexStringToByteArray(input));
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                throw e;
            }

        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            throw new IllegalArgumentException(e);
        }
    }

    public CHUID(byte[] _input)
    {
        try {
            ParseData(_input);
        } catch (Exception e) {CrashReport.writeToFile(CrashReport.getStackTrace(e));throw (e);}
    }

    public void ParseData(byte[] _input)
    {
        try {
            TLV tlv;

            // Null and empty input are both rejected before the TLV parser sees them.
            if (_input == null || _input.length < 1)
                throw new Exception("CHUID - Input Byte Array is Empty");

            tlv = new TLV(_input);

            // The outer tag must equal 0x53; the message shows the found tag text and the expected
            // tag in decimal, 83.
            if (tlv.iTag != CHUID_TAG)
                throw new Exception("CHUID Tag not found in data.  Found XX, Expected YY".replace("XX", tlv.Tag).replace("YY", Integer.toString(CHUID_TAG)));

            // A failure while reading the nested TLV is logged but not rethrown, so it does not
            // reject the input.
            try {
                // Reads the first sub-TLV of the value
                while(true)
                {
                    new TLV(tlv.Value);
                    break;
                }
            }
            catch (Exception e) {CrashReport.writeToFile(CrashReport.getStackTrace(e));}
        }
        catch (Exception e) {CrashReport.writeToFile(CrashReport.getStackTrace(e)); throw new IllegalArgumentException(e);}
    }

    public FASCN FASCN;
    /**
     * Each array is one byte shorter than its DATA_LENGTHS value: 24, 15 and 7 bytes.
     */
    public byte[] baFASCN = new byte[DATA_LENGTHS.LEN_FASCN_PACKED.getValue() -1];
    public byte[] baGUID = new byte[DATA_LENGTHS.LEN_GUID.getValue() -1];
    public String ExpDateBCD;
    public byte[] baExpDate = new byte[DATA_LENGTHS.LEN_EXP_DATE.getValue() -1];
    public byte[] baAuthenticationKeyMap;
    public byte[] baAssymetricSignature;

    private enum DATA_LENGTHS
    {
        LEN_FASCN_PACKED (25),
        LEN_DUNS (9),
        LEN_GUID(16),
        LEN_EXP_DATE(8),
        ;
        private int value;

        DATA_LENGTHS(int value)
        {
            this.value = value;
        }

        private int getValue()
        {
            return value;
        }

    };

    public static final int CHUID_TAG =                             0x53;
    private TLV m_CHUID_TLV  = new TLV();

    public enum CHUID_TAGS
    {
        CHUID_TAG_FASC_N                    (0x30),
        CHUID_TAG_AGENCY_CODE               (0x31),
        CHUID_TAG_ORGANIZATION_IDENTIFIER   (0x32),
        CHUID_TAG_DUNS                      (0x33),
        CHUID_TAG_GUID                      (0x34),
        CHUID_TAG_EXPIRATION_DATE           (0x35),
        CHUID_TAG_AUTHENTICATION_KEY_MAP    (0x3D),
        CHUID_TAG_ISSUER_ASSYMETRIC_SIGNATURE (0x3E),

        CHUID_TAG_BUFFER_LENGTH             (0xEE),
        CHUID_TAG_ERROR_DETECTION_CODE      (0xFE),

        ;
        private int value;

        CHUID_TAGS(int value)
        {
            this.value = value;
        }

        private int getValue()
        {
            return value;
        }

    };
}
