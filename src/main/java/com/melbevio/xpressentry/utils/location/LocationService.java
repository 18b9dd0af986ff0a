/*
 * Runs a foreground Android service that tracks the device position through the fused location
 * provider and turns each fix into door choices and status reports. Fixes come from a one-off
 * current-location request and from the continuing update callback, both started in
 * onStartCommand. Each fix goes through handleLocationReceived, which stores it in the static
 * mLastLocation, may switch the current door, queues a READER_LOCATION request to the server and
 * reports an inside, near or away status. Door positions are read from the doors table on every
 * fix. Bound clients reach the service through the binder and register listener objects that
 * receive locations, GPS status codes and Play Services errors.
 */
package com.melbevio.xpressentry.utils.location;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationService extends Service {
    private static final String TAG = "LocationService";
    final String NOTIFICATION_CHANNEL_ID = "XPressEntry";
    final String NOTIFICATION_CHANNEL_NAME = "XPressEntry Service";
    final String NOTIFICATION_TITLE = "XPressEntryLocationService";
    final int NOTIFICATION_ID = 1002;
    /**
     * Set true only when the last status check found no door inside or near and at least one door
     * beyond its radius plus 4 m. Each check resets it to false first. It is static, so other code
     * can read it without a service instance.
     */
    public static boolean m_bLocationIsAway = false;
    /**
     * Listener slots filled by setLocationCallbacks and setGPSStatusCallbacks and cleared by the
     * matching remove methods. Either may be null, so every call site checks before calling.
     */
    LocationInterface mLocationInterface;
    GpsStatusInterface mGpsStatusInterface;
    /**
     * Most recent fix from either source, shared statically. It stays null until the first fix,
     * and getCurrentLocation uses that to decide whether to report the pending state.
     */
    public static Location mLastLocation;
    private final IBinder binder = new LocationServiceBinder();
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    public LocationService() {
    }

    /**
     * Goes into the foreground before anything else, then builds the client and the single
     * callback object. removeLocationUpdates must pass this same callback instance to stop the
     * stream.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "LocationService - onCreate");
        startNotificationService();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Log.d(TAG, "Location Updated - onLocationResult: " + mLastLocation);
                // getLastLocation gives the newest fix in the batch. handleLocationReceived stores
                // it in mLastLocation, so the listener call below receives the fresh value.
                handleLocationReceived(locationResult.getLastLocation());
                if (mLocationInterface != null && mLastLocation != null) {
                    mLocationInterface.onLocationChanged(mLastLocation);
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                Log.d(TAG, "onLocationAvailability");
            }
        };
    }

    /**
     * The fetch-finished status is sent before the inside, near or away status, so listeners end
     * on the position status. The door check, the server update and the status check all use the
     * value just stored.
     */
    private void handleLocationReceived(Location location) {
        updateGpsStatus(XPressEntry.ACTION_GPS_LOCATION_FETCH_FINISHED);
        mLastLocation = location;
        // Door switching runs only when the app setting for choosing the door by GPS is on. The
        // server update and status report run either way.
        if (XPressEntry.getInstance().isDoorBasedOnGpsLocation())
            checkLocationWithDoors(mLastLocation);
        updateLocationToServer(mLastLocation);
        updateLocationStatus(mLastLocation);
    }

    /**
     * Queues one READER_LOCATION request per non-null fix, with the message "latitude, longitude",
     * for example "33.1, -117.2". reader_id falls back to -1 when it was never stored. The request
     * is handed to ServerSync.enqueueRequest and not sent from here.
     */
    private void updateLocationToServer(Location location) {
        if (location != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int reader_id = prefs.getInt("reader_id", -1);

            ServerSync sync = new ServerSync(this);
            ServerRequest request = new ServerRequest();
            request.setRequestName("READER_LOCATION");
            request.setReaderID(reader_id);
            request.setMode(XPressEntry.g_Mode);
            request.setMessageContent(location.getLatitude() + ", " + location.getLongitude());
            sync.enqueueRequest(request);
        }
    }


    /**
     * One-off fix request made alongside the continuing updates. Without a location permission or
     * Play Services it does nothing and reports no status. The permission check below is why the
     * lint warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    private void getCurrentLocation() {
        // Make sure we have either fine or coarse location permission
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            int availabilityCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            // Need to check if google play services are available or not
            if (availabilityCode == ConnectionResult.SUCCESS) {
                // Pending is reported only before the first fix, so a repeat request does
                // not hide the status of an existing fix.
                if (mLastLocation == null) {
                    // No location received yet, so mark the GPS state as pending
                    updateGpsStatus(XPressEntry.ACTION_GPS_LOCATION_FETCH_STARTED);
                }
                // The token never reports cancellation, so the request ends only when the provider
                // answers with a fix or fails.
                mFusedLocationClient.getCurrentLocation(100, new CancellationToken() {
                    @Override
                    public boolean isCancellationRequested() {
                        return false;
                    }

                    @NonNull
                    @Override
                    public CancellationToken onCanceledRequested(@NonNull OnTokenCanceledListener listener) {
                        return null;
                    }
                }).addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                Log.d(TAG, "getCurrentLocation onSuccess : " + location);
                                // The current location can be null when no fix is available
                                if (location != null)
                                    handleLocationReceived(location);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d(TAG, "getCurrentLocation onFailure : ");
                                e.printStackTrace();
                                // A failure reports not-found. A null success result reports
                                // nothing, so the status shown stays as it was.
                                updateGpsStatus(XPressEntry.ACTION_GPS_LOCATION_NOT_FOUND);
                            }
                        });
            }
        }
    }

    // Sets the door to the nearest one whose radius contains the location
    private void checkLocationWithDoors(Location location) {
        // The doors table is queried again on every fix. When no door contains the fix, the
        // current door is left unchanged.
        List<DoorLocation> doorsLocations = getDoorsLocations();

        DoorLocation nearestDoor = null;
        // 0 is only a placeholder. The first door inside its radius always replaces it through the
        // null check, so the comparison below never uses it.
        float nearestDistance = 0;
        for (DoorLocation doorLocation : doorsLocations) {
            Location mDoorLocation = doorLocation.getDoorLocation();
            int mDoorRadius = doorLocation.getDoorGpsRadius();

            float[] results = new float[1];
            Location.distanceBetween(mDoorLocation.getLatitude(), mDoorLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);

            float distanceOnMeters = results[0];
            // When distance is either equal to Radius or less
            // meaning we are close to the door
            // and if there are multiple Doors then nearestDoor
            if (distanceOnMeters <= mDoorRadius) {
                if (nearestDoor == null) {
                    nearestDoor = doorLocation;
                    nearestDistance = distanceOnMeters;
                } else if (distanceOnMeters < nearestDistance) {
                    nearestDoor = doorLocation;
                    nearestDistance = distanceOnMeters;
                }
            }
        }

        //set Door
        if (nearestDoor != null)
            setDoor(nearestDoor.getDoorID(),nearestDoor.getDoorName());
    }

    /**
     * Status is inside if any door holds the fix, else near if any door is near, else away. The
     * loop stops at the first inside door. Example with radius 10: 10 m or less is inside (1012),
     * 10 to 14 m is near (1013), over 14 m is away (1014).
     */
    private void updateLocationStatus(Location location) {
        // Reset first so that an earlier away result does not linger when this check finds a door
        // inside or near, or finds no doors at all.
        m_bLocationIsAway = false;
        List<DoorLocation> doorsLocations = getDoorsLocations();

        boolean bInsideDoor = false;
        boolean bWithInNearRanage = false;
        boolean bAway = false;

        for (DoorLocation doorLocation : doorsLocations) {
            Location mDoorLocation = doorLocation.getDoorLocation();
            int mDoorRadius = doorLocation.getDoorGpsRadius();

            float[] results = new float[1];
            Location.distanceBetween(mDoorLocation.getLatitude(), mDoorLocation.getLongitude(), location.getLatitude(), location.getLongitude(), results);

            float distanceOnMeters = results[0];

            // When distance is either equal to Radius or less
            // meaning we are close to the door
            if (distanceOnMeters <= mDoorRadius) {
                bInsideDoor = true;
                // break skips the remaining doors. An away flag set by an earlier door is then
                // ignored, because the inside flag is tested before it below.
                break;
            }
            // Within 4 meters outside the radius
            else if (distanceOnMeters <= (mDoorRadius + 4)) {
                bWithInNearRanage = true;
                continue;
            } else if (distanceOnMeters > (mDoorRadius + 4)) {
                bAway = true;
            }
        }

        // Tested first because with no doors the loop never runs and all three flags stay false.
        if (doorsLocations.isEmpty()) {
            updateGpsStatus(XPressEntry.ACTION_GPS_LOCATION_NOT_ADDED_TO_DOOR);
        } else if (bInsideDoor) {
            updateGpsStatus(XPressEntry.ACTION_GPS_LOCATION_INSIDE_CIRCLE);
        } else if (bWithInNearRanage) {
            updateGpsStatus(XPressEntry.ACTION_GPS_LOCATION_WITHIN_4_METER);
        } else if (bAway) {
            m_bLocationIsAway = true;
            updateGpsStatus(XPressEntry.ACTION_GPS_LOCATION_OUTSIDE_4_METER);
        } else {
            updateGpsStatus(XPressEntry.ACTION_GPS_LOCATION_DEFAULT);
        }
    }

    /**
     * Each start command issues a new one-off request and registers updates again with the same
     * callback. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "LocationService - onStartCommand");
        int availabilityCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (availabilityCode == ConnectionResult.SUCCESS) {
            Log.i(TAG, "LocationService - Google Play Services are available");
            getCurrentLocation();
            requestLocationUpdates();
        } else {
            // Google Play Services are not available
            Log.i(TAG, "LocationService - Google Play Services are not available");
            // Without Play Services no location work starts. The error code reaches only a status
            // listener that is registered at this moment.
            if (mGpsStatusInterface != null)
                mGpsStatusInterface.onGooglePlayError(availabilityCode);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "LocationService - onBind");
        // Clients call getService on this binder to reach the service object and register their
        // listeners.
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "LocationService - onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "LocationService - onUnbind");
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "LocationService - onLowMemory");
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "LocationService - onTaskRemoved");
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "LocationService - onDestroy");
        // Stops the update stream before the service goes away, so the provider no longer delivers
        // to this callback.
        removeLocationUpdates();
        super.onDestroy();
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        Log.i(TAG, "LocationService - Request Location Updates");
        try {
            // Updates are delivered on the looper of the calling thread. onStartCommand runs on
            // the main thread, so the callbacks land there too.
            mFusedLocationClient.requestLocationUpdates(LocationUtil.getLocationRequest(),
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so a bound client can stop the stream. It uses the same callback instance that
     * requestLocationUpdates registered.
     */
    public void removeLocationUpdates() {
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            Log.d(TAG, "Location updates removed");
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void startNotificationService() {
        // Below Android O the service is not put in the foreground and posts no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createNotificationChannel((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.xpetestlogo)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build());
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        // The channel is built with minimum importance and then lowered to none before
        // registration, so its notifications are not shown. Registering an id that already exists
        // keeps the importance it was first given.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Returns only doors that are not deleted, have a stored position and have a positive radius.
     * Rows whose position cannot be parsed are dropped. If the query fails partway, the doors
     * parsed before the failure are returned.
     */
    public List<DoorLocation> getDoorsLocations() {
        final String selectQuery = "SELECT id, name, gps_location, gps_radius FROM doors WHERE deleted_at is NULL AND gps_location is NOT NULL AND gps_radius > 0";
        Cursor cursor = DatabaseSingleton.get().getCoreDB().GetDataRowsBySQL(selectQuery);

        List<DoorLocation> doorLocationList = new ArrayList<>();
        Location mLocation;
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int door_id = CursorUtils.getIntOrDefault(cursor, "id", -1);
                String door_name = CursorUtils.getStringOrDefault(cursor, "name", "");
                String door_location = CursorUtils.getStringOrDefault(cursor, "gps_location", "");
                int door_radius = CursorUtils.getIntOrDefault(cursor, "gps_radius", -1);


                // The -1 default from getIntOrDefault marks a missing radius. Positions that
                // contain no ';' are skipped without a log entry.
                if (door_location != null && !door_location.isEmpty() && door_radius != -1) {
                    // gps_location is stored as "latitude;longitude"
                    if (door_location.contains(";")) {
                        // Splits on ';' plus any following spaces, so "33.1; -117.2" gives
                        // ["33.1", "-117.2"]. A bad number or a missing second part throws. That
                        // door is then skipped and the loop goes on with the next one.
                        try {
                            String[] location = door_location.split(";[ ]*");
                            double doorLatitude = Double.parseDouble(location[0]);
                            double doorLongitude = Double.parseDouble(location[1]);
                            mLocation = new Location("");
                            mLocation.setLatitude(doorLatitude);
                            mLocation.setLongitude(doorLongitude);

                            doorLocationList.add(new DoorLocation(door_id, door_name, mLocation, door_radius));
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            CrashReport.writeToFile(CrashReport.getStackTrace(e));
                        }
                    }
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return doorLocationList;
    }

    /**
     * Switches only in entry or exit mode, so GPS door matches are ignored in other modes. When
     * the id equals the stored current_door_id, nothing happens, so later fixes within the same
     * door send no further requests or broadcasts.
     */
    private void setDoor(int doorId, String doorName) {
        Log.d(TAG, "setDoor Door Id : " + doorId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT) {
            int current_door_id = prefs.getInt("current_door_id", 0);
            if (doorId == current_door_id) {
                Log.d(TAG, "Same Door no need to set door again");
            } else {
                //Save the id in the same shared prefs
                prefs.edit().putInt("current_door_id", doorId).apply();

                //Update the reader status
                int reader_id = prefs.getInt("reader_id", -1);
                ServerSync sync = new ServerSync(this);
                ServerRequest request = new ServerRequest();
                request.setRequestName("UPDATE_READER");
                request.setDoorID(doorId);
                request.setReaderID(reader_id);
                request.setMode(XPressEntry.g_Mode);
                request.setMessageContent("Door Changed to " + doorName);
                sync.enqueueRequest(request);

                //Notify listeners that the door changed
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                // Two local broadcasts go out: a general door update with no extras, then the
                // GPS-specific one that carries door_name.
                Intent intent = new Intent("com.melbevio.xpressentry.action.UPDATE_DOOR");
                localBroadcastManager.sendBroadcast(intent);
                intent = new Intent("com.melbevio.xpressentry.action.UPDATED_DOOR_BASED_ON_GPS");
                intent.putExtra("door_name", doorName);
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    /**
     * The argument is cast to LocationInterface, so passing an object of another type throws
     * ClassCastException here.
     */
    public void setLocationCallbacks(Object object) {
        mLocationInterface = (LocationInterface) object;
    }

    public void removeLocationCallbacks() {
        mLocationInterface = null;
    }

    public void setGPSStatusCallbacks(Object object) {
        // The same cast rule applies. The immediate report also resets m_bLocationIsAway and reads
        // the doors table again.
        mGpsStatusInterface = (GpsStatusInterface) object;
        //report the status for the last received location, if any
        if (mLastLocation != null) {
            updateLocationStatus(mLastLocation);
        }
    }

    public void removeGPSStatusCallbacks() {
        mGpsStatusInterface = null;
    }


    /**
     * Status codes are dropped when no listener is registered. Nothing is queued for a listener
     * that registers later.
     */
    private void updateGpsStatus(int newGpsStatus) {
        if (mGpsStatusInterface != null) {
            mGpsStatusInterface.onGpsStatusChanged(newGpsStatus);
        }
    }

    /**
     * An inner class, so getService returns the enclosing service object itself for callers that
     * bind to it.
     */
    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }
}
