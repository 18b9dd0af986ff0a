/*
 * Holds the integer codes of the misccomm package: result codes, request codes for the barcode
 * scanner, magnetic stripe reader and smart card, and two unsolicited event codes. It also has two
 * helpers that turn a code and a returned value into log text. The constants are package-private,
 * so only code in com.android.internal.misccomm can refer to them. requestToString switches on raw
 * numeric literals, not on the constant names, so a code added or renumbered here needs its own
 * case there or it is labelled "<unknown request>". retToString lists int, String and byte arrays
 * element by element and falls back to toString for anything else.
 */
package com.android.internal.misccomm;

/**
 * Has only static members and keeps no state between calls, so both helpers give the same text for
 * the same input wherever they are called from.
 */
public class command {
    /**
     * 0 means success and 1 is the catch-all failure. 2 to 6 name device-level failures, and the
     * socket-level code sits at 100, well outside that range.
     */
    static final int ERR_SUCCESS = 0;
    static final int ERR_GENERIC_FAILURE = 1;
    static final int ERR_DEV_NOT_OPEN = 2;
    static final int ERR_DEV_INVALID_THREAD = 3;
    static final int ERR_DEV_TIMEOUT = 4;
    static final int ERR_DEV_COMMAND_PENDING = 5;
    static final int ERR_DEV_INVALID_RESPONSE = 6;
    static final int ERR_SOCKET_NOT_AVAILABLE = 100;

