/*
 * A process-wide singleton that keeps the last activity and listener given to
 * checkLocationSettings and reports through one of the listener's two methods. When the permission
 * is missing, the flow stops at the request, and the activity's permission result must call
 * proceed. A resolvable settings failure also hands off, to the system dialog, whose result
 * reaches the activity under REQUEST_CHECK_SETTINGS. Each message dialog has its own field, so
 * showing it again replaces the old one and the hide methods can dismiss it.
 */
package com.melbevio.xpressentry.utils.location;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.melbevio.xpressentry.R;

/**
 * Checks that the reader may and can use its location before LocationService starts: asks for
 * the location permission (request 5233), then checks the device's location settings and, when
 * they can be fixed, asks the user to turn them on (request 3352). It also holds the dialogs
 * shown when no position or no door near it is found.
 */
public class LocationUtil {
    private static final String TAG = LocationUtil.class.getSimpleName();
    public static final int REQUEST_LOCATION_PERMISSION = 5233;
    public static final int REQUEST_CHECK_SETTINGS = 3352;
    /**
     * Updates are asked for every 10 s, and no faster than every 5 s (UPDATE_INTERVAL / 2).
     */
    private static final long UPDATE_INTERVAL = 10000;

    private static LocationUtil sInstance;

    /**
     * Holds the activity between checkLocationSettings and proceed. A later call replaces it with
     * the newer activity.
     */
    private Activity mActivity;
    private LocationSettingsListener mListener;
    private Dialog mLocationFetchProgress;
    private Dialog mNoLocationDialog;
    private Dialog mNoDoorDialog;

    public interface LocationSettingsListener {
        void onLocationSettingsError(String errorMsg);

        void onLocationSettingsSuccess();
    }

    public static synchronized LocationUtil get() {
        if (sInstance == null) {
            sInstance = new LocationUtil();
        }
        return sInstance;
    }

    /**
     * The settings check in proceed asks about this same high-accuracy request, so a pass means
     * the device settings allow it.
     */
    public static LocationRequest getLocationRequest() {
        return new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL)
                .setMinUpdateIntervalMillis(UPDATE_INTERVAL / 2)
                .build();
    }

    public void checkLocationSettings(Activity activity, LocationSettingsListener listener) {
        mActivity = activity;
        mListener = listener;
        // Only fine location is checked and requested. When it is already granted, the check goes
        // straight on in proceed.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        } else {
            proceed();
        }
    }

    /**
     * Goes on once the permission is there: checks the location settings.
     */
    public void proceed() {
        // Without an earlier checkLocationSettings there is no activity to check against or report
        // to, so the call does nothing.
        if (mActivity == null) {
            return;
        }
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(getLocationRequest()).build();
        // Both listeners are tied to the activity, so they are dropped when it stops and no
        // callback then reaches mListener.
        LocationServices.getSettingsClient(mActivity).checkLocationSettings(request)
                .addOnSuccessListener(mActivity, response -> mListener.onLocationSettingsSuccess())
                .addOnFailureListener(mActivity, e -> {
                    if (e instanceof ResolvableApiException) {
                        try {
                            ((ResolvableApiException) e).startResolutionForResult(mActivity, REQUEST_CHECK_SETTINGS);
                            return;
                        } catch (IntentSender.SendIntentException sendEx) {
                            Log.e(TAG, "proceed: ", sendEx);
                        }
                    }
                    // Reached when the failure cannot be resolved or its resolution could not be
                    // started.
                    mListener.onLocationSettingsError(e.getMessage());
                });
    }

    public void hideLocationFetchProgress() {
        dismiss(mLocationFetchProgress);
    }

    public void hideNoGPSLocationDialogs() {
        dismiss(mNoLocationDialog);
    }

    public void hideGPSDoorDialogs() {
        dismiss(mNoDoorDialog);
    }

    public void showNoLocationDialog(Activity activity) {
        // The old dialog is dismissed first, so repeated calls do not stack dialogs.
        dismiss(mNoLocationDialog);
        mNoLocationDialog = showMessage(activity, R.string.no_gps_location);
    }

    public void showNoDoorLocationDialog(Activity activity) {
        dismiss(mNoDoorDialog);
        mNoDoorDialog = showMessage(activity, R.string.gps_not_near_door);
    }

    public void showGoogleServiceErrorDialog(Activity activity, int errorCode) {
        // Request code 0 is passed for the resolution. A null dialog, for an error code with no
        // dialog, is skipped.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, 0);
        if (dialog != null) {
            dialog.show();
        }
    }

    private Dialog showMessage(Activity activity, int message) {
        // A finishing activity cannot show a dialog, so null is stored and a later dismiss skips
        // it.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    private void dismiss(Dialog dialog) {
        // isShowing skips a dialog that the user already closed with OK.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
