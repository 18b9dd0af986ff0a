/*
 * Application class that stores itself in a static when constructed, so any code can reach it, and
 * the default preferences, through getInstance and prefs. onCreate loads the SQLCipher libraries,
 * turns on Crashlytics collection and Stetho, starts kiosk support unless the launcher is
 * disabled, and creates the external XpressEntry folders used for crash reports. Most members are
 * preference getters with built-in defaults. Beside them sit process-wide static flags, broadcast
 * action names and result codes that the rest of the app shares. Helpers cover badge input
 * creation, server URL and version checks, PIN decisions, debug logging, result sounds and speech,
 * and a full reset that stops services, wipes app data and restarts at StartupActivity.
 */
package com.melbevio.xpressentry.classes;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.misccomm.misccommLog;
import com.facebook.stetho.Stetho;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.settings.SettingsActivity;
import com.melbevio.xpressentry.broadcast.NiceBroadcastReceiver;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.receiver.OnScreenOffReceiver;
import com.melbevio.xpressentry.services.ActivityWipeService;
import com.melbevio.xpressentry.services.KioskService;
import com.melbevio.xpressentry.services.ServerCheckService;
import com.melbevio.xpressentry.services.SyncService;
import com.melbevio.xpressentry.util.MediaPlayerUtils;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.badge_layout.BadgeParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class XPressEntry extends Application {
    public static final String TAG = "XPressEntryHelper";

    public static final String FINGER_PRINTS = "fingerprints";
    public static final int PASSWORD_TEXT_LENGTH = 16;
    public static final int USER_NOT_FOUND = 3;

    /**
     * ACCESS_GRANTED 1, ACCESS_DENIED 2, USER_NOT_FOUND 3 and EXIT_GRANTED 4 are the result values
     * that playReaderValidationSound compares against. The same numbers also serve as the built-in
     * sound ids in getSoundResource.
     */
    public static final int ACCESS_GRANTED = 1;
    public static final int ACCESS_DENIED = 2;

    public static final int GROUP_ACCESS_DENIED = 5;
    public static final int GROUP_ACCESS_ALLOWED_ONLY_VALID_USERS = 6;

    public static final int REQUEST_CODE = 1;
    public static final int REQUEST_IMAGE_CAPTURE = 2;

    public static final int REQ_CODE_OCR_CAMERA_PERMISSION = 0x1111;
    public static final int REQ_CODE_MRZ_CAMERA_PERMISSION = 0x1122;
    public static final int IDSCAN_MRZ_ACTIVITY = 32;
    public static final int REQUEST_CODE_111 = 111;
    public static final String MRZ_DATA = "mrz_data";
    public static final String XPRESSENTRY = "XPRESSENTRY";
    public static final int REQ_CODE_CAMERA_PERMISSION = 400;
    public static final int REQ_CODE_FACE_CAMERA_PERMISSION = 0x1313;//4883


    /**
     * These lists are static, so every holder of the application object shares one copy. zonesid
     * and zonesname are read as parallel lists, where the same index gives a zone's id and its
     * name.
     */
    static List<String> doorsid = new ArrayList<>();

    static List<String> zonesid = new ArrayList<>();
    static List<String> zonesname = new ArrayList<>();
    static List<Boolean> zoneSelected = new ArrayList<>();

    public static boolean g_bUpdatingLists = false;
    public static boolean g_bUpdateAgain = false;

    /**
     * Cleared by stopServices; nothing in this class sets it to true.
     */
    public static boolean g_AppRunning = false;
    public static boolean g_bPostAsyncRunning = false;
    public static int g_iLoopCount = 0;

    public static String g_sVersionHash = "";

    public static int g_iEventID = -1;
    public static boolean g_bConnectedToServer = false;

    public static int g_iLoggedUserGender = -1;
    public static int g_iLoggedUserID = -1;
    /**
     * Defaults to true, so isLoggedUserIsHandheldAdmin reports an admin until something assigns
     * false.
     */
    public static boolean g_bLoggedUserHandheldAdmin = true;

    public static boolean bUseRNExchange = true;

    public static int TIMEFORSYNC = 0;
    public static String CurrentDateTime = "";
    public static Boolean bnotifySync = false;
    public static Boolean bdisableScanSync = false;
    public static Boolean bwipeHandheldSync = false;
    public static Boolean bactivityWipeFrequency = false;
    public static long hourTime = 0L;
    public static long minTime = 0L;
    /**
     * In the reader_validation_sounds list, sound id 0 means play the custom Base64 sound stored
     * for that outcome instead of a bundled tone.
     */
    public static int CUSTOM_SOUND = 0;
    /**
     * This field is not final. It is used both as the exit-granted result code and as the default
     * exit sound id, which getSoundResource maps to the same success tone as id 1.
     */
    public static int EXIT_GRANTED = 4;
    public static boolean isConnectionCheckTimerCompleted = false;

    /**
     * Returns the object stored by the constructor. It is null until the framework has constructed
     * the Application, so static helpers such as prefs and broadcast depend on that having
     * happened.
     */
    public static XPressEntry getInstance() {
        return instance;
    }

    private static XPressEntry instance;

    /**
     * Reads the same default preferences file as the instance field prefs, but goes through the
     * static instance, so static code can use it without a Context.
     */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(getInstance());
    }

    /**
     * Local broadcasts stay inside this app's process. Receivers registered through register get
     * them; receivers registered with the system do not.
     */
    public static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getInstance()).sendBroadcast(intent);
    }

    /**
     * Registers one receiver with an explicit filter on the local broadcast manager. The varargs
     * overload below takes each filter from the receiver itself instead.
     */
    @Deprecated
    public static void register(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(getInstance())
                .registerReceiver(receiver, intentFilter);

    }

    /**
     * Registers each receiver under its own filter field, so that field has to be set before the
     * receiver is passed in. An empty argument list registers nothing.
     */
    public static void register(NiceBroadcastReceiver... receivers) {
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getInstance());
        Arrays.stream(receivers).forEach(receiver -> {
            instance.registerReceiver(receiver, receiver.filter);
        });
    }

    /**
     * Works with either register overload. Each receiver is removed from the local broadcast
     * manager in argument order.
     */
    public static void unregister(BroadcastReceiver... receivers) {
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getInstance());
        Arrays.stream(receivers).forEach(instance::unregisterReceiver);
    }

    /**
     * The framework creates the Application before any activity or service, so assigning the
     * static here makes getInstance usable for the rest of the process.
     */
    public XPressEntry() {
        instance = this;
    }

    /**
     * Simple factory method for returning the correct instance of WiegandBadgeInput
     *
     * @param src Source badge (scan, keyboard, etc)
     * @param sData Incoming badge data (whatever was scanned in)
     * @param sp Preferences holding the Wiegand parsing settings
     * @return A WiegandBadgeInput object, null if there was no input
     */
    public static WiegandBadgeInput CreateWBI(WiegandBadgeInput.DATA_SOURCE src, String sData, SharedPreferences sp) {
        if (TextUtils.isEmpty(sData))
            return null;

        // Defaults apply when a key is absent: format Wiegand26, facility code 1, Identiv parsing
        // off and Omnikey parsing on. All of these go to the WiegandBadgeInput constructor
        // together with the shared g_aWF format array.
        final String sDefWF = sp.getString("default_wiegand_format", "Wiegand26");
        final int iFacilityCode = sp.getInt("default_facility_code", 1);
        final boolean bIdentivParse = sp.getBoolean("parse_identiv_card_number", false);
        final boolean bParseOmnikey = sp.getBoolean("parse_omnikey_keyboard_input", true);

        WiegandBadgeInput wiegandBadgeInput;
        // Without Identiv parsing, the Omnikey flag is passed. With Identiv parsing, a map from
        // bit length to Identiv format takes the place of that flag, and the Omnikey setting is
        // not used.
        if (!bIdentivParse) {
            wiegandBadgeInput = new WiegandBadgeInput(src, sData, sDefWF, iFacilityCode, g_aWF, bParseOmnikey);
        } else {
            int iBits, iFormat;
            HashMap<Integer, Integer> map = new HashMap<>();

            // Up to four slots are read, and a slot whose bit length is 0 or less is left out.
            // Example: bit_length_1=26, identiv_format_1=2 and bit_length_2=0 give the map {26=2}.
            // If two slots share a bit length, the later slot's format overwrites the earlier one.
            iBits = sp.getInt("bit_length_1", 0);
            if (iBits > 0) {
                iFormat = sp.getInt("identiv_format_1", 0);
                map.put(iBits, iFormat);
            }

            iBits = sp.getInt("bit_length_2", 0);
            if (iBits > 0) {
                iFormat = sp.getInt("identiv_format_2", 0);
                map.put(iBits, iFormat);
            }

            iBits = sp.getInt("bit_length_3", 0);
            if (iBits > 0) {
                iFormat = sp.getInt("identiv_format_3", 0);
                map.put(iBits, iFormat);
            }

            iBits = sp.getInt("bit_length_4", 0);
            if (iBits > 0) {
                iFormat = sp.getInt("identiv_format_4", 0);
                map.put(iBits, iFormat);
            }

            wiegandBadgeInput = new WiegandBadgeInput(src, sData, sDefWF, iFacilityCode, g_aWF, map);
        }
        return wiegandBadgeInput;
    }

    /**
     * Recursively deletes the contents of a directory and returns true only if every child
     * deletion succeeded. The directory itself is emptied but not removed. A plain file is deleted
     * directly, and null counts as success.
     */
    public static boolean deleteFile(File dir) {
        if (dir!= null && dir.isDirectory())
        {
            String[] children = dir.list();
            boolean success = true;
            for (int i=0; i<children.length; i++)
            {
                // success stays true only while every child so far has returned true. One failure
                // makes it false for the rest of the loop, but the loop still goes on deleting the
                // remaining children.
                if (deleteFile(new File(dir, children[i])) && success)
                    success = true;
                else
                    success = false;
            }
            return success;
        }
        else
        {
            if (dir != null)
                return dir.delete();
            else
                return true;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // SQLCipher's native libraries must be loaded before any encrypted database is opened.
        // Doing it in the Application's onCreate puts it ahead of every activity and service.
        SQLiteDatabase.loadLibs(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        Stetho.initializeWithDefaults(this);
        // The instance prefs field is set here. Getters that read the field directly, instead of
        // through prefs(), rely on onCreate having run.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Kiosk support, meaning the screen-off receiver and the foreground KioskService, is set
        // up only while disable_launcher is false, which is its default.
        if (!isLauncherDisabled()) {
            registerKioskModeScreenOffReceiver();
            startKioskService();
        }
        // Each folder is created only if it does not already exist. mkdirs also creates any
        // missing parent directories.
        if (!(new File(Environment.getExternalStorageDirectory() + "/XpressEntry").exists())) {
            new File(Environment.getExternalStorageDirectory() + "/XpressEntry").mkdirs();
        }
        if (!(new File(Environment.getExternalStorageDirectory() + "/XpressEntry/crash").exists())) {
            new File(Environment.getExternalStorageDirectory() + "/XpressEntry/crash").mkdirs();
        }
        // The crash folder was created just above, so it exists before CrashReport starts writing
        // there.
        CrashReport.initialize(this, Environment.getExternalStorageDirectory() + "/XpressEntry/crash");
    }

    /**
     * Writes nothing unless enable_verbose_log_output is on. Each call appends one line, made of a
     * local timestamp with milliseconds, a space and msg, and reopens the file every time.
     */
    public static void appendToDebugLog(String msg, SharedPreferences sp) {
        if (sp.getBoolean("enable_verbose_log_output", false)) {
            File f;
            // On API 30 and later without all-files access, the log goes to the public Downloads
            // folder under a different file name. In every other case it goes to the XpressEntry
            // folder.
            if(Build.VERSION.SDK_INT > 29){
                if(!Environment.isExternalStorageManager()){
                    Log.e(TAG, "File access permission is not granted...Saving the debug log in Download folder");
                    f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"XPressEntrydebuglog.txt");
                } else{
                    f = new File(Environment.getExternalStorageDirectory() + "/XpressEntry/debuglog.txt");
                }
            } else {
                f = new File(Environment.getExternalStorageDirectory() + "/XpressEntry/debuglog.txt");
            }

            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The length goes through a String to an int. A file over 50,000,000 bytes is
                // deleted before appending, so the log starts again small. A length too large for
                // an int fails the parse, and that file is deleted as well.
                String string_value = "" + f.length();
                int intValue = Integer.parseInt(string_value);
                if (intValue > 50000000) {
                    f.delete();
                }
            } catch (NumberFormatException e2) {
                f.delete();
            }
            try {
                String d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
                // FileWriter in append mode recreates the file if it was deleted just above.
                BufferedWriter buf = new BufferedWriter(new FileWriter(f, true));
                buf.append(d);
                buf.append(" ");
                buf.append(msg);
                buf.newLine();
                buf.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Keeps a reference to the screen-off receiver that onCreate registers.
     */
    private OnScreenOffReceiver onScreenOffReceiver;
    private SharedPreferences prefs;

    /**
     * Called from onCreate while the launcher is not disabled: KioskService brings the app back
     * to the front whenever another app is on top in kiosk mode.
     */
    private void startKioskService() {
        // Android requires a service started this way to call startForeground soon afterwards;
        // otherwise the system stops it.
        ContextCompat.startForegroundService(this, new Intent(this, KioskService.class));
    }

    private void registerKioskModeScreenOffReceiver() {
        // The screen-off broadcast comes from the system, so the receiver is registered on the
        // Context and not on LocalBroadcastManager.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        onScreenOffReceiver = new OnScreenOffReceiver();
        registerReceiver(onScreenOffReceiver, filter);
    }

    private PowerManager.WakeLock wakeLock;

    /**
     * Creates the lock once, lazily, and reuses it afterwards; it is not acquired here.
     * FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when the caller
     * acquires the lock.
     */
    public PowerManager.WakeLock getWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            int flags = PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP;

            wakeLock = pm.newWakeLock(flags, "wakeup:");
        }
        return wakeLock;
    }

    public boolean isDefaultPort(int port) {
        // The protocol comes from url_extention, default http. Only http with port 80 and https
        // with port 443 count as default. Any other pairing returns false, so buildUrl keeps the
        // port in the URL.
        String protocol = getUrlExtention();

        return (protocol.equals("http") && port == 80)
                || (protocol.equals("https") && port == 443);
    }

    public String buildUrl(String path) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        String url;
        String ip_address = preferences.getString("ip_address", "");
        int port = Integer.parseInt(Utils.getPort(this.getApplicationContext()));
        String urlExtension = preferences.getString("url_extention", "http");

        if (getInstance().isDefaultPort(port)) {
            url = urlExtension + "://" + ip_address + path;
        } else {
            url = urlExtension + "://" + ip_address + ":" + port + path;
        }

        return url;
    }
    // True when the server version is below 2.34 (except 2.9.55.555)
    public boolean versionCheckSendTrailingSlash() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String serverVersion = prefs.getString("server_version", "");
        // Examples: 2.33.1 gives true, 2.34.0 false, 1.9 true and 3.0 false. A single part such as
        // 2 gives false. Only the first two parts are parsed, and a non-numeric part throws
        // NumberFormatException out of this method.
        if(serverVersion.isEmpty()) {
            return false;
        }
        if(serverVersion.equals("2.9.55.555")) {
            return false;
        }
        String[] version = serverVersion.split(Pattern.quote("."));
        if(version.length >= 2) {
            String v1 = version[0];
            String v2 = version[1];
            int versionOne = Integer.parseInt(v1);
            int versionTwo = Integer.parseInt(v2);
            if((versionOne == 2 && versionTwo < 34) || versionOne < 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final int IMAGE_CAPTURE_REQUEST_CODE = 112;

    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 200;

    public static final int DRAW_OVERLAY_REQUEST_CODE = 5;

    public static final int FILE_ACCESS_PERMISSION_REQUEST_CODE = 6;

    /**
     * Returns a cursor over the whole table; closing it is left to the caller.
     */
    public Cursor getDoorsFromDB(CoreDatabase oCoreDB) {
        return oCoreDB.GetDataTable("doors");
    }

    public Cursor getAllFaceTemplates(CoreDatabase oCoreDB) {
        return oCoreDB.GetDataTable("face_templates");
    }

    /**
     * Upserts by user id. It counts the rows for userId, updates the template when any exist, and
     * otherwise inserts a new row. An empty count cursor leaves existCount at -1, which leads to
     * an insert. Any exception is written to the crash file and the error log and is not rethrown.
     */
    public void setFaceTemplateToDB(CoreDatabase oCoreDB, int userId, byte[] template) {
        // try-with-resources closes the count cursor on both paths, including when an exception
        // occurs.
        try (Cursor cursor = oCoreDB.rawQuery("SELECT COUNT(*) FROM face_templates WHERE user_id = " + userId, null)) {
            int existCount = -1;
            if (cursor.moveToFirst()) {
                existCount = cursor.getInt(0);
            }

            ContentValues cv = new ContentValues();
            if (existCount > 0) {
                cv.put("template", template);
                oCoreDB.update("face_templates", cv, "user_id=?", new String[]{String.valueOf(userId)});
            } else {
                cv.put("user_id", userId);
                cv.put("template", template);

                oCoreDB.insert("face_templates", null, cv);
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            misccommLog.loge("setFaceTemplateToDB: " + e.toString());
        }
    }
    /**
     * Returns the shared static list itself, not a copy. Callers therefore see later setdoorsid
     * changes, and any change they make alters the shared list.
     */
    public List<String> getdoorid()
    {

        return doorsid;
    }

    /**
     * Copies into the existing static list instead of keeping the caller's list. References handed
     * out earlier by getdoorid stay valid and see the new contents.
     */
    public void setdoorsid(List<String> doors)
    {
        doorsid.clear();
        for (int i = 0; i < doors.size(); i++) {
            doorsid.add(doors.get(i));
        }

    }

    public List<String> getZoneId()
    {

        return zonesid;
    }

    public void setzonesid(List<String> zones)
    {
        zonesid.clear();
        for (int i = 0; i < zones.size(); i++) {
            zonesid.add(zones.get(i));
        }

    }

    public List<String> getZoneName()
    {

        return zonesname;
    }

    /**
     * Must stay index-aligned with setzonesid, because getZoneSingleName finds a name by the
     * position of its id.
     */
    public void setzonename(List<String> zones)
    {
        zonesname.clear();
        for (int i = 0; i < zones.size(); i++) {
            zonesname.add(zones.get(i));
        }

    }

    /**
     * Returns the position of id in the door list, not a database id. Example: doorsid [12, 40]
     * with id 40 gives 1, and an id that is not present gives -1. equals is called on id, so id
     * cannot be null.
     */
    public int getDoorSingleID(String id){
        for(int i=0; i<doorsid.size(); i++ ){
            if(id.equals(doorsid.get(i))){
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: zonesid [3, 9] and zonesname [Lobby, Yard] with id 9 give Yard. An unknown id gives
     * null.
     */
    public String getZoneSingleName(String id){
        for(int i=0; i<zonesid.size(); i++ ){
            if(id.equals(zonesid.get(i))){
                return zonesname.get(i);
            }
        }
        return null;
    }

    public int getZoneSingleID(String id){
        for(int i=0; i<zonesid.size(); i++ ){
            if(id.equals(zonesid.get(i))){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when some badge row with exactly this number joins to an existing user. A badge
     * whose user_id has no matching user row does not count. LIMIT 1 keeps the row count at 0 or
     * 1. Any exception goes to the crash file and is treated as not found.
     */
    public static boolean isMRZUserInDB(String badgeNo) {
        CoreDatabase coreDB = DatabaseSingleton.get().getCoreDB();
        String query = "SELECT badges.badge_no from badges inner join users on users.id=badges.user_id where badges.badge_no = ?"
                + " ORDER by badges.badge_no ASC LIMIT 1";
        try {
            Cursor cursor = coreDB.rawQuery(query, new String[]{badgeNo});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
            return false;
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
            return false;
        }
    }

    // Concatenates every match of the regex found in the data
    public String getRegexFilteredData(String data, String regex) {
        // Example: data a1b22c with regex [0-9]+ finds 1 and 22 and returns 122. No match returns
        // an empty string, and an invalid regex throws PatternSyntaxException.
        Matcher matcher = Pattern.compile(regex).matcher(data);
        String filtered = "";
        while (matcher.find()) {
            filtered = filtered + matcher.group();
        }
        matcher.replaceAll("");
        return filtered;
    }

    /**
     * Barcode data is filtered first, then gets the postfix, then the prefix: regex [0-9]+, prefix
     * X and postfix Z turn AB12CD34 into X1234Z. If the filter leaves nothing, an empty string is
     * returned without prefix or postfix. OCR data skips the regex step and only gets the postfix
     * and prefix. Reads the prefs field that onCreate sets.
     */
    public String applyRegexPostfixPrefix(String data, boolean isBarcode) {
        if (isBarcode) {
            String regex = prefs.getString("barcode_regex", "");
            String prefix = prefs.getString("barcode_prefix", "");
            String postfix = prefs.getString("barcode_postfix", "");
            if (!TextUtils.isEmpty(regex)) {
                data = getInstance().getRegexFilteredData(data, regex);
                if (TextUtils.isEmpty(data)) {
                    return "";
                }
            }
            if (!TextUtils.isEmpty(postfix)) {
                data = data + postfix;
            }
            return !TextUtils.isEmpty(prefix) ? prefix + data : data;
        }
        String prefix = prefs.getString("ocr_prefix", "");
        String postfix = prefs.getString("ocr_postfix", "");
        if (!TextUtils.isEmpty(postfix)) {
            data = data + postfix;
        }
        return !TextUtils.isEmpty(prefix) ? prefix + data : data;
    }

    public String getOcrCharacterTypeRegex() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("ocr_character_type_regex", null);
    }

    public String getOcrPrefix() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ocr_prefix", null);
    }

    public String getOcrPostfix() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ocr_postfix", null);
    }

    public boolean isReadOcrSingleLine() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("ocr_read_single_line", true);
    }

    public boolean checkUseOcrScan() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("use_ocr_scan", false);
    }

    public boolean checkUseMrzScan() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("use_mrz_scan", false);
    }

    public int getServerConnectionCheckTimeInterval() {
        // A value of 0 or less falls back to 10, so callers never get a zero or negative interval.
        int interval = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("server_connection_check_time_interval", 10);
        if (interval <= 0) {
            return 10;
        }
        return interval;
    }

    public int getActivityWipeFrequency() {
        // Negative values are clamped to 0; values of 0 or more pass through unchanged.
        int wipeTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("activity_wipe_time", 0);
        if (wipeTime < 0) {
            return 0;
        }
        return wipeTime;
    }

    public boolean scanMultiUserTemperature() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("enable_multi_user_temperature_scan", false);
    }

    public boolean checkSearchIsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enable_search", false);
    }

    public boolean isDisplayEmployeeNo() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("display_employee_no_instead", false);
    }

    public boolean isHideBadgeNumber() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hide_badge_no", false);
    }

    public boolean disableBadgeOnMultiEntryFail() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("disable_badge_on_multi_entry_fail", false);
    }

    public PinNeededRet isCheckingPinForUserAndDoor(UserActivityObject userActivity, String verificationMethods) {
        // Decides whether a PIN step applies. A PIN-exempt user never needs one. With
        // pin_not_optional and no stored PIN, the result is required-but-missing, with a message
        // and needed set to false. With pin_uses_reader_setting, the reader decides. In every
        // other case a PIN is needed. The flags are found by substring search in
        // verificationMethods.
        boolean bPinNotOptional = verificationMethods.contains("pin_not_optional");
        boolean bPinUsesReaderSetting = verificationMethods.contains("pin_uses_reader_setting");
        String pin = userActivity.getPin();
        boolean pinExempt = userActivity.isPinExempt();
        boolean bPinNeeded = false;
        String sMessage = "";
        if (pinExempt) {
            return new PinNeededRet(false, false, "");
        }
        boolean bPinRequiredMissing = true;
        // A user who does have a PIN under pin_not_optional falls through to the later branches,
        // where the reader setting or the default decides.
        if (bPinNotOptional && TextUtils.isEmpty(pin)) {
            sMessage = "PIN Required but No PIN Specified";
        } else if (bPinUsesReaderSetting) {
            // The reader's card and PIN mode decides whether a PIN is needed
            Cursor doorCursor = DatabaseSingleton.get().getDoorFromID(userActivity.getDoorID());
            int entryReaderId;
            int exitReaderId;
            // Only the first door row is read. A missing door leaves both external reader ids at
            // 0, and that selects the activity's own reader below.
            if (doorCursor != null && doorCursor.moveToNext()) {
                entryReaderId = doorCursor.getInt(doorCursor.getColumnIndex("external_entry_reader_id"));
                exitReaderId = doorCursor.getInt(doorCursor.getColumnIndex("external_exit_reader_id"));
            } else {
                exitReaderId = 0;
                entryReaderId = 0;
            }
            if (doorCursor != null) {
                doorCursor.close();
            }
            int readerId;
            // Exit mode picks the door's external exit reader; every other mode picks the external
            // entry reader. An id of 0 or less falls back to userActivity's reader. Example: entry
            // mode, external_entry_reader_id 0 and activity reader 7 read reader 7.
            if (userActivity.getiMode() == Mode.MODE_EXIT) {
                readerId = exitReaderId > 0 ? exitReaderId : userActivity.getReaderID();
            } else {
                readerId = entryReaderId > 0 ? entryReaderId : userActivity.getReaderID();
            }
            Cursor readerCursor = DatabaseSingleton.get().getReaderFromID(readerId);
            int cardAndPinMode = 0;
            if (readerCursor != null && readerCursor.moveToNext()) {
                cardAndPinMode = readerCursor.getInt(readerCursor.getColumnIndex("card_and_pin_mode"));
            }
            if (readerCursor != null) {
                readerCursor.close();
            }
            bPinRequiredMissing = false;
            // Any positive card_and_pin_mode requires a PIN. A missing reader row leaves the mode
            // at 0, so no PIN is required.
            bPinNeeded = cardAndPinMode > 0;
        } else {
            bPinNeeded = true;
            bPinRequiredMissing = false;
        }
        return new PinNeededRet(bPinNeeded, bPinRequiredMissing, sMessage);
    }

    public boolean requireBadgeOnEnroll(SharedPreferences sp) {
        return sp.getBoolean("require_badge_on_enroll", false);
    }

    public boolean isFormFieldValidationNeeded() {
        // Only the two multi-user modes can require form fields, each behind its own preference,
        // so single-user entry or exit always returns false.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean bOnEntry = preferences.getBoolean("enable_form_field_on_entry", false);
        boolean bOnExit = preferences.getBoolean("enable_form_field_on_exit", false);
        boolean bEntryNeeded = g_Mode == Mode.MODE_MULTI_USER_ENTRY && bOnEntry;
        boolean bExitNeeded = g_Mode == Mode.MODE_MULTI_USER_EXIT && bOnExit;
        return bEntryNeeded || bExitNeeded;
    }

    public String getCurrentTimeInUTC(Locale locale) {
        // Pattern letter Z writes the zone offset, so in UTC the result ends in +0000.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", locale);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    public String getCurrentTime(TimeZone timeZone, String format) {
        return getDateFormatter(format, timeZone).format(Calendar.getInstance().getTime());
    }

    public SimpleDateFormat getDateFormatter(String format, TimeZone timeZone) {
        // A null or empty format uses MM/dd/yyyy hh:mm:ss a. A pattern that SimpleDateFormat
        // rejects is caught and replaced by the same default, so a formatter is always returned.
        // The timezone is applied on both paths.
        String pattern = TextUtils.isEmpty(format) ? "MM/dd/yyyy hh:mm:ss a" : format;
        SimpleDateFormat dateFormat;
        try {
            dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
            dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.getDefault());
        }
        dateFormat.setTimeZone(timeZone);
        return dateFormat;
    }

    /**
     * The getters from here on read the default preferences each time they are called, each with
     * its own default when the key is absent. Nothing is cached, so a change shows up on the next
     * call.
     */
    public String getTimeStampDisplayFormat() {
        return prefs().getString("timestamp_display_format", "");
    }

    public String getMainPassword() {
        return prefs().getString("setup_password", "");
    }

    public boolean isLockMode() {
        // apply writes asynchronously, but it updates the in-memory copy first, so isLockMode sees
        // the new value immediately.
        return prefs().getBoolean("lock_mode", false);
    }

    public void setLockMode(boolean bLockMode) {
        prefs().edit().putBoolean("lock_mode", bLockMode).apply();
    }

    public boolean isLauncherDisabled() {
        return prefs().getBoolean("disable_launcher", false);
    }

    public boolean isGrabbaEnabled() {
        return prefs().getBoolean("enable_grabba", false);
    }

    public boolean isLoginDisabled() {
        // Defaults to true, unlike most flags here, so login stays disabled until the preference
        // is set.
        return prefs().getBoolean("disable_login", true);
    }

    public int getInactivityTime() {
        // Returns -1 when the key has never been stored.
        return prefs().getInt("inactivity_time", -1);
    }

    public int getValidationResultDisplayTime() {
        // Reads the prefs field rather than prefs(). Both refer to the default preferences file,
        // but the field is set only once onCreate has run.
        return prefs.getInt("result_display_time", 5000);
    }

    public boolean isLoginDoneByGroup() {
        return prefs().getBoolean("reader_login_by_group", false);
    }

    public String getVerificationMethods() {
        return prefs().getString("verification_methods", "");
    }

    public boolean fingerPrintLookUp() {
        return prefs().getBoolean("fingerprint_lookup", false);
    }

    public boolean isSyncDeviceTimeToServer() {
        return prefs().getBoolean("sync_device_time_to_server", false);
    }

    public String getWiegandFormat() {
        return prefs().getString("wiegand_format", "");
    }

    public boolean isFreedomStandalone() {
        return prefs().getBoolean("freedom_standalone", false);
    }

    public boolean checkMultiUserSubmitFromExternalButton() {
        return prefs().getBoolean("multi_user_submit_from_external", false);
    }

    public boolean isExtendedFieldsEnabled() {
        return prefs().getBoolean("extended_visitor_fields", false);
    }

    public int getFingerPrintTimeout() {
        return prefs().getInt("fingerprint_timeout", 10000);
    }

    public boolean checkUseBarcode() {
        return prefs().getBoolean("use_barcode", false);
    }

    public boolean checkSwipeMuster() {
        return prefs().getBoolean("swipe_to_muster", false);
    }

    public boolean checkDisplayImages() {
        return prefs().getBoolean("display_images", true);
    }

    public boolean checkSmallImages() {
        return prefs().getBoolean("enable_small_img", false);
    }

    public int checkSmallImageSize() {
        return prefs().getInt("small_img_size", 200);
    }

    public int freedomConnectTimeout() {
        // These values are stored as strings, so a non-numeric value throws NumberFormatException.
        // Absent keys give 5000 and 8000.
        return Integer.parseInt(prefs().getString("freedom_connect_timeout", "5000"));
    }

    public int freedomDataTimeout() {
        return Integer.parseInt(prefs().getString("freedom_data_timeout", "8000"));
    }

    public int getReaderId() {
        // These ids default to -1 when unset.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("reader_id", -1);
    }

    public int getCurrentDoorId() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("current_door_id", -1);
    }

    public int getCurrentVerifyZoneId() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("current_verify_zone_id", -1);
    }

    public int getIMode() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("iMode", -1);
    }

    public String getUrlExtention() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("url_extention", "http");
    }

    public String getReaderCredential() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("reader_credential", "");
    }

    public String calculate256Hash(String data) {
        // Joins a fixed prefix, the reader credential and data, in that order, and encodes the
        // result as UTF-8. It hashes this with SHA-256 and returns the 32-byte digest as
        // single-line Base64, which is 44 characters. On any exception it logs the stack trace and
        // returns an empty string.
        try {
            String input = "_1234567890_" + getReaderCredential() + data;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input.getBytes("UTF8"));
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
            return "";
        }
    }

    public boolean allowChangeMusterSite() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("allow_change_muster_site", false);
    }

    public int getMusterToZoneID() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("muster_to_zone_id", -1);
    }

    public void setMusterToZoneID(int zoneId) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("muster_to_zone_id", zoneId)
                .apply();
    }

    public String getMusterSiteName() {
        // A local muster site id of -1 uses the default site name; any other value returns the
        // local name.
        if (getLocalMusterSiteId() == -1) {
            return getDefaultMusterSiteName();
        }
        return getLocalMusterSiteName();
    }

    public String getDefaultMusterSiteName() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("muster_site_zone_name", "");
    }

    public String getLocalMusterSiteName() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("local_muster_site_name", "");
    }

    public int getMusterSiteId() {
        // Trace: local id 5 returns 5. Local id -1 with a non-empty local name returns that local
        // id, which is -1. Local id -1 with no local name returns the default site id.
        if (getLocalMusterSiteId() == -1) {
            if (!TextUtils.isEmpty(getLocalMusterSiteName())) {
                return getLocalMusterSiteId();
            }
            return getDefaultMusterSiteId();
        }
        return getLocalMusterSiteId();
    }

    public int getDefaultMusterSiteId() {
        // A stored 0 is treated like unset and mapped to -1, so isMusterSiteAssigned sees it as
        // unassigned.
        int siteId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("muster_site_id", -1);
        if (siteId == 0) {
            return -1;
        }
        return siteId;
    }

    public int getLocalMusterSiteId() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("local_muster_site_id", -1);
    }

    public String getMusterZoneIds() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("muster_from_zone_ids", "");
    }

    public boolean isMusterSiteAssigned() {
        return getInstance().getMusterSiteId() != -1;
    }

    public String getMusterSiteZoneIds() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("muster_from_site_zone_ids", "");
    }

    public void clearMusterZoneIds() {
        // Both keys are set to an empty string, each through its own asynchronous apply.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.edit().putString("muster_from_site_zone_ids", "").apply();
        preferences.edit().putString("muster_from_zone_ids", "").apply();
    }

    public int getMusterSiteZoneEndID() {
        // Takes the text after the last zone_end_id= and up to the first ampersand. Example:
        // zone_end_id=7&x=1 gives 7. Any index or parse failure returns -1.
        String musterSiteZones = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("muster_site_zones", "");
        try {
            return Integer.parseInt(musterSiteZones.substring(musterSiteZones.lastIndexOf("zone_end_id=") + 12,
                    musterSiteZones.indexOf("&")));
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isMusterAutoLogoutEnabled() {
        return prefs.getBoolean("muster_auto_logout_enabled", false);
    }

    public boolean getMusterRemainInZone() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("muster_remain_in_zone", false);
    }

    public boolean getIDScanEnabled() {
        // Opens the file named after the package plus _preferences, which is the file
        // getDefaultSharedPreferences uses. This reads the same store as the other getters.
        return getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean("enable_idscan_dotnet", false);
    }

    public String getIV() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("iv", "");
    }

    public void setIV(String iv) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("iv", iv).apply();
    }

    public long getMaxActivitySyncSize() {
        // A stored -1 is treated like an absent key and mapped to 100000. Other values, including
        // 0, pass through.
        long maxSize = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getLong("max_activity_size", 100000L);
        if (maxSize == -1L) {
            return 100000L;
        }
        return maxSize;
    }

    public boolean showSearchFilter() {
        return prefs.getBoolean("show_search_filter", false);
    }

    public boolean enableGenderFilter() {
        return prefs.getBoolean("enable_gender_filter", false);
    }

    public boolean showCompanyHistory() {
        return prefs.getBoolean("display_company_history", false);
    }

    public boolean isLoggedUserIsHandheldAdmin() {
        // These return static fields, not preferences, so they show whatever was last assigned in
        // memory. They reset to their initial values when the process restarts.
        return g_bLoggedUserHandheldAdmin;
    }

    public int getLoggedUserGender() {
        return g_iLoggedUserGender;
    }

    public boolean isZKTecoFaceMatchingEnabled() {
        // Face matching defaults to on. Minimum quality 50, match threshold 70 and liveness 70 are
        // the fallbacks when the keys are unset.
        return prefs.getBoolean("zkteco_enabled", true);
    }

    public boolean isZKTecoDebugEnabled() {
        return prefs.getBoolean("zkteco_debug", false);
    }

    public int getZKTecoFaceMinQuality() {
        return prefs.getInt("zkteco_min_face_quality", 50);
    }

    public int getZKTecoFaceMatchThreshold() {
        return prefs.getInt("zkteco_1n_match_threshold", 70);
    }

    public int getZKTecoFaceMatchLiveness() {
        return prefs.getInt("zkteco_liveness_score", 70);
    }

    public boolean isLocationTrackingEnabled() {
        return prefs.getBoolean("enable_location_tracking", false);
    }

    public boolean isKeepDeviceScreenOn() {
        return prefs.getBoolean("keep_device_screen_on", false);
    }

    public boolean isSendOnlySha256Credential() {
        return prefs.getBoolean("send_only_sha256_credential", false);
    }

    public boolean overrideDeniedAccessInEvents() {
        return prefs.getBoolean("override_denied_access_in_events", false);
    }

    public boolean isConfirmReaderLogout() {
        return prefs.getBoolean("confirm_reader_logout", false);
    }

    public boolean enablePanicAlert() {
        return prefs.getBoolean("enable_panic_alert", false);
    }

    public String panicAlertSettings() {
        return prefs.getString("panic_alert_settings", "");
    }

    public boolean enablePanicAlertOnscreenButton() {
        // Parses panic_alert_settings on every call; for example {"on_screen_button":true} returns
        // true. getBoolean throws when the key is missing or is not a boolean, and the catch turns
        // that into false.
        if (!panicAlertSettings().isEmpty()) {
            try {
                return new JSONObject(panicAlertSettings()).getBoolean("on_screen_button");
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    public String userAccessCountValidationSettings() {
        // The access count getters below each reparse this JSON. opt methods return the given
        // default for a missing key, and an empty string or malformed JSON gives the same default.
        // Example: {"enabled":true,"max_access_count":3} gives enabled true, max count 3, access
        // type 1 and reset time 0.
        return prefs.getString("user_access_count_validation_settings", "");
    }

    public boolean enableUserAccessCountValidation() {
        if (!userAccessCountValidationSettings().isEmpty()) {
            try {
                return new JSONObject(userAccessCountValidationSettings()).optBoolean("enabled", false);
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    public int getUserAccessCountValidationType() {
        if (!userAccessCountValidationSettings().isEmpty()) {
            try {
                return new JSONObject(userAccessCountValidationSettings()).optInt("access_type", 1);
            } catch (JSONException e) {
                return 1;
            }
        }
        return 1;
    }

    public int getMaxUserAccessCount() {
        if (!userAccessCountValidationSettings().isEmpty()) {
            try {
                return new JSONObject(userAccessCountValidationSettings()).optInt("max_access_count", 5);
            } catch (JSONException e) {
                return 5;
            }
        }
        return 5;
    }

    public boolean allowUserAccessCountReset() {
        if (!userAccessCountValidationSettings().isEmpty()) {
            try {
                return new JSONObject(userAccessCountValidationSettings()).optBoolean("allow_count_reset", false);
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    public int getUserAccessCountResetTime() {
        if (!userAccessCountValidationSettings().isEmpty()) {
            try {
                return new JSONObject(userAccessCountValidationSettings()).optInt("count_reset_time", 0);
            } catch (JSONException e) {
                return 0;
            }
        }
        return 0;
    }

    public boolean isValidateForIndividualAccessType() {
        if (!userAccessCountValidationSettings().isEmpty()) {
            try {
                return new JSONObject(userAccessCountValidationSettings())
                        .optBoolean("validate_for_individual_access_type", false);
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    public boolean isDoorBasedOnGpsLocation() {
        // Needs both location tracking and set_doors_based_on_handheld_gps_location to be on. Even
        // then, only entry, exit, multi-user entry and exit, and vehicle entry and exit return
        // true; every other mode, or a null g_Mode, returns false.
        boolean bSetDoorsByGps = prefs.getBoolean("set_doors_based_on_handheld_gps_location", false);
        if (isLocationTrackingEnabled() && bSetDoorsByGps) {
            return g_Mode == Mode.MODE_ENTRY || g_Mode == Mode.MODE_EXIT || g_Mode == Mode.MODE_MULTI_USER_ENTRY
                    || g_Mode == Mode.MODE_MULTI_USER_EXIT || g_Mode == Mode.MODE_VEHICLE_ENTRY
                    || g_Mode == Mode.MODE_VEHICLE_EXIT;
        }
        return false;
    }

    // Clears the muster destination zone when no muster zones are available
    public void checkMusterPointZones() {
        int zoneCount;
        // With a muster site assigned, this counts that site's muster zones; without one, it
        // counts every zone returned by getAllZonesHash with the TRUE flag. A positive count
        // leaves muster_to_zone_id unchanged.
        if (getInstance().isMusterSiteAssigned()) {
            zoneCount = DatabaseSingleton.get().getMusterZonesByMusterSite(getMusterSiteId(), false).size();
        } else {
            zoneCount = DatabaseSingleton.get().getAllZonesHash(null, Boolean.TRUE, null).size();
        }
        if (zoneCount <= 0) {
            setMusterToZoneID(-1);
        }
    }

    public String getFormFieldTitle() {
        return prefs.getString("form_field_title", "Questionnaire");
    }

    public void saveSearchFilter(int filter) {
        prefs.edit().putInt("search_filter", filter).apply();
    }

    public int getSavedSearchFilter() {
        return prefs.getInt("search_filter", 0);
    }

    public boolean enableVehicleMultiScan() {
        return prefs.getBoolean("enable_vehicle_multi_scan", false);
    }

    public boolean checkWatchListsForName() {
        return prefs.getBoolean("check_watch_lists_for_name", false);
    }

    public boolean validateScannedIDs() {
        return prefs.getBoolean("validate_scanned_ids", false);
    }

    public boolean disableMusterZoneSetting() {
        return prefs.getBoolean("disable_muster_zone_setting", true);
    }

    public boolean isMultiUserGroupDenyDisabled() {
        return prefs.getBoolean("disable_multi_user_group_deny", false);
    }

    /**
     * Every KeyLink action and class name below is built from this package name, the same one
     * CheckBLEKeylinkMinVersion looks up in the package manager.
     */
    public static final String PACKAGE_KEY_LINK = "com.melbevio.keylink";
    public static final String ACTION_KEY_LINK_C_5000_I_CLASS = PACKAGE_KEY_LINK+".action.c5000iclass";
    public static final String ACTION_KEY_LINK_SCAN_DATA = PACKAGE_KEY_LINK+".action.keylink_scan_data";
    public static final String ACTION_REQUIRE_CREDENTIAL_REAUTHORIZE = "com.melbevio.xpressentry.action.require_credential_reauthorize";
    public static final String ACTION_FINGERPRINT_TIMER_START = "com.melbevio.xpressentry.action.FINGERPRINT_TIMER_START";
    public static final String ACTION_FINGERPRINT_TIMER_TICK = "com.melbevio.xpressentry.action.FINGERPRINT_TIMER_TICK";
    public static final String ACTION_FINGERPRINT_TIMER_END = "com.melbevio.xpressentry.action.FINGERPRINT_TIMER_END";

    /**
     * The V113 and V147 suffixes match the 113 and 147 patch thresholds in
     * CheckBLEKeylinkMinVersion.
     */
    public static final String EXTERNAL_DEVICES_ACTIVITY_V113 = PACKAGE_KEY_LINK+ ".externaldevices.ExternalDevicesActivity";
    public static final String EXTERNAL_DEVICES_ACTIVITY_V147 = PACKAGE_KEY_LINK+ ".ui.activities.ExternalDevicesActivity";

    public static final String KEY_SERVICE_RUNNING = PACKAGE_KEY_LINK+".action.KEY_SERVICE_RUNNING";
    public static final String KEY_SERVICE_NOT_RUNNING = PACKAGE_KEY_LINK+".action.KEY_SERVICE_NOT_RUNNING";

    public static final String ACTION_KEY_LINK_START_SERVICE = PACKAGE_KEY_LINK+".START_SERVICE";
    public static final String ACTION_KEY_LINK_FORCE_START_SERVICE = PACKAGE_KEY_LINK+".FORCE_START_SERVICE";
    public static final String ACTION_KEY_LINK_IS_SERVICE_ALIVE = PACKAGE_KEY_LINK+".IS_SERVICE_ALIVE";
    public static final String KEY_CURRENT_SERVICE = "KEY_CURRENT_SERVICE";

    public static final String ACTION_KEY_LINK_LP_MAGSTRIPE_DATA = PACKAGE_KEY_LINK+".action.LP_MAGSTRIPE_DATA";

    public static final String ACTION_ZKTECO_FACE_FOUND = "com.melbevio.xpressentry.action.ZKTECO_FACE_FOUND";
    public static final String ACTION_ZKTECO_FACE_MATCH_FOUND = "com.melbevio.xpressentry.action.ZKTECO_FACE_MATCH_FOUND";
    public static final String ACTION_ZKTECO_ADD_FACE = "com.melbevio.xpressentry.action.ZKTECO_ADD_FACE";
    public static final String ACTION_ZKTECO_RELOAD_FROM_DISK = "com.melbevio.xpressentry.action.ZKTECO_RELOAD_FROM_DISK";

    public static final String ACTION_KEY_LINK_UHFR_2000_SUCCESS = PACKAGE_KEY_LINK+".action.uhfr2000_success";

    public static final String ACTION_KEY_LINK_BOOT = PACKAGE_KEY_LINK + ".boot";


    public static final String ACTION_SERVER_CONNECTED = "com.melbevio.xpressentry.action.server_connected";
    public static final String ACTION_SERVER_DISCONNECTED = "com.melbevio.xpressentry.action.server_disconnected";

    public static final String ACTION_STATUS_1_UPLOADING = "com.melbevio.xpressentry.action.status_1_uploading";
    public static final String ACTION_STATUS_2_UPLOADING_COMPLETED = "com.melbevio.xpressentry.action.status_2_uploading_completed";
    public static final String ACTION_STATUS_3_DOWNLOADING = "com.melbevio.xpressentry.action.status_3_downloading";
    public static final String ACTION_STATUS_4_DOWNLOADING_COMPLETED = "com.melbevio.xpressentry.action.status_4_downloading_completed";

    public static final String INTENT_HW_BARCODE_START = PACKAGE_KEY_LINK +".action.hw_barcode_start";
    public static final String INTENT_HW_BARCODE_STOP = PACKAGE_KEY_LINK +".action.hw_barcode_stop";
    public static final String INTENT_HW_BARCODE_STARTED = PACKAGE_KEY_LINK +".action.hw_barcode_started";
    public static final String INTENT_HW_BARCODE_STOPPED = PACKAGE_KEY_LINK +".action.hw_barcode_stopped";
    public static boolean g_KeylinkServiceRunning = false;

    public static final String ACTION_KEY_LINK_COMPER_CONNECTED = PACKAGE_KEY_LINK + ".action.comper_connected";
    public static final String ACTION_KEY_LINK_COMPER_DISCONNECTED = PACKAGE_KEY_LINK + ".action.comper_disconnected";

    public static final String ACTION_FUN_KEY = "android.intent.action.FUN_KEY";
    public static final String ACTION_RFID_FUN_KEY = "android.rfid.FUN_KEY";
    public static final String ACTION_RFID_SET_TIME = "android.rfid.SET_TIME";
    public static final String ACTION_VERSION_UPDATING = "com.melbevio.xpressentry.action.VERSION_UPDATING";
    public static final String ACTION_DATE_SETTINGS = "com.melbevio.xpressentry.action.DATE_SETTING";

    public static final String ACTION_KEY_LINK_HEALTH_DEVICE_DATA = PACKAGE_KEY_LINK + ".action.health_device_data";
    public static final String ACTION_CONNECT_BLE_HEALTH_DEVICES = "com.melbevio.xpressentry.action.connect_ble_health_devices";
    public static final String ACTION_BLE_HEALTH_STATE = "com.melbevio.xpressentry.action.ble_health_state";

    public static final String ACTION_KEY_LINK_EXTERNAL_SUBMIT =  PACKAGE_KEY_LINK+".action.keylink_external_submit";


    public static final String ACTION_ACTIVITY_QUEUE_MESSAGE_INSERTED = "com.melbevio.xpressentry.action.activity_queue_message_inserted";

    public static final String ACTION_READER_SETUP_INFO = "com.melbevio.xpressentry.action.READER_SETUP_INFO";
    public static final String ACTION_READER_SETTINGS_INFO = "com.melbevio.xpressentry.action.READER_SETTINGS_INFO";

    public static final String ACTION_RESET_DATABASE = "com.melbevio.xpressentry.action.reset_database_please";
    public static final String ACTION_UPDATE_MUSTER_SITE = "com.melbevio.xpressentry.action.update_muster_site";

    public static final String ACTION_UPDATE_QUEUE_COUNTER = "com.melbevio.xpressentry.action.update_queue_counter";

    public static final String ACTION_UPDATE_DISABLE_LOGIN = "com.melbevio.xpressentry.action.update_disable_login";

    public static final String ACTION_SUBMIT_BADGE_DEBUG = "submit_badge_debug";

    public static final String ACTION_UPDATE_READER_PROFILE = "com.melbevio.xpressentry.action.update_reader_profile";

    public static final String ACTION_WIPE_DEVICE = "com.melbevio.xpressentry.action.wipe_device";
    public static final String ACTION_ADD_ENROLL_BADGE = "com.melbevio.xpressentry.action.ADD_ENROLL_BADGE";

    public static final String ACTION_KEEP_DEVICE_SCREEN_ON_OFF = "com.melbevio.xpressentry.action.KEEP_DEVICE_SCREEN_ON_OFF";

    public static final String ACTION_TOAST_MESSAGE = "com.melbevio.xpressentry.action.ZKTECO_TOAST_MESSAGE";

    public static final String ACTION_UPDATED_DOOR_BASED_ON_GPS = "com.melbevio.xpressentry.action.UPDATED_DOOR_BASED_ON_GPS";

    public static boolean IsXPID100(){
        // These checks compare the static AndroidDeviceType.DEVICE_TYPE against fixed constants.
        // Each XPID check accepts either of its two variants.
        return List.of(AndroidDeviceType.XPID_100_F0, AndroidDeviceType.XPID_100_F1).contains(AndroidDeviceType.DEVICE_TYPE);
    }
    public static boolean IsXPID200(){
        return List.of(AndroidDeviceType.XPID_200_F0, AndroidDeviceType.XPID_200_F1).contains(AndroidDeviceType.DEVICE_TYPE);
    }
    public static boolean IsRagTAB(){
        return Objects.equals(AndroidDeviceType.RAGTAB, AndroidDeviceType.DEVICE_TYPE);
    }
    public static final int FLAG_RFID_SET_TIME = 32;

    // returns -1 if KeyLink is not installed or its version is not recognised
    // returns 1 for x.y.113 up to x.y.146 (below 2.2)
    // returns 2 for newer versions
    public static int CheckBLEKeylinkMinVersion(Context context) {
        // Traces: 2.0.5 gives 2 because of the major part; 1.2.9 gives 2 because of the minor
        // part; 1.1.0 gives 2; 1.1.120 gives 1; 1.1.150 gives 2. 1.1.100, and any name without
        // exactly three parts, give -1. A missing package or a non-numeric part is caught and also
        // gives -1.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(PACKAGE_KEY_LINK, 0);
            String versionName = info.versionName;
            final String[] split = versionName.split("\\.");
            if (split.length == 3) {
                int major = Integer.parseInt(split[0]);
                int minor = Integer.parseInt(split[1]);
                int beta = Integer.parseInt(split[2]);

                if (major >= 2)
                    return 2;
                if (minor >= 2)
                    return 2;
                if (beta == 0)
                    return 2;
                if (beta >= 113) {
                    if (beta >= 147) {
                        return 2;
                    }
                    return 1;
                }
            }
            return -1;
        } catch (Exception e) {
            Log.e(TAG, "CheckBLEKeylinkMinVersion: ", e);
            return -1;
        }
    }

    public static boolean g_bEnteringFormFieldValidation = false;


    public static boolean deviceIsRooted(){
        // Uses the rooted check from Crashlytics' CommonUtils, then exempts models whose name
        // contains XPID100 (case-sensitive) or rk3288 (any case). A null model is reported as
        // rooted whenever the check says so.
        if(CommonUtils.isRooted()){
            if (Build.MODEL == null || (!Build.MODEL.contains("XPID100") && !Build.MODEL.toLowerCase().contains("rk3288"))) {
                return true;
            }
        }
        return false;
    }

    public static final String ACTION_UPDATE_IMAGE = "updateImage";

    public static final String ACTION_UPDATE_MUSTER_USERS_FROM_SYNC = "com.melbevio.xpressentry.action.UPDATE_MUSTER_USERS_FROM_SYNC";

    public static String g_sLoggedBadgeNo = "";
    public static boolean g_bEventSingleScan = false;
    public static boolean g_lockscreenLocked = true;
    public static final String ACTION_UPDATE_EVENT_ACTIVITIES = "com.melbevio.xpressentry.action.UPDATE_EVENT_ACTIVITIES";
    public static final String ACTION_UPDATE_EVENTS = "com.melbevio.xpressentry.action.UPDATE_EVENTS";

    public static final String ACTION_UPDATE_BADGES = "com.melbevio.xpressentry.action.UPDATE_BADGES";
    public static final String ACTION_TABLES_UPDATED = "com.melbevio.xpressentry.action.TABLES_UPDATED";
    public static final String ACTION_UPDATED_DOOR = "com.melbevio.xpressentry.action.UPDATE_DOOR";
    public static final String ACTION_UPDATE_MUSTER_SCANNED = "com.melbevio.xpressentry.action.UPDATE_MUSTER_SCANNED";
    public static final String ACTION_UPDATE_MUSTER_USER = "com.melbevio.xpressentry.action.UPDATE_MUSTER_USER";
    public static final String ACTION_UPDATE_MUSTER_BOTH = "com.melbevio.xpressentry.action.UPDATE_MUSTER_BOTH";
    public static final String ACTION_UPDATE_GPS_LOCATION = "com.melbevio.xpressentry.action.UPDATE_GPS_LOCATION";

    public static final int MESSAGE_TYPE_RESEND_BADGE_ACTIVITIES = 28;


    /**
     * Ties each integer code to a constant: -1 NONE, 1 DOOR, 2 READER and 3 ZONE. The value field
     * is public and not final.
     */
    public enum POLY_TABLE_OBJECTS
    {
        NONE(-1),
        DOOR(1),
        READER(2),
        ZONE(3);

        public int value;
        POLY_TABLE_OBJECTS(int i)
        {
            this.value = i;
        }
    }

    /**
     * Read by isFormFieldValidationNeeded and isDoorBasedOnGpsLocation. Both compare it by
     * identity, so while it is null it matches no mode.
     */
    public static Mode g_Mode;

    public static final int ACTION_GPS_LOCATION_DEFAULT = 1011;
    public static final int ACTION_GPS_LOCATION_INSIDE_CIRCLE = 1012;
    public static final int ACTION_GPS_LOCATION_WITHIN_4_METER = 1013;
    public static final int ACTION_GPS_LOCATION_OUTSIDE_4_METER = 1014;
    public static final int ACTION_GPS_LOCATION_NOT_FOUND = 1015;
    public static final int ACTION_GPS_LOCATION_NOT_ADDED_TO_DOOR = 1016;
    public static final int ACTION_GPS_LOCATION_FETCH_STARTED = 1017;
    public static final int ACTION_GPS_LOCATION_FETCH_FINISHED = 1018;

    public static String g_FacilityCode = "";
    /**
     * CreateWBI passes this array to every WiegandBadgeInput it builds.
     */
    public static WiegandFormat[] g_aWF;

    public static int INVALID_ID = -1;

    public static BadgeParser g_bpGranted =  null;
    public static BadgeParser g_bpDenied =  null;
    public static BadgeParser g_bpUnknown =  null;

    public static void RunFullResetAndUpdate(boolean bWipeAllSettings) {
        // Does nothing if the application object was never created.
        XPressEntry instance = XPressEntry.getInstance();
        if (instance != null) {
            instance.pRunFullResetAndUpdate(bWipeAllSettings);
        }
    }

    public void pRunFullResetAndUpdate(boolean bWipeAllSettings) {

        // prefs is normally set in onCreate. It is filled here as well so the reset never works
        // with a null field.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        }
        // The sync, server-check and activity-wipe services are stopped and the database
        // connection closed before files are removed, so the services and that connection are no
        // longer using the files while they are deleted.
        this.getApplicationContext().stopService(new Intent(this.getApplicationContext(), SyncService.class));
        this.getApplicationContext().stopService(new Intent(this.getApplicationContext(), ServerCheckService.class));
        this.getApplicationContext().stopService(new Intent(this.getApplicationContext(), ActivityWipeService.class));
        DatabaseSingleton.get().closeConnection();
        // Clears the app's private data directory except lib, then removes the xpe.db database
        // through the Context.
        this.getInstance().clearApplicationData();
        this.getApplicationContext().deleteDatabase("xpe.db");
        Intent intent = new Intent(this, StartupActivity.class);
        // NEW_TASK is needed to start an activity from the application, and CLEAR_TASK removes the
        // existing back stack, so the app starts again at StartupActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (bWipeAllSettings) {
            prefs.edit().clear().apply();
        }
        else {
            //Keep URI
            boolean bUseSSL = prefs.getBoolean("use_ssl", false);
            String https_port = prefs.getString("https_port", "30001");
            String http_port = prefs.getString("http_port", "30000");
            String ip_address = prefs.getString("ip_address", null);

            prefs.edit().clear().apply();

            prefs.edit().putBoolean("use_ssl", bUseSSL).apply();
            prefs.edit().putString("https_port", https_port).apply();
            prefs.edit().putString("http_port", http_port).apply();
            prefs.edit().putString("ip_address", ip_address).apply();

            // The same kept values are also passed to StartupActivity as intent extras.
            intent.putExtra("use_ssl", bUseSSL);
            intent.putExtra("https_port", https_port);
            intent.putExtra("http_port", http_port);
            intent.putExtra("ip_address", ip_address);
        }
        startActivity(intent);
    }

    public void stopServices() {
        // Stops only the sync and server-check services, leaving ActivityWipeService running, and
        // marks g_AppRunning false. Failures are logged, not thrown.
        try {
            this.stopService(new Intent(this, SyncService.class));
            this.stopService(new Intent(this, ServerCheckService.class));
            g_AppRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
    }

    public static void RunReAuthValidate(Context context) {
        // context must be a BaseActivity, because pRunValidateAndUpdate casts it and finishes it
        // before it opens the settings screen.
        XPressEntry instance = XPressEntry.getInstance();
        if (instance != null) {
            instance.stopServices();
            instance.pRunValidateAndUpdate(context);
        }
    }

    public void pRunValidateAndUpdate(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        }
        Intent intent = new Intent(context, SettingsActivity.class);
        // invalid_credential is passed to SettingsActivity as an extra. NEW_TASK is added because
        // startActivity is called on the application, not on the activity.
        intent.putExtra("invalid_credential", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.finish();
        startActivity(intent);
    }

    TextToSpeech ttsEngine=null;
    public void InitilizeTTS(String data,Locale locale){
        // Creates a new engine on each call. Setup is asynchronous, so data is spoken inside
        // onInit once the engine is ready. A null locale falls back to the first locale in the
        // current configuration. If initialisation reports ERROR, nothing is spoken.
        ttsEngine = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {

                    Locale completeLocale = locale;
                    if (completeLocale == null) {
                        LocaleList locales = getResources().getConfiguration().getLocales();
                        if (locales != null && locales.size() > 0) {
                            completeLocale = locales.get(0);
                        }
                    }
                    if(completeLocale!= null) {
                        ttsEngine.setLanguage(completeLocale);
                    }
                    if (!TextUtils.isEmpty(data)) {
                        ttsEngine.speak(data, TextToSpeech.QUEUE_FLUSH, null, null);
                    }
                }
            }
        });//TODO Need to destroy

    }
    public void speakResult(String data)
    {
        // The first call only starts the engine and hands data on, to be spoken once the engine is
        // ready. Later calls stop any speech in progress, and QUEUE_FLUSH also drops anything
        // still queued.
        if (ttsEngine == null) {
            InitilizeTTS(data,null);
            return;
        }
        if (ttsEngine.isSpeaking()) {
            ttsEngine.stop();
        }
        ttsEngine.speak(data, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    public void addMessageToActivityQueue(Context context, String message) {
        // Builds a MESSAGE request for this reader with MODE_NOTSET and passes it to ServerSync's
        // enqueueRequest.
        ServerSync serverSync = new ServerSync(context);
        ServerRequest request = new ServerRequest();
        request.setRequestName("MESSAGE");
        request.setReaderID(getInstance().getReaderId());
        request.setMode(Mode.MODE_NOTSET);
        request.setMessageContent(message);
        serverSync.enqueueRequest(request);
    }

    public void playReaderValidationSound(int result) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // Sound ids come from the semicolon list, where 0 means custom. Example: 1;2;3 plays
        // success, failure and error for granted, denied and not found, and exit granted gets id
        // 1, which is success. With no list, exit granted keeps id 4, which also maps to success.
        int exitGrantedSound = EXIT_GRANTED;
        // "granted;denied;not found[;exit granted]" sound ids
        String readerSounds = prefs.getString("reader_validation_sounds", "");
        List<String> sounds;
        int grantedSound;
        int deniedSound;
        int notFoundSound;
        if (!TextUtils.isEmpty(readerSounds) && !(sounds = Arrays.asList(readerSounds.split(";"))).isEmpty()) {
            grantedSound = Integer.parseInt(sounds.get(0));
            deniedSound = Integer.parseInt(sounds.get(1));
            notFoundSound = Integer.parseInt(sounds.get(2));
            if (sounds.size() > 3) {
                exitGrantedSound = Integer.parseInt(sounds.get(3));
            } else {
                exitGrantedSound = 1;
            }
        } else {
            deniedSound = 2;
            notFoundSound = 3;
            grantedSound = 1;
        }
        // A custom id with a stored Base64 sound plays that sound; with nothing stored, it falls
        // back to the bundled tone for that outcome. A result outside the four codes plays
        // nothing.
        if (result == ACCESS_GRANTED) {
            if (grantedSound == CUSTOM_SOUND) {
                String customSound = prefs.getString("custom_access_granted_sound", "");
                if (!TextUtils.isEmpty(customSound)) {
                    MediaPlayerUtils.getInstance().playBase64Sound(getApplicationContext(), customSound);
                    return;
                }
                MediaPlayerUtils.getInstance().playSound(getApplicationContext(), getSoundResource(1));
                Log.d(TAG, "playReaderValidationSound: access granted");
                return;
            }
            MediaPlayerUtils.getInstance().playSound(getApplicationContext(), getSoundResource(grantedSound));
            return;
        }
        if (result == ACCESS_DENIED) {
            if (deniedSound == CUSTOM_SOUND) {
                String customSound = prefs.getString("custom_access_denied_sound", "");
                if (!TextUtils.isEmpty(customSound)) {
                    MediaPlayerUtils.getInstance().playBase64Sound(getApplicationContext(), customSound);
                    return;
                }
                MediaPlayerUtils.getInstance().playSound(getApplicationContext(), getSoundResource(2));
                Log.d(TAG, "playReaderValidationSound: access denied");
                return;
            }
            MediaPlayerUtils.getInstance().playSound(getApplicationContext(), getSoundResource(deniedSound));
            return;
        }
        if (result == USER_NOT_FOUND) {
            if (notFoundSound == CUSTOM_SOUND) {
                String customSound = prefs.getString("custom_user_not_found_sound", "");
                if (!TextUtils.isEmpty(customSound)) {
                    MediaPlayerUtils.getInstance().playBase64Sound(getApplicationContext(), customSound);
                    return;
                }
                MediaPlayerUtils.getInstance().playSound(getApplicationContext(), getSoundResource(3));
                return;
            }
            MediaPlayerUtils.getInstance().playSound(getApplicationContext(), getSoundResource(notFoundSound));
            return;
        }
        if (result == EXIT_GRANTED) {
            if (exitGrantedSound == CUSTOM_SOUND) {
                String customSound = prefs.getString("custom_exit_granted_sound", "");
                if (!TextUtils.isEmpty(customSound)) {
                    MediaPlayerUtils.getInstance().playBase64Sound(getApplicationContext(), customSound);
                    return;
                }
                MediaPlayerUtils.getInstance().playSound(getApplicationContext(), getSoundResource(EXIT_GRANTED));
                return;
            }
            MediaPlayerUtils.getInstance().playSound(getApplicationContext(), getSoundResource(exitGrantedSound));
        }
    }

    private int getSoundResource(int sound) {
        // Ids 1 and 4 map to the success tone, 2 to failure and 3 to error; any other id returns
        // -1.
        if (sound != 1 && sound != EXIT_GRANTED) {
            if (sound == 2) {
                return R.raw.failure;
            }
            if (sound == 3) {
                return R.raw.error;
            }
            return -1;
        }
        return R.raw.success;
    }

    public String NullToString(Object obj) {
        // Returns an empty string for null; otherwise returns the object's toString result, with
        // any exception from it logged and replaced by an empty string.
        try {
            if (obj != null)
                return obj.toString();
            else
                return "";
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
        }
        return "";
    }


    public String getColumnString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    public void clearApplicationData() {
        // The cache directory's parent is the app's private data directory. Every entry in it
        // except lib is deleted recursively, which includes the databases, shared_prefs and cache
        // folders. deleteFile empties those folders but leaves them in place.
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] files = appDir.list();
            for (String s : files) {
                if (!s.equals("lib")) {
                    File f = new File(appDir, s);
                    deleteFile(f);
                }
            }
        }
    }

    public static final int ZKTECO_FACE_LOOKUP_SINGLE = 31;

    public int getPolyIdFromPolyTable(int PolyObj, int doorId, int readerId, int zoneId){
        // Chooses which of the three ids to return based on the code: 1 returns doorId, 2 readerId
        // and 3 zoneId, while -1 or any unknown code returns -1. Example: PolyObj 2 with readerId
        // 15 returns 15.
        switch(getPolyTableObjectsFromInt(PolyObj)){
            case DOOR:
                return doorId;
            case READER:
                return readerId;
            case ZONE:
                return zoneId;
            case NONE:
                return -1;
            default: return -1;
        }
    }

    public static POLY_TABLE_OBJECTS getPolyTableObjectsFromInt(int objEnum){
        // Searches the four constants in order. A code with no match falls back to NONE rather
        // than null.
        for (POLY_TABLE_OBJECTS polyTable : POLY_TABLE_OBJECTS.values()){
            if (polyTable.value == objEnum)
                return polyTable;
        }
        return POLY_TABLE_OBJECTS.NONE;
    }
}
