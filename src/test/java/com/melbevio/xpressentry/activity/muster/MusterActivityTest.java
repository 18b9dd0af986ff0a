/*
 * Tests muster mode on rows loaded through SyncedRows. Zones are -1, hazard zone 10, and muster
 * point 20 outside; users 1 to 3 were last seen in zone 10 and user 4 is already in zone 20. The
 * preferences set iMode 3 and reader 3, so startInMusterMode builds StartupActivity and follows
 * the intent it starts into MusterActivity. The tests scan badges or mark users by hand, then
 * check the missing and scanned counts, the MUSTER and FINISH_MUSTER rows queued in
 * activity_queue, and where users_last_zone leaves each user. They also check the disconnected
 * icon, unknown badges, remain-in-zone and unticking a zone in Settings.
 */
package com.melbevio.xpressentry.activity.muster;

import static com.melbevio.xpressentry.SyncedRows.idle;
import static com.melbevio.xpressentry.SyncedRows.prefs;
import static com.melbevio.xpressentry.SyncedRows.row;
import static com.melbevio.xpressentry.SyncedRows.rows;
import static com.melbevio.xpressentry.SyncedRows.user;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.SyncedRows;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.classes.XPressEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MusterActivityTest {

    @Before
    public void syncedZones() throws Exception {
        SyncedRows.prepare();
        row("zones", "id", -1, "name", "All Zones", "is_muster_point", 1, "is_hazard_area", 1, "zone_outside", 0);
        row("zones", "id", 10, "name", "Building A", "is_muster_point", 0, "is_hazard_area", 1, "zone_outside", 0);
        row("zones", "id", 20, "name", "Assembly Point", "is_muster_point", 1, "is_hazard_area", 0, "zone_outside", 1);
        user(1, "Ann", "Able", "1001");
        user(2, "Bob", "Baker", "1002");
        user(3, "Cid", "Cole", "1003");
        user(4, "Dee", "Dole", "1004");
        for (int id = 1; id <= 3; id++) {
            // The hour part is "0" + id, so user 3 has the latest entry time and sorts to the top
            // of the missing list.
            row("users_last_zone", "user_id", id, "zone_id", 10, "current_zone_timestamp", "2024-05-01 0" + id + ":00:00");
        }
        // Already at the assembly point, which is no hazard area: never missing.
        row("users_last_zone", "user_id", 4, "zone_id", 20, "current_zone_timestamp", "2024-05-01 04:00:00");
        // apply() makes the values visible in memory at once, before StartupActivity reads them.
        prefs().edit().putBoolean("first_time", false).putInt("iMode", 3).putInt("reader_id", 3)
                .putBoolean("allow_finishing_muster", true).apply();
    }

    private MusterActivity startInMusterMode() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = Shadows.shadowOf(startup).getNextStartedActivity();
        // Startup must go straight to MusterActivity; the activity is then built from that intent
        // so it receives the same extras.
        assertEquals(MusterActivity.class.getName(), next.getComponent().getClassName());
        MusterActivity a = Robolectric.buildActivity(MusterActivity.class, next).setup().get();
        idle();
        return a;
    }

    private static String text(MusterActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aScanAndAHandMarkMusterTwoOfThreeThenFinishMusterIsQueued() {
        MusterActivity a = startInMusterMode();
        assertEquals(20, prefs().getInt("muster_to_zone_id", -1));
        // Three users are missing: users 1 to 3 in hazard zone 10. Zone 20 is no hazard area, so
        // user 4 is not counted.
        assertEquals(" (3)", text(a, R.id.tV_MissingCount));

        a.submitBadge("1001");
        idle();
        assertEquals(a.getString(R.string.muster_success_2), text(a, R.id.tvAccessStatus));
        // Back leaves the scan result and returns to the lists.
        a.onBackPressed();
        idle();
        RecyclerView missing = a.findViewById(R.id.lV_missingUserList);
        assertEquals(2, missing.getAdapter().getItemCount());
        assertEquals(" (2)", text(a, R.id.tV_MissingCount));

        // By hand: the top row of the missing list (Cole, the latest to enter), then Submit.
        missing.getChildAt(0).findViewById(R.id.standard_list_item).performClick();
        idle();
        a.findViewById(R.id.btnSubmit).performClick();
        idle();
        a.onBackPressed();
        idle();
        assertEquals(" (1)", text(a, R.id.tV_MissingCount));
        a.findViewById(R.id.navigation_scanned).performClick();
        idle();
        assertEquals(" (2)", text(a, R.id.tV_ScannedCount));

        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_finishmuster, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Only users 1 and 3 are mustered, each into zone 20, and the finish request carries user
        // -1.
        assertEquals(Arrays.asList(
                "MUSTER|1|&first_name=Ann&last_name=Able&zone_id=20&raw_badge_data=1001&activity_form_data=&searched=false&muster_site_id=-1",
                "MUSTER|3|&first_name=Cid&last_name=Cole&zone_id=20&raw_badge_data=&activity_form_data=&searched=true&muster_site_id=-1",
                "FINISH_MUSTER|-1|&raw_badge_data=&activity_form_data=&searched=false&muster_site_id=-1"),
                rows("SELECT request, user_id, message_content FROM activity_queue ORDER BY id"));
        // Mustered users are moved to zone 20, while unmustered user 2 stays in zone 10.
        assertEquals(Arrays.asList("1|20", "2|10", "3|20", "4|20"),
                rows("SELECT user_id, zone_id FROM users_last_zone ORDER BY user_id"));
    }

    @Test
    public void theConnectionStatusShowsTheServerDisconnected() {
        XPressEntry.g_bConnectedToServer = false;
        MusterActivity a = startInMusterMode();
        ImageView status = a.findViewById(R.id.action_bar).findViewById(R.id.ivConnectionStatus);
        // With the server flag off, the action bar's status icon is built from ic_arrow3.
        assertEquals(R.drawable.ic_arrow3, Shadows.shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anUnknownBadgeCountsOnceAndRemainInZoneKeepsTheZone() {
        prefs().edit().putBoolean("muster_remain_in_zone", true).apply();
        MusterActivity a = startInMusterMode();
        a.submitBadge("9999");
        idle();
        a.onBackPressed();
        a.submitBadge("9999");
        // The same unknown badge is scanned twice; both scans are logged in muster_activities
        // under user -1, yet the scanned count grows by only one for them.
        idle();
        a.onBackPressed();
        a.submitBadge("1002");
        idle();
        a.onBackPressed();
        idle();
        assertEquals(" (2)", text(a, R.id.tV_MissingCount));
        a.findViewById(R.id.navigation_scanned).performClick();
        idle();
        assertEquals(" (2)", text(a, R.id.tV_ScannedCount));
        assertEquals(Arrays.asList("-1|9999", "-1|9999", "2|1002"),
                rows("SELECT user_id, badge_no FROM muster_activities ORDER BY id"));
        // With muster_remain_in_zone set, a mustered user keeps zone 10 instead of moving to the
        // muster point.
        assertEquals(Arrays.asList("2|10"), rows("SELECT user_id, zone_id FROM users_last_zone WHERE user_id = 2"));

        // Settings: Building A no longer mustered, so nobody is missing there.
        a.findViewById(R.id.navigation_settings).performClick();
        idle();
        ListView zones = a.findViewById(R.id.lv_zones);
        // List position 2 holds zone 10; unticking it leaves only "20" in muster_from_zone_ids.
        View buildingA = zones.getAdapter().getView(2, null, zones);
        ((CheckBox) buildingA.findViewById(R.id.chkBox)).performClick();
        assertEquals("20", prefs().getString("muster_from_zone_ids", ""));
        a.findViewById(R.id.navigation_missing).performClick();
        idle();
        // No user was last seen in a mustered zone except the ones already at 20, so the missing
        // count drops to 0.
        assertEquals(" (0)", text(a, R.id.tV_MissingCount));
    }
}
