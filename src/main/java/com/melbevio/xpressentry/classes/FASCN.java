/*
 * Decodes a 25-byte packed FASC-N credential into 5-bit BCD sections and derives Wiegand bit
 * strings from them. The constructor passes the bytes, or the hex-decoded string, to
 * ExtractFields. ExtractFields calls UnpackFASCN to build sBits (the full bit string), sUnpacked
 * (one character per section) and the LRC column counts in m_CalcLRC. It then slices both strings
 * into the field members. GetFascnWiegand reads only those fields, so it is valid only after
 * construction. It strips the fifth bit of each group, optionally reverses each digit's bits, and
 * joins the fields that the chosen mode needs.
 */
package com.melbevio.xpressentry.classes;

import android.util.Log;

import com.melbevio.xpressentry.decode.Conversion;

public class FASCN {
    /**
     * The _BDC_REV modes give the 40- and 64-bit layouts with the four bits of each digit
     * reversed.
     */
    public enum WiegandModes {
        FASCN_40, FASCN_64, FASCN_75, FASCN_128, FASCN_200, FASCN_40_BDC_REV, FASCN_64_BDC_REV
    }

    public static final String TAG = "FASCN";
    /**
     * Number of 5-bit sections in a card; aucUnpacked gets one byte per section.
     */
    public static final int LENGTH_FASCN_UNPACKED = 40;
    public static final int LENGTH_FASCN_PACKED = 25;

    /**
     * The 5-bit codes below are the whole character set; BCD_To_Char and CharToBcd translate
     * between them and the characters 0-9, S, F and E.
     */
    private static final String BCD_0 = "00001";
    private static final String BCD_1 = "10000";
    private static final String BCD_2 = "01000";
    private static final String BCD_3 = "11001";
    private static final String BCD_4 = "00100";
    private static final String BCD_5 = "10101";
    private static final String BCD_6 = "01101";
    private static final String BCD_7 = "11100";
    private static final String BCD_8 = "00010";
    private static final String BCD_9 = "10011";
    private static final String BCD_S = "11010";
    private static final String BCD_F = "10110";
    private static final String BCD_E = "11111";

    /**
     * Holds 39 characters, one per section except the final LRC section; unreadable sections
     * appear as "?".
     */
    public String sUnpacked;
    /**
     * Raw bits of the packed bytes as a '0'/'1' string, 200 characters for a 25-byte card.
     */
    public String sBits;
    public byte[] aucPacked = new byte[25];
    public byte[] aucUnpacked = new byte[40];

    public String AgencyCode;
    public String SystemCode;
    public String CredentialNumber;
    public String CredentialSeries;
    public String IndividualCredentialIssue;
    public String PersonIdentifier;
    public String OrganizationCategory;
    public String OrganizationIdentifier;
    public String PersonOrganizationAssociation;

    /**
     * The BCD_ fields hold the same fields as the plain ones, but as raw 5-bit groups cut from
     * sBits, so each is five times the length of its character field.
     */
    public String BCD_AgencyCode;
    public String BCD_SystemCode;
    public String BCD_CredentialNumber;
    public String BCD_CredentialSeries;
    public String BCD_IndividualCredentialIssue;
    public String BCD_PersonIdentifier;
    public String BCD_OrganizationCategory;
    public String BCD_OrganizationIdentifier;
    public String BCD_PersonOrganizationAssociation;
    public String BCD_LRC;
    /**
     * Running per-column counts of ones for the first four bits of each section; both constructors
     * reset it so the counts cover one card only.
     */
    private int[] m_CalcLRC;

    public FASCN(byte[] data) {
        m_CalcLRC = new int[]{0,0,0,0};
        ExtractFields(data);
    }

