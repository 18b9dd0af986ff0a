/*
 * Decodes a badge reading into a Wiegand bit string and its fields, using a list of configured
 * WiegandFormat layouts. A constructor validates its settings through Initialize, may normalise
 * reader-prefixed text with CheckOmnikeyInput, and then InterpretRawInput fixes the bit length,
 * tries each enabled format of that length and fills the employee number, facility code, hex form
 * and ParsedFieldValues. ToString renders the chosen format's Output_Format template from that
 * state, so it gives formatted output only after parsing. CreateBinaryFromFormat packs a facility
 * code and employee number into a layout. Field offsets count from the last bit, so bit strings
 * are reversed before fields are read or written.
 */
package com.melbevio.xpressentry.classes;

import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.melbevio.xpressentry.decode.Conversion;
import com.melbevio.xpressentry.decode.HexBinaryConverter;
import com.melbevio.xpressentry.util.MathEval;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds the state of one decoded reading. The getters return whatever the last parse left in the
 * fields, and SetFieldValue or another InterpretRawInput call overwrite that state in place.
 */
public class WiegandBadgeInput {
    /**
     * When a 45-bit reading from an ICLASS_READER source starts with these eight characters,
     * CorrectXPressProxUnknownBadgeLen drops them and keeps the remaining 37 bits.
     */
    private static final String HID_37_BIT_HEADER = "00000000";
    /**
     * When a 45-bit ICLASS_READER reading starts with these eight characters, the correction also
     * drops every bit up to and including the next '1', and the bit count becomes whatever
     * remains.
     */
    private static final String HID_VARIABLE_HEADER = "00000001";
    public static final int INVALID_VALUE = -1;
    public static final String TAG = "WiegandBadgeInput";
    /**
     * Bit count that triggers the iClass header correction; 45 minus the eight header bits gives
     * the 37 used for the first header.
     */
    private static final int UNPROCESSED_RF_WIEGAND_DATA_LEN = 45;
    /**
     * Format whose Format_Name matches the default type case-insensitively. It supplies the bit
     * length for plain numeric IDs and stays null when no name is given or none matches.
     */
    private WiegandFormat DefaultWiegandFormat;
    private String m_FacilityCode;
    /**
     * Format the last parse settled on, or null when no enabled format matched the bit length.
     * GetFieldValue, SetFieldValue and ToString take their field layout from it.
     */
    private WiegandFormat m_WF;
    /**
     * Every configured format; GetWiegandFormatsForBits and SetWiegandFormat filter it by Enabled
     * and Number_Bits. Initialize rejects a null or empty array.
     */
    private WiegandFormat[] m_aWF;
    /**
     * Set true for each candidate format and false when that format requires facility codes and
     * the decoded code is not in its list; InterpretRawInput then puts the raw input in place of
     * the employee ID.
     */
    private boolean m_bValidFacilityCode;
    private DATA_SOURCE m_iBadgeDataSource;
    private int m_iDefaultFacilityCode;
    private INPUT_TYPE m_iInputType;
    /**
     * Bit count of the reading: the two hex digits after "0x", the length of a binary string, the
     * number between the two 'd's of a decimal stream, or the default format's Number_Bits for a
     * numeric ID. ResetValues sets it to INVALID_VALUE.
     */
    private int m_iWiegandBitLength;
    private CHUID m_oCHUID;
    /**
     * One entry per named field of the last format tried, rebuilt by FillParsedFieldValues; the
     * GetParsed lookups and the per-field tokens in ToString read from it.
     */
    public List<ParsedFieldValue> ParsedFieldValues;
    /**
     * Wiegand bits as text, after any header correction and byte reordering. Field offsets are
     * applied to its reverse, so offset 0 is its last character.
     */
    private String m_sBinaryString;
    /**
     * Bits of the "Employee No" field, numbered parts joined, from the last parse. When empty,
     * ToString leaves the employee _HEX, _BIN and _DEC tokens unfilled.
     */
    private String m_sEmpBits;
    private String m_sEmployeeID;
    private String m_sErrorMessage;
    private String m_sFacBits;
    private String m_sHexString;
    /**
     * Input as handed to InterpretRawInput, before the "0" prefix and comma trimming; it is the
     * fallback employee ID and the %RAW_INPUT% value.
     */
    private String m_sRawInput;
    private String m_sWiegandBitLength;
    /**
     * Set true by a constructor once nothing escapes its try block; false after ResetValues or
     * when the constructor's catch runs.
     */
    private boolean m_bValidObject;

    /**
     * Where a reading came from. Both constructors skip bit parsing for FASCN and keep the text as
     * the employee ID, and only ICLASS_READER enables the 45-bit header correction.
     */
    public enum DATA_SOURCE {
        UNKNOWN(-1),
        KEYBOARD_DEVICE(0),
        ICLASS_READER(1),
        SMARTCARD_READER(2),
        SERIAL_BARCODE_READER(3),
        FASCN(4),
        GAO_HID_READER(5);

        public int value;

        DATA_SOURCE(int value){
            this.value = value;
        }
    }

    /**
     * Shape of the input text, chosen by DetermineInputType; UNKNOWN makes a parse store a retry
     * message instead of decoding.
     */
    public enum INPUT_TYPE {
        UNKNOWN(-1),
        BINARY(0),
        HEX(1),
        NUMERIC_ID(2),
        DEC(3);

        public int value;

        INPUT_TYPE(int value){
            this.value = value;
        }
    }

    /**
     * Tells a key handler whether a key ends a badge entry: Enter, numeric-pad Enter and Tab
     * always do, and '/' or '-' do too while XPressEntry.IsRagTAB() returns true.
     */
    public static boolean checkValidSubmitKey(KeyEvent key) {
        return key.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || key.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER
                || key.getKeyCode() == KeyEvent.KEYCODE_TAB
                || (XPressEntry.IsRagTAB() && key.getKeyCode() == KeyEvent.KEYCODE_SLASH)
                || (XPressEntry.IsRagTAB() && key.getKeyCode() == KeyEvent.KEYCODE_MINUS);
    }

    /**
     * One decoded field: its bits in read order, its value text after read conversion and
     * modifier, and the conversion and modifier copied from the format field. ToString matches
     * Name exactly against Field_Name, while the GetParsed lookups compare trimmed lower-case
     * names.
     */
    private class ParsedFieldValue {
        public String Binary;
        public WiegandFormat.WIEGAND_READ_CONVERSIONS ConversionType;
        public String Modifier;
        public String Name;
        public String Value;

        public String PrintInfo() {
            return "Field: " + this.Name + " Value: " + this.Value + " Binary: " + this.Binary;
        }

        public ParsedFieldValue(String name, String binary, String value,
                                WiegandFormat.WIEGAND_READ_CONVERSIONS conversion,
                                String modifier) {
            this.Name = name;
            this.Binary = binary;
            this.Value = value;
            this.ConversionType = conversion;
            this.Modifier = modifier;
        }
    }

    /**
     * Builds an instance for one reading. Initialize runs first and throws on an out-of-range
     * facility code or empty format array; that lands in the catch, which marks the object invalid
     * and keeps the raw text as employee ID. InterpretRawInput catches its own failures, so an
     * undecodable reading still leaves ValidObject() true and shows through getEmployeeID or
     * ErrorMessage.
     */
    public WiegandBadgeInput(DATA_SOURCE BadgeDataSource,
                             String sRawInput,
                             String DefaultWiegandType,
                             int DefaultFacilityCode,
                             WiegandFormat[] aWF,
                             boolean CheckOmnikey) {
        try {
            Initialize(BadgeDataSource,
                    DefaultWiegandType,
                    DefaultFacilityCode,
                    aWF);

            // Created only after Initialize succeeds; a constructor that fails there leaves
            // ParsedFieldValues null.
            ParsedFieldValues = new ArrayList();
            // FASCN readings are stored verbatim as employee ID and raw input with no bit length
            // or format, so ToString returns this text as is.
            if (BadgeDataSource == DATA_SOURCE.FASCN) {
                this.m_sEmployeeID = sRawInput;
                this.m_sRawInput = sRawInput;
                this.m_bValidObject = true;
            } else {
                // With CheckOmnikey set, reader-prefixed text such as "ICLASS..." is first
                // rewritten into the "0x" plus bit-count form that InterpretRawInput classifies as
                // HEX.
                InterpretRawInput(CheckOmnikey ? CheckOmnikeyInput(sRawInput) : sRawInput);
            }

            m_bValidObject = true;
        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            m_sEmployeeID = sRawInput;
            m_sRawInput = sRawInput;
            m_bValidObject = false;
            m_sErrorMessage = e.getMessage();
        }
    }

    /**
     * Variant taking a map from bit length to facility code. Apart from FASCN it only classifies
     * the reading through ConvertIdentivCardScan, so the binary string, format and hex form keep
     * their reset values and ParsedFieldValues stays empty.
     */
    public WiegandBadgeInput(DATA_SOURCE BadgeDataSource,
                             String sRawInput,
                             String DefaultWiegandType,
                             int DefaultFacilityCode,
                             WiegandFormat[] aWF,
                             HashMap lFormatFacilityCodes)
    {
        try {
            Initialize(BadgeDataSource,
                    DefaultWiegandType,
                    DefaultFacilityCode,
                    aWF);

            ParsedFieldValues = new ArrayList();
            if (BadgeDataSource == DATA_SOURCE.FASCN) {
                this.m_sEmployeeID = sRawInput;
                this.m_bValidObject = true;
            } else {
                ConvertIdentivCardScan(sRawInput,lFormatFacilityCodes);
            }

            m_bValidObject = true;
        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            m_sEmployeeID = sRawInput;
            m_bValidObject = false;
            m_sErrorMessage = e.getMessage();
        }
    }


