/*
 * Declares the operations a device command layer must provide for the BCR, MSR and smartcard
 * groups, and keeps one piece of concrete state: a single registrant for scanner-data
 * notifications. Subclasses supply every operation. Most setters and actions return void and take
 * an android.os.Message, so their outcome can reach the caller only through that Message. Getters
 * such as getConfig or BCRGetCODE39Option return their values directly. Settings are saved and
 * loaded by path through BCRBackupSettings and BCRRestoreSettings, and through backupMsrConfigCmd
 * and restoreMsrConfigCmd.
 */
package com.android.internal.misccomm;

import android.os.Handler;
import android.os.Message;
import android.os.Registrant;

public abstract class CommandBase
{
    /**
     * This is the only field in the class. It is protected so subclasses can reach it, and it
     * stays null until setOnScannerData first runs.
     */
    protected Registrant mScannerDataRegistrant;

    public abstract BCRConfig getConfig();
	/**
	 * These two report success as a boolean return value instead of through a Message.
	 */
	public abstract boolean BCRRestoreSettings(String path);
	public abstract boolean BCRBackupSettings(String path);

	/**
     * Set OnScannerData handler and callback.
     *<p>
     * Note: Overwrites any previous func.
     *
     */

	public void setOnScannerData(Handler handler, int what, Object obj) {
		mScannerDataRegistrant = new Registrant(handler, what, obj);
	}

	/**
     * clear OnScannerData handler and callback.
     *
     */

	public void unSetOnScannerData(Handler handler) {
		// Call setOnScannerData first, because the field is null until then. After clear, the same
		// Registrant object stays in the field until a later setOnScannerData replaces it.
		mScannerDataRegistrant.clear();
	}

    public abstract byte[] getBarcodeData();

	public abstract void BCREnable(Message msg);

	public abstract void BCRDisable(Message msg);


	public abstract int BCRGetAllReadable();


	/**
	 * Paired with BCRSetBarcodeLength, which takes the same codeType and lengthType plus the new
	 * length.
	 */
	public abstract int BCRGetBarcodeLength(int codeType, int lengthType);

	public abstract void BCRGetStatus(Message msg);


	public abstract int BCRGetBuzzerStatus();


	/**
	 * Each option getter returns a settings object, and the matching BCRSet...Option method takes
	 * the same type. For example, a CODE39_Option read here can be edited and passed to
	 * BCRSetCODE39Option.
	 */
	public abstract CODABAR_Option BCRGetCODABAROption();


	public abstract CODE11_Option BCRGetCODE11Option();

	public abstract CODE25S_Option BCRGetCODE25SOption();

	public abstract CODE39_Option BCRGetCODE39Option();

	public abstract CODE128_Option BCRGetCODE128Option();

	public abstract EAN_Option BCRGetEANOption();

	public abstract int BCRGetGS1Conversion();

	public abstract IATA_Option BCRGetIATAOption();

	public abstract KOREANPA_Option BCRGetKOREANPAOption();

	public abstract MSI_Option BCRGetMSIOption();

	public abstract int BCRGetMarginCheck();

	public abstract int BCRGetNegativeBarcode();


	public abstract int BCRGetOutputMode();


	/**
	 * Prefix and suffix are raw byte arrays both when read and when set through BCRSetPrefixChar
	 * and BCRSetSuffixChar.
	 */
	public abstract byte[] BCRGetPrefixChar();

	public abstract int BCRGetReadMode();


	public abstract int BCRGetReadTimeOption();


	/**
	 * Paired with BCRSetReadableCode, which takes the same codeType plus an int enable value.
	 */
	public abstract int BCRGetReadableCode(int codeType);


	public abstract int BCRGetRedundancy();

	public abstract byte[] BCRGetSuffixChar();

	public abstract TELEPEN_Option BCRGetTELEPENOption();


	public abstract UK_Option BCRGetUKOption();


	public abstract UPC_Option BCRGetUPCOption();


	public abstract void BCRReadBarcode(Message msg);


	public abstract void BCRSendCommand(String command, Message msg);


	public abstract void BCRSetAllReadable(int enable, Message msg);


	public abstract void BCRSetBarcodeLength(int codeType, int lengthType, int length, Message msg);


	public abstract void BCRSetBuzzerStatus(int status, Message msg);


	public abstract void BCRSetCODABAROption(CODABAR_Option option, Message msg);


	public abstract void BCRSetCODE11Option(CODE11_Option option, Message msg);

