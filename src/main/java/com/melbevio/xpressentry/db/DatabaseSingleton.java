/*
 * Gives the app one shared gateway to its SQLCipher-encrypted database. get() hands out a lazily
 * built singleton, and its CoreDatabase is opened on first use when getCoreDB() calls initDB().
 * The query helpers then run raw SQL strings through that connection to read readers, doors,
 * zones, events, muster data, fingerprints, badges and user-assigned items, turning cursor rows
 * into strings, ints, maps, lists or model objects. A few helpers write: moving a user adjusts
 * users_last_zone and the zone occupancy counters, muster data can be cleared, item status is
 * updated locally, and queued activity rows go to a separate log database file. Many readers
 * swallow exceptions, write them to the crash report and return an empty or sentinel value
 * instead.
 */
package com.melbevio.xpressentry.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.misccomm.misccommLog;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.checkout.AssignedItem;
import com.melbevio.xpressentry.activity.event.EventModel;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Algorithm;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Fingerprint;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.UserPrint;
import com.melbevio.xpressentry.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseSingleton {
    private static final String TAG = "DatabaseSingleton";

    /**
     * The shared instance; get() creates it on demand, and closeConnection() sets it back to null
     * so the next get() builds a new one with no open database.
     */
    private static DatabaseSingleton instance;

    /**
     * Synchronized so two threads calling at once cannot each build their own instance; only
     * creation is guarded, because none of the query methods below are synchronized.
     */
    public static synchronized DatabaseSingleton get() {
        if (instance == null) {
            instance = new DatabaseSingleton();

        }
        return instance;
    }

    /**
     * Open handle to the main encrypted database; stays null until initDB() succeeds with either
     * the current or the deprecated key, and is reused by the query helpers afterwards.
     */
    private CoreDatabase coreDB;

    /**
     * Looks up the database file name saved under the "dbName" preference, falling back to
     * "xpe.db", and only checks whether that file exists on disk; it does not open or decrypt it.
     */
    public static boolean checkDBExists(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String name = prefs.getString("dbName", "xpe.db");
        return c.getDatabasePath(name).exists();
    }

    /**
     * Connection to the separate xpressentry_log.db file, used only by
     * updateQueueDataToXPE_LOG_DB(); it is static and set to null after every insert, so each call
     * opens it afresh.
     */
    private static SQLiteDatabase dbLog;

    /**
     * Opens the main database once: the key comes from Utils.getDecryptKey, the helper opens the
     * database writable, and the handle is wrapped in CoreDatabase. On any exception, including a
     * wrong key, it writes the stack trace to the crash report and retries with the deprecated key
     * when one is available. If that retry also fails, the exception leaves this method and coreDB
     * stays null.
     */
    public void initDB() {
        try {
            if (coreDB == null) { // first time, open DB
                String key = Utils.getDecryptKey(XPressEntry.getInstance());

                SQLiteDatabase mDb = XPEDatabaseHelper.getInstance(XPressEntry.getInstance(),key).getWritableDatabase(key);

                coreDB = new CoreDatabase(mDb, XPressEntry.getInstance());
            }

            // Runs on every call, even when the database was already open. It is skipped when the
            // open fails, because the fallback path in the catch block does not repeat it.
            cipherMemorySecurity(false);
        }catch (Exception e){
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            String oldKey = Utils.getDeprecatedDecryptKey(XPressEntry.getInstance());
            // When no deprecated key is available there is nothing to fall back to, so coreDB is
            // left as it was.
            if (!oldKey.equals("")) {
                SQLiteDatabase mDb = XPEDatabaseHelper.getInstance(XPressEntry.getInstance(), oldKey).getWritableDatabase(oldKey);

                coreDB = new CoreDatabase(mDb, XPressEntry.getInstance());
            }
        }
    }

    /**
     * Writes one row into activity_queue of the log database, opening it with the same decrypt key
     * as the main database and creating the file if absent. colNames and colValues are parallel
     * arrays: entry i of each forms one column/value pair, so colValues needs at least as many
     * entries as colNames. Failures are written to the crash report and not rethrown, and the
     * connection is closed in finally whether the insert worked or not.
     */
    public void updateQueueDataToXPE_LOG_DB(String[] colNames, String[] colValues, Activity activity) {
        if (dbLog == null) {
            File dbPath = activity.getDatabasePath("xpressentry_log.db");
            dbLog = SQLiteDatabase.openOrCreateDatabase(dbPath, Utils.getDecryptKey(activity), null);
        }

        try {
            ContentValues values = new ContentValues();
            for (int i = 0; i < colNames.length; i++) {
                values.put(colNames[i], colValues[i]);
            }
            dbLog.insert("activity_queue", null, values);

        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        } finally {
            if (dbLog != null) {
                dbLog.close();
                // reopened on the next call
                dbLog = null;
            }
        }

    }

    /**
     * Lazy accessor for the helpers: if the database is not open yet it calls initDB(). It returns
     * null when the current key fails and no deprecated key exists; a failure with the deprecated
     * key propagates as an exception instead.
     */
    public CoreDatabase getCoreDB() {
        if (coreDB == null) {
            initDB();
        }
        return coreDB;
    }

    /**
     * Closes the main database through CoreDatabase.closeDB() and drops the singleton, so the next
     * get() returns a new instance that reopens the database lazily. The log connection in dbLog
     * is not touched.
     */
    public void closeConnection() {
        if (this.coreDB != null) {
            this.coreDB.closeDB();
        }
        instance = null;
    }

    /**
     * The guid is passed through sqlEscapeString, which wraps it in single quotes and doubles any
     * embedded quote, so it is compared as a text literal. The returned cursor is open, and the
     * caller must close it.
     */
    public Cursor getReader(String guid) {
        String rawQuery = "SELECT * FROM readers WHERE guid = " + DatabaseUtils.sqlEscapeString(guid);
        Cursor readerCursor = getCoreDB().GetDataRowsBySQL(rawQuery);
        return readerCursor;
    }

    public Cursor getReaderFromID(Integer id) {
        // The id is formatted with %s, so a null Integer produces the text null and the comparison
        // matches no rows. The caller owns the cursor and must close it.
        String rawQuery = String.format("SELECT * FROM readers WHERE id= %s", id);
        Cursor readerCursor = getCoreDB().GetDataRowsBySQL(rawQuery);
        return readerCursor;
    }

    public Cursor getDoorFromID(Integer id) {
        // Same pattern as getReaderFromID but against doors; the cursor is handed to the caller to
        // close.
        String rawQuery = String.format("SELECT * FROM doors WHERE id= %s", id);
        Cursor doorCursor = getCoreDB().GetDataRowsBySQL(rawQuery);
        return doorCursor;
    }

    /**
     * Reads the id_scan_license column of the reader's first row. Returns an empty string when the
     * reader is missing, the cursor is null, or anything throws, for example when the column is
     * absent and getColumnIndex yields -1. The inner finally closes the cursor before the outer
     * catch sees any exception.
     */
    public String getIDScanLicenseFromID(Integer id) {
        String license = "";
        try {
            Cursor readerFromIDCursor = getReaderFromID(id);
            if (readerFromIDCursor != null) {
                try {
                    if (readerFromIDCursor.getCount() > 0) {
                        // A fresh cursor sits before the first row, so one moveToNext() lands on
                        // row 0.
                        readerFromIDCursor.moveToNext();
                        license = readerFromIDCursor.getString(readerFromIDCursor.getColumnIndex("id_scan_license"));
                    }
                } finally {
                    readerFromIDCursor.close();
                }
            }
        } catch (Exception e) {
        }
        return license;
    }

    /**
     * Same lookup as getIDScanLicenseFromID but reads id_scan_mrz_license, with the same
     * empty-string result on absence or error.
     */
    public String getIDScanMRZLicenseFromID(Integer id) {
        String license = "";
        try {
            Cursor readerFromIDCursor = getReaderFromID(id);
            if (readerFromIDCursor != null) {
                try {
                    if (readerFromIDCursor.getCount() > 0) {
                        readerFromIDCursor.moveToNext();
                        license = readerFromIDCursor.getString(readerFromIDCursor.getColumnIndex("id_scan_mrz_license"));
                    }
                } finally {
                    readerFromIDCursor.close();
                }
            }
        } catch (Exception e) {
        }
        return license;
    }

    public Cursor getReaderProfile(String guid) {
        // SELECT * returns both tables' columns, including two called name, so the reader and
        // profile names are also selected under the distinct aliases reader_name and rp_name.
        // Because the WHERE clause tests r.guid, profiles with no matching reader drop out, and
        // only the profile linked to that reader comes back. The cursor is left open for the
        // caller.
        String rawQuery = String.format("SELECT *, r.name As reader_name, rp.name As rp_name, r.profile_id " +
                "FROM reader_profiles As rp " +
                "LEFT JOIN readers As r " +
                "On rp.id = r.profile_id " +
                "WHERE r.guid = %s", DatabaseUtils.sqlEscapeString(guid));
        Cursor readerCursor = getCoreDB().GetDataRowsBySQL(rawQuery);
        return readerCursor;
    }

    /**
     * @param readerID Reader ID
     * @return ProfileID for reader
     */
    public int getReaderProfileID(int readerID) {
        // Returns -1 when the reader row is missing or the cursor is null; only the first row's
        // first column, profile_id, is read.
        int profile_id = -1;
        String rawQuery = String.format("SELECT profile_id FROM readers WHERE id=%s", String.valueOf(readerID));

        Cursor readerCursor = getCoreDB().GetDataRowsBySQL(rawQuery);
        if (readerCursor != null) {
            try {
                if (readerCursor.moveToFirst()) {
                    profile_id = readerCursor.getInt(0);
                }
            } finally {
                readerCursor.close();
            }
        }
        return profile_id;
    }

    /**
     * @param readerID Reader ID
     * @return doorID for reader
     */
    public int getReaderDoorID(int readerID) {
        // Mirrors getReaderProfileID for the door_id column, returning -1 when no reader row is
        // found.
        int doorID = -1;
        String rawQuery = String.format("SELECT door_id FROM readers WHERE id=%s", String.valueOf(readerID));

        Cursor readerCursor = getCoreDB().GetDataRowsBySQL(rawQuery);
        if (readerCursor != null) {
            try {
                if (readerCursor.moveToFirst()) {
                    doorID = readerCursor.getInt(0);
                }
            } finally {
                readerCursor.close();
            }
        }
        return doorID;
    }

    public int getQueueCounter() {
        String query = "SELECT COUNT(*) FROM activity_queue";

        // Counts pending rows in the main database's activity_queue table, not in the log database
        // written by updateQueueDataToXPE_LOG_DB().
        return getCoreDB().ExecuteScalarQuery(query);
    }

    /**
     * Returns true when at least one badge has exactly this badge_no, quoted by sqlEscapeString.
     * It reads the coreDB field directly instead of calling getCoreDB(), so the database must
     * already be open; otherwise the resulting exception is swallowed and the answer is false.
     */
    public boolean doesBadgeNoExist(String queryBadge) {
        boolean foundRecord = false;
        try {
            String selectQuery = "SELECT id FROM badges WHERE badge_no=" + DatabaseUtils.sqlEscapeString(queryBadge);
            Cursor results = coreDB.rawQuery(selectQuery, null);
            if (results != null) {
                try {
                    if (results.getCount() > 0) foundRecord = true;
                } finally {
                    results.close();
                }
            }
        } catch (Exception ignored) {
        }

        return foundRecord;
    }

    /**
     * Returns the name of a door that has not been soft-deleted (deleted_at NULL), or an empty
     * string when there is no such door or reading fails.
     */
    public String getDoorName(int doorID_to_query) {
        String result = "";
        String query = "SELECT name FROM doors WHERE id = " + doorID_to_query + " AND deleted_at is NULL";
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        try {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                result = resultSet.getString(resultSet.getColumnIndex("name"));
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            return "";
        } finally {
            resultSet.close();
        }
        return result;
    }

    /**
     * Builds the WHERE clause from up to three optional filters. Each non-null argument appends
     * one condition followed by AND, and the mandatory deleted_at test ends the chain, so no
     * dangling AND is left. For example, outside=true, isMuster=null and isHazard=false yield
     * WHERE zone_outside = 1 AND is_hazard_area = 0 AND deleted_at is NULL ORDER BY LOWER(name).
     * Asking for muster points also excludes the zone with id -1.
     */
    public LinkedHashMap<Integer, String> getAllZonesHash(Boolean outside, Boolean isMuster, Boolean isHazard) {
        LinkedHashMap<Integer, String> zones = new LinkedHashMap<Integer, String>();
        String whereClause = "WHERE ";

        if (outside != null) {
            whereClause += "zone_outside = " + (outside ? 1 : 0) + " AND ";
        }

        if (isMuster != null) {
            if (isMuster) whereClause += "is_muster_point = 1 AND id <> -1 AND ";
            else whereClause += "is_muster_point = 0 AND ";
        }

        if (isHazard != null) {
            if (isHazard) whereClause += "is_hazard_area = 1 AND ";
            else whereClause += "is_hazard_area = 0 AND ";
        }
        whereClause += "deleted_at is NULL ORDER BY LOWER(name)";
        // RTRIM with a character set strips any trailing run of parentheses and digits, so a zone
        // named Lobby (3) comes back as Lobby with a trailing space; the space stays because it is
        // not in the set. The LinkedHashMap keeps the case-insensitive name order from the query.
        String selectQuery = "SELECT id, RTRIM(zones.name,')1234567890(') as name FROM zones " + whereClause;

        Cursor resultSet = getCoreDB().GetDataRowsBySQL(selectQuery);
        try {
            while (resultSet.moveToNext()) {
                int zID = resultSet.getInt(resultSet.getColumnIndex("id"));
                String zName = resultSet.getString(resultSet.getColumnIndex("name"));
                zones.put(zID, zName);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return zones;
    }

    public LinkedHashMap<Integer, String> getMusterFromZones() {
        LinkedHashMap<Integer, String> zones = new LinkedHashMap<Integer, String>();
        // Lists zones that are muster points or hazard areas. The CASE sort key puts id -1 first
        // and the rest follow by lower-cased name, with the same trimming of trailing digits and
        // parentheses as getAllZonesHash.
        String selectQuery = "SELECT id, RTRIM(zones.name,')1234567890(') as name FROM zones WHERE (is_muster_point = 1 OR is_hazard_area = 1) AND deleted_at is NULL ORDER BY CASE WHEN id = -1 THEN 0 ELSE 1 END ASC, LOWER(name)";
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(selectQuery);
        try {
            while (resultSet.moveToNext()) {
                int zID = resultSet.getInt(resultSet.getColumnIndex("id"));
                String zName = resultSet.getString(resultSet.getColumnIndex("name"));
                zones.put(zID, zName);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return zones;
    }

    public ArrayList<Integer> getHazardZonesOnly(ArrayList<Integer> zonesSelected) {
        ArrayList<Integer> zones = null;
        // Null or empty input returns null rather than an empty list, so callers must tell this
        // apart from a non-null list with no hazard zones.
        if (zonesSelected == null || zonesSelected.size() == 0) return zones;
        // The ids are joined with commas into an IN list, so [2, 5, 9] becomes ID IN (2,5,9). The
        // bare is_hazard_area condition is true for any non-zero value, and the Java check below
        // applies the same non-zero test again.
        String whereClause = "Select id, is_hazard_area from zones where ID IN (" + TextUtils.join(",", zonesSelected) + ") AND is_hazard_area";
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(whereClause);
        zones = new ArrayList<>();
        try {
            while (resultSet.moveToNext()) {
                int isHazard = resultSet.getInt(resultSet.getColumnIndex("is_hazard_area"));
                if (isHazard != 0) {
                    int zID = resultSet.getInt(resultSet.getColumnIndex("id"));
                    zones.add(zID);
                }
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return zones;
    }

    /**
     * Takes the same filters as getAllZonesHash, with these differences: names are not trimmed,
     * the muster tests use > 0 and < 1 instead of exactly 1 and 0, and id -1 is not excluded for
     * muster points. The result is a SparseArray keyed by zone id, which iterates in ascending id
     * order, so the name ordering from the query is not kept.
     */
    public SparseArray<String> getAllZones(Boolean outside, Boolean isMuster, Boolean isHazard) {
        SparseArray<String> zones = new SparseArray<String>();
        String whereClause = "WHERE ";

        if (outside != null) {
            whereClause += "zone_outside = " + (outside ? 1 : 0) + " AND ";
        }

        if (isMuster != null) {
            if (isMuster) whereClause += "is_muster_point > 0 AND ";
            else whereClause += "is_muster_point < 1 AND ";
        }

        if (isHazard != null) {
            whereClause += "is_hazard_area = " + (isHazard ? 1 : 0) + " AND ";
        }
        whereClause += "deleted_at is NULL ORDER BY LOWER(name)";
        String selectQuery = "SELECT id, name FROM zones " + whereClause;

        Cursor resultSet = getCoreDB().GetDataRowsBySQL(selectQuery);
        try {
            while (resultSet.moveToNext()) {
                int zID = resultSet.getInt(resultSet.getColumnIndex("id"));
                String zName = resultSet.getString(resultSet.getColumnIndex("name"));
                zones.put(zID, zName);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return zones;
    }

    /**
     * Maps each non-deleted door id to its name in lower-cased name order. The loop starts with
     * moveToFirst() and stops once the cursor passes the last row. Errors are written to the crash
     * report, and whatever was collected so far is returned.
     */
    public LinkedHashMap<Integer, String> getAllDoors() {

        String query = "SELECT id, name FROM doors WHERE deleted_at is NULL ORDER BY LOWER(name)";
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);

        LinkedHashMap<Integer, String> doorsListTemp = new LinkedHashMap<>();
        try {

            resultSet.moveToFirst();
            while (!resultSet.isAfterLast()) {
                int doorId = resultSet.getInt(resultSet.getColumnIndex("id"));
                String doorName = resultSet.getString(resultSet.getColumnIndex("name"));
                doorsListTemp.put(doorId, doorName);
                resultSet.moveToNext();
            }

        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
        resultSet.close();

        return doorsListTemp;
    }


    //get the doors with the given ids
    public LinkedHashMap<Integer, String> getSelectedDoors(String[] doorIds) {

        // Requires at least one id. The loop emits id=<value> OR for each entry, and the delete
        // below removes the last four characters, the trailing " OR ". With {"3", "5"} the
        // condition becomes id=3 OR id=5. Entries are inserted as written, so each must be a
        // numeric id string.
        StringBuilder doorIdsIn = new StringBuilder();
        for (String s : doorIds) {
            doorIdsIn.append("id=").append(s).append(" OR ");
        }

        doorIdsIn.delete(doorIdsIn.length() - 4, doorIdsIn.length());
        String query = "SELECT id, name FROM doors WHERE deleted_at is NULL AND " + doorIdsIn.toString() + " ORDER BY LOWER(name)";
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);

        LinkedHashMap<Integer, String> doorsListTemp = new LinkedHashMap<>();
        try {

            resultSet.moveToFirst();
            while (!resultSet.isAfterLast()) {
                int doorId = resultSet.getInt(resultSet.getColumnIndex("id"));
                String doorName = resultSet.getString(resultSet.getColumnIndex("name"));
                doorsListTemp.put(doorId, doorName);
                resultSet.moveToNext();
            }

        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
        resultSet.close();

        return doorsListTemp;
    }

    //Check if event is single scan or not
    public boolean getEventIsSingleScan(int id) {
        // Returns true only when the event exists and single_scan_enabled is non-zero; a missing
        // event or a read error gives false.
        boolean isSingle = false;
        String query = "SELECT id, single_scan_enabled FROM events where id = " + id;
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        try {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                int single_scan_enabled = resultSet.getInt(resultSet.getColumnIndex("single_scan_enabled"));
                isSingle = (single_scan_enabled != 0);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            return false;
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return isSingle;
    }

    //get the user's last timestamp from the event_activities table using both user id and event id
    public String getEventLastTimestamp(int userID, int eventID) {
        String result = "";
        String query = "SELECT timestamp from event_activities" +
                " where user_id=" + userID + " AND event_id=" + eventID + " ORDER BY timestamp DESC";
        // Ordering by timestamp descending is what makes the first row the newest. With no
        // activity for this user and event, the method logs the query and returns an empty string.
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        try {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                String timestamp = resultSet.getString(resultSet.getColumnIndex("timestamp"));
                // Only the latest returned row is used. The stored UTC value is shown in local time
                // in 12-hour form with an AM/PM marker.
                result = Utils.dateUTCToLocal(timestamp, "MM/dd/yyyy hh:mm:ss a");
            } else {
                Log.d("getEventLastTimestamp", "No Timestamp to return from query: " + query);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getEventLastTimestamp", ex.toString());
            return "";
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return result;
    }

    //Get the maximum scan amount and validation based on id
    public EventModel getEventMaxScanValidationEnabled(int id) {
        String query = "SELECT id, enable_max_users_validation, max_allowed_users FROM events where id = " + id;
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        // The model is created before the query, so a missing event or a read error still returns
        // a non-null EventModel with its default field values; callers cannot use null to detect
        // absence.
        EventModel result = new EventModel();
        try {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                int event_id = resultSet.getInt(resultSet.getColumnIndex("id"));
                int enable_max_users_validation = resultSet.getInt(resultSet.getColumnIndex("enable_max_users_validation"));
                int max_allowed_users = resultSet.getInt(resultSet.getColumnIndex("max_allowed_users"));
                boolean isMaxEnabled = (enable_max_users_validation != 0);

                result.setId(event_id);
                result.setMaxUsersValidationEnabled(isMaxEnabled);
                result.setMaxAllowedUsers(max_allowed_users);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return result;
    }

    //get allowed users count by checking event_activities table
    public int getEventAllowedUsersCount(int eventID) {
        int result = -1;
        // Counts each user once however many valid scans they have, so rows for users 4, 4 and 9
        // give 2. COUNT yields one row, so the -1 default is kept only if the cursor reports no
        // rows; an exception returns 0.
        String query = "SELECT count(DISTINCT user_id) from event_activities" +
                " where event_id =" + eventID + " AND valid = 1";
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        try {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                result = resultSet.getInt(0);
            } else {
                Log.d("getEventAllowedUsersCount", "No records returned from query: " + query);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getTableCount", ex.toString());
            return 0;
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return result;
    }

    public int getTableCount(String table) {
        int result = -1;
        // The table name is concatenated unquoted, so it must be a literal table name from the
        // schema. Returns the row count, -1 if the cursor reports no rows, or 0 after an
        // exception.
        String query = "SELECT count(*) FROM " + table;
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        try {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                result = resultSet.getInt(0);
            } else {
                Log.d("getTableCount", "No records returned from query: " + query);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getTableCount", ex.toString());
            return 0;
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return result;
    }

    public String getZoneName(int id) {
        String result = "";
        // Returns the zone name with trailing digits and parentheses trimmed, as in
        // getAllZonesHash. Returns an empty string when the zone is missing or soft-deleted, or
        // when the read fails.
        String query = "SELECT RTRIM(name,')1234567890(') as name from zones WHERE id = " + id + " AND deleted_at is null";
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        try {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                result = resultSet.getString(resultSet.getColumnIndex("name"));
            } else {
                Log.d("getZoneName", "No records returned from query: " + query);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getZoneName", ex.toString());
            return "";
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return result;
    }

    public Boolean getZoneOutside(int id) {
        boolean outside = false;
        // Any non-zero zone_outside value means outside. A missing or soft-deleted zone and a read
        // error both give false, and the boxed result is never null because it comes from a
        // primitive.
        String query = "SELECT zone_outside from zones WHERE id = " + id + " AND deleted_at is null";
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        try {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                int zoneOutside = resultSet.getInt(resultSet.getColumnIndex("zone_outside"));
                outside = (zoneOutside != 0);
            } else {
                Log.d("getZoneName", "No records returned from query: " + query);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getZoneName", ex.toString());
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return outside;
    }

    public Cursor findUserZoneIDCursor(int badgeHolder) {
        String query = "SELECT * FROM users_last_zone WHERE user_id = " + badgeHolder;
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);

        // Returns the open cursor only when the user has a users_last_zone row; otherwise it
        // closes the cursor and returns null. The caller owns a returned cursor and must close it.
        if ((resultSet != null) && (resultSet.getCount() > 0))
            return resultSet;
        else {
            if (resultSet != null) resultSet.close();
            return null;
        }
    }

    public int findUserZoneID(int userid) {
        String query = "SELECT * FROM users_last_zone WHERE user_id = " + userid;

        // Defaults to XPressEntry.INVALID_ID, which is also returned for a null cursor, no row or
        // an exception; otherwise the result is the zone_id of the user's first row.
        int result = XPressEntry.INVALID_ID;
        try {
            Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
            if (resultSet == null) {
                return result;
            }

            try {
                resultSet.moveToFirst();
                if (resultSet.getCount() > 0)
                    result = resultSet.getInt(resultSet.getColumnIndex("zone_id"));
                else
                    Log.d("findUserZoneID", "Returned 0 rows from query: " + query);
            } finally {
                resultSet.close();
            }

        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("findUserZoneID", ex.toString());
            return XPressEntry.INVALID_ID;
        }

        return result;
    }

    public String findLastActivityTime(int userid) {
        // Returns the current_zone_timestamp string as stored, without the time-zone conversion
        // applied in getEventLastTimestamp. The result is empty when the user has no row or the
        // read fails.
        String result = "", query = "SELECT * FROM users_last_zone WHERE user_id = " + userid;

        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        try {
            if (resultSet == null) return result;
            resultSet.moveToFirst();
            if (resultSet.getCount() > 0)
                result = resultSet.getString(resultSet.getColumnIndex("current_zone_timestamp"));
            else
                Log.d("findLastActivityTime", "Returned 0 rows from query: " + query);
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("findLastActivityTime", ex.toString());
            return "";
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return result;
    }

    public String findHostName(int created_by_user_id) {
        String name = "";
        // first_name || ' ' || last_name joins the two parts with one space; under SQLite rules a
        // NULL in either part makes the whole expression NULL. Returns an empty string when no
        // user matches or reading fails.
        String query = "SELECT users.id as user_id, first_name || ' ' || last_name as name from users " +
                " WHERE users.id = " + created_by_user_id;
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        if (resultSet == null) return "";

        try {
            resultSet.moveToFirst();
            if (resultSet.getCount() > 0)
                name = resultSet.getString(resultSet.getColumnIndex("name"));
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            return "";
        } finally {
            if (resultSet != null) resultSet.close();
        }
        return name;
    }

    public void UpdateUsersLastZone(int badgeHolder, int location) {
        try {
            // Moves a user to a new zone and keeps the zone_occupancy counters in step. The
            // previous zone is read before the update so its counter can be decremented
            // afterwards.
            int oldLocation = getCoreDB().ExecuteScalarQuery("SELECT zone_id FROM users_last_zone where user_id=" + badgeHolder);


            int result = getCoreDB().ExecuteNonQuery("update users_last_zone set current_zone_timestamp = datetime('now'),zone_id=" + location + " WHERE user_id=" + badgeHolder);
            // changes() reports how many rows the preceding UPDATE touched. Zero means the user
            // had no users_last_zone row yet, so one is inserted with created_locally = 1 and the
            // current UTC time from datetime('now').
            if (result < 0 || getCoreDB().ExecuteScalarQuery("SELECT changes()") == 0) {
                //there was no record
                getCoreDB().ExecuteNonQuery("insert into users_last_zone (user_id,zone_id,current_zone_timestamp,created_locally) VALUES(" + badgeHolder + "," + location + ",datetime('now'),1)");
            } else if (result < 0) {
                Log.d("XPressEntry", "UpdateUsersLastZone: error updating users_last_zone ");
            }
            // Occupancy is adjusted only for positive zone ids, so ids 0 and -1 are never counted.
            // Moving a user from zone 4 to zone 7 lowers zone 4 by one and raises zone 7 by one.
            // Moving within the same zone applies both changes to one row, which leaves its count
            // unchanged.
            if (oldLocation > 0) {
                getCoreDB().ExecuteNonQuery("update zones set zone_occupancy=zone_occupancy - 1 WHERE id=" + oldLocation);
            }
            if (location > 0) {
                getCoreDB().ExecuteNonQuery("update zones set zone_occupancy=zone_occupancy + 1 WHERE id=" + location);
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            Log.e("XPressEntry", "UpdateUsersLastZone: ", e);
        }
    }

    public void clearMuster() {
        // Deletes every row of muster_activities and of activity_queue in the main database, so
        // the queued activity counted by getQueueCounter() is lost as well; nothing is archived
        // first.
        getCoreDB().ExecuteNonQuery("delete from muster_activities");
        getCoreDB().ExecuteNonQuery("delete from activity_queue");
    }


    public int getMissingCount(String muster_site_where_query) {

        String where = muster_site_where_query;

        // The caller's fragment is spliced in just before the final parenthesised condition, so it
        // must be empty or end in AND followed by a space. Counts users whose last zone exists, is
        // not -1 and is a hazard area, and who have no muster_activities row.
        String query = "SELECT COUNT(user_id) from users_last_zone" +
                " INNER JOIN users  on users.id = users_last_zone.user_id " +
                "LEFT join zones on users_last_zone.zone_id = zones.id" +
                " WHERE zones.id IS NOT NULL" +
                " AND users_last_zone.zone_id <> -1" +
                " AND zones.is_hazard_area <> 0 AND " + where +
                "(NOT (users.id IN(SELECT muster_activities.user_id FROM muster_activities)))";

        return getCoreDB().ExecuteScalarQuery(query);
    }

    public int getScannedCount(String muster_site_where_query) {
        // Adds two counts among rows with visible = 1: distinct known users (user_id > 0) and
        // distinct badge numbers scanned without a matched user (user_id -1). A badge scanned
        // twice counts once, so two known users plus badges A, A and B give 4. The fragment sits
        // directly before ORDER BY, so it must be a complete condition ending in a space.
        String queryScanned = "SELECT COUNT(DISTINCT m_log.user_id) FROM muster_activities m_log" +
                " LEFT JOIN users on users.id = m_log.user_id WHERE visible=1 AND m_log.user_id > 0 AND " +
                muster_site_where_query + "ORDER BY timestamp DESC";

        String queryBadges = "SELECT COUNT(DISTINCT m_log.badge_no) FROM muster_activities m_log" +
                " LEFT JOIN users on users.id = m_log.user_id WHERE visible=1 AND m_log.user_id = -1 AND " +
                muster_site_where_query + "ORDER BY timestamp DESC";

        return getCoreDB().ExecuteScalarQuery(queryScanned) + getCoreDB().ExecuteScalarQuery(queryBadges);
    }

    public String getActivityLastZone(int id) {
        String result = "";
        // For the activity's door, enter_exit 0 picks the door's zone_1_id and any other value
        // picks its zone_2_id, treating that as the zone being entered. A missing or empty zone
        // name becomes 'Unknown'; otherwise trailing digits and parentheses are trimmed. Returns
        // an empty string for a null cursor, no activity row or a failure.
        String query = "select CASE " +
                "WHEN enter_exit = 0 THEN doors.zone_1_id " +
                "ELSE doors.zone_2_id END As zone_entering, " +
                "CASE WHEN zones.name IS NULL THEN 'Unknown' WHEN zones.name = '' THEN 'Unknown' ELSE RTRIM(zones.name,')1234567890(') END " +
                "as zone_name " +
                "FROM activity_log LEFT JOIN doors ON activity_log.door_id = doors.id " +
                "LEFT JOIN Zones ON zones.id = zone_entering " +
                "WHERE activity_log.id = " + id;
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);

        if (resultSet == null) return "";

        try {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                result = resultSet.getString(resultSet.getColumnIndex("zone_name"));
            } else {
                Log.d("getActivityLastZone", "No results returned from query: " + query);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getActivityLastZone", ex.toString());
            return "";
        } finally {
            if (resultSet != null) resultSet.close();
        }
        return result;
    }

    public int getUserFingerprintCount(int userID) {
        String query = "SELECT COUNT(*) FROM fingerprints where user_id=" + String.valueOf(userID);

        return getCoreDB().ExecuteScalarQuery(query);
    }

    // Getting User fingerprint list
    public ArrayList<UserPrint> getAllFingerprint() {
        ArrayList<UserPrint> fingerprintList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM fingerprints";

        // Reads the coreDB field directly, so the database must already be open. Loads every
        // stored fingerprint and converts its numeric ids to strings for UserPrint. The do/while
        // runs only after moveToFirst() confirms a row, so an empty table yields an empty list.
        Cursor cursor = coreDB.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
                String template = cursor.getString(cursor.getColumnIndex("template"));
                String templateType = cursor.getString(cursor.getColumnIndex("template_type"));
                String rawData = cursor.getString(cursor.getColumnIndex("raw_data"));
                UserPrint fingerprint = new UserPrint(id + "", user_id + "", template, templateType, rawData);
                fingerprintList.add(fingerprint);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return fingerprintList;
    }


    /**
     * Sizes the array from the row count, then fills it in cursor order, decoding each Base64
     * template into bytes. Each Fingerprint is tagged with the user id and the given algorithm,
     * not with the fingerprint row id. Any failure, including a bad Base64 string, replaces the
     * partly filled array with an empty one, so callers get either all prints or none.
     */
    public Fingerprint[] getUserFingerprints(int id, Algorithm alg) {
        String query = "SELECT * FROM fingerprints WHERE user_id=" + id;
        Fingerprint[] result = null;

        Cursor cur = null;
        try {
            cur = getCoreDB().rawQuery(query, null);
            result = new Fingerprint[cur.getCount()];
            cur.moveToFirst();

            int index = 0;
            while (!cur.isAfterLast()) {
                byte[] template = Base64.decode(cur.getString(cur.getColumnIndex("template")), Base64.DEFAULT);
                result[index] = new Fingerprint(id, alg, template);
                cur.moveToNext();
                index++;
            }
        } catch (Exception e) {
            misccommLog.loge("Error in getUserFingerprints");
            e.printStackTrace();

            result = new Fingerprint[0];
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return result;
    }


    public HashMap GetDoorNameFromBadgeScanAndSetID(String badge) {
        HashMap map = new HashMap();

        try {
            // Finds the door linked to the badge whose number matches exactly, quoted with
            // sqlEscapeString. The raw-typed map holds at most one entry, door id to door name,
            // taken from the first row. It stays empty when no badge matches, and errors are only
            // logged. Uses the coreDB field directly, so the database must be open.
            String selectQuery = "SELECT d.id, b.badge_no, d.name FROM doors d LEFT JOIN badges b ON d.badge_id = b.id WHERE b.badge_no = " + DatabaseUtils.sqlEscapeString(badge);
            Cursor cursor = coreDB.rawQuery(selectQuery, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        Integer door_id = cursor.getInt(cursor.getColumnIndex("id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        // Door ids of -1 and above are accepted, so id -1 passes this check while
                        // lower ids are dropped.
                        if (door_id >= -1)
                            map.put(door_id, name);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "GetDoorNameFromBadgeScanAndSetID: ", e);
        }
        return map;
    }

    public void cipherMemorySecurity(boolean isOn) {
        coreDB.ExecuteNonQuery("PRAGMA cipher_memory_security = " + (isOn ? "ON" : "OFF") + ";");
    }

    public Cursor getActivityQueueForUser(String columns, int userID) {
        // columns is inserted into the SELECT unchanged, so it must be a valid column list, such
        // as a single name or *. Rows come back in ascending timestamp order. The caller owns the
        // cursor and must close it, and the coreDB field must already be open.
        String selectQuery = "select " + columns + " from activity_queue where user_id = " + userID + " order by timestamp";
        Cursor cursor = coreDB.rawQuery(selectQuery, null);
        return cursor;
    }

    /**
     * Lists non-deleted muster sites by lower-cased name and appends the default-site label to the
     * one whose id matches the configured default. The try-with-resources closes the cursor. After
     * the loop, a -1 entry for no muster site is always added last, and it carries the default
     * label itself when the configured default id is -1.
     */
    public LinkedHashMap<Integer, String> getAllMusterSites() {
        LinkedHashMap<Integer, String> musterSitesHashMap = new LinkedHashMap<>();
        String query = "SELECT id, name FROM muster_sites WHERE deleted_at is NULL ORDER BY LOWER(name)";
        try (Cursor resultSet = getCoreDB().GetDataRowsBySQL(query)) {
            resultSet.moveToFirst();
            while (!resultSet.isAfterLast()) {
                int musterSiteID = resultSet.getInt(resultSet.getColumnIndex("id"));
                String musterSiteName = resultSet.getString(resultSet.getColumnIndex("name"));
                //show default label for the muster site which is set as default
                if (musterSiteID == XPressEntry.getInstance().getDefaultMusterSiteId()) {
                    musterSiteName = musterSiteName + " " + XPressEntry.getInstance().getApplicationContext().getString(R.string.muster_site_default_label);
                }
                musterSitesHashMap.put(musterSiteID, musterSiteName);
                resultSet.moveToNext();
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }

        if (XPressEntry.getInstance().getDefaultMusterSiteId() == -1)
            musterSitesHashMap.put(-1, XPressEntry.getInstance().getApplicationContext().getString(R.string.no_muster_site) + " " + XPressEntry.getInstance().getApplicationContext().getString(R.string.muster_site_default_label));
        else
            musterSitesHashMap.put(-1, XPressEntry.getInstance().getApplicationContext().getString(R.string.no_muster_site));
        return musterSitesHashMap;
    }

    //get muster zones using selected muster site
    public LinkedHashMap<Integer, String> getMusterZonesByMusterSite(int musterSiteID, boolean isDefaultSite) {
        //get all zones of muster site if any
        String clause = "m.muster_site_id = " + musterSiteID + " AND m.deleted_at is NULL ORDER BY CASE WHEN z.id = -1 THEN 0 ELSE 1 END ASC, LOWER(name)";
        // The default site draws on muster_sites_monitored_zones, and its join also matches the
        // zone with id -1 for every row, so DISTINCT keeps one copy of it. Other sites draw on
        // muster_sites_muster_to_zones without that extra zone. In both cases id -1 sorts first,
        // then zones by lower-cased name, with trailing digits and parentheses trimmed.
        String selectQuery = (isDefaultSite ? "SELECT DISTINCT z.id, RTRIM(z.name,')1234567890(') as name FROM muster_sites_monitored_zones m JOIN zones z on m.zone_id = z.id OR z.id = -1 WHERE " + clause :
                "SELECT z.id, RTRIM(z.name,')1234567890(') as name FROM muster_sites_muster_to_zones m JOIN zones z on m.zone_id = z.id WHERE " + clause);

        Cursor resultSet = getCoreDB().GetDataRowsBySQL(selectQuery);
        LinkedHashMap<Integer, String> zones = new LinkedHashMap<Integer, String>();
        try {
            while (resultSet.moveToNext()) {
                int zID = resultSet.getInt(resultSet.getColumnIndex("id"));
                String zName = resultSet.getString(resultSet.getColumnIndex("name"));
                zones.put(zID, zName);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            if (resultSet != null)
                resultSet.close();
        }
        return zones;
    }

    public List<AssignedItem> getAllUserAssignedItems(int userID) {
        List<AssignedItem> assignedItemsList = new ArrayList<>();
        // Loads every non-deleted item assigned to the user, ordered by udf_id, through the coreDB
        // field, which must already be open.
        String selectQuery = "select id, user_id, udf_id, value, status from users_udfs" +
                " where user_id = " + userID + " AND deleted_at IS NULL ORDER BY udf_id";
        Cursor cursor = coreDB.rawQuery(selectQuery, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AssignedItem assignedItem = new AssignedItem();
                    assignedItem.setItemID(cursor.getInt(cursor.getColumnIndex("id")));
                    assignedItem.setItemTypeID(cursor.getInt(cursor.getColumnIndex("udf_id")));
                    assignedItem.setItemNumber(cursor.getString(cursor.getColumnIndex("value")));
                    assignedItem.setItemStatus(cursor.getString(cursor.getColumnIndex("status")));
                    // Each item's display name costs one extra query through getNameFromUDFID,
                    // which yields null for an unknown udf id and an empty string for ids of zero
                    // or below.
                    assignedItem.setItemName(getNameFromUDFID(assignedItem.getItemTypeID()));
                    assignedItemsList.add(assignedItem);
                }
            } finally {
                cursor.close();
            }
        }
        return assignedItemsList;
    }

    //get checked in items of a specific user
    public List<AssignedItem> getAllUserCheckedInItems(int userID) {
        List<AssignedItem> assignedItemsList = new ArrayList<>();
        // Same as getAllUserAssignedItems but keeps only items whose status matches LIKE
        // 'checked_in%'. The underscore in that pattern is itself a LIKE wildcard that matches any
        // single character.
        String selectQuery = "select id, user_id, udf_id, value, status from users_udfs" +
                " where user_id = " + userID + " AND status LIKE 'checked_in%' AND deleted_at IS NULL ORDER BY udf_id";
        Cursor cursor = coreDB.rawQuery(selectQuery, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AssignedItem assignedItem = new AssignedItem();
                    assignedItem.setItemID(cursor.getInt(cursor.getColumnIndex("id")));
                    assignedItem.setItemTypeID(cursor.getInt(cursor.getColumnIndex("udf_id")));
                    assignedItem.setItemNumber(cursor.getString(cursor.getColumnIndex("value")));
                    assignedItem.setItemStatus(cursor.getString(cursor.getColumnIndex("status")));
                    assignedItem.setItemName(getNameFromUDFID(assignedItem.getItemTypeID()));
                    assignedItemsList.add(assignedItem);
                }
            } finally {
                cursor.close();
            }
        }
        return assignedItemsList;
    }

    //search for udfvalue in udfs assigned to a specific user
    public AssignedItem getUserAssociatedItem(int userID, String udfValue) {
        // Matches the value exactly, quoted with sqlEscapeString; the value <> '' test means blank
        // stored values never match.
        String where = "SELECT * from users_udfs where user_id =" + userID +
                " AND value = " + DatabaseUtils.sqlEscapeString(udfValue) + " AND value <> ''" + " AND deleted_at IS NULL";

        try (Cursor cur = DatabaseSingleton.get().getCoreDB().rawQuery(where, null)) {
            AssignedItem assignedItem = new AssignedItem();

            // A null cursor is allowed here because try-with-resources skips closing a null
            // resource. When nothing matches, the returned item has id -1 and carries the searched
            // value as its number, so callers test the id rather than null.
            if (cur == null || cur.getCount() == 0) {
                assignedItem.setItemID(-1);
                assignedItem.setItemNumber(udfValue);
                return assignedItem;
            }

            cur.moveToNext();

            assignedItem.setItemID(cur.getInt(cur.getColumnIndex("id")));
            assignedItem.setItemTypeID(cur.getInt(cur.getColumnIndex("udf_id")));
            assignedItem.setItemNumber(cur.getString(cur.getColumnIndex("value")));
            assignedItem.setItemStatus(cur.getString(cur.getColumnIndex("status")));
            assignedItem.setItemName(getNameFromUDFID(assignedItem.getItemTypeID()));

            return assignedItem;
        }
    }

    //get UDF name from id
    public String getNameFromUDFID(int id) {
        String result = "";
        // There are three outcomes: ids of zero or below return an empty string without a query,
        // an id with no udfs row returns null, and otherwise the result is the name from the first
        // row.
        if (id <= 0) return result;
        String query = "SELECT name FROM udfs where id = " + id;
        try (Cursor resultSet = get().getCoreDB().rawQuery(query, null)) {

            if (resultSet == null || resultSet.getCount() == 0) return null;

            resultSet.moveToNext();
            result = resultSet.getString(resultSet.getColumnIndex("name"));
        }
        return result;
    }

    public boolean updateUDFStatusLocally(int id, String status) {
        String udfUpdate = "UPDATE users_udfs" +
                " set status = " + DatabaseUtils.sqlEscapeString(status) + ", " +
                "created_locally = 1 where id = " + id;

        // Sets the new status, quoted by sqlEscapeString, and flags the row with created_locally =
        // 1. The method returns true only when ExecuteNonQuery returns 0.
        int result = DatabaseSingleton.get().getCoreDB().ExecuteNonQuery(udfUpdate);

        if (result == 0)
            return true;
        else
            return false;

    }


    public boolean isUserHandHeldAdmin(int userID) {
        int isAdmin=-1;
        // Joins the user's role to read is_admin. Only the value 1 counts as admin, so a missing
        // or soft-deleted user or a read error gives false.
        String query = "SELECT is_admin from roles" +
                " LEFT JOIN users on users.role_id = roles.id" +
                " WHERE users.id = " + userID + " AND users.deleted_at is NULL";
        Cursor resultSet = getCoreDB().GetDataRowsBySQL(query);
        try {
            if (resultSet.getCount() > 0) {
                resultSet.moveToFirst();
                isAdmin = resultSet.getInt(resultSet.getColumnIndex("is_admin"));
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            resultSet.close();
        }

        return  isAdmin == 1;
    }

    public Cursor findVehicleDetailsFromVehicleId(int vehicleId) {
        // The vehicle type is joined with its deleted_at test inside the ON clause, so a vehicle
        // whose type is deleted or missing still comes back, with a NULL vehicle_type_name,
        // instead of being dropped. Deleted vehicles are excluded, and the cursor is returned open
        // for the caller to close.
        String query = "SELECT vehicles.license_plate AS vehicle_license_plate, " +
                "vehicles.name AS vehicle_name, vehicles.invalid AS vehicle_status, " +
                "vehicles.company_name AS company_name, vehicle_types.name AS vehicle_type_name " +
                "FROM vehicles " +
                "LEFT JOIN vehicle_types ON vehicles.vehicle_type_id = vehicle_types.id AND vehicle_types.deleted_at IS NULL " +
                "WHERE (vehicles.deleted_at IS NULL) AND vehicles.id = " + vehicleId;

        return get().getCoreDB().GetDataRowsBySQL(query);
    }

    public void setVehicleDetails(Cursor curVisitor, UserActivityObject activityObject) throws Exception {
        // Copies seven vehicle fields from the cursor's current row into the activity object, so
        // the caller must position the cursor on a row whose result includes every named column.
        // Nothing here catches a failure, so any exception from reading reaches the caller.
        activityObject.setVehicleDetails(
               curVisitor.getInt(curVisitor.getColumnIndex("vehicle_id")),
                curVisitor.getInt(curVisitor.getColumnIndex("vehicle_type_id")),
                curVisitor.getString(curVisitor.getColumnIndex("vehicle_license_plate")),
                curVisitor.getString(curVisitor.getColumnIndex("vehicle_id_number")),
                curVisitor.getString(curVisitor.getColumnIndex("vehicle_name")),
                curVisitor.getString(curVisitor.getColumnIndex("vehicle_type_name")),
                curVisitor.getString(curVisitor.getColumnIndex("company_name")));
    }
}
