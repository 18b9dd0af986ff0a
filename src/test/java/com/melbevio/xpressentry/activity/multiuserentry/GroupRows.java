/*
 * Builds the shared fixture for the multi-user, vehicle and item tests on top of the app's core
 * database and default preferences. site() makes media playback and AsyncTask work finish at once,
 * inserts zones 1 and 2 with door 1 between them, and points the reader at that door. user() adds
 * a user plus one badge with the same id. Tests call site() and user() before building an
 * activity, then idle() after each action so work posted to the main looper has run.
 */
package com.melbevio.xpressentry.activity.multiuserentry;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rows and settings the group, vehicle and item tests share: one door from Outside (1) into the Yard (2). */
public final class GroupRows {

    private GroupRows() {
    }

    public static CoreDatabase db() {
        return DatabaseSingleton.get().getCoreDB();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** table, then column/value pairs */
    public static void row(String table, Object... cells) {
        ContentValues values = new ContentValues();
        // Cells are read in column/value pairs and every value is stored as its String.valueOf
        // text, so row("zones", "id", 1) puts the string "1"; an odd count of cells throws on
        // cells[i + 1].
        for (int i = 0; i < cells.length; i += 2) values.put((String) cells[i], String.valueOf(cells[i + 1]));
        db().insert(table, null, values);
    }

    public static String one(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            // Only the first column of the first row is read; no matching row gives null, and
            // try-with-resources closes the cursor either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** a fresh app (TestSupport lets the database go), then the site */
    public static void site() {
        TestSupport.grantStartPermissions();
        // Every media source reports a 10 ms duration with no preparation delay, so any sound an
        // activity plays can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        // AsyncTask work runs on the calling thread as soon as it is executed, so its result is
        // already posted when the caller returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        row("zones", "id", 1, "name", "Outside");
        row("zones", "id", 2, "name", "Yard");
        row("doors", "id", 1, "name", "Gate", "zone_1_id", 1, "zone_2_id", 2);
        // commit() writes synchronously, so an activity built right after site() reads door 1 and
        // reader 1.
        prefs().edit().putInt("current_door_id", 1).putInt("reader_id", 1).commit();
    }

    /** a user with one badge; a non-empty invalid text denies the badge */
    public static void user(int id, String first, String last, String badge, String invalid) {
        row("users", "id", id, "first_name", first, "last_name", last, "company_id", 1, "picture", "", "last_form_field_response", "");
        // The badge id equals the user id, so each user gets exactly one badge; an empty invalid
        // text leaves the badge usable.
        row("badges", "id", id, "user_id", id, "badge_no", badge, "invalid", invalid);
    }

    public static void idle() {
        // Runs the main-looper tasks that are due now without moving the clock forward.
        ShadowLooper.idleMainLooper();
    }
}