    public FASCN(String data) {
        m_CalcLRC = new int[]{0,0,0,0};
        // The string must be hex text; it is converted to bytes and then processed like the byte
        // constructor.
        ExtractFields(Conversion.getInstance().hexStringToByteArray(data));
    }
    /** BCD to char.
     *
     * @param bcdString String
     * @return String
     */
    public static String BCD_To_Char(String bcdString) {
        String sReturn = "";
        // Steps through 5-bit groups, so the input length should be a multiple of 5; an unknown
        // group is logged and adds nothing, so the result can be shorter than length / 5.
        for (int i = 0; i <= bcdString.length() - 1; i += 5) {
            switch (bcdString.substring(i, i + 5)) {
                case BCD_0:
                    sReturn += "0";
                    break;
                case BCD_1:
                    sReturn += "1";
                    break;
                case BCD_2:
                    sReturn += "2";
                    break;
                case BCD_3:
                    sReturn += "3";
                    break;
                case BCD_4:
                    sReturn += "4";
                    break;
                case BCD_5:
                    sReturn += "5";
                    break;
                case BCD_6:
                    sReturn += "6";
                    break;
                case BCD_7:
                    sReturn += "7";
                    break;
                case BCD_8:
                    sReturn += "8";
                    break;
                case BCD_9:
                    sReturn += "9";
                    break;
                case BCD_E:
                    sReturn += "E";
                    break;
                case BCD_F:
                    sReturn += "F";
                    break;
                case BCD_S:
                    sReturn += "S";
                    break;
                default:
                    String zzzzError = "Invalid BCD character: " + bcdString;
                    Log.d(TAG, "BCD_To_Char: " + zzzzError);
                    break;
            }
        }
        return sReturn;
    }
    /** Char to BCD
     *
     * @param sIn String
     * @return String
     */
    public static String CharToBcd(String sIn) {
        String sReturn = "";
        // Inverse of BCD_To_Char, one 5-bit group per character, e.g. "12" becomes "1000001000";
        // unsupported characters are logged and skipped.
        for (int i = 0; i <= sIn.length() - 1; i++) {
            switch (sIn.substring(i, i + 1)) {
                case "0":
                    sReturn += BCD_0;
                    break;
                case "1":
                    sReturn += BCD_1;
                    break;
                case "2":
                    sReturn += BCD_2;
                    break;
                case "3":
                    sReturn += BCD_3;
                    break;
                case "4":
                    sReturn += BCD_4;
                    break;
                case "5":
                    sReturn += BCD_5;
                    break;
                case "6":
                    sReturn += BCD_6;
                    break;
                case "7":
                    sReturn += BCD_7;
                    break;
                case "8":
                    sReturn += BCD_8;
                    break;
                case "9":
                    sReturn += BCD_9;
                    break;
                case "S":
                    sReturn += BCD_S;
                    break;
                case "F":
                    sReturn += BCD_F;
                    break;
                case "E":
                    sReturn += BCD_E;
                    break;
                default:
                    String zzzzError = "Invalid BCD character: " + sIn;
                    Log.d(TAG, "CharToBcd: " + zzzzError);
                    break;
            }
        }
        return sReturn;
    }
    /** Remove Parity Bits.
     *
     * @param bcdString String
     * @return String
     */
    private String RemoveParityBits(String bcdString) {
        String sReturn = "";
        for (int i = 0; i <= bcdString.length() - 1; i += 5) {
            // Keeps the first four bits of each 5-bit group and drops the fifth, e.g. "0000110000"
            // becomes "00001000".
            sReturn += bcdString.substring(i, i + 4);
        }
        return sReturn;
    }
    /** Reverse BCD.
     *
     * @param bcdString String
     * @param length int
     * @return String
     */
    private String ReverseBCD(String bcdString, int length) {
        String sReturn = "";
        for (int i = 0; i <= bcdString.length() - 1; i += length) {
            // Reverses each block of the given length on its own, e.g. with length 4, "10000100"
            // becomes "00010010".
            sReturn += new StringBuilder(bcdString.substring(i, i + length)).reverse().toString();
        }
        return sReturn;
    }