    /**
     * Request codes run without gaps from 1 to 91. 1 to 65 are scanner requests, except 2, which
     * is named for the smart card; 66 to 85 are reader requests and 86 to 91 are smart card
     * requests. Wherever a scanner feature has both a setter and a getter, they sit on consecutive
     * codes with the setter first, as in 6 and 7 for barcode length or 56 and 57 for the prefix
     * character.
     */
    static final int REQUEST_SCANNER_SET_TRIG = 1;
    static final int REQUEST_SMARTCARD_INFO = 2;
    static final int REQUEST_SCANNER_SET_READABLECODE = 3;
    static final int REQUEST_SCANNER_GET_READABLECODE = 4;
    static final int REQUEST_SCANNER_SET_ALL_READABLE = 5;
    static final int REQUEST_SCANNER_SET_BARCODE_LENGTH = 6;
    static final int REQUEST_SCANNER_GET_BARCODE_LENGTH = 7;
    static final int REQUEST_SCANNER_SET_GS1CONVERSION = 8;
    static final int REQUEST_SCANNER_GET_GS1CONVERSION = 9;
    static final int REQUEST_SCANNER_SET_UPC_OPTION = 10;
    static final int REQUEST_SCANNER_GET_UPC_OPTION = 11;
    static final int REQUEST_SCANNER_SET_EAN_OPTION = 12;
    static final int REQUEST_SCANNER_GET_EAN_OPTION = 13;
    static final int REQUEST_SCANNER_SET_CODE39_OPTION = 14;
    static final int REQUEST_SCANNER_GET_CODE39_OPTION = 15;
    static final int REQUEST_SCANNER_SET_CODABAR_OPTION = 16;
    static final int REQUEST_SCANNER_GET_CODABAR_OPTION = 17;
    static final int REQUEST_SCANNER_SET_CODE25S_OPTION = 18;
    static final int REQUEST_SCANNER_GET_CODE25S_OPTION = 19;
    static final int REQUEST_SCANNER_SET_CODE128_OPTION = 20;
    static final int REQUEST_SCANNER_GET_CODE128_OPTION = 21;
    static final int REQUEST_SCANNER_SET_IATA_OPTION = 22;
    static final int REQUEST_SCANNER_GET_IATA_OPTION = 23;
    static final int REQUEST_SCANNER_SET_MSI_OPTION = 24;
    static final int REQUEST_SCANNER_GET_MSI_OPTION = 25;
    static final int REQUEST_SCANNER_SET_UK_OPTION = 26;
    static final int REQUEST_SCANNER_GET_UK_OPTION = 27;
    static final int REQUEST_SCANNER_SET_TELEPEN_OPTION = 28;
    static final int REQUEST_SCANNER_GET_TELEPEN_OPTION = 29;
    static final int REQUEST_SCANNER_SET_CODE11_OPTION = 30;
    static final int REQUEST_SCANNER_GET_CODE11_OPTION = 31;
    static final int REQUEST_SCANNER_SET_KOREANPA_OPTION = 32;
    static final int REQUEST_SCANNER_GET_KOREANPA_OPTION = 33;
    /**
     * 34 resets to defaults and has no matching getter, which is why the setter-then-getter
     * pairing shifts from here on, with setters on odd codes at 35 and 39.
     */
    static final int REQUEST_SCANNER_SET_DEFAULT = 34;
    static final int REQUEST_SCANNER_SET_OUTPUTMODE = 35;
    static final int REQUEST_SCANNER_GET_OUTPUTMODE = 36;
    static final int REQUEST_SCANNER_TRIGGER_PRESS = 37;
    static final int REQUEST_SCANNER_TRIGGER_RELEASE = 38;
    static final int REQUEST_SCANNER_SET_BUZZER = 39;
    static final int REQUEST_SCANNER_GET_BUZZER = 40;
    static final int REQUEST_SCANNER_READ_BARCODE = 41;
    static final int REQUEST_SCANNER_SETREADMODE = 42;
    static final int REQUEST_SCANNER_GETREADMODE = 43;
    static final int REQUEST_SCANNER_SETREADTIMEOPTION = 44;
    static final int REQUEST_SCANNER_GETREADTIMEOPTION = 45;
    static final int REQUEST_SCANNER_SETNEGATIVEBARCODE = 46;
    static final int REQUEST_SCANNER_GETNEGATIVEBARCODE = 47;
    static final int REQUEST_SCANNER_SETREDUNDANCY = 48;
    static final int REQUEST_SCANNER_GETREDUNDANCY = 49;
    static final int REQUEST_SCANNER_SETMARGINCHECK = 50;
    static final int REQUEST_SCANNER_GETMARGINCHECK = 51;
    /**
     * 52 to 54 are getters only, for values the code offers no way to set.
     */
    static final int REQUEST_SCANNER_GETFIRMWAREVERSION = 52;
    static final int REQUEST_SCANNER_GETMODULETYPE = 53;
    static final int REQUEST_SCANNER_GETLIBRARYVERSION = 54;
    static final int REQUEST_SCANNER_SENDCOMMAND = 55;
    static final int REQUEST_SCANNER_SETPREFIXCHAR = 56;
    static final int REQUEST_SCANNER_GETPREFIXCHAR = 57;
    static final int REQUEST_SCANNER_SETSUFFIXCHAR = 58;
    static final int REQUEST_SCANNER_GETSUFFIXCHAR = 59;
    static final int REQUEST_SCANNER_SET_BACKUP_SETTING = 60;
    static final int REQUEST_SCANNER_SET_RESTORE_SETTING = 61;
    static final int REQUEST_SCANNER_ENABLE = 62;
    static final int REQUEST_SCANNER_DISABLE = 63;
    static final int REQUEST_SCANNER_STATUS = 64;
    /**
     * 65 is the last scanner request; SCANNER_COMMAND_MAX is defined from this constant, so a
     * scanner code added after it needs that alias moved as well.
     */
    static final int REQUEST_SCANNER_SIMULATE_KEYCODE = 65;

