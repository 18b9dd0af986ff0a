/*
 * Shows a map of the doors that have GPS positions, together with the device's current location.
 * On start the activity binds to LocationService, which then pushes fixes through
 * onLocationChanged, and registers a local receiver for table-update broadcasts; onStop undoes
 * both. When the app decides doors by GPS, a fix, the map becoming ready or a doors-table update
 * redraws every door as a marker with a radius circle and distance text. Otherwise the camera just
 * follows the last known location. The map arrives later through onMapReady, and
 * zoomToCurrentLocation and checkLocationWithDoors return early while mMap is still null.
 */
package com.melbevio.xpressentry.utils.location;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.db.UpdateDBResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DoorsMapActivity extends AppCompatActivity
        implements OnMapReadyCallback, LocationInterface {

    private static final String TAG = "DoorMapActivity";
    /**
     * Set when the service connects and used in onStop to detach this activity's callbacks; it
     * stays null if the activity stops before binding completes.
     */
    LocationService mService;
    boolean mBound = false;
    private GoogleMap mMap;
    private TextView tvLocation;
    /**
     * The latest non-null fix. Until the first fix arrives, door markers are drawn without
     * distance text.
     */
    private Location cLocation;
    /**
     * Static and assigned in onCreate; updatePageTitle reads it, so the title must not be updated
     * before that assignment.
     */
    private static SharedPreferences prefs;
    private DoorTableUpdateBroadcastReceiver mReceiver;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService
            // instance
            LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service;
            // Registers this activity for updates, then replays the service's last known location
            // so the screen shows a position without waiting for a new fix; onLocationChanged
            // ignores a null replay.
            mService = binder.getService();
            mService.setLocationCallbacks(DoorsMapActivity.this);
            mBound = true;
            onLocationChanged(LocationService.mLastLocation);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to LocationService
        Intent intent = new Intent(this, LocationService.class);
        // Binding is asynchronous and BIND_AUTO_CREATE starts the service if needed; mService is
        // set only later, in onServiceConnected.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // A fresh receiver is made on each onStart and kept in mReceiver, so onStop unregisters
        // the same object that was registered.
        mReceiver = new DoorTableUpdateBroadcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, mReceiver.buildIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guards the case where the activity stops before the service connected; the unbind still
        // runs because bindService was called in onStart.
        if (mService != null) {
            mService.removeLocationCallbacks();
        }
        unbindService(connection);
        mBound = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doors_map);

        tvLocation = findViewById(R.id.tvLocation);
        // Must come before updatePageTitle, which reads prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        updatePageTitle();
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A new map fragment is placed in map_container on each onCreate; getMapAsync later calls
        // onMapReady with the ready map.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        fragmentManager.beginTransaction()
                .replace(R.id.map_container, mapFragment)
                .commit();
        mapFragment.getMapAsync(this);

    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Uses current_door_id from preferences: a missing id (-1) or any id of 0 or below shows
     * "Current Door not set", and any exception from the name lookup falls back to "Door Map".
     */
    private void updatePageTitle() {
        try {
            int doorId = prefs.getInt("current_door_id", -1);
            if (doorId > 0) {
                setTitle("Current Door -  "+ DatabaseSingleton.get().getDoorName(doorId));
            } else {
                setTitle("Current Door not set");
            }
        } catch (Exception e) {
            setTitle("Door Map");
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        //hide map tools that run by default
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // The my-location layer is enabled only if fine-location permission is already granted.
        // Otherwise permission is requested and the layer stays off for this call.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LocationUtil.REQUEST_LOCATION_PERMISSION);
        }

        // With GPS-based doors and none configured, the dialog is shown, yet
        // checkLocationWithDoors still runs and, finding no doors, zooms to the device location.
        if (XPressEntry.getInstance().isDoorBasedOnGpsLocation()) {
            if (getDoorsLocations().isEmpty()) {
                LocationUtil.get().showNoDoorLocationDialog(this);
            }
            checkLocationWithDoors();
        } else {
            zoomToCurrentLocation();
        }
    }

    private void zoomToCurrentLocation() {
        // Does nothing until both the map and a first fix exist.
        if (mMap != null && LocationService.mLastLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LocationService.mLastLocation.getLatitude(), LocationService.mLastLocation.getLongitude()), 18));

        }
    }

    private void drawMarkerWithCircle(LatLng position, String title, String userLoc, double radius) {
        // A translucent red fill with a solid red outline of 5 pixels marks the door's radius, in
        // meters, around its position.
        CircleOptions circleOptions = new CircleOptions()
                .center(position)
                .radius(radius)
                .fillColor(0x44ff0000)
                .strokeColor(Color.RED)
                .strokeWidth(5);
        mMap.addCircle(circleOptions);

        MarkerOptions markerOptions = new MarkerOptions().position(position);
        markerOptions.title(title);
        if (userLoc != null) {
            markerOptions.snippet(userLoc);
        }
        // addMarker can return null, so the icon and info window are set only for a real marker.
        // The map shows one info window at a time, so with several doors the last marker drawn
        // keeps its window open.
        Marker marker = mMap.addMarker(markerOptions);
        if (marker != null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_door);
            marker.setIcon(icon);
            marker.showInfoWindow();
        }

    }

    /**
     * Reads doors that are not deleted, have a GPS location and a radius above 0. gps_location
     * must be "lat;lon", optionally with spaces after the semicolon. For example, "12.5; 45.25"
     * gives lat 12.5 and lon 45.25. Rows without a semicolon or with a bad number are skipped,
     * and the cursor is closed either way.
     */
    public List<DoorLocation> getDoorsLocations() {
        String sql = "SELECT id, name, gps_location, gps_radius FROM doors WHERE deleted_at is NULL AND gps_location is NOT NULL AND gps_radius > 0";
        Cursor cursor = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(sql);

        List<DoorLocation> doorLocationList = new ArrayList<>();

        try {
            // If the query returned a null cursor, this line throws, the outer catch logs it, and
            // an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String gpsLocationString;
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String doorName = cursor.getString(cursor.getColumnIndex("name"));
                gpsLocationString = cursor.getString(cursor.getColumnIndex("gps_location"));
                int doorGpsRadius = cursor.getInt(cursor.getColumnIndex("gps_radius"));

                if (gpsLocationString != null && !gpsLocationString.isEmpty() && doorGpsRadius != -1) {
                    if (gpsLocationString.contains(";")) {
                        try {
                            // Extra parts after the second are ignored. "12.5;" splits to just
                            // ["12.5"], so reading index 1 throws, and that row is logged and
                            // skipped.
                            String[] latLongStr = gpsLocationString.split(";[ ]*");
                            double lat = Double.parseDouble(latLongStr[0]);
                            double lon = Double.parseDouble(latLongStr[1]);
                            // The empty provider name is fine, because the Location only carries
                            // latitude and longitude.
                            Location doorLoc = new Location("");
                            doorLoc.setLatitude(lat);
                            doorLoc.setLongitude(lon);
                            DoorLocation doorLocation = new DoorLocation(id, doorName, doorLoc, doorGpsRadius);
                            doorLocationList.add(doorLocation);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            CrashReport.writeToFile(CrashReport.getStackTrace(e));
                        }
                    }
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // Any other failure stops reading, and the list holds only the rows read so far.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return doorLocationList;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v("TAG", "DoorMapActivity - onLocationChanged: " + location);
        // A null fix leaves the previous cLocation and the display unchanged.
        if (location == null) return;
        cLocation = location;

        // The GPS mode flag is read again on every fix, so a settings change takes effect at the
        // next update.
        if (XPressEntry.getInstance().isDoorBasedOnGpsLocation()) {
            checkLocationWithDoors();
        } else {
            zoomToCurrentLocation();
        }

//          Animate the change in location
        String locDetailString = "Current Location: " + location.getLatitude() + "," + location.getLongitude() +
                "\nAccuracy: " + location.getAccuracy() + " m";
        tvLocation.setText(locDetailString);

        // Flashes the location text by running a 50 ms alpha fade again and again, reversing
        // direction on each of its five repeats.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(50);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(5);
        tvLocation.startAnimation(anim);

        // The title is refreshed on each fix, so a new current_door_id shows up without reopening
        // the screen.
        updatePageTitle();
    }

    private void checkLocationWithDoors() {
        if (mMap == null) {
            return;
        }
        // Clearing first removes the previous markers and circles, so redraws do not pile them up.
        mMap.clear();
        List<DoorLocation> doorLocationList = getDoorsLocations();

        if (doorLocationList.isEmpty()) {
            zoomToCurrentLocation();
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (DoorLocation doorLocation : doorLocationList) {

            Location dLoc = doorLocation.getDoorLocation();

            String userLoc = null;
            if (cLocation != null) {
                // distanceBetween writes the distance in meters into distance[0].
                float[] distance = new float[1];
                Location.distanceBetween(dLoc.getLatitude(), dLoc.getLongitude(),
                        cLocation.getLatitude(), cLocation.getLongitude(),
                        distance);

                // The pattern always prints two decimals and has no required integer digit. For
                // example, 12.3456 gives "12.35 m" and 0.5 gives ".50 m".
                DecimalFormat df = new DecimalFormat("##.00");
                userLoc = "Distance from you is " + df.format(distance[0]) + " m";
                if (distance[0] >= 1000) {
                    // From 1000 m up, the text switches to km. For example, 1534.2 m becomes
                    // 1.5342 and is shown as "1.53 Km".
                    userLoc = "Distance from you is " + df.format((float) (distance[0] * 0.001)) + " Km";
                }
            }
            LatLng doorLatLng = new LatLng(doorLocation.getDoorLocation().getLatitude(), doorLocation.getDoorLocation().getLongitude());
            drawMarkerWithCircle(doorLatLng, doorLocation.doorName, userLoc, doorLocation.doorGpsRadius);
            builder.include(doorLatLng);
        }

        // build() needs at least one point; the empty-list return above ensures there is one.
        LatLngBounds bounds = builder.build();
        // Centers on the middle of the doors' bounding box at a fixed zoom of 20; the bounds set
        // only the center, not the zoom.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 20));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Registered through LocalBroadcastManager only between onStart and onStop. It reacts when the
     * broadcast's "lists" extra holds an UpdateDBResult for the doors table.
     */
    public class DoorTableUpdateBroadcastReceiver extends BroadcastReceiver {
        public IntentFilter buildIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.melbevio.xpressentry.action.TABLES_UPDATED");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().contentEquals("com.melbevio.xpressentry.action.TABLES_UPDATED")) {
                    if (intent.hasExtra("lists")) {
                        // The extra is cast without a check, so it must hold UpdateDBResult items.
                        ArrayList<UpdateDBResult> updateDaoList = (ArrayList<UpdateDBResult>) intent.getSerializableExtra("lists");
                        if (updateDaoList != null) {
                            for (UpdateDBResult daoResult : updateDaoList) {
                                // Every entry for the doors table triggers a redraw, so a list
                                // that names the table twice redraws twice.
                                if (daoResult.TableName.equals("doors")) {
                                    Log.v(TAG, "doors table updated: ");
                                    if (XPressEntry.getInstance().isDoorBasedOnGpsLocation()) {
                                        if (mMap != null) {
                                            mMap.clear();
                                            checkLocationWithDoors();
                                        }
                                    } else {
                                        zoomToCurrentLocation();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
