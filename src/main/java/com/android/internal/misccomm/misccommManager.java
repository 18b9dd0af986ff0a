/*
 * Wraps the binder service registered as "imisccomm" in one process-wide instance, and each public
 * method except getDefault forwards one call to IMiscComm. When the service is absent or the
 * transaction throws RemoteException, a method returns a fixed failure value instead of throwing.
 * The failure value depends on the return type: -1 for most int results, null for arrays, strings
 * and option objects, false for booleans, and 0 or an empty string for the notification, icon and
 * smartcard_get_info calls. Callers obtain the instance through getDefault, which reloads the
 * shared volatile field mImc when it is null or its binder has died. The other methods read mImc
 * as it stands and never refresh it, so a restarted service is only picked up after getDefault
 * runs again, except in scanner_set_trig and smartcard_get_info, which look the service up on
 * every call.
 */
package com.android.internal.misccomm;

import android.os.RemoteException;
import android.os.ServiceManager;

public final class misccommManager{

    /**
     * Holds only int constants; no method in this class checks an argument against any of the four
     * nested constant classes, so whatever int a caller passes reaches the service unchanged.
     */
    static public class MsrModeType{
        public static final int HID_MODE = 0;
        public static final int KEYBOARD_MODE = 1;
    }
    /**
     * Eight values, 0 to 7, alternating prefix (even) and suffix (odd): the package pair comes
     * first, then one pair per track, so track n has prefix 2*n and suffix 2*n+1, for example
     * track 2 gives 4 and 5.
     */
    static public class MsrPrefixSuffixType{
        public static final int PREFIX_FOR_PACKAGE = 0;
        public static final int SUFFIX_FOR_PACKAGE = 1;
        public static final int PREFIX_FOR_TRACK_1 = 2;
        public static final int SUFFIX_FOR_TRACK_1 = 3;
        public static final int PREFIX_FOR_TRACK_2 = 4;
        public static final int SUFFIX_FOR_TRACK_2 = 5;
        public static final int PREFIX_FOR_TRACK_3 = 6;
        public static final int SUFFIX_FOR_TRACK_3 = 7;
    }
    /**
     * Lists all six orderings of three tracks, numbered 0 to 5 by first track and then by second
     * track, so each leading track owns two consecutive codes: track 2 first gives 2 and 3.
     */
    static public class MsrOutputOrderType{
        public static final int ORDER_TRACK1_TRACK2_TRACK3 = 0;
        public static final int ORDER_TRACK1_TRACK3_TRACK2 = 1;
        public static final int ORDER_TRACK2_TRACK1_TRACK3 = 2;
        public static final int ORDER_TRACK2_TRACK3_TRACK1 = 3;
        public static final int ORDER_TRACK3_TRACK1_TRACK2 = 4;
        public static final int ORDER_TRACK3_TRACK2_TRACK1 = 5;
    }
    /**
     * Three states numbered 0 to 2.
     */
    static public class MsrTrackDecodeStatus{
        public static final int OUTPUT_DECODE_DISABLED = 0;
        public static final int OUTPUT_DECODE_REQUIRED = 1;
        public static final int OUTPUT_DECODE_ENABLED  = 2;
    }

    /**
     * Created eagerly when the class is initialised, so the first service lookup happens on first
     * use of the class, not on the first getDefault call; the private constructor keeps this the
     * only instance.
     */
    private static final misccommManager sInstance = new misccommManager();
    /**
     * Shared by every forwarding method and replaced only by getDefault; volatile so a proxy
     * stored by getDefault on one thread is seen by reads on other threads.
     */
    private volatile IMiscComm mImc;

    /**
     * The binder proxy is fetched while the class initialises, and again by getDefault when it is
     * missing or its process has died. Until "imisccomm" is registered, every method that checks
     * mImc returns its failure value.
     */
    private misccommManager() {
        mImc = IMiscComm.Stub.asInterface(ServiceManager.getService("imisccomm"));
    }

