/*
 * Drives one reader through a sync, badge scans, a search, a visitor and an upload, checking both
 * what the screens show and what the StandInServer receives. connect() builds the setup screen,
 * connects, and builds EntryExitVerifyActivity from the intent the setup screen starts. Later
 * steps change the global XPressEntry.g_Mode and shared preferences between scans, so their order
 * decides each result. scan() submits a badge, idles the main looper, reads the status and reason
 * joined by "|", and backs out so the next scan starts from the badge prompt. The server's records
 * are then compared in scan order, and the activity log's detail of a granted entry is checked.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import static com.melbevio.xpressentry.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.melbevio.standin.server.StandInServer;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.SiteData;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.activitylog.UserLogActivity;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A reader synced from the stand-in back-end validates badges in Entry, Exit and Verification mode, a searched
 * user and a visitor; the queued activities then reach the back-end. The Entry screen, a granted and a denied
 * result and the visitor form are drawn to target/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValidationAfterSyncTest {

    private StandInServer mServer;
    /**
     * Set by connect(); every scan, click and text lookup goes through this one screen.
     */
    private EntryExitVerifyActivity mActivity;

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void scansSearchAndVisitorReadTheirResultAndReachTheServer() throws Exception {
        mServer = StandInServer.start();
        // Enables the four checks whose outcomes the scans below assert, such as Badge Expired and
        // To Zone.
        mServer.putRow("reader_profiles", Map.of("id", "1", "verification_methods", "zones;readers;user_start_end_date;badge_activation_expiration_date"));
        mServer.putRow("users", Map.of("id", "1", "start_date", "2020-01-01 00:00:00", "end_date", "2099-01-01 00:00:00"));
        // An expiration date already in the past, giving the enabled badge expiry check something
        // to deny.
        mServer.putRow("badges", Map.of("id", "2", "expiration_date", "2020-01-01"));
        mServer.putRow("groups", Map.of("id", "3", "name", "Yard"));
        mServer.putRow("groups_zones", Map.of("id", "3", "group_id", "3", "zone_id", "1", "timezone_id", "1"));
        mServer.putRow("groups_users", Map.of("id", "3", "group_id", "3", "user_id", "3"));
        mServer.putRow("groups_zones", Map.of("id", "4", "group_id", "1", "zone_id", "1", "timezone_id", "1"));
        connect();
        // From here AsyncTasks run at once on the calling thread, so idling the main looper after
        // a click is enough for a result to show. The sync inside connect() ran before this
        // override.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 10 ms duration and no preparation delay, so sounds played
        // on a result can be prepared by the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        // Entry shows neither Switch Event (Event mode only) nor Finish muster (Muster mode only).
        Menu drawer = ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu();
        // Joined with ||, so the assertion fails if either item is visible.
        assertFalse(drawer.findItem(R.id.nav_switchevent).isVisible() || drawer.findItem(R.id.nav_finishmuster).isVisible());
        TestSupport.assertDrawnOn(mActivity.getWindow().getDecorView(), R.id.present_badge_layout, R.id.tv_present_badge);
        TestSupport.screenshot(mActivity, "mode-entry");

        // The empty part after "|" means no reason was visible. The name given also draws this
        // result to target/result-granted.png.
        assertEquals("Granted|", scan("1001", "result-granted"));
        assertEquals("Access Denied|Badge Expired", scan("1002", "result-denied"));
        assertEquals("Access Denied|To Zone", scan("1003"));
        // An unknown badge gives Not Found with no reason, and is still posted as User Not Found.
        assertEquals("Not Found|", scan("9999"));

        // The fifth posted record carries enter_exit 0, so after this click the next scan is
        // recorded with the other direction value.
        mActivity.findViewById(R.id.imageButton).performClick();
        assertEquals("Granted|", scan("1001"));
        // Alice went out to zone 1, so Auto takes her in again
        XPressEntry.g_Mode = Mode.MODE_AUTO_ENTRY_EXIT;
        // Recorded with enter_exit 1 again, as the sixth posted record.
        assertEquals("Granted|", scan("1001"));

        XPressEntry.g_Mode = Mode.MODE_VERIFICATION;
        // Stored in preferences and read back as zone_id 2 on the posted VERIFY record, whose
        // enter_exit is 8.
        SiteData.prefs().edit().putInt("current_verify_zone_id", 2).apply();
        assertEquals("Access Denied|To Zone", scan("1003"));

        // g_Mode is global, so it is set back explicitly before the search and visitor steps.
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        // With auto search off, the list is filled only by the search_button click below.
        SiteData.prefs().edit().putBoolean("auto_search_users", false).apply();
        mActivity.findViewById(R.id.btnSearch).performClick();
        idle();
        ((EditText) mActivity.findViewById(R.id.etSearch)).setText("Bob");
        mActivity.findViewById(R.id.search_button).performClick();
        idle();
        // The first match for Bob posts with badge 1002, Badge Expired and searched true, which
        // gives the denial checked below.
        TestSupport.firstRow(mActivity, R.id.rvUserList).performClick();
        idle();
        mActivity.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertEquals("Access Denied", text(R.id.tvAccessStatus));
        mActivity.onBackPressed();
        idle();

        mActivity.findViewById(R.id.btnVisitor).performClick();
        idle();
        // Each visitor field must show a non-empty hint.
        for (int field : new int[]{R.id.etFirstName, R.id.etLastName, R.id.etLicenseNumber, R.id.etExpirationDate, R.id.etAddNewCompany, R.id.etBadge}) {
            assertNotEquals("", ((TextView) mActivity.findViewById(field)).getHint().toString());
        }
        TestSupport.screenshot(mActivity, "visitor-form");
        ((EditText) mActivity.findViewById(R.id.etFirstName)).setText("Vera");
        ((EditText) mActivity.findViewById(R.id.etLastName)).setText("Guest");
        ((EditText) mActivity.findViewById(R.id.etBadge)).setText("V-77");
        // Posted with an empty badge_no and visit_first_name Vera. The badge V-77 typed here is
        // then granted by a plain scan.
        mActivity.findViewById(R.id.btnSubmitVisitor).performClick();
        idle();
        assertEquals("Granted", text(R.id.tvAccessStatus));
        mActivity.onBackPressed();
        idle();
        assertEquals("Granted|", scan("V-77"));

        // Clears the executor override, so the upload no longer runs inline and is awaited by
        // polling.
        ShadowPausedAsyncTask.reset();
        mActivity.performNavigationItemClicks(R.id.nav_updateFromServer);
        // Done only when the local queue is empty and list updating has stopped.
        waitFor(() -> DatabaseSingleton.get().getQueueCounter() == 0 && !XPressEntry.g_bUpdatingLists);
        List<String> posted = new ArrayList<>();
        for (Map<String, String> activity : mServer.getActivities()) {
            // zone_id and searched are joined with no space, and visit_first_name is appended. So
            // "2false" reads zone 2, searched false, and "falseVera" carries the visitor. Absent
            // keys for the other fields would print as null.
            posted.add(activity.get("request") + " " + activity.get("enter_exit") + " " + activity.get("badge_no") + " "
                    + activity.get("message_content") + " " + activity.getOrDefault("zone_id", "") + activity.get("searched")
                    + activity.getOrDefault("visit_first_name", ""));
        }
        // Ten records, one per submission in the order made above, including the denied and not
        // found results.
        assertEquals(List.of("ACCESS 1 1001 ALLOW false", "ACCESS 1 1002 Badge Expired false",
                "ACCESS 1 1003 ACCESS DENIED TO ZONE false", "ACCESS 1 9999 User Not Found false", "ACCESS 0 1001 ALLOW false", "ACCESS 1 1001 ALLOW false",
                "VERIFY 8 1003 ACCESS DENIED TO ZONE 2false", "ACCESS 1 1002 Badge Expired true",
                "ACCESS 1  ALLOW falseVera", "ACCESS 1 V-77 ALLOW false"), posted);

        // The Activity Log's details of Alice's granted entry draw their texts on the coloured area.
        mActivity.performNavigationItemClicks(R.id.nav_activitylog);
        // Built from the intent that the log menu item started.
        UserLogActivity log = Robolectric.buildActivity(UserLogActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView history = log.findViewById(R.id.rvUserList);
        // Measure and layout at 720 by 3000 make the list create its row views; without them
        // getChildCount is 0.
        history.measure(0, 0);
        history.layout(0, 0, 720, 3000);
        // Walks rows from the bottom, clicks the last laid-out row whose user text begins with
        // Admin, then stops.
        for (int i = history.getChildCount() - 1; i >= 0; i--) {
            if (((TextView) history.getChildAt(i).findViewById(R.id.tvUser)).getText().toString().startsWith("Admin")) {
                history.getChildAt(i).findViewById(R.id.tlParent).performClick();
                break;
            }
        }
        idle();
        View alice = log.getFragmentManager().findFragmentByTag("entry_validation_fragment").getView();
        assertEquals("Granted", ((TextView) alice.findViewById(R.id.tvAccessStatus)).getText().toString());
        TestSupport.assertDrawnOn(alice, R.id.access_granted_layout, R.id.tvAccessStatus, R.id.tvUserName, R.id.tvUserNumber, R.id.tvTimeStamp);
        TestSupport.screenshot(log, "log-granted");
    }

    /** Connects as the seeded reader "Front Gate" from the setup screen and opens the screen it routes to. */
    private void connect() {
        TestSupport.grantStartPermissions();
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TestSupport.typeServerAndConnect(start, mServer, mServer.getSetupLogin()[1], "Front Gate");
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        mActivity = Robolectric.buildActivity(EntryExitVerifyActivity.class, next).setup().get();
    }

    private String scan(String badge) throws IOException {
        return scan(badge, null);
    }

    /** With a name, the result's texts are checked to lie on the coloured result area and drawn to target/NAME.png. */
    private String scan(String badge, String png) throws IOException {
        // Submits as if the badge was read, then idles so the result fragment is shown.
        mActivity.submitBadge(badge);
        idle();
        if (png != null) {
            TestSupport.assertDrawnOn(mActivity.getWindow().getDecorView(), R.id.llAccessGrantedLayout, R.id.tvAccessStatus, R.id.tvUserName);
            TestSupport.screenshot(mActivity, png);
        }
        View reason = mActivity.findViewById(R.id.tvAccessReason);
        // The reason is read only when visible, so a hidden reason left over from an earlier
        // result cannot leak into the string.
        String result = text(R.id.tvAccessStatus) + "|" + (reason.getVisibility() == View.VISIBLE ? text(R.id.tvAccessReason) : "");
        // Backing out returns to the badge prompt before the next scan.
        mActivity.onBackPressed();
        idle();
        return result;
    }

    private String text(int id) {
        // Trimmed, so padding around the text does not affect comparisons.
        return ((TextView) mActivity.findViewById(id)).getText().toString().trim();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper; with the executor override this also finishes
        // the validation work.
        ShadowLooper.idleMainLooper();
    }

}
