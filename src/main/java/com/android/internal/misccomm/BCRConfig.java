/*
 * Holds the barcode reader's settings as public fields with fixed defaults and saves them to, or
 * loads them from, an XML document. The nested constant classes list the allowed values for those
 * fields and the index ranges of the two arrays. Saving runs backup or flush, then writeToFile,
 * then writeThisXml, which writes plain values, int arrays, byte arrays and one block per
 * symbology option object. Loading runs restore or loadBCRConfig, then readThisXml, which sends
 * each start tag by element name to readInt, readString, readIntArray, readByteArray or an option
 * object's readXml. A field is overwritten only when its key appears in the file, so loading on
 * top of the shared getInstance object keeps any values the file lacks.
 */
package com.android.internal.misccomm;

import android.os.Environment;
import android.os.FileUtils;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Xml;

import com.android.internal.util.FastXmlSerializer;
import com.android.internal.util.XmlUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * barcode config class
 * access the base configuration
 */
public class BCRConfig {

    /**
     * Shared instance, null until the first getInstance call creates it.
     */
    private static BCRConfig sConfig = null;

    // Margin settings for UPC / EAN
    public static class BCRMargin {
        /**
         * Values for mMargin; the constructor picks BCR_MARGIN_CHECK_NORMAL.
         */
        public static final int BCR_MARGIN_CHECK_NO = 0x00; /* No Margin Check */
        public static final int BCR_MARGIN_CHECK_1OF7 = 0x01; /*1/7 Margin Check */
        public static final int BCR_MARGIN_CHECK_2OF7 = 0x02; /*2/7 Margin Check*/
        public static final int BCR_MARGIN_CHECK_3OF7 = 0x03; /*3/7 Margin Check*/
        public static final int BCR_MARGIN_CHECK_4OF7 = 0x04; /*4/7 Margin Check*/
        public static final int BCR_MARGIN_CHECK_5OF7 = 0x05; /*5/7 Margin Check*/
        public static final int BCR_MARGIN_CHECK_6OF7 = 0x06; /*6/7 Margin Check*/
        public static final int BCR_MARGIN_CHECK_NORMAL = 0x07; /* Check for margin (quiet zone) (default)*/
    }

    // Redundancy settings
    public static class BCRRedundancy {
        /**
         * Values for mRedundancy, a count of redundant reads from 0 to 8; the constructor picks
         * BCR_REDUNDANCY_1.
         */
        public static final int BCR_REDUNDANCY_0 = 0;  /* Redundant reads "0", super fast */
        public static final int BCR_REDUNDANCY_1 = 1;  /* Redundant reads "1" (default) */
        public static final int BCR_REDUNDANCY_2 = 2;  /* Redundant reads "2", extremely safe */
        public static final int BCR_REDUNDANCY_3 = 3;  /* Redundant reads "3" */
        public static final int BCR_REDUNDANCY_4 = 4;  /* Redundant reads "4" */
        public static final int BCR_REDUNDANCY_5 = 5;  /* Redundant reads "5" */
        public static final int BCR_REDUNDANCY_6 = 6;  /* Redundant reads "6" */
        public static final int BCR_REDUNDANCY_7 = 7;  /* Redundant reads "7" */
        public static final int BCR_REDUNDANCY_8 = 8;  /* Redundant reads "8", super safe */
    }

    // Read time settings
    public static class BCRReadTime {
        /**
         * Values for mReadTime: 0 to 9 form a rising scale, and INDEFINITE is 0xff, well outside
         * it; the constructor picks BCR_READ_TIME_2.
         */
        public static final int BCR_READ_TIME_0 = 0;  /* Single scan, reading time "0", super fast */
        public static final int BCR_READ_TIME_1 = 1;  /* Minimum time for multiple scans, super fast */
        public static final int BCR_READ_TIME_2 = 2;  /* Minimum time for multiple scans, super fast, doubled ( default )*/
        public static final int BCR_READ_TIME_3 = 3;  /* reading time = 0.61 sec*/
        public static final int BCR_READ_TIME_4 = 4;  /* reading time = 0.80 sec*/
        public static final int BCR_READ_TIME_5 = 5;  /* reading time = 1.00 sec*/
        public static final int BCR_READ_TIME_6 = 6;  /* reading time = 1.23 sec*/
        public static final int BCR_READ_TIME_7 = 7;  /* reading time = 1.50 sec*/
        public static final int BCR_READ_TIME_8 = 8;  /* reading time = 1.80 sec*/
        public static final int BCR_READ_TIME_9 = 9;   /* reading time = 2.50 sec*/
        public static final int BCR_READ_TIME_INDEFINITE = 0xff;   /* READ TIME INDEFINITE*/
    }

    // BCR flag
    public static class BCRFlag {
        /**
         * Values for mFlag; the constructor picks BCR_BARCODE_POSITIVE.
         */
        public static final int BCR_BARCODE_UNKNOWN = 0x00;                        /* Automatic barcode type detection */
        public static final int BCR_BARCODE_POSITIVE = 0x01;                       /* Scans positive barcodes, default value */
        public static final int BCR_BARCODE_NEGATIVE = 0x02;
    }

