package com.melbevio.xpressentry.util.camera;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns the sensor's orientation in degrees into one of CameraActivity's four rotations
 * (ROTATION_O = 1, ROTATION_90 = 2, ROTATION_180 = 3, ROTATION_270 = 4) and reports it only when
 * it changes.
 */
public abstract class CustomOrientationEventListener extends OrientationEventListener {

    private int mLastRotation = 0;

    public CustomOrientationEventListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // 0 +/- 45 degrees is upright, then each quarter turn clockwise
        int rotation = ((orientation + 45) % 360) / 90 + 1;
        if (rotation != mLastRotation) {
            mLastRotation = rotation;
            onSimpleOrientationChanged(rotation);
        }
    }

    public abstract void onSimpleOrientationChanged(int orientation);
}
