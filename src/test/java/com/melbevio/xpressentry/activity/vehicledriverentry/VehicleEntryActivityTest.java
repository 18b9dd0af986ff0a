/*
 * Robolectric tests for vehicle entry, using the GroupRows helpers to seed the data. The seed is a
 * site, a Truck vehicle type, vehicle 7 tagged 7001, users Bob (2) and Carol (3), and a link that
 * lets only Bob drive type 5. scanVehicle presents a vehicle tag on the Entry screen, follows the
 * started intent to VehicleEntryActivity and checks its licence-plate line. The tests then present
 * a driver badge and compare the activity_queue rows, in insert order, as read through queued. The
 * mode is entry in setUp and has switched to vehicle entry after the tag scan.
 */
package com.melbevio.xpressentry.activity.vehicledriverentry;

import static com.melbevio.xpressentry.activity.multiuserentry.GroupRows.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VehicleEntryActivityTest {

    @Before
    public void setUp() throws Exception {
        site();
        // With multi-scan on, an accepted driver hands over to the multi-user screen for
        // passengers instead of finishing at the vehicle screen.
        prefs().edit().putBoolean("enable_vehicle_multi_scan", true).commit();
        row("vehicle_types", "id", 5, "name", "Truck");
        row("vehicles", "id", 7, "name", "Truck 7", "tag_no", "7001", "invalid", "", "company_name", "Acme",
                "vehicle_type_id", 5, "license_plate", "ABC-123", "vehicle_id_number", "VIN7");
        user(2, "Bob", "Baker", "1002", "");
        user(3, "Carol", "Cooper", "1003", "");
        // Only Bob holds type 5, which is what lets him drive and gets Carol refused in the second
        // test.
        row("users_vehicle_types", "id", 1, "user_id", 2, "vehicle_type_id", 5);
        // g_Mode is static and is read when the Entry screen is built, so it has to be set before
        // scanVehicle runs.
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
    }

    /** the vehicle tag on the Entry screen hands over to the vehicle screen, which waits for the driver */
    private VehicleEntryActivity scanVehicle(String tag) {
        EntryExitVerifyActivity entry = Robolectric.buildActivity(EntryExitVerifyActivity.class).setup().get();
        entry.submitBadge(tag);
        idle();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(VehicleEntryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Mode.MODE_VEHICLE_ENTRY, XPressEntry.g_Mode);
        VehicleEntryActivity vehicle = Robolectric.buildActivity(VehicleEntryActivity.class, next).setup().get();
        // The expected plate is read from the vehicles table by tag; for 7001 the line ends in
        // ABC-123.
        assertEquals(vehicle.getString(R.string.license_plate) + " : " + one("SELECT license_plate FROM vehicles WHERE tag_no = ?", tag),
                text(vehicle, R.id.tvVehicleDetails1));
        return vehicle;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> queued() {
        List<String> rows = new ArrayList<>();
        // Rows come back by id, so in the order they were queued. Each is written as
        // request:user_id:message, with the message cut before &raw_badge_data so the comparisons
        // do not depend on the raw badge text.
        try (Cursor c = db().rawQuery("SELECT request, user_id, message_content FROM activity_queue ORDER BY id", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + ":" + c.getString(1) + ":" + c.getString(2).split("&raw_badge_data")[0]);
        }
        return rows;
    }

    @Test
    public void vehicleDriverAndPassengerEnterTogether() {
        VehicleEntryActivity vehicle = scanVehicle("7001");
        vehicle.submitBadge(false, "1002");
        idle();
        Intent group = shadowOf(vehicle).getNextStartedActivity();
        assertEquals(MultiUserEntryActivity.class.getName(), group.getComponent().getClassName());
        // Accepting the driver queues nothing yet; all entries are written only when the group is
        // submitted.
        assertEquals(0, queued().size());

        MultiUserEntryActivity passengers = Robolectric.buildActivity(MultiUserEntryActivity.class, group).setup().get();
        assertEquals(vehicle.getString(R.string.vehicle_type) + " : Truck", text(passengers, R.id.tvVehicleType));
        passengers.submitBadge(false, "1003");
        idle();
        passengers.findViewById(R.id.btnSubmit).performClick();
        idle();
        // Submitting queues the vehicle row first, under user -1, then the driver and the
        // passenger. Each row carries vehicle 7 and driver 2.
        assertEquals(List.of("VEHICLE_ACCESS:-1:ALLOW&vehicle_id=7&driver_id=2", "ACCESS:2:ALLOW&vehicle_id=7&driver_id=2",
                "ACCESS:3:ALLOW&vehicle_id=7&driver_id=2"), queued());
        assertEquals("33", one("SELECT enter_exit FROM activity_log WHERE user_id = '2'"));
    }

    @Test
    public void driverWithoutTheVehicleTypeIsRefused() {
        VehicleEntryActivity vehicle = scanVehicle("7001");
        vehicle.submitBadge(false, "1003");
        idle();
        // A refused driver leaves the vehicle screen in place, with no passenger screen started.
        assertEquals(null, shadowOf(vehicle).getNextStartedActivity());
        assertEquals(vehicle.getString(R.string.access_Denied), text(vehicle, R.id.tvAccessStatus));
        assertEquals("No Vehicle Permission", text(vehicle, R.id.tvAccessReason));
        // On a refusal the driver's row is queued before the vehicle row, the reverse of the
        // accepted order. The vehicle row's reason is the translated invalid-driver text.
        assertEquals(List.of("ACCESS:3:Vehicle Entry Denied - NO VEHICLE PERMISSION&vehicle_id=7&driver_id=3",
                "VEHICLE_ACCESS:-1:Vehicle Entry Denied - " + vehicle.getString(R.string.invalid_driver) + "&vehicle_id=7&driver_id=3"), queued());
    }

    @Test
    public void anInvalidVehicleIsRefusedWithItsDriver() {
        // Vehicle 8 carries the invalid text Stolen, which the vehicle screen shows as the reason
        // before any driver is scanned.
        row("vehicles", "id", 8, "name", "Van 8", "tag_no", "7002", "invalid", "Stolen", "company_name", "Acme",
                "vehicle_type_id", 5, "license_plate", "XYZ-9", "vehicle_id_number", "VIN8");
        VehicleEntryActivity vehicle = scanVehicle("7002");
        assertEquals(vehicle.getString(R.string.invalid_vehicle), text(vehicle, R.id.tvAccessStatus));
        assertEquals("Stolen", text(vehicle, R.id.tvAccessReason));
        vehicle.submitBadge(false, "1002");
        idle();
        // Even a permitted driver is refused with this vehicle. The driver row names Invalid
        // Vehicle, and the vehicle row carries the vehicle's own invalid text.
        assertEquals(List.of("ACCESS:2:Vehicle Entry Denied - Invalid Vehicle&vehicle_id=8&driver_id=2",
                "VEHICLE_ACCESS:-1:Vehicle Entry Denied - Stolen&vehicle_id=8&driver_id=2"), queued());
    }
}
