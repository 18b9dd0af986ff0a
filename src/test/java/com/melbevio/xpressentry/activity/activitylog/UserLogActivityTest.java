/*
 * Tests the activity log screen as reached from the events screen's drawer. Before each test,
 * three users are seeded, then four requests are queued through ServerSync.enqueueRequest, filling
 * both activity_queue and the history the screen lists. The log is opened with the intent the
 * drawer really starts. names reads each laid-out row as "user label". The tests cover the history
 * view, the queued view, the queued-events view and clearing the log. Clearing empties
 * activity_log but leaves the queue.
 */
package com.melbevio.xpressentry.activity.activitylog;

import static com.melbevio.xpressentry.SyncedRows.idle;
import static com.melbevio.xpressentry.SyncedRows.prefs;
import static com.melbevio.xpressentry.SyncedRows.rows;
import static com.melbevio.xpressentry.SyncedRows.user;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.SyncedRows;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.multiuserentry.log.MultiUserLogActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserLogActivityTest {

    /**
     * The badge number is derived from the user id, e.g. user 2 gives "1002", matching the badge
     * that user() seeded for that user.
     */
    private static void enqueue(String request, int userId, Mode mode, String message, String time) {
        ServerRequest r = new ServerRequest();
        r.setRequestName(request);
        r.setUserId(userId);
        r.setBadgeNo("100" + userId);
        r.setMode(mode);
        r.setMessageContent(message);
        r.setTime(time);
        new ServerSync(RuntimeEnvironment.getApplication()).enqueueRequest(r);
    }

    @Before
    public void scansOfTheDay() throws Exception {
        SyncedRows.prepare();
        user(1, "Ann", "Able", "1001");
        user(2, "Bob", "Baker", "1002");
        user(3, "Cid", "Cole", "1003");
        enqueue("ACCESS", 1, Mode.MODE_ENTRY, "ALLOW", null);
        // Bob's and Cid's multi-user scans share one timestamp; the history shows them as a single
        // "Multi user entry" row under Bob, and that row opens a two-person list.
        enqueue("ACCESS", 2, Mode.MODE_MULTI_USER_ENTRY, "ALLOW", "2024-05-01 10:00:00");
        enqueue("ACCESS", 3, Mode.MODE_MULTI_USER_ENTRY, "ALLOW", "2024-05-01 10:00:00");
        // A muster request carries the person and zone as query parameters. It is queued, but the
        // history test below lists only two rows.
        enqueue("MUSTER", 1, Mode.MODE_MUSTER, "&first_name=Ann&last_name=Able&zone_id=20", null);
        prefs().edit().putBoolean("activity_view", true).apply();
    }

    /**
     * Starting UserLogActivity from the intent EventActivity itself launched keeps whatever extras
     * the drawer sets.
     */
    private UserLogActivity openFromTheDrawer() {
        EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
        events.performNavigationItemClicks(R.id.nav_activitylog);
        Intent next = Shadows.shadowOf(events).getNextStartedActivity();
        UserLogActivity a = Robolectric.buildActivity(UserLogActivity.class, next).setup().get();
        idle();
        return a;
    }

    private static List<String> names(RecyclerView rv) {
        idle();
        // RecyclerView creates child views only when laid out. The 3000-pixel height leaves room
        // for every row, so getChildCount matches the item count.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 3000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // When the entry/exit label is empty the row still ends in a space, e.g. "Baker, Bob "
            // below.
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvUser)).getText() + " "
                    + ((TextView) rv.getChildAt(i).findViewById(R.id.tvEntryExit)).getText());
        }
        return out;
    }

    @Test
    public void historyShowsARowsDetailsAndAGroupOpensItsPeople() {
        UserLogActivity a = openFromTheDrawer();
        RecyclerView log = a.findViewById(R.id.rvUserList);
        assertEquals(Arrays.asList("Able, Ann Entry", "Baker, Bob Multi user entry"), names(log));
        log.getChildAt(0).findViewById(R.id.tlParent).performClick();
        idle();
        // The detail fragment shows last name and first name on separate lines.
        assertEquals("Able\nAnn", ((TextView) a.getFragmentManager().findFragmentByTag("entry_validation_fragment")
                .getView().findViewById(R.id.tvUserName)).getText().toString());
        // Back removes the detail fragment so the list rows can be clicked again.
        a.onBackPressed();
        idle();
        log.getChildAt(1).findViewById(R.id.tlParent).performClick();
        Intent group = Shadows.shadowOf(a).getNextStartedActivity();
        MultiUserLogActivity m = Robolectric.buildActivity(MultiUserLogActivity.class, group).setup().get();
        assertEquals(2, ((RecyclerView) m.findViewById(R.id.rvMultiUserEntry)).getAdapter().getItemCount());
    }

    @Test
    public void aQueuedEventScanShowsInTheQueuedEventsLog() {
        // Queued only for this test, so the other tests' queues hold exactly four rows.
        enqueue("EVENT", 2, Mode.MODE_EVENTS, "ALLOW&event_id=7", null);
        UserLogActivity a = openFromTheDrawer();
        ((UserLogFragment) a.getFragmentManager().findFragmentByTag("user_log_fragment")).getUsersLog(LogHistoryType.EVENTS_QUEUED);
        // Only the event scan appears in the queued-events view, with an empty entry/exit label.
        assertEquals(Arrays.asList("Baker, Bob "), names(a.findViewById(R.id.rvUserList)));
    }

    @Test
    public void queuedRowsThenClearLog() {
        UserLogActivity a = openFromTheDrawer();
        a.performNavigationItemClicks(R.id.nav_queued);
        RecyclerView log = a.findViewById(R.id.rvUserList);
        assertEquals(a.getString(R.string.queued), a.getTitle().toString());
        // Sorted because the assertion fixes which rows appear, not their order.
        List<String> queued = names(log);
        Collections.sort(queued);
        // In the queue, the two multi-user scans show as plain Entry, one row per person, and the
        // muster request shows as Muster.
        assertEquals(Arrays.asList("Able, Ann Entry", "Able, Ann Muster", "Baker, Bob Entry", "Cole, Cid Entry"), queued);
        // Pressing clear log from the queued view only returns to the history view: the title
        // changes back and its two rows show.
        a.performNavigationItemClicks(R.id.nav_clearlog);
        assertEquals(a.getString(R.string.activity_label), a.getTitle().toString());
        assertEquals(2, log.getAdapter().getItemCount());
        // From the history view the same item opens a confirm dialog, whose positive button does
        // the clearing.
        a.performNavigationItemClicks(R.id.nav_clearlog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clearing deletes every activity_log row while all four activity_queue rows stay.
        assertEquals(Arrays.asList("0|4"), rows("SELECT (SELECT count(*) FROM activity_log), (SELECT count(*) FROM activity_queue)"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNoData).getVisibility());
    }
}