    // Code length modes
    public static class BCRCodeLengthMode {
        public static final int FIX_LENGTH = 0x00;     /* Readable text field of the fixed number of digits */
        public static final int MINI_LENGTH = 0x01;   /* Readable low number of digits of a text field */
        public static final int MAX_LENGTH = 0x02;  /* Maximum area readable number of characters */
    }

    /**
     * Row indexes into mLength. CODE_MAX (25) is the row count, and row i is saved under the key
     * KEY_BCR_LENGTH followed by i, so row 6 (CODE128) becomes KEY_BCR_LENGTH6.
     */
    public static class BCRCodeLengthType {
        public static final int CODE_RESET_SETTING = 0;
        public static final int CODE_CODE39 = 1;
        public static final int CODE_CODABAR = 2;
        public static final int CODE_INDUSTRIAL_2OF5 = 3;
        public static final int CODE_INTERLEAVED_2OF5 = 4;
        public static final int CODE_CODE93 = 5;
        public static final int CODE_CODE128 = 6;
        public static final int CODE_MSI_PLESSEY = 7;
        public static final int CODE_IATA = 8;
        public static final int CODE_PDF417 = 9;
        public static final int CODE_QR_CODE = 10;
        public static final int CODE_DATAMATRIX = 11;
        public static final int CODE_MAXI_CODE = 12;
        public static final int CODE_AZTEC = 13;
        public static final int CODE_MICRO_PDF417 = 14;
        public static final int CODE_GS1_DATABAR = 15;
        public static final int CODE_COMPOSITE = 16;
        public static final int CODE_EAN_128 = 17;
        public static final int CODE_SCODE = 18;
        public static final int CODE_UK_PLESSEY = 19;
        public static final int CODE_MATRIX_2OF5_AND_CHINESE_POST_MAT = 20;
        public static final int CODE_TELEPEN = 21;
        public static final int CODE_CODABLOCK_F = 22;
        public static final int CODE_CODE11 = 23;
        public static final int CODE_CHINESE_SENSIBLE = 24;
        public static final int CODE_MAX = 25;
    }

    // Supported barcode types
    public static class BCRCodeType {
        /**
         * Indexes into mReadableCode. CODETYPE_MAX (49) is the array length, so CODE_MICRO_PDF417
         * at 48 is the last valid slot.
         */
        public static final int CODE_UPC_A = 0;
        public static final int CODE_UPC_A_2 = 1;
        public static final int CODE_UPC_A_5 = 2;
        public static final int CODE_EAN = 3;                        /*!<  EAN-8 , EAN-13*/
        public static final int CODE_EAN_2 = 4;
        public static final int CODE_EAN_5 = 5;
        public static final int CODE_CODE39 = 6;
        public static final int CODE_Tri_Optic = 7;               /*!<  Tri-Optic Codeformat: Code 39 is not supported*/
        public static final int CODE_CODABAR = 8;
        public static final int CODE_INDUSTRIAL_2OF5 = 9;
        public static final int CODE_INTERLEAVED_2OF5 = 10;
        public static final int CODE_SCODE = 11;                 /*!<  Applicable only SCAN MODULE SE*/
        public static final int CODE_MATRIX_2OF5 = 12;           /*!< Has been replaced by CHINESE POSTAL 2OF5. */
        public static final int CODE_CHINESE_POST_MAT = 13;            /*!< Chinese post mail, Matrix 2 of 5*/
        public static final int CODE_KOREAN_POSTAL_AU = 14;      /*!<  Scan Modules SE*/
        public static final int CODE_INTELLIGENT_MAIL = 15;      /*!<  Can not be activated together with POSTNET*/
        public static final int CODE_POSTNET = 16;               /*!<  POSTNET as well as USPS*/
        public static final int CODE_IATA = 17;
        public static final int CODE_MSI_PLESSEY = 18;
        public static final int CODE_TELEPEN = 19;
        public static final int CODE_UK_PLESSEY = 20;
        public static final int CODE_CODE128 = 21;
        public static final int CODE_CODE93 = 22;
        public static final int CODE_CODE11 = 23;
        public static final int CODE_GS1_DATABAR = 24;            /*!<  Aka CC-B defined RSS-14 according to ISO IS 24724). RSS is no longer used to denote this code*/
        public static final int CODE_GS1_DATABAR_LIMITED = 25;    /*!<  Aka CC-C*/
        public static final int CODE_GS1_DATABAR_EXPANDED = 26;   /*!<  Aka CC-C*/
        public static final int CODE_EAN13 = 27;                  /*!<  2D version handles CC-C EAN-13 (aka CC-C defined RSS 14, ISO IS 24724) RSS is no longer used to denote this code  */
        public static final int CODE_EAN13_2 = 28;
        public static final int CODE_EAN13_5 = 29;
        public static final int CODE_EAN8 = 30;
        public static final int CODE_EAN8_2 = 31;
        public static final int CODE_EAN8_5 = 32;
        public static final int CODE_GS1_128 = 33;                /*!<  Cannot be opened together with Code 128 as one table is replaced.*/
        public static final int CODE_JPN = 34;
        public static final int CODE_GS1_CC_A_B_C = 35;
        public static final int CODE_EAN13_CC_A_B = 36;
        public static final int CODE_UPCA_CC_A_B = 37;
        public static final int CODE_CODABLOCK_F = 38;            /*!<  Codeformat: Code 39 and Tri-Optic are not supported (DataMDL1)*/
        public static final int CODE_DATAMATRIX_ECC000_140 = 39;  /*!<  Cannot identify ECC000-ECC140 and ECC200*/
        public static final int CODE_DATAMATRIX_ECC200 = 40;
        public static final int CODE_AZTEC = 41;
        public static final int CODE_AZTEC_RUNES = 42;
        public static final int CODE_CHINESE_SENSIBLE = 43;       /*!< Includes HAN XIN */
        public static final int CODE_QR_CODE = 44;
        public static final int CODE_MICRO_QR_CODE = 45;
        public static final int CODE_MAXI_CODE = 46;
        public static final int CODE_PDF417 = 47;
        public static final int CODE_MICRO_PDF417 = 48;
        public static final int CODETYPE_MAX = 49;
    }

