/*
 * Gives the app one shared entry point to its encrypted SQLCipher database and a set of query
 * helpers for readers, doors, zones, events, muster counts, fingerprint and iris templates, and
 * items assigned to users. The wrapped CoreDatabase is opened lazily: most helpers go through
 * getCoreDB(), which calls initDB() when the connection is still null, while others read the
 * coreDB field directly and so need an earlier getCoreDB() or initDB() call. closeConnection()
 * closes the database and drops the shared instance, so the next get() starts over with no
 * connection. A separate log database is opened, written to and closed again within each
 * updateQueueDataToXPE_LOG_DB call. Helpers either hand open cursors to the caller or turn rows
 * into maps, lists and scalars, closing cursors themselves and mostly turning exceptions into
 * crash-file entries and default return values.
 */
package com.melbevio.xpressentry.singletons;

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

import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.checkout.AssignedItem;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.classes.fingerprint.FmdAndUserId;
import com.melbevio.xpressentry.classes.fingerprint.UserPrint;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.XPEDatabaseHelper;
import com.melbevio.xpressentry.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds one CoreDatabase per instance; the static instance field makes that the one shared
 * connection until closeConnection() clears it.
 */
public class DatabaseSingleton {

    private static final String TAG = "DatabaseSingleton";
    /**
     * Lazily created shared instance; set back to null by closeConnection() so the next get()
     * builds a new one with no open database.
     */
    private static DatabaseSingleton instance;
    /**
     * Wrapper around the open writable database; stays null until initDB() succeeds with either
     * key.
     */
    private CoreDatabase coreDB;
    /**
     * Handle to the separate log database; it is non-null only while updateQueueDataToXPE_LOG_DB
     * runs, because that method closes and clears it each time.
     */
    private static SQLiteDatabase dbLog = null;

    /**
     * Only touches the application object; no database is opened here, which is left to initDB()
     * or getCoreDB().
     */
    public DatabaseSingleton() {
        XPressEntry.getInstance();
    }

    /**
     * Checks without the lock first, so the synchronized getSync() path is only taken while no
     * instance exists yet.
     */
    public static DatabaseSingleton get() {
        if (instance == null)
            instance = getSync();

        return instance;
    }

    /**
     * Re-checks under the class lock so that two threads racing through get() on first use end up
     * with the same instance.
     */
    private static synchronized DatabaseSingleton getSync() {
        if (instance == null) {
            instance = new DatabaseSingleton();
        }
        return instance;
    }

    /**
     * Only tests whether the file exists; nothing is opened. The file name comes from the "dbName"
     * preference, falling back to "xpe.db" when that preference is unset.
     */
    public static boolean checkDBExists(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File dbFile = context.getDatabasePath(prefs.getString("dbName", "xpe.db"));

        return dbFile.exists();
    }

    /**
     * Opens the database with the current key the first time and wraps it in a CoreDatabase. If
     * anything throws, the error goes to the crash file and the deprecated key is tried instead.
     * If the deprecated key is also empty, coreDB stays null and callers of getCoreDB() get null
     * back. Exceptions thrown by the fallback path are not caught here. Every successful pass
     * through the try block, including calls where coreDB already existed, turns SQLCipher memory
     * security off again.
     */
    public void initDB() {
        try {
            // Guards against reopening: the helper, the key lookup and the wrapper are only built
            // while no connection exists.
            if (coreDB == null) {
                //USE BACKWARDS COMPATIBLE KEY.
                String decrptedPassword = Utils.getDecryptKey(XPressEntry.getInstance());
                XPEDatabaseHelper helper = XPEDatabaseHelper.getInstance(XPressEntry.getInstance(), decrptedPassword);
                SQLiteDatabase db = helper.getWritableDatabase(decrptedPassword);
                coreDB = new CoreDatabase(db, XPressEntry.getInstance());
            }

            //WORK AROUND FOR SQLCIPHER MEMORY SECURITY
            cipherMemorySecurity(false);
        } catch (Exception ex) {
            // Writes the failure from the current-key attempt to the crash file before the
            // fallback runs, so the first error is recorded even if the fallback succeeds.
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            //AttemPT USE DEPRECATED KEY
            String deprecatedKey = Utils.getDeprecatedDecryptKey(XPressEntry.getInstance());
            // An empty deprecated key means there is nothing to fall back to, and coreDB is left
            // as it was.
            if (!deprecatedKey.equals("")) {
                XPEDatabaseHelper helper = XPEDatabaseHelper.getInstance(XPressEntry.getInstance(), deprecatedKey);
                SQLiteDatabase db = helper.getWritableDatabase(deprecatedKey);
                coreDB = new CoreDatabase(db, XPressEntry.getInstance());
            }
        }
    }