	public abstract void BCRSetCODE25SOption(CODE25S_Option option, Message msg);

	public abstract void BCRSetCODE39Option(CODE39_Option option, Message msg);

	public abstract void BCRSetCODE128Option(CODE128_Option option, Message msg);

	public abstract void BCRSetDefault(String value, Message msg);

	public abstract void BCRSetEANOption(EAN_Option option, Message msg);

	/**
	 * Takes a boolean, while its getter BCRGetGS1Conversion returns an int.
	 */
	public abstract void BCRSetGS1Conversion(boolean enable, Message msg);

	public abstract void BCRSetIATAOption(IATA_Option option, Message msg);

	public abstract void BCRSetKOREANPAOption(KOREANPA_Option option, Message msg);

	public abstract void BCRSetMSIOption(MSI_Option option, Message msg);

	public abstract void BCRSetMarginCheck(int mode, Message msg);

	public abstract void BCRSetNegativeBarcode(int mode, Message msg);


	public abstract void BCRSetOutputMode(int mode, Message msg);


	public abstract void BCRSetPrefixChar(byte[] prefix, Message msg);

	public abstract void BCRSetReadMode(int mode, Message msg);

	public abstract void BCRSetReadTimeOption(int option, Message msg);

	public abstract void BCRSetReadableCode(int codeType, int enable, Message msg);

	public abstract void BCRSetRedundancy(int redundancy, Message msg);

	public abstract void BCRSetSuffixChar(byte[] suffix, Message msg);

	public abstract void BCRSetTELEPENOption(TELEPEN_Option option, Message msg);

	public abstract void BCRSetUKOption(UK_Option option, Message msg);

	public abstract void BCRSetUPCOption(UPC_Option option, Message msg);

	public abstract void BCRTriggerPress(Message msg);

	public abstract void BCRTriggerRelease(Message msg);

	public abstract void BCRGetFirmwareVersion(Message msg);
	
	public abstract void BCRGetLibraryVersion(Message msg);
	
	public abstract void BCRGetModuleType(Message msg);

    /**
     * From here to the end, every method returns void and takes a trailing Message, with two
     * exceptions: getMsrConfig returns its configuration directly, and setBCRIconState takes only
     * a flag.
     */
    abstract public void msrOpen(Message msg);
    abstract public void msrClose(Message msg);
    abstract public void readMsrDataCmd(Message msg);
    abstract public MsrConfiguration getMsrConfig();
    abstract public void scanner_set_trig(Message msg);
    abstract public void setMsrCmd(byte[] cmd, Message msg);
    abstract public void backupMsrConfigCmd(String path, Message msg);
    abstract public void restoreMsrConfigCmd(String path, Message msg);

    /**
     * smartcard_get_info also takes a byte array supplied by the caller.
     */
    abstract public void getSmartcardStatus(Message msg);
    abstract public void smartcardOpen(Message msg);
    abstract public void smartcardClose(Message msg);
    abstract public void smartcard_get_info(byte big_status[], Message msg);
    abstract public void setSmartcardCmd(byte[] cmd, Message msg);
    abstract public void setSmartcardDisable(Message msg);
    abstract public void setSmartcardEnable(Message msg);

    abstract public void setBCRIconState(boolean enable);
    abstract public void getMsrStatus(Message msg);
    abstract public void getMsrFix(int mode, Message msg);
    abstract public void getMsrMrb(Message msg);
    abstract public void setMsrMrb(int type, boolean onDataNull, boolean sourceOption, Message msg);
    abstract public void setMsrPrefixSuffix(int track, String prefixSuffix, Message msg);
    abstract public void getMsrOutputMode(Message msg);
    /**
     * The whole output format goes in one call, so every separator, prefix, suffix and lrc byte
     * must be supplied even to change just one of them.
     */
    abstract public void setMsrOutputMode(int trackSelectOption, int separatorTrack1, int separatorTrack2, byte separatorChar1, byte separatorChar2, byte separatorChar3,
    													byte prefixChar, byte suffixChar, byte lrcChar, int msrAppendOption, Message msg);
    abstract public void setMsrKeymap(byte keymap[], Message msg);
    abstract public void getMsrCommand(Message msg);
    abstract public void setMsrCommand(Message msg);

	public abstract void setMsrDefault(Message msg);

        public abstract void setMsrEnable(Message msg);

        public abstract void setMsrDisable(Message msg);

        public abstract void getMsrFirmwareVersion(Message msg);

	}