    // barcode reading mode
    public static class BCRReadMode {
        /**
         * Values for mReadMode; the constructor picks BCR_READMODE_SINGLE.
         */
        public static final int BCR_READMODE_SINGLE = 0x00;
        public static final int BCR_READMODE_MULTIPLE = 0x01;
    }

    // barcode buzzer volume
    public static class BCRBuzzerVolume {
        /**
         * Values for mBuzzerVolume; the constructor picks BCR_BUZZER_VOLUME_HIGH.
         */
        public static final int BCR_BUZZER_MUTE = 0x00;
        public static final int BCR_BUZZER_VOLUME_LOW = 0x01;
        public static final int BCR_BUZZER_VOLUME_MIDDLE = 0x02;
        public static final int BCR_BUZZER_VOLUME_HIGH = 0x03;
    }

    // Output mode
    public static class BCROutputMode {
        /**
         * Values for mOutputMode; the constructor picks BCR_OUTPUT_MODE_KEYCODE.
         */
        public static final int BCR_OUTPUT_MODE_UNKNOWN = 0x00;
        public static final int BCR_OUTPUT_MODE_BUFFER = 0x01;
        public static final int BCR_OUTPUT_MODE_KEYCODE = 0x02;
        public static final int BCR_OUTPUT_MODE_CLIPBOARD = 0x03;
        public static final int BCR_OUTPUT_MODE_INTENT = 0x04;
    }

    // Module type
    public static class BCRModuleType {
        public static final int BCR_MODULE_TYPE_UNKNOWN = 0x00;
        public static final int BCR_MODULE_TYPE_MDL = 0x01;   // laser ccd, old barcode miniscan
        public static final int BCR_MODULE_TYPE_MDI = 0x02;   // image, new barcode miniscan
    }

    // KeydataPrefix and KeyDataSuffix
    public static final int MAX_PREFIX_SUFFIX = 4;

    /**
     * Each int setting from here down to mShowIcon is saved as an int element under its own key
     * (OUTPUTMODE, BUZZERVOLUME and so on), and readInt matches that key to put the value back.
     */
    public int mOutputMode;
    public int mBuzzerVolume;
    public int mReadMode;
    public int mReadTime;
    public int mFlag;
    public int mRedundancy;
    public int mMargin;
    /**
     * Defaults to 1 and is saved under KEY_ALLREADABLE.
     */
    public int mAllReadable; // all readable or all unreadable for all barcode
    /**
     * One flag per BCRCodeType index, CODETYPE_MAX entries long and all 0 by default; saved as the
     * int-array KEY_READABLECODE.
     */
    public int[] mReadableCode; // readable value cursr to barcode type
    /**
     * CODE_MAX rows of 3 ints each, all zero by default; every row is saved and read back as its
     * own int-array.
     */
    public int[][] mLength;
    public int mGS1Conversion;
    /**
     * Fixed 4-byte buffer. readByteArray copies a loaded array in from index 0, so a PREFIX_BYTE
     * array in the file must have at most 4 items.
     */
    public byte[] mPrefixByte = new byte[MAX_PREFIX_SUFFIX];
    /**
     * Allocated in the constructor with the same 4-byte size; byte 0 is a carriage return and the
     * other bytes are zero.
     */
    public byte[] mSuffixByte;
    /**
     * readString sets mPrefix and mSuffix from string elements keyed PREFIX and SUFFIX. The suffix
     * defaults to a single carriage return, matching the first default byte of mSuffixByte.
     */
    public String mPrefix = "";
    public String mSuffix = String.valueOf('\r');
    /**
     * Saved under NOTIFICATION and restored by readInt.
     */
    public int mNotificationMode = 0; // not enable default
    /**
     * Saved under NOTIFICATION_PATH and restored by readString.
     */
    public String mNotificationFilepath = "";
    /**
     * Defaults to 1 and is saved under KEY_BCR_SHOW_ICON.
     */
    public int mShowIcon = 1;

