/*
 * Callbacks for Google Play services error codes and for GPS status changes.
 */
package com.melbevio.xpressentry.utils.location;

public interface GpsStatusInterface {
    public void onGooglePlayError(int errorCode);

    public void onGpsStatusChanged(int status);

}
