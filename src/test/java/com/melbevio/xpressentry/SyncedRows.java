package com.melbevio.xpressentry;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.db.XPEDatabaseHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows as a sync leaves them in xpe.db, written through the app's own database classes, for the
 * screen tests; plus the device setup those screens need (grants, a media player that plays,
 * AsyncTasks that finish before the next step).
 */
public final class SyncedRows {

    private SyncedRows() {
    }

    /** A fresh xpe.db for this test (the database classes keep their handle in static fields). */
    public static CoreDatabase prepare() throws Exception {
        TestSupport.grantStartPermissions();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        XPressEntry.g_Mode = null;
        XPressEntry.g_iEventID = -1;
        DatabaseSingleton.get().closeConnection();
        Field helper = XPEDatabaseHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        return DatabaseSingleton.get().getCoreDB();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** One row; the values come as column, value pairs. */
    public static void row(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        DatabaseSingleton.get().getCoreDB().insert(table, null, values);
    }

    /** A user with one badge; a sync stores empty text for a missing picture. */
    public static void user(int id, String first, String last, String badge, Object... more) {
        Object[] pairs = new Object[8 + more.length];
        Object[] base = {"id", id, "first_name", first, "last_name", last, "picture", ""};
        System.arraycopy(base, 0, pairs, 0, 8);
        System.arraycopy(more, 0, pairs, 8, more.length);
        row("users", pairs);
        row("badges", "user_id", id, "badge_no", badge, "invalid", "");
    }

    /** Each row of the query as its columns joined by '|'. */
    public static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = DatabaseSingleton.get().getCoreDB().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                out.add(sb.toString());
            }
        }
        return out;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
