/*
 * Receives location fixes; DoorsMapActivity implements it to get LocationService updates.
 */
package com.melbevio.xpressentry.utils.location;

import android.location.Location;

public interface LocationInterface {
    public void onLocationChanged(Location location);
}