    /** Get Data from FASCN
     *
     * @param size WiegandModes
     * @param iCode String
     * @return String
     */
    public String GetFascnWiegand(WiegandModes size, String iCode) {
        // The check only logs; the method goes on with whatever the fields hold.
        if (sBits.length() != 200) {
            try {
                throw new Exception("FASCN Length Incorrect - should be 25 bytes: " + ((double) (sBits.length() / 8)));
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                Log.e("FASCN", "GetFascnWiegand: ", e);
            }
        }

        String sAgencyCode = BCD_AgencyCode;
        String sSystemCode = BCD_SystemCode;
        String sCredentialNumber = BCD_CredentialNumber;
        String sCredentialSeries = BCD_CredentialSeries;
        String sIndividualCredentialIssue = BCD_IndividualCredentialIssue;
        String sPersonIdentifier = BCD_PersonIdentifier;
        String sOrganizationCategory = BCD_OrganizationCategory;
        String sOrganizationIdentifier = BCD_OrganizationIdentifier;
        String sPersonOrganizationAssociation = BCD_PersonOrganizationAssociation;

        // All modes except the full 200-bit one work on 4-bit digits; FASCN_75 does not use these
        // BCD values but builds its own bits from the decimal fields.
        if (size != WiegandModes.FASCN_200) {
            sAgencyCode = RemoveParityBits(sAgencyCode);
            sSystemCode = RemoveParityBits(sSystemCode);
            sCredentialNumber = RemoveParityBits(sCredentialNumber);
            sCredentialSeries = RemoveParityBits(sCredentialSeries);
            sIndividualCredentialIssue = RemoveParityBits(sIndividualCredentialIssue);
            sPersonIdentifier = RemoveParityBits(sPersonIdentifier);
            sOrganizationCategory = RemoveParityBits(sOrganizationCategory);
            sOrganizationIdentifier = RemoveParityBits(sOrganizationIdentifier);
            sPersonOrganizationAssociation = RemoveParityBits(sPersonOrganizationAssociation);
        }

        // Bit-reversed modes reverse each 4-bit digit
        if (size == WiegandModes.FASCN_40_BDC_REV || size == WiegandModes.FASCN_64_BDC_REV) {
            sAgencyCode = ReverseBCD(sAgencyCode, 4);
            sSystemCode = ReverseBCD(sSystemCode, 4);
            sCredentialNumber = ReverseBCD(sCredentialNumber, 4);
            sCredentialSeries = ReverseBCD(sCredentialSeries, 4);
            sIndividualCredentialIssue = ReverseBCD(sIndividualCredentialIssue, 4);
            sPersonIdentifier = ReverseBCD(sPersonIdentifier, 4);
            sOrganizationCategory = ReverseBCD(sOrganizationCategory, 4);
            sOrganizationIdentifier = ReverseBCD(sOrganizationIdentifier, 4);
            sPersonOrganizationAssociation = ReverseBCD(sPersonOrganizationAssociation, 4);
        }

        String sReturn = "";
        switch (size) {
            // 4 system digits and 6 credential digits at 4 bits each give 16 + 24 = 40 bits.
            case FASCN_40, FASCN_40_BDC_REV -> sReturn = sSystemCode +
                    sCredentialNumber;
            // Agency 16, system 16, credential 24, series 4 and issue 4 bits give 64 bits.
            case FASCN_64, FASCN_64_BDC_REV -> sReturn = sAgencyCode +
                    sSystemCode +
                    sCredentialNumber +
                    sCredentialSeries +
                    sIndividualCredentialIssue;
            case FASCN_75 -> {
                String sAgency;
                String sSystem;
                String sCredential;
                String sCode;

                // Converts the decimal text of each field to binary, so these fields must hold
                // only digits; a "?" from an unreadable section makes parseLong throw.
                sAgency = Conversion.dec2bin(Long.parseLong(AgencyCode));

                int iSystem = Integer.parseInt(SystemCode);
                sSystem = Conversion.dec2bin(Long.parseLong(SystemCode));

                sCredential = Conversion.dec2bin(Long.parseLong(CredentialNumber));

                sCode = Conversion.dec2bin(Long.parseLong(iCode));

                sReturn = sAgency + sSystem + sCredential + sCode;
                // A leading even-parity bit covers the first 37 bits and a trailing odd-parity bit
                // covers the rest, so the result is two bits longer than the joined fields.
                String sParity1 = CalculateEvenParity(sReturn.substring(0, 37));
                String sParity2 = CalculateOddParity(sReturn.substring(37));
                sReturn = sParity1 + sReturn + sParity2;
            }
            // Adds person identifier 40, category 4, organization 16 and association 4 to the
            // 64-bit layout: 128 bits in all.
            case FASCN_128 -> sReturn = sAgencyCode +
                    sSystemCode +
                    sCredentialNumber +
                    sCredentialSeries +
                    sIndividualCredentialIssue +
                    sPersonIdentifier +
                    sOrganizationCategory +
                    sOrganizationIdentifier +
                    sPersonOrganizationAssociation;
            // Returns the raw bit string with parity bits and LRC kept.
            case FASCN_200 -> sReturn = sBits;
            default -> {
                try {
                    throw new Exception("Unknown FASCN Wiegand Format");
                } catch (Exception e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    Log.e("FASCN", "GetFascnWiegand: ", e);
                }
            }
        }
        return sReturn;
    }
    /**
     * Returns the bit that makes the count of ones even, e.g. "1101" has three ones, so the result
     * is "1".
     */
    public String CalculateEvenParity(String sInput) {
        String sReturn = "";
          if(sInput.replace("0","").length() % 2 == 1) { // odd number of ones
              sReturn = "1";
          } else {
              sReturn = "0";
          }
        return sReturn;
    }

