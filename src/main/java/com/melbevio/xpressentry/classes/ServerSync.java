/*
 * Keeps the device's local tables and its outgoing activity queue in step with the server.
 * SynchronizeLists sends each table's stored version, plus a users offset, to the /all_lists
 * endpoint through a DownloadUnzipAsyncTask. The task reports back through taskDelegate, which may
 * start another pass. enqueueRequest writes each badge or reader event into activity_queue,
 * activity_log and, by mode, event or muster tables. postActivityDataToServer turns queued rows
 * into one form-encoded body, posts it on a background task, and deletes only the posted ids once
 * the reply contains the success word. The global flags on XPressEntry, g_bUpdatingLists and
 * g_bPostAsyncRunning, keep those passes from overlapping.
 */
package com.melbevio.xpressentry.classes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.checkout.AssignedItem;
import com.melbevio.xpressentry.activity.common.CustomProgressDialog;
import com.melbevio.xpressentry.activity.common.DownloadUnzipAsyncTask;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.functional.TaskDelegate;
import com.melbevio.xpressentry.utils.location.LocationService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/// <summary>
/// Synchronizes the local tables with the server and queues and posts activity records.
/// </summary>
public class ServerSync {

    /**
     * The reply words below are matched by lowercase substring in onPostActivityQueueMethodResult.
     * RESPONSE_FAILED is the exception: it must equal the whole result, and it is also the value a
     * post returns when it never reads a reply.
     */
    private static final String TAG = "ServerSync";
    private static final String RESPONSE_BAD_POST = "invalid post request";
    private static final String RESPONSE_UNABLE_TO_CONNECT = "unable to connect";
    private static final String RESPONSE_INVALID_CREDENTIALS = "invalid credential";
    private static final String RESPONSE_EMPTY = "empty";
    private static final String RESPONSE_SUCCESS = "success";
    private static final String RESPONSE_FAILED = "Failed";
    private static final String STATUS_NOT_CHECKED = "not_checked";
    /**
     * Set by taskDelegate from each completed download. While true, SynchronizeLists skips the
     * progress dialog, so a chained pass reuses the first dialog instead of opening another.
     */
    private boolean bRepeatSync = false;
    private Context mContext;
    private SharedPreferences prefs;
    private String m_sServerAddress;
    private int m_iServerPort;
    private CoreDatabase coreDatabase;
    /**
     * Created by showProgressDialog and handed to the download task when that task is built. The
     * cancel button nulls this field, but a task that has already started keeps its own reference.
     */
    private CustomProgressDialog mProgressDialog;
    /**
     * When non-null, SynchronizeLists sends it a message with what 1 and hands it to the download
     * task in place of the caller's handler. No code here assigns it.
     */
    private Handler musterHandler;
    private LocalBroadcastManager localBroadcastManager;
    /// <summary>
    /// Constructor
    /// </summary>
    public ServerSync(Context context) {
        mContext = context;
        coreDatabase = DatabaseSingleton.get().getCoreDB();
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        m_sServerAddress = Utils.getIPAddress(mContext);
        // Integer.parseInt throws NumberFormatException if the stored port is not numeric, so
        // construction fails on a bad port setting.
        m_iServerPort = Integer.parseInt(Utils.getPort(context));
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
    }

    /**
     * Reloads the address and port that addCredential strips from full URLs before hashing. Call
     * it after those settings change, or credentials are computed against the old base URL.
     */
    public void updateIpPortVariable() {
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        m_sServerAddress = Utils.getIPAddress(mContext);
        m_iServerPort = Integer.parseInt(Utils.getPort(mContext));
    }

