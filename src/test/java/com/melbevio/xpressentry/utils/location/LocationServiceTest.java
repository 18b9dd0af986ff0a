/*
 * Feeds location fixes straight into LocationService's own callback and checks which door it
 * picks. It reads the result from shared preferences, from the rows it adds to activity_queue,
 * from the entry screen's door label and from the doors map's title. The entry activity is set up
 * after the service is registered for binding, so it attaches to this same service instance. The
 * second test checks that a door whose stored location cannot be read does not stop later doors
 * from being matched.
 */
package com.melbevio.xpressentry.utils.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Door by GPS: each fix queues READER_LOCATION, and the nearest door whose radius holds the fix
 * becomes the current door (UPDATE_READER queued), shown on the entry screen. The fixes are handed to the service's own
 * location callback, as Google Play services' fused provider would deliver them. The doors map
 * then opens on the chosen door.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void theNearestDoorHoldingTheFixBecomesTheCurrentDoor() throws Exception {
        TestSupport.grantStartPermissions();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Both flags are switched on and reader 3 is set before the service is built, so they are
        // already present when the first fix arrives.
        prefs.edit().putBoolean("enable_location_tracking", true)
                .putBoolean("set_doors_based_on_handheld_gps_location", true).putInt("reader_id", 3).commit();
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        // door 1 and 2 lie 300 m apart with 100 m radii; door 3 covers both but is farther off
        db.ExecuteNonQuery("INSERT INTO doors (id, name, gps_location, gps_radius) VALUES (1, 'North Gate', '40.0000;-75.0000', 100)");
        db.ExecuteNonQuery("INSERT INTO doors (id, name, gps_location, gps_radius) VALUES (2, 'South Gate', '39.9973;-75.0000', 100)");
        // Latitude 0.0027 degrees is about 300 m, since one degree is roughly 111 km. Doors 1 and
        // 2 therefore have 100 m zones that do not overlap, while the Yard's 1000 m zone reaches
        // both test fixes.
        db.ExecuteNonQuery("INSERT INTO doors (id, name, gps_location, gps_radius) VALUES (3, 'Yard', '39.9990;-75.0030', 1000)");

        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // The callback is private and is read by reflection, so this test depends on the field
        // keeping the name mLocationCallback.
        Field field = LocationService.class.getDeclaredField("mLocationCallback");
        field.setAccessible(true);
        LocationCallback callback = (LocationCallback) field.get(service);
        // the entry screen binds the running service
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), service.onBind(null));
        // The door label is taken from this activity, which is built after binding is set up so
        // that it receives the running service.
        EntryExitVerifyActivity entry = Robolectric.buildActivity(EntryExitVerifyActivity.class).setup().get();
        TextView doorLabel = entry.findViewById(R.id.door_zone_label);

        // This fix is about 14 m from door 1 and about 275 m from the Yard, so both zones hold it;
        // door 1 is nearer and becomes the current door. Door 2 is about 310 m away, outside its
        // 100 m radius.
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(40.0001, -75.0001))));
        ShadowLooper.idleMainLooper();
        assertEquals(1, prefs.getInt("current_door_id", 0));
        assertTrue(doorLabel.getText().toString(), doorLabel.getText().toString().contains("North Gate"));
        // This fix is about 14 m from door 2, about 310 m from door 1 (outside its radius) and
        // about 320 m from the Yard (inside it), so door 2 is expected.
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(39.9972, -75.0001))));
        ShadowLooper.idleMainLooper();
        assertEquals(2, prefs.getInt("current_door_id", 0));
        assertTrue(doorLabel.getText().toString(), doorLabel.getText().toString().contains("South Gate"));
        // This repeats the previous fix; the counts below expect a third READER_LOCATION row but
        // still only two UPDATE_READER rows, so staying at the same door queues no further door
        // change.
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(39.9972, -75.0001))));

        List<String> queued = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT request, door_id FROM activity_queue ORDER BY id", null);
        while (cursor.moveToNext()) {
            // Each row becomes "request:door_id", such as "UPDATE_READER:2", so request and door
            // can be checked together with plain string matching.
            queued.add(cursor.getString(0) + ":" + cursor.getString(1));
        }
        cursor.close();
        assertEquals(3, queued.stream().filter(q -> q.startsWith("READER_LOCATION")).count());
        assertTrue(queued.toString(), queued.contains("UPDATE_READER:1") && queued.contains("UPDATE_READER:2"));
        // Exactly two door changes are expected: one for each of the first two fixes and none for
        // the repeated fix.
        assertEquals(2, queued.stream().filter(q -> q.startsWith("UPDATE_READER")).count());
        // requests queued in entry mode carry the reader's position
        cursor = db.rawQuery("SELECT message_content FROM activity_queue WHERE request = 'UPDATE_READER' AND door_id = '2'", null);
        // The query matches door_id as the text '2', and the check requires such a row to exist
        // before its content is read.
        assertTrue(cursor.moveToFirst());
        assertTrue(cursor.getString(0), cursor.getString(0).contains("&reader_gps=39.9972,-75.0001"));
        cursor.close();

        // the doors map opens on the current door, with its map fragment
        DoorsMapActivity map = Robolectric.buildActivity(DoorsMapActivity.class).setup().get();
        // South Gate is expected because the last door change, made by the second fix, picked door
        // 2; note the two spaces after the hyphen in the expected title.
        assertEquals("Current Door -  South Gate", map.getTitle().toString());
        assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.map_container) instanceof SupportMapFragment);
    }

    @Test
    public void aDoorWithABadStoredLocationDoesNotHideTheDoorsAfterIt() throws Exception {
        TestSupport.grantStartPermissions();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("enable_location_tracking", true)
                .putBoolean("set_doors_based_on_handheld_gps_location", true).putInt("reader_id", 3).commit();
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        // Door 1's stored location has nothing after the semicolon, so it has no longitude; door 2
        // is listed after it and holds the fix about 14 m away, so the expected current door is 2.
        db.ExecuteNonQuery("INSERT INTO doors (id, name, gps_location, gps_radius) VALUES (1, 'Old Gate', '40.0000;', 100)");
        db.ExecuteNonQuery("INSERT INTO doors (id, name, gps_location, gps_radius) VALUES (2, 'South Gate', '39.9973;-75.0000', 100)");

        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        Field field = LocationService.class.getDeclaredField("mLocationCallback");
        field.setAccessible(true);
        ((LocationCallback) field.get(service)).onLocationResult(LocationResult.create(Collections.singletonList(fix(39.9972, -75.0001))));
        // Runs the work queued on the main looper before the preference is read.
        ShadowLooper.idleMainLooper();

        assertEquals(2, prefs.getInt("current_door_id", 0));
    }

    /**
     * Builds a Location with provider name "fused" and only latitude and longitude set; accuracy,
     * time and altitude are left unset.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
