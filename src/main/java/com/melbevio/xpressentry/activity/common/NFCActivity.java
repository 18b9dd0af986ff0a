/*
 * Reads an NFC tag delivered to the activity by intent and turns it into a credential string,
 * which is then handed to the screen selected by the app's current mode. onCreate, or onNewIntent
 * when a tag arrives while the activity is on top, passes the intent to handleIntent. For NDEF-
 * and tech-discovered actions, handleIntent stores the tag UID as hex in tag_id, starts an
 * NdefReaderTask and finishes the activity. The task's doInBackground returns one of three things:
 * a number cut from a configured MIFARE Classic block, a template filled from an ISO-DEP exchange
 * parsed with TLV and FascnParser, or the UID hex as the fallback. onPostExecute beeps and routes
 * the result by XPressEntry.g_Mode, using default SharedPreferences, the static format field and
 * EntryExitVerifyActivity.mTagID as shared state.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.vehicledriverentry.VehicleEntryActivity;
import com.melbevio.xpressentry.classes.AES256;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.TLV;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.decode.Conversion;
import com.melbevio.xpressentry.decode.FascnParser;
import com.melbevio.xpressentry.decode.HexBinaryConverter;
import com.melbevio.xpressentry.util.MediaPlayerUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class NFCActivity extends AppCompatActivity {
    private NfcAdapter mNfcAdapter;
    /**
     * Static, so it is visible to other classes without an instance; doInBackground sets it to a
     * tag format label. Example: "android.nfc.tech.NfcA" becomes "NfcA/ISO 14443-3A".
     */
    public static String format;
    private WindowManager manager;
    Intent intent;
    private WindowManager.LayoutParams localLayoutParams;
    private customViewGroup view;
    /**
     * Set to the UID hex by handleIntent before the reader task starts. The task returns this
     * value when the ISO-DEP exchange throws, and replaces it with the filled template on a
     * successful FASC-N read.
     */
    public String tag_id=null;
    /**
     * Set to true only on the path where a FASC-N template is produced and returned.
     */
    private  boolean piv = false;
    /**
     * These public fields receive the FascnParser output during the ISO-DEP read, so they are
     * written on the background thread.
     */
    public String AgencyCode;
    public String CredentialNumber;
    public String CredentialSeries;
    public String IndividualCredentialIssue;
    public String OrganizationCategory;
    public String OrganizationIdentifier;
    public String PersonIdentifier;
    public String SystemCode;
    public String PersonOrganizationAssociation, fascn_format;
    public String OrganizationCategoryNamed, PersonOrganizationAssociationNamed;

    /**
     * Intent extra keys, declared as public constants for use outside this class.
     */
    public static final String BARCODE_DECODED = "com.melbevio.datalockr.android.MESSAGE";
    public static final String DECODED_FORMAT = "com.melbevio.datalockr.android.TYPE";
    public static final String TAG_ID = "com.melbevio.datalockr.android.ID";

    public static final String TAG = "Nfc";

    public static final String MIME_TEXT_PLAIN = "text/plain";
    private TextView mTextView;
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public NFCActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        // Takes the first entry of getRunningTasks and compares the package of its top activity
        // with this app's package. NFC handling continues only when they match.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(Integer.MAX_VALUE).get(0);
        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
        if (foregroundTaskPackageName.equalsIgnoreCase(getApplicationContext()
                .getPackageName())) {
            // Brings this activity's task, together with home, to the front before the tag is
            // processed.
            am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter == null) {
                // Stop here, we definitely need NFC
                Toast.makeText(this, R.string.this_device_doesnt_support_nfc, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mNfcAdapter.isEnabled();
            // The launch intent is handled here; tags that arrive later through foreground
            // dispatch reach handleIntent via onNewIntent instead.
            handleIntent(getIntent());
        } else {
            // Shown when another package's activity is on top; the activity then closes without
            // reading the tag.
            Toast.makeText(this, "2131886672...", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * Builds a transparent, non-focusable overlay strip across the top of the screen. It only
     * stores the view and parameters in manager, localLayoutParams and view; onResume adds the
     * view and onPause removes it, and both skip this while manager is still null.
     */
    private void stopSwipenotiTray() {
        manager = ((WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE));

        localLayoutParams = new WindowManager.LayoutParams();

        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |

                // this is to enable the notification to recieve touch events
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |

                // Draws over status bar
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The height is 25 scaled pixels, truncated to int. Example: scaledDensity 2.625 gives
        // 65.625, so 65 px.
        localLayoutParams.height = (int) (25 * getResources()
                .getDisplayMetrics().scaledDensity);
        localLayoutParams.format = PixelFormat.TRANSPARENT;

        view = new customViewGroup(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with removeViewImmediate in onPause, so the overlay is attached only while the
        // activity is resumed.
        if (manager != null)
            manager.addView(view, localLayoutParams);

        ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(Integer.MAX_VALUE).get(0);
        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
        foregroundTaskPackageName.equalsIgnoreCase(getApplicationContext()
                .getPackageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (manager != null)
            manager.removeViewImmediate(view);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        /**
         * This method gets called, when a new Intent gets associated with the current activity instance.
         * Instead of creating a new activity, onNewIntent will be called. For more information have a look
         * at the documentation.
         *
         * In our case this method gets called, when the user attaches a Tag to the device.
         */
        handleIntent(intent);
    }

    /**
     * Encodes each byte as two uppercase hex digits, high nibble first, after masking with 0xff so
     * negative bytes map to 0–255. Example: {0x0A, (byte)0xFF} gives "0AFF"; an empty array gives
     * "".
     */
    public String ByteArrayToHexString(byte [] inarray) {
        int i, j, in;
        String [] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out= "";

        for(j = 0 ; j < inarray.length ; ++j)
        {
            in = (int) inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    /**
     * Only NDEF_DISCOVERED and TECH_DISCOVERED are acted on; any other action falls through with
     * no read and no finish(). Both handled branches start the same reader task and finish the
     * activity right away, leaving the result to be delivered in onPostExecute.
     */
    public void handleIntent(Intent intent) {
        String action = intent.getAction();

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = intent.getType();
            System.out.println("discovered");

            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Reads index 0 and index 1 of the tech list, which assumes the tag reports at least
            // two technologies.
            String tag_tech = tagFromIntent.getTechList()[0];
            System.out.println("FORMAT: "+tagFromIntent.getTechList()[1]);
            System.out.println("TagID: "+ByteArrayToHexString(tagFromIntent.getId()) +" Saturs: " +tag_tech);
            tag_id = ByteArrayToHexString(tagFromIntent.getId());
            System.out.println("toString" + tagFromIntent.toString());
            // The MIME type only changes what is logged; both branches run the same reader task.
            if (MIME_TEXT_PLAIN.equals(type)) {

                new NdefReaderTask(this).execute(tagFromIntent);
                this.finish();

            } else {

                Log.d(TAG, "Wrong mime type: " + type);
                new NdefReaderTask(this).execute(tagFromIntent);

                this.finish();

            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            System.out.println("entering tech");

            // In case we would still use the Tech Discovered Intent
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tagFromIntent.getTechList();
            // In this branch the UID hex is stored before the task starts, so it is available as
            // tag_id if the ISO-DEP exchange fails.
            tag_id = ByteArrayToHexString(tagFromIntent.getId());
            System.out.println(tag_id);
            new NdefReaderTask(this).execute(tagFromIntent);
            this.finish();
        }
    }
    /**
     * @param activity The corresponding {@link Activity} requesting the foreground dispatch.
     * @param adapter The {@link NfcAdapter} used for the foreground dispatch.
     */


    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Re-targets the caller's own class with SINGLE_TOP, so a dispatched tag reaches the
        // running instance through onNewIntent instead of starting a new one. Callers should pair
        // this with stopForegroundDispatch.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent;
        // From API 31 a PendingIntent must declare its mutability. It is mutable here so the NFC
        // system can add the tag extras to the intent.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        }


        final IntentFilter[] filters = new IntentFilter[1];
        // An empty tech list, so dispatch depends only on the single NDEF_DISCOVERED filter below,
        // with any MIME type and the default category.
        final String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            throw new RuntimeException("Check your mime type.");

        }
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    /**
     * @param activity The corresponding {@link Activity} requesting to stop the foreground dispatch.
     * @param adapter The {@link NfcAdapter} used for the foreground dispatch.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Must be called with the same activity that enabled dispatch.
        adapter.disableForegroundDispatch(activity);
    }
    /**
     * Background task for reading the data. Do not block the UI thread while reading.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        /**
         * The activity passed in; onPostExecute uses it as the Context for the vehicle screen
         * intent.
         */
        Activity activity;

        public NdefReaderTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Works out the credential string from the tag. A tag whose tech list contains
         * MifareClassic takes the MIFARE branch; every other tag takes the ISO-DEP/UID branch.
         * Every path that does not return a decoded value returns the UID hex, except that an
         * exception during the ISO-DEP exchange returns tag_id.
         */
        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            boolean mifare=false;
            // Scans every tech name rather than just the first, so a MifareClassic entry at any
            // position is detected.
            for (int i = 0; i< tag.getTechList().length;i++) {
                System.out.println(tag.getTechList()[i]);
                if (tag.getTechList()[i].contains("MifareClassic"))
                {
                    mifare=true;
                }
            }

            // With an empty default, smartcard_type only triggers special reads when set to "8"
            // (MIFARE block read) or "4" (ISO-DEP read).
            String smartcard_type = settings.getString("smartcard_type", "");

            if (mifare==true) {

                System.out.println("THIS IS A MIFARE");
                format = "Mifare Classic";
                MifareClassic mfc = MifareClassic.get(tag);
                boolean use_smartcard = settings.getBoolean("use_smartcard",
                        false);

                // The block read happens only when use_smartcard is true and smartcard_type is
                // "8"; otherwise the UID hex is returned.
                if (smartcard_type.equals("8") && use_smartcard==true) {

                    String card_data = "";
                    try {
                        AES256 cipher = new AES256();

                        String mifare_key_a = settings.getString("mifare_key_a",
                                "");
                        String mifare_key_b = settings.getString("mifare_key_b",
                                "");
                        String mifare_settings = settings.getString(
                                "mifare_settings", "");
                        String credential = settings
                                .getString("credential", "");
                        String guid = settings.getString("GUID", "");

                        // mifare_settings is expected to hold seven semicolon-separated hex fields
                        // in this order: sector, block, offset, length, col, col_length,
                        // dec_length. With fewer fields an index exception is thrown and caught
                        // below, and the UID hex is returned.
                        String[] mifare_settings_split = mifare_settings.split(";");

                        String sector = mifare_settings_split[0];
                        String block = mifare_settings_split[1];
                        String offset = mifare_settings_split[2];
                        String length = mifare_settings_split[3];
                        String col = mifare_settings_split[4];
                        String col_length = mifare_settings_split[5];
                        String dec_length = mifare_settings_split[6];

                        int sectorInt = Integer.parseInt(HexBinaryConverter
                                .hex2dec(sector));
                        int blockInt = Integer.parseInt(HexBinaryConverter
                                .hex2dec(block));
                        int offsetInt = Integer.parseInt(HexBinaryConverter
                                .hex2dec(offset));
                        int lengthInt = Integer.parseInt(HexBinaryConverter
                                .hex2dec(length));

                        int colInt = Integer.parseInt(HexBinaryConverter
                                .hex2dec(col));
                        int col_lengthInt = Integer.parseInt(HexBinaryConverter
                                .hex2dec(col_length));
                        int dec_lengthInt = Integer.parseInt(HexBinaryConverter
                                .hex2dec(dec_length));

                        // The credential is decrypted with the GUID, and the result is then used
                        // as the key that decrypts key A. Both values come from preferences, so
                        // this order is required.
                        String decrypted = cipher.decrypt(credential, guid);
                        String key_a = cipher.decrypt(mifare_key_a, decrypted);

                        Conversion.getInstance();
                        byte[] key_a_byte = Conversion.hexStringToByteArray(key_a);

                        try {
                            mfc.connect();

                            // A false result, meaning key A was rejected for the sector, goes to
                            // the UID fallback and not to an exception.
                            boolean auth = mfc.authenticateSectorWithKeyA(
                                    sectorInt, key_a_byte);

                            if (auth) {

                                byte[] data = mfc.readBlock(blockInt);
                                Log.i(TAG, HexBinaryConverter.bytesToHex(data));
                                // offset and length count hex characters of the block's hex dump,
                                // not bytes. Example: offset 0 and length 8 take the first four
                                // bytes as 8 hex chars.
                                String field = HexBinaryConverter.bytesToHex(
                                        data).substring(offsetInt,
                                        offsetInt + lengthInt);
                                String field_bin = HexBinaryConverter
                                        .hexToBin(field);
                                // Left-pads the binary string to 4 bits per hex char, so 8 hex
                                // chars give exactly 32 bits whatever hexToBin drops.
                                while (field_bin.length() < field.length() * 4)
                                    field_bin = "0" + field_bin;

                                // Keeps only the last dec_length bits. With 32 bits and dec_length
                                // 26, bits 6–31 remain.
                                field_bin = field_bin.substring(field_bin.length()
                                        - dec_lengthInt);
                                Log.i(TAG, field_bin);

                                // Takes col_length bits starting at index col of the trimmed
                                // string. With col 1 and col_length 24 these are characters 1–24,
                                // and their decimal value is returned.
                                String col_bin = field_bin.substring(colInt, col_lengthInt + colInt);
                                Log.i(TAG, HexBinaryConverter.bin2dec(col_bin));

                                return HexBinaryConverter.bin2dec(col_bin);

                            } else { // Authentication failed

                                return ByteArrayToHexString(tag.getId());
                            }

                        } catch (IOException e) {
                            CrashReport.writeToFile(CrashReport.getStackTrace(e));
                            Log.e(TAG, e.getLocalizedMessage());

                        } finally {
                            // Closing is attempted on every path, including the returns inside the
                            // try, and close errors are ignored.
                            try { mfc.close(); } catch (IOException ignored) { }
                        }

                    } catch (Exception e) {
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                        e.printStackTrace();
                    }

                    // Falls back to the UID hex when no card data was produced above, including
                    // after any caught exception.
                    if (!card_data.equals("")) {
                        return card_data;
                    }
                    System.out.println(ByteArrayToHexString(tag.getId()));
                    return ByteArrayToHexString(tag.getId());
                } else {
                    System.out.println(ByteArrayToHexString(tag.getId()));
                    return ByteArrayToHexString(tag.getId());
                }
            } else {
                String tech = tag.getTechList()[0];
                System.out.println("TECH " + tech);
                System.out.println("THIS IS NOT A MIFARE");
                // Derives the label from the first tech name only. NfcA, NfcB, NfcF and NfcV get a
                // standard suffix; other names such as IsoDep stay as the bare class name.
                format = tech.replace("android.nfc.tech.", "");
                if (format.equals("NfcA")) {
                    format = format + "/ISO 14443-3A";
                } else if (format.equals("NfcB")) {
                    format = format + "/ISO 14443-3B";
                } else if (format.equals("NfcF")) {
                    format = format + "/JIS 6319-4";
                } else if (format.equals("NfcV")) {
                    format = format + "/ISO 15693";
                }
                String data;

                // The card exchange is attempted only when smartcard_type is "4", the tag has no
                // Ndef support and its first tech is IsoDep. Every other combination ends at the
                // UID hex return.
                if (smartcard_type.equals("4")) {

                    // SELECT command; its response must end in status 90 00 before the second
                    // command is sent.
                    byte[] command = new byte[]{
                            (byte) 0x00,             // CLA
                            (byte) 0xA4,             // INS
                            (byte) 0x04,             // P1
                            (byte) 0x00,             // P2
                            (byte) 0x09,            // length of AID
                            // AID
                            (byte) 0xA0,
                            (byte) 0x00,
                            (byte) 0x00,
                            (byte) 0x03,
                            (byte) 0x08,
                            (byte) 0x00,
                            (byte) 0x00,
                            (byte) 0x10,
                            (byte) 0x00,
                            (byte) 0x00
                    };


                    byte[] PIV_COMMAND_BYTES2 = new byte[]{
                            (byte) 0x00, (byte) 0xCB,
                            (byte) 0x3F, (byte) 0xFF,
                            (byte) 0x05, (byte) 0x5C,
                            (byte) 0x03, (byte) 0x5F,
                            (byte) 0xC1, (byte) 0x02,
                            (byte) 0x80,
                    };

                    String hexString = null;

                    Ndef mNdef = Ndef.get(tag);
                    if (mNdef == null) {
                        System.out.println("NOT NDEF");
                        if (tag.getTechList()[0].contains("IsoDep")) {
                            IsoDep isoDep = IsoDep.get(tag);
                            System.out.println("ISODEP " + isoDep);
                            if (isoDep != null) {
                                try {
                                    isoDep.connect();
                                    System.out.println("BEFORE TRANSCEIVE");
                                    // The response is compared as hex text; its last four
                                    // characters are the two status bytes.
                                    byte[] response = isoDep.transceive(command);
                                    hexString = HexBinaryConverter.bytesToHex(response);

                                    int res_len = hexString.length();
                                    System.out.println(hexString.substring(res_len - 4, res_len - 2));
                                    // Example: a response ending "...9000" gives "90" for chars
                                    // res_len-4..res_len-2 and "00" for the last two. Any other
                                    // status skips the data read and falls through to the UID hex.
                                    if (hexString.substring(res_len - 4, res_len - 2).equals("90") && hexString.substring(res_len - 2, res_len).equals("00")) {
                                        System.out.println("Select SW 1 and SW 2 correct");
                                        response = isoDep.transceive(PIV_COMMAND_BYTES2);

                                        hexString = HexBinaryConverter.bytesToHex(response);
                                        String data_ = hexString;
                                        res_len = data_.length();
                                        System.out.println("data_ = " + data_);

                                        // The second response is accepted when it ends in 90 00 or
                                        // 61 00.
                                        if (((data_.substring(res_len - 4, res_len - 2).equals("90")) || (data_.substring(res_len - 4, res_len - 2).equals("61"))) && data_.substring(res_len - 2, res_len).equals("00")) {
                                            System.out.println("Data SW 1 and SW 2 correct");
                                            // Drops the four trailing status hex chars, leaving
                                            // only the data object for TLV parsing.
                                            String data_string = data_.substring(0, res_len - 4);
                                            System.out.println();
                                            System.out.println(data_string);
                                            System.out.println("DATA_STRING LEN = " + data_string.length());
                                            // The outer TLV's value is parsed again as a TLV. Only
                                            // an inner tag of "30" is treated as a FASC-N; any
                                            // other tag returns the UID hex.
                                            TLV tlv = new TLV(data_string);
                                            TLV tlv_fascn = new TLV(tlv.Value);
                                            if (tlv_fascn.Tag.equals("30")) {
                                                System.out.println("FASC-N String " + tlv_fascn.Value);
                                                FascnParser fascnParser = new FascnParser(tlv_fascn.Value);
                                                AgencyCode = fascnParser.AgencyCode;
                                                SystemCode = fascnParser.SystemCode;
                                                CredentialNumber = fascnParser.CredentialNumber;
                                                CredentialSeries = fascnParser.CredentialSeries;
                                                PersonIdentifier = fascnParser.PersonIdentifier;
                                                OrganizationCategory = fascnParser.OrganizationCategory;
                                                OrganizationIdentifier = fascnParser.OrganizationIdentifier;
                                                PersonOrganizationAssociation = fascnParser.PersonOrganizationAssociation;
                                                IndividualCredentialIssue = fascnParser.IndividualCredentialIssue;
                                                PersonOrganizationAssociation = fascnParser.PersonOrganizationAssociation;
                                                PersonOrganizationAssociationNamed = fascnParser.PersonOrganizationAssociationNamed;
                                                OrganizationCategoryNamed = fascnParser.OrganizationCategoryNamed;
                                                // The fascn_format preference is a template whose
                                                // placeholder words are replaced by parsed FASC-N
                                                // fields, after which every '%' is removed.
                                                fascn_format = settings.getString("fascn_format", null);
                                                System.out.println(fascn_format);

                                                // Example: template
                                                // "%AGENCY_CODE%-%PERSON_IDENTIFIER%" with
                                                // AgencyCode "1234" and PersonIdentifier "5678"
                                                // becomes "1234-5678" once the percent signs are
                                                // removed on the last step.
                                                if (fascn_format.contains("AGENCY_CODE")) {
                                                    fascn_format = fascn_format.replace("AGENCY_CODE", AgencyCode);
                                                }
                                                if (fascn_format.contains("SYSTEM_CODE")) {
                                                    fascn_format = fascn_format.replace("SYSTEM_CODE", SystemCode);
                                                }
                                                if (fascn_format.contains("PERSON_IDENTIFIER")) {
                                                    fascn_format = fascn_format.replace("PERSON_IDENTIFIER", PersonIdentifier);
                                                }
                                                if (fascn_format.contains("ORGANIZATION_IDENTIFIER")) {
                                                    fascn_format = fascn_format.replace("ORGANIZATION_IDENTIFIER", OrganizationIdentifier);
                                                }
                                                if (fascn_format.contains("CREDENTIAL_NUMBER")) {
                                                    fascn_format = fascn_format.replace("CREDENTIAL_NUMBER", CredentialNumber);
                                                }
                                                if (fascn_format.contains("CREDENTIAL_SERIES")) {
                                                    fascn_format = fascn_format.replace("CREDENTIAL_SERIES", CredentialSeries);
                                                }
                                                if (fascn_format.contains("INDIVIDUAL_CREDENTIAL_ISSUE")) {
                                                    fascn_format = fascn_format.replace("INDIVIDUAL_CREDENTIAL_ISSUE", IndividualCredentialIssue);
                                                }
                                                if (fascn_format.contains("ORGANIZATION_CATEGORY")) {
                                                    fascn_format = fascn_format.replace("ORGANIZATION_CATEGORY", OrganizationCategory);
                                                }
                                                if (fascn_format.contains("PERSON_ORGANIZATION_ASSOCIATION")) {
                                                    fascn_format = fascn_format.replace("PERSON_ORGANIZATION_ASSOCIATION", PersonOrganizationAssociation);
                                                }
                                                fascn_format = fascn_format.replaceAll("%", "");
                                                System.out.println("New system code " + fascn_format);

                                            } else {
                                                return ByteArrayToHexString(tag.getId());
                                            }
                                            // Reached only after a tag-30 TLV has been parsed and
                                            // the template filled in.
                                            piv = true;

                                            data = "";

                                            System.out.println("FINAL DATA " + data);

                                            // Mirrors the result into tag_id as well as returning
                                            // it.
                                            tag_id = fascn_format;

                                            return fascn_format;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception in the exchange or parsing writes a crash
                                    // report and returns the tag_id that handleIntent set before
                                    // the task started.
                                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                                    return tag_id;
                                } finally {
                                    // Runs before each return in the try block, so the ISO-DEP
                                    // connection is closed on success, fallback and error alike.
                                    try { isoDep.close(); } catch (IOException ignored) { }
                                }
                            }
                            // Reached when IsoDep.get returns null or the status checks fail.
                            return ByteArrayToHexString(tag.getId());
                        }
                        return ByteArrayToHexString(tag.getId());
                    }

                }

                System.out.println(ByteArrayToHexString(tag.getId()));
                return ByteArrayToHexString(tag.getId());


            }

        }

        /**
         * Runs on the main thread with the string from doInBackground, after the beep. Nothing is
         * routed when g_Mode is null.
         */
        @Override
        protected void onPostExecute(String result) {

            Context context = getApplicationContext();
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(context);
            MediaPlayerUtils.getInstance().playSound(getApplicationContext(),R.raw.beep);
            if (XPressEntry.g_Mode != null) {

                String value = result;
                switch (XPressEntry.g_Mode) {
                    // Only the entry, exit and verification modes pass the result on, by storing
                    // it in the static EntryExitVerifyActivity.mTagID before opening its
                    // validation fragment.
                    case MODE_ENTRY:
                    case MODE_EXIT:
                    case MODE_VERIFICATION:
                        EntryExitVerifyActivity.mTagID = value;
                        EntryExitVerifyActivity.openValidationFragment();
                        finish();
                        break;
                    // The vehicle, multi-user and login modes start their screen without passing
                    // the read value.
                    case MODE_VEHICLE_ENTRY:
                    case MODE_VEHICLE_EXIT:
                        intent = new Intent(activity, VehicleEntryActivity.class);
                        startActivity(intent);
                        break;
                    case MODE_MULTI_USER_ENTRY:
                    case MODE_MULTI_USER_EXIT:
                        intent = new Intent(getApplicationContext(), MultiUserEntryActivity.class);
                        startActivity(intent);
                        break;
                    case MODE_LOGIN:
                        intent = new Intent(getApplicationContext(), StartupActivity.class);
                        startActivity(intent);
                        break;
                    // Enrollment only closes this activity; the result is not used here.
                    case MODE_ENROLLMENT:
                        finish();
                        break;
                }

            }
        }



        /**
         * Decodes an NDEF record payload by the typename argument. "uri" skips only the first
         * byte. "text" also skips the language code whose length is in the low six bits of byte 0.
         * Any other value reads the five bytes after byte 0. The branches compare typename with
         * ==, which tests reference identity, so only string instances identical to those literals
         * match.
         */
        private String readText(NdefRecord record,String typename)
                throws UnsupportedEncodingException {
            /*
             * bit_7 defines encoding bit_6 reserved for future use, must be 0
             * bit_5..0 length of IANA language code
             */

            byte[] payload = record.getPayload();
            System.out.println("payload length " + payload.length);

            // Get the Text Encoding (UTF-8 or UTF-16)
            String textEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8"
                    : "UTF-16";
            /*
             * Text Encoding values Mask: 0011 1111
             */
            int languageCodeLength = payload[0] & 0x3F;
            System.out.println("language code length "+languageCodeLength);
            // receive the appropriate substring
            System.out.println("payload"+payload);
            if (typename=="uri") {
                return new String(payload, 1, payload.length - 1, textEncoding);
            }
            else if (typename == "text")
            {
                // Example: payload {0x02, 'e', 'n', 'H', 'i'} gives a language length of 2, an
                // offset of 3 and a length of 5−2−1=2, which decodes to "Hi" in UTF-8.
                return new String(payload, 1 + languageCodeLength, payload.length
                        - languageCodeLength - 1, textEncoding);
            }
            else
            {
                // Needs at least six payload bytes; a shorter payload makes the String constructor
                // throw IndexOutOfBoundsException.
                return new String(payload, 1, 5, textEncoding);
            }
        }
    }
}