    // magnetic stripe reader
    static final int REQUEST_MSR_SET_ENABLE = 66;
    /**
     * Reader codes continue at 66, one past SCANNER_COMMAND_MAX, so any request code from 66 to 85
     * belongs to the reader and not the scanner.
     */
    static final int REQUEST_MSR_SET_DISABLE = 67;
    static final int REQUEST_MSR_GET_STATUS = 68;
    static final int REQUEST_MSR_OPEN = 69;
    static final int REQUEST_MSR_CLOSE = 70;
    static final int REQUEST_MSR_SET_COMMAND = 71;
    static final int REQUEST_MSR_GET_COMMAND = 72;
    static final int REQUEST_MSR_SET_PREFIX_OR_SUFFIX_COMMAND = 73;
    static final int REQUEST_MSR_SET_OUTPUT_MODE_COMMAND = 74;
    static final int REQUEST_MSR_SET_MRB_COMMAND = 75;
    static final int REQUEST_MSR_SET_KEYMAP_COMMAND = 76;
    static final int REQUEST_MSR_SET_DEFAULT_COMMAND = 77;
    static final int REQUEST_MSR_GET_FIIMWARE_VERSION_COMMAND = 78;
    static final int REQUEST_MSR_GET_OUTPUT_MODE_COMMAND = 79;
    static final int REQUEST_MSR_GET_PREFIX_SUFFIX_COMMAND = 80;
    static final int REQUEST_MSR_GET_MRB_COMMAND = 81;
    static final int REQUEST_MSR_SEND_COMMAND = 82;
    static final int REQUEST_MSR_READ_DATA_COMMAND = 83;
    static final int REQUEST_MSR_SET_BACKUP_COMMAND = 84;
    static final int REQUEST_MSR_SET_RESTORE_COMMAND = 85;

    // for smartcard
    static final int REQUEST_SMARTCARD_SET_ENABLE = 86;
    /**
     * Smart card codes take 86 to 91, the highest request codes; REQUEST_SMARTCARD_INFO at 2 lies
     * in the scanner range instead, below SCANNER_COMMAND_MAX.
     */
    static final int REQUEST_SMARTCARD_SET_DISABLE = 87;
    static final int REQUEST_SMARTCARD_GET_STATUS = 88;
    static final int REQUEST_SMARTCARD_OPEN = 89;
    static final int REQUEST_SMARTCARD_CLOSE = 90;
    static final int REQUEST_SMARTCARD_SEND_COMMAND = 91;

    /**
     * Equals 65, the highest scanner code; every reader and smart card code is above it, so a
     * comparison against it separates scanner requests from the others.
     */
    static final int SCANNER_COMMAND_MAX = REQUEST_SCANNER_SIMULATE_KEYCODE;

    /**
     * Unsolicited event codes start at 1000, far above the 1 to 91 request range, so one int can
     * carry either kind without the two colliding; requestToString labels both.
     */
    static final int UNSOL_SCANNER_DATA = 1000;
    static final int UNSOL_SCANNER_STATE_CHANGED = 1001;