    /**
     * Records the input type and bit length of a reading, following the first half of
     * InterpretRawInput. Any exception, such as a map key that is not an Integer or an empty input
     * failing the first substring, is logged and leaves the raw text as employee ID.
     */
    private void ConvertIdentivCardScan(String sRawInput, HashMap lFormatFacilityCodes)
    {
        try {
            m_sRawInput = sRawInput;
            // An 11-character reading starting with 'x' gets a leading "0": "x1A12345678" becomes
            // "0x1A12345678", which meets the 12-character minimum of the HEX check.
            if (sRawInput.substring(0, 1).toLowerCase().equals("x") && sRawInput.length() == 11)
                sRawInput = "0" + sRawInput;

            m_iInputType = DetermineInputType(sRawInput);

            if (m_iInputType != INPUT_TYPE.UNKNOWN) {
                // DEC has no case here, so a "0d" reading keeps the bit length INVALID_VALUE set
                // by ResetValues.
                switch (m_iInputType) {
                    case BINARY:
                        m_iWiegandBitLength = sRawInput.length();
                        m_sWiegandBitLength = Integer.toString(m_iWiegandBitLength);
                        break;
                    case HEX:
                        ValidateXPressProxHexStream(sRawInput);
                        m_iWiegandBitLength = Integer.valueOf(sRawInput.substring(2, 4), 16).intValue();
                        m_sWiegandBitLength = Integer.toString(m_iWiegandBitLength);
                        break;
                    case NUMERIC_ID:
                        // A plain number carries no bit count, so the default format's length is
                        // used (0 when none is set) together with the default facility code.
                        m_iWiegandBitLength = getDefaultFormatLength();
                        m_sWiegandBitLength = Integer.toString(m_iWiegandBitLength);
                        m_FacilityCode = Integer.toString(m_iDefaultFacilityCode);
                        break;
                }

                // The facility code looked up for this bit length is not applied
                int iFacCode = XPressEntry.INVALID_ID;
                Object oKey;
                Object oVal;
                for (Iterator it = lFormatFacilityCodes.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry pair = (Map.Entry) it.next();
                    oKey = pair.getKey();
                    if ((Integer) oKey == m_iWiegandBitLength) {
                        oVal = pair.getValue();
                        iFacCode = (Integer) oVal;
                        break;
                    }
                }

            } else {
                int charCount = 0;
                try {
                    charCount = sRawInput.length();
                } catch (Exception e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                }

                // The text includes the rejected reading's length and content; ErrorMessage()
                // returns it.
                m_sErrorMessage = "Error Reading Badge - Please Retry Scan\r\n" +
                        "Data Length:" + charCount +
                        "\r\nData:" + sRawInput;
            }
        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            m_sEmployeeID = sRawInput;

        }
    }