    public static misccommManager getDefault() {
        // Reads the field once into a local so the null test and the liveness test examine the
        // same proxy.
        IMiscComm imc = sInstance.mImc;
        // isBinderAlive is false once the remote process has died, so a dead proxy is replaced
        // just like a missing one; while the service is unregistered the lookup yields null and
        // mImc stays null.
        if (imc == null || !imc.asBinder().isBinderAlive()) {
            sInstance.mImc = IMiscComm.Stub.asInterface(ServiceManager.getService("imisccomm"));
        }
        // Returns the instance whether or not the lookup succeeded; an absent service only shows
        // up later as the failure values of the calls.
        return sInstance;
    }

    public int scanner_set_trig() {
        try {
            // Fetches a fresh proxy instead of reading mImc, so this call does not depend on
            // getDefault having run and leaves the shared field untouched.
            IMiscComm imc = IMiscComm.Stub.asInterface(ServiceManager.getService("imisccomm"));
            if (imc != null) {
                return imc.scanner_set_trig();
            }
        } catch (RemoteException e) {
        }
        // Reached when the lookup returned null or the transaction threw.
        return (-1);
    }

    public int BCRSetDefault(String systemcode) {
        try {
            // This pattern repeats in the methods below: a null mImc skips the call, a
            // RemoteException is swallowed, and both fall through to the failure return after the
            // try.
            if (mImc != null) {
                return mImc.BCRSetDefault(systemcode);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRSetOutputMode(int mode) {
        try {
            if (mImc != null) {
                return mImc.BCRSetOutputMode(mode);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRGetOutputMode() {
        try {
            if (mImc != null) {
                return mImc.BCRGetOutputMode();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    /**
     * Press and release are separate transactions; this class keeps no record of whether a press
     * is outstanding, so pairing them is up to the caller.
     */
    public int BCRTriggerPress() {
        try {
            if (mImc != null) {
                return mImc.BCRTriggerPress();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRTriggerRelease() {
        try {
            if (mImc != null) {
                return mImc.BCRTriggerRelease();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRSetBuzzerStatus(int buzzerstatus) {
        try {
            if (mImc != null) {
                return mImc.BCRSetBuzzerStatus(buzzerstatus);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRGetBuzzerStatus() {
        try {
            if (mImc != null) {
                return mImc.BCRGetBuzzerStatus();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    /**
     * The array comes straight from the service; null here stands for a missing service or a
     * failed transaction.
     */
    public byte[] BCRReadBarcode() {
        try {
            if (mImc != null) {
                return mImc.BCRReadBarcode();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRSetReadMode(int readmode) {
        try {
            if (mImc != null) {
                return mImc.BCRSetReadMode(readmode);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRGetReadMode() {
        try {
            if (mImc != null) {
                return mImc.BCRGetReadMode();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRSetReadTimeOption(int readtimeoption) {
        try {
            if (mImc != null) {
                return mImc.BCRSetReadTimeOption(readtimeoption);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRGetReadTimeOption() {
        try {
            if (mImc != null) {
                return mImc.BCRGetReadTimeOption();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRSetNegativeBarcode(int status) {
        try {
            if (mImc != null) {
                return mImc.BCRSetNegativeBarcode(status);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRGetNegativeBarcode() {
        try {
            if (mImc != null) {
                return mImc.BCRGetNegativeBarcode();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRSetRedundancy(int redundancy) {
        try {
            if (mImc != null) {
                return mImc.BCRSetRedundancy(redundancy);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRGetRedundancy() {
        try {
            if (mImc != null) {
                return mImc.BCRGetRedundancy();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRSetMarginCheck(int marge) {
        try {
            if (mImc != null) {
                return mImc.BCRSetMarginCheck(marge);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRGetMarginCheck() {
        try {
            if (mImc != null) {
                return mImc.BCRGetMarginCheck();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    /**
     * Null on failure, so callers must check before using the string.
     */
    public String BCRGetFirmwareVersion() {
        try {
            if (mImc != null) {
                return mImc.BCRGetFirmwareVersion();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRGetModuleType() {
        try {
            if (mImc != null) {
                return mImc.BCRGetModuleType();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public String BCRGetLibraryVersion() {
        try {
            if (mImc != null) {
                return mImc.BCRGetLibraryVersion();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    /**
     * The command string goes to the service unchanged; nothing here checks its format or length.
     */
    public int BCRSendCommand(String command) {
        try {
            if (mImc != null) {
                return mImc.BCRSendCommand(command);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    /**
     * The byte array is handed over as given; -1 reports a missing service or failed transaction.
     */
    public int BCRSetPrefixChar(byte[] prefixchar) {
        try {
            if (mImc != null) {
                return mImc.BCRSetPrefixChar(prefixchar);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public byte[] BCRGetPrefixChar() {
        try {
            if (mImc != null) {
                return mImc.BCRGetPrefixChar();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRSetSuffixChar(byte[] suffixchar) {
        try {
            if (mImc != null) {
                return mImc.BCRSetSuffixChar(suffixchar);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public byte[] BCRGetSuffixChar() {
        try {
            if (mImc != null) {
                return mImc.BCRGetSuffixChar();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    /**
     * BCREnable, BCRDisable and BCRGetStatus share the -1 failure value, so a -1 status can mean
     * that the service was unreachable.
     */
    public int BCREnable() {
        try {
            if (mImc != null) {
                return mImc.BCREnable();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRDisable() {
        try {
            if (mImc != null) {
                return mImc.BCRDisable();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRGetStatus() {
        try {
            if (mImc != null) {
                return mImc.BCRGetStatus();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    /**
     * Forwards to the interface method BCRBackup, whose name differs from this one; false covers
     * both a missing service and a failed transaction.
     */
    public boolean BCRBackupSettings(String file) {
        try {
            if (mImc != null) {
                return mImc.BCRBackup(file);
            }
        } catch (RemoteException e) {
        }
        return (false);
    }

    /**
     * Forwards to BCRRestore; the file path is passed through without any check here.
     */
    public boolean BCRRestoreSettings(String file) {
        try {
            if (mImc != null) {
                return mImc.BCRRestore(file);
            }
        } catch (RemoteException e) {
        }
        return (false);
    }

    public int BCRSetReadableCode(int codetype, boolean read) {
        try {
            if (mImc != null) {
                // The interface takes an int here, so the boolean is sent as 1 for true and 0 for
                // false.
                return mImc.BCRSetReadableCode(codetype, read?1:0);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public boolean BCRGetReadableCode(int codetype) {
        try {
            // Starts at -1 so a null mImc ends in the same false result as a zero or negative
            // reply.
            int read = -1;

            if (mImc != null)
                read = mImc.BCRGetReadableCode(codetype);

            // Any positive reply counts as readable: a reply of 1 or 2 gives true, and 0 or -1
            // gives false.
            return (read>0);
        } catch (RemoteException e) {
        }
        return (false);
    }

    public int BCRSetAllReadable(int read) {
        try {
            if (mImc != null) {
                return mImc.BCRSetAllReadable(read);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public int BCRGetAllReadable() {
        try {
            if (mImc != null) {
                return mImc.BCRGetAllReadable();
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    /**
     * Returns nothing, so neither a missing service nor a failed transaction is visible to the
     * caller.
     */
    public void BCRSetBarcodeLength(int barcodetype, int min_length, int max_length) {
        try {
            if (mImc != null) {
                mImc.BCRSetBarcodeLength(barcodetype, min_length, max_length);
            }
        }catch(RemoteException e) {
        }
    }

    public int BCRGetBarcodeLength(int barcodetype, int length_type) {
        try {
            if (mImc != null) {
                return mImc.BCRGetBarcodeLength(barcodetype, length_type);
            }
        }catch(RemoteException e) {
            // Returns -1 directly from the catch, the same value the fall-through below gives.
            return (-1);
        }
        return (-1);
    }

    public int BCRSetGS1Conversion(boolean enable) {
        try {
            if (mImc != null) {
                // Unlike BCRSetReadableCode, this boolean is passed to the service without
                // conversion.
                return mImc.BCRSetGS1Conversion(enable);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public boolean BCRGetGS1Conversion() {
        try {
            if (mImc != null) {
                return mImc.BCRGetGS1Conversion();
            }
        } catch (RemoteException e) {
        }
        return (false);
    }

    /**
     * Forwards to BCRSetUPCOption (singular); the same naming shift applies to every option setter
     * and getter pair below.
     */
    public int BCRSetUPCOptions(UPC_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetUPCOption(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    /**
     * Null on failure, so callers must check it before reading any option field.
     */
    public UPC_Option BCRGetUPCOptions() {
        try {
            if (mImc != null) {
                return mImc.BCRGetUPCOption();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRSetEANOptions(EAN_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetEANOption(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public EAN_Option BCRGetEANOptions() {
        try {
            if (mImc != null) {
                return mImc.BCRGetEANOption();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRSetCODE39Options(CODE39_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetCODE39Option(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public CODE39_Option BCRGetCODE39Options() {
        try {
            if (mImc != null) {
                return mImc.BCRGetCODE39Option();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }


    public int BCRSetCODABAROptions(CODABAR_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetCODABAROption(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public CODABAR_Option BCRGetCODABAROptions() {
        try {
            if (mImc != null) {
                return mImc.BCRGetCODABAROption();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    /**
     * This method's name uses 25SCODE while the interface calls and the option type use CODE25S;
     * the behaviour matches the other option setters.
     */
    public int BCRSet25SCODEOptions(CODE25S_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetCODE25SOption(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public CODE25S_Option BCRGet25SCODEOptions() {
        try {
            if (mImc != null) {
                return mImc.BCRGetCODE25SOption();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRSetCODE128Options(CODE128_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetCODE128Option(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public CODE128_Option BCRGetCODE128Options() {
        try {
            if (mImc != null) {
                return mImc.BCRGetCODE128Option();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRSetIATAOptions(IATA_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetIATAOption(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public IATA_Option BCRGetIATAOptions() {
        try {
            if (mImc != null) {
                return mImc.BCRGetIATAOption();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRSetMSIOptions(MSI_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetMSIOption(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public MSI_Option BCRGetMSIOptions() {
        try {
            if (mImc != null) {
                return mImc.BCRGetMSIOption();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRSetUKOptions(UK_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetUKOption(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public UK_Option BCRGetUKOptions() {
        try {
            if (mImc != null) {
                return mImc.BCRGetUKOption();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRSetTELEPENOptions(TELEPEN_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetTELEPENOption(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public TELEPEN_Option BCRGetTELEPENOptions() {
        try {
            if (mImc != null) {
                return mImc.BCRGetTELEPENOption();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    public int BCRSetCODE11Options(CODE11_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetCODE11Option(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public CODE11_Option BCRGetCODE11Options() {
        try {
            if (mImc != null) {
                return mImc.BCRGetCODE11Option();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    /**
     * The symbology setters and getters all follow the same pattern: the setter returns the
     * service's int, or -1 on failure, and the getter returns the service's option object, or null
     * on failure.
     */
    public int BCRSetKOREANPAOptions(KOREANPA_Option option) {
        try {
            if (mImc != null) {
                return mImc.BCRSetKOREANPAOption(option);
            }
        } catch (RemoteException e) {
        }
        return (-1);
    }

    public KOREANPA_Option BCRGetKOREANPAOptions() {
        try {
            if (mImc != null) {
                return mImc.BCRGetKOREANPAOption();
            }
        } catch (RemoteException e) {
        }
        return (null);
    }

    // config function.
    public boolean BCRConfigDefault() {
        try {
            if (mImc != null) {
                // Returns false both when the service reports failure and when it cannot be
                // reached.
                return mImc.BCRConfigDefault();
            }
        } catch (RemoteException e) {
        }
        return (false);
    }

    /**
     * From here through BCRGetShowIcon the failure value is 0, not -1, so a 0 result alone does
     * not show that the service handled the call.
     */
    public int BCRSetNotificationMode(int enable) {
        try {
            if (mImc != null) {
                return mImc.BCRSetNotificationMode(enable);
            }
        } catch (RemoteException e) {
        }
        return (0);
    }

    public int BCRGetNotificationMode() {
        try {
            if (mImc != null) {
                return mImc.BCRGetNotificationMode();
            }
        } catch (RemoteException e) {
        }
        return (0);
    }

    /**
     * The path is forwarded unchanged; 0 is returned if there is no service or the transaction
     * fails.
     */
    public int BCRSetNotificationFile(String path) {
        try {
            if (mImc != null) {
                return mImc.BCRSetNotificationFile(path);
            }
        } catch (RemoteException e) {
        }
        return (0);
    }

    public String BCRGetNotificationFile() {
        try {
            if (mImc != null) {
                return mImc.BCRGetNotificationFile();
            }
        } catch (RemoteException e) {
        }
        // Returns an empty string rather than null on failure, so a null test cannot detect a
        // missing service here.
        return ("");
    }

    public int BCRSetShowIcon(boolean value) {
        try {
            if (mImc != null) {
                // The boolean goes to the service unconverted, while BCRGetShowIcon reports it
                // back as an int.
                return mImc.BCRSetShowIcon(value);
            }
        } catch (RemoteException e) {
        }
        return (0);
    }

    public int BCRGetShowIcon() {
        try {
            if (mImc != null) {
                return mImc.BCRGetShowIcon();
            }
        } catch (RemoteException e) {
        }
        return (0);
    }

    public int setMsrEnable() {
        try {
            // The unbraced if covers only the return; when mImc is null control leaves the try and
            // reaches the -1 below.
            if(mImc != null) 
                return mImc.setMsrEnable();
        }catch (RemoteException e) {
        }
        return (-1);
    }

    public int setMsrDisable() {
        try {
            if(mImc != null) 
                return mImc.setMsrDisable();
        }catch (RemoteException e) {
        }
        return (-1);
    }

    public boolean getMsrStatus() {
        try {
            int status = -1;
            // Same scheme as BCRGetReadableCode: -1 stands in for a missing service, and only a
            // positive reply maps to true.
            if(mImc != null)
                status = mImc.getMsrStatus();
            return (status>0);
        }catch(RemoteException e) {
        }
        return (false);
    }
    
    public int msrOpen() {
        try {
            if(mImc != null)
                return mImc.msrOpen();
        }catch(RemoteException e) {
        }
        return (-1);
    }

    public int msrClose(){
        try {
            if(mImc != null)
                return mImc.msrClose();
        }catch(RemoteException e) {
        }
        return (-1);
    }

    public int setMsrCommand(){
        try {
            if(mImc != null)
                return mImc.setMsrCommand();
        }catch(RemoteException e) {
        }
        return (-1);
    }

    public int getMsrCommand(){
        try {
            if(mImc != null)
                return mImc.getMsrCommand();
        }catch(RemoteException e) {
        }
        return (-1);
    }

    /**
     * type and chars are forwarded as given; no range check is made against MsrPrefixSuffixType
     * here.
     */
    public int setMsrPrefixSuffix(int type, String chars){
        try {
            if(mImc != null)
                return mImc.setMsrPrefixSuffix(type, chars);
        }catch(RemoteException e) {
        }
        return (-1);
    }

    public int setMsrOutputMode(int mode, int outputOrderType, int isTrackOutputDecode,
                            byte startOfTrack1, byte endOfTrack1, byte startOfTrack2, byte endOfTrack2,
                            byte startOfTrack3, byte endOfTrack3, int delay){
        try {
            // Passes all ten arguments in declaration order; the six byte arguments are start and
            // end pairs for tracks 1, 2 and 3 in turn, followed by delay.
            if(mImc != null)
                return mImc.setMsrOutputMode(mode, outputOrderType, isTrackOutputDecode, startOfTrack1, endOfTrack1, startOfTrack2, endOfTrack2, startOfTrack3, endOfTrack3, delay);
        }catch(RemoteException e) {
        }
        return (-1);
    }

    public int setMsrMrb(int timeout, boolean track_decode_enabled, boolean track_1_enabled) {
        try {
            if (mImc != null) {
                // The two booleans are passed unconverted next to the timeout; getMsrMrb returns
                // the matching MsrMrbInfo.
                return mImc.setMsrMrb(timeout, track_decode_enabled, track_1_enabled);
            }
        } catch (RemoteException e) {

        }
        return -1;
    }

    /**
     * The command array is forwarded as given; -1 on a missing service or failed transaction.
     */
    public int setMsrKeymap( byte[] command ){
        try {
            if(mImc != null)
                return mImc.setMsrKeymap(command);
        }catch(RemoteException e) {
        }
        return (-1);
    }

    public int setMsrDefault(){
        try {
            if(mImc != null)
                return mImc.setMsrDefault();
        }catch(RemoteException e) {
        }
        return (-1);
    }

    public String getMsrFirmwareVersion(){
        try {
            if(mImc != null)
                return mImc.getMsrFirmwareVersion();
        }catch(RemoteException e) {
        }
        return (null);
    }

    /**
     * Returns the service's MsrOutputModeInfo or null on failure; no default object is built
     * locally.
     */
    public MsrOutputModeInfo getMsrOutputMode(){
        try {
            if(mImc != null)
                return mImc.getMsrOutputMode();
        }catch(RemoteException e) {
        }
        return (null);
    }

    /**
     * type is passed through unchanged; null stands for a missing service or a failed transaction.
     */
    public String getMsrFix(int type){

        try {
            if(mImc != null)
                return mImc.getMsrFix(type);
        }catch(RemoteException e) {
        }
        return (null);
    }

    public MsrMrbInfo getMsrMrb() {
        try {
            if (mImc != null) {
                return mImc.getMsrMrb();
            }
        } catch (RemoteException e) {

        }
        return null;
    }

    /**
     * Returns the service's reply array, or null when there is no service or the transaction
     * fails.
     */
    public byte[] setMsrCmd(byte[] cmd){
        try {
            if(mImc != null)
                return mImc.setMsrCmd(cmd);
        }catch(RemoteException e) {
        }
        return (null);
    }

    public byte[] readMsrDataCmd(){
        try {
            if(mImc != null)
                return mImc.readMsrDataCmd();
        }catch(RemoteException e) {
        }
        return (null);
    }

    /**
     * backupMsrConfigCmd and restoreMsrConfigCmd forward the path unchanged and return -1 on
     * failure, unlike the boolean BCR backup pair.
     */
    public int backupMsrConfigCmd(String path){
        try {
            if(mImc != null)
                return mImc.backupMsrConfigCmd(path);
        }catch(RemoteException e) {
        }
        return (-1);
    }

    public int restoreMsrConfigCmd(String path){
        try {
            if(mImc != null)
                return mImc.restoreMsrConfigCmd(path);
        }catch(RemoteException e) {
        }
        return (-1);
    }

    /**
     * The smartcard calls use the same pattern: -1 for int results, null for arrays, and false for
     * status.
     */
    public int setSmartcardEnable(){
        try {
            if(mImc != null)
                return mImc.setSmartcardEnable();
        }catch (RemoteException e){
        }
        return (-1);
    }

    public int setSmartcardDisable(){
        try {
            if(mImc != null)
                return mImc.setSmartcardDisable();
        }catch (RemoteException e){
        }
        return (-1);
    }

    public boolean getSmartcardStatus(){
        try {
            // -1 stands in for a missing service, so a null mImc and a non-positive reply both
            // give false.
            int status = -1;
            if(mImc != null)
                status =  mImc.getSmartcardStatus();
            return (status>0);
        }catch (RemoteException e){
        }
        return (false);
    }

    public int smartcardOpen(){
        try {
            if(mImc != null)
                return mImc.smartcardOpen();
        }catch (RemoteException e){
        }
        return (-1);
    }

    public int smartcardClose(){
        try {
            if(mImc != null)
                return mImc.smartcardClose();
        }catch (RemoteException e){
        }
        return (-1);
    }

    /**
     * Returns the service's reply array, or null on failure.
     */
    public byte[] setSmartcardCmd(byte[] cmd){
        try {
            if(mImc != null)
                return mImc.setSmartcardCmd(cmd);
        }catch (RemoteException e){
        }
        return (null);
    }

    public int smartcard_get_info(byte[] cmd, byte[] ret_value){
        try {
            // Like scanner_set_trig, this looks the service up on every call instead of using
            // mImc.
            IMiscComm imc = IMiscComm.Stub.asInterface(ServiceManager.getService("imisccomm"));
            if (imc != null) {
                // ret_value is handed to the service as given; this method neither reads nor
                // changes it.
                return imc.smartcard_get_info(cmd, ret_value);
            }
        } catch (RemoteException e) {
        }
        // The failure value here is 0, not the -1 the other smartcard methods use.
        return (0);
    }
}