    /// <summary>
    /// Read versions table to get a list of all table versions and build the parameter string
    /// required by the server
    /// </summary>
    /// <returns></returns>
    public String getAllTableVersions() {
        // Keys are table names and values are version strings. Only rows with a non-empty version
        // are stored, so tables with no version are absent here and later produce an empty
        // parameter.
        Hashtable tableVersions = new Hashtable();
        String sVersion;
        String sName;
        try {
            Cursor c = null;
            c = coreDatabase.rawQuery("SELECT * FROM versions", null);

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    sVersion = "";
                    // A row whose version is null or empty is skipped rather than stored as "".
                    // The earlier sVersion assignments have no effect on the result.
                    if (TextUtils.isEmpty(c.getString(c.getColumnIndex("version")))) {
                        sVersion = "";
                    } else {
                        sVersion = c.getString(c.getColumnIndex("version"));
                        sName = c.getString(c.getColumnIndex("name"));
                        tableVersions.put(sName, sVersion);
                    }
                    c.moveToNext();
                }
            }
            c.close();
            // On any exception the cursor may stay open and the method returns "", so the sync
            // request then carries no table-version parameters at all.
            return buildHashtableTableVersions(tableVersions);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return "";
    }

    /// <summary>
    /// Build the table version parameters from the hashtable
    /// </summary>
    /// <returns></returns>
    private String buildHashtableTableVersions(Hashtable tableVersions) {
        // The order of parameters is fixed here, not taken from the versions table. For example,
        // if the table holds only readers=5, the string starts
        // "&readers=5&reader_profiles=&roles=". The items and catalog_items parameters are always
        // sent empty, whatever versions are stored.
        String s =
                "&readers=" + (getTableVersionFromHashTable("readers", tableVersions)) +
                        "&reader_profiles=" + getTableVersionFromHashTable("reader_profiles", tableVersions) +
                        "&roles=" + getTableVersionFromHashTable("roles", tableVersions) +
                        "&certificates_users=" + getTableVersionFromHashTable("certificates_users", tableVersions) +
                        "&certificates_groups=" + getTableVersionFromHashTable("certificates_groups", tableVersions) +
                        "&certificates=" + getTableVersionFromHashTable("certificates", tableVersions) +
                        "&doors=" + getTableVersionFromHashTable("doors", tableVersions) +
                        "&companies=" + getTableVersionFromHashTable("companies", tableVersions) +
                        "&fingerprints=" + getTableVersionFromHashTable("fingerprints", tableVersions) +
                        "&groups=" + getTableVersionFromHashTable("groups", tableVersions) +
                        "&groups_zones=" + getTableVersionFromHashTable("groups_zones", tableVersions) +
                        "&users_zones=" + getTableVersionFromHashTable("users_zones", tableVersions) +
                        "&zones=" + getTableVersionFromHashTable("zones", tableVersions) +
                        "&users=" + getTableVersionFromHashTable("users", tableVersions) +
                        "&users_last_zone=" + getTableVersionFromHashTable("users_last_zone", tableVersions) +
                        "&messages=" + getTableVersionFromHashTable("messages", tableVersions) +
                        "&muster_activities=" + getTableVersionFromHashTable("muster_activities", tableVersions) +
                        "&items=" +
                        "&catalog_items=" +
                        "&certificate_info_1=" + getTableVersionFromHashTable("certificate_info_1", tableVersions) +
                        "&certificate_info_2=" + getTableVersionFromHashTable("certificate_info_2", tableVersions) +
                        "&badges=" + getTableVersionFromHashTable("badges", tableVersions) +
                        "&groups_users=" + getTableVersionFromHashTable("groups_users", tableVersions) +
                        "&timezones=" + getTableVersionFromHashTable("timezones", tableVersions) +
                        "&timezone_intervals=" + getTableVersionFromHashTable("timezone_intervals", tableVersions) +
                        "&timezone_dates=" + getTableVersionFromHashTable("timezone_dates", tableVersions) +
                        "&timezones_users=" + getTableVersionFromHashTable("timezones_users", tableVersions) +
                        "&groups_readers=" + getTableVersionFromHashTable("groups_readers", tableVersions) +
                        "&badge_types=" + getTableVersionFromHashTable("badge_types", tableVersions) +
                        "&events=" + getTableVersionFromHashTable("events", tableVersions) +
                        "&watch_lists=" + getTableVersionFromHashTable("watch_lists", tableVersions) +
                        "&event_activities=" + getTableVersionFromHashTable("event_activities", tableVersions) +
                        "&events_companies=" + getTableVersionFromHashTable("events_companies", tableVersions) +
                        "&events_groups=" + getTableVersionFromHashTable("events_groups", tableVersions) +
                        "&events_users=" + getTableVersionFromHashTable("events_users", tableVersions) +
                        "&events_zones=" + getTableVersionFromHashTable("events_zones", tableVersions) +
                        "&udfs=" + getTableVersionFromHashTable("udfs", tableVersions) +
                        "&users_udfs=" + getTableVersionFromHashTable("users_udfs", tableVersions) +
                        "&activity_form_fields=" + getTableVersionFromHashTable("activity_form_fields", tableVersions) +
                        "&holidays=" + getTableVersionFromHashTable("holidays", tableVersions) +
                        "&muster_sites=" + getTableVersionFromHashTable("muster_sites", tableVersions) +
                        "&muster_sites_muster_to_zones=" + getTableVersionFromHashTable("muster_sites_muster_to_zones", tableVersions) +
                        "&muster_sites_monitored_zones=" + getTableVersionFromHashTable("muster_sites_monitored_zones", tableVersions) +
                        "&groups_holidays=" + getTableVersionFromHashTable("groups_holidays", tableVersions) +
                        "&badge_layouts=" + getTableVersionFromHashTable("badge_layouts", tableVersions) +
                        "&user_access_count=" + getTableVersionFromHashTable("user_access_count", tableVersions) +
                        "&users_vehicle_types=" + getTableVersionFromHashTable("users_vehicle_types", tableVersions) +
                        "&vehicles=" + getTableVersionFromHashTable("vehicles", tableVersions) +
                        "&vehicle_types=" + getTableVersionFromHashTable("vehicle_types", tableVersions) +
                        "&groups_vehicles=" + getTableVersionFromHashTable("groups_vehicles", tableVersions);
        return s;
    }

    /// <summary>
    /// Read the version number from the Hashtable.  If not found, return and empty string
    /// </summary>
    /// <param name="name"></param>
    /// <param name="tableVersions"></param>
    /// <returns></returns>
    public String getTableVersionFromHashTable(String name, Hashtable tableVersions){
        try {
            // A missing key yields "", and so does a stored value that is only whitespace after
            // trim. For example, " 12 " becomes "12".
            if (!tableVersions.containsKey(name)) return "";
            return tableVersions.get(name).toString().trim();
        } catch (RuntimeException ex){
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            return "";
        }
    }

    /// <summary>
    /// Returns the current table version
    /// </summary>
    /// <param name="tableName"></param>
    /// <returns></returns>
    public String getTableVersion(String tableName) {
        try {
            Cursor cursor = null;
            // Also used for the pseudo-table "users_offset", whose version column holds a paging
            // offset rather than a table version.
            cursor = coreDatabase.rawQuery("SELECT * FROM versions WHERE name=?", new String[]{tableName});

            String sVersion = "";
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    sVersion = cursor.getString(cursor.getColumnIndex("version"));
                }

                // If the row exists but its version is null, trim throws. The catch below then
                // returns "" as if the row were absent.
                sVersion = sVersion.trim();
            }
            if (cursor != null) cursor.close();


            return sVersion;
        } catch (RuntimeException ex){
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            return "";
        }
    }

    /**
     * Receives the outcome of each DownloadUnzipAsyncTask and updates the dialog text through
     * coreDatabase. For example, success with 40 users remaining gives "Tables Updated", a
     * newline, the users-remaining string, then 40.
     */
    protected TaskDelegate taskDelegate = new TaskDelegate() {
        @Override
        public void taskCompletionResult(boolean result, int usersRemaining, boolean repeatSync, Handler mHandler, String errorMsg) {
            String message = "";
            bRepeatSync = repeatSync;
            if (result) {
                message = "Tables Updated";
                if (usersRemaining > 0) {
                    message += " \n" + mContext.getString(R.string.users_remaining) + usersRemaining;
                }
            } else {
                message = "Table Update Failed: " + errorMsg;
            }

            coreDatabase.updateDialogProgress(message);

            // A repeat clears g_bUpdatingLists first, because SynchronizeLists would otherwise see
            // a sync in progress, only set g_bUpdateAgain, and return without downloading. The
            // repeat reuses the same handler.
            if (bRepeatSync) {
                XPressEntry.g_bUpdatingLists = false;
                SynchronizeLists(mHandler);
            }
        }

    };

    /// <summary>
    /// Synchronizes all data tables. Runs in a separate task (New Thread).
    /// </summary>
    /// <returns></returns>
    public final boolean SynchronizeLists(Handler mHandler) {

        // Re-entry guard. A call made while a sync runs does not start a second download; it
        // records g_bUpdateAgain and reports true. Nothing in this class clears g_bUpdatingLists
        // except the repeat path in taskDelegate.
        if (XPressEntry.g_bUpdatingLists) {
            XPressEntry.g_bUpdateAgain = true;
            return true;
        }
        XPressEntry.g_bUpdatingLists = true;

        if (musterHandler != null) {
            musterHandler.obtainMessage(1).sendToTarget();
        }

        int iReaderID = XPressEntry.getInstance().getReaderId();
        // The request starts with "?&". An unregistered reader, with id -1, also sends its device
        // id so the server can identify it, for example "?&reader_id=-1&reader_guid=" followed by
        // the device id.
        String sRequest = "?&reader_id=" + iReaderID;

        if (XPressEntry.getInstance().getReaderId() == -1) {
            String deviceId = Utils.getDeviceId(mContext);
            sRequest += "&reader_guid=" + deviceId;
        }
        String sURL = XPressEntry.getInstance().buildUrl("/all_lists");
        Random r = new Random();
        // A random float from 0 up to but not including 1 is sent as the r parameter, so no two
        // requests carry identical query strings.
        float f = r.nextFloat();

        sRequest += ("&r=" + f + getAllTableVersions());
        sRequest += ("&version=" + Utils.getAppVersion());
        // A missing or empty users_offset row is sent as 0. The server's paging position for users
        // is therefore kept in the versions table between passes.
        String usersOffset = getTableVersion("users_offset");
        if (usersOffset == null || usersOffset.length() == 0)
            usersOffset = "0";

        sRequest += ("&users_offset=" + usersOffset);

        // Only spaces are escaped. Other characters in versions or the app version are sent as
        // they are, and the credential below is computed on this already-escaped string.
        sRequest = sRequest.replace(" ", "%20");
        // The credential must be the last step, because its hash covers the whole query built so
        // far. Any parameter appended after this point would not be covered by it.
        sRequest = addCredential(sRequest);

        try {
            // The dialog is shown only when some handler will receive progress, and not on a
            // chained repeat pass.
            if ((mHandler != null || musterHandler != null) && !bRepeatSync)
                showProgressDialog();

            DownloadUnzipAsyncTask task = null;
            // musterHandler takes priority over the caller's handler. With neither one, the task
            // is built with no handler or dialog, as it is when onPostActivityQueueMethodResult
            // starts a sync after a post.
            if (musterHandler != null)
                task = new DownloadUnzipAsyncTask(mContext, musterHandler, taskDelegate, mProgressDialog);
            else if (mHandler != null)
                task = new DownloadUnzipAsyncTask(mContext, mHandler, taskDelegate, mProgressDialog);
            else
                task = new DownloadUnzipAsyncTask(mContext, taskDelegate);

            // SERIAL_EXECUTOR runs this download after any other serially queued AsyncTasks. It
            // never runs in parallel with them. A RuntimeException while building or queueing the
            // task returns false. Failures inside the download arrive later through taskDelegate.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, sURL, sRequest);
        } catch (RuntimeException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            return false;
        }

        return true;
    }

    /**
     * Wraps the static form with this instance's address, port and the reader credential from
     * XPressEntry, for GET-style requests with no post body.
     */
    public String addCredential(String sRequest) {
        return (AddCredential(sRequest, null, XPressEntry.getInstance().getUrlExtention(),m_sServerAddress,m_iServerPort, XPressEntry.getInstance().getReaderCredential()));
    }


    /// <summary>
    /// Add the credential parameter to the URL.  This works for both Get and Post requests
    /// </summary>
    /// <param name="sRequest"></param>
    /// <param name="sPostRequest"></param>
    /// <returns></returns>
    public static String AddCredential(String sRequest, String sPostRequest, String m_sProtocol, String m_sServerAddress, int m_iServerPort, String m_sUserCredential) {
        // if SendOnlySha256Credential is enabled, we should not send any data via credential as the data will be
        //  send as HTTP header.
        if (!XPressEntry.getInstance().isSendOnlySha256Credential()) {
            // When the send-only-SHA256 setting is on, the request is returned unchanged. Posts
            // then rely on the credential_2 header set in PostActivityQueueMethod instead of this
            // parameter.
            try {
                String sCredential = "";
                // Fixed prefix of the hashed data. Client and server must both use it, or no
                // credential will match.
                String sCredentialData = "_1234567890_";
                String sCredentialPath = "";

                if (sRequest.length() > 0) {
                    // strip the protocol, server address and port from the hashed part of the request
                    String sCredentialBaseURL = m_sProtocol + "://" + m_sServerAddress + ":" + m_iServerPort;

                    if (sRequest.startsWith(m_sProtocol + "://")) {
                        sCredentialPath = sRequest.substring(sCredentialBaseURL.length());
                    } else {
                        sCredentialPath = sRequest;
                    }
                }
                sCredentialData += m_sUserCredential;

                // For GET requests the hash covers prefix, credential and path. For posts it
                // covers prefix, credential and the post body instead. postActivityDataToServer
                // passes an empty request, so the result there is just "&credential=" plus the
                // hash.
                if (sPostRequest == null) {
                    sCredentialData += sCredentialPath;
                } else {
                    sCredentialData += sPostRequest;
                }

                // Any exception, including a null request or protocol, returns the request without
                // a credential instead of failing the call.
                sCredential = generateHash(sCredentialData);
                return sRequest + "&credential=" + sCredential;
            } catch (Exception ex) {
                Log.e(TAG, "AddCredential: ", ex);
                return sRequest;
            }
        } else {
            return sRequest;
        }
    }

    /**
     * Hashes the UTF-16LE bytes of the input with MD5 and returns the 16-byte digest as Base64
     * without line breaks: 24 characters ending in "==". Returns "" if hashing fails.
     */
    public static final String generateHash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes("UTF-16LE"));
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);

        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return "";
    }

    public int getQueuedRecordCount() {

        try {
            String sSQL = "SELECT COUNT(*) FROM activity_queue";
            // Returns 0 on any database error, which postActivityDataToServer treats the same as
            // an empty queue.
            int count = coreDatabase.ExecuteScalarQuery(sSQL);
            return count;
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            setLogMessage(e.toString());
            return 0;
        }
    }

    /**
     * Pairs the comma-separated queue ids, returned by sQueue(), with the form body built from
     * those rows, returned by sResp(). The ids are kept so that only rows actually posted are
     * deleted once the server replies.
     */
    private class PostDataResp {

        private String m_resp;
        private String m_sQueue;

        PostDataResp(String sIds, String resp) {
            m_sQueue = sIds;
            m_resp = resp;
        }

        public String sQueue() { return m_sQueue; }

        public String sResp() {
            return m_resp;
        }
    }

    public void removeSentItemsFromQueue(String sQueueList){

        String query;

        // An empty id list deletes every row in activity_queue, not none. The list is inserted
        // into SQL as it stands, so it must be the numeric ids from buildPostData.
        if(!sQueueList.equals("")) {
            query = "DELETE FROM activity_queue  WHERE id IN(" + sQueueList + ")";
        } else {
            query = "DELETE FROM activity_queue";
        }
        coreDatabase.ExecuteNonQuery(query);
        // Broadcast so any queue-count display refreshes after rows are removed.
        Intent i = new Intent("com.melbevio.xpressentry.action.update_queue_counter");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * synchronized so two callers cannot both read the queue and launch posts at once within this
     * instance. g_bPostAsyncRunning extends that guard until the background post completes.
     */
    public synchronized boolean postActivityDataToServer(boolean bSyncAfterPost, boolean bForceSync){

        int iQueueRecordCount = getQueuedRecordCount();
        XPressEntry.appendToDebugLog("Entering postActivityDataToServer\r\n  g_bPostAsyncRunning: " + XPressEntry.g_bPostAsyncRunning + "\r\n  g_bConnectedToServer: "  + XPressEntry.g_bConnectedToServer + "\r\n  bForceSync: "  + bForceSync
                         + "\r\n  queueCount:" + iQueueRecordCount,prefs);

        // A post runs only when none is in flight and the app is connected. bForceSync bypasses
        // both checks. Otherwise the call returns false without touching the queue.
        if((!XPressEntry.g_bPostAsyncRunning && XPressEntry.g_bConnectedToServer) || bForceSync) {
            if(iQueueRecordCount > 0) {
                try {
                    //Call Build Post Data
                    String blank = "";
                    // The body may hold only part of the queue when it exceeds the maximum
                    // activity sync size. The remaining rows wait for a later call.
                    PostDataResp resp = buildPostData();

                    String sIds2 = resp.sResp();


                    // Computed before the empty check. With the send-only-SHA256 setting on, it is
                    // "", so the body is sent without a credential parameter.
                    String sCredential = AddCredential(blank,sIds2, XPressEntry.getInstance().getUrlExtention(),m_sServerAddress,m_iServerPort, XPressEntry.getInstance().getReaderCredential());

                    // An empty body returns false without clearing g_bPostAsyncRunning or
                    // broadcasting status. This can happen when reading the rows fails.
                    if (sIds2.equals("")) {
                        return false;
                    }

                    // The credential parameter goes last and its hash covers the body before it,
                    // so the server can recompute it from everything preceding "&credential=".
                    String sData =
                            sIds2 +
                                    sCredential;
                    //Build the post URL
                    String serverVer = prefs.getString("server_version","");
                    String serverTyp = prefs.getString("server_type", "XPRESSENTRY");
                    String mURL = XPressEntry.getInstance().buildUrl("");
                    // With no server_version stored, the post goes to the bare base URL. Otherwise
                    // an XPRESSENTRY server gets "/activities" with or without a trailing slash by
                    // version, and any other server type always gets "/activities".
                    if(!serverVer.isEmpty()){
                        if(serverTyp.equals("XPRESSENTRY")) {

                            if (XPressEntry.getInstance().versionCheckSendTrailingSlash()) {
                                mURL += "/activities/";
                            } else {
                                mURL += "/activities";
                            }
                        } else {
                            mURL += "/activities";
                        }
                    }

                    // SyncSuccess is reset before each post and set true again only when
                    // onPostActivityQueueMethodResult starts a list sync that reports success.
                    prefs.edit().putBoolean("SyncSuccess", false).apply();

                    // THREAD_POOL_EXECUTOR lets the post run alongside the serial list download.
                    // The boolean travels as a string and is parsed back in doInBackground.
                    new PostActivityQueueMethod(resp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mURL, sData, Boolean.toString(bSyncAfterPost));

                } catch (Exception e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    XPressEntry.appendToDebugLog("Exception in  postActivityDataToServer\r\n " + e ,prefs);
                }

                // Returns true even when an exception stopped the task from being launched. In
                // that case g_bPostAsyncRunning stays as it was.
                return true;
            } else {
                XPressEntry.appendToDebugLog("postActivityDataToServer  Empty Response ",prefs);
                // An empty queue still goes through the result handler, so a requested follow-up
                // sync runs and g_bPostAsyncRunning is cleared. No ids are passed, and the "empty"
                // branch deletes nothing.
                onPostActivityQueueMethodResult(RESPONSE_EMPTY, "", bSyncAfterPost);
                return true;
            }
        }

        return false;
    }


    /**
     * Reads queued rows in id order and adds rows until the body passes getMaxActivitySyncSize.
     * Each row becomes one CRLF-terminated line of key=value pairs.
     */
    private PostDataResp buildPostData(){

        String sIds = "";
        int iQueueRecordCount = 0;
        StringBuilder sbPostData = new StringBuilder();

        String sSQL = "SELECT * FROM activity_queue ORDER BY id ASC";

        try (Cursor c = coreDatabase.GetDataRowsBySQL(sSQL)) {
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {

                    // Each id is added before its row is appended, so the id list and the body
                    // always describe the same rows.
                    sIds += (c.getString(c.getColumnIndex("id")) + ",");

                    // Values are appended without URL encoding. Line breaks inside message_content
                    // become " - " so that one queued row never spans more than one line of the
                    // body.
                    sbPostData.append("&").append("request=").append(c.getString(c.getColumnIndex("request"))).append("&").append("user_id=")
                            .append(c.getString(c.getColumnIndex("user_id"))).append("&").append("door_id=").append(c.getString(c.getColumnIndex("door_id")))
                            .append("&").append("reader_id=").append(c.getString(c.getColumnIndex("reader_id"))).append("&").append("timestamp=")
                            .append(c.getString(c.getColumnIndex("timestamp"))).append("&").append("enter_exit=").append(c.getString(c.getColumnIndex("enter_exit")))
                            .append("&").append("badge_no=").append(c.getString(c.getColumnIndex("badge_no"))).append("&").append("message_content=")
                            .append(c.getString(c.getColumnIndex("message_content")).replace("\r\n", " - "));

                    // host_name is sent only when it is present and non-empty. Other columns are
                    // always sent, even when their value is null.
                    if (!(c.getString(c.getColumnIndex("host_name")) == null) && !c.getString(c.getColumnIndex("host_name")).equals("")) {
                        sbPostData.append("&").append("host_name=").append(c.getString(c.getColumnIndex("host_name")));
                    }

                    sbPostData.append("\r\n");

                    // The limit is checked after a row is appended, so the row that crosses it is
                    // included. For example, with a limit of 1000 and lengths 400, 800, 1020, the
                    // loop stops after the third row and posts all three ids. The counter is
                    // always non-negative, so the inner test never stops the break.
                    long limit = XPressEntry.getInstance().getMaxActivitySyncSize();
                    if (sbPostData.length() > limit){
                        if (iQueueRecordCount >= 0){
                            break;
                        }
                    }

                    c.moveToNext();
                    iQueueRecordCount++;
                }
            }
        }
        catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.d("Exception", "Error retrieving activity records" + e.toString());
        }

        // Drops the trailing comma: "5,6,7," becomes "5,6,7", the form used in the DELETE ... IN
        // clause.
        if (sIds.endsWith(",")) {
            sIds = sIds.substring(0, sIds.length() - 1);
        }

        // On an exception, the rows read before the failure are still returned and posted.
        return new PostDataResp(sIds, sbPostData.toString());
    }

    public class PostActivityQueueMethod extends AsyncTask<String, Integer, String> {

        /**
         * The rows this task posts. Their ids are removed only if the reply contains the success
         * word.
         */
        PostDataResp m_data;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes that write visible
         * to the UI thread before onPostExecute runs.
         */
        boolean bSyncAfterPost;
        public PostActivityQueueMethod(PostDataResp data){
            m_data = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so calls made while this
            // post is in flight are turned away. onPostActivityQueueMethodResult clears it.
            XPressEntry.g_bPostAsyncRunning = true;

            Intent intent = new Intent("com.melbevio.xpressentry.action.status_1_uploading");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Every outcome, including a connection failure, goes through this handler. The flag
            // and status broadcast therefore get reset in every case.
            onPostActivityQueueMethodResult(result, m_data.sQueue(), bSyncAfterPost);
        }

        @Override
        protected String doInBackground(String... strings) {

            HttpURLConnection conn = null;
            // Stays "Failed" when no connection object is returned or any exception occurs. The
            // handler treats that exact string as "not connected".
            String result = RESPONSE_FAILED;
            try {
                String sURL = strings[0];
                String sData = strings[1];
                bSyncAfterPost = Boolean.parseBoolean(strings[2]);

                XPressEntry.appendToDebugLog("POST URL: " + sURL,prefs);
                XPressEntry.appendToDebugLog("POST DATA: " + sData,prefs);


                // The length is counted in UTF-8 bytes because the writer below encodes in UTF-8.
                // Fixed-length streaming needs the exact byte count, and a character count would
                // differ for non-ASCII data.
                int postDataLength = sData.getBytes(StandardCharsets.UTF_8).length;

                conn = TCPIPHelper.createConnection(sURL, mContext);
                if(conn != null) {


                    // The credential_2 header carries calculate256Hash of the whole body,
                    // including any "&credential=" part. It is sent whatever the send-only setting
                    // is.
                    conn.setRequestProperty("credential_2", XPressEntry.getInstance().calculate256Hash(sData));
                    conn.setConnectTimeout(5000);
                    // The connect timeout is 5 seconds and the read timeout 30 seconds. A timeout
                    // throws and leaves the result as "Failed".
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("User-Agent", "XPressEntry-Android/839");
                    // Redirects are not followed. A redirecting server produces an unexpected
                    // reply rather than a post to another URL.
                    conn.setInstanceFollowRedirects(false);
                    conn.setFixedLengthStreamingMode(postDataLength);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    //Setup request
                    OutputStream outputStream = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                    writer.write(sData);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    //Get response
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";

                    // Reading stops at end of stream or at the first empty line. Lines are joined
                    // with '\r', so a reply of "success" on one line yields "success\r".
                    while ((line = reader.readLine()) != null && !line.equals("")) {
                        buffer.append(line);
                        buffer.append('\r');
                    }
                    inputStream.close();
                    reader.close();

                    XPressEntry.appendToDebugLog("POST RESPONSE: " + buffer.toString(),prefs);
                    result = buffer.toString();
                }

            }catch(Exception ex){
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                XPressEntry.appendToDebugLog("POST CRASH ERROR: " + ex,prefs);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return result;
        }
    }

    /// <summary>
    /// Completion method after post activities to server
    /// </summary>
    /// <param name="result">Results of the post activities.</param>
    /// <param name="sIds">Ids of the posted queue records.</param>
    /// <param name="bSyncAfterPost">Resync immediately after the data is posted.</param>

    public void onPostActivityQueueMethodResult(String result, String sIds, boolean bSyncAfterPost){
        // Interprets a post reply, updates the queue and status, optionally starts a list sync,
        // and finally releases g_bPostAsyncRunning. A null result would throw at the equals check
        // below, before the flag is cleared.
        try {
            setLogMessage(result); //Write activity message
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            setLogMessage("Error trying to print onPostActivityQueueMethodResult:" + e.getMessage());
        }

        // The uploading-completed broadcast goes out on both branches, so the status shown ends
        // even when the post failed.
        if (!result.equals(RESPONSE_FAILED)) {
            Intent intent = new Intent("com.melbevio.xpressentry.action.status_2_uploading_completed");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            // The checks run in order on the lowercased reply, and the first match wins. A reply
            // containing both "success" and "empty" is treated as success and its rows are
            // deleted.
            if (result.toLowerCase().contains(RESPONSE_SUCCESS)) {
                removeSentItemsFromQueue(sIds);
                setLogMessage("Post Success");
            } else if (result.toLowerCase().contains(RESPONSE_EMPTY)) {
                setLogMessage("onPostActivityQueueMethodResult: No Data to Post");
            } else if (result.toLowerCase().contains(RESPONSE_INVALID_CREDENTIALS)) {
                // A credential rejection asks the app to wipe the device unless the "invalid"
                // preference is already set. The queue is left intact.
                Boolean wipeDevice = prefs.getBoolean("invalid",false);

                if(!wipeDevice) {
                    Intent wipeIntent = new Intent("com.melbevio.xpressentry.action.wipe_device");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(wipeIntent);
                }
            } else if (result.toLowerCase().contains(RESPONSE_UNABLE_TO_CONNECT)) {
                setLogMessage("Unable to Connect");
            } else if (result.toLowerCase().contains(RESPONSE_BAD_POST)) {
                setLogMessage("Unable to Post");
            } else {
                setLogMessage("No");
            }
        } else {
            setLogMessage("Post Failed: Not Connected");
            Intent intent = new Intent("com.melbevio.xpressentry.action.status_2_uploading_completed");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // The sync runs whatever the post outcome. It has no handler, so no dialog is shown.
        // SyncSuccess becomes true when SynchronizeLists returns true, which includes the case
        // where it only flagged an update because one was already running.
        if (bSyncAfterPost) {
            if (SynchronizeLists(null))
            {
                prefs.edit().putBoolean("SyncSuccess", true).apply();
            }
        }

        // Cleared last, so a new post cannot start while the queue deletion or the sync trigger
        // above is still in progress.
        XPressEntry.g_bPostAsyncRunning = false;
    }

    /**
     * Builds a new dialog on each call, so it must be called on the UI thread. The old field value
     * is replaced, not dismissed.
     */
    private void showProgressDialog(){
        mProgressDialog = new CustomProgressDialog(mContext);
        mProgressDialog.show();
        mProgressDialog.setMessage(mContext.getString(R.string.downloading_From_Server));
        mProgressDialog.setProgressText(mContext.getString(R.string.please_wait)+ "...");
        // Cancel only hides the dialog and forgets it. The download keeps running.
        mProgressDialog.btCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 mProgressDialog.dismiss();
                 mProgressDialog = null;
            }
        });
    }

    /// <summary>
    /// writes a message to the debug log
    /// </summary>
    /// <param name="message"></param>
    private void setLogMessage(String message) {
        Log.d(TAG, message);
    }

    /**
     * Queues one activity for upload and records it locally. vals follows cols index by index, and
     * some entries are rewritten per mode before the queue insert and again before the log insert.
     * Always returns true; insert failures are only logged.
     */
    public boolean enqueueRequest(ServerRequest request)
    {
        int zoneID = XPressEntry.INVALID_ID;

        //Build message content


        int addUserActivity = 0;
        String sMessageContent = request.getMessageContent();
        // For LOGIN or LOGOUT with the guard log-in/out preference on, the message gets an extra
        // flag and the user's last zone is updated later. The suffix makes the message differ from
        // "ALLOW" from then on.
        if(request.getRequestName().equals("LOGIN") || request.getRequestName().equals("LOGOUT")){

            //Flags guard login/logout activities when enabled
            if(prefs.getBoolean("activity_on_guard_log_in_out", false)){
                addUserActivity = 1;
                sMessageContent += "&activity_on_guard_log_in_out=true";
            }
        }

        // sMessageContent keeps the caller's message for the activity log and the ALLOW test. The
        // full copy gathers the extra parameters sent to the server.
        String sFullMessageContent = sMessageContent;

        String [] cols = { "request", "user_id", "door_id", "reader_id", "timestamp",
                "enter_exit", "badge_no", "message_content", "status", "search",
                "host_name"};

        String [] vals = new String[cols.length];
        vals[0] = request.getRequestName();
        vals[1] = Integer.toString(request.getUserId());
        vals[2] = Integer.toString(request.getDoorID());
        vals[3] = Integer.toString(request.getReaderID());



//--- Timestamp should be in UTC and Locale should be US
        Locale defaultLocale = Locale.US;

        String time = XPressEntry.getInstance().getCurrentTimeInUTC(defaultLocale);
        // Multi-user and vehicle modes keep the time carried by the request. Every other mode is
        // stamped with the current UTC time in US locale.
        if (request.getMode() == Mode.MODE_MULTI_USER_ENTRY || request.getMode() == Mode.MODE_MULTI_USER_EXIT || request.getMode() == Mode.MODE_VEHICLE_ENTRY || request.getMode() == Mode.MODE_VEHICLE_EXIT)
            vals[4] = request.getTime();
        else
            vals[4] = time;

        vals[5] = Integer.toString(request.getMode().getValue());
        vals[6] = request.getBadgeNo();

        // The searched parameter is added here and also stored in the search column.
        sFullMessageContent += ("&" + "raw_badge_data=" + request.getRawBadgeData() + "&" + "activity_form_data=" + request.getActivityFormData() + "&" + "searched=" + request.isSearch());

        // GPS data is added only to entry or exit style records and never to READER_LOCATION. A
        // GPS-based door also gets a note when the reader is not near the door.
        if(!request.getRequestName().equals("READER_LOCATION") &&
           (request.getMode() == Mode.MODE_ENTRY || request.getMode() == Mode.MODE_EXIT ||  request.getMode() == Mode.MODE_MULTI_USER_ENTRY || request.getMode() == Mode.MODE_MULTI_USER_EXIT || request.getMode() == Mode.MODE_VEHICLE_ENTRY || request.getMode() == Mode.MODE_VEHICLE_EXIT)){
            if (XPressEntry.getInstance().isDoorBasedOnGpsLocation()) {
                // send GPS location back to server if door base on GPS
                if (LocationService.mLastLocation != null) {
                    sFullMessageContent += ("&" + "reader_gps=" + LocationService.mLastLocation.getLatitude() + "," + LocationService.mLastLocation.getLongitude());
                }
                if (LocationService.m_bLocationIsAway) {
                    sFullMessageContent += ("&" + "reader_gps_notes=GPS Not Near Door");
                }
            } else {
                if(XPressEntry.getInstance().isLocationTrackingEnabled() && LocationService.mLastLocation != null) {
                    // Pass in location even if the door is not GPS based
                    sFullMessageContent += ("&" + "reader_gps=" + LocationService.mLastLocation.getLatitude() + "," + LocationService.mLastLocation.getLongitude());
                }
            }
        }
        // This adds access count information to the request
        if (request.getRequestName().equals("ACCESS") && (XPressEntry.getInstance().enableUserAccessCountValidation())) {
            //Check user_access_count table and insert additional poly, and count data
            int iPolyTable = XPressEntry.getInstance().getUserAccessCountValidationType();

            // The user's current zone feeds the poly-id lookup for the chosen validation type.
            int iUserZoneID = DatabaseSingleton.get().findUserZoneID(request.getUserId()); //get ZoneID

            int iPolyId = XPressEntry.getInstance().getPolyIdFromPolyTable(iPolyTable, request.doorID, request.readerID, iUserZoneID);

            // A stored row for the user replaces both the poly id and the count. With no row, the
            // computed poly id is sent with count -1.
            int iCount = -1; //In case this fails - we will still send a message to the server

            //Grab the current count from the user_access_count table
            boolean bIndividual = XPressEntry.getInstance().isValidateForIndividualAccessType();
            // The ids are numbers concatenated into the SQL. Per-type validation also filters on
            // the computed poly id.
            String sUserCount = "SELECT * FROM user_access_count WHERE user_id = " + request.getUserId() + " AND  poly_table = " + iPolyTable;
            if (bIndividual)
                sUserCount += " AND poly_id = " + iPolyId;

            Cursor count = coreDatabase.GetDataRowsBySQL(sUserCount);

            try  (Cursor usersAccessCount = coreDatabase.GetDataRowsBySQL(sUserCount)) {

                if (usersAccessCount != null && !count.isAfterLast()) {
                    usersAccessCount.moveToFirst();
                    //Add count to message
                    if (count.getCount() > 0) {
                        iPolyId = usersAccessCount.getInt(usersAccessCount.getColumnIndex("poly_id"));
                        iCount = usersAccessCount.getInt(usersAccessCount.getColumnIndex("count"));
                    }
                }

            }catch (Exception e) {
                e.printStackTrace();
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
            } finally {
                if (count != null) {
                    count.close();
                }

            }
            // These three parameters are added whenever the request name is ACCESS and validation
            // is on, even if the lookup failed.
            sFullMessageContent += ("&" + "poly_table=" + iPolyTable + "&poly_id=" + iPolyId + "&count=" + iCount);
        }
        // vals[7] holds a copy of the current string. Cases below that append to
        // sFullMessageContent must assign vals[7] again, or their additions are not queued.
        vals[7] = sFullMessageContent;

        // Every queued row starts with the same status value; none is taken from the request.
        vals[8] = STATUS_NOT_CHECKED;
        vals[9] = Boolean.toString(request.isSearch());
        vals[10] = request.getHostName();




        // An entry lands the user in the door's second zone and an exit in its first. Modes not
        // handled below leave zoneID as INVALID_ID.
        XPEDoor door = new XPEDoor(request.getDoorID());
        switch (request.getMode()) {
            case MODE_ENTRY:
                zoneID = door.iZoneID2;
                break;

            case MODE_EXIT:
                zoneID = door.iZoneID1;
                break;

            case MODE_EVENTS:
                String message = "";
                int valid = 0;
                // Add Event Data
                if(sMessageContent.contains("ALLOW")){
                    valid = 1;
                } else {
                    message = sMessageContent.split("&")[0];
                }

                // Event rows use -1 for zone and badge id and are marked as created locally, with
                // the current UTC time rather than the request time.
                String[] comp = {"event_id", "reader_id", "zone_id", "badge_no", "badge_id", "valid", "invalid_reason", "user_id", "user_name", "timestamp", "created_locally", "search", "host_name"};
                String[] data = {Integer.toString(XPressEntry.g_iEventID), Integer.toString(request.getReaderID()), Integer.toString(-1),
                        request.getBadgeNo(), Integer.toString(-1), Integer.toString(valid),
                        message, Integer.toString(request.getUserId()), "", time, "1", Boolean.toString(request.isSearch()), request.getHostName() };

                InsertActivityRecord("event_activities", comp, data);

                break;

            case MODE_MUSTER:

                // FINISH_MUSTER sent under muster mode only gets queued and logged. Every other
                // request records the user as mustered to the muster-to zone.
                if(!request.getRequestName().equals("FINISH_MUSTER")) {
                    zoneID = XPressEntry.getInstance().getMusterToZoneID();

                    // if muster to assigned zone, update user current zone
                    if (!XPressEntry.getInstance().getMusterRemainInZone()) {
                        DatabaseSingleton.get().UpdateUsersLastZone(request.getUserId(), zoneID);
                    }

                    // The local muster row is inserted at once, so the screen and later random
                    // picks see the user as mustered before the server confirms.
                    String [] c = new String[] {"badge_no", "timestamp", "visible", "reader_id", "zone_end_id", "user_id", "created_locally", "muster_site_id" };
                    String[ ] v = new String[] {request.getBadgeNo(), time, "1", Integer.toString(request.getReaderID()), Integer.toString(zoneID), Integer.toString(request.getUserId()), "1", Integer.toString(XPressEntry.getInstance().getMusterSiteId())};

                    // Insert into local Muster Activities table
                    if (!InsertActivityRecord("muster_activities", c, v)) {
                        setLogMessage("ERROR: Inserting locally created muster activities");
                    }
                    // The muster site id reaches the server only through the message content, so
                    // vals[7] is rebuilt to include it.
                    sFullMessageContent += ("&muster_site_id=" + XPressEntry.getInstance().getMusterSiteId());
                    vals[7] = sFullMessageContent;

                    // Tells listeners which user id changed so the muster screen can refresh that
                    // one entry.
                    Intent i = new Intent("com.melbevio.xpressentry.action.UPDATE_MUSTER_USER");
                    i.putExtra("id", request.getUserId());
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                }
                break;

            case MODE_FINISH_MUSTER:
                sFullMessageContent += ("&muster_site_id=" + XPressEntry.getInstance().getMusterSiteId());
                vals[7] = sFullMessageContent;
                break;

            case MODE_MULTI_USER_ENTRY:
            case MODE_MULTI_USER_EXIT:
            case MODE_VISITOR_ENTRY:
            case MODE_ENTRY_ITEM:
            case MODE_EXIT_ITEM:
            case MODE_VEHICLE_ENTRY:
            case MODE_VEHICLE_EXIT:
                // queued as a regular entry or exit
                boolean bEntry = request.getMode() == Mode.MODE_MULTI_USER_ENTRY || request.getMode() == Mode.MODE_VISITOR_ENTRY || request.getMode() == Mode.MODE_ENTRY_ITEM
                        || request.getMode() == Mode.MODE_VEHICLE_ENTRY;
                // Visitor, item and vehicle entries count as entries. For example, MODE_EXIT_ITEM
                // moves the user to the door's first zone and is queued with the plain exit value.
                zoneID = bEntry ?  door.iZoneID2 : door.iZoneID1;
                vals[5] = Integer.toString(bEntry ? Mode.MODE_ENTRY.getValue() : Mode.MODE_EXIT.getValue());
                break;
        }

        // Update users last zone to be the zone of the door from which the user entered or exited
        if(addUserActivity == 1 || sMessageContent.equals("ALLOW")){

            // Runs when the guard flag applied or the message is exactly "ALLOW". For modes with
            // no zone, this writes INVALID_ID as the last zone.
            DatabaseSingleton.get().UpdateUsersLastZone(request.getUserId(), zoneID);

        }
        // Insert ActivityRecord and Log failure
        if (!InsertActivityRecord("activity_queue", cols, vals)) {
            // A failed queue insert is only logged. The method still returns true and the activity
            // log is still written.
            setLogMessage("ERROR: Inserting into activity queue");
        }

        // The activity log keeps the original message content and the request's own mode
        vals[7] = sMessageContent;
        // Restoring these after the queue insert means the server receives the mapped entry/exit
        // value and extras, while the local log shows the raw mode and message.
        vals[5] = Integer.toString(request.getMode().getValue());

        // Reader location and vehicle access requests go to the queue only and are never logged.
        if(!request.getRequestName().equals("READER_LOCATION") &&  !request.getRequestName().equals("VEHICLE_ACCESS")) {
            if (!InsertActivityRecord("activity_log", cols, vals)) {
                setLogMessage("ERROR: Inserting into LOG");
            }
        }

        return true;
    }

    /**
     * Marks each selected item with a check-in or check-out status such as "checked_in:" followed
     * by the UTC time as yyyy-MM-dd HH:mm:ssZ. Any other mode writes an empty status.
     */
    public boolean updateUDFStatus(Mode mode, List<AssignedItem> selectedItemList){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStamp = sdf.format(new Date());
        String status = "";

        // An empty list returns false. Otherwise the result is true only if every update succeeds.
        // &= does not short-circuit, so all items are updated even after a failure.
        boolean result = !selectedItemList.isEmpty();
        if (mode == Mode.MODE_ENTRY_ITEM)
            status = "checked_in:" + timeStamp;
        else if (mode == Mode.MODE_EXIT_ITEM)
            status = "checked_out:" + timeStamp;


        for (AssignedItem item: selectedItemList) {

            //Update Database Record Status
            result &= DatabaseSingleton.get().updateUDFStatusLocally(item.getItemID(), status);
        }

        return result;
    }

    /**
     * columns and values are parallel arrays. values must be at least as long as columns, or the
     * loop throws and the method returns false.
     */
    public boolean InsertActivityRecord(String tableName, String[] columns, String[] values)
    {
        try
        {
            // Column names for insertion
            int colCount = columns.length;
            ContentValues valuesArea = new ContentValues();

            for(int i = 0; i < colCount; i++){
                valuesArea.put(columns[i], values[i]);
            }

            // Returns false only when an exception is thrown. A non-positive id still returns
            // true, but without the broadcasts.
            long id = coreDatabase.insert(tableName, null, valuesArea);

            if(id > 0) {
                // Only new queue rows trigger the inserted and counter broadcasts that listeners
                // use to notice queued work.
                if(tableName.equalsIgnoreCase("activity_queue")) {
                    Intent i = new Intent("com.melbevio.xpressentry.action.activity_queue_message_inserted");
                    localBroadcastManager.sendBroadcast(i);
                    i = new Intent("com.melbevio.xpressentry.action.update_queue_counter");
                    localBroadcastManager.sendBroadcast(i);
                }
            }

        }
        catch (Exception e)
        {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            setLogMessage("Exception: " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Debug helper: picks a random badge and broadcasts it as if it had been scanned. On the
     * verify screen it chooses entry or exit at random. On the muster screen it picks an
     * unmustered user in a hazard zone.
     */
    public void enqueueRandomActivity(Activity activity) {

        if(activity instanceof EntryExitVerifyActivity){
            Random r = new Random();
            float i = r.nextFloat();

            // Values above 0.5 choose entry and the rest exit, so the two are about equally
            // likely.
            if (i > 0.5)
                XPressEntry.g_Mode = Mode.MODE_ENTRY;
            else
                XPressEntry.g_Mode = Mode.MODE_EXIT;

            String query = "SELECT badges.badge_no as badge_no from badges inner join users on users.id=badges.user_id ORDER BY RANDOM() LIMIT 1";

            String badgeNo = "";
        try {
            try(Cursor c = coreDatabase.GetDataRowsBySQL(query)) {
                if (c != null) {
                    // On an empty table, moveToFirst fails and getString throws. The catch leaves
                    // badgeNo empty, so nothing is broadcast.
                    c.moveToFirst();
                    badgeNo = c.getString(c.getColumnIndex("badge_no"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
            if (!TextUtils.isEmpty(badgeNo)) {
                Intent intent = new Intent("submit_badge_debug");
                intent.putExtra("badge_no", badgeNo);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
        else if(activity instanceof MusterActivity){
            final MusterActivity musterActivity= (MusterActivity) activity;
            XPressEntry.g_Mode = Mode.MODE_MUSTER;

           // The zone ids are inserted as they stand, so they must be a comma-separated list of
           // numbers, or the query fails and no badge is chosen.
           String sZones = XPressEntry.getInstance().isMusterSiteAssigned() ? XPressEntry.getInstance().getMusterSiteZoneIds() : XPressEntry.getInstance().getMusterZoneIds();
            String sWhere2 = " zones.id IN (" + sZones + " ) AND ";
            // Candidates must have a known last zone in a hazard area within the muster zones and
            // no muster_activities row yet. Since enqueueRequest inserts that row when a user
            // musters, each user is picked at most once.
            String query = "SELECT badges.badge_no as badge_no from badges inner join users on users.id=badges.user_id  INNER JOIN users_last_zone on users_last_zone.user_id=users.id  INNER JOIN zones on users_last_zone.zone_id=zones.id  WHERE zones.id IS NOT NULL " +
                    "AND users_last_zone.zone_id <> -1 AND zones.is_hazard_area <> 0 AND " + sWhere2  +
                    " (NOT (users.id IN(SELECT muster_activities.user_id FROM muster_activities)))  ORDER BY RANDOM() LIMIT 1";

            String badgeNo = "";
            try {
                try(Cursor c = coreDatabase.GetDataRowsBySQL(query)) {
                    if (c != null) {
                        c.moveToFirst();
                        badgeNo = c.getString(c.getColumnIndex("badge_no"));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(badgeNo)) {
                Intent intent = new Intent("submit_badge_debug");
                intent.putExtra("badge_no", badgeNo);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } else{
                // With no candidate left, the activity's send timer is stopped on the UI thread,
                // ending the random run.
                musterActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        musterActivity.StopSendActivityTimer();
                    }
                });
            }
        }
    }

    /**
     * Copies logged activities back into activity_queue so the next post sends them again. "start"
     * selects rows after start, and "start&end" selects rows strictly between the two. Both bounds
     * are compared as text against the stored timestamps.
     */
    public void resendBadgeActivities(String datetimeRange){

        String sSQL;

        if(datetimeRange == null){
            return;
        } else {
            // A null range, or one that splits into more than two parts, does nothing; for
            // example, "a&b&c" is ignored.
            String[] dateTimeArray = datetimeRange.split("&");
            if (dateTimeArray.length == 0 || dateTimeArray.length > 2){
                return;
            }

            // The copy keeps each logged row's status and deleted_at. The log holds the raw mode
            // and message content restored after queueing, so resent rows carry those values.
            sSQL = "INSERT INTO activity_queue(request, user_id, door_id, reader_id, timestamp, badge_no, enter_exit, status, message_content, search, host_name, deleted_at)"
                    + " SELECT request, user_id, door_id, reader_id, timestamp, badge_no, enter_exit, status, message_content, search, host_name, deleted_at"
                    + " FROM activity_log ";
            if(dateTimeArray.length == 1){
                sSQL += " WHERE ";
                sSQL += " timestamp > " + DatabaseUtils.sqlEscapeString(dateTimeArray[0]);
            } else if(dateTimeArray.length == 2){
                sSQL += " WHERE ";
                // sqlEscapeString quotes each bound, so the range text cannot change the
                // statement.
                sSQL += " timestamp > " + DatabaseUtils.sqlEscapeString(dateTimeArray[0]);
                sSQL += " AND timestamp < " + DatabaseUtils.sqlEscapeString(dateTimeArray [1]);
            } else {
                sSQL += " WHERE ";
            }
        }

        try {
            int iResult = coreDatabase.ExecuteNonQuery(sSQL);
            Intent i;

            // Any result above -1 counts as success and triggers the same broadcasts as a single
            // queue insert, even when no rows were copied.
            if (iResult > -1) {
                i = new Intent("com.melbevio.xpressentry.action.activity_queue_message_inserted");
                localBroadcastManager.sendBroadcast(i);
                i = new Intent("com.melbevio.xpressentry.action.update_queue_counter");
                localBroadcastManager.sendBroadcast(i);
            }

        } catch (RuntimeException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            setLogMessage("ERROR: ResendBadgeActivities: " + ex.toString());
        }
    }
}
