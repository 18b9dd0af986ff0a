/*
 * Loads the SiteData fixture with zone, reader and date verification. AsyncTask work runs inline
 * and media players get fixed info, then the controller builds EntryExitVerifyActivity in Entry
 * mode. Tests drive the screen through submitBadge, drawer items, menu items and dialogs, idling
 * the main looper after each step. They read back the last activity_queue row, trimmed by
 * queuedPrefix, and the trimmed text of the screen's views. The controller is kept so the
 * recreation test can rebuild the same activity.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.SiteData;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The door tag, anti-passback, secondary prompts, drawer, history and custom display of the Entry/Exit/Verify screen. */
@RunWith(RobolectricTestRunner.class)
public class EntryExitVerifyActivityTest {

    private CoreDatabase db;
    private ActivityController<EntryExitVerifyActivity> controller;
    private EntryExitVerifyActivity activity;

    @Before
    public void setUp() {
        db = SiteData.load("zones;readers;user_start_end_date;badge_activation_expiration_date");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        // AsyncTask bodies run immediately on the calling thread, so idling the main looper is
        // enough for a scan to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        controller = Robolectric.buildActivity(EntryExitVerifyActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void doorTagSwitchesTheDoor() {
        // "D-2" is handled as a door tag, not a badge: it switches the current door to 2 and
        // queues an UPDATE_READER.
        activity.submitBadge("D-2");
        idle();
        assertEquals(2, SiteData.prefs().getInt("current_door_id", -1));
        assertEquals("UPDATE_READER|-1|1|1||Door Changed: Loading Dock", queuedPrefix());
        assertTrue(text(R.id.door_zone_label).contains("Loading Dock"));
    }

    @Test
    public void secondEntryIntoTheSameZoneIsAnAntiPassbackViolation() {
        // apply() updates the in-memory preferences at once, so the next scan already checks
        // anti-passback.
        SiteData.prefs().edit().putBoolean("anti_passback_enabled", true).apply();
        assertEquals("Granted|", scan("1001"));
        // The same badge entering the same zone a second time is denied.
        assertEquals("Access Denied|Antipassback Violation", scan("1001"));
        assertEquals("ACCESS|1|1|1|1001|Access Denied AntiPassback Violation", queuedPrefix());
    }