    /**
     * Per-symbology option objects. Each one writes its own XML in writeThisXml and is read back
     * by its readXml once readThisXml meets its KEY_BCR_...OPTION start tag. toString and
     * writeThisXml call them directly, so they must not be null.
     */
    public UPC_Option mUPCOption;
    public EAN_Option mEANOption;
    public CODE39_Option mCODE39Option;
    public CODABAR_Option mCODABAROption;
    public CODE25S_Option mCODE25SOption;
    public CODE128_Option mCODE128Option;
    public IATA_Option mIATAOption;
    public MSI_Option mMSIOption;
    public UK_Option mUKOption;
    public TELEPEN_Option mTELEPENOption;
    public CODE11_Option mCODE11Option;
    public KOREANPA_Option mKOREANPAOption;

    /**
     * Log tag used by the save and load paths.
     */
    private static final String TAG = "BCRConfiguration";
    /**
     * The file bcrconfig.xml directly under the system data directory; flush writes here.
     */
    public static final String BCRCONFIG_PATH = new File(Environment.getDataDirectory(), "bcrconfig.xml").getPath();

    /** singleton */
    public static BCRConfig getInstance() {
        // Builds the instance on the first call and hands back that same object on every later
        // call. Its constructor also sets two system properties.
        if (sConfig == null) {
            sConfig = new BCRConfig();
        }
        return sConfig;
    }

    /**
     * Builds a single-line summary of the settings, ending in a newline, for logging. Each option
     * object adds its own toString output.
     */
    @Override
    public String toString() {
        /** Modify with the field in BCRConfig */
        StringBuilder result = new StringBuilder(" mOutputMode: ")
                .append(mOutputMode)
                .append(" mReadMode: ")
                .append(mReadMode)
                .append(" mReadTime: ")
                .append(mReadTime)
                .append(" mFlag: ")
                .append(mFlag)
                .append(" mRedundancy: ")
                .append(mRedundancy)
                .append(" mMargin: ")
                .append(mMargin)
                .append(" mPrefix: ")
                .append(mPrefix)
                .append(" mSuffix: ")
                .append(mSuffix)
                .append(" mReadableCode:")
                .append(mReadableCode)
                .append(" mAllReadable:")
                .append(mAllReadable)
                .append(" mLength:")
                .append(mLength)
                .append(" mGS1Conversion:")
                .append(mGS1Conversion)
                .append(" mUPC:")
                .append(mUPCOption.toString())
                .append(" mEANOption:")
                .append(mEANOption.toString())
                .append(" mCODE39Option:")
                .append(mCODE39Option.toString())
                .append(" mCODABAROption:")
                .append(mCODABAROption.toString())
                .append(" mCODE25SOption:")
                .append(mCODE25SOption.toString())
                .append(" mCODE128Option:")
                .append(mCODE128Option.toString())
                .append(" mIATAOption:")
                .append(mIATAOption.toString())
                .append(" mMSIOption:")
                .append(mMSIOption.toString())
                .append(" mUKOption:")
                .append(mUKOption.toString())
                .append(" mTELEPENOption:")
                .append(mTELEPENOption.toString())
                .append(" mCODE11Option:")
                .append(mCODE11Option.toString())
                .append(" mKOREANPAOption:")
                .append(mKOREANPAOption.toString())
                .append('\n');
        return result.toString();
    }

    /**
     * Sets every setting to its default. Building any instance, including the one inside
     * getInstance, also writes two system properties.
     */
    public BCRConfig() {
        mOutputMode = BCROutputMode.BCR_OUTPUT_MODE_KEYCODE;
        mBuzzerVolume = BCRBuzzerVolume.BCR_BUZZER_VOLUME_HIGH;
        mReadMode = BCRReadMode.BCR_READMODE_SINGLE;
        mReadTime = BCRReadTime.BCR_READ_TIME_2;
        mFlag = BCRFlag.BCR_BARCODE_POSITIVE;
        mRedundancy = BCRRedundancy.BCR_REDUNDANCY_1;
        mMargin = BCRMargin.BCR_MARGIN_CHECK_NORMAL;
        // New Java arrays already hold zeros, so this loop and the two below only restate the
        // defaults before the suffix byte is set.
        for (int i = 0; i < MAX_PREFIX_SUFFIX; ++i) {
            mPrefixByte[i] = 0x00;
        }
        mSuffixByte = new byte[MAX_PREFIX_SUFFIX];
        for (int i = 0; i < MAX_PREFIX_SUFFIX; ++i) {
            mSuffixByte[i] = 0x00;
        }
        // The suffix byte buffer starts with a carriage return, the same default as the mSuffix
        // string.
        mSuffixByte[0] = '\r';
        mReadableCode = new int[BCRCodeType.CODETYPE_MAX];
        for (int i = 0; i < BCRCodeType.CODETYPE_MAX; ++i) {
            mReadableCode[i] = 0;
        }
        mAllReadable = 1;
        // The inner size 3 sets how many ints each length row holds, and so the num written for
        // each KEY_BCR_LENGTH array.
        mLength = new int[BCRCodeLengthType.CODE_MAX][3];
        for (int i = 0; i < BCRCodeLengthType.CODE_MAX; i++) {
            for (int j = 0; j < 3; j++) {
                mLength[i][j] = 0x00;
            }
        }
        mGS1Conversion = 0x00;
        mUPCOption = new UPC_Option();
        mEANOption = new EAN_Option();
        mCODE39Option = new CODE39_Option();
        mCODABAROption = new CODABAR_Option();
        mCODE25SOption = new CODE25S_Option();
        mCODE128Option = new CODE128_Option();
        mIATAOption = new IATA_Option();
        mMSIOption = new MSI_Option();
        mUKOption = new UK_Option();
        mTELEPENOption = new TELEPEN_Option();
        mCODE11Option = new CODE11_Option();
        mKOREANPAOption = new KOREANPA_Option();
        // These two properties are set to "true" each time a BCRConfig is constructed, apart from
        // any loaded file.
        SystemProperties.set("anydata.bcr.key.left", "true");
        SystemProperties.set("anydata.bcr.key.right", "true");

        // Reassigns the same defaults the field initializers already gave.
        mNotificationMode = 0;
        mNotificationFilepath = "";
        mShowIcon = 1;
    }