    /**
     * Returns a fixed label for each of the 93 known codes, 1 to 91 plus 1000 and 1001. For
     * example, 37 gives "REQUEST_SCANNER_TRIGGER_PRESS", 69 gives "MSR_OPEN" and 1000 gives
     * "SCANNER_DATA". Because the cases are literals, a constant renumbered above keeps its old
     * label until the case is changed too.
     */
    static String requestToString(int request) {
        switch (request) {
            case 1: return "SCANNER_SET_TRIG";
            case 2: return "SMARTCARD_INFO";
            case 3: return "REQUEST_SCANNER_SET_READABLECODE";
            case 4: return "REQUEST_SCANNER_GET_READABLECODE";
            case 5: return "REQUEST_SCANNER_SET_ALL_READABLE";
            case 6: return "REQUEST_SCANNER_SET_BARCODE_LENGTH";
            case 7: return "REQUEST_SCANNER_GET_BARCODE_LENGTH";
            case 8: return "REQUEST_SCANNER_SET_GS1CONVERSION";
            case 9: return "REQUEST_SCANNER_GET_GS1CONVERSION";
            case 10: return "REQUEST_SCANNER_SET_UPC_OPTION";
            case 11: return "REQUEST_SCANNER_GET_UPC_OPTION";
            case 12: return "REQUEST_SCANNER_SET_EAN_OPTION";
            case 13: return "REQUEST_SCANNER_GET_EAN_OPTION";
            case 14: return "REQUEST_SCANNER_SET_CODE39_OPTION";
            case 15: return "REQUEST_SCANNER_GET_CODE39_OPTION";
            case 16: return "REQUEST_SCANNER_SET_CODABAR_OPTION";
            case 17: return "REQUEST_SCANNER_GET_CODABAR_OPTION";
            case 18: return "REQUEST_SCANNER_SET_CODE25S_OPTION";
            case 19: return "REQUEST_SCANNER_GET_CODE25S_OPTION";
            case 20: return "REQUEST_SCANNER_SET_CODE128_OPTION";
            case 21: return "REQUEST_SCANNER_GET_CODE128_OPTION";
            case 22: return "REQUEST_SCANNER_SET_IATA_OPTION";
            case 23: return "REQUEST_SCANNER_GET_IATA_OPTION";
            case 24: return "REQUEST_SCANNER_SET_MSI_OPTION";
            case 25: return "REQUEST_SCANNER_GET_MSI_OPTION";
            case 26: return "REQUEST_SCANNER_SET_UK_OPTION";
            case 27: return "REQUEST_SCANNER_GET_UK_OPTION";
            case 28: return "REQUEST_SCANNER_SET_TELEPEN_OPTION";
            case 29: return "REQUEST_SCANNER_GET_TELEPEN_OPTION";
            case 30: return "REQUEST_SCANNER_SET_CODE11_OPTION";
            case 31: return "REQUEST_SCANNER_GET_CODE11_OPTION";
            case 32: return "REQUEST_SCANNER_SET_KOREANPA_OPTION";
            case 33: return "REQUEST_SCANNER_GET_KOREANPA_OPTION";
            case 34: return "SCANNER_SET_DEFAULT";
            case 35: return "SCANNER_SET_OUTPUTMODE";
            case 36: return "SCANNER_GET_OUTPUTMODE";
            case 37: return "REQUEST_SCANNER_TRIGGER_PRESS";
            case 38: return "REQUEST_SCANNER_TRIGGER_RELEASE";
            case 39: return "REQUEST_SCANNER_SET_BUZZER";
            case 40: return "REQUEST_SCANNER_GET_BUZZER";
            case 41: return "REQUESE_SCANNER_READ_BARCODE";
            case 42: return "REQUEST_SCANNER_SETREADMODE";
            case 43: return "REQUEST_SCANNER_GETREADMODE";
            case 44: return "REQUEST_SCANNER_SETREADTIMEOPTION";
            case 45: return "REQUEST_SCANNER_GETREADTIMEOPTION";
            case 46: return "REQUEST_SCANNER_SETNEGATIVEBARCODE";
            case 47: return "REQUEST_SCANNER_GETNEGATIVEBARCODE";
            case 48: return "REQUEST_SCANNER_SETREDUNDANCY";
            case 49: return "REQUEST_SCANNER_GETREDUNDANCY";
            case 50: return "REQUEST_SCANNER_SETMARGINCHECK";
            case 51: return "REQUEST_SCANNER_GETMARGINCHECK";
            case 52: return "REQUEST_SCANNER_GETFIRMWAREVERSION";
            case 53: return "REQUEST_SCANNER_GETMODULETYPE";
            case 54: return "REQUEST_SCANNER_GETLIBRARYVERSION";
            case 55: return "REQUEST_SCANNER_SENDCOMMAND";
            case 56: return "REQUEST_SCANNER_SETPREFIXCHAR";
            case 57: return "REQUEST_SCANNER_GETPREFIXCHAR";
            case 58: return "REQUEST_SCANNER_SETSUFFIXCHAR";
            case 59: return "REQUEST_SCANNER_GETSUFFIXCHAR";
            case 60: return "SCANNER_SET_BACKUP_SETTING";
            case 61: return "SCANNER_SET_RESTORE_SETTING";
            case 62: return "REQUEST_SCANNER_ENABLE";
            case 63: return "REQUEST_SCANNER_DISABLE";
            case 64: return "REQUEST_SCANNER_STATUS";
            case 65: return "REQUEST_SCANNER_SIMULATE_KEYCODE";

            //--magnetic stripe reader--
            case 66: return "MSR_SET_ENABLE";
            case 67: return "MSR_SET_DISABLE";
            case 68: return "MSR_GET_STATUS";
            case 69: return "MSR_OPEN";
            case 70: return "MSR_CLOSE";
            case 71: return "MSR_SET_COMMAND";
            case 72: return "MSR_GET_COMMAND";
            case 73: return "MSR_SET_PREFIX_OR_SUFFIX_COMMAND";
            case 74: return "MSR_SET_OUTPUT_MODE_COMMAND";
            case 75: return "MSR_SET_MRB_COMMAND";
            case 76: return "MSR_SET_KEYMAP_COMMAND";
            case 77: return "MSR_SET_DEFAULT_COMMAND";
            case 78: return "MSR_GET_FIIMWARE_VERSION_COMMAND";
            case 79: return "MSR_GET_OUTPUT_MODE_COMMAND";
            case 80: return "MSR_GET_PREFIX_SUFFIX_COMMAND";
            case 81: return "MSR_GET_MRB_COMMAND";
            case 82: return "MSR_SEND_COMMAND";
            case 83: return "MSR_READ_DATA_COMMAND";
            case 84: return "MSR_SET_BACKUP_COMMAND ";
            case 85: return "MSR_SET_RESTORE_COMMAND";

            //---smartcard----
            case 86: return "SMARTCARD_SET_ENABLE ";
            case 87: return "SMARTCARD_SET_DISABLE";
            case 88: return "SMARTCARD_GET_STATUS";
            case 89: return "SMARTCARD_OPEN";
            case 90: return "SMARTCARD_CLOSE";
            case 91: return "SMARTCARD_SEND_COMMAND";


            case 1000: return "SCANNER_DATA";
            case 1001: return "UNSOL_SCANNER_STATE_CHANGED";

            // Any other value, such as 0, 92, 999 or a negative number, lands here instead of
            // throwing, so any int can be passed in.
            default: return "<unknown request>";
        }
    }

