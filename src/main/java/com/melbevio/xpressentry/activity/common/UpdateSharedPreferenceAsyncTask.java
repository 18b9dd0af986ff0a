/*
 * Copies this device's reader profile from the local database into the default SharedPreferences
 * on a background thread, then starts follow-up work once the copy finishes. onPreExecute binds
 * the preferences on the UI thread. doInBackground loads the profile cursor for the stored GUID
 * and decodes an optional Base64 JSON settings blob; for most keys, a typed helper takes the JSON
 * value when present, otherwise the cursor column, otherwise a sentinel. Several values are
 * further parsed into derived keys (badge layouts, card bit-length/format slots, colors, startup
 * mode), and certain changes send local broadcasts or start the activity wipe service.
 * onPostExecute then either runs database setup, encryption and login steps through the handler,
 * or broadcasts that the profile was updated.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.ExtractorType;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Matcher;
import com.melbevio.xpressentry.biometrics.fingerprint.global.MatcherType;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.WiegandFormat;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.services.ActivityWipeService;
import com.melbevio.xpressentry.util.IntRange;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.badge_layout.BadgeParser;
import com.melbevio.xpressentry.util.badge_layout.CustomBadgeUtils;
import com.melbevio.xpressentry.util.functional.NonNullBiConsumer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The varargs passed to execute are never read; all input comes from the stored GUID, the database
 * profile row and the context given to a constructor.
 */
public class UpdateSharedPreferenceAsyncTask extends AsyncTask<Object, Void, UpdateSharedPreferenceResult> {

    /**
     * Set only by the two-argument constructor.
     */
    private Context mContext;
    /**
     * Assigned in onPreExecute, which runs before doInBackground. Every helper writes through this
     * field, so doInBackground must not be called without onPreExecute having run first. Each
     * write is applied on its own, so an exception partway through a sync leaves earlier keys
     * already updated.
     */
    private SharedPreferences prefs;
    /**
     * Held weakly so the task does not keep an activity alive; get() returns null once the context
     * has been collected.
     */
    private WeakReference<Context> context;
    /**
     * A non-null handler makes onPostExecute run the database encryption and login steps; a null
     * handler makes it only broadcast a profile update.
     */
    private Handler msgHandler;
    public ProgressDialog dialog;

    /**
     * Leaves msgHandler null, so when this task finishes, onPostExecute only sends the
     * profile-update broadcast.
     */
    public UpdateSharedPreferenceAsyncTask(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * Keeps the context both weakly and strongly, and stores the handler that selects the
     * encryption and login path in onPostExecute.
     */
    public UpdateSharedPreferenceAsyncTask(Context context, Handler msgHandler) {
        this.context = new WeakReference<>(context);
        this.msgHandler = msgHandler;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Loaded here on the UI thread so the preferences object already exists when
        // doInBackground starts using it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.get());
    }

    /**
     * JSON takes precedence over the cursor: the cursor is read only when the JSON root is null or
     * lacks the key. org.json's getInt also accepts numeric text, so "15" in the JSON becomes 15.
     * A missing key, a missing column, or a conversion failure all produce -1, and failures are
     * also written to the crash log.
     */
    private int getIntFromJsonOrCursor(String key, Cursor cursor, JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                return jsonObject.getInt(key);
            } else {
                int index = cursor.getColumnIndex(key);
                if (index >= 0) {
                    return cursor.getInt(index);
                }
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("UpdateIntPrefHelper", "Failed to save " + key + " " + ex.getMessage());
        }
        // A stored value of -1 cannot be told apart from a missing or failed read, because both
        // produce the same result.
        return -1;
    }