    public void saveInMemory() {
        synchronized(this) {
            // modify the save functions
        }
    }

    public void update() {
        synchronized(this) {
            // modify the update funcitons
        }
    }

    /*
     * Write out the configure file to specific file
     */
    public boolean backup(String path) {
        // Returns false when the file cannot be opened or the write fails; a failed write deletes
        // the file it started.
        return writeToFile(path);
    }

    /*
     * Read out from the backup configure file
     */
    public boolean restore(String path) {
        // Fields whose keys are not in the file keep their current values. The result is true only
        // if the whole document parsed up to the root end tag.
        return loadBCRConfig(path);
    }

    /** Flush the data to internal known file */
    public boolean flush() {
        // Saves the current settings to the fixed data-directory path.
        return backup(BCRCONFIG_PATH);
    }

    /**
     * Opens the file, writes the XML, syncs it to storage and closes it, returning true on
     * success. If the first open fails, it tries once to create the parent directory and open the
     * file again.
     */
    private boolean writeToFile(String path) {
        FileOutputStream str = null;
        File confFile = null;
        boolean ret = true;
        try {
            confFile = new File(path);
            str = new FileOutputStream(confFile);
        }
        catch (FileNotFoundException e1) {
            //try to create the directory
            if(!confFile.getParentFile().mkdir())
            {
                // mkdir creates only the direct parent and returns false if that directory already
                // exists or its own parent is missing; in either case the method stops here.
                Log.e(TAG, "Couldn't create directory for file " + confFile);
                return false;
            }
            else {
                try {
                    // Second try after the directory was created. If this also fails, str stays
                    // null and the block below returns false.
                    str = new FileOutputStream(confFile);
               } catch (FileNotFoundException e) {
                   Log.e(TAG, "Couldn't create file " + confFile, e);
               }
            }

        }
        try {
            if(str == null) {
                return false;
            }
            // The caller owns the stream, since writeThisXml does not close it. FileUtils.sync
            // pushes the written bytes to storage before close, so a crash right after a
            // successful return does not leave an empty file.
            writeThisXml(str);
            FileUtils.sync(str);
            str.close();
        } catch (XmlPullParserException e) {
            Log.w(TAG, "writeToFile: Got exception:", e);
            ret = false;
        } catch (IOException e) {
            Log.w(TAG, "writeToFile: Got exception:", e);
            ret = false;
        } finally {
            if (str != null) {
                try {
                    str.close();
                } catch (IOException e) {
                    Log.w(TAG, "writeToFile: Got exception:", e);
                }
            }
        }
        // After an XML or I/O error, the partly written file is removed so a later load cannot
        // parse a cut-off document.
        if (!ret) {
            if (confFile.exists()) {
                if (!confFile.delete()) {
                    Log.e(TAG, "Couldn't clean up partially-written file " + confFile);
                }
            }
        }
        return ret;
    }

