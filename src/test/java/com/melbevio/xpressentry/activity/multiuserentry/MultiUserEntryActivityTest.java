/*
 * Exercises the multi-user entry screen against the GroupRows site with three users: two with
 * valid badges and one whose badge is marked "Badge Lost". Each test changes preferences or rows
 * first and then calls start(), because the activity reads them when it is set up. Badges go in
 * through submitBadge, the fragment's multiUserItemList holds the scanned members, and Submit
 * writes one ACCESS row per member to activity_queue. queued() reduces those rows to
 * "user:message&form data" strings, so each test can compare the whole submission. The tests cover
 * group deny, the Deny button, turning group deny off, per-member temperature and form, the log
 * screens, and the failure sound.
 */
package com.melbevio.xpressentry.activity.multiuserentry;

import static com.melbevio.xpressentry.activity.multiuserentry.GroupRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.multiuserentry.log.MultiUserLogActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiUserEntryActivityTest {

    /**
     * Null until start() runs; every test that uses the screen calls start() first.
     */
    private MultiUserEntryActivity activity;
    private MultiUserEntryFragment fragment;

    @Before
    public void setUp() throws Exception {
        site();
        user(2, "Bob", "Baker", "1002", "");
        user(3, "Carol", "Cooper", "1003", "");
        user(4, "Dan", "Dent", "1004", "Badge Lost");
        XPressEntry.g_Mode = Mode.MODE_MULTI_USER_ENTRY;
    }

    private void start() {
        activity = Robolectric.buildActivity(MultiUserEntryActivity.class).setup().get();
        // The fragment is found by its tag, so the assertions can read its member list directly.
        fragment = (MultiUserEntryFragment) activity.getFragmentManager().findFragmentByTag("MultiUserEntryFragment");
    }

    private void scan(String... badges) {
        for (String badge : badges) {
            activity.submitBadge(false, badge);
            // Idling after each badge lets that scan's handling finish before the next badge
            // arrives.
            idle();
        }
    }

    private static void layout(View view) {
        // A fixed 720x1280 measure and layout makes the RecyclerView create its row views, so
        // getChildAt(n) returns a row that can be clicked.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    /** user id -> message content of the queued ACCESS requests, checking they share one time */
    private static List<String> queued() {
        List<String> rows = new ArrayList<>();
        // Ordering by user_id keeps the list stable regardless of the order in which the rows were
        // queued.
        try (android.database.Cursor c = db().rawQuery("SELECT user_id, message_content, timestamp, enter_exit FROM activity_queue WHERE request = 'ACCESS' ORDER BY user_id", null)) {
            String time = null;
            while (c.moveToNext()) {
                // Example: "ALLOW&raw_badge_data=1002&activity_form_data=null" for user 2 becomes
                // "2:" + "ALLOW" + "&activity_form_data=null", so raw badge data is dropped and
                // the form data kept.
                rows.add(c.getString(0) + ":" + c.getString(1).split("&raw_badge_data")[0] + c.getString(1).replaceAll(".*(&activity_form_data=[^&]*).*", "$1"));
                // Every queued row must carry the same timestamp as the one before it, so a group
                // submission is stamped with one time.
                assertTrue(time == null || time.equals(c.getString(2)));
                time = c.getString(2);
                // Each member's row must be an entry (enter_exit 1).
                assertEquals("1", c.getString(3));
            }
        }
        return rows;
    }

    @Test
    public void groupIsScannedSubmittedAndShownInTheLog() {
        start();
        // The repeated 1003 adds no entry, which leaves three members in the list and the
        // on-screen count at 3.
        scan("1002", "1003", "1004", "1003");
        assertEquals(3, fragment.multiUserItemList.size());
        assertEquals(2, fragment.multiUserItemList.get(0).getStatus());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tvCount)).getText().toString());

        activity.findViewById(R.id.btnSubmit).performClick();
        idle();
        // Group deny is on by default, so the one lost badge denies the whole group: the verified
        // users get "Group Denied-Verified User" and user 4 gets its badge reason.
        assertEquals(List.of("2:Group Denied-Verified User&activity_form_data=null", "3:Group Denied-Verified User&activity_form_data=null",
                "4:Group Denied - Badge Lost&activity_form_data=null"), queued());
        assertEquals(activity.getString(R.string.access_Denied), ((TextView) activity.findViewById(R.id.tvAccessGrantedStatus)).getText().toString());

        // the log slides in; its group row opens the group log with the three users
        activity.openLogFragment(null);
        idle();
        RecyclerView log = activity.findViewById(R.id.rvUserList);
        layout(log);
        // Row 0 of the log is the group that was just submitted; clicking it starts the group log
        // screen, which lists all three members.
        log.getChildAt(0).findViewById(R.id.tlParent).performClick();
        Intent group = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultiUserLogActivity.class.getName(), group.getComponent().getClassName());
        MultiUserLogActivity groupLog = Robolectric.buildActivity(MultiUserLogActivity.class, group).setup().get();
        RecyclerView members = groupLog.findViewById(R.id.rvMultiUserEntry);
        assertEquals(3, members.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.access_Denied), ((TextView) groupLog.findViewById(R.id.tvAccessGrantedStatus)).getText().toString());
        assertEquals(activity.getString(R.string.multi_user_entry), groupLog.getTitle().toString());
    }

    @Test
    public void denyDeniesTheWholeGroupAndMixedGroupsPassTheirVerifiedUsers() {
        start();
        scan("1002", "1003");
        activity.findViewById(R.id.btnDenyAccess).performClick();
        // Deny asks for confirmation first, and only the confirm click queues "Group Denied" for
        // both scanned members.
        activity.findViewById(R.id.btnConfirm).performClick();
        idle();
        assertEquals(List.of("2:Group Denied&activity_form_data=null", "3:Group Denied&activity_form_data=null"), queued());

        // with group deny off, a denied member no longer stops the others
        db().ExecuteNonQuery("DELETE FROM activity_queue");
        // The preference is changed while the activity is running, and the following submission
        // already follows it.
        prefs().edit().putBoolean("disable_multi_user_group_deny", true).commit();
        activity.findViewById(R.id.llValidation).performClick();
        idle();
        // The validation click leaves the member list empty, so the next group starts fresh.
        assertEquals(0, fragment.multiUserItemList.size());
        scan("1002", "1004");
        activity.findViewById(R.id.btnSubmit).performClick();
        idle();
        // With group deny off, user 2 is allowed and user 4 is queued with "Denied on Group -
        // Badge Lost"; the granted count shows one.
        assertEquals(List.of("2:ALLOW&activity_form_data=null", "4:Denied on Group - Badge Lost&activity_form_data=null"), queued());
        assertEquals(activity.getString(R.string.access_granted) + " - 1", ((TextView) activity.findViewById(R.id.tvAccessGrantedResultCount)).getText().toString());
    }

    @Test
    public void eachMemberGivesTemperatureAndForm() {
        // form_fields_displayed "1" selects the activity_form_fields row with id 1 that is
        // inserted below.
        prefs().edit().putBoolean("enable_multi_user_temperature_scan", true).putBoolean("enable_form_field_on_entry", true)
                .putBoolean("enable_external_devices_setup", true).putString("form_fields_displayed", "1").commit();
        // pass when below 100.4 (ActivityFormFieldData.VALIDATION_LESSER)
        row("activity_form_fields", "id", 1, "name", "temp", "prompt", "Temperature", "input_field_type", 3,
                "is_required", 1, "support_bt_device", 1, "validation_type", 4, "validation_success_value", "100.4");
        start();
        scan("1002", "1003");
        activity.findViewById(R.id.btnSubmit).performClick();
        idle();
        // Submit queues nothing while members still lack a temperature.
        assertEquals(0, queued().size());

        // the thermometer's reading goes to the first member still waiting: Carol
        activity.sendBroadcast(new Intent("com.melbevio.keylink.action.health_device_data").putExtra("temperature", "101.2").putExtra("units", "F"));
        idle();
        assertEquals("Deny", fragment.multiUserItemList.get(0).getTemperatureStatus());

        // Bob's row opens his form; his temperature is typed in and the form sent with the menu tick
        RecyclerView rows = activity.findViewById(R.id.rvMultiUserEntry);
        layout(rows);
        // Row 1 is the other member, who is still without a temperature; clicking it opens the
        // form.
        rows.getChildAt(1).findViewById(R.id.viewForeground).performClick();
        idle();
        ((TextView) activity.findViewById(R.id.formLinearLayout).findViewWithTag(1)).setText("98.6");
        shadowOf(activity).clickMenuItem(R.id.menu_item_submit);
        idle();
        assertEquals("Allow", fragment.multiUserItemList.get(1).getTemperatureStatus());

        activity.findViewById(R.id.btnSubmit).performClick();
        idle();
        // One denied temperature still denies the group; user 2's row carries the typed form value
        // "id=1+value=98.6;" while user 3 keeps null form data.
        assertEquals(List.of("2:Group Denied-Verified User&activity_form_data=id=1+value=98.6;",
                "3:Group Denied-User Temp - 101.2&activity_form_data=null"), queued());
    }

    @Test
    public void aTemperatureOfOnlyADotIsDenied() {
        prefs().edit().putBoolean("enable_multi_user_temperature_scan", true).putBoolean("enable_form_field_on_entry", true)
                .putString("form_fields_displayed", "1").commit();
        row("activity_form_fields", "id", 1, "name", "temp", "prompt", "Temperature", "input_field_type", 3,
                "is_required", 1, "validation_type", 4, "validation_success_value", "100.4");
        start();
        scan("1002");
        RecyclerView rows = activity.findViewById(R.id.rvMultiUserEntry);
        layout(rows);
        rows.getChildAt(0).findViewById(R.id.viewForeground).performClick();
        idle();
        ((TextView) activity.findViewById(R.id.formLinearLayout).findViewWithTag(1)).setText(".");
        shadowOf(activity).clickMenuItem(R.id.menu_item_submit);
        idle();
        assertEquals("Deny", fragment.multiUserItemList.get(0).getTemperatureStatus());
    }

    @Test
    public void aDeniedScanSoundsTheFailureSound() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // File-descriptor sources are compared by their offset text, so the sound played can be
        // matched against the raw resource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
        start();
        scan("1004");
        try (AssetFileDescriptor failure = activity.getResources().openRawResourceFd(R.raw.failure)) {
            // A single scan of the lost badge must play exactly one sound, the failure resource.
            assertEquals(List.of(DataSource.toDataSource(failure.getFileDescriptor(), failure.getStartOffset(), failure.getLength())), played);
        }
    }
}