    /**
     * Resets parse state, resolves the default format and checks the arguments. Every failure is
     * rethrown as IllegalArgumentException with the original as cause. The data source, default
     * facility code and format array are stored only after all checks pass, so on failure the
     * source stays UNKNOWN.
     */
    private void Initialize(DATA_SOURCE BadgeDataSource,
                            String DefaultWiegandType,
                            int DefaultFacilityCode,
                            WiegandFormat[] aWF)
    {
        try {
            ResetValues();
            // Runs before the array check, keeps the first case-insensitive Format_Name match and
            // leaves DefaultWiegandFormat null when nothing matches.
            if (!TextUtils.isEmpty(DefaultWiegandType)) {
                for (WiegandFormat wgType : aWF) {
                    if (wgType.Format_Name.equalsIgnoreCase(DefaultWiegandType)) {
                        this.DefaultWiegandFormat = wgType;
                        break;
                    }
                }
            }

            // Accepted range is 0 to 16777215 inclusive; anything else aborts the constructor
            // through the rethrow below.
            if (DefaultFacilityCode < 0){
                throw new Exception("Minimum Default Facility Code is 0");
            } else if (DefaultFacilityCode > 16777215) {
                throw new Exception("Maximum Default Facility Code is 16777215");
            }

            if (aWF == null || aWF.length == 0) {
                throw new Exception("Acceptable Wiegand Formats array can not be empty");
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        m_iBadgeDataSource = BadgeDataSource;
        m_iDefaultFacilityCode = DefaultFacilityCode;
        m_aWF = aWF;
    }

    /**
     * Returns the stored Field_Value of the current format's field with this exact name; with
     * several matches the last wins, with none the result is "". A format must have been chosen,
     * since m_WF is dereferenced.
     */
    public String GetFieldValue(String FieldName) {
        WiegandFormat.WIEGAND_FIELD field;
        String sValue = "";
        for (Iterator it = m_WF.Fields.iterator(); it.hasNext(); ) {
            field = (WiegandFormat.WIEGAND_FIELD) it.next();
            if (field.Field_Name.equals(FieldName)) {
                sValue = field.Field_Value;
            }
        }
        return sValue;
    }

    /**
     * Writes new bits into one field of the current reading and reparses it. FieldValue must be
     * '0' and '1' characters because it is spliced straight into the bit string, and a format must
     * have been chosen.
     */
    public void SetFieldValue(String FieldName, String FieldValue) {
        WiegandFormat.WIEGAND_FIELD field;
        for (Iterator it = m_WF.Fields.iterator(); it.hasNext(); ) {
            field = (WiegandFormat.WIEGAND_FIELD) it.next();
            if (field.Field_Name.equals(FieldName)) {
                field.SetFieldValue(FieldValue);
                // Field_Start counts from the last bit, so the string is reversed, the field's
                // characters are cut out and replaced, then it is reversed back. For a 26-bit
                // string and a field at start 1, length 16, forward characters 9 to 24 are
                // replaced.
                StringBuilder sb = new StringBuilder(m_sBinaryString);
                sb.reverse();
                sb.delete(field.Field_Start, field.Field_Start + field.Field_Length);
                // Shorter values are left-padded with zeros to the field length; a longer value is
                // inserted whole, lengthening the bit string and the bit count written into the
                // new hex header.
                while (FieldValue.length() < field.Field_Length) {
                    FieldValue = "0" + FieldValue;
                }
                sb.insert(field.Field_Start, FieldValue);
                m_sBinaryString = sb.reverse().toString();
                String sHexVal;
                m_iWiegandBitLength = m_sBinaryString.length();
                Conversion.getInstance();
                sHexVal = Conversion.bin2hex(m_sBinaryString);
                // The rebuilt reading is "0x", the bit count in upper-case hex and the data hex,
                // the form InterpretRawInput accepts; reparsing refreshes employee ID, facility
                // code and ParsedFieldValues.
                m_sHexString = "0x" + Integer.toHexString(m_iWiegandBitLength).toUpperCase() + sHexVal;
                this.InterpretRawInput(m_sHexString);
            }
        }
    }

    /**
     * Rewrites text from readers that prefix a card technology name into "0x", bit count in hex,
     * then data hex. Input already in that form (at least 12 characters starting "0x") and text
     * with no known prefix come back unchanged, as does the input when a step inside the try
     * throws.
     */
    public String CheckOmnikeyInput(String sInputString) {
        if (sInputString.length() >= 12 && sInputString.substring(0, 2).toLowerCase().equals("0x")) return sInputString;

        try {
            String strHex;
            // Number of trailing padding bits, given as the two characters after the prefix
            String strPadBits = "";

            // Each branch strips its prefix; for ICLASS, SEOS, FSK, ASK and INDALA the next two
            // characters become strPadBits, so those inputs need at least two characters after the
            // prefix.
            if (sInputString.startsWith("MIFARE")) {
                strHex = sInputString.replaceFirst("MIFARE", "");
            } else if (sInputString.startsWith("ICLASS")) {
                strHex = sInputString.replaceFirst("ICLASS", "");
                strPadBits = strHex.substring(0, 2);
                strHex = strHex.substring(2);
            } else if (sInputString.startsWith("SEOS")) {
                strHex = sInputString.replaceFirst("SEOS", "");
                strPadBits = strHex.substring(0, 2);
                strHex = strHex.substring(2);
            } else if (sInputString.startsWith("ISO14443A")) {
                strHex = sInputString.replaceFirst("ISO14443A", "");
            } else if (sInputString.startsWith("ISO14443B")) {
                strHex = sInputString.replaceFirst("ISO14443B", "");
            } else if (sInputString.startsWith("FSK")) {
                strHex = sInputString.replaceFirst("FSK", "");
                strPadBits = strHex.substring(0, 2);
                strHex = strHex.substring(2);
            } else if (sInputString.startsWith("ASK")) {
                strHex = sInputString.replaceFirst("ASK", "");
                strPadBits = strHex.substring(0, 2);
                strHex = strHex.substring(2);
            } else if (sInputString.startsWith("PSK")) {
                strHex = sInputString.replaceFirst("PSK", "");
            } else if (sInputString.startsWith("ISO15693")) {
                strHex = sInputString.replaceFirst("ISO15693", "");
            } else if (sInputString.startsWith("DESFIRE")) {
                strHex = sInputString.replaceFirst("DESFIRE", "");
            } else if (sInputString.startsWith("INDALA")) {
                strHex = sInputString.replaceFirst("INDALA", "");
                strPadBits = strHex.substring(0, 2);
                strHex = strHex.substring(2);
            } else if (sInputString.startsWith("ID")) {
                strHex = sInputString.replaceFirst("ID","");
                strHex = strHex.replace(":", "").replace(">", "")
                        .replace("_", "").replace("?", "");

                // Binary digits become "0x", the digit count in hex and their hex value; 32-digit
                // input has its hex passed through Conversion.ReverseBytes first.
                if (Conversion.IsValidBinary(strHex)) {
                    String strBin = Conversion.dec2hex(strHex.length());
                    String strHexVal = Conversion.bin2hex(strHex);
                    strHexVal = strHex.length() == 32
                                        ? Conversion.ReverseBytes(strHexVal)
                                        : strHexVal;

                    return  "0x" + strBin + strHexVal;
                } else if (Conversion.IsValidHex(strHex)) {
                    // Each hex digit is 4 bits, so the header is the digit count times 4; 14
                    // digits get the fixed "0x38", and 0x38 is 56, which equals 14 × 4.
                    return strHex.length() == 14
                            ? "0x38" + strHex
                            : "0x" + Conversion.dec2hex(strHex.length() * 4) + strHex;
                }
            } else {
                return sInputString;
            }

            int length;

            // Without pad bits the length counts whole bytes: 10 hex characters give (10 / 2) × 8
            // = 40 bits, and an odd count such as 9 is rounded down by integer division to 32.
            if (strPadBits.equals("") || strPadBits.equals("00"))
                length = (strHex.length()/2) * 8;
            else {
                // With pad bits the data is expanded to binary, that many bits are dropped from
                // its end and the rest re-encoded; if the binary form is 32 bits and the pad text
                // is "06", 26 bits remain and the header is built from 26.
                strHex = HexBinaryConverter.HexStrToBin(strHex);
                length = Integer.parseInt(strPadBits);
                strHex = strHex.substring(0, strHex.length() - length);
                length = strHex.length();
                strHex = Conversion.bin2hex(strHex);
            }

            return  "0x" + Conversion.dec2hex(length) +
                    strHex;

        } catch (Exception e) {
            Log.e(TAG, "CheckOmnikeyInput: ", e);
        }

        return sInputString;
    }

    /**
     * Parses one reading into bit length, format, bit string, employee ID, facility code, hex form
     * and parsed fields. Empty input returns at once and leaves earlier state as it was. An
     * exception inside is logged and sets the employee ID to the prefixed and comma-trimmed input;
     * an unrecognised shape stores a retry message instead.
     */
    public void InterpretRawInput(String sRawInput) {
        if (TextUtils.isEmpty(sRawInput)) {
            return;
        }

        try
        {
            m_sRawInput = sRawInput;
            // A leading 'x' gets a "0" so the HEX check, which requires "0x", accepts it.
            if (sRawInput.toLowerCase().startsWith("x")) {
                sRawInput = "0" + sRawInput;
            }

            // Only the text before the first comma is parsed: "0x1A0123ABCD,5" is read as
            // "0x1A0123ABCD".
            if (sRawInput.contains(",")) {
                sRawInput = sRawInput.substring(0, sRawInput.indexOf(","));
            }

            m_iInputType = DetermineInputType(sRawInput);

            if (m_iInputType != INPUT_TYPE.UNKNOWN) {
                switch (m_iInputType) {
                    case BINARY:
                        m_iWiegandBitLength = sRawInput.length();
                        m_sWiegandBitLength = Integer.toString(m_iWiegandBitLength);
                        break;
                    case HEX:
                        ValidateXPressProxHexStream(sRawInput);
                        // Bit count from the two characters after "0x": "0x1A..." gives 26 and
                        // "0xC8..." gives 200, which later triggers the FASCN handling.
                        m_iWiegandBitLength = Integer.valueOf(sRawInput.substring(2, 4), 16).intValue();
                        m_sWiegandBitLength = Integer.toString(m_iWiegandBitLength);
                        break;
                    case NUMERIC_ID:
                        // Without a default format the length is 0, so unless some enabled format
                        // declares 0 bits no candidate is found and the digits themselves become
                        // the employee ID.
                        m_iWiegandBitLength = getDefaultFormatLength();
                        m_sWiegandBitLength = Integer.toString(m_iWiegandBitLength);
                        m_FacilityCode = Integer.toString(m_iDefaultFacilityCode);
                        break;
                    case DEC:
                        // The bit count sits between the first and second 'd': "0d26d12345" yields
                        // 26.
                        m_iWiegandBitLength = ValidateXPressProxDecStream(sRawInput);
                        m_sWiegandBitLength = Integer.toString(m_iWiegandBitLength);
                        break;
                    default:
                        throw new Exception("Unable to Parse Input for Wiegand Processing :" + sRawInput);
                }

                List<WiegandFormat> WiegandFormats;
                // Every enabled format of this bit length is a candidate; with none, m_WF is
                // cleared, the raw input becomes the employee ID and no field parsing takes place.
                WiegandFormats = GetWiegandFormatsForBits();
                if (WiegandFormats == null || WiegandFormats.size() == 0) {
                    this.m_WF = null;
                    this.m_sEmployeeID = this.m_sRawInput;
                }
                else if (WiegandFormats.size() > 0) {
                    // Candidates are tried in array order and each is fully parsed; the loop stops
                    // at the first whose facility code is accepted, which is the first one
                    // whenever it has no required codes. If none is accepted, the last candidate's
                    // state stays, with the raw input as employee ID.
                    for (final WiegandFormat wiegandFormat : WiegandFormats)
                    {
                        m_bValidFacilityCode = true;
                        this.m_WF = wiegandFormat;

                        if (this.m_WF == null) {
                            continue;
                        }

                        switch (m_iInputType) {
                            case BINARY:
                                m_sBinaryString = sRawInput;
                                // May strip an iClass header and swap m_WF for the enabled format
                                // matching the corrected length.
                                CorrectXPressProxUnknownBadgeLen();
                                break;
                            case HEX:
                                // The hex after "0x", bit-count digits included, is expanded and
                                // only the last bit-count characters kept; if "0x1A" plus data
                                // expands to 40 bits, the first 14 are dropped to leave 26.
                                this.m_sBinaryString = Conversion.hexToBin(sRawInput.substring(2));
                                this.m_sBinaryString = this.m_sBinaryString.substring((Conversion.hexToBin(sRawInput.substring(2)).length() - Integer.parseInt(m_sWiegandBitLength)));
                                CorrectXPressProxUnknownBadgeLen();
                                // A 200-bit reading is also decoded as FASCN from its last 50
                                // characters (50 hex digits × 4 = 200 bits); if that throws,
                                // m_oCHUID stays null and the Wiegand parse goes on.
                                if (this.m_WF != null && Integer.parseInt(m_sWiegandBitLength) == 200) {
                                    FASCN fascn = null;
                                    try {
                                        fascn = new FASCN(sRawInput.substring((sRawInput.length() - 50)));
                                    } catch (Exception e) {
                                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                                        m_oCHUID = null;
                                        fascn = null;
                                    }
                                    if (fascn != null) {
                                        m_oCHUID = new CHUID(fascn);
                                    }
                                }

                                break;
                            case NUMERIC_ID:
                                // The number is encoded into the candidate's layout with the
                                // default facility code, so the steps below decode it like any
                                // other reading. Digits beyond long range make Long.parseLong
                                // throw, and the outer catch keeps the input as employee ID.
                                if (this.m_WF != null || DefaultWiegandFormat != null) {
                                    if (this.m_WF == null) {
                                        this.m_WF = DefaultWiegandFormat;
                                    }

                                    this.m_sBinaryString = CreateBinaryFromFormat(Long.parseLong(sRawInput), m_iDefaultFacilityCode, this.m_WF);

                                } else {
                                    throw new Exception("No Default Wiegand Format Set\r\nPlease check Settings and WF.INI file.");
                                }
                                break;
                            case DEC:
                                // The decimal value follows the last 'd'; text that is not an
                                // integer becomes -1. Its base-2 form is left-padded with zeros to
                                // the bit count: 12345 is 11000000111001, 14 bits, padded to 26.
                                String sDecNum = sRawInput.substring(sRawInput.lastIndexOf("d") + 1);
                                BigInteger bi = null;
                                try {
                                    bi = new BigInteger(sDecNum);
                                }
                                catch (Exception e) {
                                    bi = new BigInteger("-1");
                                }
                                m_sBinaryString = bi.toString(2);

                                while (m_sBinaryString.length() < m_iWiegandBitLength) {
                                    m_sBinaryString = "0" + m_sBinaryString;
                                }

                                CorrectXPressProxUnknownBadgeLen();
                                break;
                        }

                        if (m_WF != null) {
                            // When a format does not set Reverse_Byte_Order, the bits are
                            // left-padded to whole bytes and the byte order reversed: 26 bits get
                            // 6 zeros and bytes B0 B1 B2 B3 become B3 B2 B1 B0.
                            // m_iWiegandBitLength keeps the unpadded count.
                            if (m_WF.Reverse_Byte_Order == false && m_sBinaryString.length() > 0) {
                                String sBits = "";
                                int intBitCounter = m_sBinaryString.length() % 8;
                                if (intBitCounter > 0) {
                                    intBitCounter = 8 - intBitCounter;
                                }
                                int i = 0;
                                for (i = 1; i <= intBitCounter; i++) {
                                    m_sBinaryString = "0" + m_sBinaryString;
                                }
                                i = 0;
                                while (i <= m_sBinaryString.length() - 1) {
                                    sBits = m_sBinaryString.substring(i, i + 8) + sBits;
                                    i += 8;
                                }
                                m_sBinaryString = sBits;
                            }
                        }

                        Conversion.getInstance();
                        String sHexVal = Conversion.bin2hex(m_sBinaryString);
                        // The hex form starts with the bit count in upper-case hex: 26 is written
                        // "1A", 200 is "C8".
                        m_sHexString = "0x" + Integer.toHexString(m_iWiegandBitLength).toUpperCase() + sHexVal;
                        // Fields are cut from the reversed string because Field_Start counts from
                        // the last bit.
                        m_sEmpBits = GetWiegandFieldValue(this.m_WF, "Employee No", new StringBuilder(m_sBinaryString).reverse().toString());
                        m_sFacBits = GetWiegandFieldValue(this.m_WF, "Facility Code", new StringBuilder(m_sBinaryString).reverse().toString());
                        m_sEmployeeID = GetFieldValueFromBitString("Employee No", m_sBinaryString, this.m_WF, this.m_sEmpBits);

                        // The facility code text follows the field's read conversion (decimal, hex
                        // or octal), and lRequiredFacilityCodes entries must use that same text to
                        // match.
                        this.m_FacilityCode = GetFieldValueFromBitString("Facility Code", m_sBinaryString, this.m_WF, this.m_sFacBits);
                        if (this.m_FacilityCode == null) {
                            this.m_FacilityCode = Integer.toString(m_iDefaultFacilityCode);
                        }

                        // Formats with required facility codes enabled check the decoded code
                        // against their list; on rejection the employee ID is replaced by the raw
                        // input, so no decoded number is reported.
                        if (this.m_WF.Require_Facility_Codes_Enabled == true &&
                            this.m_WF.Required_Facility_Codes_For_Format != "")
                        {
                            if (this.m_WF.lRequiredFacilityCodes.contains(this.m_FacilityCode)) {
                                m_bValidFacilityCode = true;

                            } else {
                                m_bValidFacilityCode = false;
                                m_sEmployeeID = this.m_sRawInput;
                            }
                        }

                        // Parsed fields are rebuilt for every candidate, so after a loop with no
                        // accepted code they describe the last candidate.
                        FillParsedFieldValues(this.m_WF);
                        if (m_bValidFacilityCode == true)
                            break;
                    }
                }
            } else {
                // Unrecognised text records its length and content in a retry message and leaves
                // the bit fields as they were.
                int intCharCount = 0;
                try {
                    intCharCount = sRawInput.length();
                } catch (Exception e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                }
                m_sErrorMessage = "Error Reading Badge - Please Retry Scan\r\n" +
                                  "Data Length:" + intCharCount +
                                  "\r\nData:" + sRawInput;
            }
        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            m_sEmployeeID = sRawInput;
        }
    }

    /**
     * Bit length for numeric IDs; 0 when Initialize found no default format.
     */
    private int getDefaultFormatLength() {
        return DefaultWiegandFormat != null ? DefaultWiegandFormat.Number_Bits : 0;
    }

    /**
     * The three lookups over ParsedFieldValues compare trimmed, lower-cased names and use the
     * first match; a missing field gives false here and "" from the getters. GetParsedFieldValue
     * gives decimal, hex or octal text per the field's read conversion, "-1" when the field had no
     * bits.
     */
    public boolean ParsedFieldExists(String FieldName) {
        for (int intParsedValueCounter = 0; intParsedValueCounter < this.ParsedFieldValues.size(); intParsedValueCounter++) {
            if (FieldName.toLowerCase().trim().equals(this.ParsedFieldValues.get(intParsedValueCounter).Name.toLowerCase().trim())) {
                return true;
            }
        }
        return false;
    }

    public String GetParsedFieldValue(String FieldName) {
        for (int intParsedValueCounter = 0; intParsedValueCounter < this.ParsedFieldValues.size(); intParsedValueCounter++) {
            if (FieldName.toLowerCase().trim().equals(this.ParsedFieldValues.get(intParsedValueCounter).Name.toLowerCase().trim())) {
                return this.ParsedFieldValues.get(intParsedValueCounter).Value;
            }
        }
        return "";
    }

    public String GetParsedFieldBinary(String FieldName) {
        for (int intParsedValueCounter = 0; intParsedValueCounter < this.ParsedFieldValues.size(); intParsedValueCounter++) {
            if (FieldName.toLowerCase().trim().equals(this.ParsedFieldValues.get(intParsedValueCounter).Name.toLowerCase().trim())) {
                return this.ParsedFieldValues.get(intParsedValueCounter).Binary;
            }
        }
        return "";
    }

    /**
     * Rebuilds the list in the format's field order, skipping fields named "Not Defined"; each
     * entry pairs the field's bits from GetWiegandFieldValue with its text from
     * GetFieldValueFromBitString. Nothing happens while m_WF is null.
     */
    private void FillParsedFieldValues(WiegandFormat oWF) {
        if (m_WF != null) {
            if (ParsedFieldValues != null)
                this.ParsedFieldValues.clear();
            else
                ParsedFieldValues = new ArrayList();

            for (int intFieldCounter = 0; intFieldCounter < oWF.Fields.size(); intFieldCounter++) {
                if (!oWF.Fields.get(intFieldCounter).Field_Name.equals("Not Defined")) {
                    String strFieldBinaryString = GetWiegandFieldValue(oWF, oWF.Fields.get(intFieldCounter).Field_Name, new StringBuilder(m_sBinaryString).reverse().toString());
                    String strFieldDecValue = GetFieldValueFromBitString(oWF.Fields.get(intFieldCounter).Field_Name, m_sBinaryString, oWF, strFieldBinaryString);
                    ParsedFieldValue oFieldValue = new ParsedFieldValue(oWF.Fields.get(intFieldCounter).Field_Name, strFieldBinaryString, strFieldDecValue, oWF.Fields.get(intFieldCounter).Read_Conversion, oWF.Fields.get(intFieldCounter).sModifier);
                    this.ParsedFieldValues.add(oFieldValue);
                }
            }
        }
    }

    /**
     * Accepts "0x" with at least 12 characters or "x" with at least 11. A failure is passed to
     * CrashReport.writeToFile and logged; the caller goes on either way.
     */
    private void ValidateXPressProxHexStream(String sHexRaw) {
        boolean bHasHexPreamble = sHexRaw.toLowerCase().startsWith("0x");
        boolean bHasHexStreamLength = sHexRaw.length() >= 12;
        boolean bHasOmnikeyHexPreamble = sHexRaw.toLowerCase().startsWith("x");
        boolean bHasOmnikeyHexStreamLength = sHexRaw.length() >= 11;
        if ((bHasHexPreamble && bHasHexStreamLength) || (bHasOmnikeyHexPreamble && bHasOmnikeyHexStreamLength)) {
            return;
        }
        Exception e = new Exception("HEX Stream Validation Failed");
        CrashReport.writeToFile(CrashReport.getStackTrace(e));
        Log.e(TAG, "ValidateXPressProxHexStream: ", e);
    }

    /**
     * Checks a stream of the form "0d<bits>d<value>" and returns the number between the first two
     * 'd's, or -1 when that text does not parse. Failures are only recorded; the returned count is
     * used regardless.
     */
    private int ValidateXPressProxDecStream(String sDecRaw) {
        char chrCurrentChar;
        boolean bHasDecPreamble = sDecRaw.toLowerCase().startsWith("0d");
        int intdEncountered = 0;
        StringBuilder value = new StringBuilder();
        // The last character is never examined: in "0d26d12345" the 'd's at 1 and 4 are counted
        // and "26" collected. Text ending in 'd', such as "0d26d", counts one 'd' and is recorded
        // as failed, though 26 is still returned.
        for (int intChrCounter = 0; intChrCounter < sDecRaw.length() - 1; intChrCounter++) {
            chrCurrentChar = sDecRaw.toLowerCase().charAt(intChrCounter);
            if (chrCurrentChar == 'd') {
                intdEncountered++;
            } else if (intdEncountered == 1) {
                value.append(chrCurrentChar);
            }
        }
        int iValue = -1;
        try {
            iValue = Integer.parseInt(value.toString());
        }catch(Exception ex){}

        boolean bHasDecStreamCorrectDs = intdEncountered == 2 && iValue > 1;
        if (!bHasDecPreamble || !bHasDecStreamCorrectDs) {
            Exception e = new Exception("DEC Stream Validation Failed");
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.e(TAG, "ValidateXPressProxDecStream: ", e);
        }

        return iValue;
    }

    /**
     * Picks the first enabled format whose Number_Bits equals the current bit length, or leaves
     * m_WF null; used after an iClass correction changes that length.
     */
    public void SetWiegandFormat() {
        m_WF = null;
        if (m_aWF != null) {
            try {
                int i = 0;
                while (i < m_aWF.length) {
                    if (m_aWF[i].Enabled && m_aWF[i].Number_Bits == m_iWiegandBitLength) {
                        m_WF = m_aWF[i];
                        return;
                    }
                    i++;
                }
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                this.m_WF = null;
            }
        }
    }

    /**
     * Returns every enabled format matching the current bit length, in array order. The list is
     * empty when none match or m_aWF is null, and null only if reading the array throws.
     */
    public List<WiegandFormat> GetWiegandFormatsForBits() {
        ArrayList<WiegandFormat> FormatArray = null;
        FormatArray = new ArrayList<WiegandFormat>();


        if (m_aWF != null) {
            try {
                for (int i = 0; i < m_aWF.length; i++) {
                    if (m_aWF[i].Enabled && m_aWF[i].Number_Bits == m_iWiegandBitLength) {
                        FormatArray.add(m_aWF[i]);
                    }
                }
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                FormatArray = null;
            }

            return FormatArray;
        }

        return FormatArray;
    }

    /**
     * Applies only to ICLASS_READER readings of exactly 45 bits. Bit count and format are
     * re-derived from the stripped string; a reading with neither header keeps its 45 bits and is
     * still re-matched by SetWiegandFormat.
     */
    public void CorrectXPressProxUnknownBadgeLen() {
        if (m_iBadgeDataSource == DATA_SOURCE.ICLASS_READER && m_iWiegandBitLength == UNPROCESSED_RF_WIEGAND_DATA_LEN) {
            int intFirstOneLoc = 0;

            if (m_sBinaryString.startsWith(HID_VARIABLE_HEADER)) {
                // Drops the eight header bits and everything up to and including the first '1'
                // after them: with "00000001" then "0001", that '1' is at index 3 of the
                // remainder, substring(12) is kept and 45 bits leave 33.
                intFirstOneLoc = m_sBinaryString.substring(8).indexOf("1");
                m_sBinaryString = m_sBinaryString.substring(intFirstOneLoc + 9);
                m_iWiegandBitLength = m_sBinaryString.length();
            } else if (m_sBinaryString.startsWith(HID_37_BIT_HEADER)) {
                m_sBinaryString = m_sBinaryString.substring(8);
                m_iWiegandBitLength = 37;
            }
            SetWiegandFormat();
        }
    }

    /**
     * Returns the parse state to its nothing-read values: bit count and employee ID to
     * INVALID_VALUE, input type and source to UNKNOWN, strings empty, m_WF null. Facility code,
     * field bits, CHUID, ParsedFieldValues and the facility-valid flag keep their values.
     */
    public void ResetValues() {
        m_iBadgeDataSource = DATA_SOURCE.UNKNOWN;
        m_sRawInput = "";
        m_sBinaryString = "";
        m_sHexString = "";
        m_iWiegandBitLength = INVALID_VALUE;
        m_iInputType = INPUT_TYPE.UNKNOWN;
        m_WF = null;
        m_sEmployeeID = Integer.toString(INVALID_VALUE);
        m_bValidObject = false;
        m_sErrorMessage = "No Error";
    }

    /**
     * Wraps strLegalCharacters in an anchored regex character class, so it uses class syntax such
     * as "0-9"; the '*' lets an empty string match.
     */
    public boolean ValidateString(String strIn, String strLegalCharacters) {
        return Pattern.compile("^[" + strLegalCharacters + "]*$").matcher(strIn).matches();
    }

    /**
     * Needs at least 26 characters, and only characters from index 2 on are checked for '0' and
     * '1'. Shorter 0/1 strings fall through to the numeric-ID check.
     */
    private boolean IsValidWiegandBinaryString(String sInput) {
        try {
            return sInput.length() >= 26 ? ValidateString(sInput.substring(2), "0-1") : false;
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return false;
        }
    }

    /**
     * Needs "0x" in either case plus at least 10 more characters, all hex digits.
     */
    private boolean IsValidWiegandHexString(String sInput) {
        try {
            if (sInput.length() >= 12 && sInput.substring(0, 2).toLowerCase().equals("0x")) {
                return ValidateString(sInput.substring(2), "A-Fa-f0-9");
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
        return false;
    }

    /**
     * Only the "0d" prefix is checked here; ValidateXPressProxDecStream examines the rest during
     * parsing.
     */
    private boolean IsValidWiegandDecString(String sInput) {
        try  {
            return sInput.toLowerCase().startsWith("0d");
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return false;
        }
    }

    private boolean IsValidWiegandIdNumString(String sInput) {
        try {
            return ValidateString(sInput, "0-9");
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return false;
        }
    }

    /**
     * Checks run hex, decimal, binary, numeric, and the first match wins: "0x1A0123ABCD" is HEX, a
     * 26-character run of 0s and 1s is BINARY though also all digits, and "1010" is NUMERIC_ID.
     */
    private INPUT_TYPE DetermineInputType(String sInput) {
        INPUT_TYPE iReturn = INPUT_TYPE.UNKNOWN;
        if (IsValidWiegandHexString(sInput)) {
            iReturn = INPUT_TYPE.HEX;
        } else if (IsValidWiegandDecString(sInput)) {
            iReturn = INPUT_TYPE.DEC;
        } else if (IsValidWiegandBinaryString(sInput)) {
            iReturn = INPUT_TYPE.BINARY;
        } else if (IsValidWiegandIdNumString(sInput)) {
            iReturn = INPUT_TYPE.NUMERIC_ID;
        }

        return iReturn;
    }

    public boolean ValidObject() {
        return m_bValidObject;
    }

    public String ErrorMessage() {
        return m_sErrorMessage;
    }

    public DATA_SOURCE getBadgeDataSource() {
        return m_iBadgeDataSource;
    }

    /**
     * Uses Enum.valueOf, so the text must be a constant name such as "ICLASS_READER"; other text
     * throws IllegalArgumentException.
     */
    public void setBadgeDataSource(String type) {
        this.m_iBadgeDataSource = DATA_SOURCE.valueOf(type);
    }

    /**
     * FASCN, GAO_HID_READER and UNKNOWN fall through to "Not Specified".
     */
    public String getBadgeDataSourceName() {
        String strName = "Not Specified";
        switch (m_iBadgeDataSource) {
            case KEYBOARD_DEVICE:
                strName = "Keyboard Device";
                break;
            case ICLASS_READER:
                strName = "iClass Reader";
                break;
            case SMARTCARD_READER:
                strName = "Smartcard Reader";
                break;
            case SERIAL_BARCODE_READER:
                strName = "Serial Barcode Reader";
                break;
        }
        return strName;
    }

    public String getRawInput() {
        return this.m_sRawInput;
    }

    public String getBinaryString() {
        return this.m_sBinaryString;
    }

    public int getWiegandLength() {
        return this.m_iWiegandBitLength;
    }

    /**
     * Renders Output_Format by replacing %...% tokens with decoded values. Without a format or
     * template, when any '%' is left after substitution, or when a step throws, the employee ID is
     * returned. Example: "%FACILITY_CODE%-%EMPLOYEE_NO_DIGITS=6%" with facility 12 and employee
     * 1234 gives "12-001234".
     */
    public String ToString() {
        String strReturn = m_sEmployeeID;
        try {
            if (m_WF != null && m_WF.Output_Format != null && !m_WF.Output_Format.equals("")) {
                Log.d(TAG, "ToString: Formatting WF Output: " + m_WF.Output_Format);
                strReturn = m_WF.Output_Format;
                // Digit-count tokens are resolved first; a count below 1 or a missing closing '%'
                // leaves the token in place, which later sends the result back to the employee ID.
                if (strReturn.contains("%EMPLOYEE_NO_DIGITS=")) {
                    strReturn = SetNumberOfDigits("%EMPLOYEE_NO_DIGITS=", strReturn, m_sEmployeeID);
                }
                if (strReturn.contains("%FACILITY_CODE_DIGITS=")) {
                    strReturn = SetNumberOfDigits("%FACILITY_CODE_DIGITS=", strReturn, m_FacilityCode);
                }

                // Hex and binary tokens are filled only when the field bits exist; otherwise they
                // remain and force the employee-ID fallback.
                if (!TextUtils.isEmpty(m_sEmpBits)) {
                    strReturn = strReturn.replace("%EMPLOYEE_NO_HEX%", Conversion.getInstance().BinaryStringToHexString(m_sEmpBits, -1, false, false, false));
                    strReturn = strReturn.replace("%EMPLOYEE_NO_BIN%", m_sEmpBits);
                    strReturn = strReturn.replace("%EMPLOYEE_NO_DEC%", m_sEmployeeID);
                }

                if (!TextUtils.isEmpty(m_sFacBits)) {
                    strReturn = strReturn.replace("%FACILITY_CODE_HEX%", Conversion.getInstance().BinaryStringToHexString(m_sFacBits, -1, false, false, false));
                    strReturn = strReturn.replace("%FACILITY_CODE_BIN%", m_sFacBits);
                    strReturn = strReturn.replace("%FACILITY_CODE_DEC%", m_FacilityCode);
                }

                strReturn = strReturn.replace("%EMPLOYEE_NO%", m_sEmployeeID);
                strReturn = strReturn.replace("%FACILITY_CODE%", m_FacilityCode);

                // Only one NUM(...) is evaluated: the text from the first '(' in the string to the
                // next ')' goes to MathEval, the double result is truncated to a long and replaces
                // "NUM(" + text + ")".
                if (strReturn.contains("NUM(")) {
                    int startIdx = strReturn.indexOf('(');
                    int endIdx = strReturn.indexOf(')', startIdx);

                    String equation = strReturn.substring(startIdx + 1, endIdx);
                    MathEval eval = new MathEval();

                    String num = equation;
                    num = Long.toString((long) eval.evaluate(num));

                    strReturn = strReturn.replace("NUM(" + equation + ")", num);
                }

                boolean found = false;
                ParsedFieldValue value = null;

                // Any format field can be used by name: upper-cased with spaces turned to
                // underscores, "Issue Code" becomes %ISSUE_CODE%, %ISSUE_CODE_HEX%,
                // %ISSUE_CODE_BIN% or %ISSUE_CODE_DIGITS=n%, filled from the ParsedFieldValues
                // entry whose Name equals Field_Name.
                for (int i = 0; i < m_WF.Fields.size(); i++) {
                    String fieldName = m_WF.Fields.get(i).Field_Name.toUpperCase().replace(" ", "_");
                    found = false;
                    for (int j = 0; j < ParsedFieldValues.size(); j++) {
                        if (ParsedFieldValues.get(j).Name.equals(m_WF.Fields.get(i).Field_Name)) {
                            value = ParsedFieldValues.get(j);
                            found = true;
                            break;
                        }

                    }

                    try {
                        if (found) {
                            if (strReturn.contains("%" + fieldName)) {
                                if (strReturn.contains("%" + fieldName + "_DIGITS=")) {
                                    strReturn = SetNumberOfDigits("%" + fieldName + "_DIGITS=", strReturn, value.Value);
                                }
                                if (strReturn.contains("%" + fieldName + "_HEX%")) {
                                    strReturn = strReturn.replace("%" + fieldName + "_HEX%", Conversion.getInstance().BinaryStringToHexString(value.Binary, -1, false, false, false));
                                }
                                if (strReturn.contains("%" + fieldName + "_BIN%")) {
                                    strReturn = strReturn.replace("%" + fieldName + "_BIN%", value.Binary);
                                }
                                if (strReturn.contains("%" + fieldName + "%")) {
                                    strReturn = strReturn.replace("%" + fieldName + "%", value.Value);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    }
                }

                strReturn = strReturn.replace("%BINARY_STRING%", m_sBinaryString);
                strReturn = strReturn.replace("%RAW_INPUT%", m_sRawInput);

                // CHUID tokens are filled only for 200-bit readings that decoded as FASCN;
                // otherwise they stay and the employee ID is returned. _DIGITS_LEFT forms keep the
                // leading digits and pad zeros after; _DIGITS forms keep the trailing digits and
                // pad zeros before.
                if (m_oCHUID != null) {
                    if (strReturn.contains("%AGENCY_CODE_DIGITS_LEFT=")) {
                        strReturn = SetNumberOfDigits("%AGENCY_CODE_DIGITS_LEFT=", strReturn, m_oCHUID.FASCN.AgencyCode, true);
                    }
                    if (strReturn.contains("%CREDENTIAL_NUMBER_DIGITS_LEFT=")) {
                        strReturn = SetNumberOfDigits("%CREDENTIAL_NUMBER_DIGITS_LEFT=", strReturn, m_oCHUID.FASCN.CredentialNumber, true);
                    }
                    if (strReturn.contains("%CREDENTIAL_SERIES_DIGITS_LEFT=")) {
                        strReturn = SetNumberOfDigits("%CREDENTIAL_SERIES_DIGITS_LEFT=", strReturn, m_oCHUID.FASCN.CredentialSeries, true);
                    }
                    if (strReturn.contains("%INDIVIDUAL_CREDENTIAL_ISSUE_DIGITS_LEFT=")) {
                        strReturn = SetNumberOfDigits("%INDIVIDUAL_CREDENTIAL_ISSUE_DIGITS_LEFT=", strReturn, m_oCHUID.FASCN.IndividualCredentialIssue, true);
                    }
                    if (strReturn.contains("%ORGANIZATION_CATEGORY_DIGITS_LEFT=")) {
                        strReturn = SetNumberOfDigits("%ORGANIZATION_CATEGORY_DIGITS_LEFT=", strReturn, m_oCHUID.FASCN.OrganizationCategory, true);
                    }
                    if (strReturn.contains("%ORGANIZATION_IDENTIFIER_DIGITS_LEFT=")) {
                        strReturn = SetNumberOfDigits("%ORGANIZATION_IDENTIFIER_DIGITS_LEFT=", strReturn, m_oCHUID.FASCN.OrganizationIdentifier, true);
                    }
                    if (strReturn.contains("%PERSON_IDENTIFIER_DIGITS_LEFT=")) {
                        strReturn = SetNumberOfDigits("%PERSON_IDENTIFIER_DIGITS_LEFT=", strReturn, m_oCHUID.FASCN.PersonIdentifier, true);
                    }
                    if (strReturn.contains("%PERSON_ORGANIZATION_ASSOCIATION_DIGITS_LEFT=")) {
                        strReturn = SetNumberOfDigits("%PERSON_ORGANIZATION_ASSOCIATION_DIGITS_LEFT=", strReturn, m_oCHUID.FASCN.PersonOrganizationAssociation, true);

                    }
                    if (strReturn.contains("%SYSTEM_CODE_DIGITS_LEFT=")) {
                        strReturn = SetNumberOfDigits("%SYSTEM_CODE_DIGITS_LEFT=", strReturn, m_oCHUID.FASCN.SystemCode, true);
                    }
                    if (strReturn.contains("%AGENCY_CODE_DIGITS=")) {
                        strReturn = SetNumberOfDigits("%AGENCY_CODE_DIGITS=", strReturn, m_oCHUID.FASCN.AgencyCode, false);
                    }
                    if (strReturn.contains("%CREDENTIAL_NUMBER_DIGITS=")) {
                        strReturn = SetNumberOfDigits("%CREDENTIAL_NUMBER_DIGITS=", strReturn, m_oCHUID.FASCN.CredentialNumber, false);
                    }
                    if (strReturn.contains("%CREDENTIAL_SERIES_DIGITS=")) {
                        strReturn = SetNumberOfDigits("%CREDENTIAL_SERIES_DIGITS=", strReturn, m_oCHUID.FASCN.CredentialSeries, false);
                    }
                    if (strReturn.contains("%INDIVIDUAL_CREDENTIAL_ISSUE_DIGITS=")) {
                        strReturn = SetNumberOfDigits("%INDIVIDUAL_CREDENTIAL_ISSUE_DIGITS=", strReturn, m_oCHUID.FASCN.IndividualCredentialIssue, false);
                    }
                    if (strReturn.contains("%ORGANIZATION_CATEGORY_DIGITS=")) {
                        strReturn = SetNumberOfDigits("%ORGANIZATION_CATEGORY_DIGITS=", strReturn, m_oCHUID.FASCN.OrganizationCategory, false);
                    }
                    if (strReturn.contains("%ORGANIZATION_IDENTIFIER_DIGITS=")) {
                        strReturn = SetNumberOfDigits("%ORGANIZATION_IDENTIFIER_DIGITS=", strReturn, m_oCHUID.FASCN.OrganizationIdentifier, false);
                    }
                    if (strReturn.contains("%PERSON_IDENTIFIER_DIGITS=")) {
                        strReturn = SetNumberOfDigits("%PERSON_IDENTIFIER_DIGITS=", strReturn, m_oCHUID.FASCN.PersonIdentifier, false);
                    }
                    if (strReturn.contains("%PERSON_ORGANIZATION_ASSOCIATION_DIGITS=")) {
                        strReturn = SetNumberOfDigits("%PERSON_ORGANIZATION_ASSOCIATION_DIGITS=", strReturn, m_oCHUID.FASCN.PersonOrganizationAssociation, false);

                    }
                    if (strReturn.contains("%SYSTEM_CODE_DIGITS=")) {
                        strReturn = SetNumberOfDigits("%SYSTEM_CODE_DIGITS=", strReturn, m_oCHUID.FASCN.SystemCode, false);
                    }

                    strReturn = strReturn.replace("%AGENCY_CODE%", m_oCHUID.FASCN.AgencyCode);
                    strReturn = strReturn.replace("%CREDENTIAL_NUMBER%", m_oCHUID.FASCN.CredentialNumber);
                    strReturn = strReturn.replace("%CREDENTIAL_SERIES%", m_oCHUID.FASCN.CredentialSeries);
                    strReturn = strReturn.replace("%INDIVIDUAL_CREDENTIAL_ISSUE%", m_oCHUID.FASCN.IndividualCredentialIssue);
                    strReturn = strReturn.replace("%ORGANIZATION_CATEGORY%", m_oCHUID.FASCN.OrganizationCategory);
                    strReturn = strReturn.replace("%ORGANIZATION_IDENTIFIER%", m_oCHUID.FASCN.OrganizationIdentifier);
                    strReturn = strReturn.replace("%PERSON_IDENTIFIER%", m_oCHUID.FASCN.PersonIdentifier);
                    strReturn = strReturn.replace("%PERSON_ORGANIZATION_ASSOCIATION%", m_oCHUID.FASCN.PersonOrganizationAssociation);
                    strReturn = strReturn.replace("%SYSTEM_CODE%", m_oCHUID.FASCN.SystemCode);
                }

                // A leftover '%' means a token was unknown or unfilled, and the whole template is
                // dropped for the employee ID.
                if (strReturn.contains("%")) {
                    return m_sEmployeeID;
                }

                return strReturn.trim();
            }

        } catch (Exception e) {
            strReturn = m_sEmployeeID;
        }

        return strReturn;
    }


    /**
     * Replaces a "%NAME_DIGITS=n%" token with EmpNo cut or zero-padded to n digits: a is where the
     * token starts, b where n starts, c its closing '%', d the whole token. Example: 1234567 with
     * n = 4 gives "4567", 42 with n = 5 gives "00042". Every copy of that exact token is replaced;
     * on any exception the input comes back unchanged.
     */
    private String SetNumberOfDigits(String DigitFormat, String InputString, Long EmpNo) {
        try {
            int a = InputString.indexOf(DigitFormat);
            int b = a + DigitFormat.length();
            int c = InputString.indexOf("%", b);
            String d = InputString.substring(a, c + 1);
            int intDigits = Integer.parseInt(InputString.substring(b, c));
            // A count of 0 or less leaves the token, which triggers ToString's employee-ID
            // fallback.
            if (intDigits < 1) {
                return InputString;
            }
            String strEmpNo = Long.toString(EmpNo);

            if (intDigits < EmpNo.toString().length()) {
                strEmpNo = strEmpNo.substring(strEmpNo.length() - intDigits, strEmpNo.length());
            } else {
                strEmpNo = String.format("%0" + intDigits + "d", EmpNo);
            }
            return InputString.replace(d, strEmpNo);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return InputString;
        }
    }

    /**
     * Same token handling for text values: longer text keeps its last n characters, shorter text
     * is left-padded with '0', so "ABC" with n = 5 becomes "00ABC".
     */
    private String SetNumberOfDigits(String DigitFormat, String InputString, String EmpNo) {
        try {
            int a = InputString.indexOf(DigitFormat);
            int b = a + DigitFormat.length();
            int c = InputString.indexOf("%", b);
            String d = InputString.substring(a, c + 1);
            int intDigits = Integer.parseInt(InputString.substring(b, c));
            if (intDigits < 1) {
                return InputString;
            }

            String strEmpNo = EmpNo;

            if (intDigits < EmpNo.length()) {
                strEmpNo = strEmpNo.substring(strEmpNo.length() - intDigits, strEmpNo.length());
            } else {
                while (strEmpNo.length() < intDigits) {
                    strEmpNo = "0" + strEmpNo;
                }
            }
            return InputString.replace(d, strEmpNo);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return InputString;
        }
    }

    /**
     * Text variant with a side: blnFromLeft keeps the first n characters and pads zeros after,
     * otherwise the last n are kept and zeros go in front. With n = 5, "123" becomes "12300" or
     * "00123"; with n = 2, "12345" becomes "12" or "45". Text already n long is used as is.
     */
    private String SetNumberOfDigits(String DigitFormat, String InputString, String EmpNo, boolean blnFromLeft) {
        try {
            int a = InputString.indexOf(DigitFormat);
            int b = a + DigitFormat.length();
            int c = InputString.indexOf("%", b);
            String d = InputString.substring(a, c + 1);
            int intDigits = Integer.parseInt(InputString.substring(b, c));
            if (intDigits < 1) {
                return InputString;
            }

            String strEmpNo = EmpNo;

            if (intDigits < EmpNo.length()) {
                if (blnFromLeft) {
                    strEmpNo = strEmpNo.substring(0, intDigits);
                } else {
                    strEmpNo = strEmpNo.substring(strEmpNo.length() - intDigits, strEmpNo.length());
                }
            } else if (intDigits != EmpNo.length()) {
                while (strEmpNo.length() < intDigits) {
                    if (blnFromLeft) {
                        strEmpNo = strEmpNo + "0";
                    } else {
                        strEmpNo = "0" + strEmpNo;
                    }
                }
            }
            return InputString.replace(d, strEmpNo);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return InputString;
        }
    }

    public CHUID getCHUID() {
        return m_oCHUID;
    }

    public String getEmployeeID() {
        return this.m_sEmployeeID;
    }

    /**
     * The badge number is the rendered Output_Format, falling back to the employee ID.
     */
    public String getBadgeNo() {
        return this.ToString();
    }

    public String getFacilityCode() {
        return this.m_FacilityCode;
    }

    public boolean getFacilityCodeValid() {
        return this.m_bValidFacilityCode;
    }

    public String getHexString() {
        return this.m_sHexString;
    }

    public WiegandFormat getWiegandFormatType() {
        return this.m_WF;
    }

    public INPUT_TYPE getInputType() {
        return this.m_iInputType;
    }

    /**
     * DEC readings have no case and report "Not Specified".
     */
    public String getInputTypeName() {
        String strReturn = "Not Specified";
        switch (m_iInputType) {
            case HEX:
                strReturn = "Hexadecimal";
                break;
            case BINARY:
                strReturn = "Binary";
                break;
            case NUMERIC_ID:
                strReturn = "Numeric";
                break;
            case UNKNOWN:
                strReturn = "Unknown";
                break;
        }
        return strReturn;
    }

    /**
     * Returns the parity bit as "0" or "1", counting only '1' characters. With blnOdd false the
     * bit makes the count of ones even, with true odd: "1101" has three ones, so even parity gives
     * "1" and odd parity "0".
     */
    public String GetParity(String sInput, boolean blnOdd) {
        int ones = 0;
        boolean blnEven = false;
        char chrBinaryBit;
        for (char chrBit : sInput.toCharArray()) {
            chrBinaryBit = chrBit;
            if (chrBinaryBit == '1') {
                ones++;
            }
        }
        if (ones % 2 != 0) {
            blnEven = false;
        } else {
            blnEven = true;
        }
        if (blnOdd) {
            blnEven = !blnEven;
        }
        if (blnEven) {
            return "0";
        }
        return "1";
    }

    /**
     * Layout is even parity over the facility bits, 8 facility bits, 16 employee bits, odd parity
     * over the employee bits; when d2b yields those widths the total is 1 + 8 + 16 + 1 = 26.
     */
    public final String CreateStandard26BitWiegandStream(int nFacilityCode, long nEmployeeNo) {
        String sMaskedEmp = Conversion.d2b(nEmployeeNo, 16);
        String sMaskedFac = Conversion.d2b(nFacilityCode, 8);
        return GetParity(sMaskedFac, false) + sMaskedFac + sMaskedEmp + GetParity(sMaskedEmp, true);
    }

    /**
     * A fixed "00110", even parity over the facility bits, 11 facility bits, 18 employee bits and
     * odd parity over the employee bits: 5 + 1 + 11 + 18 + 1 = 36 when d2b yields those widths.
     */
    public String CreateStandard36BitWiegandStream(int nFacilityCode, long nEmployeeNo) {
        String sMaskedEmp = Conversion.d2b(nEmployeeNo, 18);
        String sMaskedFac = Conversion.d2b(nFacilityCode, 11);
        return "00110" + GetParity(sMaskedFac, false) + sMaskedFac + sMaskedEmp + GetParity(sMaskedEmp, true);
    }

    /**
     * Encodes an employee number and facility code into a format's layout and returns the bits, or
     * "" when a value needs more bits than its field or another step throws. Without a format the
     * fixed 26-bit layout is used.
     */
    public String CreateBinaryFromFormat(long nEmployeeNo, int nFacilityCode, WiegandFormat wfFormat) {
        if (wfFormat == null) {
            return CreateStandard26BitWiegandStream(nFacilityCode, nEmployeeNo);
        }
        else {
            // Modifiers are applied in reverse to undo what decoding applies: with "+100 X > 500"
            // on the employee field, employee 1100 is stored as 1000.
            for (final WiegandFormat.WIEGAND_FIELD field : wfFormat.Fields) {
                if (!field.sModifier.equals("")) {
                    if (field.Field_Name.equals("Facility Code")) {
                        nFacilityCode = (int) AdjustForModifier(nFacilityCode, field.sModifier, true);
                    } else if (field.Field_Name.equals("Employee No") || field.Field_Name.equals("Employee No (1)")) {
                        nEmployeeNo = AdjustForModifier(nEmployeeNo, field.sModifier, true);
                    }
                }
            }
        }

        String sMaskedEmp = "";
        String sMaskedFac = "";
        int bitCount = wfFormat.Number_Bits;
        // One '0' or '1' string per bit, indexed like Field_Start from the last bit; slots never
        // written become '0' when the string is assembled.
        String[] oArray = new String[bitCount];
        sMaskedEmp = Long.toBinaryString(nEmployeeNo);
        sMaskedFac = Long.toBinaryString(nFacilityCode);

        //EMP NO (1)
        List<WiegandFormat.WIEGAND_FIELD> lstWF_EmpNo = null;
        int intEmpLengthWf = 0;

        try {
            int nEvenParityIdx = 0;
            int nOddParityIdx = 0;
            for (int i = 0; i < wfFormat.Fields.size(); i++) {
                boolean isFacilityCode = wfFormat.Fields.get(i).Field_Name.equals("Facility Code");

                WiegandFormat.WIEGAND_FIELD field = wfFormat.Fields.get(i);

                // Facility Code and a single Employee No field are written immediately; a value
                // whose binary form is longer than Field_Length aborts the encoding with "".
                if (isFacilityCode) {
                    if (sMaskedFac.length() > field.Field_Length) {
                        throw new Exception("Facility code > allotted Wiegand bits");
                    } else {
                        CopyItemsFromStringToDestinationArray(sMaskedFac, field.Read_Direction, field.Field_Start, field.Field_Length, oArray);
                    }
                } else if (field.Field_Name.equals("Employee No")) {
                    if (sMaskedEmp.length() > field.Field_Length) {
                        throw new Exception("Badge # > allotted Wiegand bits");
                    } else {
                        CopyItemsFromStringToDestinationArray(sMaskedEmp, field.Read_Direction, field.Field_Start, field.Field_Length, oArray);
                    }
                }

                // Numbered "Employee No (n)" parts are only collected here and filled after the
                // loop, once their combined length is known.
                if(field.Field_Name.contains("Employee No (")){
                    if(lstWF_EmpNo == null){
                        lstWF_EmpNo = new ArrayList<>();
                    }
                    lstWF_EmpNo.add(field);
                    intEmpLengthWf += field.Field_Length;
                }
                else if (field.Field_Name.equals("Parity Even")) {
                    nEvenParityIdx = field.Field_Start;
                    oArray[field.Field_Start] = "0";
                }
                else if (field.Field_Name.equals("Parity Odd")) {
                    nOddParityIdx = field.Field_Start;
                    oArray[field.Field_Start] = "0";
                }
            }

            // The employee number is left-padded to the combined part length and cut from the most
            // significant end in part order 1 to 6: parts of 16 and 8 bits give part 1 the top 16
            // bits and part 2 the low 8.
            if(intEmpLengthWf > 0){
                while(sMaskedEmp.length() < intEmpLengthWf){
                    sMaskedEmp = "0" + sMaskedEmp;
                }
                int intEmpOffset = 0;
                for (int n = 1; n <= 6; n++) {
                    for (WiegandFormat.WIEGAND_FIELD empField : lstWF_EmpNo) {
                        if (empField.Field_Name.trim().equals("Employee No (" + n + ")")) {
                            CopyItemsFromStringToDestinationArray(sMaskedEmp.substring(intEmpOffset, intEmpOffset + empField.Field_Length), empField.Read_Direction, empField.Field_Start, empField.Field_Length, oArray);
                            intEmpOffset += empField.Field_Length;
                        }
                    }
                }
            }

            // Handle Parity Calculated on Entire Binary stream
            String strEmpAndFacBits = "";

            // Snapshot of all bits in index order with parity slots still 0; the Parity Start and
            // End values are substring bounds in this order.
            for (int i = 0; i <= bitCount - 1; i++) {
                if (oArray[i] != null && oArray[i].length() ==1) {
                    strEmpAndFacBits += oArray[i];
                } else {
                    strEmpAndFacBits += "0";
                }
            }

            // Update Parity based on StartIdx & length
            if (wfFormat.Parity_Odd_End != 0) {
                oArray[nOddParityIdx] = GetParity(strEmpAndFacBits.substring(wfFormat.Parity_Odd_Start, wfFormat.Parity_Odd_End), true);
            }
            if (wfFormat.Parity_Even_End != 0) {
                oArray[nEvenParityIdx] = GetParity(strEmpAndFacBits.substring(wfFormat.Parity_Even_Start, wfFormat.Parity_Even_End), false);
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return "";
        }

        String sBinaryString = "";

        for (int intArrayCounter = 0; intArrayCounter <= bitCount - 1; intArrayCounter++) {
            if (oArray[intArrayCounter] != null && oArray[intArrayCounter].length() == 1) {
                sBinaryString += oArray[intArrayCounter];
            } else {
                sBinaryString += "0";
            }
        }

        // Assembled lowest index first, so reversing makes Field_Start 0 the last character,
        // matching how decoding reverses before reading fields.
        sBinaryString = new StringBuilder(sBinaryString).reverse().toString();
        return sBinaryString;
    }

    /**
     * Writes strBinary into destinationArray from start to start + length - 1. The value is
     * zero-padded and reversed so its lowest bit comes first; LEFT_TO_RIGHT puts that bit at
     * start, the other direction at the end. "110" at start 4 fills 4, 5, 6 with 0, 1, 1 or with
     * 1, 1, 0. A longer value copies only its low length bits.
     */
    private void CopyItemsFromStringToDestinationArray(String strBinary,
                                                       WiegandFormat.WIEGAND_READ_DIRECTION direction,
                                                       int start,
                                                       int length,
                                                       String[] destinationArray) {
        int intBinaryCounter = 0;
        int i = 0;
        int end = start + length;

        while (strBinary.length() < length) {
            strBinary = "0" + strBinary;
        }

        strBinary = new StringBuilder(strBinary).reverse().toString();

        if (direction == WiegandFormat.WIEGAND_READ_DIRECTION.LEFT_TO_RIGHT) {
            for (i = start; i <= end - 1; i++) {
                destinationArray[i] = String.valueOf(strBinary.toCharArray()[intBinaryCounter]);
                intBinaryCounter++;
            }
        } else {
            for (i = start; i <= end - 1; i++) {
                destinationArray[start + end - 1 - i] = String.valueOf(strBinary.toCharArray()[intBinaryCounter]);
                intBinaryCounter++;
            }
        }
    }

    /**
     * Decodes one field's bits, numbered parts joined, to text: decimal by default, hex or octal
     * when the matching field's Read_Conversion says so. Missing bits give "-1", as does a null
     * format.
     */
    private String GetFieldValueFromBitString(String FieldName, String BitString, WiegandFormat wfFormat, String strBinaryVal) {
        long lngReturn = -1;
        BigInteger bigReturn = BigInteger.valueOf(-1L);

        if (wfFormat != null) {
            String strBinary = "";
            strBinary = GetWiegandFieldValue(wfFormat, FieldName, new StringBuilder(BitString).reverse().toString());
            if (strBinary.equals("") == false) {
                // A 64-digit binary value can exceed Long.MAX_VALUE, so from 64 bits BigInteger
                // parses instead of Long.parseLong.
                if (strBinary.length() >= 64) {
                    bigReturn = new BigInteger(strBinary, 2);
                } else {
                    lngReturn = Long.parseLong(strBinary, 2);
                }
            }

            String strEmpNo = "";
            if (strBinary.length() >= 64) {
                strEmpNo = bigReturn.toString();
            } else {
                strEmpNo = Long.toString(lngReturn);
            }

            // Only a field named exactly FieldName or FieldName + " (1)" supplies modifier and
            // conversion, so for a split field part 1's settings apply to the joined value.
            for (final WiegandFormat.WIEGAND_FIELD field : wfFormat.Fields) {
                if (field.Field_Name.equals(FieldName) || field.Field_Name.equals(FieldName + " (1)")) {
                    if (!field.sModifier.trim().equals("")) {
                        // Decoding applies the modifier forward: with "+100 X > 500", 1000 becomes
                        // 1100.
                        lngReturn = AdjustForModifier(lngReturn, field.sModifier, false);
                        strEmpNo = Long.toString(lngReturn);
                    }

                    // Hex comes from Long.toHexString, so letters are lower case with no leading
                    // zeros: 255 gives "ff".
                    if (!field.getRead_Conversion().equals(WiegandFormat.WIEGAND_READ_CONVERSIONS.DEC)) {
                        try {
                            if (field.getRead_Conversion() == WiegandFormat.WIEGAND_READ_CONVERSIONS.HEX) {
                                if (strBinary.length() >= 64) {
                                    strEmpNo = bigReturn.toString(16);
                                } else {
                                    strEmpNo = Long.toHexString(lngReturn);
                                }

                            } else if (field.getRead_Conversion() == WiegandFormat.WIEGAND_READ_CONVERSIONS.OCT) {
                                if (strBinary.length() >= 64) {
                                    strEmpNo = bigReturn.toString(8);
                                } else {
                                    strEmpNo = Long.toOctalString(lngReturn);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
            return strEmpNo;
        }
        return "-1";
    }

    /**
     * Collects a field's bits from BinaryString, which must already be reversed so Field_Start
     * indexes from the last bit. A field named exactly FieldName returns as soon as it is reached;
     * otherwise parts FieldName (1) to FieldName (6) are appended in that numeric order, whatever
     * their order in the format. Gives "" when nothing matches or BinaryString is empty.
     */
    private String GetWiegandFieldValue(WiegandFormat oWF, String FieldName, String BinaryString) {
        int start, length;
        String strBinary = "";
        boolean blnMatchFound = false;

        for (int intFieldNameCounter = 1; intFieldNameCounter <= 6; intFieldNameCounter++) {
            for (int intFieldCounter = 0; intFieldCounter <= oWF.Fields.size() - 1; intFieldCounter++) {
                // indexOf + 1 > 0 is a contains test; names that merely contain FieldName but are
                // neither exact nor the current numbered part are skipped.
                if (oWF.Fields.get(intFieldCounter).Field_Name.indexOf(FieldName, 0) + 1 > 0) {
                    if (oWF.Fields.get(intFieldCounter).Field_Name.trim().equals(FieldName)) {
                        blnMatchFound = true;
                    }

                    else if (!oWF.Fields.get(intFieldCounter).Field_Name.trim().equals(FieldName + " (" + intFieldNameCounter + ")")) {
                        continue;
                    }

                    length = oWF.Fields.get(intFieldCounter).Field_Length;
                    start = oWF.Fields.get(intFieldCounter).Field_Start;
                    if (!BinaryString.isEmpty()) {
                        // LEFT_TO_RIGHT fields are flipped back so the most significant bit comes
                        // first; other fields are taken as they sit in the reversed string.
                        String strPostBinary = BinaryString.substring(start, start + length);
                        if (oWF.Fields.get(intFieldCounter).Read_Direction == WiegandFormat.WIEGAND_READ_DIRECTION.LEFT_TO_RIGHT) {
                            strBinary += new StringBuilder(strPostBinary).reverse().toString();
                        } else {
                            strBinary += strPostBinary;
                        }
                    }

                    if (blnMatchFound) {
                        return strBinary;
                    }
                }
            }
        }
        return strBinary;
    }

    /**
     * Applies a field modifier. One token, such as "+5", is an unconditional step; four tokens,
     * such as "+5 X > 100", apply it only under the condition, and the second token is not read.
     * Tokens are split on single spaces. Decoding passes false, encoding true to undo the step.
     * Another token count, a bad threshold or an exception gives -1.
     */
    private long AdjustForModifier(long l, String sModifier, boolean blnUseReverseCalculation) {
        sModifier = sModifier.trim();
        String[] strLookup = sModifier.split(" ");
        try {
            // Four tokens: <operator><value> <field> <comparison> <threshold>
            if (strLookup.length == 4) {
                String strOperator = strLookup[0];
                String strComparison = strLookup[2];
                int intCompareWith = 0;
                try {
                    intCompareWith = Integer.parseInt(strLookup[3]);
                } catch (Exception e) {
                    return -1;
                }

                //If it's forward calculating, calculate unless we don't match the condition
                if (blnUseReverseCalculation == false) {
                    // '>=' and '<=' are tested before '=', '<' and '>' because those tests would
                    // also match them. Forward with "> 100": 150 is modified, 100 is returned as
                    // is.
                    if (strComparison.contains(">=")) {
                        if (l < intCompareWith) {
                            return l;
                        }
                    } else if (strComparison.contains("<=")) {
                        if (l > intCompareWith) {
                            return l;
                        }
                    } else if (strComparison.contains("=")) {
                        if (l != intCompareWith) {
                            return l;
                        }
                    } else if (strComparison.contains("<")) {
                        if (l >= intCompareWith) {
                            return l;
                        }
                    } else if (strComparison.contains(">")) {
                        if (l <= intCompareWith) {
                            return l;
                        }
                    }

                    //Do Calculation Here if doesn't meet above criteria
                    return Modify(l, strOperator, false);
                } else {
                    //Ok we're reverse calculating now
                    //First we always want to do reverse operation
                    long lngReversed = Modify(l, strOperator, true);

                    //Now we need to see if we should take it
                    if (strComparison.contains(">=")) {
                        // The undone value is kept only when the condition holds; for ">=" it is
                        // tested on the undone value, for the others on the incoming one. With
                        // "+100 X > 500", 1100 becomes 1000 and 400 stays 400.
                        if (lngReversed >= intCompareWith) {
                            return lngReversed;
                        } else {
                            return l;
                        }

                    } else if (strComparison.contains("<=")) {
                        if (l <= intCompareWith) {
                            return lngReversed;
                        } else {
                            return l;
                        }
                    } else if (strComparison.contains("=")) {
                        if (l == intCompareWith) {
                            return lngReversed;
                        } else {
                            return l;
                        }
                    } else if (strComparison.contains("<")) {
                        if (l < intCompareWith) {
                            return lngReversed;
                        } else {
                            return l;
                        }
                    } else if (strComparison.contains(">")) {
                        if (l > intCompareWith) {
                            return lngReversed;
                        } else {
                            return l;
                        }
                    }

                    //No recognised comparison, just return reversed
                    return lngReversed;
                }
            } else if (strLookup.length == 1) {
                //no "if" conditions here
                return Modify(l, strLookup[0], false);
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Applies or undoes one step written as operator and number, such as "+5", "-3", "*2" or "/4";
     * undoing swaps + with - and * with /. The work is in double and the cast truncates toward
     * zero: 7 with "/2" gives 3, undoing "*3" on 10 gives 3. An unknown operator or unparsable
     * number gives -1.
     */
    private long Modify(long l, String sOpAndValue, boolean blnUseReverseCalculation) {
        double dblReturn = 0;
        // Operators are matched anywhere in the text in the order +, -, *, /, so "*-2" takes the
        // '-' branch, "*2" fails to parse and the result is -1.
        if (sOpAndValue.contains("+")) {
            sOpAndValue = sOpAndValue.replace("+", "");
            try {
                double dblAdd = Double.parseDouble(sOpAndValue.trim());
                if (blnUseReverseCalculation == false) {
                    dblReturn = (l + dblAdd);
                } else {
                    dblReturn = (l - dblAdd);
                }
            } catch (Exception e) {
                return -1;
            }
        } else if (sOpAndValue.contains("-")) {
            sOpAndValue = sOpAndValue.replace("-", "");
            try {
                double dblSub = Double.parseDouble(sOpAndValue.trim());
                if (blnUseReverseCalculation == false) {
                    dblReturn = (l - dblSub);
                } else {
                    dblReturn = (l + dblSub);
                }
            } catch (Exception e) {
                return -1;
            }
        } else if (sOpAndValue.contains("*")) {
            sOpAndValue = sOpAndValue.replace("*", "");
            try {
                double dblMultiply = Double.parseDouble(sOpAndValue.trim());
                if (blnUseReverseCalculation == false) {
                    dblReturn = (l * dblMultiply);
                } else {
                    dblReturn = (l / dblMultiply);
                }
            } catch (Exception e) {
                return -1;
            }
        } else if (sOpAndValue.contains("/")) {
            sOpAndValue = sOpAndValue.replace("/", "");
            try {
                double dblDivide = Double.parseDouble(sOpAndValue.trim());
                if (blnUseReverseCalculation == false) {
                    dblReturn = (l / dblDivide);
                } else {
                    dblReturn = (l * dblDivide);
                }
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }

        return (long) dblReturn;
    }
}