    private float getFloatFromJsonOrCursor(String key, Cursor cursor, JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                // BigDecimal.valueOf converts the double through its decimal string form before
                // narrowing to float. A JSON value of 0.5, for example, becomes 0.5f.
                return BigDecimal.valueOf(jsonObject.getDouble(key)).floatValue();
            } else {
                int index = cursor.getColumnIndex(key);
                if (index >= 0) {
                    return cursor.getFloat(index);
                }
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("UpdateFloatPrefHelper", "Failed to save " + key + " " + ex.getMessage());
        }
        // Sentinel for a missing key, a missing column, or a failed read, matching the int
        // helper's -1.
        return -1.0f;
    }

    /**
     * Missing keys and failures yield "". A column that holds SQL NULL comes back from
     * Cursor.getString as null, so callers can receive null as well as "".
     */
    private String getStringFromJsonOrCursor(String key, Cursor cursor, JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                return jsonObject.getString(key);
            } else {
                int index = cursor.getColumnIndex(key);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("UpdateStringPrefHelper", "Failed to save " + key + " " + ex.getMessage());
        }
        return "";
    }

    /**
     * The JSON path accepts true/false values (org.json also accepts the strings "true" and
     * "false"). The cursor path treats any non-zero integer as true. A missing key or a failure
     * gives false.
     */
    private boolean getBooleanFromJsonOrCursor(String key, Cursor cursor, JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                return jsonObject.getBoolean(key);
            } else {
                int index = cursor.getColumnIndex(key);
                if (index >= 0) {
                    return cursor.getInt(index) != 0;
                }
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("UpdateBooleanPrefHelper", "Failed to save " + key + " " + ex.getMessage());
        }
        return false;
    }

    /**
     * Both paths Base64-decode. The cursor blob is therefore treated as Base64 text, not as raw
     * image bytes. If the key is missing or the text is not valid Base64, the result is null.
     */
    private byte[] getByteFromJsonOrCursor(String key, Cursor cursor, JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                return Base64.decode(jsonObject.getString(key), Base64.DEFAULT);
            } else {
                int index = cursor.getColumnIndex(key);
                if (index >= 0) {
                    return Base64.decode(cursor.getBlob(index), Base64.DEFAULT);
                }
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("UpdateBooleanPrefHelper", "Failed to save " + key + " " + ex.getMessage());
        }
        return null;
    }

    /**
     * Same precedence and sentinel rules as the int helper, but reads a 64-bit value from both
     * JSON and the cursor.
     */
    private long getLongFromJsonOrCursor(String key, Cursor cursor, JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has(key)) {
                return jsonObject.getLong(key);
            } else {
                int index = cursor.getColumnIndex(key);
                if (index >= 0) {
                    return cursor.getLong(index);
                }
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("UpdateLongPrefHelper", "Failed to save " + key + " " + ex.getMessage());
        }
        return -1;
    }

    /**
     * The sentinel is stored too. A key that is absent from both JSON and the cursor therefore
     * overwrites any earlier preference with -1, rather than leaving it unchanged.
     */
    private void updateIntPrefHelper(String key, Cursor cursor, JSONObject jsonObject) {
        int value = getIntFromJsonOrCursor(key, cursor, jsonObject);
        this.prefs.edit().putInt(key, value).apply();
    }

    /**
     * Returns the stored value so callers can branch on it without reading the preference back.
     */
    private float updateFloatPrefHelper(String key, Cursor cursor, JSONObject jsonObject) {
        float value = getFloatFromJsonOrCursor(key, cursor, jsonObject);
        this.prefs.edit().putFloat(key, value).apply();
        return value;
    }

    /**
     * Returns the stored string. This can be "" or null, as described for
     * getStringFromJsonOrCursor, and callers such as the badge, color and mode parsers depend on
     * that.
     */
    private String updateStringPrefHelper(String key, Cursor cursor, JSONObject jsonObject) {
        String value = getStringFromJsonOrCursor(key, cursor, jsonObject);
        this.prefs.edit().putString(key, value).apply();
        return value;
    }

    /**
     * Returns the stored flag so callers can act on it right away; the text_size and logo steps,
     * for example, depend on this return value.
     */
    private boolean updateBooleanPrefHelper(String key, Cursor cursor, JSONObject jsonObject) {
        boolean value = getBooleanFromJsonOrCursor(key, cursor, jsonObject);
        this.prefs.edit().putBoolean(key, value).apply();
        return value;
    }

    /**
     * The setting is sent as text but stored as an int. An empty or missing value keeps
     * defaultValue, and so does text that does not parse. For example, "3000" stores 3000, while
     * "" or "abc" stores the given default.
     */
    private void updateStringToIntPrefHelper(String key, Cursor cursor, JSONObject jsonObject, int defaultValue) {
        String value = getStringFromJsonOrCursor(key, cursor, jsonObject);
        if (!value.isEmpty()) {
            try {
                defaultValue = Integer.parseInt(value);
            } catch (Exception ex) {
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            }
        }

        this.prefs.edit().putInt(key, defaultValue).apply();
    }

    /**
     * Returns the stored long widened to float. The only caller in this class ignores the return
     * value.
     */
    private float updateLongPrefHelper(String key, Cursor cursor, JSONObject jsonObject) {
        long value = getLongFromJsonOrCursor(key, cursor, jsonObject);
        this.prefs.edit().putLong(key, value).apply();
        return value;
    }

    /**
     * Reports whether ActivityWipeService is in the running-services list. A context that has
     * already been collected reports true, so the caller will not try to start the service without
     * a context.
     */
    private boolean isWipeActivityServiceAlive() {
        Context ctx = context.get();

        if (ctx == null) {
            return true;
        }

        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // On current Android versions getRunningServices lists only the calling app's own
        // services, which is enough for this check.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ActivityWipeService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public UpdateSharedPreferenceResult doInBackground(Object... arg0) {
        // Returned unchanged when the run succeeds or no profile is found; the catch block below
        // fills in its error fields.
        UpdateSharedPreferenceResult rslt = new UpdateSharedPreferenceResult();
        String guid = this.prefs.getString("GUID", "");
        // These static flags are cleared at the start of every run, even when no profile row is
        // found later.
        XPressEntry.bnotifySync = false;
        XPressEntry.bwipeHandheldSync = false;
        XPressEntry.bdisableScanSync = false;

        // An empty GUID is only logged. The query still runs, and the guard below skips all
        // updates.
        if (TextUtils.isEmpty(guid)) {
            CrashReport.writeToFile("No GUID in UpdateSharedPreferenceResult");
        }

        Cursor hs = DatabaseSingleton.get().getReaderProfile(guid);

        try {
            // All preference updates below run only when a GUID exists and the profile cursor has
            // a first row; otherwise the method returns without changing any setting.
            if (!guid.equals("") && hs != null && hs.moveToFirst()) {
                if (hs.getColumnCount() == 0) {
                    Log.d("Stop here", "Stop Here");
                }
                // This timestamp is stored as current_date_time and reused later when
                // reauthentication_time changes.
                Date date = new Date(System.currentTimeMillis());
                long millis = date.getTime();

                this.prefs.edit().putLong("current_date_time", millis).apply();

                JSONObject jsonRoot = null;
                // json_settings holds Base64 text of a JSON object. When the column is missing,
                // empty or cannot be decoded, jsonRoot stays null and every helper reads from the
                // cursor columns instead.
                int ind = hs.getColumnIndex("json_settings");
                if (ind >= 0) {
                    String unblob = hs.getString(ind);
                    String jsonStr = "";
                    try {
                        byte[] decodedByte = Base64.decode(unblob, Base64.DEFAULT);
                        if (decodedByte != null && decodedByte.length > 0)
                            jsonStr = new String(decodedByte);
                    } catch (Exception ignored) {

                    }

                    if (!TextUtils.isEmpty(jsonStr)) {
                        // A JSON parse error is not caught here. It reaches the outer catch and
                        // stops the whole sync after current_date_time has already been written.
                        jsonRoot = new JSONObject(jsonStr);
                    }
                }

                // Every update call writes a value, even when the key is absent, so the profile
                // fully replaces the previous settings; absent keys get the helpers' sentinels.
                updateIntPrefHelper("zone_id", hs, jsonRoot);
                updateIntPrefHelper("profile_id", hs, jsonRoot);
                updateIntPrefHelper("default_facility_code", hs, jsonRoot);
                updateFloatPrefHelper("data_update_freq", hs, jsonRoot);
                // Sent as text but stored as an int; empty or unparsable text stores 0.
                updateStringToIntPrefHelper("inactivity_time", hs, jsonRoot, 0);
                updateStringPrefHelper("reader_name", hs, jsonRoot);
                updateStringPrefHelper("rp_name", hs, jsonRoot);
                updateStringPrefHelper("fascn_format", hs, jsonRoot);
                updateStringPrefHelper("smartcard_type", hs, jsonRoot);
                updateStringPrefHelper("mifare_key_a", hs, jsonRoot);
                updateStringPrefHelper("mifare_key_b", hs, jsonRoot);
                updateStringPrefHelper("mifare_settings", hs, jsonRoot);
                updateStringPrefHelper("verification_methods", hs, jsonRoot);
                updateStringPrefHelper("custom_display_sql1", hs, jsonRoot);
                updateStringPrefHelper("custom_display_sql2", hs, jsonRoot);
                updateStringPrefHelper("setup_password", hs, jsonRoot);
                updateStringPrefHelper("barcode_lookup_field", hs, jsonRoot);

                // Kept so it can be written again inside the custom-colors block below.
                String sInvalidColors = updateStringPrefHelper("invalid_colors", hs, jsonRoot);

                // Empty or unparsable text stores 5000.
                updateStringToIntPrefHelper("result_display_time", hs, jsonRoot, 5000);
                updateStringPrefHelper("status_access_granted_entry", hs, jsonRoot);
                updateStringPrefHelper("status_access_granted_exit", hs, jsonRoot);
                updateStringPrefHelper("status_access_denied", hs, jsonRoot);
                updateStringPrefHelper("status_user_not_found", hs, jsonRoot);

                updateStringPrefHelper("form_fields_displayed", hs, jsonRoot);
                updateStringPrefHelper("form_field_title", hs, jsonRoot);
                updateIntPrefHelper("disable_form_field_prompt_hours", hs, jsonRoot);
                updateBooleanPrefHelper("prompt_form_field_once_daily", hs, jsonRoot);

                updateBooleanPrefHelper("need_pass_set_door", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_occupancy", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_activity", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_entry_exit", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_muster", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_verification", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_enroll", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_set_zone", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_freedom", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_search_users", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_settings", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_exit_app", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_lockscreen", hs, jsonRoot);
                updateBooleanPrefHelper("need_pass_lock_mode", hs, jsonRoot);

                updateBooleanPrefHelper("display_images", hs, jsonRoot);
                updateBooleanPrefHelper("update_lists_on_double_click", hs, jsonRoot);
                updateBooleanPrefHelper("require_credentials", hs, jsonRoot);
                updateBooleanPrefHelper("enable_entry_exit", hs, jsonRoot);
                updateBooleanPrefHelper("enable_verification", hs, jsonRoot);
                updateBooleanPrefHelper("enable_enrollment", hs, jsonRoot);
                updateBooleanPrefHelper("check_watch_lists_for_name", hs, jsonRoot);
                updateBooleanPrefHelper("validate_scanned_ids", hs, jsonRoot);
                updateBooleanPrefHelper("enable_musters", hs, jsonRoot);
                updateBooleanPrefHelper("enable_events", hs, jsonRoot);
                updateBooleanPrefHelper("enable_auto_entry_exit", hs, jsonRoot);
                updateBooleanPrefHelper("freedom_access", hs, jsonRoot);
                updateBooleanPrefHelper("enable_reader_stream", hs, jsonRoot);
                updateBooleanPrefHelper("lookup_user_by_badge_and_facility", hs, jsonRoot);

                updateBooleanPrefHelper("anti_passback_enabled", hs, jsonRoot);
                updateBooleanPrefHelper("allow_finishing_muster", hs, jsonRoot);
                updateBooleanPrefHelper("muster_enable_missing_search", hs, jsonRoot);
                updateBooleanPrefHelper("fingerprint_lookup", hs, jsonRoot);
                // Kept for the login broadcast check further down.
                boolean bReaderLogin = updateBooleanPrefHelper("disable_login", hs, jsonRoot);
                updateBooleanPrefHelper("reader_login_by_group", hs, jsonRoot);
                updateBooleanPrefHelper("activity_on_guard_log_in_out", hs, jsonRoot);
                updateBooleanPrefHelper("use_barcode", hs, jsonRoot);
                updateBooleanPrefHelper("disable_launcher", hs, jsonRoot);
                updateBooleanPrefHelper("swipe_to_muster", hs, jsonRoot);
                updateBooleanPrefHelper("use_smartcard", hs, jsonRoot);
                updateBooleanPrefHelper("enable_quitting", hs, jsonRoot);
                updateBooleanPrefHelper("search_employee_no_instead_of_badge_no", hs, jsonRoot);
                updateBooleanPrefHelper("allow_search_of_invalid_badge", hs, jsonRoot);
                updateBooleanPrefHelper("activity_view", hs, jsonRoot);
                updateBooleanPrefHelper("occupancy_view", hs, jsonRoot);

                updateBooleanPrefHelper("custom_display_sql1_enabled", hs, jsonRoot);
                updateBooleanPrefHelper("custom_display_sql2_enabled", hs, jsonRoot);
                updateBooleanPrefHelper("encrypt_database", hs, jsonRoot);
                updateBooleanPrefHelper("visitor_name_entry", hs, jsonRoot);
                updateBooleanPrefHelper("require_biometric_on_exit", hs, jsonRoot);

                updateBooleanPrefHelper("sync_device_time_to_server", hs, jsonRoot);
                updateBooleanPrefHelper("enable_grabba", hs, jsonRoot);
                updateBooleanPrefHelper("enable_external_devices_setup", hs, jsonRoot);
                updateStringPrefHelper("check_date_message", hs, jsonRoot);
                updateStringPrefHelper("check_date_field", hs, jsonRoot);
                updateBooleanPrefHelper("freedom_enqueue_requests", hs, jsonRoot);
                updateBooleanPrefHelper("freedom_relay_sense", hs, jsonRoot);
                updateStringPrefHelper("freedom_response_type", hs, jsonRoot);
                updateStringPrefHelper("freedom_success", hs, jsonRoot);
                updateBooleanPrefHelper("extended_visitor_fields", hs, jsonRoot);

                updateBooleanPrefHelper("parse_identiv_card_number", hs, jsonRoot);
                updateBooleanPrefHelper("display_employee_no_instead", hs, jsonRoot);
                updateBooleanPrefHelper("auto_search_users", hs, jsonRoot);

                // Captured for the slot parsing further down, where each entry fills one
                // bit-length/format pair.
                String identivFormats = updateStringPrefHelper("identiv_formats", hs, jsonRoot);
                updateBooleanPrefHelper("validate_biometric_from_card", hs, jsonRoot);
                updateIntPrefHelper("fingerprint_timeout", hs, jsonRoot);

                updateBooleanPrefHelper("zkteco_enabled", hs, jsonRoot);
                updateBooleanPrefHelper("zkteco_debug", hs, jsonRoot);
                updateIntPrefHelper("zkteco_min_face_quality", hs, jsonRoot);
                updateIntPrefHelper("zkteco_1n_match_threshold", hs, jsonRoot);
                updateIntPrefHelper("zkteco_liveness_score", hs, jsonRoot);

                // Read as an int but stored as its decimal string, so a missing value is stored as
                // "-1".
                int iBioMatchQuality = getIntFromJsonOrCursor("bio_match_quality", hs, jsonRoot);
                prefs.edit().putString("bio_match_quality", String.valueOf(iBioMatchQuality)).apply();

                // Stores an enum ordinal only when it lies within the enum's range
                JSONObject settingsJson = jsonRoot;
                // Copied to a separate local because a lambda may capture only effectively final
                // locals, and jsonRoot is reassigned above.
                NonNullBiConsumer<Class, String> updateEnumPref = (enumClass, key) -> {
                    int ord = getIntFromJsonOrCursor(key, hs, settingsJson);
                    // A missing or failed read (-1) skips the write silently and keeps the
                    // previous preference. Only other out-of-range values are logged.
                    if (ord != -1) {
                        if (IntRange.inIE(ord, 0, enumClass.getEnumConstants().length))
                            prefs.edit().putInt(key, ord).apply();
                        else
                            logE(key + " has illegal value: " + ord);
                    }
                };
                updateEnumPref.accept(ExtractorType.class, "bio_extractor_type");
                updateEnumPref.accept(MatcherType.class, "bio_matcher_type");
                // The match type is always set to one-to-one, whatever the profile contains.
                prefs.edit().putInt("bio_match_type", Matcher.MatchType.ONE_TO_ONE.ordinal()).apply();
                updateEnumPref.accept(Algorithm.class, "bio_algorithm");

                updateBooleanPrefHelper("disable_exit_mode", hs, jsonRoot);
                updateBooleanPrefHelper("enable_form_field_on_entry", hs, jsonRoot);
                updateBooleanPrefHelper("enable_form_field_on_exit", hs, jsonRoot);
                updateBooleanPrefHelper("enable_multi_user_entry_exit", hs, jsonRoot);
                updateBooleanPrefHelper("enable_validation_tts", hs, jsonRoot);
                updateBooleanPrefHelper("muster_remain_in_zone", hs, jsonRoot);
                updateBooleanPrefHelper("muster_auto_logout_enabled", hs, jsonRoot);
                updateIntPrefHelper("logo_height", hs, jsonRoot);

                updateIntPrefHelper("notify_last_sync_mins", hs, jsonRoot);
                updateIntPrefHelper("disable_scan_mins", hs, jsonRoot);
                updateIntPrefHelper("wipe_handheld_mins", hs, jsonRoot);

                // When use_text_size is true, text_size is read straight from the cursor column,
                // never from the JSON settings.
                if (updateBooleanPrefHelper("use_text_size", hs, jsonRoot)) {
                    int index = hs.getColumnIndex("text_size");
                    int textSize = hs.getInt(index);
                    prefs.edit().putInt("text_size", textSize).apply();
                }

                updateBooleanPrefHelper("first_name_first", hs, jsonRoot);
                updateBooleanPrefHelper("last_name_first", hs, jsonRoot);
                updateBooleanPrefHelper("show_and_sort_by_last_reader_scan", hs, jsonRoot);

                updateBooleanPrefHelper("use_ocr_scan", hs, jsonRoot);
                updateBooleanPrefHelper("use_mrz_scan", hs, jsonRoot);
                updateBooleanPrefHelper("ocr_read_single_line", hs, jsonRoot);
                updateStringPrefHelper("barcode_regex", hs, jsonRoot);
                updateStringPrefHelper("barcode_prefix", hs, jsonRoot);
                updateStringPrefHelper("barcode_postfix", hs, jsonRoot);

                updateStringPrefHelper("ocr_character_type_regex", hs, jsonRoot);
                updateStringPrefHelper("ocr_prefix", hs, jsonRoot);
                updateStringPrefHelper("ocr_postfix", hs, jsonRoot);

                updateStringPrefHelper("reader_validation_sounds", hs, jsonRoot);
                updateStringPrefHelper("custom_access_granted_sound", hs, jsonRoot);
                updateStringPrefHelper("custom_access_denied_sound", hs, jsonRoot);
                updateStringPrefHelper("custom_user_not_found_sound", hs, jsonRoot);
                updateStringPrefHelper("custom_exit_granted_sound", hs, jsonRoot);


                updateBooleanPrefHelper("enable_small_img", hs, jsonRoot);
                updateIntPrefHelper("small_img_size", hs, jsonRoot);

                updateIntPrefHelper("server_connection_check_time_interval", hs, jsonRoot);
                updateIntPrefHelper("server_offline_display_buffer_time", hs, jsonRoot);
                updateBooleanPrefHelper("use_custom_colors_for_server_connection_Status", hs, jsonRoot);

                updateBooleanPrefHelper("enable_idscan_dotnet", hs, jsonRoot);

                // Expected format is a leading separator followed by three key=id parts in this
                // order: unknown, granted, denied. An empty value resets all three ids to -1 and
                // loads no layouts.
                String customBadgeLayouts = getStringFromJsonOrCursor("custom_badge_layouts", hs, jsonRoot);
                if (TextUtils.isEmpty(customBadgeLayouts)) {
                    prefs.edit().putInt("unknown_badge_layout_id", -1).apply();
                    prefs.edit().putInt("denied_badge_layout_id", -1).apply();
                    prefs.edit().putInt("granted_badge_layout_id", -1).apply();
                } else {
                    // The shorthand "-1" is expanded so the split below still yields four
                    // elements. Splitting "&-1&-1&-1" gives "", "-1", "-1", "-1", so indexes 1 to
                    // 3 each hold one id.
                    if (customBadgeLayouts.equals("-1"))
                        customBadgeLayouts = "&-1&-1&-1";

                    String[] badgeStrArr = customBadgeLayouts.split("&");

                    // When a part has no '=', indexOf returns -1 and substring(0) keeps the whole
                    // part. That is why the bare "-1" parts from the shorthand work.
                    String unknownBadgeLayoutId = badgeStrArr[1].substring(badgeStrArr[1].indexOf("=") + 1);
                    String grantedBadgeLayoutId = badgeStrArr[2].substring(badgeStrArr[2].indexOf("=") + 1);
                    String deniedBadgeLayoutId = badgeStrArr[3].substring(badgeStrArr[3].indexOf("=") + 1);

                    // A non-numeric id throws here. The outer catch then ends the sync, so the
                    // layouts and every later setting are not loaded.
                    prefs.edit().putInt("unknown_badge_layout_id", Integer.parseInt(unknownBadgeLayoutId)).apply();
                    prefs.edit().putInt("denied_badge_layout_id", Integer.parseInt(deniedBadgeLayoutId)).apply();
                    prefs.edit().putInt("granted_badge_layout_id", Integer.parseInt(grantedBadgeLayoutId)).apply();

                    // Each layout loads independently. A failure is logged and the other layouts
                    // are still attempted, but the ids stored above are kept.
                    if (!unknownBadgeLayoutId.equals("-1")) {
                        String unknownBadgeStr = BadgeParser.selectBadgeData(unknownBadgeLayoutId);
                        try {
                            BadgeParser badgeParser = new BadgeParser(unknownBadgeStr);
                            CustomBadgeUtils.get().saveBadgeParser(prefs, badgeParser, "unknown_bp");
                            String unknownBadgeQry = BadgeParser.selectBadgeSQL(unknownBadgeLayoutId);
                            prefs.edit().putString("unknown_badge_layout_query", unknownBadgeQry).apply();
                        } catch (Exception ex) {
                            CrashReport.writeToFile("Failed to load Unknown Badge Layout " + ex.getMessage());
                        }
                    }

                    if (!grantedBadgeLayoutId.equals("-1")) {
                        try {
                            String grantedBadgeStr = BadgeParser.selectBadgeData(grantedBadgeLayoutId);
                            BadgeParser badgeParser = new BadgeParser(grantedBadgeStr);
                            CustomBadgeUtils.get().saveBadgeParser(prefs, badgeParser, "granted_bp");
                            String grantedBadgeQry = BadgeParser.selectBadgeSQL(grantedBadgeLayoutId);
                            prefs.edit().putString("granted_badge_layout_query", grantedBadgeQry).apply();
                        } catch (Exception ex) {
                            CrashReport.writeToFile("Failed to load Granted Badge Layout " + ex.getMessage());
                        }
                    }

                    if (!deniedBadgeLayoutId.equals("-1")) {
                        try {
                            String deniedBadgeStr = BadgeParser.selectBadgeData(deniedBadgeLayoutId);
                            BadgeParser badgeParser = new BadgeParser(deniedBadgeStr);
                            CustomBadgeUtils.get().saveBadgeParser(prefs, badgeParser, "denied_bp");
                            String deniedBadgeQry = BadgeParser.selectBadgeSQL(deniedBadgeLayoutId);
                            prefs.edit().putString("denied_badge_layout_query", deniedBadgeQry).apply();
                        } catch (Exception ex) {
                            CrashReport.writeToFile("Failed to load Granted Badge Layout " + ex.getMessage());
                        }
                    }
                }

                // Stored under a different preference key from the profile key; the same applies
                // to set_manway below.
                boolean bShowUserSearch = getBooleanFromJsonOrCursor("show_search_users", hs, jsonRoot);
                this.prefs.edit().putBoolean("enable_search", bShowUserSearch).apply();

                boolean bSetManway = getBooleanFromJsonOrCursor("allow_user_set_manway", hs, jsonRoot);
                this.prefs.edit().putBoolean("set_manway", bSetManway).apply();

                // All four slots start invalid, so slots with no matching entry are written as
                // INVALID_ID below.
                int bitLength1 = XPressEntry.INVALID_ID;
                int bitLength2 = XPressEntry.INVALID_ID;
                int bitLength3 = XPressEntry.INVALID_ID;
                int bitLength4 = XPressEntry.INVALID_ID;

                int identivFormat1 = XPressEntry.INVALID_ID;
                int identivFormat2 = XPressEntry.INVALID_ID;
                int identivFormat3 = XPressEntry.INVALID_ID;
                int identivFormat4 = XPressEntry.INVALID_ID;

                // Entries look like "bit=26:format=2" and are separated by '&'. Splitting
                // "&bit=26:format=2" gives "" and one real entry, and the empty piece is skipped.
                if (identivFormats != null && !identivFormats.isEmpty()) {
                    // Only valid entries take up a format slot
                    int formatSlot = 1;
                    for (String identiv_format : identivFormats.split("&")) {
                        if (!identiv_format.isEmpty()) {
                            // Stripping the "bit=" and "format=" prefixes leaves plain numbers.
                            // For "bit=26:format=2" the result is bit 26 and format 2. An entry
                            // without ':' or with non-numeric text throws and ends the sync
                            // through the outer catch.
                            int bit = Integer.parseInt(identiv_format.split(":")[0].replaceAll("bit=", ""));
                            int format = Integer.parseInt(identiv_format.split(":")[1].replaceAll("format=", ""));

                            // Only entries where both numbers are above INVALID_ID take a slot.
                            // Valid entries after the fourth still advance formatSlot but are not
                            // stored.
                            if (format > XPressEntry.INVALID_ID && bit > XPressEntry.INVALID_ID) {
                                if (formatSlot == 1) {
                                    bitLength1 = bit;
                                    identivFormat1 = format;
                                } else if (formatSlot == 2) {
                                    bitLength2 = bit;
                                    identivFormat2 = format;
                                } else if (formatSlot == 3) {
                                    bitLength3 = bit;
                                    identivFormat3 = format;
                                } else if (formatSlot == 4) {
                                    bitLength4 = bit;
                                    identivFormat4 = format;
                                }
                                formatSlot++;
                            }
                        }
                    }
                }

                // All eight keys are written every time, so slots that were filled by an earlier
                // profile are cleared when the new list is shorter.
                this.prefs.edit().putInt("bit_length_1", bitLength1).apply();
                this.prefs.edit().putInt("bit_length_2", bitLength2).apply();
                this.prefs.edit().putInt("bit_length_3", bitLength3).apply();
                this.prefs.edit().putInt("bit_length_4", bitLength4).apply();

                this.prefs.edit().putInt("identiv_format_1", identivFormat1).apply();
                this.prefs.edit().putInt("identiv_format_2", identivFormat2).apply();
                this.prefs.edit().putInt("identiv_format_3", identivFormat3).apply();
                this.prefs.edit().putInt("identiv_format_4", identivFormat4).apply();

                // Empty or unparsable text stores 26.
                updateStringToIntPrefHelper("default_wiegand_length", hs, jsonRoot, 26);
                updateStringPrefHelper("default_wiegand_format", hs, jsonRoot);

                int reauthTime = getIntFromJsonOrCursor("reauthentication_time", hs, jsonRoot);

                // The reauthentication clock restarts only when the interval changes. For example,
                // a stored 0 followed by a profile value of 15 stamps the current time, while a
                // second sync that still has 15 leaves the stamp unchanged.
                if (this.prefs.getInt("reauthentication_time", 0) != reauthTime) {
                    this.prefs.edit().putLong("last_reauthentication_time", date.getTime()).apply();
                }

                this.prefs.edit().putInt("reauthentication_time", reauthTime).apply();

                // When login is not disabled and nobody is logged in (g_iLoggedUserID is -1), a
                // broadcast tells listeners that the login setting was updated.
                if (!bReaderLogin) {
                    if (XPressEntry.g_iLoggedUserID == -1) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.get());
                        Intent loginIntent = new Intent("com.melbevio.xpressentry.action.update_disable_login");
                        localBroadcastManager.sendBroadcast(loginIntent);
                    }
                }

                String wiegandFile = getStringFromJsonOrCursor("wiegand_file_b64", hs, jsonRoot);
                // The helper returns "" rather than null for a missing key, so this block is
                // skipped only when the column holds SQL NULL. An empty string decodes to empty
                // text and is still processed.
                if (wiegandFile != null) {
                    byte[] sbFileDecoded = Base64.decode(wiegandFile.getBytes("UTF-8"), Base64.DEFAULT);
                    String sFileDecoded = new String(sbFileDecoded);
                    // The decoded format text is parsed before it is stored, so a parsing
                    // exception stops the sync before either preference is written.
                    new WiegandFormat().ReadWiegandFormats(sFileDecoded);
                    String wiegandFormat = this.prefs.getString("wiegand_format", "");
                    if (!wiegandFormat.equals(sFileDecoded)) {
                        this.prefs.edit().putString("wiegand_format", sFileDecoded).apply();
                    }
                    // The decoded text, not the Base64 input, is stored under this key.
                    this.prefs.edit().putString("wiegand_file_b64", sFileDecoded).apply();
                }

                String muster_site_zones = getStringFromJsonOrCursor("mustering_site_zones", hs, jsonRoot);
                String muster_site_zone_name = getStringFromJsonOrCursor("mustering_site_zone_name", hs, jsonRoot);
                int muster_site_id = getIntFromJsonOrCursor("muster_site_id", hs, jsonRoot);
                // The three muster values and their side effects are applied only when at least
                // one differs from what is stored, so an unchanged muster site leaves the local
                // selection and zone list alone.
                if (!muster_site_zones.equals(this.prefs.getString("muster_site_zones", ""))
                        || !muster_site_zone_name.equals(this.prefs.getString("muster_site_zone_name", ""))
                        || muster_site_id != this.prefs.getInt("muster_site_id", -1)) {

                    this.prefs.edit().putString("muster_site_zones", muster_site_zones).apply();
                    this.prefs.edit().putString("muster_site_zone_name", muster_site_zone_name).apply();
                    this.prefs.edit().putInt("muster_site_id", muster_site_id).apply();
                    // A local muster selection equal to the new site id is reset to -1 and an
                    // empty name.
                    if (XPressEntry.getInstance().getLocalMusterSiteId() == muster_site_id) {
                        this.prefs.edit().putInt("local_muster_site_id", -1).apply();
                        this.prefs.edit().putString("local_muster_site_name", "").apply();
                    }
                    XPressEntry.getInstance().clearMusterZoneIds();

                    // Only listeners in muster mode are told the site changed.
                    if (XPressEntry.g_Mode == Mode.MODE_MUSTER) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.get());
                        Intent muster_intent = new Intent("com.melbevio.xpressentry.action.update_muster_site");
                        localBroadcastManager.sendBroadcast(muster_intent);
                    }
                }


                updateStringPrefHelper("pass_set_door", hs, jsonRoot);
                updateStringPrefHelper("pass_occupancy", hs, jsonRoot);
                updateStringPrefHelper("pass_activity", hs, jsonRoot);
                updateStringPrefHelper("pass_entry_exit", hs, jsonRoot);
                updateStringPrefHelper("pass_muster", hs, jsonRoot);
                updateStringPrefHelper("pass_verification", hs, jsonRoot);
                updateStringPrefHelper("pass_enroll", hs, jsonRoot);
                updateStringPrefHelper("pass_set_zone", hs, jsonRoot);
                updateStringPrefHelper("pass_freedom", hs, jsonRoot);
                updateStringPrefHelper("pass_search_users", hs, jsonRoot);
                updateStringPrefHelper("pass_settings", hs, jsonRoot);
                updateStringPrefHelper("pass_exit_app", hs, jsonRoot);
                updateStringPrefHelper("pass_lockscreen", hs, jsonRoot);
                updateStringPrefHelper("pass_lock_mode", hs, jsonRoot);

                updateStringPrefHelper("freedom_ip", hs, jsonRoot);
                updateStringPrefHelper("freedom_port", hs, jsonRoot);
                updateStringPrefHelper("freedom_key", hs, jsonRoot);
                updateBooleanPrefHelper("freedom_debug", hs, jsonRoot);

                updateIntPrefHelper("door_id", hs, jsonRoot);
                // default_door_id always follows the profile's door, while current_door_id below
                // is set from it only when no positive door has been chosen yet. This keeps a door
                // the user picked across syncs.
                this.prefs.edit().putInt("default_door_id", this.prefs.getInt("door_id", -1)).apply();

                if (this.prefs.getInt("current_door_id", -1) <= 0) {
                    this.prefs.edit().putInt("current_door_id", this.prefs.getInt("door_id", -1)).apply();
                }

                Log.d("UpdateFromServerAsyncTk", "doInBackground: " + this.prefs.getInt("current_verify_zone_id", 0));

                // The verify zone is set only when no positive zone is already stored. A profile
                // zone of -1 stores 0; otherwise the profile zone becomes the starting verify
                // zone.
                if (this.prefs.getInt("current_verify_zone_id", 0) <= 0) {
                    if (this.prefs.getInt("zone_id", -1) == -1) {
                        this.prefs.edit().putInt("current_verify_zone_id", 0).apply();
                    } else {
                        this.prefs.edit().putInt("current_verify_zone_id", this.prefs.getInt("zone_id", -1)).apply();//verify the configured zone
                    }
                }


                updateStringPrefHelper("muster_custom_list_sql", hs, jsonRoot);
                updateStringPrefHelper("muster_custom_display_sql", hs, jsonRoot);

                updateBooleanPrefHelper("enable_random_challenge", hs, jsonRoot);
                updateIntPrefHelper("random_challenge_pct", hs, jsonRoot);

                // This value is Base64 text and is decoded before it is stored.
                String timestampDisplayFormat = getStringFromJsonOrCursor("timestamp_display_format", hs, jsonRoot);

                if (!TextUtils.isEmpty(timestampDisplayFormat)) {
                    String sDecoded = "";
                    try {
                        byte[] decodedByte = Base64.decode(timestampDisplayFormat, Base64.DEFAULT);
                        if (decodedByte != null && decodedByte.length > 0)
                            timestampDisplayFormat = new String(decodedByte);
                        // When decoding yields zero bytes, the original text is kept unchanged and
                        // stored as is.
                        sDecoded = timestampDisplayFormat;
                    } catch (Exception ignored) {

                    }

                    // When Base64 decoding throws, sDecoded is still "", so an empty format is
                    // stored.
                    timestampDisplayFormat = sDecoded;
                }

                this.prefs.edit().putString("timestamp_display_format", timestampDisplayFormat).apply();

                int iWebsocketPort = getIntFromJsonOrCursor("websocket_port", hs, jsonRoot);
                // Both the missing-value sentinel -1 and any zero or negative port fall back to
                // 30002.
                if (iWebsocketPort <= 0)
                    iWebsocketPort = 30002;

                this.prefs.edit().putInt("websocket_port", iWebsocketPort).apply();
                updateBooleanPrefHelper("websocket_ssl", hs, jsonRoot);
                updateBooleanPrefHelper("use_websocket_port_for_live_stream", hs, jsonRoot);

                updateStringPrefHelper("muster_custom_list_alignment", hs, jsonRoot);
                updateStringPrefHelper("muster_custom_list_size", hs, jsonRoot);

                String sCustomColors = updateStringPrefHelper("custom_colors", hs, jsonRoot);
                // Null (SQL NULL) skips the color update entirely. An empty value is replaced by
                // built-in defaults with the same layout: a leading separator, then six key=value
                // pairs.
                if (sCustomColors != null) {
                    if (sCustomColors.isEmpty()) {
                        sCustomColors = "&unknown_fore=-16777216" +
                                "&unknown_back=-141" +
                                "&invalid_fore=-1" +
                                "&invalid_back=-3407356" +
                                "&valid_fore=-16777216" +
                                "&valid_back=-16463356";
                    }

                    // Because of the leading '&', element 0 is empty and the six colors sit at
                    // indexes 1 to 6. A string with fewer parts throws here, as does a value
                    // Long.parseLong cannot read, and the outer catch then ends the sync.
                    String[] vals = sCustomColors.split("&");

                    String unknownForegroundColor = vals[1].substring(vals[1].indexOf("=") + 1);
                    String unknownBackgroundColor = vals[2].substring(vals[2].indexOf("=") + 1);
                    String invalidForegroundColor = vals[3].substring(vals[3].indexOf("=") + 1);
                    String invalidBackgroundColor = vals[4].substring(vals[4].indexOf("=") + 1);
                    String validForegroundColor = vals[5].substring(vals[5].indexOf("=") + 1);
                    String validBackgroundColor = vals[6].substring(vals[6].indexOf("=") + 1);

                    this.prefs.edit().putLong("unknown_fore_color", Long.parseLong(unknownForegroundColor)).apply();
                    this.prefs.edit().putLong("unknown_back_color", Long.parseLong(unknownBackgroundColor)).apply();
                    this.prefs.edit().putLong("invalid_fore_color", Long.parseLong(invalidForegroundColor)).apply();
                    this.prefs.edit().putLong("invalid_back_color", Long.parseLong(invalidBackgroundColor)).apply();
                    this.prefs.edit().putLong("valid_fore_color", Long.parseLong(validForegroundColor)).apply();
                    this.prefs.edit().putLong("valid_back_color", Long.parseLong(validBackgroundColor)).apply();

                    // invalid_colors was already stored by its helper above; this writes the same
                    // string again only when the color block runs.
                    this.prefs.edit().putString("invalid_colors", sInvalidColors).apply();
                }

                String serverColors = updateStringPrefHelper("server_connection_status_colors", hs, jsonRoot);
                // Three key=value parts after a leading separator, in the order connected,
                // disconnected, retry. An empty or null value leaves the previously stored server
                // colors unchanged.
                if (!TextUtils.isEmpty(serverColors)) {
                    String[] vals = serverColors.split("&");

                    String connectedColor = vals[1].substring(vals[1].indexOf("=") + 1);
                    String disconnectedColor = vals[2].substring(vals[2].indexOf("=") + 1);
                    String serverConnectionRetryColor = vals[3].substring(vals[3].indexOf("=") + 1);

                    this.prefs.edit().putLong("server_connected_color", Long.parseLong(connectedColor)).apply();
                    this.prefs.edit().putLong("server_disconnected_color", Long.parseLong(disconnectedColor)).apply();
                    this.prefs.edit().putLong("server_connection_retry_color", Long.parseLong(serverConnectionRetryColor)).apply();
                }

                updateBooleanPrefHelper("soft_anti_passback_enabled", hs, jsonRoot);
                updateBooleanPrefHelper("anti_passback_ignore_exit", hs, jsonRoot);
                updateIntPrefHelper("soft_anti_passback_interval", hs, jsonRoot);
                updateIntPrefHelper("hard_anti_passback_interval", hs, jsonRoot);
                updateStringPrefHelper("status_soft_anti_passback", hs, jsonRoot);
                updateStringPrefHelper("status_anti_passback", hs, jsonRoot);
                updateStringPrefHelper("custom_present_badge", hs, jsonRoot);

                updateIntPrefHelper("max_scan_history_count", hs, jsonRoot);
                updateLongPrefHelper("max_activity_size", hs, jsonRoot);

                updateBooleanPrefHelper("show_search_filter", hs, jsonRoot);
                updateBooleanPrefHelper("enable_gender_filter", hs, jsonRoot);
                updateBooleanPrefHelper("display_company_history", hs, jsonRoot);

                // The wipe time is compared before and after the update so the service is started
                // only on a change from 0 to non-zero, and only if it is not already running.
                int originalActivityWetTime = this.prefs.getInt("activity_wipe_time", 0);
                updateIntPrefHelper("activity_wipe_time", hs, jsonRoot);
                int newActivityWipeTime = this.prefs.getInt("activity_wipe_time", 0);

                if (originalActivityWetTime == 0 && newActivityWipeTime != 0) {
                    if (!isWipeActivityServiceAlive()) {
                        // From Android 8.0 on, starting a service from the background needs
                        // startForegroundService; older versions use startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextCompat.startForegroundService(this.context.get(), new Intent(this.context.get(), ActivityWipeService.class));
                        } else {
                            this.context.get().startService(new Intent(this.context.get(), ActivityWipeService.class));
                        }
                    }
                }

                // When use_logo_file is true, the logo image is decoded from Base64 and written as
                // a JPEG at quality 90 to images/logo/logo_file.jpg under the app's files
                // directory, replacing any earlier file.
                boolean imageFile = updateBooleanPrefHelper("use_logo_file", hs, jsonRoot);
                if (imageFile) {
                    try {
                        byte[] blob = getByteFromJsonOrCursor("logo_file", hs, jsonRoot);
                        // A null blob (missing key or invalid Base64) throws here. The inner catch
                        // only prints it, so the sync continues without a new logo.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        String path = this.context.get().getFilesDir() + File.separator;
                        File file = new File(path + "/images/logo");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        File file2 = new File(file, "logo_file.jpg");
                        try (FileOutputStream out = new FileOutputStream(file2)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                        } catch (Exception e) {
                            CrashReport.writeToFile(CrashReport.getStackTrace(e));
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                int mode;
                // Profile mode names are first mapped to local numbers and then to Mode values. An
                // empty or unrecognized name, or a null value, ends up as entry mode.
                String select_mode = updateStringPrefHelper("startup_mode", hs, jsonRoot);

                // A null startup_mode (SQL NULL) would throw from this string switch and end the
                // sync through the outer catch.
                switch (select_mode) {
                    case "ENTRY":
                        mode = 0;   //MODE_ENTRY
                        break;
                    case "EXIT":
                        mode = 1;   //MODE_EXIT
                        break;
                    case "AUTO_ENTRY_EXIT":
                        mode = 2;   //MODE_AUTO_ENTRY_EXIT
                        break;
                    case "MUSTER":
                        mode = 6;   //MODE_MUSTER
                        break;
                    case "VERIFICATION":
                        mode = 3;   //MODE_VERIFICATION
                        break;
                    case "FREEDOM_ENTRY":
                        mode = 4;   //MODE_FREEDOM_ENTRY
                        break;
                    case "EVENTS":
                        mode = 7;   //MODE_EVENTS
                        break;
                    case "FREEDOM_EXIT":
                        mode = 5;   //MODE_FREEDOM_EXIT
                        break;
                    case "ENROLLMENT":
                        mode = 8;   //MODE_ENROLLMENT
                        break;
                    case "MULTI_USER":
                        mode = 9;   //MODE_MULTI_USER_ENTRY
                        break;
                    case "MULTI_USER_EXIT":
                        mode = 10;  //MODE_MULTI_USER_EXIT
                        break;
                    case "ENTRY_EXIT_ITEM":
                        mode = 11;  //MODE_ENTRY_ITEM
                        break;
                    default:
                        mode = -1;
                        break;
                }

                // Each case writes both the numeric Mode value and a lowercase text name. For
                // example, "MUSTER" maps to 6, which stores MODE_MUSTER and "muster".
                switch (mode) {
                    case 0:
                        this.prefs.edit().putInt("iMode", Mode.MODE_ENTRY.getValue()).apply();
                        this.prefs.edit().putString("mode", "entry").apply();
                        break;
                    case 1:
                        this.prefs.edit().putInt("iMode", Mode.MODE_EXIT.getValue()).apply();
                        this.prefs.edit().putString("mode", "exit").apply();
                        break;
                    case 2:
                        this.prefs.edit().putInt("iMode", Mode.MODE_AUTO_ENTRY_EXIT.getValue()).apply();
                        this.prefs.edit().putString("mode", "auto entry/exit").apply();
                        break;
                    case 3:
                        this.prefs.edit().putInt("iMode", Mode.MODE_VERIFICATION.getValue()).apply();
                        this.prefs.edit().putString("mode", "verification").apply();
                        break;
                    case 4:
                        this.prefs.edit().putInt("iMode", Mode.MODE_FREEDOM_ENTRY.getValue()).apply();
                        this.prefs.edit().putString("mode", "freedom_entry").apply();
                        break;
                    case 5:
                        this.prefs.edit().putInt("iMode", Mode.MODE_FREEDOM_EXIT.getValue()).apply();
                        this.prefs.edit().putString("mode", "freedom_exit").apply();
                        break;
                    case 6:
                        this.prefs.edit().putInt("iMode", Mode.MODE_MUSTER.getValue()).apply();
                        this.prefs.edit().putString("mode", "muster").apply();
                        break;
                    case 7:
                        this.prefs.edit().putInt("iMode", Mode.MODE_EVENTS.getValue()).apply();
                        this.prefs.edit().putString("mode", "event").apply();
                        break;
                    case 8:
                        this.prefs.edit().putInt("iMode", Mode.MODE_ENROLLMENT.getValue()).apply();
                        this.prefs.edit().putString("mode", "enrollment").apply();
                        break;
                    case 9:
                        this.prefs.edit().putInt("iMode", Mode.MODE_MULTI_USER_ENTRY.getValue()).apply();
                        this.prefs.edit().putString("mode", "multi_user_entry").apply();
                        break;
                    case 10:
                        this.prefs.edit().putInt("iMode", Mode.MODE_MULTI_USER_EXIT.getValue()).apply();
                        this.prefs.edit().putString("mode", "multi_user_exit").apply();
                        break;
                    case 11:
                        this.prefs.edit().putInt("iMode", Mode.MODE_ENTRY_ITEM.getValue()).apply();
                        this.prefs.edit().putString("mode", "entry_exit_item").apply();
                        break;
                    default:
                        this.prefs.edit().putInt("iMode", Mode.MODE_ENTRY.getValue()).apply();
                        this.prefs.edit().putString("mode", "entry").apply();
                }

                // The settings below come only from the JSON settings. When there is no JSON root,
                // none of them are written, so their earlier preference values stay in place.
                if (jsonRoot != null) {
                    updateStringPrefHelper("doors_selected", hs, jsonRoot);

                    updateStringPrefHelper("uhf_validation_code", hs, jsonRoot);

                    // The array is stored as JSON text only when present; otherwise the previously
                    // stored value is kept.
                    JSONArray jsonArrCompanyValidationColors = jsonRoot.optJSONArray("company_validation_colors");
                    if (jsonArrCompanyValidationColors != null)
                        this.prefs.edit().putString("company_validation_colors", jsonArrCompanyValidationColors.toString()).apply();

                    updateIntPrefHelper("device_time_sync_max_difference", hs, jsonRoot);

                    updateBooleanPrefHelper("uhf_validation", hs, jsonRoot);
                    updateBooleanPrefHelper("multi_user_submit_from_external", hs, jsonRoot);
                    updateBooleanPrefHelper("uhf_epc_parse", hs, jsonRoot);
                    updateBooleanPrefHelper("enable_multi_user_temperature_scan", hs, jsonRoot);
                    updateBooleanPrefHelper("disable_badge_on_multi_entry_fail", hs, jsonRoot);
                    updateBooleanPrefHelper("require_badge_on_enroll", hs, jsonRoot);
                    updateBooleanPrefHelper("enable_entry_exit_item", hs, jsonRoot);
                    updateBooleanPrefHelper("require_valid_badge_for_access", hs, jsonRoot);
                    updateBooleanPrefHelper("allow_change_muster_site", hs, jsonRoot);

                    // This muster broadcast is sent on every sync that has JSON settings in muster
                    // mode, whether or not the muster site changed above.
                    if (XPressEntry.g_Mode == Mode.MODE_MUSTER) {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.get());
                        Intent muster_intent = new Intent("com.melbevio.xpressentry.action.update_muster_site");
                        localBroadcastManager.sendBroadcast(muster_intent);
                    }

                    updateBooleanPrefHelper("set_doors_based_on_handheld_gps_location", hs, jsonRoot);
                    updateBooleanPrefHelper("enable_location_tracking", hs, jsonRoot);

                    // Sent after the location settings are stored, so listeners see the new
                    // values; the screen-on broadcast below follows the same order.
                    Intent intent = new Intent("com.melbevio.xpressentry.action.UPDATE_GPS_LOCATION");
                    LocalBroadcastManager.getInstance(context.get()).sendBroadcast(intent);

                    updateBooleanPrefHelper("keep_device_screen_on", hs, jsonRoot);

                    Intent keepScreenOnIntent = new Intent("com.melbevio.xpressentry.action.KEEP_DEVICE_SCREEN_ON_OFF");
                    LocalBroadcastManager.getInstance(context.get()).sendBroadcast(keepScreenOnIntent);

                    updateBooleanPrefHelper("send_only_sha256_credential", hs, jsonRoot);
                    updateBooleanPrefHelper("override_denied_access_in_events", hs, jsonRoot);
                    updateBooleanPrefHelper("confirm_reader_logout", hs, jsonRoot);

                    updateBooleanPrefHelper("enable_panic_alert", hs, jsonRoot);
                    updateStringPrefHelper("panic_alert_settings", hs, jsonRoot);
                    updateStringPrefHelper("user_access_count_validation_settings", hs, jsonRoot);
                    updateBooleanPrefHelper("enable_vehicle_multi_scan", hs, jsonRoot);
                    updateBooleanPrefHelper("disable_muster_zone_setting", hs, jsonRoot);
                    updateBooleanPrefHelper("disable_multi_user_group_deny", hs, jsonRoot);
                }
            }
        } catch (Exception ex) {
            // Any uncaught exception ends the sync at that point. Settings written before it stay
            // stored, and the message goes into the result.
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            ex.printStackTrace();
            rslt.sErr = ex.getMessage();
            rslt.bRet = false;
        } finally {
            // The profile cursor is closed on every exit path, including when it had no rows.
            if (hs != null) {
                hs.close();
            }
        }

        return rslt;
    }

    /**
     * Runs on the UI thread. With a handler it either prepares the log database or starts
     * encryption, and sends messages 6, 11 or 12; without a handler it only broadcasts that the
     * reader profile was updated.
     */
    @Override
    public void onPostExecute(UpdateSharedPreferenceResult rslt) {
        if (this.msgHandler != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.get());

            boolean isFirstTime = prefs.getBoolean("first_time", true);

            boolean isEncrypted = prefs.getBoolean("encrypt_database", false);
            // encrypt_database_changes holds the encryption setting from the previous run.
            // Comparing it with the freshly synced value shows whether encryption was switched on
            // or off, and the new value is recorded immediately for the next run.
            boolean wasEncrypted = prefs.getBoolean("encrypt_database_changes", false);
            prefs.edit().putBoolean("encrypt_database_changes", isEncrypted).apply();
            // On the first run an encrypted profile hands off to EncryptDatabaseAsyncTask.
            // Otherwise the SQLCipher log database is opened with the app's key, activity_queue is
            // created if it does not exist, first_time is cleared, and message 6 is sent.
            if (isFirstTime) {
                if (prefs.getBoolean("encrypt_database", false)) {
                    new EncryptDatabaseAsyncTask(context.get(), true, msgHandler).execute();
                } else {
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.get().getDatabasePath("xpressentry_log.db"), Utils.getDecryptKey(context.get()), null);
                    db.rawExecSQL(String.format("CREATE TABLE IF NOT EXISTS activity_queue (id INTEGER PRIMARY KEY, request VARCHAR(255), user_id VARCHAR(255), door_id VARCHAR(255), reader_id VARCHAR(255), timestamp TICKS, badge_no VARCHAR(255), enter_exit VARCHAR(255), status VARCHAR(255), message_content TEXT, deleted_at TICKS); "));
                    db.close();
                
                    prefs.edit().putBoolean("first_time", false).apply();
                    msgHandler.sendEmptyMessage(6);
                }
            } else {
                // After the first run, a change in the encryption setting starts
                // EncryptDatabaseAsyncTask with the new state; otherwise message 6 is sent
                // straight away.
                if (wasEncrypted != isEncrypted) {
                    new EncryptDatabaseAsyncTask(context.get(), isEncrypted, msgHandler).execute();
                } else
                    msgHandler.sendEmptyMessage(6);

                // Login messages are sent whatever the encryption outcome. Message 11 goes out
                // when login is enabled and no user is logged in; message 12 goes out when login
                // is disabled while the app is still in login mode.
                if (!XPressEntry.getInstance().isLoginDisabled()) {
                    if (XPressEntry.g_iLoggedUserID == -1) {
                        msgHandler.sendEmptyMessage(11);
                    }
                } else {
                    if (XPressEntry.g_Mode == Mode.MODE_LOGIN) {
                        msgHandler.sendEmptyMessage(12);
                    }
                }
            }
        } else {
            // Without a handler, listeners are only told that the reader profile changed; no
            // database or login steps run.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.get());
            Intent intent = new Intent("com.melbevio.xpressentry.action.update_reader_profile");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Logs an error tagged with this class through Utils.logE; the enum ordinal check in
     * doInBackground uses it.
     */
    private static void logE(Object o) { Utils.logE(UpdateSharedPreferenceAsyncTask.class, o); }
    @SuppressWarnings("unused")
    private static void logD(Object o) { Utils.logE(UpdateSharedPreferenceAsyncTask.class, o); }
}
