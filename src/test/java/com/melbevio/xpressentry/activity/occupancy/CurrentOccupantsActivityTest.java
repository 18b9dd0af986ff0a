/*
 * Robolectric tests for the current-occupants screen, always opened through the muster screen's
 * navigation item. The setup seeds a zone tree: an All Zones row, Building, and under Building the
 * zones Lab and Office, with Cleanroom under Lab. It also seeds a Car park marked outside, five
 * users with a recorded last zone each, and the occupancy view preference. The helpers settle the
 * RecyclerView so its attached children are exactly the rows on screen, then read each row's title
 * or name text. The tests check per-zone counts, folding, search filtering and the three sort
 * orders of a zone's people.
 */
package com.melbevio.xpressentry.activity.occupancy;

import static com.melbevio.xpressentry.SyncedRows.idle;
import static com.melbevio.xpressentry.SyncedRows.prefs;
import static com.melbevio.xpressentry.SyncedRows.row;
import static com.melbevio.xpressentry.SyncedRows.user;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.SyncedRows;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurrentOccupantsActivityTest {

    @Before
    public void syncedZones() throws Exception {
        SyncedRows.prepare();
        row("zones", "id", -1, "name", "All Zones", "zone_outside", 0);
        row("zones", "id", 10, "name", "Building", "zone_outside", 0);
        row("zones", "id", 11, "name", "Lab", "zone_outside", 0, "parent_zone_id", 10);
        row("zones", "id", 12, "name", "Office", "zone_outside", 0, "parent_zone_id", 10);
        row("zones", "id", 13, "name", "Cleanroom", "zone_outside", 0, "parent_zone_id", 11);
        // Car park is the only zone with zone_outside 1, so it never appears in the tree and its
        // occupant, Eve, is never counted.
        row("zones", "id", 20, "name", "Car park", "zone_outside", 1);
        user(1, "Zoe", "Adams", "1001");
        user(2, "Amy", "Brown", "1002");
        user(3, "Cal", "Cruz", "1003");
        user(4, "Dan", "Diaz", "1004");
        user(5, "Eve", "Egan", "1005");
        // The timestamps rise by one hour per user id, so the time sort can be checked against a
        // known order: Zoe 08:00, Amy 09:00, Cal 10:00, Dan 11:00.
        row("users_last_zone", "user_id", 1, "zone_id", 11, "current_zone_timestamp", "2024-05-01 08:00:00");
        row("users_last_zone", "user_id", 2, "zone_id", 13, "current_zone_timestamp", "2024-05-01 09:00:00");
        row("users_last_zone", "user_id", 3, "zone_id", 12, "current_zone_timestamp", "2024-05-01 10:00:00");
        row("users_last_zone", "user_id", 4, "zone_id", 10, "current_zone_timestamp", "2024-05-01 11:00:00");
        row("users_last_zone", "user_id", 5, "zone_id", 20, "current_zone_timestamp", "2024-05-01 12:00:00");
        prefs().edit().putBoolean("occupancy_view", true).apply();
    }

    private static List<String> titles(RecyclerView rv) {
        // Settling first matters because loading and folding are posted work; reading children
        // before the layout pass would see stale or no rows.
        settle(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    private static void settle(RecyclerView rv) {
        idle();
        // Without a measure and a layout into a fixed 480 by 2000 box, the RecyclerView creates no
        // child views and getChildCount stays zero.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 2000);
        // Rows removed by a fold stay attached as children while their removal animation runs, so
        // ending the animations keeps them out of the lists read back.
        rv.getItemAnimator().endAnimations();
    }

    private static List<String> names(RecyclerView rv) {
        settle(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return out;
    }

    private static CurrentOccupantsActivity openFromMuster() {
        MusterActivity muster = Robolectric.buildActivity(MusterActivity.class).setup().get();
        // The muster screen only starts the next activity; the intent it started is taken from its
        // shadow and used to build the occupants screen.
        muster.performNavigationItemClicks(R.id.nav_currentoccupants);
        Intent next = Shadows.shadowOf(muster).getNextStartedActivity();
        CurrentOccupantsActivity a = Robolectric.buildActivity(CurrentOccupantsActivity.class, next).setup().get();
        // Lets the occupants screen finish its posted loading before the first assertion.
        idle();
        return a;
    }

    @Test
    public void zoneTreeWithCountsFoldsAndListsAZonesPeopleByNameOrTime() {
        CurrentOccupantsActivity a = openFromMuster();

        RecyclerView tree = a.findViewById(R.id.rvZones);
        // Counts include child zones: Building holds Dan in Building itself, Zoe in Lab, Amy in
        // Cleanroom (inside Lab) and Cal in Office, so it shows 4. Lab shows 2 (Zoe and Amy), and
        // All Zones also shows 4 because Eve is outside.
        assertEquals(Arrays.asList("All Zones (4)", "Building (4)", "Lab (2)", "Cleanroom (1)", "Office (1)"), titles(tree));
        tree.getChildAt(1).findViewById(R.id.llExpandField).performClick();
        assertEquals(Arrays.asList("All Zones (4)", "Building (4)"), titles(tree));
        // Expanding again restores only one level: Cleanroom stays folded under Lab.
        tree.getChildAt(1).findViewById(R.id.llExpandField).performClick();
        assertEquals(Arrays.asList("All Zones (4)", "Building (4)", "Lab (2)", "Office (1)"), titles(tree));

        // Tapping the zone part of the row, not its fold control, swaps the same rvZones list to
        // Building's people and sets the screen title to the row text.
        tree.getChildAt(1).findViewById(R.id.llZoneField).performClick();
        idle();
        assertEquals("Building (4)", a.getTitle().toString());
        RecyclerView people = a.findViewById(R.id.rvZones);
        // The default order is by last name: Adams, Brown, Cruz, Diaz.
        assertEquals(Arrays.asList("Adams, Zoe", "Brown, Amy", "Cruz, Cal", "Diaz, Dan"), names(people));
        a.findViewById(R.id.llTitleNameFirst).performClick();
        // Sorting by first name gives Amy, Cal, Dan, Zoe, which moves Zoe Adams to the end.
        assertEquals(Arrays.asList("Brown, Amy", "Cruz, Cal", "Diaz, Dan", "Adams, Zoe"), names(people));
        a.findViewById(R.id.llTimeInZoneTitle).performClick();
        // The latest last-zone timestamp comes first: Dan 11:00, Cal 10:00, Amy 09:00, Zoe 08:00.
        assertEquals(Arrays.asList("Diaz, Dan", "Cruz, Cal", "Brown, Amy", "Adams, Zoe"), names(people));
    }

    @Test
    public void aSiteWithNoZoneInsideOpensAnEmptyTree() {
        // This also marks the All Zones row as outside, so no zone remains to list.
        DatabaseSingleton.get().getCoreDB().ExecuteNonQuery("UPDATE zones SET zone_outside = 1");
        CurrentOccupantsActivity a = openFromMuster();
        assertEquals(new ArrayList<String>(), titles(a.findViewById(R.id.rvZones)));
    }

    @Test
    public void typingAZoneNameInTheSearchLeavesTheMatchingRows() {
        CurrentOccupantsActivity a = openFromMuster();
        ((EditText) a.findViewById(R.id.etSearch)).setText("Lab");
        // Only the matching row is kept: neither its parent Building nor its child Cleanroom is
        // shown, and Lab's count stays 2.
        assertEquals(Arrays.asList("Lab (2)"), titles(a.findViewById(R.id.rvZones)));
    }
}