    /**
     * Checks the runtime type of ret in turn, int[] then String[] then byte[], and formats the
     * first that matches; anything else goes to its own toString.
     */
    static String retToString(int req, Object ret) {
        // A null result gives an empty string rather than "null", so appending it to a log line
        // adds nothing.
        if (ret == null) return "";
        int length;
        StringBuilder sb;

        // Each array branch writes a type tag, then the elements joined by ", ", then a closing
        // brace. Element 0 is written before the loop and each later one is prefixed with the
        // separator, so there is no trailing comma: {3, 7} becomes "int{3, 7}".
        if (ret instanceof int[]) {
            int[] intArray = (int[]) ret;
            length = intArray.length;
            sb = new StringBuilder("int{");
            // Skipping index 0 when the length is zero avoids an ArrayIndexOutOfBoundsException
            // and gives "int{}" for an empty array.
            if (length > 0) {
                sb.append(intArray[0]);
                for (int i = 1; i < length; i++) {
                    sb.append(", ").append(intArray[i]);
                }
            }
            sb.append("}");
            return sb.toString();
        } else if (ret instanceof String[]) {
            String[] strArray = (String[]) ret;
            length = strArray.length;
            sb = new StringBuilder("String{");
            if (length > 0) {
                // StringBuilder appends a null element as the text "null", so {"a", null} becomes
                // "String{a, null}".
                sb.append(strArray[0]);
                for (int i = 1; i < length; i++) {
                    sb.append(", ").append(strArray[i]);
                }
            }
            sb.append("}");
            return sb.toString();
        } else if (ret instanceof byte[]) {
            byte[] byteArray = (byte[]) ret;
            length = byteArray.length;
            sb = new StringBuilder("byte{");
            if (length > 0) {
                // Bytes are appended as signed decimal numbers, not hex, so a byte holding 0xFF
                // shows as -1 and {1, -1} becomes "byte{1, -1}".
                sb.append(byteArray[0]);
                for (int i = 1; i < length; i++) {
                    sb.append(", ").append(byteArray[i]);
                }
            }
            sb.append("}");
            return sb.toString();
        } else {
            // An array type not handled above, such as long[], prints only as its type name and
            // identity hash, not its elements.
            return ret.toString();
        }
    }
}
