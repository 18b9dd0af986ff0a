/*
 * Seeds one small synced site so door-access tests start from known rows and reader settings. load
 * resets the app, points the reader at reader 1, door 1 and verify zone 2, then inserts zones,
 * doors, groups, their links and three users. It returns the open database. row is the one writer,
 * and it stores every value as text. lastQueued reads back the newest queued request after a test
 * acts, so a single string comparison can check what would be sent.
 */
package com.melbevio.xpressentry;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import org.robolectric.RuntimeEnvironment;

/**
 * A small synced site in xpe.db, written through the app's own database classes: zones Outside (1)
 * and Main (2), door 1 from 1 into 2 (readers 1 in, 2 out), door 2 "Loading Dock" switched to by
 * the door tag D-2; Alice 1001 (Staff: zones 1 and 2, reader 1), Bob 1002 (Staff, badge expired),
 * Carol 1003 (Yard: zone 1 only). This reader is reader 1 at door 1.
 */
public final class SiteData {

    private SiteData() {
    }

    public static CoreDatabase load(String verificationMethods) {
        // This comes first because it resets the static database handle; DatabaseSingleton.get()
        // below then opens this test's xpe.db and not one left from an earlier test.
        TestSupport.grantStartPermissions();
        prefs().edit().putInt("reader_id", 1).putInt("current_door_id", 1).putInt("current_verify_zone_id", 2)
                .putString("verification_methods", verificationMethods).apply();
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        row(db, "zones", "id", 1, "name", "Outside", "zone_outside", 1);
        row(db, "zones", "id", 2, "name", "Main", "zone_outside", 0);
        row(db, "doors", "id", 1, "name", "Main Entrance", "zone_1_id", 1, "zone_2_id", 2,
                "external_entry_reader_id", 1, "external_exit_reader_id", 2);
        // The tag badge has no user_id and must exist before door 2 points at it through badge_id
        // 9.
        row(db, "badges", "id", 9, "badge_no", "D-2");
        row(db, "doors", "id", 2, "name", "Loading Dock", "zone_1_id", 1, "zone_2_id", 2, "badge_id", 9);
        row(db, "groups", "id", 1, "name", "Staff");
        row(db, "groups", "id", 2, "name", "Yard");
        // Staff (group 1) gets zones 2 and 1, while Yard (group 2) gets only zone 1, so Carol
        // lacks Main, the verify zone set above.
        row(db, "groups_zones", "id", 1, "group_id", 1, "zone_id", 2);
        row(db, "groups_zones", "id", 2, "group_id", 1, "zone_id", 1);
        row(db, "groups_zones", "id", 3, "group_id", 2, "zone_id", 1);
        // Only Staff is linked to reader 1; Yard has no reader row at all.
        row(db, "groups_readers", "id", 1, "group_id", 1, "reader_id", 1);
        user(db, 1, "Alice", "1001", "2099-01-01", 1);
        // Bob's expiration date lies in the past, which gives the expired-badge case while his
        // group matches Alice's.
        user(db, 2, "Bob", "1002", "2020-01-01", 1);
        user(db, 3, "Carol", "1003", "2099-01-01", 2);
        return db;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The user, badge and groups_users rows all share the id, so ids 1 to 3 never clash with the
     * door tag's badge 9. The employee number is derived from the badge, e.g. "1001" gives
     * "E-1001".
     */
    static void user(CoreDatabase db, int id, String name, String badge, String expires, int group) {
        row(db, "users", "id", id, "first_name", name, "last_name", "Tester", "employee_no", "E-" + badge,
                "picture", "", "last_form_field_response", "",
                "start_date", "2020-01-01 00:00:00", "end_date", "2099-01-01 00:00:00");
        row(db, "badges", "id", id, "user_id", id, "badge_no", badge, "facility_code", "1", "invalid", "",
                "activation_date", "2020-01-01", "expiration_date", expires);
        row(db, "groups_users", "id", id, "group_id", group, "user_id", id);
    }

    /**
     * pairs alternates column name and value. Each value goes through String.valueOf, so an int 1
     * is stored as "1". An odd count throws at pairs[i + 1].
     */
    public static void row(CoreDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        db.insert(table, null, values);
    }

    /** The newest activity_queue row as "request|user_id|door_id|enter_exit|badge_no|message_content". */
    public static String lastQueued(CoreDatabase db) {
        try (Cursor c = db.GetDataRowsBySQL("SELECT request, user_id, door_id, enter_exit, badge_no, message_content"
                + " FROM activity_queue ORDER BY id DESC LIMIT 1")) {
            // An empty queue gives "" rather than an exception.
            if (!c.moveToFirst()) {
                return "";
            }
            StringBuilder sb = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) {
                // Columns after the first are joined with '|'; a null column appends as the text
                // "null".
                sb.append('|').append(c.getString(i));
            }
            return sb.toString();
        }
    }
}
