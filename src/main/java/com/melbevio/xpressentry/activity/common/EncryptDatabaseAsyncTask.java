/*
 * Rekeys both databases in the background with SQLCipher. It calls closeConnection on the database
 * singleton, then changes each file's password from the current key to the new one. The new key's
 * encrypted form is stored only after both files succeed, and the log database is then opened with
 * the new key to create the activity queue table if it is missing. If either file fails, the files
 * already changed are set back, a crash-file entry is written and the result is false, which
 * onPostExecute does not read.
 */
package com.melbevio.xpressentry.activity.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.Conversions;
import com.melbevio.xpressentry.util.Utils;

import net.sqlcipher.database.SQLiteDatabase;

import java.security.SecureRandom;

/**
 * <p>
 * Encrypts xpe.db and xpressentry_log.db with a new random key, or decrypts them again, when the
 * reader profile's "encrypt_database" setting says so.
 * </p>
 * The key is kept in pref "secretDatabaseKey", itself encrypted by {@link Utils#encryptKey}. When
 * the key cannot be stored safely the databases stay as they are. Either way "first_time" is
 * cleared and message 6 (switch mode) is sent.
 */
public class EncryptDatabaseAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final boolean bEncrypt;
    private final Handler handler;

    public EncryptDatabaseAsyncTask(Context context, boolean bEncrypt, Handler handler) {
        // Uses the application context, so the running task keeps no reference to an activity.
        this.context = context.getApplicationContext();
        this.bEncrypt = bEncrypt;
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String oldKey = Utils.getDecryptKey(context);
            String newKey = "";
            String storedKey = "";
            if (bEncrypt) {
                // 32 random bytes give a 64-character hex key.
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                newKey = Conversions.toHex(random);
                storedKey = Utils.encryptKey(newKey);
                if (storedKey.isEmpty()) {
                    return false;
                }
            }
            // Called before rekeying so that no open handle keeps using the old key while the
            // files change.
            DatabaseSingleton.get().closeConnection();
            String[] names = {prefs.getString("dbName", "xpe.db"), "xpressentry_log.db"};
            // Counts the files already rekeyed, so the rollback touches only those. For example,
            // if the log file fails, only the main file goes back to the old key.
            int rekeyed = 0;
            try {
                for (String name : names) {
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), oldKey, null);
                    db.changePassword(newKey);
                    db.close();
                    rekeyed++;
                }
            } catch (Exception e) {
                for (int i = 0; i < rekeyed; i++) {
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(names[i]), newKey, null);
                    db.changePassword(oldKey);
                    db.close();
                }
                throw e;
            }
            // Written only after both files carry the new key, so the stored key changes only once
            // the files use it.
            prefs.edit().putString("secretDatabaseKey", storedKey).apply();
            SQLiteDatabase log = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("xpressentry_log.db"), newKey, null);
            log.rawExecSQL("CREATE TABLE IF NOT EXISTS activity_queue (id INTEGER PRIMARY KEY, request VARCHAR(255), user_id VARCHAR(255), door_id VARCHAR(255), reader_id VARCHAR(255), timestamp TICKS, badge_no VARCHAR(255), enter_exit VARCHAR(255), status VARCHAR(255), message_content TEXT, deleted_at TICKS); ");
            log.close();
            return true;
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("first_time", false).apply();
        if (handler != null) {
            handler.sendEmptyMessage(6);
        }
    }
}
