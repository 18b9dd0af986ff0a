package net.wellenix.components.android.camerareader.camera;

import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;

/**
 * Camera API v1 twin of camera2.Utils.
 */
class Utils {

    /**
     * Returns null when the camera cannot be opened.
     */
    static Camera openCamera(int cameraId) {
        try {
            return Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static void releaseCamera(Camera camera) {
        try {
            camera.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Degrees the preview must turn to look upright on the display, front cameras mirrored.
     */
    static int getCameraOrientation(Camera.CameraInfo info, Display display) {
        int displayRotate = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_0: displayRotate = 0; break;
            case Surface.ROTATION_90: displayRotate = 90; break;
            case Surface.ROTATION_180: displayRotate = 180; break;
            case Surface.ROTATION_270: displayRotate = 270; break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + displayRotate) % 360) % 360;
        }
        return (info.orientation - displayRotate + 360) % 360;
    }
}
