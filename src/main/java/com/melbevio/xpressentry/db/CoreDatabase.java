/*
 * Imports server-downloaded data into the local SQLCipher database and unpacks the downloaded user
 * pictures. populate extracts or copies the pictures first, then calls updateAllLists, which reads
 * headers.txt as one string of &name=value pairs and walks a fixed sequence of tables. Each table
 * goes through updateList, which compares the version stored in the versions table with the
 * server's version and, when the download is not older, clears locally created rows and passes the
 * CSV to UpdateDatabaseFromCSVFile for row-by-row insert, update or delete. Progress and results
 * reach the outside through a CustomProgressDialog posted to the Activity's UI thread, local
 * broadcasts and an optional Handler. The instance fields mContext, mPDialog, prefs and the flags
 * are shared by all of these calls.
 */
package com.melbevio.xpressentry.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.CustomProgressDialog;
import com.melbevio.xpressentry.activity.common.UpdateSharedPreferenceAsyncTask;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserPictureLocation;
import com.melbevio.xpressentry.classes.XPressEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FileUtils;

/**
 * Wraps one open database handle. updateAllLists reads prefs and calls mContext.getString, so it
 * needs the two- or three-argument constructor; the one-argument constructor leaves both null and
 * suits only the plain query helpers.
 */
public class CoreDatabase {

    private static final String TAG = "CoreDatabase";
    private final SQLiteDatabase db;
    private CustomProgressDialog mPDialog;
    /**
     * Set by updateAllLists from the more_user_data header value: 0 when that value is missing or
     * "0", otherwise the parsed number. A value above 0 switches the final dialog text to the
     * more-data message.
     */
    public int iMoreData = 0;
    private Context mContext;
    /**
     * Raised when the reader_profiles or groups_readers list imports successfully; the end of
     * updateAllLists starts the preference refresh task and lowers it again.
     */
    private boolean bUpdateReaderProfile = false;
    /**
     * Set only by the three-argument constructor; populate sends it message code 1 after a
     * successful import and folder cleanup, and sends nothing when it is null.
     */
    private Handler coreHandler;
    private SharedPreferences prefs;

    /**
     * Numeric codes that updateAllLists compares against its working selector as plain ints. ALL
     * makes every table block run, a single table's code would make only that table's block run,
     * and LIST_ERROR (-1) matches no block, so it stops the rest of the sequence. Two constants
     * sharing a value would make both blocks run.
     */
    public enum LISTS {
        LIST_ERROR(-1),
        USERS(0),
        READERS(1),
        DOORS(2),
        ZONES(3),
        OCCUPANTS(4),
        GROUPS(5),
        GROUPS_ZONES(6),
        MESSAGES(7),
        ROLES(8),
        PROJECTS(9),
        COMPANIES(10),
        READER_PROFILES(11),
        CERTIFICATES(12),
        CERTIFICATES_GROUPS(13),
        CERTIFICATES_USERS(14),
        MUSTER_ACTIVITIES(15),
        USERS_LAST_ZONE(16),
        CATALOG_ITEMS(17),
        ITEMS(18),
        CERTIFICATE_INFO_1(19),
        CERTIFICATE_INFO_2(20),
        FINGERPRINTS(21),
        BIO_ENGINES(22),
        USERS_ZONES(23),
        BADGES(24),
        GROUPS_USERS(25),
        TIMEZONES(26),
        TIMEZONE_INTERVALS(27),
        TIMEZONES_USERS(28),
        GROUPS_READERS(29),
        BADGE_TYPES(30),
        ALL(31),
        EVENTS(32),
        EVENTS_COMPANIES(33),
        EVENTS_ZONES (34),
        EVENTS_GROUPS (35),
        EVENTS_USERS (36),
        EVENT_ACTIVITIES(37),
        HOLIDAYS(38),
        GROUPS_HOLIDAYS(39),
        TIMEZONE_DATES(40),
        UDFS(41),
        USERS_UDFS(42),
        ACTIVITY_FORM_FIELDS(43),
        MUSTER_SITES(44),
        MUSTERING_SITES_MUSTER_TO_ZONES(45),
        MUSTERING_SITES_MONITORED_ZONES(46),
        BADGE_LAYOUTS(47),
        USER_ACCESS_COUNT(48),
        USERS_VEHICLE_TYPES(49),
        VEHICLES(50),
        VEHICLES_TYPES(51),
        WATCH_LISTS(52),
        GROUPS_VEHICLES(53);

        private final int value;
        LISTS(int value) {
            this.value = value;
        }

        private int getValue() {
            return value;
        }
    }

    /**
     * Leaves mContext, prefs and coreHandler null, so the dialog helpers post nothing and
     * updateAllLists cannot be used on this instance.
     */
    public CoreDatabase(SQLiteDatabase _db) {
        db = _db;
    }

    /**
     * prefs is taken from the application context, so it stays valid after the Activity passed as
     * context goes away.
     */
    public CoreDatabase(SQLiteDatabase _db, Context context) {
        db = _db;
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
    }

    public CoreDatabase(SQLiteDatabase _db, Context context, Handler handler) {
        db = _db;
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        coreHandler = handler;
    }

    /**
     * The field keeps pointing at the closed handle, so this instance should not run further
     * queries after this call.
     */
    public void closeDB() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Runs one statement that returns no rows. Returns 0 on success and -1 after logging, so
     * callers such as the index drop and rebuild steps in updateAllLists carry on past a failing
     * statement.
     */
    public int ExecuteNonQuery(String sql) {
        try {
            db.execSQL(sql);
            return 0;
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            setLogMessage("ExecuteNonQuery: " + e.toString());
        }
        return -1;
    }

    /**
     * Returns column 0 of the first row as an int, or -1 when there is no row or the query throws.
     * A -1 from an error cannot be told apart from a real -1; in the index thresholds of
     * updateAllLists it simply fails the greater-than test and keeps the indexes.
     */
    public int ExecuteScalarQuery(String sql) {
        int returnValue = -1;

        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (cursor.moveToFirst()) {
                returnValue = cursor.getInt(0);
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            setLogMessage("ExecuteScalarQuery: " + e.toString());
        }

        return returnValue;
    }

    /**
     * filerColumn is the complete WHERE clause with ? placeholders, bound to filterValues and
     * passed straight to delete. Returns the number of rows removed, or -1 after logging an error;
     * a null clause removes every row of the table.
     */
    public int DeleteRecordsWithCount(String tableName, String filerColumn, String[] filterValues) {
        try {
            return db.delete(tableName, filerColumn, filterValues);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            setErrorLogMessage("DeleteRecordsWithCount: " + e.toString());
        }
        return -1;
    }

    /**
     * The filter value is bound as a parameter, while the table and column names are concatenated
     * into the SQL. String.valueOf turns a null value into the text "null", so a null filter
     * matches that text rather than SQL NULL. Returns null if the query throws; the caller owns
     * the cursor and must close it.
     */
    public Cursor GetDataRows(String tableName, String filerColumn, String filerValue) {
        String sqlString = "SELECT * FROM " + tableName + " WHERE " + filerColumn + " = ?";
        return rawQuery(sqlString, new String[]{String.valueOf(filerValue)});
    }

    /**
     * Runs arbitrary SQL with no bound arguments and returns null instead of throwing, so callers
     * check for null before reading and close the cursor afterwards.
     */
    public Cursor GetDataRowsBySQL(String sqlString) {
        try {
            return db.rawQuery(sqlString, null);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            setErrorLogMessage("GetDataRowsBySQL: " + e.toString());
        }
        return null;
    }

    /**
     * Rows with a non-null deleted_at are left out. The query needs the table to have a deleted_at
     * column; without it the query throws and null is returned.
     */
    public Cursor GetDataTable(String tableName) {
        try {
            String sqlString = "SELECT * FROM " + tableName + " WHERE deleted_at IS NULL";
            return db.rawQuery(sqlString, null);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            setErrorLogMessage("GetDataTable: " + e.toString());
        }
        return null;
    }