    /**
     * Writes one BCRConfig root element holding, in order: the int settings, the prefix and suffix
     * byte arrays, the readable-code array, notification and icon settings, the 25 length rows,
     * GS1 conversion, and then the twelve option blocks. The stream is left open for the caller.
     */
    public void writeThisXml(final OutputStream outputStream) throws XmlPullParserException, IOException {
        XmlSerializer serializer = new FastXmlSerializer();
        serializer.setOutput(outputStream, "utf-8");
        serializer.startDocument(null, true);
        // Turns on the indented-output feature, which makes the file readable in a text editor.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        serializer.startTag(null, "BCRConfig");

        XmlUtils.writeValueXml(mOutputMode, "OUTPUTMODE", serializer);
        XmlUtils.writeValueXml(mBuzzerVolume, "BUZZERVOLUME", serializer);
        XmlUtils.writeValueXml(mReadMode, "READMODE", serializer);
        XmlUtils.writeValueXml(mReadTime, "READTIME", serializer);
        XmlUtils.writeValueXml(mFlag, "FLAG", serializer);
        XmlUtils.writeValueXml(mRedundancy, "REDUNDANCY", serializer);
        XmlUtils.writeValueXml(mMargin, "MARGIN", serializer);
        // Byte arrays go through writeByteArrayXml, which writes the byte-array elements that
        // readByteArray expects.
        writeByteArrayXml(mPrefixByte, "PREFIX_BYTE", serializer);
        writeByteArrayXml(mSuffixByte, "SUFFIX_BYTE", serializer);
        XmlUtils.writeValueXml(mReadableCode, "KEY_READABLECODE", serializer);
        XmlUtils.writeValueXml(mAllReadable, "KEY_ALLREADABLE", serializer);
        XmlUtils.writeValueXml(mNotificationMode, "NOTIFICATION", serializer);
        XmlUtils.writeValueXml(mNotificationFilepath, "NOTIFICATION_PATH", serializer);
        XmlUtils.writeValueXml(mShowIcon, "KEY_BCR_SHOW_ICON", serializer);
        // Writes 25 int-arrays, KEY_BCR_LENGTH0 to KEY_BCR_LENGTH24, each with num="3".
        // readIntArray later turns the number after the key prefix back into the row index.
        for (int i = 0; i < BCRCodeLengthType.CODE_MAX; ++i) {
            XmlUtils.writeValueXml(mLength[i], "KEY_BCR_LENGTH" + i, serializer);
        }
        XmlUtils.writeValueXml(mGS1Conversion, "KEY_BCR_GS1CONVERSION", serializer);
        // The option blocks are written in a fixed order. readThisXml matches them by tag name, so
        // the order in a file does not matter when reading.
        mUPCOption.writeXml(serializer);
        mEANOption.writeXml(serializer);
        mCODE39Option.writeXml(serializer);
        mCODABAROption.writeXml(serializer);
        mCODE25SOption.writeXml(serializer);
        mCODE128Option.writeXml(serializer);
        mIATAOption.writeXml(serializer);
        mMSIOption.writeXml(serializer);
        mUKOption.writeXml(serializer);
        mTELEPENOption.writeXml(serializer);
        mCODE11Option.writeXml(serializer);
        mKOREANPAOption.writeXml(serializer);

        serializer.endTag(null, "BCRConfig");
        serializer.endDocument();
    }

