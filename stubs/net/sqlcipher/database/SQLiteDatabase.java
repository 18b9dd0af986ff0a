/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: the served library's native code is built for
 * Android and cannot load on the JVM. It hands every call on to android.database.sqlite (real SQLite under
 * Robolectric) and takes the key calls without encrypting.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import java.io.File;

public class SQLiteDatabase {

    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * This body is empty here, unlike SQLCipher, where this call loads the native cipher libraries
     * before any database is opened.
     */
    public static void loadLibs(android.content.Context context) {
    }

    /**
     * The password and factory are ignored, so the file is opened as plain SQLite, whereas
     * SQLCipher keys the file with the password.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openOrCreateDatabase(new File(path), password, factory);
    }

    /** Runs a statement; the cipher pragmas and key calls of SQLCipher have nothing to do here. */
    public void rawExecSQL(String sql) {
        String s = sql.trim().toLowerCase();
        if (s.startsWith("pragma cipher") || s.startsWith("pragma key") || s.startsWith("pragma rekey")) {
            return;
        }
        db.execSQL(sql);
    }

    /** SQLCipher re-keys the file here; this stand-in keeps it plain. */
    public void changePassword(String password) {
    }

    public void execSQL(String sql) throws SQLException {
        rawExecSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        db.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public String getPath() {
        return db.getPath();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }
}
