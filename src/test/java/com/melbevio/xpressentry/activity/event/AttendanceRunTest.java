/*
 * Runs an attendance session end to end on one reader. The StandInServer is seeded with a reader
 * profile that starts in EVENTS mode, two zones, four users and three last-zone rows. Each screen
 * (setup, Event, Muster, activity log) is built from the intent the previous one started. Muster's
 * missing and scanned counts are checked after each action. At the end, Update from Server drains
 * activity_queue and the five posted requests are compared in order. tearDown clears global
 * XPressEntry flags because they outlive the test.
 */
package com.melbevio.xpressentry.activity.event;

import static com.melbevio.xpressentry.TestSupport.waitFor;
import static com.melbevio.xpressentry.SyncedRows.idle;
import static com.melbevio.xpressentry.SyncedRows.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import com.melbevio.standin.server.StandInServer;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.SyncedRows;
import com.melbevio.xpressentry.activity.activitylog.UserLogActivity;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.activity.muster.MusterUserScanFragment;
import com.melbevio.xpressentry.classes.XPressEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * End-to-end run: a reader synced from the stand-in back-end starts in Events mode, admits an
 * invited user and refuses another, switches to Muster, musters two of three people (a scan, a tap on the missing
 * row, the list drawn to target/muster-missing.png) and finishes the muster, reads
 * the scans back in the activity log, and the queued requests reach the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttendanceRunTest {
    /**
     * Assigned inside the test and stopped in tearDown.
     */
    private StandInServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
        // These static flags outlive the test, so they are cleared to keep a later test from
        // starting with an update, a post or a connection still marked.
        XPressEntry.g_bUpdatingLists = false;
        XPressEntry.g_bPostAsyncRunning = false;
        XPressEntry.g_bConnectedToServer = false;
    }

    @Test
    public void eventThenMusterThenTheLogAndTheServerHasTheRequests() throws Exception {
        SyncedRows.prepare();
        mServer = StandInServer.start();
        // startup_mode EVENTS matches the EventActivity expected as the first screen. The muster
        // flags go with the Muster switch and the Finish muster step below.
        mServer.putRow("reader_profiles", Map.of("id", "1", "startup_mode", "EVENTS", "enable_musters", "True", "allow_finishing_muster", "True"));
        mServer.putRow("zones", Map.of("id", "-1", "name", "All Zones", "is_muster_point", "True", "is_hazard_area", "True", "parent_zone_id", "0", "zone_outside", "False"));
        // A hazard area that users 1 to 3 are last in through their last-zone rows, matching the
        // missing count of three when Muster opens.
        mServer.putRow("zones", Map.of("id", "2", "is_hazard_area", "True"));
        // Four users; user 4 gets no last-zone row.
        for (int id = 1; id <= 4; id++) {
            // The users list as a server sends it, with its picture column (empty: no photo).
            mServer.putRow("users", Map.of("id", "" + id, "picture", ""));
        }
        for (int id = 1; id <= 3; id++) {
            mServer.putRow("users_last_zone", Map.of("id", "" + id, "user_id", "" + id, "zone_id", "2", "current_zone_timestamp", "2024-05-01 08:00:00"));
        }
        // Gives the device a fixed Android ID before setup connects.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "7c1e5a9b3d2f4e60");

        StartupActivity setup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TestSupport.typeServerAndConnect(setup, mServer, mServer.getSetupLogin()[1], null);
        // Connecting finishes asynchronously, so the test polls until the setup screen has started
        // its next screen.
        waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());

        // Events: the seeded Safety Briefing lets the Staff group in; the visitor is not on its list.
        EventActivity events = Robolectric.buildActivity(EventActivity.class, next).setup().get();
        ((RecyclerView) events.findViewById(R.id.rvEvent)).getChildAt(0).performClick();
        // Begins the selected event; its records are posted with event_id 1.
        events.findViewById(R.id.btnBeginEvent).performClick();
        idle();
        // Granted, and later posted as EVENT for user 2 with ALLOW.
        events.submitBadge("1002");
        idle();
        assertEquals(events.getString(R.string.granted), ((TextView) events.findViewById(R.id.tvAccessStatus)).getText().toString());
        events.onBackPressed();
        // Refused on screen as "Not On Event List", but posted for user 4 as "Not on event list"
        // with zone_id -1. It is the only event record with a zone.
        events.submitBadge("2001");
        idle();
        assertEquals("Not On Event List", ((TextView) events.findViewById(R.id.tvAccessReason)).getText().toString());
        events.onBackPressed();
        idle();

        // Switch Mode from the drawer: Muster.
        events.performNavigationItemClicks(R.id.nav_switchmode);
        idle();
        // Choosing Muster starts MusterActivity, which is built next from that intent.
        events.findViewById(R.id.tvMustermode).performClick();
        MusterActivity muster = Robolectric.buildActivity(MusterActivity.class, shadowOf(events).getNextStartedActivity()).setup().get();
        idle();
        // The count text starts with a space; three missing matches the three last-zone rows.
        assertEquals(" (3)", ((TextView) muster.findViewById(R.id.tV_MissingCount)).getText().toString());
        // Posted as MUSTER for user 1 with an empty message and zone_id 3.
        muster.submitBadge("1001");
        idle();
        muster.onBackPressed();
        idle();
        // Two missing; a tap on Carol's name reaches the row's listener, and her screen's Submit musters her as her
        // badge would.
        assertEquals(" (2)", ((TextView) muster.findViewById(R.id.tV_MissingCount)).getText().toString());
        TestSupport.screenshot(muster, "muster-missing");
        RecyclerView missing = muster.findViewById(R.id.lV_missingUserList);
        View tapped = null;
        // Keeps the last row whose name starts with Cooper, so a later match replaces an earlier
        // one.
        for (int i = 0; i < missing.getChildCount(); i++) {
            TextView name = missing.getChildAt(i).findViewById(R.id.tv_user);
            if (name.getText().toString().startsWith("Cooper")) {
                tapped = name;
            }
        }
        // The name TextView has no listener of its own; climbing its parents reaches the row view
        // that holds the click listener.
        while (!tapped.hasOnClickListeners()) {
            tapped = (View) tapped.getParent();
        }
        tapped.performClick();
        idle();
        // Posted as MUSTER for user 3, in the same form as a badge scan.
        muster.findViewById(R.id.btnSubmit).performClick();
        idle();
        View carol = muster.getFragmentManager().findFragmentByTag(MusterUserScanFragment.TAG).getView();
        assertEquals(muster.getString(R.string.muster_success), text(carol, R.id.tvAccessStatus));
        TestSupport.assertDrawnOn(carol, R.id.access_granted_layout, R.id.tvAccessStatus, R.id.tvUserName, R.id.tvUserNumber);
        TestSupport.screenshot(muster, "muster-user");
        muster.onBackPressed();
        idle();
        // Carol's muster drops the missing count from two to one.
        assertEquals(" (1)", ((TextView) muster.findViewById(R.id.tV_MissingCount)).getText().toString());

        // The Scanned tab counts Alice and Carol and shows no search button; its search finds Carol by name and
        // tells when nobody matches.
        ((BottomNavigationView) muster.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_scanned);
        idle();
        // Counts Alice, mustered by badge, and Carol, mustered by Submit.
        assertEquals(" (2)", text(muster.getWindow().getDecorView(), R.id.tV_ScannedCount));
        assertFalse(muster.findViewById(R.id.btnSearchMuster).isShown());
        TestSupport.screenshot(muster, "muster-scanned");
        // The search item opens MusterScannedSearchFragment, which is looked up next by its tag.
        shadowOf(muster).getOptionsMenu().performIdentifierAction(R.id.menu_item_search, 0);
        idle();
        View search = muster.getFragmentManager().findFragmentByTag("MusterScannedSearchFragment").getView();
        // The profile searches as the user types.
        ((EditText) search.findViewById(R.id.etSearch)).setText("Cooper");
        RecyclerView found = search.findViewById(R.id.lV_scannedUserList);
        // Matches arrive asynchronously, so the test polls the adapter count.
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        // Layout makes the list create its first row view for the name check.
        found.measure(0, 0);
        found.layout(0, 0, 720, 1280);
        assertTrue(text(found.getChildAt(0), R.id.tv_user).startsWith("Cooper"));
        ((EditText) search.findViewById(R.id.etSearch)).setText("Nobody");
        // With no match the list is hidden and the no-users text shows in its place.
        waitFor(() -> found.getVisibility() == View.GONE);
        assertEquals(muster.getString(R.string.no_users_found), text(search, R.id.txt_no_users_found));
        assertTrue(search.findViewById(R.id.txt_no_users_found).isShown());
        // Closes the search and returns to the muster tabs.
        muster.onBackPressed();
        idle();
        ((NavigationView) muster.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_finishmuster, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirm, a FINISH_MUSTER record with user_id -1 is queued.
        idle();

        // The activity log's queued list holds all five.
        muster.performNavigationItemClicks(R.id.nav_activitylog);
        UserLogActivity log = Robolectric.buildActivity(UserLogActivity.class, shadowOf(muster).getNextStartedActivity()).setup().get();
        idle();
        log.performNavigationItemClicks(R.id.nav_queued);
        // Two EVENT, two MUSTER and one FINISH_MUSTER request.
        assertEquals(5, ((RecyclerView) log.findViewById(R.id.rvUserList)).getAdapter().getItemCount());

        // Update from Server (drawer) sends the queue to the stand-in.
        log.performNavigationItemClicks(R.id.nav_updateFromServer);
        // Polls the local queue table until the upload has sent every row.
        waitFor(() -> rows("SELECT COUNT(*) FROM activity_queue").get(0).equals("0"));
        List<String> posted = new ArrayList<>();
        for (Map<String, String> a : mServer.getActivities()) {
            // A missing key or null value prints as null through string concatenation, as in the
            // event_id of the MUSTER records.
            posted.add(a.get("request") + "|" + a.get("user_id") + "|" + a.get("message_content") + "|" + a.get("event_id") + "|" + a.get("zone_id"));
        }
        // The order of the expected list is the order of queuing.
        assertEquals(Arrays.asList("EVENT|2|ALLOW|1|null", "EVENT|4|Not on event list|1|-1",
                "MUSTER|1||null|3", "MUSTER|3||null|3", "FINISH_MUSTER|-1||null|null"), posted);
    }

    private static String text(View root, int id) {
        // Not trimmed, so the leading space of counts such as " (2)" is compared as shown.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