    /**
     * Walks the parser events one by one and hands each start tag to a reader chosen by element
     * name. Tags with no match, including the root BCRConfig start tag, are passed over. Each
     * helper reader consumes events up to its own end tag, so the loop's next() moves on to the
     * following element. The method returns at the root end tag and throws if the document ends
     * first.
     */
    public void readThisXml(final InputStream in) throws  XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // The element names here are the value types written by XmlUtils.writeValueXml
                // (int, string, int-array) and by writeByteArrayXml (byte-array). The key that
                // picks the field is in each element's name attribute.
                if (name.equals("int")) {
                    readInt(parser);
                } else if (name.equals("string")) {
                    readString(parser);
                } else if (name.equals("int-array")) {
                    readIntArray(parser);
                } else if (name.equals("byte-array")) {
                    readByteArray(parser);
                } else if (name.equals("KEY_BCR_UPCOPTION")) {
                    // Steps one event past the option's own start tag so that its readXml begins
                    // inside the block.
                    parser.next();
                    mUPCOption.readXml(parser);
                } else if (name.equals("KEY_BCR_EANOPTION")) {
                    parser.next();
                    mEANOption.readXml(parser);
                } else if (name.equals("KEY_BCR_CODE39OPTION")) {
                    parser.next();
                    mCODE39Option.readXml(parser);
                } else if (name.equals("KEY_BCR_CODABAROPTION")) {
                    parser.next();
                    mCODABAROption.readXml(parser);
                } else if (name.equals("KEY_BCR_CODE25SOPTION")) {
                    parser.next();
                    mCODE25SOption.readXml(parser);
                } else if (name.equals("KEY_BCR_CODE128OPTION")) {
                    parser.next();
                    mCODE128Option.readXml(parser);
                } else if (name.equals("KEY_BCR_IATAOPTION")) {
                    parser.next();
                    mIATAOption.readXml(parser);
                } else if (name.equals("KEY_BCR_MSIOPTION")) {
                    parser.next();
                    mMSIOption.readXml(parser);
                } else if (name.equals("KEY_BCR_UKOPTION")) {
                    parser.next();
                    mUKOption.readXml(parser);
                } else if (name.equals("KEY_BCR_TELEPENOPTION")) {
                    parser.next();
                    mTELEPENOption.readXml(parser);
                } else if (name.equals("KEY_BCR_CODE11OPTION")) {
                    parser.next();
                    mCODE11Option.readXml(parser);
                } else if (name.equals("KEY_BCR_KOREANPAOPTION")) {
                    parser.next();
                    mKOREANPAOption.readXml(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("BCRConfig")) {
                Log.d(TAG, "read BCR object complete");
                return;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        // Reaching the end of the document without the root end tag counts as a failed load, and
        // loadBCRConfig then returns false.
        throw new XmlPullParserException("Unexpected end of document");
    }

    /**
     * Finds the field from the name attribute and parses the value attribute as a decimal int, so
     * name="READTIME" value="5" sets mReadTime to 5. Unknown names are read and dropped. A bad
     * number throws NumberFormatException straight out, which loadBCRConfig catches.
     */
    private void readInt(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag = parser.getName();
        if (tag.equals("int")) {
            if (parser.getAttributeValue(null, "name").equals("OUTPUTMODE")) {
                mOutputMode = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (parser.getAttributeValue(null, "name").equals("BUZZERVOLUME")) {
                mBuzzerVolume = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (parser.getAttributeValue(null, "name").equals("READMODE")) {
                mReadMode = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (parser.getAttributeValue(null, "name").equals("READTIME")) {
                mReadTime = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (parser.getAttributeValue(null, "name").equals("FLAG")) {
                mFlag = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (parser.getAttributeValue(null, "name").equals("REDUNDANCY")) {
                mRedundancy = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (parser.getAttributeValue(null, "name").equals("MARGIN")) {
                mMargin = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (parser.getAttributeValue(null, "name").equals("KEY_ALLREADABLE")) {
                mAllReadable = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (parser.getAttributeValue(null, "name").equals("KEY_BCR_GS1CONVERSION")) {
                mGS1Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (parser.getAttributeValue(null, "name").equals("NOTIFICATION")) {
                mNotificationMode = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (parser.getAttributeValue(null, "name").equals("KEY_BCR_SHOW_ICON")) {
                mShowIcon = Integer.parseInt(parser.getAttributeValue(null, "value"));
            }
        }
        // The int element must be empty. Any text (even whitespace), any child start tag or any
        // other end tag throws, so only a self-closed element with name and value attributes
        // passes straight to its end tag.
        while (true) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in <" + tag + ">");
            }
            if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(tag)) {
                    return;
                }
                throw new XmlPullParserException(
                        "Unexpected end tag in <"+tag+">: "+parser.getName());
            }
            if (eventType == XmlPullParser.TEXT) {
                throw new XmlPullParserException(
                        "Unexpected text in <"+tag+">: "+parser.getName());
            }
            if (eventType == XmlPullParser.START_TAG) {
                throw new XmlPullParserException(
                        "Unexpected start tag in <"+tag+">: "+parser.getName());
            }
        }
    }

    /**
     * Joins every text event inside the string element into one value, so an empty element gives
     * "". Only PREFIX, SUFFIX and NOTIFICATION_PATH are stored; other names are read and dropped.
     */
    private void readString(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = parser.getAttributeValue(null, "name");
        String value = "";
        if (parser.getName().equals("string")) {
              while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException(
                            "Unexpected end of document in <string>");
                }
                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("string")) {
                        break;
                    }
                    throw new XmlPullParserException(
                            "Unexpected end tag in <string>: " + parser.getName());
                }
                if (eventType == XmlPullParser.TEXT) {
                    // Text may arrive in several events, for example around entity references, so
                    // the pieces are appended rather than replaced.
                    value += parser.getText();
                    continue;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    throw new XmlPullParserException("Unexpected start tag in <string>: " + parser.getName());
                }
            }
              if (name.equals("PREFIX")) {
                  mPrefix = value;
              } else if (name.equals("SUFFIX")) {
                  mSuffix = value;
              } else if (name.equals("NOTIFICATION_PATH")) {
                  mNotificationFilepath = value;
              }
        }
    }

    /**
     * The num attribute sets the buffer size. Each item start tag stores its value at val[i], and
     * each item end tag moves i forward. For example, num="3" with items 4, 0 and 20 gives val {4,
     * 0, 20} and leaves i at 3. A fourth item would fall outside the buffer.
     */
    private void readIntArray(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        String name = parser.getAttributeValue(null, "name");
        int num;
        try {
            num = Integer.parseInt(parser.getAttributeValue(null, "num"));
        } catch (NullPointerException e) {
            throw new XmlPullParserException("Need num attribute in int-array");
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Not a number in num attribute in int-array");
        }

        int[] val = new int[num];
        int i = 0;
        // The first event is read before the loop because the loop ends with its own next(), so
        // each event is looked at exactly once.
        int eventType = parser.next();

        while (true) {
            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException(
                        "Document ended before int-array end tag");
            }
            if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("int-array")) {
                    break;
                }
                if (!parser.getName().equals("item")) {
                    throw new XmlPullParserException(
                            "Expected int-array end tag at: " + parser.getName());
                }
                // The index moves only on the item end tag, so a start tag and its own end tag
                // both refer to the same slot.
                i++;
            }
            if (eventType == XmlPullParser.START_TAG) {
                if (!parser.getName().equals("item")) {
                    throw new XmlPullParserException(
                            "Expected item tag at: " + parser.getName());
                }
                try {
                    val[i] = Integer.parseInt(parser.getAttributeValue(null, "value"));
                } catch (NullPointerException e) {
                    throw new XmlPullParserException("Need value attribute in item");
                } catch (NumberFormatException e) {
                    throw new XmlPullParserException("Not a number in "
                                                     + "value attribute in item");
                }
            }
            eventType = parser.next();
        }

        // KEY_READABLECODE copies num entries into the 49-slot mReadableCode. KEY_BCR_LENGTH keys
        // take the row from the number after the prefix, so KEY_BCR_LENGTH17 fills mLength[17].
        // The row must be 0 to 24 and num at most 3. Other array names are parsed and dropped.
        if (name.equals("KEY_READABLECODE")) {
            System.arraycopy(val, 0, mReadableCode, 0, num);
        } else if (name.startsWith("KEY_BCR_LENGTH")) {
            int j = 0;
            try {
                j = Integer.parseInt(name.substring("KEY_BCR_LENGTH".length()));
            }  catch (NumberFormatException e) {
                throw new XmlPullParserException("Not a number in codeType");
            }
            System.arraycopy(val, 0, mLength[j], 0, num);
        }
    }

