package com.melbevio.xpressentry.activity.multiuserentry;

import static com.melbevio.xpressentry.TestSupport.waitFor;
import static com.melbevio.xpressentry.SyncedRows.idle;
import static com.melbevio.xpressentry.SyncedRows.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.melbevio.standin.server.StandInServer;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.SyncedRows;
import com.melbevio.xpressentry.activity.checkout.EntryExitItemActivity;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.vehicledriverentry.VehicleEntryActivity;
import com.melbevio.xpressentry.classes.XPressEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * End-to-end run: a reader synced from the stand-in back-end starts in multi-user mode and lets a group of three
 * in (one denied), then in Entry mode lets a vehicle and its driver in and refuses a driver without the vehicle type,
 * then in item mode checks a user's items in and out; Update from Server sends the queued requests to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupVehicleItemRunTest {
    private StandInServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
        XPressEntry.g_bUpdatingLists = false;
        XPressEntry.g_bPostAsyncRunning = false;
        XPressEntry.g_bConnectedToServer = false;
    }

    @Test
    public void groupThenVehicleThenItemsAndTheServerHasTheRequests() throws Exception {
        SyncedRows.prepare();
        mServer = StandInServer.start();
        // These three profile settings come only in json_settings (the reader's table has no columns for them).
        String json = "{\"zkteco_enabled\":false,\"enable_entry_exit_item\":true,\"enable_vehicle_multi_scan\":true,\"disable_multi_user_group_deny\":true}";
        mServer.putRow("reader_profiles", Map.of("id", "1", "startup_mode", "MULTI_USER", "enable_multi_user_entry_exit", "True", "verification_methods", "door_reader",
                "json_settings", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        // Door checks (vehicles pass the door's reader through groups_vehicles; the zone check knows users only).
        mServer.putRow("doors", Map.of("id", "1", "external_entry_reader_id", "1", "external_exit_reader_id", "1"));
        mServer.putRow("badges", Map.of("id", "4", "invalid", "Badge Lost"));
        for (int id = 1; id <= 4; id++) {
            // The users list as a server sends it, with its picture column (empty: no photo).
            mServer.putRow("users", Map.of("id", "" + id, "picture", ""));
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5b0d7e1c9a3f4e62");

        StartupActivity setup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TestSupport.typeServerAndConnect(setup, mServer, mServer.getSetupLogin()[1], null);
        waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);

        // Multi-user: Alice and Bob pass, Victor's lost badge is denied (group deny is off in the profile).
        MultiUserEntryActivity group = next(setup, MultiUserEntryActivity.class);
        for (String badge : new String[]{"1001", "1002", "2001"}) {
            group.submitBadge(false, badge);
            idle();
        }
        group.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertEquals(group.getString(R.string.access_granted) + " - 2", text(group, R.id.tvAccessGrantedResultCount));

        // Switch Mode: Entry. The truck's tag opens the vehicle screen; Bob may drive it, Carol rides along.
        group.performNavigationItemClicks(R.id.nav_switchmode);
        idle();
        group.findViewById(R.id.tvEntryExitMode).performClick();
        EntryExitVerifyActivity entry = next(group, EntryExitVerifyActivity.class);
        entry.submitBadge("7001");
        idle();
        VehicleEntryActivity vehicle = next(entry, VehicleEntryActivity.class);
        vehicle.submitBadge(false, "1002");
        idle();
        MultiUserEntryActivity passengers = next(vehicle, MultiUserEntryActivity.class);
        passengers.submitBadge(false, "1003");
        idle();
        passengers.findViewById(R.id.btnSubmit).performClick();
        idle();

        // Back on Entry after the result times out; Carol has no Truck permission.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        entry = next(passengers, EntryExitVerifyActivity.class);
        entry.submitBadge("7001");
        idle();
        vehicle = next(entry, VehicleEntryActivity.class);
        vehicle.submitBadge(false, "1003");
        idle();
        assertEquals("No Vehicle Permission", text(vehicle, R.id.tvAccessReason));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        entry = next(vehicle, EntryExitVerifyActivity.class);

        // Switch Mode: items. Bob's laptop and radio are checked in, then out.
        entry.performNavigationItemClicks(R.id.nav_switchmode);
        idle();
        entry.findViewById(R.id.llEntryExitItemMode).performClick();
        EntryExitItemActivity items = next(entry, EntryExitItemActivity.class);
        for (int pass = 0; pass < 2; pass++) {
            for (String value : new String[]{"1002", "L-11", "R-12"}) {
                items.submitBadge(false, value);
                idle();
            }
            items.findViewById(R.id.btnSubmit).performClick();
            idle();
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            if (pass == 0) {
                items.changeEntryExitMode(null);
            }
        }
        assertEquals(List.of("2|checked_out"), rows("SELECT DISTINCT user_id, substr(status, 1, 11) FROM users_udfs"));

        // Update from Server sends the queue to the stand-in.
        items.performNavigationItemClicks(R.id.nav_updateFromServer);
        waitFor(() -> rows("SELECT COUNT(*) FROM activity_queue").get(0).equals("0"));
        List<String> posted = new ArrayList<>();
        for (Map<String, String> a : mServer.getActivities()) {
            posted.add(a.get("request") + "|" + a.get("user_id") + "|" + a.get("enter_exit") + "|" + a.get("message_content")
                    + (a.containsKey("vehicle_id") ? " vehicle " + a.get("vehicle_id") + " driver " + a.get("driver_id") : "")
                    + (a.containsKey("itemChecked") ? " items " + a.get("itemChecked") : ""));
        }
        assertEquals(List.of("ACCESS|4|1|Denied on Group - Badge Lost", "ACCESS|2|1|ALLOW", "ACCESS|1|1|ALLOW",
                "VEHICLE_ACCESS|-1|1|ALLOW vehicle 7 driver 2", "ACCESS|2|1|ALLOW vehicle 7 driver 2", "ACCESS|3|1|ALLOW vehicle 7 driver 2",
                "ACCESS|3|1|Vehicle Entry Denied - NO VEHICLE PERMISSION vehicle 7 driver 3",
                "VEHICLE_ACCESS|-1|1|Vehicle Entry Denied - Invalid driver vehicle 7 driver 3",
                "ACCESS|2|1|ALLOW items 11;12", "ACCESS|2|0|ALLOW items 11;12"), posted);
    }

    /** The activity the last one started, built from its intent. */
    private static <T extends BaseActivity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