    @Test
    public void wrongPinDeniesAndFormAnswersTravelWithTheGrant() {
        // Gives user 1 a second badge with PIN 4321; the pin_check method then prompts for a PIN,
        // so typing 1111 fails.
        SiteData.row(db, "badges", "id", 5, "user_id", 1, "badge_no", "1005", "pin", "4321", "invalid", "");
        SiteData.prefs().edit().putString("verification_methods", "zones;pin_check").apply();
        activity.submitBadge("1005");
        idle();
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) pin.findViewById(R.id.custom)).getChildAt(0)).setText("1111");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ACCESS|1|1|1|1005|PIN VALIDATION FAILED", queuedPrefix());
        // Going back returns to the Present Badge screen before the form-field part starts.
        activity.onBackPressed();
        idle();

        // Field 1 with input type 0 is the only field listed in form_fields_displayed.
        SiteData.row(db, "activity_form_fields", "id", 1, "name", "ppe", "prompt", "Wearing PPE?", "input_field_type", 0);
        SiteData.prefs().edit().putString("verification_methods", "zones").putBoolean("enable_form_field_on_entry", true)
                .putString("form_fields_displayed", "1").apply();
        activity.submitBadge("1001");
        idle();
        // Submitting without touching the field sends its value as false.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_item_submit);
        idle();
        assertEquals("ACCESS|1|1|1|1001|ALLOW&raw_badge_data=1001&activity_form_data=id=1+value=false;&searched=false",
                SiteData.lastQueued(db));
        activity.onBackPressed();
        idle();
        activity.submitBadge("1001");
        idle();
        // Leaving the form opens a confirmation; its positive button grants access with empty form
        // data.
        activity.onBackPressed();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Allowed Without Form Submission", text(R.id.tvAccessReason));
        assertEquals("ACCESS|1|1|1|1001|ALLOW&raw_badge_data=1001&activity_form_data=&searched=false", SiteData.lastQueued(db));
    }

    @Test
    public void drawerSetsTheDoorAndSwitchesToVerification() {
        // These two flags put the set-door and verification choices in the drawer.
        SiteData.prefs().edit().putBoolean("set_manway", true).putBoolean("enable_verification", true).apply();
        activity.performNavigationItemClicks(R.id.nav_setdoor);
        idle();
        // The first row of the door list is Loading Dock, which is door 2.
        TestSupport.firstRow(activity, R.id.single_fragment_recycler_view).performClick();
        idle();
        assertEquals("UPDATE_READER|-1|2|1||Door Changed to Loading Dock", queuedPrefix());
        assertEquals("Door: Loading Dock", text(R.id.door_zone_label));

        activity.performNavigationItemClicks(R.id.nav_switchmode);
        idle();
        activity.findViewById(R.id.tvVerificationMode).performClick();
        assertEquals(Mode.MODE_VERIFICATION, XPressEntry.g_Mode);
        // Verification mode is served by the same activity class, started again.
        assertEquals(EntryExitVerifyActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setDoorListIsShownAgainAfterTheScreenIsRecreated() {
        activity.performNavigationItemClicks(R.id.nav_setdoor);
        idle();
        // The door list must come back on the rebuilt screen after recreation.
        activity = controller.recreate().get();
        idle();
        TextView first = TestSupport.firstRow(activity, R.id.single_fragment_recycler_view).findViewById(R.id.tvSingleChoice);
        assertEquals("Loading Dock", first.getText().toString());
    }

    @Test
    public void historySlideInRedisplaysAPastScan() {
        scan("1003");
        // The menu is rebuilt so the counter's action view, with its last-scanned image, exists.
        activity.invalidateOptionsMenu();
        idle();
        Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_counter).getActionView()
                .findViewById(R.id.imgMenuLastScanned).performClick();
        idle();
        TestSupport.firstRow(activity, R.id.rvUserList).findViewById(R.id.tlParent).performClick();
        idle();
        // Badge 1003 is denied in the fixture, and the history list shows that result again.
        assertEquals("Entry Denied", text(R.id.tvAccessStatus));
        assertEquals("ID:1003", text(R.id.tvUserNumber));
    }

    @Test
    public void customDisplaySqlNamesTheUser() {
        String sql = "SELECT 'Pass of ' || first_name FROM users";
        // The SQL is stored as Base64 without line breaks.
        SiteData.prefs().edit().putBoolean("custom_display_sql1_enabled", true)
                .putString("custom_display_sql1", Base64.encodeToString(sql.getBytes(), Base64.NO_WRAP)).apply();
        activity.submitBadge("1001");
        idle();
        // Shows the first name of the fixture user behind badge 1001.
        assertEquals("Pass of Alice", text(R.id.tvUserName));
    }

    /** Presents a badge, returns "status|reason" from the result screen and goes back to the Present Badge screen. */
    private String scan(String badge) {
        activity.submitBadge(badge);
        idle();
        View reason = activity.findViewById(R.id.tvAccessReason);
        // The reason is read only when visible; otherwise it is empty, giving "Granted|".
        String result = text(R.id.tvAccessStatus) + "|" + (reason.getVisibility() == View.VISIBLE ? text(R.id.tvAccessReason) : "");
        activity.onBackPressed();
        idle();
        return result;
    }

    @Test
    public void scanningDisabledUntilASyncIsShownOnTheEntryScreen() {
        // The last sync was two hours ago, beyond the 60-minute limit, so the disconnect broadcast
        // disables scanning.
        SiteData.prefs().edit().putInt("disable_scan_mins", 60)
                .putLong("current_date_time", System.currentTimeMillis() - 2 * 3600_000L).commit();
        try {
            XPressEntry.broadcast(new Intent("com.melbevio.xpressentry.action.server_disconnected"));
            idle();
            assertEquals(activity.getString(R.string.scan_disabled_please_sync_to_server), text(R.id.tv_present_badge));
        } finally {
            // The static flag is cleared in finally so later tests are not left with scanning
            // disabled.
            XPressEntry.bdisableScanSync = false;
        }
    }

    private String queuedPrefix() {
        String row = SiteData.lastQueued(db);
        // Cuts each queued row at "&raw_badge_data", which every row checked this way contains.
        return row.substring(0, row.indexOf("&raw_badge_data"));
    }

    private String text(int id) {
        // Text is trimmed before it is compared.
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