    /**
     * Pictures are handled first and the list import second. The download folder is deleted only
     * when updateAllLists returns true, so after a failed import the files stay on disk. A missing
     * folder skips the picture step but still runs updateAllLists on the same path.
     */
    public void populate(Context context, CustomProgressDialog progressDialog, String myDir) {

        // Replacing mContext and mPDialog here makes every later dialog update, including those
        // inside updateAllLists, report into this dialog on this context.
        mContext = context;
        mPDialog = progressDialog;

        File dir = new File(myDir);
        File[] files = dir.listFiles();
        if (files != null) {
            try {
                setLogMessage("populate: myDir Exists");
                ArrayList<UserPictureLocation> userImages = new ArrayList<>();

                // Only an entry named "images" triggers work in this loop; every other entry, such
                // as headers.txt and the <table>.csv files that updateAllLists reads from the same
                // folder, is left alone here.
                for (File f : files) {
                    //Extract Images
                    if (f.getName().equals("images")) {
                        progressTextUpdate("Unpacking Images: ");
                        imageFiles:
                        {
                            // The picture folder path is fixed relative to myDir; if it does not
                            // exist, listFiles returns null and nothing is unpacked or broadcast
                            // as a picture.
                            File dir0 = new File(myDir + "/images/picture");
                            File[] files0 = dir0.listFiles();
                            if (files0 != null) {
                                setLogMessage("populate: imageDir Exists");

                                for (File file0 : files0) {
                                    String imageFileZipped = file0.getName();
                                    // Entries ending in ".zip" are extracted; any other entry is
                                    // treated as a folder of loose pictures and copied file by
                                    // file.
                                    if (imageFileZipped.endsWith(".zip")) {
                                        try {
                                            ZipFile zipFile = new ZipFile(file0);
                                            // The extraction target is app-private storage under
                                            // images/picture, so every zip unpacks into the same
                                            // tree and the URIs built below point inside it.
                                            String zippedImageLocation = mContext.getFilesDir() + File.separator + "images/picture";
                                            updateDialogProgress("picture" + imageFileZipped);
                                            zipFile.extractAll(zippedImageLocation);
                                            List<?> fileHeaderList = zipFile.getFileHeaders();
                                            for (Object fileHeaderObject : fileHeaderList) {
                                                FileHeader fileHeader = (FileHeader) fileHeaderObject;
                                                String uri = "file://" + zippedImageLocation + "/" + fileHeader.getFileName();
                                                if (uri.endsWith(".jpg")) {

                                                    String badgeID = fileHeader.getFileName();
                                                    badgeID = badgeID.substring(badgeID.lastIndexOf("/") + 1);
                                                    badgeID = badgeID.replace(".jpg", "");
                                                    userImages.add(new UserPictureLocation(badgeID, uri));
                                                    // Picasso caches by URI, and a re-downloaded picture
                                                    // for the same badge ID lands on the same path, so
                                                    // the cache entry is dropped to make the next load
                                                    // read the new file.
                                                    Picasso.get().invalidate(uri);
                                                }
                                            }

                                        } catch (ZipException e) {
                                            // A damaged or unreadable zip is only printed; the
                                            // loop goes on with the remaining zips, and the list
                                            // import still runs.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        //Copy
                                        File unzippedPictures = new File(myDir + "/images/picture/" + imageFileZipped);
                                        // A plain file that is not a zip returns null here and is
                                        // ignored. Every file in a folder is copied and listed,
                                        // not only .jpg files, with any ".jpg" removed from its
                                        // name to form the badge ID.
                                        File[] unzippedPicturesFiles = unzippedPictures.listFiles();
                                        if (unzippedPicturesFiles != null) {
                                            for (File unzippedPicturesFile : unzippedPicturesFiles) {
                                                String backupImageLocation = mContext.getFilesDir() + File.separator + "images/picture/" + imageFileZipped + "/" + unzippedPicturesFile.getName();
                                                updateDialogProgress("picture" + imageFileZipped + "/" + unzippedPicturesFile.getName());
                                                copyFile(unzippedPicturesFile, backupImageLocation);

                                                //Add copied picture to list
                                                String badgeID = unzippedPicturesFile.getName();
                                                badgeID = badgeID.substring(badgeID.lastIndexOf("/") + 1);
                                                badgeID = badgeID.replace(".jpg", "");
                                                userImages.add(new UserPictureLocation(badgeID, backupImageLocation));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The collected list is broadcast once, after all picture folders are processed,
                // and only when the face-matching setting in XPressEntry is on; otherwise the list
                // is discarded.
                if (XPressEntry.getInstance().isZKTecoFaceMatchingEnabled()) {
                    Intent localFingerprintMatching = new Intent("com.melbevio.xpressentry.action.ZKTECO_ADD_FACE");
                    localFingerprintMatching.putExtra("image_list", userImages);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(localFingerprintMatching);
                }

            } catch (Exception e) {
                // An exception in the picture step abandons the remaining pictures and the
                // broadcast, but execution continues with the list import below.
                e.printStackTrace();
            }
        }
        // updateAllLists returns true unless some list failed. On true the whole download folder,
        // pictures and CSV files included, is removed recursively.
        if (updateAllLists(myDir)) {
            setLogMessage("populate: Lists Updated");
            boolean success = deleteFileRecursive(dir);
            if (success) {
                setErrorLogMessage("populate: Out zip folder successfully deleted");
            } else {
                setErrorLogMessage("populate: failed to delete File Recursive");
            }

            if (coreHandler != null) {
                // The message uses what = 1 with the text as obj, and it is sent only on a
                // successful import, so a failed import posts nothing to the handler.
                coreHandler.obtainMessage(1, "Lists Updated").sendToTarget();
            }
        }
    }

    /**
     * Copies one file with Commons IO, which creates the destination's missing parent folders. A
     * failure is logged and swallowed, so populate still lists the picture even when the copy did
     * not happen.
     */
    public void copyFile(File sourceFile, String backupImageLocation) {

        File destinationFile = new File(backupImageLocation);
        try {
            FileUtils.copyFile(sourceFile, destinationFile);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            setErrorLogMessage("copyFile: " + e);
        }
    }

    /**
     * Deletes children depth-first and then the entry itself. The returned value reflects only the
     * top-level delete, which fails when any child could not be removed, because a non-empty
     * folder cannot be deleted.
     */
    public boolean deleteFileRecursive(File fileOrDirectory) {
        File[] files = fileOrDirectory.listFiles();
        if (fileOrDirectory.isDirectory() && files != null) {
            for (File child : files) {
                deleteFileRecursive(child);
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Inserts the contents of a CSV file into table.
     *
     * @param FileName       - File name
     * @param tableName      - table name
     * @param additionalInfo - lines shown in the progress dialog
     * @return UpdateDBResult - object that represents success or failure
     */
    public UpdateDBResult UpdateDatabaseFromCSVFile(String FileName, String tableName, String... additionalInfo) {

        // The whole file is one transaction: it commits only when setTransactionSuccessful is
        // reached after the last line. The finally block's endTransaction rolls back every insert,
        // update and delete from this file when an exception escapes earlier or one of the early
        // returns is taken.
        db.beginTransaction();

        BufferedReader reader = null;
        File logFile = new File(FileName); //Creates a new instance of File

        // These three lists go into every result returned after the file check, failure results
        // included, and hold what was collected up to that point.
        ArrayList<Integer> UpdatedIdList = new ArrayList<>();
        ArrayList<Integer> NewIdList = new ArrayList<>();
        ArrayList<Integer> DeletedIdList = new ArrayList<>();
        String line;

        try {
            // Column names and declared types come from the table schema. An unknown table yields
            // an empty mapping, in which case no CSV column passes mapSchemaToValues.
            HashMap<String, String> keyToDataTypeMapping = getHashMapForCSV(tableName, db);
            if (!logFile.exists()) {
                return new UpdateDBResult(false, "Update File Doesn't Exist", tableName);
            }

            // The file is decoded explicitly as UTF-8 rather than with the platform default
            // charset.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8));
            //Skip the UTF-8 byte order mark if present
            reader.mark(1);
            // If the first character is not the byte order mark, reset rewinds to the mark so that
            // character is read again as the start of the header line.
            if (reader.read() != 0xFEFF) reader.reset();

            //Count the lines of the file for the progress display
            int iLineCount = 0;
            // A second reader is needed because the main reader has already moved past its mark
            // and cannot rewind to the start. It skips the byte order mark the same way so both
            // readers see the same lines; iLineCount includes the header line, hence the "- 1" in
            // the progress text.
            try (BufferedReader lineCountReader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8))) {
                lineCountReader.mark(1);
                if (lineCountReader.read() != 0xFEFF) lineCountReader.reset();
                while (lineCountReader.readLine() != null) {
                    iLineCount++;
                }
            }

            // The additionalInfo lines, such as the users-remaining text passed for the users
            // list, are joined with newlines and shown in the dialog console during and after the
            // import.
            StringBuilder errorMessage = new StringBuilder();
            for (String additionalLine : additionalInfo) {
                errorMessage.append(additionalLine).append("\n");
            }

            // Maps each column name to its position. A repeated column name overwrites the earlier
            // position, so header.size() then falls below the field count and every data row is
            // skipped by the length check further down.
            Hashtable<String, Integer> header = new Hashtable<>();
            // Both indexes stay -1 when the column is absent. A file without deleted_at never
            // deletes anything; a file without id cannot look rows up, and each lookup throws and
            // is skipped by the per-row catch.
            int iidIndex = -1;
            int ideletedAtIndex = -1;
            boolean bHeaderSet = false;
            int iUpdateProgress = 0;

            while ((line = reader.readLine()) != null) //Reading line by line until end of the file.
            {
                // Splitting on every comma with limit -1 keeps trailing empty fields, so "5,abc,"
                // gives three fields with the last one empty. Quoted fields containing commas are
                // not recognised and such rows fall to the length check. Each field is trimmed.
                String[] splitLine = line.split("[,]", -1);
                for (int i = 0; i < splitLine.length; i++) {
                    splitLine[i] = splitLine[i].trim();
                }

                //If first line
                if (!bHeaderSet) {
                    // A first line reading exactly this text after trimming ends the import as a
                    // failure before it could be taken as a one-column header.
                    if (line.trim().equals("Error loading from database")) {
                        return new UpdateDBResult(false, "File Load Error", tableName, UpdatedIdList, NewIdList, DeletedIdList);
                    }

                    for (int i = 0; i < splitLine.length; i++) {
                        header.put(splitLine[i], i);
                    }
                    // Header matching is exact and case-sensitive, so a column spelled "ID" leaves
                    // iidIndex at -1.
                    if (header.containsKey("id")) {
                        Integer gotVal = header.get("id");
                        if (null != gotVal)
                            iidIndex = gotVal;
                        else {
                            Log.e(TAG, "UpdateDatabaseFromCSVFile ERROR: Something went wrong on csv: " + FileName);
                            Log.e(TAG, "UpdateDatabaseFromCSVFile ERROR: Header ID was null");
                        }
                    }
                    if (header.containsKey("deleted_at")) {
                        Integer gotVal = header.get("deleted_at");
                        if (null != gotVal)
                            ideletedAtIndex = gotVal;
                        else {
                            Log.e(TAG, "UpdateDatabaseFromCSVFile ERROR: Something went wrong on csv: " + FileName);
                            Log.e(TAG, "UpdateDatabaseFromCSVFile ERROR: Header deleted_at was null");
                        }
                    }
                    bHeaderSet = true;
                } else {
                    // Progress is posted for the first data row and then every 500th. With 1,201
                    // lines (1,200 rows) the dialog shows 0/1200, 500/1200 and 1000/1200, and the
                    // final 1200/1200 comes from the update after the loop.
                    if (iUpdateProgress == 0 || iUpdateProgress % 500 == 0) {
                        updateDialogProgress(" " + iUpdateProgress + "/ " + (iLineCount - 1));     //Update Dialog
                    }
                    // The test is a substring match on the path, so groups_users.csv and other
                    // names ending in users.csv also take this branch, and the same console text
                    // is re-sent for every row.
                    if (FileName.contains("users.csv")) {                               //Tell user what data was recently transferred
                        updateDialogSPrint(errorMessage.toString());
                    }

                    iUpdateProgress++;

                    // A row whose field count differs from the header's column count is skipped
                    // without a log entry, after it has already been counted in the progress.
                    if (header.size() != splitLine.length) {

                        continue;
                    } else {
                        // A non-empty deleted_at removes the row by id and records the id, whether
                        // or not a local row existed, and the row is not re-inserted.
                        // Integer.parseInt on a non-numeric id here throws out of the loop,
                        // failing the whole file and rolling it back.
                        if ((ideletedAtIndex >= 0) && (!splitLine[ideletedAtIndex].equals(""))) //When this record was deleted, remove it
                        {
                            String where = "id=?";
                            int iDeleted = db.delete(tableName, where, new String[]{splitLine[iidIndex]});
                            DeletedIdList.add(Integer.parseInt(splitLine[iidIndex]));
                            continue;

                        }

                        //We are not deleting do we already exist?
                        try (Cursor cursor = db.rawQuery("select id from " + tableName + " WHERE id=?", new String[]{splitLine[iidIndex]})) {
                            // Existence is checked per row by id, so each row costs one select
                            // plus one update or insert, all inside the file's transaction.
                            if (cursor.moveToFirst()) {
                                // if this record exists (select successful) - UPDATE - replace old record with new
                                long lInsertResults = UpdateGenericRecord(tableName, splitLine, header, iidIndex, db, keyToDataTypeMapping);
                                // An update that matches no rows returns 0 and is only logged; its
                                // id is then not added to UpdatedIdList and the table is unchanged
                                // for that row.
                                if (lInsertResults > 0) {
                                    UpdatedIdList.add(Integer.parseInt(splitLine[iidIndex]));
                                } else {
                                    setErrorLogMessage("Update Failure : Update Generic Record Failed.  This can cause big problems");
                                }
                            } else {
                                //else - it does not exist and should be INSERTED
                                int iInsertResult = (int) insertGenericRecord(tableName, splitLine, header, db, keyToDataTypeMapping);
                                // The long returned by insertGenericRecord is narrowed to int;
                                // NewIdList receives that value, which is the new row id on
                                // success or -1 on failure.
                                if (iInsertResult < 1) {
                                    setErrorLogMessage("Insert Failed : Insert Generic Record Failed.  This can cause big problems");
                                }
                                NewIdList.add(iInsertResult);
                            }

                        } catch (Exception ex) {
                            // An exception from the lookup or the list bookkeeping for one row is
                            // logged with the table name and the loop moves on; the transaction is
                            // still committed at the end.
                            Log.d(TAG, "UpdateDatabaseFromCSVFile: insert failed " + tableName);
                        }
                    }
                }
            }
            // The final progress line shows the processed row count, skipped rows included,
            // against the data line count.
            updateDialogProgress(" " + iUpdateProgress + "/ " + (iLineCount - 1));     //Update Dialog
            updateDialogSPrint(errorMessage.toString());
            // Reached only after every line was read; the changes become permanent when the
            // finally block ends the transaction.
            db.setTransactionSuccessful();

            return new UpdateDBResult(true, "", tableName, UpdatedIdList, NewIdList, DeletedIdList);
        } catch (Exception ex) {
            // An exception outside the per-row catch, such as a read error or a non-numeric id on
            // a deleted row, returns failure with the lists collected so far. The transaction is
            // not marked successful, so those changes roll back even though the lists name their
            // ids.
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            setErrorLogMessage("UpdateDatabaseFromCSVFile: Exception " + ex.toString());
            return new UpdateDBResult(false, ex.toString(), tableName, UpdatedIdList, NewIdList, DeletedIdList);
        } finally {
            db.endTransaction();
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                setErrorLogMessage("UpdateDatabaseFromCSVFile: Exception " + ex.toString());

            }
        }
    }

    /**
     * The written values come from mapSchemaToValues, so only header columns present in the table
     * schema are inserted. insertOrThrow raises on constraint or SQL errors, which this method
     * turns into a logged -1; on success it returns the new row id.
     */
    public long insertGenericRecord(String sTableName, String[] splitLine, Hashtable<String, Integer> header, SQLiteDatabase db, HashMap<String, String> keyToDataTypeMapping) {
        try {
            ContentValues cv = new ContentValues();
            HashMap<Integer, String> reverseDictionary = new HashMap<>();
            for (String key : header.keySet()) {
                Integer gotVal = header.get(key);
                reverseDictionary.put(gotVal, key);
            }

            for (int m = 0; m < splitLine.length - 1; m++) {
                cv.put(reverseDictionary.get(m), splitLine[m]);
            }

            // The header must map positions within splitLine; UpdateDatabaseFromCSVFile guarantees
            // this by skipping rows whose length differs from the header size.
            ContentValues cv2 = mapSchemaToValues(splitLine, header, keyToDataTypeMapping);

            return db.insertOrThrow(sTableName, null, cv2);

        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            setLogMessage("InsertGenericRecord: " + ex.toString());
            return -1;
        }
    }

    /**
     * update and insert are thin pass-throughs with no catch or logging, unlike the other helpers
     * here, so their exceptions reach the caller; update returns the number of rows changed.
     */
    public long update(String sTableName, ContentValues cv2, String whereStatement, String[] arguemnts) {
        return db.update(sTableName, cv2, whereStatement, arguemnts);
    }

    public long insert(String sTableName, String nullColumnHack, ContentValues values) {
        return db.insert(sTableName, nullColumnHack, values);
    }

    /**
     * Used by GetDataRows. An exception becomes a logged null result, so callers null-check and
     * close the returned cursor.
     */
    public Cursor rawQuery(String query, String[] parms) {
        try {
            return db.rawQuery(query, parms);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            setErrorLogMessage("rawQuery: " + e.toString());
        }
        return null;
    }

    /**
     * Overwrites only the columns present in both the CSV header and the table schema, so columns
     * missing from the file keep their stored values. Returns the number of rows matched by id, or
     * -1 after logging an error.
     */
    public int UpdateGenericRecord(String sTableName, String[] splitLine, Hashtable<String, Integer> header, int iidIndex, SQLiteDatabase db, HashMap<String, String> keyToDataTypeMapping) {
        try {
            ContentValues cv = mapSchemaToValues(splitLine, header, keyToDataTypeMapping);
            String where = "id=?";
            return db.update(sTableName, cv, where, new String[]{splitLine[iidIndex]});

        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            setErrorLogMessage("UpdateGenericRecord: " + ex.toString());
            return -1;
        }

    }

    public HashMap<String, String> getHashMapForCSV(String sTableName, SQLiteDatabase db) {
        String myPath = sTableName;
        // search pragma_table_info for table's structure
        Cursor c = db.rawQuery("PRAGMA table_info(" + myPath + ")", null);
        // An unknown table gives an empty cursor, for which isAfterLast is already true, so the
        // loop is skipped and the map stays empty.
        c.moveToFirst();
        HashMap<String, String> ret = new HashMap<String, String>();
        while (!c.isAfterLast()) {
            String columnName = c.getString(1);
            String columnType = c.getString(2);
            // deleted_at is left out so inserts and updates never write it; it is only read by
            // UpdateDatabaseFromCSVFile to detect deletions.
            if (!columnName.equals("deleted_at")) {
                ret.put(columnName.toLowerCase(), columnType);
            }
            c.moveToNext();
        }
        c.close();
        return ret;
    }

    /**
     * Builds the values for one CSV row by walking the header columns. A value is written only
     * when its column exists in the table schema, and boolean columns get the conversion described
     * below.
     */
    public ContentValues mapSchemaToValues(String[] splitLine, Hashtable<String, Integer> header, HashMap<String, String> keyToDataTypeMapping) {
        ContentValues cv = new ContentValues();
        for (String key : header.keySet()) {
            // The lower-cased name decides membership, but the type lookup below uses the name as
            // written, so a header such as "Name" for column name passes here, finds no type and
            // is skipped. In effect only header names that are already lower case are written.
            if (!keyToDataTypeMapping.containsKey(key.toLowerCase()))
                continue;
            Integer hdrKey = header.get(key);
            String dataType = keyToDataTypeMapping.get(key);
            if (hdrKey == null)
                continue;
            if (dataType == null)
                continue;

            // The declared type is compared case-insensitively, so BOOLEAN and boolean both count;
            // every other type gets the raw text and is left to SQLite's type affinity.
            if (!dataType.toLowerCase().equals("boolean")) {
                cv.put(key, splitLine[hdrKey]);
            } else {
                // Boolean columns store "True" as 1 and "False" as 0; any other text, such as "1"
                // or an empty string, goes in unchanged.
                if (splitLine[hdrKey].equals("True")) {
                    cv.put(key, 1);
                } else if (splitLine[hdrKey].equals("False")) {
                    cv.put(key, 0);
                } else {
                    cv.put(key, splitLine[hdrKey]);
                }
            }
        }
        return cv;
    }

    /**
     * Update entire database from CSV files
     *
     * @param folderName - folder holding headers.txt and the CSV files
     * @return true if no list failed to update
     */
    public boolean updateAllLists(String folderName) {
        // Set to LIST_ERROR when a list fails, which also skips the remaining lists
        int iIncludeList = LISTS.ALL.getValue();
        // Holds the extra console line passed to the users list: the users-remaining text from
        // more_user_data, or the new-database text when headers.txt asks for a replacement.
        String message = "";
        String sErrorMessage = "";

        StringBuilder headerContents = new StringBuilder();

        // Set only when headers.txt has exactly the replacement text; it changes the console
        // message and nothing else.
        boolean bReplaceDatabase = false;

        // Collects the result of every list that imported successfully, in processing order; it is
        // broadcast once at the end, and failed lists are not included.
        ArrayList<UpdateDBResult> updateResults = new ArrayList<>();

        // With the selector starting at ALL this test holds, so headers.txt is read before any
        // table is processed.
        if (iIncludeList != LISTS.OCCUPANTS.getValue()) {

            //Open headers
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader bufferedReader = null;
            // The header lines are joined with no separator, so the file is treated as one string
            // of &name=value pairs and a pair split across a line break is still read whole.
            String h = folderName + File.separator + "headers.txt";

            try {

                File logFile = new File(h); //Creates a new instance of File
                fis = new FileInputStream(logFile);
                isr = new InputStreamReader(fis);
                bufferedReader = new BufferedReader(isr);
                String headerLine = null;

                try {
                    while ((headerLine = bufferedReader.readLine()) != null) //Reading line by line until end of the file.
                    {
                        headerContents.append(headerLine);
                    }
                } finally {
                    bufferedReader.close();
                    isr.close();
                    fis.close();
                }

                // The replacement flag needs the whole joined file to be exactly this text. Such a
                // file has no pairs, so every list's count is empty and no table is imported in
                // that run; only the console message changes.
                bReplaceDatabase = (headerContents.toString().equals("REPLACE DATABASE"));
                // server_version, server_type and license_number are stored in shared preferences
                // only when present and non-blank, so an absent key keeps the previously stored
                // value; apply writes them asynchronously.
                String out_file_url = ParseURL(headerContents.toString(), "server_version");
                out_file_url = out_file_url.trim();
                if (!out_file_url.isEmpty()) {
                    prefs.edit().putString("server_version", out_file_url).apply();
                }

                String sServerType = ParseURL(headerContents.toString(), "server_type");
                sServerType = sServerType.trim();
                if (!sServerType.isEmpty()) {
                    prefs.edit().putString("server_type", sServerType).apply();
                }

                String sLicensePlate = ParseURL(headerContents.toString(), "license_number");
                sLicensePlate = sLicensePlate.trim();
                if (!sLicensePlate.isEmpty()) {
                    prefs.edit().putString("license_number", sLicensePlate).apply();
                }

                out_file_url = ParseURL(headerContents.toString(), "more_user_data");
                out_file_url = out_file_url.trim();
                // An empty or "0" value clears iMoreData; anything else is parsed, and a
                // non-numeric value throws NumberFormatException into the catch below, leaving
                // iMoreData at its previous value.
                if (out_file_url.equals("") || out_file_url.equals("0")) {
                    message = "";
                    iMoreData = 0;
                } else {
                    message = "\r\n  " + mContext.getString(R.string.use_HTTPS_label) + " " + out_file_url;
                    message = "\r\n  " + mContext.getString(R.string.users_remaining) + " " + out_file_url;
                    iMoreData = Integer.parseInt(out_file_url);
                }

            } catch (Exception ex) {
                // A missing or unreadable headers.txt lands here and the run continues with an
                // empty header string. ParseURL then finds no keys, every CheckCountEmpty returns
                // true, every table is skipped, the selector stays ALL and the method returns
                // true, so populate treats the run as a success.
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                setLogMessage("Could not open header " + ex.toString());
            }

        }

        if (bReplaceDatabase)
            message = "\n " + mContext.getString(R.string.new_DB_File_Updating);

        try {
            // Each list's CSV is expected at <folder>/<table>.csv, with the table name also used
            // as its header key.
            String Path = folderName + File.separator;
            setLogMessage("Core-Database: " + Path);


            // Every block below follows one pattern: skip the table when its <table>_count header
            // value is empty or "0", import it through updateList, then keep the result on success
            // or switch the selector to LIST_ERROR on failure. Each updateList commits on its own,
            // so tables imported before a failure keep their changes while every later table in
            // the fixed order is skipped.
            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.READERS.getValue())) {


                //Check if Readers table has at least one entry
                if (!CheckCountEmpty("readers", headerContents.toString())) {
                    //Update Readers
                    setLogMessage("Readers List: Updating");

                    // A non-zero count with a missing CSV file makes UpdateDatabaseFromCSVFile
                    // report failure, which stops the sequence here.
                    UpdateDBResult result = updateList("readers", new File(Path + "readers.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        setLogMessage("Readers List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                        updateResults.add(result);
                    }
                    else {
                        setLogMessage("Readers List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.READER_PROFILES.getValue())) {

                if (!CheckCountEmpty("reader_profiles", headerContents.toString())) {
                    //Update Profiles
                    setLogMessage("Reader Profiles List: Updating");
                    UpdateDBResult result = updateList("reader_profiles", new File(Path + "reader_profiles.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add(result);
                        // A successful reader profile import schedules the preference refresh at
                        // the end of this method.
                        bUpdateReaderProfile = true;
                        setLogMessage("Reader Profiles List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        setLogMessage("Reader Profiles List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.USERS.getValue())) {
                if (!CheckCountEmpty("users", headerContents.toString())) {
                    //Update User List
                    setLogMessage("User List: Updating" + message);
                    // Only the users list receives message, which UpdateDatabaseFromCSVFile shows
                    // in the dialog console.
                    UpdateDBResult result = updateList("users", new File(Path + "users.csv"), headerContents.toString(), message);

                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("User List: Updated " + DateFormat.getDateTimeInstance().format(new Date()) + (message) );
                    }
                    else {
                        setLogMessage("User List: Error!" + message);
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.BADGES.getValue())) {

                if (!CheckCountEmpty("badges", headerContents.toString())) {
                    setLogMessage("Badges List: Updating");

                    //Tell Badge sync to start refresh
                    UpdateDBResult result = updateList("badges", new File(Path + "badges.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add (result);
                        setLogMessage("Badges List Updated " + DateFormat.getDateTimeInstance().format(new Date()) + (message) );
                        // The successful badges result, with its updated, new and deleted id
                        // lists, travels as an extra on a local broadcast.
                        Intent badgeUpdate = new Intent("com.melbevio.xpressentry.action.UPDATE_BADGES");
                        badgeUpdate.putExtra("list_update", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(badgeUpdate);
                    } else {
                        setLogMessage("Badges List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.BADGE_TYPES.getValue())) {


                if (!CheckCountEmpty("badge_types", headerContents.toString())) {
                    //Update Badge Types
                    setLogMessage("Badge Types List: Updating");

                    UpdateDBResult result = updateList("badge_types", new File(Path + "badge_types.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add (result);
                        setLogMessage("Badge Types List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else
                    {
                        setLogMessage("Badge Types List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.FINGERPRINTS.getValue())) {


                if (!CheckCountEmpty("fingerprints", headerContents.toString())) {
                    //Update Fingerprints
                    setLogMessage("Fingerprints List: Updating");

                    UpdateDBResult result = updateList("fingerprints", new File(Path + "fingerprints.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Fingerprints List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else
                    {
                        setLogMessage("Fingerprints List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.GROUPS.getValue())) {


                if (!CheckCountEmpty("groups", headerContents.toString())) {
                    //Update Groups
                    setLogMessage("Groups List: Updating");
                    UpdateDBResult result = updateList("groups", new File(Path + "groups.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Groups List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        setLogMessage("Groups List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.COMPANIES.getValue())) {


                if (!CheckCountEmpty("companies", headerContents.toString())) {
                    setLogMessage("Company List: Updating");
                    //Update Companies
                    UpdateDBResult result = updateList("companies", new File(Path + "companies.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("Company List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        setLogMessage("Company List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.DOORS.getValue())) {

                //Update Doors
                if (!CheckCountEmpty("doors", headerContents.toString())) {
                    //Update Doors
                    setLogMessage("Door List: Updating");
                    UpdateDBResult result = updateList("doors", new File(Path + "doors.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Door List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        setLogMessage("Door List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }

                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.GROUPS_ZONES.getValue())) {


                if (!CheckCountEmpty("groups_zones", headerContents.toString())) {
                    //Groups Zones
                    setLogMessage("Groups Zones List: Updating");

                    // The two groups_zones indexes are dropped only when both the current row
                    // count and the header's groups_zones_count exceed 20000; for example 25000
                    // local rows and 30000 downloaded rows drop them, while 25000 and 15000 keep
                    // them.
                    int iRecordCount = ExecuteScalarQuery("SELECT count(id) from groups_zones");
                    int iDownloadedCount = 0;
                    try {
                        // A missing or non-numeric count is logged and the downloaded count stays
                        // 0, which keeps the indexes.
                        iDownloadedCount = Integer.parseInt(ParseURL(headerContents.toString(), "groups_zones_count"));
                    } catch (RuntimeException ex) {
                        CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                        setLogMessage("UpdateLists: iDownloadedCount " + ex.toString());
                    }

                    boolean bDropIndexes = (iRecordCount > 20000) && (iDownloadedCount > 20000);

                    if (bDropIndexes) {
                        setLogMessage(" Dropping Groups Zones List Index");
                        //Drop Indexes
                        ExecuteNonQuery("DROP INDEX IF EXISTS groups_zones_lookup");
                        ExecuteNonQuery("DROP INDEX IF EXISTS groups_zones_group_id");

                        setLogMessage(" Dropped Groups Zones List Index");
                    }
                    UpdateDBResult result = updateList("groups_zones", new File(Path + "groups_zones.csv"), headerContents.toString());
                    // The indexes are recreated right after updateList whether it succeeded or
                    // not; CREATE INDEX IF NOT EXISTS makes the rebuild harmless when they were
                    // never dropped.
                    if (bDropIndexes) {
                        setLogMessage(" Adding Groups Zones List Indexes");
                        //Add back Indexes
                        ExecuteNonQuery("CREATE INDEX IF NOT EXISTS groups_zones_lookup ON groups_zones(group_id, zone_id)");
                        ExecuteNonQuery("CREATE INDEX IF NOT EXISTS groups_zones_group_id ON groups_zones(group_id)");

                    }
                    if (result.Success)
                    {
                        setLogMessage("Groups Zones List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                        updateResults.add (result);
                    }
                    else
                    {
                        setLogMessage("Groups Zones List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.USERS_ZONES.getValue())) {


                if (!CheckCountEmpty("users_zones", headerContents.toString())) {
                    //Users Zones
                    setLogMessage("Users Zones List: Updating");

                    int iDownloadedCount = 0;
                    try {
                        iDownloadedCount = Integer.parseInt(ParseURL(headerContents.toString(), "users_zones_count"));
                    } catch (RuntimeException e) {
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                        iDownloadedCount = 0;
                    }

                    // Thresholds here differ: more than 2000 downloaded rows and more than 20000
                    // local rows. For example 5000 downloaded with 30000 local drops the indexes,
                    // while 5000 with 15000 keeps them. The count query runs only when the first
                    // test passes, because of the short-circuit &&.
                    boolean bDropIndexes = (iDownloadedCount > 2000) && (ExecuteScalarQuery("SELECT count(id) from users_zones") > 20000);

                    if (bDropIndexes) {

                        setLogMessage(" Dropping Users Zones List Index");
                        //Drop Indexes
                        ExecuteNonQuery("DROP INDEX IF EXISTS users_zones_lookup");
                        ExecuteNonQuery("DROP INDEX IF EXISTS users_zones_user_id");
                        setLogMessage(" Dropped Users Zones List Index");
                    }

                    UpdateDBResult result = updateList("users_zones", new File(Path + "users_zones.csv"), headerContents.toString());
                    if (bDropIndexes) {

                        setLogMessage(" Adding Users Zones List Indexes");
                        //Add back Indexes
                        ExecuteNonQuery("CREATE INDEX IF NOT EXISTS users_zones_user_id ON users_zones(user_id)");
                        ExecuteNonQuery("CREATE INDEX IF NOT EXISTS users_zones_lookup ON users_zones(user_id, zone_id)");
                    }
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Users Zones List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else
                    {
                        setLogMessage("Users Zones List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.GROUPS_USERS.getValue())) {


                if (!CheckCountEmpty("groups_users", headerContents.toString())) {
                    //Groups Users
                    setLogMessage("Groups Users List: Updating");

                    int iDownloadedCount = 0;
                    try {
                        iDownloadedCount = Integer.parseInt(ParseURL(headerContents.toString(), "groups_users_count"));
                    } catch (RuntimeException e) {
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                        iDownloadedCount = 0;
                    }

                    // Same thresholds as users_zones: more than 2000 downloaded and more than
                    // 20000 local rows before the two groups_users indexes are dropped and later
                    // rebuilt.
                    boolean bDropIndexes = (iDownloadedCount > 2000) && (ExecuteScalarQuery("SELECT count(id) from groups_users") > 20000);

                    if (bDropIndexes) {

                        setLogMessage(" Dropping Groups Users List Index");
                        //Drop Indexes
                        ExecuteNonQuery("DROP INDEX IF EXISTS groups_users_lookup");
                        ExecuteNonQuery("DROP INDEX IF EXISTS groups_users_user_id");
                        setLogMessage(" Dropped Users Zones List Index");
                    }

                    UpdateDBResult result = updateList("groups_users", new File(Path + "groups_users.csv"), headerContents.toString());
                    if (bDropIndexes) {

                        setLogMessage(" Adding Groups Users List Indexes");
                        //Add back Indexes
                        ExecuteNonQuery("CREATE INDEX IF NOT EXISTS groups_users_user_id ON groups_users(user_id)");
                        ExecuteNonQuery("CREATE INDEX IF NOT EXISTS groups_users_lookup ON groups_users(group_id, user_id)");
                    }
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Groups Users List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else
                    {
                        setLogMessage("Groups Users List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.ROLES.getValue())) {
                if (!CheckCountEmpty("roles", headerContents.toString())) {
                    //Roles
                    setLogMessage("Roles List: Updating");
                    UpdateDBResult result = updateList("roles", new File(Path + "roles.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("Roles List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        setLogMessage("Roles List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.TIMEZONES.getValue())) {

                if (!CheckCountEmpty("timezones", headerContents.toString())) {
                    //Timezones
                    setLogMessage("Timezones List: Updating");
                    UpdateDBResult result = updateList("timezones", new File(Path + "timezones.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Timezones List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Timezones List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.TIMEZONE_INTERVALS.getValue())) {


                if (!CheckCountEmpty("timezone_intervals", headerContents.toString())) {
                    //Timezone Intervals
                    setLogMessage("Intervals List: Updating");
                    UpdateDBResult result = updateList("timezone_intervals", new File(Path + "timezone_intervals.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Intervals List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Intervals List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.TIMEZONES_USERS.getValue())) {


                if (!CheckCountEmpty("timezones_users", headerContents.toString())) {
                    //Timezones Users
                    setLogMessage("TZ Users List: Updating");
                    UpdateDBResult result = updateList("timezones_users", new File(Path + "timezones_users.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("TZ Users List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("TZ Users List: Error!");
                    }
                }
            }


            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.TIMEZONE_DATES.getValue())) {


                if (!CheckCountEmpty("timezone_dates", headerContents.toString())) {
                    //Timezone Dates
                    setLogMessage("TZ Dates List: Updating");
                    UpdateDBResult result = updateList("timezone_dates", new File(Path + "timezone_dates.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("TZ Dates List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("TZ Dates List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.CERTIFICATES.getValue())) {



                if (!CheckCountEmpty("certificates", headerContents.toString())) {
                    //Certificates
                    setLogMessage("Certificates List: Updating");
                    UpdateDBResult result = updateList("certificates", new File(Path + "certificates.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Certificates List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Certificates List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.CERTIFICATE_INFO_1.getValue())) {



                if (!CheckCountEmpty("certificate_info_1", headerContents.toString())) {
                    //Certificates
                    setLogMessage("Certificates List: Updating");
                    UpdateDBResult result = updateList("certificate_info_1", new File(Path + "certificate_info_1.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Certificate Info 1 List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Certificate Info 1 List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.CERTIFICATE_INFO_2.getValue())) {


                if (!CheckCountEmpty("certificate_info_2", headerContents.toString())) {
                    //Certificates
                    setLogMessage("Certificates List: Updating");
                    UpdateDBResult result = updateList("certificate_info_2", new File(Path + "certificate_info_2.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Certificate Info 2 List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Certificate Info 2 List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.CERTIFICATES_GROUPS.getValue())) {


                if (!CheckCountEmpty("certificates_groups", headerContents.toString())) {
                    //Certificates Groups
                    setLogMessage("Certificates/Groups List: Updating");
                    UpdateDBResult result = updateList("certificates_groups", new File(Path + "certificates_groups.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Certificates/Groups List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Certificates/Groups List: Error!");
                    }
                }
            }


            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.CERTIFICATES_USERS.getValue())) {


                if (!CheckCountEmpty("certificates_users", headerContents.toString())) {
                    //Certificates Users
                    setLogMessage("Certificates/Users List: Updating");
                    UpdateDBResult result = updateList("certificates_users", new File(Path + "certificates_users.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Certificates/Users List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Certificates/Users List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.WATCH_LISTS.getValue())) {

                if (!CheckCountEmpty("watch_lists", headerContents.toString())) {
                    //Watch Lists
                    setLogMessage("Watch Lists List: Updating");
                    UpdateDBResult result = updateList("watch_lists", new File(Path + "watch_lists.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("Watch Lists List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Watch Lists List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.ZONES.getValue())) {

                if (!CheckCountEmpty("zones", headerContents.toString())) {
                    //Zones
                    setLogMessage("Zones List: Updating");
                    UpdateDBResult result = updateList("zones", new File(Path + "zones.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("Zones List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Zones List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.GROUPS_READERS.getValue())) {


                if (!CheckCountEmpty("groups_readers", headerContents.toString())) {
                    //Groups Readers
                    setLogMessage("Groups/Readers: Updating");
                    UpdateDBResult result = updateList("groups_readers", new File(Path + "groups_readers.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        bUpdateReaderProfile = true;
                        setLogMessage("Groups/Readers List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Groups/Readers List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.USERS_LAST_ZONE.getValue())) {


                if (!CheckCountEmpty("users_last_zone", headerContents.toString())) {
                    //Users Last Zone
                    setLogMessage("Users/Zones List: Updating");
                    UpdateDBResult result = updateList("users_last_zone", new File(Path + "users_last_zone.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("Users/Zones List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Users/Zones List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.HOLIDAYS.getValue())) {


                if (!CheckCountEmpty("holidays", headerContents.toString())) {
                    //Holidays
                    setLogMessage("Holidays List: Updating");
                    UpdateDBResult result = updateList("holidays", new File(Path + "holidays.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Holidays List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Holidays List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.GROUPS_HOLIDAYS.getValue())) {


                if (!CheckCountEmpty("groups_holidays", headerContents.toString())) {
                    //Groups Holidays
                    setLogMessage("Groups/Holidays List: Updating");
                    UpdateDBResult result = updateList("groups_holidays", new File(Path + "groups_holidays.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Groups/Holidays List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        setLogMessage("Groups/Holidays List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.EVENTS.getValue())) {



                if (!CheckCountEmpty("events", headerContents.toString())) {
                    //Events
                    setLogMessage("Events List: Updating");
                    UpdateDBResult result = updateList("events", new File(Path + "events.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        setLogMessage("Events List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                        updateResults.add (result);
                        Intent eventUpdate = new Intent("com.melbevio.xpressentry.action.UPDATE_EVENTS");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(eventUpdate);
                    }
                    else {
                        setLogMessage("Events List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.EVENT_ACTIVITIES.getValue())) {



                if (!CheckCountEmpty("event_activities", headerContents.toString())) {

                    setLogMessage("Events/Activities List: Updating");
                    UpdateDBResult result = updateList("event_activities", new File(Path + "event_activities.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Event/Activities List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                        Intent eventUpdate = new Intent("com.melbevio.xpressentry.action.UPDATE_EVENT_ACTIVITIES");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(eventUpdate);
                    }
                    else {
                        setLogMessage("Events/Activities List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.EVENTS_COMPANIES.getValue())) {


                if (!CheckCountEmpty("events_companies", headerContents.toString())) {
                    //Events Companies
                    setLogMessage("Events/Companies List: Updating");
                    UpdateDBResult result = updateList("events_companies", new File(Path + "events_companies.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Event/Companies List Updated " + DateFormat.getDateTimeInstance().format(new Date()));

                    }
                    else {
                        setLogMessage("Events/Companies List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.EVENTS_GROUPS.getValue())) {


                if (!CheckCountEmpty("events_groups", headerContents.toString())) {
                    //Events Groups
                    setLogMessage("Events/Groups List: Updating");
                    UpdateDBResult result = updateList("events_groups", new File(Path + "events_groups.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Events/Groups List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Events/Groups List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.EVENTS_USERS.getValue())) {



                if (!CheckCountEmpty("events_users", headerContents.toString())) {
                    //Events Users
                    setLogMessage("Events/Users List: Updating");
                    UpdateDBResult result = updateList("events_users", new File(Path + "events_users.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Events/Users List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Events/Users List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.EVENTS_ZONES.getValue())) {



                if (!CheckCountEmpty("events_zones", headerContents.toString())) {
                    //Events Zones
                    setLogMessage("Events/Zones List: Updating");
                    UpdateDBResult result = updateList("events_zones", new File(Path + "events_zones.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Events/Zones List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Events/Zones List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.MESSAGES.getValue())) {

                if (!CheckCountEmpty("messages", headerContents.toString())) {
                    //Messages
                    setLogMessage("Messages List: Updating");

                    // The reader id comes from preferences with -1 as the default. When it equals
                    // XPressEntry.INVALID_ID the file is not imported and a success result is
                    // recorded instead.
                    int currentReaderId = prefs.getInt("reader_id",-1);
                    // The reader id is concatenated into the SQL as an int. Counting this reader's
                    // messages before and after the import is how new messages are detected.
                    int preCount = ExecuteScalarQuery("SELECT count(id) from messages where reader_id  = "+ currentReaderId);

                    UpdateDBResult result;
                    if(currentReaderId == XPressEntry.INVALID_ID)
                    {
                        result = new UpdateDBResult(true, "", "messages");
                    }
                    else
                    {
                        result = updateList("messages", new File(Path + "messages.csv"), headerContents.toString());
                    }

                    // Any change in the count, up or down, calls NewMessageArrived, which acts on
                    // the newest message for this reader only.
                    if(preCount != ExecuteScalarQuery("SELECT count(id) from messages where reader_id  = "+ currentReaderId))
                    {
                        NewMessageArrived(currentReaderId);
                    }
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("Messages List Updated "+ DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Messages List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.MUSTER_ACTIVITIES.getValue())) {


                if (!CheckCountEmpty("muster_activities", headerContents.toString())) {
                    //Muster Activities
                    setLogMessage("Muster Activities List: Updating");
                    UpdateDBResult result = updateList("muster_activities", new File(Path + "muster_activities.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Muster Activities List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("Muster Activities: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.UDFS.getValue())) {


                if (!CheckCountEmpty("udfs", headerContents.toString())) {

                    //UDFs
                    setLogMessage("UDFs List: Updating");
                    UpdateDBResult result = updateList("udfs", new File(Path + "udfs.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("UDFs List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("UDFs List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.USERS_UDFS.getValue())) {


                if (!CheckCountEmpty("users_udfs", headerContents.toString())) {


                    //Users UDFs
                    setLogMessage("USERS/UDFs List: Updating");

                    int iDownloadedCount = 0;
                    try {
                        iDownloadedCount = Integer.parseInt(ParseURL(headerContents.toString(), "users_udfs_count"));
                    } catch (RuntimeException e) {
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                        iDownloadedCount = 0;
                    }

                    // Same thresholds as users_zones for dropping and rebuilding the two
                    // users_udfs indexes.
                    boolean bDropIndexes = (iDownloadedCount > 2000) && (ExecuteScalarQuery("SELECT count(id) from users_udfs") > 20000);

                    if (bDropIndexes) {

                        setLogMessage(" Dropping users_udfs List Index");
                        //Drop Indexes
                        ExecuteNonQuery("DROP INDEX IF EXISTS users_udfs_both");
                        ExecuteNonQuery("DROP INDEX IF EXISTS users_udfs_value");


                        setLogMessage(" Dropped users_udfs List Index");
                    }

                    UpdateDBResult result = updateList("users_udfs", new File(Path + "users_udfs.csv"), headerContents.toString());
                    if (bDropIndexes) {

                        setLogMessage(" Adding users udfs List Indexes");
                        //Add back Indexes
                        ExecuteNonQuery("CREATE INDEX IF NOT EXISTS users_udfs_both ON users_udfs(user_id,udf_id)");
                        ExecuteNonQuery("CREATE INDEX IF NOT EXISTS users_udfs_value ON users_udfs(value)");


                    }


                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("USERS/UDFS List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else
                    {
                        setLogMessage("USERS/UDFs List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }


            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.ACTIVITY_FORM_FIELDS.getValue())) {


                if (!CheckCountEmpty("activity_form_fields", headerContents.toString())) {
                    setLogMessage("Activity Form Fields List: Updating");
                    UpdateDBResult result = updateList("activity_form_fields", new File(Path + "activity_form_fields.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("Activity Form Fields List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        setLogMessage("Activity Form Fields List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }


            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.MUSTER_SITES.getValue())) {


                if (!CheckCountEmpty("muster_sites", headerContents.toString())) {

                    setLogMessage("Mustering Groups List: Updating");
                    UpdateDBResult result = updateList("muster_sites", new File(Path + "muster_sites.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Mustering Groups List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        setLogMessage("Mustering Groups List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }
            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.MUSTERING_SITES_MUSTER_TO_ZONES.getValue())) {

                if (!CheckCountEmpty("muster_sites_muster_to_zones", headerContents.toString())) {

                    setLogMessage("Muster Sites Muster to Zones List: Updating");
                    UpdateDBResult result = updateList("muster_sites_muster_to_zones", new File(Path + "muster_sites_muster_to_zones.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("Muster Sites Muster to Zones List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        setLogMessage("Muster Sites Muster to Zones List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.MUSTERING_SITES_MONITORED_ZONES.getValue())) {
                if (!CheckCountEmpty("muster_sites_monitored_zones", headerContents.toString())) {
                    setLogMessage("Muster Sites Monitored Zones List: Updating");
                    UpdateDBResult result = updateList("muster_sites_monitored_zones", new File(Path + "muster_sites_monitored_zones.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("Muster Sites Monitored Zones List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        setLogMessage("Muster Sites Monitored Zones List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.BADGE_LAYOUTS.getValue())) {



                if (!CheckCountEmpty("badge_layouts", headerContents.toString())) {
                    //Badge Layouts
                    setLogMessage("badge_layouts List: Updating");
                    UpdateDBResult result = updateList("badge_layouts", new File(Path + "badge_layouts.csv"), headerContents.toString());
                    if (result.Success)
                    {
                        updateResults.add (result);
                        setLogMessage("badge_layouts List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    }
                    else {
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                        setLogMessage("badge_layouts List: Error!");
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.USER_ACCESS_COUNT.getValue())) {

                if (!CheckCountEmpty("user_access_count", headerContents.toString())) {
                    setLogMessage("user_access_count List: Updating");
                    UpdateDBResult result = updateList("user_access_count", new File(Path + "user_access_count.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("user_access_count List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        setLogMessage("user_access_count List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }


                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.USERS_VEHICLE_TYPES.getValue())) {


                if (!CheckCountEmpty("users_vehicle_types", headerContents.toString())) {
                    setLogMessage("users_vehicle_types List: Updating");
                    UpdateDBResult result = updateList("users_vehicle_types", new File(Path + "users_vehicle_types.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("users_vehicle_types List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        setLogMessage("users_vehicle_types List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.VEHICLES.getValue())) {


                if (!CheckCountEmpty("vehicles", headerContents.toString())) {
                    setLogMessage("vehicles List: Updating");
                    UpdateDBResult result = updateList("vehicles", new File(Path + "vehicles.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("vehicles List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        setLogMessage("vehicles List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }

            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.VEHICLES_TYPES.getValue())) {


                if (!CheckCountEmpty("vehicle_types", headerContents.toString())) {
                    setLogMessage("vehicle_types List: Updating");
                    UpdateDBResult result = updateList("vehicle_types", new File(Path + "vehicle_types.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("vehicle_types List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        setLogMessage("vehicle_types List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }


            if (iIncludeList == (LISTS.ALL.getValue()) || iIncludeList == (LISTS.GROUPS_VEHICLES.getValue())) {


                if (!CheckCountEmpty("groups_vehicles", headerContents.toString())) {
                    setLogMessage("groups_vehicles List: Updating");
                    UpdateDBResult result = updateList("groups_vehicles", new File(Path + "groups_vehicles.csv"), headerContents.toString());
                    if (result.Success) {
                        updateResults.add(result);
                        setLogMessage("groups_vehicles List Updated " + DateFormat.getDateTimeInstance().format(new Date()));
                    } else {
                        setLogMessage("groups_vehicles List: Error!");
                        iIncludeList = LISTS.LIST_ERROR.getValue();
                    }
                }
            }


        } catch (Exception ex) {

            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            // An exception anywhere in the sequence ends the remaining tables. The selector is not
            // changed here, so the return value still depends only on whether a list had already
            // failed.
            setErrorLogMessage("Error occurred during List Update: " + ex.toString());
            // getMessage may return null; the check below handles that.
            sErrorMessage = ex.getMessage();
        }

        // Final dialog text: with no list failure, iMoreData chooses between the
        // more-data-available and sync-complete messages.
        if (iIncludeList != LISTS.LIST_ERROR.getValue()) {
            if (iMoreData > 0) {
                updateDialogSPrint(mContext.getString(R.string.download_Complete_More_Data_Available));
            } else {
                updateDialogSPrint(mContext.getString(R.string.handheld_Sync_Complete));
            }
        } else {
            // After a list failure, the failed text with the exception message appears only when
            // an exception set sErrorMessage; a list that only reported failure leaves it empty
            // and takes the completion branch.
            if (sErrorMessage != null && !sErrorMessage.equals("")) {
                updateDialogSPrint(mContext.getString(R.string.handheld_Sync_Failed) + sErrorMessage);
            } else {
                updateDialogSPrint(mContext.getString(R.string.handheld_Sync_Complete));
            }
        }

        // One broadcast carries all successful results as an extra; nothing is sent when no list
        // was imported.
        if (updateResults.size() > 0) {
            Intent tableUpdated = new Intent("com.melbevio.xpressentry.action.TABLES_UPDATED");
            tableUpdated.putExtra("lists", updateResults);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(tableUpdated);
        }

        // The refresh runs on the shared thread pool, off this thread; the flag is cleared so a
        // later run on the same instance starts without it.
        if (bUpdateReaderProfile) {
            //refresh offline config
            UpdateSharedPreferenceAsyncTask asyncTask = new UpdateSharedPreferenceAsyncTask(mContext);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            bUpdateReaderProfile = false;
        }

        return (iIncludeList != LISTS.LIST_ERROR.getValue());

    }

    /**
     * Reads only the newest message for this reader, ordered by id, and acts on the two message
     * types handled below; every other type is ignored.
     */
    private void NewMessageArrived (int readerID)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(  "SELECT * from messages where reader_id  = " + readerID +" ORDER BY id DESC LIMIT 1;", null );
            // The early return leaves the cursor open, and the finally block closes it.
            if (cursor == null || cursor.getCount() <= 0)
                return;

            String content;
            if(cursor.moveToFirst())
            {
                int type = cursor.getInt(cursor.getColumnIndex("message_type"));

                if(type == 2) //APK Update
                {

                    content = cursor.getString(cursor.getColumnIndex("content"));
                    // The URL is the text between the first "=" and "&r=": content
                    // "u=path/app.apk&r=7" gives "path/app.apk", which XPressEntry.buildUrl
                    // completes before the broadcast. If "&r=" is absent, substring throws and the
                    // RuntimeException catch logs it.
                    String url = content.substring(content.indexOf ("=") + 1, content.indexOf("&r="));

                    updateAppAfterDownload(XPressEntry.getInstance().buildUrl(url));
                }
                else if (type == 28) //Resend Badge Activities
                {
                    content = cursor.getString(cursor.getColumnIndex("content"));
                    // The whole content string goes to ServerSync unchanged.
                    ServerSync serverSync = new ServerSync(mContext);

                    serverSync.resendBadgeActivities(content);

                }
            }
            cursor.close();


        }catch(RuntimeException ex)
        {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            setErrorLogMessage("Error: " + ex.toString());
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Updates one table from its downloaded CSV file
     *
     * @return result of the table update
     */
    public UpdateDBResult updateList(String sTableName, File fFileName, String headerContents, String... additionalInfo)
    {
        // Compares versions before importing. Outcomes: local version set but server version empty
        // fails; both empty succeeds with nothing imported; a server version older than the local
        // one fails and clears the local version; otherwise the file is imported.
        progressTextUpdate("Updating  " + sTableName);
        // cVers is the local version from the versions table, "" when absent; dVers is the header
        // value stored under the table's own name. The trailing "=" in the key keeps "users" from
        // matching "users_count".
        String cVers = getTableVersion(sTableName);
        String dVers = ParseURL(headerContents, sTableName);
        ArrayList<Integer> deletedIDs = new ArrayList<>();

        // A zero or absent <table>_count returns success without touching the table or its stored
        // version.
        if (CheckCountEmpty(sTableName, headerContents))
            return new UpdateDBResult(true, "Count was Empty", sTableName); //Count was zero. Nothing to do

        boolean log = true;
        UpdateDBResult updateLists;
        String filename = sTableName + ".csv";
        String newVersion = "";
        // Every "Z" is removed from the server version before it is compared with the local one in
        // checkOldVersion.
        dVers = dVers.replace("Z", "");

        if (!cVers.equals("") && dVers.equals(""))
        {
            return new UpdateDBResult(false, "Server Version Empty", sTableName);
        }
        else if (cVers.equals("") && dVers.equals(""))
        {
            return new UpdateDBResult(true, "Both Versions Empty", sTableName);
        }
        // Clearing the local version means cVers is empty on the next run, and checkOldVersion
        // then compares against the epoch default, so the next download is imported whatever its
        // version.
        if (checkOldVersion(cVers, dVers))
        {

            setTableVersion(sTableName, "");
            updateLists = new UpdateDBResult(false, "Server Older than our version", sTableName);
            log = false;
        }
        else
        {
            try
            {
                // Polls every 200 ms while XPressEntry.g_bPostAsyncRunning is set, with no
                // timeout, so the cleanup below does not start while that flag is raised.
                while (XPressEntry.g_bPostAsyncRunning)
                    Thread.sleep(200);
                // For the tables named below, rows with a non-zero created_locally are deleted
                // before the download is merged, so those local rows are replaced by whatever the
                // server file holds; other tables keep their local rows. This cleanup is its own
                // transaction, committed before the CSV import starts.
                db.beginTransaction();
                if (sTableName.equals("event_activities")) {
                    db.execSQL("DELETE FROM " + sTableName + " where created_locally <> 0");
                }
                else if(sTableName.equals("users")) {
                    db.execSQL("DELETE FROM " + sTableName + " where created_locally <> 0");
                } else if(sTableName.equals("fingerprints")) {
                    db.execSQL("DELETE FROM " + sTableName + " where created_locally <> 0");
                } else if(sTableName.equals("users_last_zone")) {
                    db.execSQL("DELETE FROM " + sTableName + " where created_locally <> 0");
                } else if(sTableName.equals("badges"))
                {
                    db.execSQL("DELETE FROM " + sTableName + " where created_locally <> 0");
                } else if(sTableName.equals("groups_users")) {
                    db.execSQL("DELETE FROM " + sTableName + " where created_locally <> 0");
                } else if(sTableName.equals("users_udfs")) {
                    db.execSQL("DELETE FROM " + sTableName + " where created_locally <> 0");
                } else if (sTableName.equals("muster_activities")) {

                    // The ids collected here come from the user_id column of rows with
                    // created_locally exactly 1, while the delete takes any non-zero value; they
                    // are appended to the result's DeletedList after the file's own deletions.
                    Cursor del = db.rawQuery("select * from " + sTableName + " WHERE created_locally = 1", null);
                    deletedIDs = getDeletedIDFromCursor(del);
                    del.close();
                    db.execSQL("DELETE FROM " + sTableName + " where created_locally <> 0");
                }else if (sTableName.equals("user_access_count")) {
                    db.execSQL("DELETE FROM " + sTableName + " where created_locally <> 0");
                }
                else if (sTableName.equals("readers"))
                {
                    // readers uses delete instead of execSQL so that an empty cleanup can be
                    // logged.
                    if (db.delete(sTableName, "created_locally <> 0", null) < 1)
                    {
                        Log.d(TAG, "updateList: reader delete count delete < 1");
                    }
                }
                Cursor c = db.rawQuery("select count(*) from " + sTableName, null);
                db.setTransactionSuccessful();
                c.close();
            } catch (Exception ex) {
                // A cleanup failure is logged and rolled back by the finally block, and the CSV
                // import below still runs.
                CrashReport.writeToFile(CrashReport.getStackTrace(ex));
                setErrorLogMessage("UPDATE LISTS: " + ex.toString());
            } finally {
                db.endTransaction();
            }
            // The CSV import runs in its own transaction, separate from the cleanup above, so a
            // failed import does not bring the deleted local rows back.
            updateLists = UpdateDatabaseFromCSVFile(fFileName.getAbsolutePath(), sTableName, additionalInfo);
            if(updateLists.DeletedList != null)
                updateLists.DeletedList.addAll(deletedIDs);
            else
                updateLists.DeletedList = deletedIDs;

            // For users, the users_offset header value is stored under the name users_offset on
            // success and cleared on failure.
            if (!updateLists.Success)
            {
                if (sTableName.equals("users")) {
                    setTableVersion("users_offset", "");
                }
            } else
            {
                if (sTableName.equals("users")) {
                    setTableVersion("users_offset", ParseURL(headerContents, "users_offset").trim());
                }
                newVersion = dVers;
            }
            // On success the table version becomes dVers; on failure it is set to "", so the next
            // run sees no local version and imports whatever the server sends.
            setTableVersion(sTableName, newVersion);
        }

        // log is false only on the older-server path, which skips the completion log line.
        if (log) {
            setLogMessage("Update Done " + sTableName);
        }
        return updateLists;
    }


    /**
     * Sets the column versions in the DB
     *
     * @param table   - tablename
     * @param version - server version
     */
    public void setTableVersion(String table, String version) {
        // The versions table holds one row per name. The name is concatenated into this count
        // query but bound as an argument in the update; a failure is logged and the stored version
        // is left unchanged.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM versions WHERE name = '" + table + "'", null)) {
            int count = -1;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            setLogMessage(count + ":version ppp rows count");
            final ContentValues cv = new ContentValues();

            // COUNT always returns one row, so count is 0 or more here and a missing name takes
            // the insert branch.
            if (count > 0) {
                cv.put("version", version);
                final String selection = "name=?";
                final String[] selectionArgs = {table};
                db.update("versions", cv, selection, selectionArgs);
            } else {
                cv.put("name", table);
                cv.put("version", version);

                db.insert("versions", null, cv);
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            setLogMessage("SetTableVersion: " + ex.toString());
        }
    }

    /**
     * Check if table given is empty
     *
     * @param tbl -  table name
     * @return true if table is empty
     */
    private boolean CheckTableEmpty(String tbl) {
        // Returns true only when count(*) reads 0; a query error returns false, the same as a
        // non-empty table.
        boolean is_empty = false;

        // Query for items from the database and get a cursor back
        try (Cursor wee = db.rawQuery( "SELECT count(*) from " + tbl, null)) {
            if (wee.moveToFirst() && wee.getCount() >= 1) {
                int iCount = wee.getInt(wee.getColumnIndex("count(*)"));
                setLogMessage("" + wee.getInt(wee.getColumnIndex("count(*)")));
                if (iCount <= 0)
                    is_empty = true;
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            setErrorLogMessage("Check Table Empty " + ex.toString());

        }
        return is_empty;
    }

    /**
     * Checks if count parameter is empty
     *
     * @param param   - parameter
     * @param HTMLStr - HTML String to be parsed for the parameter
     * @return true if count parameter is empty
     */
    private boolean CheckCountEmpty(String param, String HTMLStr) {
        // Looks up "<param>_count" in the header string: "&users_count=0" and no users_count key
        // at all both give true, while "&users_count=12" gives false.
        String count = ParseURL(HTMLStr, param + "_count");

        count = count.trim();

        // Only the exact text "0" counts as zero after trimming, so "00" is treated as a non-empty
        // count.
        return ((count.equals("0")) || (TextUtils.isEmpty(count)));
    }

    /**
     * Parse URL string
     *
     * @param _HTMLString - URL string
     * @param _param      - Parameters to be parse
     * @return Parsed string
     */
    public static String ParseURL(String _HTMLString, String _param) {
        // The key must appear framed as "&key=", matched case-insensitively; index holds its
        // position plus 1, so it is 0 when the key is absent and the method returns "". Only the
        // first occurrence is used.
        int index = _HTMLString.toUpperCase().indexOf(("&" + _param + "=").toUpperCase()) + 1;
        String output = "";

        if (index > 0) {
            // Worked trace for "&x=5&users_count=12&z=1" with param users_count (11 characters):
            // the key starts at 4, so index is 5 and outputStartIndex is 11 + 2 + 5 = 18, one past
            // the value's first character at 17.
            int outputStartIndex = (_param == null ? 0 : _param.length()) + 2 + index;
            // The search for the next "&" starts at the value's first character; in the trace it
            // finds position 19, so outputEndIndex is 20.
            int outputEndIndex = (_HTMLString.toUpperCase().indexOf(("&").toUpperCase(), outputStartIndex - 1)) + 1;

            // With no later "&" the value runs to the end of the string: outputEndIndex becomes
            // length + 1 so the end index below equals the length.
            if (outputEndIndex <= 0)
                outputEndIndex = (_HTMLString == null ? 0 : _HTMLString.length()) + 1;

            // The end expression reduces to outputEndIndex - 1, giving substring(17, 19) = "12" in
            // the trace. The value keeps its original case and is not trimmed.
            output = _HTMLString.substring(outputStartIndex - 1, (outputEndIndex + outputStartIndex - 1- outputStartIndex));
        }


        return output;
    }

    /**
     * Returns list of id's that have been deleted
     *
     * @param c cursor of data
     * @return ID list
     */
    private ArrayList<Integer> getDeletedIDFromCursor(Cursor c) {
        // A null cursor returns null; updateList appends the result with addAll, so its caller
        // always passes a cursor.
        if (c == null)
            return null;
        ArrayList<Integer> returnList = new ArrayList<>();

        // A fresh cursor sits before the first row, so moveToNext visits every row. Ids come from
        // the user_id column, not id, and repeats are dropped with a linear contains check.
        while (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("user_id"));
            if (!returnList.contains(id))
                returnList.add(id);
        }

        return returnList;
    }

    /**
     * Gets table version
     *
     * @param sTableName - table name
     * @return - Table version
     */
    public String getTableVersion(String sTableName) {
        // Returns the trimmed stored version, or "" when there is no row for the name or any
        // runtime error occurs. The name is concatenated into the SQL.
        String retVal = "";

        try {
            Cursor c = db.rawQuery ("SELECT * FROM versions " +
                    "WHERE name='" + sTableName + "'", null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        if (c.moveToFirst())
                            retVal = c.getString(c.getColumnIndex("version"));
                        // A NULL version makes trim throw, and the RuntimeException catch turns
                        // that into "".
                        retVal = retVal.trim();
                    }
                } finally {
                    c.close();
                }
            }
        } catch (RuntimeException ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            setErrorLogMessage("Error: " + ex.toString());
            retVal = "";
        }
        return retVal;
    }

    //Return true if older
    //Return false if newer
    private boolean checkOldVersion(String oldestVersion, String newerVersion) {
        // Returns true only when the server version (newerVersion) is earlier than the local one
        // (oldestVersion); equal or later server versions return false and let the import go
        // ahead.
        try {
            // Both sides parse with the same pattern and default time zone. SimpleDateFormat.parse
            // reads only the leading part that matches, so text after the seconds is ignored.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date newer = sdf.parse(newerVersion);
            // An empty or null local version keeps this epoch default, so any parsable server
            // version counts as newer.
            Date oldest = sdf.parse("1970-01-01 00:00:00");
            if (oldestVersion != null && oldestVersion.length() > 0) {
                oldest = sdf.parse(oldestVersion);
            }

            if (newer != null) {
                setLogMessage("local: " + oldest + " \n download: " + newer); //Logging purposes only
                // compareTo orders by instant: positive means the server is newer, negative older,
                // and zero is logged and treated as not older.
                int compare = newer.compareTo(oldest);
                if (compare > 0) {
                    return false;
                } else if (compare < 0) {
                    return true;
                } else {
                    setLogMessage("datetime equal");
                    return false;
                }
            } else {
                throw new NullPointerException();
            }
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
            setLogMessage("checkoldversion: " + ex.toString());
            // If either side fails to parse, the raw strings are compared character by character,
            // which follows time order only for the same fixed-width layout; for example "10:05"
            // sorts after "09:59" because "1" is greater than "0". With an empty local version or
            // equal strings the method falls through to false.
            if (oldestVersion != null && oldestVersion.length() > 0) {
                int c = newerVersion.compareTo(oldestVersion);
                if (c > 0) {
                    setLogMessage("d greater than c");
                    return false;
                } else if (c < 0) {
                    setLogMessage("d less than c");
                    return true;
                }
            }
        }
        return false;
    }

    //Log Methods
    private void setLogMessage(String logMessage) {
        // Info lines go to the platform log under the tag "Info-CoreDatabase"; error lines below
        // use "Error-CoreDatabase".
        Log.d("Info-" + TAG, logMessage);

    }

    private void setErrorLogMessage(String logMessage) {
        Log.e("Error-" + TAG, logMessage);

    }

    /**
     * Posts to the UI thread only when mContext is an Activity; with any other context the text is
     * dropped. The dialog check runs inside the posted runnable because the dialog may be
     * dismissed before it runs.
     */
    public void progressTextUpdate(String progressText)
    {
        if (mContext instanceof Activity)
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {

                    if ((mPDialog != null) && (mPDialog.isShowing())) {
                       mPDialog.setProgressText (progressText);
                    }
                }
            });
    }

    /**
     * Updates dialog progress
     *
     * @param update Update String
     */
    public void updateDialogProgress(String update) {
        // Same posting rules as progressTextUpdate, for the progress line. The catch covers only
        // the posting; the dialog call runs later on the UI thread, outside it.
        final String updateFinal = update;
        try {
            if (mContext instanceof Activity)
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {

                        if ((mPDialog != null) && (mPDialog.isShowing())) {
                            mPDialog.setProgress(updateFinal);
                        }
                    }
                });
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }
    }

    /**
     * Update consol in Dialog
     *
     * @param update Update string
     */
    public void updateDialogSPrint(String update) {
        // Same posting rules as updateDialogProgress, for the console text of the dialog.
        final String updateFinal = update;
        try {
            if (mContext instanceof Activity)
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {

                        if ((mPDialog != null) && (mPDialog.isShowing())) {
                            mPDialog.setSPrint(updateFinal);
                        }
                    }
                });
        } catch (Exception ex) {
            CrashReport.writeToFile(CrashReport.getStackTrace(ex));
        }
    }

    /**
     * Hands the built URL to a local broadcast under the "URL" extra; this class does not download
     * anything itself.
     */
    private void updateAppAfterDownload(String url) {
        Intent appDownload = new Intent("com.melbevio.xpressentry.action.VERSION_UPDATING");
        appDownload.putExtra("URL", url);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(appDownload);
    }
}
