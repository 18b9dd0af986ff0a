/*
 * Tests Events mode on rows seeded with SyncedRows.row and user. The seed has two events (7
 * current, 8 ended) and four users who reach event 7 in different ways. Preferences skip
 * first-time setup, so StartupActivity routes straight to EventActivity. startInEventsModeAndBegin
 * picks the only listed event and begins it. The tests then check the result screen, the
 * activity_queue and event_activities rows, paging of the event list, the event log after removal,
 * search, and the XPEValidations event rules called directly.
 */
package com.melbevio.xpressentry.activity.event;

import static com.melbevio.xpressentry.SyncedRows.idle;
import static com.melbevio.xpressentry.SyncedRows.prefs;
import static com.melbevio.xpressentry.SyncedRows.row;
import static com.melbevio.xpressentry.SyncedRows.rows;
import static com.melbevio.xpressentry.SyncedRows.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.SyncedRows;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.classes.XPEValidations;
import com.melbevio.xpressentry.classes.XPressEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    @Before
    public void syncedEvent() throws Exception {
        SyncedRows.prepare();
        // Runs until 2099, so it is current; event 8 ended in 2020 and is not listed.
        row("events", "id", 7, "name", "Annual meeting", "start_time", "2020-01-01 08:00:00", "end_time", "2099-01-01 18:00:00");
        row("events", "id", 8, "name", "Past fair", "start_time", "2020-01-01 08:00:00", "end_time", "2020-01-02 18:00:00");
        user(1, "Ann", "Invited", "1001");
        user(2, "Bob", "Company", "1002", "company_id", 5);
        user(3, "Cid", "Group", "1003");
        user(4, "Dan", "Outsider", "1004");
        // Ann is invited directly, Bob reaches event 7 through company 5 and Cid through group 9;
        // Dan has no link.
        row("events_users", "event_id", 7, "user_id", 1);
        row("events_companies", "event_id", 7, "company_id", 5);
        row("events_groups", "event_id", 7, "group_id", 9);
        row("groups_users", "group_id", 9, "user_id", 3);
        // Skips first-time setup and sets iMode 15 and reader 3, so startup opens EventActivity
        // without a connect step.
        prefs().edit().putBoolean("first_time", false).putInt("iMode", 15).putInt("reader_id", 3).apply();
    }

    private EventActivity startInEventsModeAndBegin() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The setup screen starts its next screen during its own setup, with no waiting.
        Intent next = Shadows.shadowOf(startup).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        EventActivity a = Robolectric.buildActivity(EventActivity.class, next).setup().get();
        RecyclerView events = a.findViewById(R.id.rvEvent);
        // Only event 7 is listed.
        assertEquals(1, events.getAdapter().getItemCount());
        events.getChildAt(0).performClick();
        assertEquals("Annual meeting", ((TextView) a.findViewById(R.id.tvEventName)).getText().toString());
        a.findViewById(R.id.btnBeginEvent).performClick();
        idle();
        // Begin sets the global event id that later scans use.
        assertEquals(7, XPressEntry.g_iEventID);
        return a;
    }

    private static String resultText(EventActivity a) {
        // The result is read from the fragment tagged UserResultFragment.
        return ((TextView) a.getFragmentManager().findFragmentByTag("UserResultFragment").getView()
                .findViewById(R.id.tvAccessStatus)).getText().toString();
    }

    @Test
    public void beginThenScansAdmitTheInvitedRefuseOthersAndAnOverrideAdmits() {
        // Lets a refused scan be admitted with the btnAllowVisitorAccess button.
        prefs().edit().putBoolean("override_denied_access_in_events", true).apply();
        EventActivity a = startInEventsModeAndBegin();

        a.submitBadge("1001");
        idle();
        assertEquals(a.getString(R.string.granted), resultText(a));
        a.onBackPressed();
        idle();
        // Dan is on no list, so the override button appears.
        a.submitBadge("1004");
        idle();
        View override = a.findViewById(R.id.btnAllowVisitorAccess);
        assertEquals(View.VISIBLE, override.getVisibility());
        // Admits Dan, giving a second queue record and a valid event_activities row for user 4.
        override.performClick();
        idle();

        // rows joins the columns with "|". message_content holds the result followed by
        // &-separated fields, and only the refused scan carries zone_id=-1.
        assertEquals(Arrays.asList(
                "EVENT|1|ALLOW&event_id=7&raw_badge_data=1001&activity_form_data=&searched=false",
                "EVENT|4|Not on event list&event_id=7&zone_id=-1&raw_badge_data=1004&activity_form_data=&searched=false",
                "EVENT|4|ALLOW&event_id=7&raw_badge_data=1004&activity_form_data=&searched=false"),
                rows("SELECT request, user_id, message_content FROM activity_queue ORDER BY id"));
        // invalid_reason stays empty on valid rows.
        assertEquals(Arrays.asList("7|1|1|", "7|4|0|Not on event list", "7|4|1|"),
                rows("SELECT event_id, user_id, valid, invalid_reason FROM event_activities ORDER BY id"));

        // The event's log slides in from the last-scanned picture in the tool bar.
        a.onBackPressed();
        idle();
        // The image sits in the tool bar, so the whole decor view is searched for it.
        findMenuImage(a.getWindow().getDecorView()).performClick();
        idle();
        RecyclerView log = a.findViewById(R.id.slideContainer).findViewById(R.id.rvUserList);
        // The three event activities recorded above.
        assertEquals(3, log.getAdapter().getItemCount());
    }

    @Test
    public void anEventStartingInTheNoonHourShowsItsAfternoonStart() throws Exception {
        // Moves event 7's start into the noon hour.
        com.melbevio.xpressentry.db.DatabaseSingleton.get().getCoreDB()
                .ExecuteNonQuery("UPDATE events SET start_time = '2020-01-01 12:30:00' WHERE id = 7");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        EventActivity a = Robolectric.buildActivity(EventActivity.class, Shadows.shadowOf(startup).getNextStartedActivity()).setup().get();
        ((RecyclerView) a.findViewById(R.id.rvEvent)).getChildAt(0).performClick();

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The expected text parses the stored time as UTC and formats it in the default zone on a
        // 12-hour clock. In UTC it reads "01-01-2020 12:30:00 PM": hh keeps 12 and a gives PM.
        String start = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.US).format(utc.parse("2020-01-01 12:30:00"));
        assertEquals(a.getString(R.string.starts, start), ((TextView) a.findViewById(R.id.tvStartTime)).getText().toString());
    }

    @Test
    public void theNextPageOfEventsIsAnnouncedToTheList() {
        // Sixty more current events, 61 counting event 7.
        for (int id = 100; id < 160; id++) {
            row("events", "id", id, "name", "Event " + id, "start_time", "2020-01-01 08:00:00", "end_time", "2099-01-01 18:00:00");
        }
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        EventActivity a = Robolectric.buildActivity(EventActivity.class, Shadows.shadowOf(startup).getNextStartedActivity()).setup().get();
        RecyclerView events = a.findViewById(R.id.rvEvent);
        // A one-element array lets the observer change the count. It starts at the first page's
        // size and moves only with insert and remove notifications.
        final int[] announced = {events.getAdapter().getItemCount()};
        events.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                announced[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                announced[0] -= itemCount;
            }
        });
        // Scrolling far down makes the list ask for its next page.
        events.scrollToPosition(50);
        idle();
        // Runs main looper work due within 400 ms, letting a delayed page load finish.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(61, events.getAdapter().getItemCount());
        // Matching the item count shows that every added row was announced as an insertion.
        assertEquals(61, announced[0]);
    }

    @Test
    public void theEventLogClosedWithActivitiesQueuedDoesNotCrashASecondLater() {
        // A queued activity gives the event log something to load.
        row("activity_queue", "request", "EVENT", "user_id", 1, "timestamp", "2024-05-01 10:00:00");
        EventActivity a = Robolectric.buildActivity(EventActivity.class).setup().get();
        EventLogFragment log = new EventLogFragment();
        // Added and then removed at once with commitNow.
        a.getFragmentManager().beginTransaction().add(R.id.slideContainer, log).commitNow();
        a.getFragmentManager().beginTransaction().remove(log).commitNow();
        // Runs main looper work due in the next two seconds; the test fails if any of it throws on
        // the removed fragment.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(log.isAdded());
    }

    @Test
    public void aUserFoundBySearchIsSubmittedAsSearched() {
        // Search then runs only on the search button click.
        prefs().edit().putBoolean("auto_search_users", false).apply();
        EventActivity a = startInEventsModeAndBegin();
        a.findViewById(R.id.btnSearch).performClick();
        idle();
        ((EditText) a.findViewById(R.id.etSearch)).setText("Group");
        a.findViewById(R.id.search_button).performClick();
        idle();
        RecyclerView found = a.findViewById(R.id.rvUserList);
        assertEquals(1, found.getAdapter().getItemCount());
        // The row's click listener is on flParent.
        found.getChildAt(0).findViewById(R.id.flParent).performClick();
        idle();
        a.findViewById(R.id.btnSubmit).performClick();
        idle();
        // Cid's record carries his badge 1003 and searched=true.
        assertEquals(Arrays.asList("EVENT|3|ALLOW&event_id=7&raw_badge_data=1003&activity_form_data=&searched=true"),
                rows("SELECT request, user_id, message_content FROM activity_queue"));
    }

    @Test
    public void eventRulesCompanyGroupPriorEntryAndMaximum() {
        // Validations are called directly, each with the cursor on the user's row.
        XPEValidations v = new XPEValidations();
        // Bob reaches event 7 through company 5, and Cid on the next line through group 9.
        assertTrue(v.ProcessEventScan(7, false, badge(v, "1002")).bIsVerified);
        assertTrue(v.ProcessEventScan(7, false, badge(v, "1003")).bIsVerified);
        assertEquals("Not on event list", v.ProcessEventScan(7, false, badge(v, "1004")).sInvalidReason);

        // Records a valid prior entry for Ann.
        row("event_activities", "event_id", 7, "user_id", 1, "valid", 1, "timestamp", "2024-05-01 10:00:00");
        // With the second argument false a prior entry does not block; with true it gives Prior
        // entry recorded.
        assertTrue(v.ProcessEventScan(7, false, badge(v, "1001")).bIsVerified);
        assertEquals("Prior entry recorded", v.ProcessEventScan(7, true, badge(v, "1001")).sInvalidReason);

        // One allowed user and one valid entry already recorded, so Bob is refused with Maximum
        // users entered.
        com.melbevio.xpressentry.db.DatabaseSingleton.get().getCoreDB()
                .ExecuteNonQuery("UPDATE events SET enable_max_users_validation = 1, max_allowed_users = 1 WHERE id = 7");
        assertEquals("Maximum users entered", v.ProcessEventScan(7, false, badge(v, "1002")).sInvalidReason);
        // Ann is refused for event 8, which has no invitation for her and ended in 2020.
        assertFalse(v.ProcessEventScan(8, false, badge(v, "1001")).bIsVerified);
    }

    private static Cursor badge(XPEValidations v, String badgeNo) {
        // Moved to its first row, which ProcessEventScan reads.
        Cursor c = v.FindUserRowFromBadgeNumber(badgeNo);
        c.moveToFirst();
        return c;
    }

    static ImageView findMenuImage(View v) {
        // Depth-first search that returns the first ImageView with this id, or null.
        if (v instanceof ImageView && v.getId() == R.id.imgMenuLastScanned) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = findMenuImage(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