    /**
     * Returns false at once if the file is missing or not readable; otherwise it parses through a
     * 16 KiB buffer. Fields are set as each element is read, so a failure partway through still
     * leaves the earlier fields changed.
     */
    public boolean loadBCRConfig(String filepath) {
        File filename = new File(filepath);
        if (!filename.exists()
                || !filename.canRead()) {
            return false;
        }
        InputStream str = null;
        try {
            str = new BufferedInputStream(new FileInputStream(filename), 16*1024);
            readThisXml(str);
            str.close();
            return true;
        } catch (XmlPullParserException e) {
            Log.w(TAG, "getBCRconfig", e);
            return false;
        } catch (FileNotFoundException e) {
            Log.w(TAG, "getBCRconfig", e);
            return false;
        } catch (IOException e) {
            Log.w(TAG, "getBCRconfig", e);
            return false;
        } catch (NumberFormatException e) {
            Log.w(TAG, "getBCRconfig", e);
            return false;
        } finally {
            if (str != null) {
                try {
                    str.close();
                } catch (IOException e) {
                    Log.w(TAG, "getBCRconfig", e);
                }
            }
        }
    }

    /**
     * A null array becomes an empty null element, which readThisXml passes over, so the field
     * keeps its value on load. Otherwise it writes a byte-array with name and num attributes and
     * one item per byte, given as a signed decimal. For example, {13, 0, 0, 0} becomes num="4"
     * with items 13, 0, 0, 0, and the byte (byte)200 is written as "-56".
     */
    public static final void writeByteArrayXml(byte[] val, String name, XmlSerializer out)
        throws XmlPullParserException, IOException {
        if (val == null) {
            out.startTag(null, "null");
            out.endTag(null, "null");
            return;
        }

        out.startTag(null, "byte-array");
        if (name != null) out.attribute(null, "name", name);

        final int N = val.length;
        out.attribute(null, "num", Integer.toString(N));

        for (int i=0; i<N; i++) {
            out.startTag(null, "item");
            out.attribute(null, "value", Integer.toString(val[i]));
            out.endTag(null, "item");
        }

        out.endTag(null, "byte-array");
    }

    /**
     * Parses like readIntArray, but copies into the byte field when it reaches the byte-array end
     * tag and returns there. Names other than PREFIX_BYTE and SUFFIX_BYTE are parsed and dropped.
     * Both targets hold 4 bytes, so num must not exceed 4.
     */
    private void readByteArray(XmlPullParser parser)
        throws XmlPullParserException, IOException {

        String name = parser.getAttributeValue(null, "name");
        int num;
        try {
            num = Integer.parseInt(parser.getAttributeValue(null, "num"));
        } catch (NullPointerException e) {
            throw new XmlPullParserException("Need num attribute in byte-array");
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Not a number in num attribute in byte-array");
        }

        byte[] val = new byte[num];
        int i = 0;

        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("item")) {
                    try {
                        // The cast keeps the low 8 bits, so "-56" and "200" both load as the byte
                        // -56, which lets values written by writeByteArrayXml come back unchanged.
                        val[i] = (byte)Integer.parseInt(parser.getAttributeValue(null, "value"));
                    } catch (NullPointerException e) {
                        throw new XmlPullParserException("Need value attribute in item");
                    } catch (NumberFormatException e) {
                        throw new XmlPullParserException("Not a number in value attribute in item");
                    }
                } else {
                    throw new XmlPullParserException("Expected item tag at: " + parser.getName());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("byte-array")) {
                    if (name.equals("PREFIX_BYTE")) {
                        System.arraycopy(val, 0, mPrefixByte, 0, num);
                    } else if (name.equals("SUFFIX_BYTE")) {
                        System.arraycopy(val, 0, mSuffixByte, 0, num);
                    }
                    return;
                } else if (parser.getName().equals("item")) {
                    // An item end tag moves to the next slot; any end tag other than item or
                    // byte-array throws.
                    i++;
                } else {
                    throw new XmlPullParserException("Expected byte-array end tag at: " + parser.getName());
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        // Reaching the end of the document inside the array throws, and loadBCRConfig then returns
        // false.
        throw new XmlPullParserException("Document ended before byte-array end tag");
    }

}