    /**
     * Inserts one row into activity_queue of the separate log database, pairing column names and
     * values by index; strValueName must be at least as long as strColName. Example: columns
     * {"user_id","door_id"} with values {"5","12"} insert a row with user_id 5 and door_id 12.
     * Errors during the insert are logged and swallowed. The handle is closed and cleared in
     * finally, so every call reopens the file.
     */
    public void updateQueueDataToXPE_LOG_DB(String[] strColName, String[] strValueName, Activity activity) {
        if (dbLog == null) {
            // Opens or creates the log file with the same key the main database uses; this open
            // sits outside the try, so a failure here reaches the caller.
            dbLog = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("xpressentry_log.db"),
                    Utils.getDecryptKey(activity), null);
        }
        try {
            ContentValues insertValue = new ContentValues();
            for (int i = 0; i < strColName.length; i++) {
                insertValue.put(strColName[i], strValueName[i]);
            }
            dbLog.insert("activity_queue", null, insertValue);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        } finally {
            // Closing and nulling here keeps the static handle from outliving the call, which is
            // why the null check above reopens the file every time.
            if (dbLog != null) {
                dbLog.close();
                dbLog = null;
            }
        }
    }

    /**
     * Opens the connection on demand through initDB(). It can still return null when both keys
     * fail to open the database.
     */
    public CoreDatabase getCoreDB() {
        if (coreDB == null) {
            this.initDB();
        }

        return coreDB;
    }

    /**
     * Closes the current connection and clears the shared instance; a later get() returns a fresh
     * object whose first query reopens the database.
     */
    public void closeConnection() {
        if (this.coreDB != null) {
            this.coreDB.closeDB();
        }
        instance = null;
    }

    /**
     * Hands back an open cursor that the caller must close. The serial is bound as a parameter;
     * String.valueOf turns a null serial into the text "null".
     */
    public Cursor getReader(String readerSN) {

        String sql = "SELECT * FROM readers WHERE guid = ?";

        return getCoreDB().rawQuery(sql, new String[]{String.valueOf(readerSN)});
    }

    /**
     * The id is concatenated into the SQL, so a null Integer produces "id= null", which matches no
     * row. The caller owns and closes the returned cursor.
     */
    public Cursor getReaderFromID(Integer readerId) {

        String sql = "SELECT * FROM readers WHERE id= " + readerId;

        return getCoreDB().GetDataRowsBySQL(sql);
    }

    /**
     * Reads id_scan_license from the first matching reader row. It returns "" when there is no
     * row, when the cursor is null, or when any Exception is raised along the way.
     */
    public String getIDScanLicenseFromID(Integer iReaderId) {
        String strLicenseKey = "";
        try {
            Cursor cursor = getReaderFromID(iReaderId);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();
                        strLicenseKey = cursor.getString(cursor.getColumnIndex("id_scan_license"));
                    }
                } catch (Throwable throwable) {
                    // Closes the cursor before rethrowing and attaches any close failure as
                    // suppressed, which has the same effect as try-with-resources; the same
                    // pattern recurs in the other helpers.
                    try {
                        cursor.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                    throw throwable;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return strLicenseKey;
        } catch (Exception exception) {
            return strLicenseKey;
        }
    }

    /**
     * Joins each reader to its profile by profile_id. The aliases reader_name and rp_name keep the
     * two name columns apart in the SELECT * result. Filtering on r.guid drops profiles that have
     * no matching reader. The caller closes the cursor.
     */
    public Cursor getReaderProfile(String readerSN) {

        String sql = "SELECT *, r.name As reader_name, rp.name As rp_name, r.profile_id FROM reader_profiles As rp " +
                "LEFT JOIN readers As r On rp.id = r.profile_id " +
                "WHERE r.guid = ?";

        return getCoreDB().rawQuery(sql, new String[]{String.valueOf(readerSN)});
    }

    /**
     * Returns the first row's profile_id, or -1 when the reader id has no row or the cursor is
     * null. A NULL profile_id is read through getInt, which SQLite cursors report as 0.
     */
    public int getReaderProfileID(int iReaderID) {
        int profileId = -1;

        String sql = "SELECT profile_id FROM readers WHERE id=" + String.valueOf(iReaderID);

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sql);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    profileId = cursor.getInt(0);
                }
            } catch (Throwable throwable) {
                try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return profileId;
    }

    /**
     * Same lookup as getReaderProfileID but for door_id, with -1 when there is no matching row.
     */
    public int getReaderDoorID(int iReaderID) {
        int doorId = -1;

        String sql = "SELECT door_id FROM readers WHERE id=" + String.valueOf(iReaderID);

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sql);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    doorId = cursor.getInt(0);
                }
            } catch (Throwable throwable) {
                try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return doorId;
    }

    /**
     * Counts rows of activity_queue in the main database, not in the separate log file written by
     * updateQueueDataToXPE_LOG_DB.
     */
    public int getQueueCounter() {
        String query = "SELECT COUNT(*) FROM activity_queue";

        return getCoreDB().ExecuteScalarQuery(query);
    }

    /**
     * Reads the coreDB field directly, so the connection must already be open. Any Exception,
     * including one from a null connection, leaves the result false.
     */
    public boolean doesBadgeNoExist(String strBadgeNo) {
        String strQuery = "SELECT id FROM badges WHERE badge_no=?";
        boolean exists = false;
        try {
            Cursor cursor = coreDB.rawQuery(strQuery, new String[]{String.valueOf(strBadgeNo)});
            if (cursor != null) {
                try {
                    int cnt = cursor.getCount();
                    if (cnt > 0) {
                        exists = true;
                    }
                } catch (Throwable throwable) {
                    try {
                        cursor.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                    throw throwable;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {

        }
        return exists;
    }

    /**
     * Returns the name of a door that is not soft-deleted, or "" when there is no such row; read
     * errors are logged to the crash file.
     */
    public String getDoorName(int iDoorID) {
        String DoorName = "";
        String SQL = "SELECT name FROM doors WHERE id = " + iDoorID + " AND deleted_at is NULL";
        Cursor cursor = getCoreDB().GetDataRowsBySQL(SQL);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                DoorName = cursor.getString(cursor.getColumnIndex("name"));
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            cursor.close();
        }

        return DoorName;
    }

    /**
     * Each filter is added only when its argument is non-null, and each ends in " AND " so that
     * the final deleted_at clause closes the chain. Example: (true, null, false) gives "WHERE
     * zone_outside = 1 AND is_hazard_area = 0 AND deleted_at is NULL ORDER BY LOWER(name)". RTRIM
     * strips trailing digits and parentheses from names, so "Yard (12)" becomes "Yard " with its
     * space kept. The LinkedHashMap keeps the SQL order.
     */
    public LinkedHashMap<Integer, String> getAllZonesHash(Boolean zone_outside, Boolean zone_muster_point, Boolean zone_hazard_area) {
        String sqlQuery = "SELECT id, RTRIM(zones.name,')1234567890(') as name FROM zones ";

        String sqlCondition = "WHERE ";
        if (zone_outside != null) {
            sqlCondition += "zone_outside = " + (zone_outside ? 1 : 0) + " AND ";
        }
        if (zone_muster_point != null) {
            if (zone_muster_point) { //MUSTER POINTS EXCLUDE ZONE -1
                sqlCondition += "is_muster_point = 1 AND id <> -1 AND ";
            } else {
                sqlCondition += "is_muster_point = 0 AND ";
            }
        }
        if (zone_hazard_area != null) {
            if (zone_hazard_area) {
                sqlCondition += "is_hazard_area = 1 AND ";
            } else {
                sqlCondition += "is_hazard_area = 0 AND ";
            }
        }

        sqlCondition += "deleted_at is NULL ORDER BY LOWER(name)";

        sqlQuery += sqlCondition;

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sqlQuery);

        LinkedHashMap<Integer, String> data = new LinkedHashMap<Integer, String>();

        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String strzoneName = cursor.getString(cursor.getColumnIndex("name"));
                data.put(id, strzoneName);
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Returns zones that are muster points or hazard areas. The CASE in ORDER BY puts zone -1
     * first and the rest follow by lower-cased name; names are trimmed as in getAllZonesHash.
     */
    public LinkedHashMap<Integer, String> getMusterFromZones() {
        String sqlQuery = "SELECT id, RTRIM(zones.name,')1234567890(') as name FROM zones ";

        String sqlCondition = "WHERE (is_muster_point = 1 OR is_hazard_area = 1) ";

        sqlCondition += "AND deleted_at is NULL ";
        sqlCondition += "ORDER BY CASE WHEN id = -1 THEN 0 ELSE 1 END ASC, ";
        sqlCondition += "LOWER(name)";
        sqlQuery += sqlCondition;

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sqlQuery);

        LinkedHashMap<Integer, String> data = new LinkedHashMap<Integer, String>();

        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String strzoneName = cursor.getString(cursor.getColumnIndex("name"));
                data.put(id, strzoneName);
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Returns null for a null or empty list, not an empty list. The ids are joined with commas, so
     * [3, 7] gives "ID IN (3,7) AND is_hazard_area", where the bare column tests for a nonzero
     * value. The loop applies the same nonzero check to each row before keeping its id.
     */
    public ArrayList<Integer> getHazardZonesOnly(ArrayList<Integer> zonesIDList) {
        if (zonesIDList == null || zonesIDList.size() == 0) {
            return null;
        }

        String sqlQuery = "Select id, is_hazard_area from zones where ID IN (";
        //CREATE ARRAY OF KEYS
        sqlQuery += TextUtils.join(",", zonesIDList);
        sqlQuery += ") AND is_hazard_area";

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sqlQuery);

        ArrayList<Integer> hazards = new ArrayList<Integer>();

        try {
            while (cursor.moveToNext()) {
                //CREATE ARRAY OF JUST HAZARD ZONES.
                if (cursor.getInt(cursor.getColumnIndex("is_hazard_area")) != 0) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    hazards.add(id);
                }
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hazards;
    }

    /**
     * Builds the same kind of filtered zone query as getAllZonesHash, but names are not trimmed,
     * zone -1 is not excluded, and the muster test uses > 0 / < 1, so any positive flag counts as
     * a muster point. A SparseArray iterates in ascending key order, so the name ordering from SQL
     * is not kept.
     */
    public SparseArray<String> getAllZones(Boolean zone_outside, Boolean zone_muster_point, Boolean zone_hazard_area) {
        String sqlQuery = "SELECT id, name FROM zones ";

        String sqlCondition = "WHERE ";
        if (zone_outside != null) {
            sqlCondition += "zone_outside = " + (zone_outside ? 1 : 0) + " AND ";
        }
        if (zone_muster_point != null) {
            if (zone_muster_point) {
                sqlCondition += "is_muster_point > 0 AND ";
            } else {
                sqlCondition += "is_muster_point < 1 AND ";
            }
        }
        if (zone_hazard_area != null) {
            sqlCondition += "is_hazard_area = " + (zone_hazard_area ? 1 : 0) + " AND ";
        }

        sqlCondition += "deleted_at is NULL ORDER BY LOWER(name)";

        sqlQuery += sqlCondition;

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sqlQuery);

        SparseArray<String> data = new SparseArray<String>();

        try {
            while (cursor.moveToNext()) {
                data.put(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("name")));
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * moveToFirst on an empty result leaves the cursor after the last row, so the loop body never
     * runs and an empty map comes back.
     */
    public LinkedHashMap<Integer, String> getAllDoors() {
        String SQL = "SELECT id, name FROM doors WHERE deleted_at is NULL ORDER BY LOWER(name)";
        Cursor cursor = getCoreDB().GetDataRowsBySQL(SQL);

        LinkedHashMap<Integer, String> data = new LinkedHashMap<Integer, String>();

        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Integer id = cursor.getInt(cursor.getColumnIndex("id"));
                String strdoorName = cursor.getString(cursor.getColumnIndex("name"));
                data.put(id, strdoorName);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cursor.close();
        }

        return data;
    }

    /**
     * Builds an OR chain from the given ids, e.g. {"3","8"} first gives "id=3 OR id=8 OR ", and
     * the trailing four characters are then cut. The array must hold at least one id; with none,
     * the delete start index is -4 and StringBuilder throws.
     */
    public LinkedHashMap<Integer, String> getSelectedDoors(String[] selectedDoors) {
        StringBuilder sb = new StringBuilder();
        for (String s : selectedDoors) {
            sb.append("id=" + s + " OR ");
        }
        // Removes the final " OR " (four characters) left by the loop.
        sb.delete(sb.length() - 4, sb.length());

        String SQL = "SELECT id, name FROM doors WHERE deleted_at is NULL AND " + sb.toString() + " ORDER BY LOWER(name)";
        Cursor cursor = getCoreDB().GetDataRowsBySQL(SQL);

        LinkedHashMap<Integer, String> data = new LinkedHashMap<Integer, String>();

        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Integer id = cursor.getInt(cursor.getColumnIndex("id"));
                String strdoorName = cursor.getString(cursor.getColumnIndex("name"));
                data.put(id, strdoorName);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cursor.close();
        }

        return data;
    }

    /**
     * Any nonzero single_scan_enabled counts as true. A missing event or a read error gives false.
     */
    public boolean getEventIsSingleScan(int iEventID) {
        boolean isSingleScan = false;

        String SQL = "SELECT id, single_scan_enabled FROM events where id = " + iEventID;
        Cursor cursor = getCoreDB().GetDataRowsBySQL(SQL);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int enabled = cursor.getInt(cursor.getColumnIndex("single_scan_enabled"));
                if (enabled == 0) {
                    isSingleScan = false;
                } else {
                    isSingleScan = true;
                }
            }
        } catch (Exception ex) {
            isSingleScan = false;
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isSingleScan;
    }

    /**
     * Orders the user's rows for this event newest first and reads only the top one; it returns ""
     * when there is none or on error.
     */
    public String getEventLastTimestamp(int user_id, int event_id) {
        String strTimestamp = "";

        String sql = "SELECT timestamp from event_activities where user_id=" + user_id + " AND event_id=" + event_id + " ORDER BY timestamp DESC";
        Cursor cursor = getCoreDB().GetDataRowsBySQL(sql);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the latest matching row is used. It is converted from UTC to local time and
                // formatted on a 12-hour clock with an AM/PM marker.
                strTimestamp = Utils.dateUTCToLocal(cursor.getString(cursor.getColumnIndex("timestamp")), "MM/dd/yyyy hh:mm:ss a");
            } else {
                Log.d("getEventLastTimestamp", "No Timestamp to return from query: " + sql);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getEventLastTimestamp", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return strTimestamp;
    }

    /**
     * The table name is concatenated as an identifier, so it must be a real table name. The result
     * is 0 if the query throws and -1 if the cursor comes back with no rows.
     */
    public int getTableCount(String tableName) {
        int iRecordCount = 0;

        String sql = "SELECT count(*) FROM " + tableName;
        Cursor cursor = getCoreDB().GetDataRowsBySQL(sql);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                iRecordCount = cursor.getInt(0);
            } else {
                iRecordCount = -1;
                Log.d("getTableCount", "No records returned from query: " + sql);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getTableCount", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return iRecordCount;
    }

    /**
     * Returns the zone name with trailing digits and parentheses trimmed, or "" when the zone is
     * missing or soft-deleted.
     */
    public String getZoneName(int zone_id) {
        String strZoneName = "";

        String sql = "SELECT RTRIM(name,')1234567890(') as name from zones WHERE id = " + zone_id + " AND deleted_at is null";
        Cursor cursor = getCoreDB().GetDataRowsBySQL(sql);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                strZoneName = cursor.getString(cursor.getColumnIndex("name"));
            } else {
                Log.d("getZoneName", "No records returned from query: " + sql);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getZoneName", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return strZoneName;
    }

    /**
     * Any nonzero zone_outside gives true. A missing, deleted or unreadable zone gives false.
     */
    public Boolean getZoneOutside(int zone_id) {
        Boolean isZoneOutside = false;

        String sql = "SELECT zone_outside from zones WHERE id = " + zone_id + " AND deleted_at is null";
        Cursor cursor = getCoreDB().GetDataRowsBySQL(sql);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int zoneOutside = cursor.getInt(cursor.getColumnIndex("zone_outside"));
                isZoneOutside = (zoneOutside == 0) ? false : true;
            } else {
                Log.d("getZoneName", "No records returned from query: " + sql);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getZoneName", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isZoneOutside;
    }

    /**
     * Returns the open cursor, positioned before its first row, only when it has rows; otherwise
     * it closes the cursor and returns null. The caller must close a non-null result.
     */
    public Cursor findUserZoneIDCursor(int user_id) {
        String sql = "SELECT * FROM users_last_zone WHERE user_id = " + user_id;
        Cursor cursor = getCoreDB().GetDataRowsBySQL(sql);

        if (cursor != null && cursor.getCount() > 0)
            return cursor;

        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Returns the zone_id from the user's users_last_zone row, or XPressEntry.INVALID_ID when the
     * cursor is null, empty or throws.
     */
    public int findUserZoneID(int user_id) {
        String sql = "SELECT * FROM users_last_zone WHERE user_id = " + user_id;
        int id = XPressEntry.INVALID_ID;

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sql);

        if (cursor == null) {
            return id;
        }

        try {
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                id = cursor.getInt(cursor.getColumnIndex("zone_id"));
            } else {
                Log.d("findUserZoneID", "Returned 0 rows from query: " + sql);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            id = XPressEntry.INVALID_ID;
            Log.e("findUserZoneID", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return id;
    }

    /**
     * Returns current_zone_timestamp from the user's users_last_zone row, or "" when there is
     * none. A NULL column comes back as null rather than "".
     */
    public String findLastActivityTime(int user_id) {
        String sql = "SELECT * FROM users_last_zone WHERE user_id = " + user_id;
        String current_zone_timestamp = "";

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sql);

        if (cursor == null) {
            return current_zone_timestamp;
        }

        try {
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                current_zone_timestamp = cursor.getString(cursor.getColumnIndex("current_zone_timestamp"));
            } else {
                Log.d("findLastActivityTime", "Returned 0 rows from query: " + sql);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("findLastActivityTime", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return current_zone_timestamp;
    }

    /**
     * Joins first and last name with one space. SQLite's || gives NULL when either part is NULL,
     * so such a user yields null instead of "".
     */
    public String findHostName(int user_id) {
        String sql = "SELECT users.id as user_id, first_name || ' ' || last_name as name from users ";
        sql += " WHERE users.id = " + user_id;

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sql);

        String hostName = "";

        if (cursor == null) {
            return hostName;
        }

        try {
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {
                hostName = cursor.getString(cursor.getColumnIndex("name"));
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hostName;
    }

    /**
     * Moves the user to zone_id and keeps zone_occupancy in step. The user's row is updated, or
     * inserted with created_locally = 1 when the update changed nothing. The old zone is then
     * decremented and the new one incremented, each only when its id is above 0, so zone -1 is
     * never counted. Example: moving from zone 4 to zone 9 lowers zone 4 by 1 and raises zone 9 by
     * 1; staying in zone 4 runs both updates and the net change is zero. Failures are logged, not
     * thrown.
     */
    public void UpdateUsersLastZone(int user_id, int zone_id) {
        try {
            // Read before the update so that the previous zone is still known when its occupancy
            // is lowered below.
            int existingZoneID = getCoreDB().ExecuteScalarQuery("SELECT zone_id FROM users_last_zone where user_id=" + user_id);
            int affectedRows = 0;

            affectedRows = getCoreDB().ExecuteNonQuery("update users_last_zone set current_zone_timestamp = datetime('now'),zone_id=" + zone_id + " WHERE user_id=" + user_id);

            // The insert runs only when both the reported row count and SQLite's changes() show
            // that no existing row was touched.
            if (affectedRows == 0 && getCoreDB().ExecuteScalarQuery("SELECT changes()") == 0) {
                affectedRows = getCoreDB().ExecuteNonQuery("insert into users_last_zone (user_id,zone_id,current_zone_timestamp,created_locally) VALUES(" + user_id + "," + zone_id + ",datetime('now'),1)");
            } else if (affectedRows < 0) {
                Log.d("XPressEntry", "UpdateUsersLastZone: error updating users_last_zone ");
            }

            if (existingZoneID > 0) {
                affectedRows = getCoreDB().ExecuteNonQuery("update zones set zone_occupancy=zone_occupancy - 1 WHERE id=" + existingZoneID);
            }
            if (zone_id > 0) {
                affectedRows = getCoreDB().ExecuteNonQuery("update zones set zone_occupancy=zone_occupancy + 1 WHERE id=" + zone_id);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("XPressEntry", "UpdateUsersLastZone: ", ex);
        }
    }

    /**
     * Empties muster_activities and activity_queue in the main database, leaving other tables
     * unchanged.
     */
    public void clearMuster() {
        getCoreDB().ExecuteNonQuery("delete from muster_activities");
        getCoreDB().ExecuteNonQuery("delete from activity_queue");
    }

    /**
     * Counts users whose last zone exists, is not -1, is a hazard area and who have no row in
     * muster_activities. sqlZoneCondition goes between "AND " and the NOT clause, so it must be
     * empty or end with "AND ", e.g. "zones.id = 5 AND ".
     */
    public int getMissingCount(String sqlZoneCondition) {
        int missingCount = 0;

        String sqlQuery = "SELECT COUNT(user_id) from users_last_zone";
        sqlQuery += " INNER JOIN users  on users.id = users_last_zone.user_id";
        sqlQuery += " LEFT join zones on users_last_zone.zone_id = zones.id";
        sqlQuery += " WHERE zones.id IS NOT NULL AND users_last_zone.zone_id <> -1 AND zones.is_hazard_area <> 0 AND " + sqlZoneCondition;
        sqlQuery += "(NOT (users.id IN(SELECT muster_activities.user_id FROM muster_activities)))";

        missingCount = getCoreDB().ExecuteScalarQuery(sqlQuery);

        return missingCount;
    }

    /**
     * Adds distinct real users (user_id > 0) to distinct guest badge numbers (user_id -1) among
     * visible muster rows. Example: rows for users 3, 3 and 8 plus guest badges A and B give 2 + 2
     * = 4. sqlZoneCondition sits between "AND " and "ORDER BY", so it must be a complete predicate
     * ending in a space, e.g. "zone_id = 5 ".
     */
    public int getScannedCount(String sqlZoneCondition) {
        int realScannedCount = 0;
        int guestScannedCount = 0;

        String sqlCountRealQuery = "SELECT COUNT(DISTINCT m_log.user_id) FROM muster_activities m_log ";
        sqlCountRealQuery += "LEFT JOIN users on users.id = m_log.user_id ";
        sqlCountRealQuery += "WHERE visible=1 AND m_log.user_id > 0 AND " + sqlZoneCondition;
        sqlCountRealQuery += "ORDER BY timestamp DESC";

        String sqlCountGuestQuery = "SELECT COUNT(DISTINCT m_log.badge_no) FROM muster_activities m_log ";
        sqlCountGuestQuery += "LEFT JOIN users on users.id = m_log.user_id ";
        sqlCountGuestQuery += "WHERE visible=1 AND m_log.user_id = -1 AND " + sqlZoneCondition;
        sqlCountGuestQuery += "ORDER BY timestamp DESC";

        realScannedCount = getCoreDB().ExecuteScalarQuery(sqlCountRealQuery);
        guestScannedCount = getCoreDB().ExecuteScalarQuery(sqlCountGuestQuery);

        return realScannedCount + guestScannedCount;
    }

    /**
     * Picks the zone the activity entered: zone_1_id when enter_exit is 0, zone_2_id otherwise. A
     * missing door or zone, or an empty zone name, gives 'Unknown'; other names are trimmed. It
     * returns "" when the activity id has no row.
     */
    public String getActivityLastZone(int activity_id) {
        String zone_name = "";

        String sqlQuery = "select CASE WHEN enter_exit = 0 THEN doors.zone_1_id ELSE doors.zone_2_id END As zone_entering, ";
        sqlQuery += "CASE WHEN zones.name IS NULL THEN 'Unknown' ";
        sqlQuery += "WHEN zones.name = '' THEN 'Unknown' ";
        sqlQuery += "ELSE RTRIM(zones.name,')1234567890(') END as zone_name FROM activity_log ";
        sqlQuery += "LEFT JOIN doors ON activity_log.door_id = doors.id ";
        sqlQuery += "LEFT JOIN Zones ON zones.id = zone_entering ";
        sqlQuery += "WHERE activity_log.id = " + activity_id;

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sqlQuery);

        if (cursor == null) {
            return zone_name;
        }

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                zone_name = cursor.getString(cursor.getColumnIndex("zone_name"));
            } else {
                Log.d("getActivityLastZone", "No results returned from query: " + sqlQuery);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            Log.e("getActivityLastZone", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return zone_name;
    }

    /**
     * Counts every template row for the user, including the iris rows of template_type '7' that
     * getUserIrisCount counts on their own.
     */
    public int getUserFingerprintCount(int user_id) {
        int fpCount = 0;

        String sqlQuery = "SELECT COUNT(*) FROM fingerprints where user_id=" + String.valueOf(user_id);
        fpCount = getCoreDB().ExecuteScalarQuery(sqlQuery);

        return fpCount;
    }

    public int getUserIrisCount(int user_id) {
        int irisCount = 0;

        String sqlQuery = "SELECT COUNT(*) FROM fingerprints where template_type = '7' AND user_id=" + String.valueOf(user_id);
        irisCount = getCoreDB().ExecuteScalarQuery(sqlQuery);

        return irisCount;
    }

    /**
     * Loads iris templates (template_type '7') for one finger slot, restricted to user_id only
     * when it is above 0; otherwise all users are included. Ids are passed to UserPrint as
     * strings.
     */
    public ArrayList<UserPrint> getIrisTemplates(int user_id, int finger) {
        ArrayList<UserPrint> userPrintList = new ArrayList<>();

        String sqlQuery = "SELECT  * FROM fingerprints where template_type = '7' AND finger=" + String.valueOf(finger);
        if (user_id > 0) {
            sqlQuery += " AND user_id=" + String.valueOf(user_id);
        }

        Cursor cursor = getCoreDB().rawQuery(sqlQuery, null);

        if (cursor.moveToFirst()) {
            do {
                int finger_id = cursor.getInt(cursor.getColumnIndex("id"));
                int user_id_irirs = cursor.getInt(cursor.getColumnIndex("user_id"));
                String finger_template = cursor.getString(cursor.getColumnIndex("template"));
                String finger_template_type = cursor.getString(cursor.getColumnIndex("template_type"));
                String finger_raw_data = cursor.getString(cursor.getColumnIndex("raw_data"));

                UserPrint userPrint = new UserPrint(finger_id + "", user_id_irirs + "", finger_template, finger_template_type, finger_raw_data);

                userPrintList.add(userPrint);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return userPrintList;
    }

    /**
     * Counts iris templates for one user and finger slot together, unlike getUserIrisCount, which
     * counts all of the user's iris rows.
     */
    public int getIrisTemplateCount(int user_id, int finger) {
        int irisCount = 0;

        String sqlQuery = "SELECT COUNT(id) from fingerprints";
        sqlQuery += " where template_type='7' AND user_id=" + String.valueOf(user_id) + " AND finger=" + String.valueOf(finger);
        irisCount = getCoreDB().ExecuteScalarQuery(sqlQuery);

        return irisCount;
    }

    /**
     * Reads every template row of every type through the coreDB field, so the connection must
     * already be open.
     */
    public ArrayList<UserPrint> getAllFingerprint() {
        ArrayList<UserPrint> userPrintList = new ArrayList<>();

        String sqlQuery = "SELECT  * FROM fingerprints";

        Cursor cursor = coreDB.rawQuery(sqlQuery, null);

        if (cursor.moveToFirst()) {
            do {
                int finger_id = cursor.getInt(cursor.getColumnIndex("id"));
                int user_id_irirs = cursor.getInt(cursor.getColumnIndex("user_id"));
                String finger_template = cursor.getString(cursor.getColumnIndex("template"));
                String finger_template_type = cursor.getString(cursor.getColumnIndex("template_type"));
                String finger_raw_data = cursor.getString(cursor.getColumnIndex("raw_data"));

                UserPrint userPrint = new UserPrint(finger_id + "", user_id_irirs + "", finger_template, finger_template_type, finger_raw_data);

                userPrintList.add(userPrint);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return userPrintList;
    }

    /**
     * Opens its own handle through the helper with the current key instead of using coreDB. An
     * empty strUserId loads every user's templates, and a null one throws on equals. Each template
     * is Base64-decoded and imported as ANSI 378-2004.
     */
    public ArrayList<FmdAndUserId> GetFmdsForUser(Context context, String strUserId) {
        ArrayList<FmdAndUserId> result = new ArrayList<>();
        String strDBPassword = Utils.getDecryptKey(context);
        XPEDatabaseHelper helper = XPEDatabaseHelper.getInstance(context, strDBPassword);
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase(
                strDBPassword);

        String sql = "SELECT  * FROM fingerprints ";
        String[] args = null;
        if (!strUserId.equals("")) {
            sql += " where user_id=?";
            args = new String[]{strUserId};
        }
        Cursor cursor = sqLiteDatabase.rawQuery(sql, args);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String templateStr = cursor.getString(cursor.getColumnIndex("template"));
            byte[] template = Base64.decode(templateStr, 0);
            int user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
            // The pair is added even when ImportFmd fails, so entries in the result can hold a
            // null Fmd next to a valid user id.
            if (template != null) {
                Fmd fmdTemplate = null;
                try {
                    fmdTemplate = UareUGlobal.GetImporter().ImportFmd(template, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
                } catch (UareUException e) {
                    e.printStackTrace();
                }
                result.add(new FmdAndUserId(fmdTemplate, user_id));
            }
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Maps the id of the door whose badge has this number to the door's name. At most one entry is
     * added, from the first row, and ids below -1 are skipped. A badge with no door, or any error,
     * gives an empty map. Reads the coreDB field directly.
     */
    public HashMap GetDoorNameFromBadgeScanAndSetID(String strBadgeNo) {

        HashMap map = new HashMap();

        String sql = "SELECT d.id, b.badge_no, d.name FROM doors d LEFT JOIN badges b ON d.badge_id = b.id WHERE b.badge_no = ?";

        try {
            Cursor cursor = coreDB.rawQuery(sql, new String[]{String.valueOf(strBadgeNo)});
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        String strDoorName = cursor.getString(cursor.getColumnIndex("name"));
                        if (id >= -1) {
                            map.put(id, strDoorName);
                        }
                    }
                } catch (Throwable e) {
                    try {
                        cursor.close();
                    } catch (Throwable throwable) {
                        e.addSuppressed(throwable);
                    }
                    throw e;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "GetDoorNameFromBadgeScanAndSetID: ", e);
        }

        return map;
    }

    /**
     * Turns SQLCipher's cipher_memory_security setting on or off for the open connection; coreDB
     * must be non-null.
     */
    public void cipherMemorySecurity(boolean enable) {
        coreDB.ExecuteNonQuery("PRAGMA cipher_memory_security = " + (enable ? "ON" : "OFF") + ";");

    }

    /**
     * strColumns is pasted in as the select list, e.g. "id, timestamp". Rows come oldest timestamp
     * first, and the caller must close the cursor.
     */
    public Cursor getActivityQueueForUser(String strColumns, int iUserID) {
        String query = "select " + strColumns + " from activity_queue";
        query += " where user_id = " + String.valueOf(iUserID);
        query += " order by timestamp";

        Cursor cursor = coreDB.rawQuery(query, null);

        return cursor;
    }

    /**
     * Lists sites that are not soft-deleted and appends the default label to the default site's
     * name. Example: default id 2 with sites 1 "North" and 2 "South" gives {1: "North", 2: "South
     * <label>", -1: "<no site>"}. The -1 entry is added after the query even if the query failed,
     * so the map is never empty.
     */
    public LinkedHashMap<Integer, String> getAllMusterSites() {
        String sqlQuery = "SELECT id, name FROM muster_sites WHERE deleted_at is NULL";

        LinkedHashMap<Integer, String> data = new LinkedHashMap<Integer, String>();
        try (Cursor cursor = getCoreDB().GetDataRowsBySQL(sqlQuery)) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String strName = cursor.getString(cursor.getColumnIndex("name"));
                // The default-site id is read again for every row, so the label follows whatever
                // the application currently reports.
                if (id == XPressEntry.getInstance().getDefaultMusterSiteId()) {
                    strName += " " + XPressEntry.getInstance().getApplicationContext().getString(R.string.muster_site_default_label);
                }
                data.put(id, strName);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }

        //ADD NO MUSTER SITE IN LIST
        if(XPressEntry.getInstance().getDefaultMusterSiteId() == -1){
            // When no real site is the default, the -1 entry carries the default label instead.
            data.put(-1, XPressEntry.getInstance().getApplicationContext().getString(R.string.no_muster_site) + " "
            + XPressEntry.getInstance().getApplicationContext().getString(R.string.muster_site_default_label));
        }else{
            data.put(-1, XPressEntry.getInstance().getApplicationContext().getString(R.string.no_muster_site));
        }


        return data;
    }

    /**
     * Monitored lookups join each monitored-zone row to its own zone and also to zone -1, with
     * DISTINCT removing repeats, so zone -1 appears (sorted first) whenever the site has at least
     * one such row. Muster-to lookups join only the mapped zones. Names are trimmed of trailing
     * digits and parentheses.
     */
    public LinkedHashMap<Integer, String> getMusterZonesByMusterSite(int iMusterSiteID, boolean isMonitored) {
        String sqlQueryCondition = "m.muster_site_id = " + iMusterSiteID + " AND m.deleted_at is NULL ORDER BY CASE WHEN z.id = -1 THEN 0 ELSE 1 END ASC, LOWER(name)";
        String sqlQuery;
        if (isMonitored) {
            sqlQuery = "SELECT DISTINCT z.id, RTRIM(z.name,')1234567890(') as name FROM muster_sites_monitored_zones m "; //MONITORED MUSTER SHOULD GET DEFAULT OUTSIDE ZONE
            sqlQuery += "JOIN zones z on m.zone_id = z.id OR z.id = -1";
        } else { //MUSTER ZONE SHOULD NOT HAVE DEFAULT OUTSIDE ZONE
            sqlQuery = "SELECT z.id, RTRIM(z.name,')1234567890(') as name FROM muster_sites_muster_to_zones m ";
            sqlQuery += "JOIN zones z on m.zone_id = z.id";
        }
        sqlQuery += " WHERE " + sqlQueryCondition;

        Cursor cursor = getCoreDB().GetDataRowsBySQL(sqlQuery);

        LinkedHashMap<Integer, String> data = new LinkedHashMap<Integer, String>();

        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String strzoneName = cursor.getString(cursor.getColumnIndex("name"));
                data.put(id, strzoneName);
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Builds one AssignedItem per users_udfs row that is not soft-deleted, ordered by udf_id. Each
     * name comes from a separate getNameFromUDFID query. Reads the coreDB field directly.
     */
    public List<AssignedItem> getAllUserAssignedItems(int iUserID) {
        List<AssignedItem> ItemsList = new ArrayList<>();
        String strQuery = "select id, user_id, udf_id, value, status from users_udfs where user_id = " + iUserID;
        strQuery += " AND deleted_at IS NULL ORDER BY udf_id";

        Cursor cursor = coreDB.rawQuery(strQuery, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AssignedItem assignedItem = new AssignedItem();
                    assignedItem.setItemID(cursor.getInt(cursor.getColumnIndex("id")));
                    assignedItem.setItemTypeID(cursor.getInt(cursor.getColumnIndex("udf_id")));
                    assignedItem.setItemNumber(cursor.getString(cursor.getColumnIndex("value")));
                    assignedItem.setItemStatus(cursor.getString(cursor.getColumnIndex("status")));
                    assignedItem.setItemName(getNameFromUDFID(assignedItem.getItemTypeID()));
                    ItemsList.add(assignedItem);
                }
            } catch (Throwable throwable) {
                try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return ItemsList;
    }

    /**
     * Same as getAllUserAssignedItems but keeps only statuses starting with "checked_in"; SQLite's
     * LIKE ignores ASCII case in that match.
     */
    public List<AssignedItem> getAllUserCheckedInItems(int iUserID) {
        List<AssignedItem> ItemsList = new ArrayList<>();
        String strQuery = "select id, user_id, udf_id, value, status from users_udfs where user_id = " + iUserID;
        strQuery += " AND status LIKE 'checked_in%' AND deleted_at IS NULL ORDER BY udf_id";

        Cursor cursor = coreDB.rawQuery(strQuery, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AssignedItem assignedItem = new AssignedItem();
                    assignedItem.setItemID(cursor.getInt(cursor.getColumnIndex("id")));
                    assignedItem.setItemTypeID(cursor.getInt(cursor.getColumnIndex("udf_id")));
                    assignedItem.setItemNumber(cursor.getString(cursor.getColumnIndex("value")));
                    assignedItem.setItemStatus(cursor.getString(cursor.getColumnIndex("status")));
                    assignedItem.setItemName(getNameFromUDFID(assignedItem.getItemTypeID()));
                    ItemsList.add(assignedItem);
                }
            } catch (Throwable throwable) {
                try {
                    cursor.close();
                } catch (Throwable throwable2) {
                    throwable.addSuppressed(throwable2);
                }
                throw throwable;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return ItemsList;
    }

    /**
     * The value is bound as a parameter and empty values are excluded; only the first match is
     * used. When nothing matches, an item with id -1 that carries the searched value is returned,
     * so callers get an object in both cases.
     */
    public AssignedItem getUserAssociatedItem(int iUserID, String strValue) {
        AssignedItem assignedItem;

        String strQuery = "SELECT * from users_udfs where user_id =" + iUserID + " AND value = ? AND value <> '' AND deleted_at IS NULL";

        try (Cursor cursor = DatabaseSingleton.get().getCoreDB().rawQuery(strQuery, new String[]{String.valueOf(strValue)})) {
            assignedItem = new AssignedItem();
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToNext();
                assignedItem.setItemID(cursor.getInt(cursor.getColumnIndex("id")));
                assignedItem.setItemTypeID(cursor.getInt(cursor.getColumnIndex("udf_id")));
                assignedItem.setItemNumber(cursor.getString(cursor.getColumnIndex("value")));
                assignedItem.setItemStatus(cursor.getString(cursor.getColumnIndex("status")));
                assignedItem.setItemName(getNameFromUDFID(assignedItem.getItemTypeID()));
            } else {
                assignedItem.setItemID(-1);
                assignedItem.setItemNumber(strValue);
            }
        }
        return assignedItem;
    }

    /**
     * Ids of 0 or below return "", while a positive id with no udfs row returns null, so the two
     * misses can be told apart. Example: 0 gives "", and 17 with no row gives null.
     */
    public String getNameFromUDFID(int iUdfID) {
        if (iUdfID > 0) {
            String strFoundName = null;
            String strQuery = "SELECT name FROM udfs where id = " + iUdfID;

            Cursor cursor = DatabaseSingleton.get().getCoreDB().rawQuery(strQuery, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() != 0) {
                        cursor.moveToNext();
                        strFoundName = cursor.getString(cursor.getColumnIndex("name"));
                    }
                } catch (Throwable throwable) {
                    try {
                        cursor.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                    throw throwable;
                }
                if (cursor != null) {
                    cursor.close();
                }
                return strFoundName;
            }
            if (cursor != null) {
                cursor.close();
            }
            return strFoundName;
        }
        return "";
    }

    /**
     * sqlEscapeString wraps the status in single quotes and doubles the quotes inside it, so
     * "it's" becomes 'it''s'. The row is also marked created_locally = 1. The result is true only
     * when ExecuteNonQuery reports zero changed rows, for example when no row has that id.
     */
    public boolean updateUDFStatusLocally(int iRecordID, String strStatus) {
        String strQuery = "UPDATE users_udfs set status = " + DatabaseUtils.sqlEscapeString(String.valueOf(strStatus)) + ", created_locally = 1 where id = " + iRecordID;

        int rowsChanged = DatabaseSingleton.get().getCoreDB().ExecuteNonQuery(strQuery);

        return rowsChanged == 0;
    }
}
