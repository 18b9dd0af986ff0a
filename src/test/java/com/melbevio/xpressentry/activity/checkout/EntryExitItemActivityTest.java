/*
 * Tests the item check-in/check-out screen, driving it by badge and item scans. Setup seeds a site
 * with Bob and two items (users_udfs 11 and 12, values L-11 and R-12) that are neither checked in
 * nor out. Each test sets XPressEntry.g_Mode before building the activity. Scans go through
 * submitBadge and submissions through the Submit button, with the main looper idled after each
 * one. queued reads and then deletes activity_queue, so each call returns only the requests made
 * since the previous call.
 */
package com.melbevio.xpressentry.activity.checkout;

import static com.melbevio.xpressentry.activity.multiuserentry.GroupRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntryExitItemActivityTest {

    private EntryExitItemActivity activity;

    @Before
    public void setUp() throws Exception {
        site();
        // The empty last argument contrasts with "Badge Lost" given to Val below, which the screen
        // shows as the refusal.
        user(2, "Bob", "Baker", "1002", "");
        row("udfs", "id", 1, "name", "Laptop");
        row("udfs", "id", 2, "name", "Radio");
        // The empty status means the item is neither checked in nor out. After a submit, it reads
        // "checked_in:" or "checked_out:" followed by more text.
        row("users_udfs", "id", 11, "user_id", 2, "udf_id", 1, "value", "L-11", "status", "");
        row("users_udfs", "id", 12, "user_id", 2, "udf_id", 2, "value", "R-12", "status", "");
    }

    private void start(Mode mode) {
        // Set before the activity is built so the screen opens in this mode.
        XPressEntry.g_Mode = mode;
        activity = Robolectric.buildActivity(EntryExitItemActivity.class).setup().get();
    }

    private void scan(String... values) {
        for (String value : values) {
            // The first scan after the prompt identifies the user; later scans are matched against
            // that user's item values.
            activity.submitBadge(false, value);
            idle();
        }
    }

    private void submit() {
        activity.findViewById(R.id.btnSubmit).performClick();
        idle();
    }

    private static List<String> queued() {
        List<String> rows = new ArrayList<>();
        // The message is cut at "&raw_badge_data", so "ALLOW&itemChecked=11;12&raw_badge_data…"
        // compares as "ALLOW&itemChecked=11;12".
        try (Cursor c = db().rawQuery("SELECT request, user_id, message_content FROM activity_queue ORDER BY id", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + ":" + c.getString(1) + ":" + c.getString(2).split("&raw_badge_data")[0]);
        }
        // Deleting the rows just read makes the next call see only newer requests.
        db().ExecuteNonQuery("DELETE FROM activity_queue");
        return rows;
    }

    private static String status(int item) {
        return one("SELECT status FROM users_udfs WHERE id = ?", String.valueOf(item));
    }

    @Test
    public void itemsAreCheckedInThenOut() {
        start(Mode.MODE_ENTRY_ITEM);
        scan("1002");
        assertEquals("Baker, Bob", ((TextView) activity.findViewById(R.id.tvScannedUser)).getText().toString());
        scan("L-11", "R-12");
        // Two items were scanned after the badge, so the counter reads 2.
        assertEquals("2", ((TextView) activity.findViewById(R.id.tvCount)).getText().toString());
        submit();
        // One ACCESS request for user 2 names both checked item ids, 11 and 12, joined by ';'.
        assertEquals(List.of("ACCESS:2:ALLOW&itemChecked=11;12"), queued());
        assertTrue(status(11).startsWith("checked_in:"));

        // the result times out back to the badge prompt; the toggle turns the screen to exit
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        // The view argument is not needed, so null is passed; the mode flips from entry to exit
        // items.
        activity.changeEntryExitMode(null);
        assertEquals(Mode.MODE_EXIT_ITEM, XPressEntry.g_Mode);
        scan("1002", "L-11", "R-12");
        submit();
        assertEquals(List.of("ACCESS:2:ALLOW&itemChecked=11;12"), queued());
        assertTrue(status(12).startsWith("checked_out:"));
    }

    @Test
    public void exitNeedsEveryCheckedInItemAndRefusesOthers() {
        // Every item starts as checked in, so an exit expects both 11 and 12.
        db().ExecuteNonQuery("UPDATE users_udfs SET status = 'checked_in:2026-01-01'");
        start(Mode.MODE_EXIT_ITEM);
        // Only L-11 is scanned, so R-12 (id 12) is missing.
        scan("1002", "L-11");
        submit();
        // The denial is queued with the missing item's id.
        assertEquals(List.of("ACCESS:2:Missing Item on Exit&missing_items=12"), queued());
        assertEquals(activity.getString(R.string.ACCESS_DENIED), ((TextView) activity.findViewById(R.id.tvScanItemStatus)).getText().toString());
        // A refused exit leaves even the scanned item checked in.
        assertEquals("checked_in:2026-01-01", status(11));

        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        // X-99 belongs to no user item, so the scan is queued as unassociated with the raw value
        // attached.
        scan("1002", "X-99");
        assertEquals(List.of("ACCESS:2:" + activity.getString(R.string.scan_unassociated_item) + "&unassigned_item_value=X-99"), queued());
    }

    @Test
    public void aRefusedUserSeesTheRefusalThenTheScanPromptReturns() {
        user(3, "Val", "Lost", "1003", "Badge Lost");
        start(Mode.MODE_EXIT_ITEM);
        scan("1003");
        // A refused user's name and refusal text are shown together, before any item scan.
        assertEquals("Lost, Val Badge Lost", ((TextView) activity.findViewById(R.id.tvScannedUser)).getText()
                + " " + ((TextView) activity.findViewById(R.id.tvScanItemStatus)).getText());

        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        // Ten seconds later the badge prompt is back, and a new user can be scanned.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPresentBadgeLayout).getVisibility());
        scan("1002");
        assertEquals("Baker, Bob", ((TextView) activity.findViewById(R.id.tvScannedUser)).getText().toString());
    }
}
