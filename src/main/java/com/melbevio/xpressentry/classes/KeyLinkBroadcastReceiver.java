/*
 * Receives reader broadcasts and turns each card, magstripe, UHF or barcode payload into a badge
 * string. While the global bdisableScanSync flag is set, every broadcast is ignored. In
 * submitBadge, shared preferences can make a UHF EPC get reformatted, or get checked against a
 * SHA-512 digest of EPC, TID and a configured code. Badges starting with '@' or '%' are filled
 * with driver's license fields when a DriverLicenseParser is present. The result is then routed to
 * the hosting activity chosen by the global g_Mode, either as a Bundle, a raw string or a local
 * broadcast.
 */
package com.melbevio.xpressentry.classes;

import static com.melbevio.xpressentry.classes.XPressEntry.bdisableScanSync;
import static com.melbevio.xpressentry.classes.XPressEntry.g_Mode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.checkout.EntryExitItemActivity;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.entryexitverify.clsSimpleDLParse;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.activity.muster.MusterScannedFragment;
import com.melbevio.xpressentry.activity.settings.SettingsActivity;
import com.melbevio.xpressentry.activity.vehicledriverentry.VehicleEntryActivity;
import com.melbevio.xpressentry.decode.Conversion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyLinkBroadcastReceiver extends BroadcastReceiver {

    /**
     * Host activity used as the Context for preferences, toasts and local broadcasts, and cast to
     * a concrete activity type in submitBadge according to g_Mode.
     */
    private Activity m_Activity;
    public static final String TAG = "cKeyLinkBroadcastRecvr";
    public static final String OUTPUT_DATA_TYPE = "datatype";
    /**
     * Stays null unless the three-argument constructor is used, in which case '@' and '%' badges
     * are flagged with is_driver_license false.
     */
    DriverLicenseParser dlParser = null;

    /**
     * Routing reads the global g_Mode when each badge is submitted.
     */
    public KeyLinkBroadcastReceiver(Activity parent, Mode m_curMode) {
        this.m_Activity = parent;
    }

    public KeyLinkBroadcastReceiver(Activity parent, Mode m_curMode, DriverLicenseParser dlParser) {
        this.m_Activity = parent;
        this.dlParser = dlParser;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "onReceive: Keylink Broadcast Received");

        //Ignore broadcast if Scan Synch is disabled
        if (!bdisableScanSync) {
            //send message to add scanned muster in list
            if (intent.getAction().contentEquals("com.melbevio.xpressentry.action.UPDATE_MUSTER_SCANNED")) {
                // The list is refreshed only when the dialog with that tag exists and is visible;
                // otherwise the update is dropped.
                MusterScannedFragment dialog = (MusterScannedFragment) m_Activity.getFragmentManager().findFragmentByTag("MusterScannedFragment");
                if (dialog != null && dialog.isVisible()) {
                    dialog.updateListView();
                }
            } else if (intent.getAction().contentEquals("com.melbevio.keylink.action.LP_MAGSTRIPE_DATA")) {
                Log.d(TAG, "onReceive: " + intent.getStringExtra("track1") + intent.getStringExtra("track2") + intent.getStringExtra("track3"));
                // The track extras are only logged; processCardScan submits the "data" extra for
                // this action.
                processCardScan(intent);
            } else if (intent.getAction().contentEquals("com.melbevio.keylink.action.c5000iclass")
                    || intent.getAction().contentEquals("com.melbevio.keylink.action.keylink_scan_data")) {
                processCardScan(intent);
            } else if(intent.getAction().contentEquals("com.melbevio.keylink.action.uhfr2000_success")){
                Log.i("UHF", "UHF message Received");
                // UHF results go through processBarCode, so a '@' or '%' payload is first run
                // through clsSimpleDLParse.
                processBarCode(intent);
            } else if (intent.getAction().contentEquals("com.melbevio.keylink.action.keylink_external_submit")) {
                // An external submit acts only in multi-user modes with a MultiUserEntryActivity
                // host; the early return ends handling there.
                if (g_Mode == Mode.MODE_MULTI_USER_ENTRY || g_Mode == Mode.MODE_MULTI_USER_EXIT) {
                    if (m_Activity instanceof MultiUserEntryActivity) {
                        ((MultiUserEntryActivity) m_Activity).submitExternalReaderButtonClick();
                        return;
                    }
                } else if (g_Mode == Mode.MODE_ENTRY_ITEM || g_Mode == Mode.MODE_EXIT_ITEM) {
                    if (m_Activity instanceof EntryExitItemActivity) {
                    }
                }
            }
        }
    }

    /**
     * Returns the actions to register this receiver for; the muster-update action handled in
     * onReceive is not added here.
     */
    public IntentFilter setBroadcastFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.melbevio.keylink.action.LP_MAGSTRIPE_DATA");
        filter.addAction("com.melbevio.keylink.action.c5000iclass");
        filter.addAction("com.melbevio.keylink.action.keylink_scan_data");
        filter.addAction("com.melbevio.keylink.action.keylink_external_submit");
        filter.addAction("com.melbevio.keylink.action.uhfr2000_success");
        return filter;
    }

    private void processCardScan(Intent intent) {

        if (intent.getAction() != null) {
            if (intent.getAction().contentEquals("com.melbevio.keylink.action.c5000iclass")
                    || intent.getAction().contentEquals("com.melbevio.keylink.action.keylink_scan_data")) {
                try {
                    String epc = intent.getStringExtra("epc");
                    String tid = intent.getStringExtra("tid");
                    String output = intent.getStringExtra("output");
                    Log.d(TAG, "processCardScan: Tag: " + output + " EPC: " + epc + " TID: " + tid);

                    // For BARCODE data the configured prefix/postfix regex is applied; an empty
                    // result shows a toast and is then dropped by the check below.
                    String datatype = intent.getStringExtra(OUTPUT_DATA_TYPE);
                    if ("BARCODE".equals(datatype)) {
                        output = XPressEntry.getInstance().applyRegexPostfixPrefix(output, true);
                        if (TextUtils.isEmpty(output)) {
                            Toast.makeText(m_Activity, m_Activity.getString(R.string.please_present_a_valid_badge), Toast.LENGTH_SHORT).show();
                        }
                    }
                    //ignore scans that returned no output or only a placeholder value
                    if (TextUtils.isEmpty(output) || output.equals("0")
                            || output.equals("1") || output.equals("0x")) {
                        return;
                    }

                    // epc, tid and datatype are passed on so submitBadge can apply the UHF parsing
                    // or validation preferences.
                    submitBadge(output, epc, tid, datatype);
                } catch (Exception e) {
                    // Any exception while reading or submitting is written to the crash file and
                    // the scan is discarded.
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                }
            } else if (intent.getAction().contentEquals("com.melbevio.keylink.action.LP_MAGSTRIPE_DATA")) {
                String output = intent.getStringExtra("data");
                // The one-argument overload passes empty epc and tid, so no UHF processing happens
                // for magstripe data.
                submitBadge(output);
            } else if(intent.getAction().contentEquals("com.melbevio.keylink.action.uhfr2000_success")){
                String output = intent.getStringExtra("data");
                submitBadge(output);
            }
        }
    }

    public void processBarCode(Intent intent){
        String result =  intent.getStringExtra("data");
        // A null or empty result skips parsing and is then ignored by submitBadge's empty check.
        if (result != null && result.length() > 0) {
            boolean isDriverLicense = (result.charAt(0) == ('@') || result.charAt(0) == ('%')) ? true : false;
            clsSimpleDLParse parseBadge = new clsSimpleDLParse();
            result = isDriverLicense ? parseBadge.parse(result) : result;
        }
        submitBadge(result);
    }

    /**
     * The digest string is uppercase, so the startsWith check in VerifySecuredEPCText matches only
     * an uppercase seqId.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /***
     * ADD 0X PREFIX IN FRONT OF XPRESS PROX SMART CARD / FOB /OTHER EPC READS. ADD 0 PADDING AS NEEDED
     */
    private String ParseEPCAsXPressProx(String epcText) {
        String badge = "";

        // Every "0x" in the string is removed, not just a leading one.
        epcText = epcText.replace("0x" ,"");

        // Only a 96-bit EPC (24 hex digits, 12 bytes) is accepted: one bit-count byte followed by
        // up to 11 data bytes.
        if (epcText.length() != 24) {
            return "";
        }

        Conversion conv = Conversion.getInstance();
        byte[] buffer = conv.hexStringToByteArray(epcText);

        if (buffer == null || buffer.length <= 0){
            return "";
        }

        // Java bytes are signed, so a first byte of 0x80 or more reads as negative and fails the
        // range check below.
        int bitCount = buffer[0];

        // bit count must be between 20 (0x14) and 88 (0x58)
        if (bitCount < 0x14 || bitCount > 0x58) {
            return "";
        }

        int wiegandLength = (int) Math.ceil(bitCount / 8.0); // e.g. 38 >> 4.75 >> 5
        int strLength = epcText.length();
        // Hex digits for the count byte plus the data bytes: bitCount 38 gives wiegandLength 5 and
        // minStrLength 12.
        int minStrLength = 2 * (wiegandLength + 1);
        if (strLength > minStrLength)
        {
            epcText = epcText.substring(0, minStrLength);
        }
        // trim back zeros
        while (epcText.endsWith("0"))
        {
            epcText = epcText.substring(0, epcText.length() - 1);
        }
        // pad to an even number of hex digits
        if (epcText.length() % 2 != 0)
        {
            epcText += "0";
        }
        // ensure enough bytes are kept to represent the bit count, needed for leading zeros
        while ((epcText.length() - 2) / 2 < wiegandLength)
        {
            epcText += "00";
        }

        badge = "0x" + epcText;


        return badge;
    }

    /***
     * verify that the EPC ends with a digest prefix generated using sha512(epc+tid+kid).
     *
     * @return shortened epc if the secured token is valid, otherwise an empty string
     */
    private String VerifySecuredEPCText(String epcText, String tidText, String kidText) {
        String badge = "";

        epcText = epcText.replace("0x", "");

        if (epcText.length() != 24) {
            return "";
        }

        // The last 6 hex digits (3 bytes) are the expected digest prefix; the first 18 digits are
        // the count byte plus 8 data bytes.
        String seqId = epcText.substring(18);
        String epc = epcText.substring(0, 18);

        Conversion conv = Conversion.getInstance();
        byte[] buffer = conv.hexStringToByteArray(epc);

        if (buffer == null || buffer.length <= 0){
            return "";
        }

        int bitCount = buffer[0];

        // bit count must be between 20 (0x14) and 64 (0x40)
        if (bitCount < 0x14 || bitCount > 0x40) {
            return "";
        }

        int wiegandLength = (int) Math.ceil(bitCount / 8.0); // e.g. 38 >> 4.75 >> 5

        // trim back zeros
        while (epc.endsWith("0"))
        {
            epc = epc.substring(0, epc.length() - 1);
        }
        // pad to an even number of hex digits
        if (epc.length() % 2 != 0)
        {
            epc += "0";
        }
        // ensure enough bytes are kept to represent the bit count, needed for leading zeros
        while ((epc.length() - 2) / 2 < wiegandLength)
        {
            epc += "00";
        }

        // The digest is taken over the normalized epc as trimmed and padded above, not the raw
        // digits, so the EPC's writer must hash the same form; tid and the code are used as given.
        String toEncrypt=epc +tidText + kidText;
        byte[] epcBytes = toEncrypt.getBytes(StandardCharsets.US_ASCII);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return "";
        }
        if (md == null) return "";

        // SHA-512 yields 64 bytes, 128 hex digits, of which only the first 6 are compared with
        // seqId.
        byte [] digestBytes = md.digest(epcBytes);
        String digest = byteArrayToHexString(digestBytes);

        if (!digest.startsWith(seqId) ) {
            return "";
        }
        else {
            badge = "0x" + epc;
        }

        return badge;
    }

    public void submitBadge(String badge) {
        // Empty epc, tid and datatype mean both UHF branches are skipped and no tid/epc extras are
        // added.
        submitBadge(badge,"","","");
    }

    public void submitBadge(String badge, String epc, String tid, String datatype) {
        // Null or empty badges are dropped here, which also makes the charAt(0) below safe.
        if (TextUtils.isEmpty(badge)) {
            return;
        }
        boolean is_driver_license = false;
        boolean is_db_driver = false;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(m_Activity);
        boolean uhfValidation = preferences.getBoolean("uhf_validation", false);
        boolean uhfParsing = preferences.getBoolean("uhf_epc_parse", false);
        // now generate the bundle for our different views
        if (uhfParsing && !uhfValidation && !TextUtils.isEmpty(epc)) {
            badge = ParseEPCAsXPressProx(epc);
            if (TextUtils.isEmpty(badge)) return;
        }
        else if (uhfValidation && !TextUtils.isEmpty(tid) && !TextUtils.isEmpty(epc)) {
            String validationCode = preferences.getString("uhf_validation_code", "");
            if (!TextUtils.isEmpty(validationCode)) {
                badge = VerifySecuredEPCText(epc, tid, validationCode);
                if (TextUtils.isEmpty(badge)) return;
            }
        }

        Bundle bundle = new Bundle();
        // Bundle-based hosts receive these keys, while string-based hosts only get the badge
        // itself.
        bundle.putString(KeyLinkBroadcastReceiver.OUTPUT_DATA_TYPE, datatype);
        bundle.putString("badge_no", badge);
        if (!TextUtils.isEmpty(tid) && !TextUtils.isEmpty(epc)) {
            bundle.putString("tid", tid);
            bundle.putString("epc", epc);
        }
        m_Activity.getFragmentManager().beginTransaction();
        if ((badge.charAt(0) == ('@')) || (badge.charAt(0) == ('%'))) {
            Log.i("KeyLink BarCodeReceiver", "LICENSE INITIATED");
            // The parser's getters are read only after checkValidLicenseNumber returns true;
            // otherwise the bundle just records is_driver_license false.
            if (dlParser != null && dlParser.checkValidLicenseNumber(badge)) {
                is_driver_license = true;
                bundle.putBoolean("is_driver_license", true);
                bundle.putString("firstName", dlParser.getFirstName());
                bundle.putString("lastName", dlParser.getsLastName());
                bundle.putString("license", dlParser.getsLicenseNumber());
                bundle.putString("issueBy", dlParser.getsIssuedBy());
                bundle.putString("expirationDate", dlParser.getExpirationDate());
                bundle.putString("address1", dlParser.getsAddress1());
                bundle.putString("address2", dlParser.getsAddress2());
                bundle.putString("city", dlParser.getsCity());
                bundle.putString("state", dlParser.getsIssuedBy());
                bundle.putString("zip", dlParser.getsZip());
                bundle.putString("invalidLicenseStatus", dlParser.invalidLicenseStatus());
                bundle.putBoolean("validLicense", dlParser.isValidLicense());
                // Decides below whether an unknown license holder may be sent to the visitor
                // fragment.
                is_db_driver = dlParser.isLicenseUserInDB();
            } else {
                bundle.putBoolean("is_driver_license", false);
            }
        }

        // A SettingsActivity host takes priority over any mode and gets the raw badge by local
        // broadcast.
        if (m_Activity instanceof SettingsActivity) {
            final Intent intent = new Intent("com.melbevio.xpressentry.action.READER_SETTINGS_INFO");
            intent.putExtra("data", badge);
            LocalBroadcastManager.getInstance(m_Activity).sendBroadcast(intent);
        }
        else if (g_Mode != null) {
            // In these modes the host must be a FreedomActivity, since the cast is not guarded by
            // an instanceof check.
            if (g_Mode == Mode.MODE_FREEDOM_ENTRY || g_Mode == Mode.MODE_FREEDOM_EXIT) {
                ((FreedomActivity) m_Activity).submitBadge(badge);
            } else if (g_Mode == Mode.MODE_MULTI_USER_ENTRY || g_Mode == Mode.MODE_MULTI_USER_EXIT) {
                if (m_Activity instanceof MultiUserEntryActivity) {
                    ((MultiUserEntryActivity) m_Activity).submitBadge(false,badge);
                }
            } else if (g_Mode == Mode.MODE_ENTRY || g_Mode == Mode.MODE_EXIT || g_Mode == Mode.MODE_AUTO_ENTRY_EXIT || g_Mode == Mode.MODE_VERIFICATION) {
                if (m_Activity instanceof EntryExitVerifyActivity) {
                    if (is_driver_license) {
                        // A license holder already in the database is identified by issuer plus
                        // license number, for example "TX" and "12345678" give "TX12345678".
                        if (is_db_driver) {
                            bundle.putString("badge_no", dlParser.getsIssuedBy() + dlParser.getsLicenseNumber());
                        } else {
                            Boolean bvisitor_name = preferences.getBoolean("visitor_name_entry", false);
                            // With visitor name entry enabled, an unknown license holder goes to
                            // the visitor fragment with the full bundle instead of being
                            // submitted.
                            if (bvisitor_name) {
                                ((EntryExitVerifyActivity) m_Activity).openVisitorFragment(bundle);
                                return;
                            }
                            bundle.putString("badge_no", dlParser.getsIssuedBy() + dlParser.getsLicenseNumber());
                        }
                    }
                    ((EntryExitVerifyActivity) m_Activity).submitBadge(bundle);

                }
            } else if (g_Mode == Mode.MODE_MUSTER) {
                int toZoneID = XPressEntry.getInstance().getMusterToZoneID();
                // -1 means no muster point is configured, so the scan only shows a toast and is
                // not submitted.
                if (toZoneID == -1) {
                    Toast.makeText(m_Activity, m_Activity.getString(R.string.No_Muster_Point_set_Set_Muster_Point_in_Zones_tab_or_contact_admin) + " ", Toast.LENGTH_LONG).show();
                } else {
                    if (is_driver_license) {
                        bundle.putString("badge_no", dlParser.getsIssuedBy() + dlParser.getsLicenseNumber());
                    }
                    ((MusterActivity) m_Activity).submitBadge(bundle);
                }

            } else if (g_Mode == Mode.MODE_ENTRY_ITEM || g_Mode == Mode.MODE_EXIT_ITEM) {
                if (m_Activity instanceof EntryExitItemActivity) {
                    ((EntryExitItemActivity) m_Activity).submitBadge(false, badge);
                }
            } else if (g_Mode == Mode.MODE_VEHICLE_ENTRY || g_Mode == Mode.MODE_VEHICLE_EXIT) {
                if (m_Activity instanceof VehicleEntryActivity) {
                    ((VehicleEntryActivity) m_Activity).submitBadge(false, badge);
                }
            } else if (g_Mode == Mode.MODE_EVENTS) {
                // Events, login and reader-setup modes cast the host without a check, so it must
                // match the mode.
                EventActivity eventActivity = (EventActivity) m_Activity;
                eventActivity.submitBadge(bundle);
            } else if (g_Mode == Mode.MODE_LOGIN) {
                LoginActivity loginActivity = (LoginActivity) m_Activity;
                loginActivity.submitBadge(badge);
            } else if (g_Mode == Mode.MODE_ENROLLMENT) {
                // Enrollment receives the badge by local broadcast; for licenses the badge_no is
                // issuer plus license number, like the other modes.
                Intent intent = new Intent("com.melbevio.xpressentry.action.ADD_ENROLL_BADGE");
                if (is_driver_license) {
                    intent.putExtra("driver", true);
                    intent.putExtra("firstName", dlParser.getFirstName());
                    intent.putExtra("lastName", dlParser.getsLastName());
                    intent.putExtra("license", dlParser.getsLicenseNumber());
                    intent.putExtra("expirationDate", dlParser.getExpirationDate());
                    intent.putExtra("address1", dlParser.getsAddress1());
                    intent.putExtra("address2", dlParser.getsAddress2());
                    intent.putExtra("city", dlParser.getsCity());
                    intent.putExtra("state", dlParser.getsIssuedBy());
                    intent.putExtra("zip", dlParser.getsZip());
                    intent.putExtra("issueBy", dlParser.getsIssuedBy());
                    intent.putExtra("badge_no", dlParser.getsIssuedBy() + dlParser.getsLicenseNumber());
                } else {
                    intent.putExtra("driver", false);
                    intent.putExtra("badge_no", badge);
                }
                LocalBroadcastManager.getInstance(m_Activity).sendBroadcast(intent);
            } else if (g_Mode == Mode.MODE_READER_SETUP) {
                StartupActivity activity = (StartupActivity) m_Activity;
                activity.submitBadge(bundle);
            }
        }
    }
}