    /**
     * Returns the bit that makes the count of ones odd, e.g. "1101" gives "0" and "1100" gives
     * "1".
     */
    public String CalculateOddParity(String sInput) {
        String sReturn = "";
        if(sInput.replace("0", "").length() % 2 == 1) { // odd number of ones
            sReturn = "0";
        } else {
            sReturn = "1";
        }
        return sReturn;
    }
    /** Extract Fields.
     *
     * @param data byte []
     */
    private void ExtractFields(byte[] data) {
        try {
            // A wrong length is only logged; extraction goes on with the data as given.
            if (data.length != LENGTH_FASCN_PACKED) {
                throw new Exception("FASC-N data not " + LENGTH_FASCN_PACKED + " bytes long : " + data.length);
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.e("FASCN", "ExtractFields: ", e);
        }

        aucPacked = data;

        // A FASC-N packed field, after unpacking, is 40 bytes long
        // each containing a character of the field
        UnpackFASCN();

        // These offsets assume one character per section. An unrecognised code is kept as "?"
        // in sUnpacked, so later fields stay in place. Indexes 0, 5, 10,
        // 17, 19, 21 and 38 belong to no field.
        AgencyCode = sUnpacked.substring(1,5);
        SystemCode = sUnpacked.substring(6,10);
        CredentialNumber = sUnpacked.substring(11,17);
        CredentialSeries = sUnpacked.substring(18,19);
        IndividualCredentialIssue = sUnpacked.substring(20,21);
        PersonIdentifier = sUnpacked.substring(22,32);
        OrganizationCategory = sUnpacked.substring(32,33);
        OrganizationIdentifier = sUnpacked.substring(33,37);
        PersonOrganizationAssociation = sUnpacked.substring(37,38);

        // Each bit range is five times the matching character range, e.g. credential characters
        // 11-16 map to bits 55-85.
        BCD_AgencyCode = sBits.substring(5,25);
        BCD_SystemCode = sBits.substring(30,50);
        BCD_CredentialNumber = sBits.substring(55,85);
        BCD_CredentialSeries = sBits.substring(90,95);
        BCD_IndividualCredentialIssue = sBits.substring(100,105);
        BCD_PersonIdentifier = sBits.substring(110,160);
        BCD_OrganizationCategory = sBits.substring(160,165);
        BCD_OrganizationIdentifier = sBits.substring(165,185);
        BCD_PersonOrganizationAssociation = sBits.substring(185,190);
        BCD_LRC = sBits.substring(195,200);
    }
    /** Unpack FASCN.
     *
     *
     */
    private void UnpackFASCN() {
        // Converts the bytes to hex and then to a bit string, so sBits is in the same byte order
        // as aucPacked.
        String strData = Conversion.getInstance().byteArrayToHexString(aucPacked);
        sBits = Conversion.getInstance().hexToBin(strData);

        sUnpacked = "";

        // Every 5-bit section except the last one (the LRC)
        for (int i = 0; i <= aucUnpacked.length - 2; i++) {
            String section = sBits.substring(i * 5, i * 5 + 5);
            // Stores the raw numeric value of each 5-bit section, including ones that BCD_To_Char
            // does not recognise.
            aucUnpacked[i] = (byte) Integer.parseInt(Conversion.bin2dec(section));
            String sChar = BCD_To_Char(section);
            sUnpacked += sChar.isEmpty() ? "?" : sChar;
            // Sections 0 to 38 feed the LRC column counts; the LRC section itself is not counted.
            LrcAddToBitCount(section);
        }

        // The last section is the LRC; it is kept as a raw value in aucUnpacked and as BCD_LRC,
        // but never added to sUnpacked.
        String section = sBits.substring(195,200);
        aucUnpacked[39] = (byte)Integer.parseInt(Conversion.bin2dec(section));

        LrcCreate();
    }
    /** LRC - count.
     * @param section String
     */
    private void LrcAddToBitCount(String section) {
            // Adds the first four bits of the section to their column counts; the fifth bit is not
            // counted.
            m_CalcLRC[0] =  m_CalcLRC[0] + Integer.parseInt(section.substring(0,1));
            m_CalcLRC[1] =  m_CalcLRC[1] + Integer.parseInt(section.substring(1,2));
            m_CalcLRC[2] =  m_CalcLRC[2] + Integer.parseInt(section.substring(2,3));
            m_CalcLRC[3] =  m_CalcLRC[3] + Integer.parseInt(section.substring(3,4));
    }
    /** Create LRC from count.
     *
     *
     */
    private String LrcCreate() {
        String sLRC = "";
        int iPartialLRC = 0;
        int[] lrc = new int[4];
        for(int x = 0; x <= 3; x++) {
            // Each column's parity becomes one LRC bit, and a fifth bit gives the parity of those
            // four, e.g. counts {3,2,5,0} give "1010" then "0", so "10100".
            lrc[x] = m_CalcLRC[x] % 2;
            iPartialLRC = iPartialLRC + lrc[x];
            sLRC = sLRC + lrc[x];
        }
        sLRC = sLRC + iPartialLRC % 2;
        return sLRC;
    }
}
