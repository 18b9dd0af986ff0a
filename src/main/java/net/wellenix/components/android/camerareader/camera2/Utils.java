/*
 * Static helpers for the camera2 classes: opening and closing a device with exceptions logged,
 * computing how far to rotate sensor output for the current display rotation, and ordering camera
 * ids. The ordering builds a CameraInformation per id from its characteristics, holding whether it
 * faces back and an approximate field-of-view measure, then sorts so back cameras come first, then
 * smaller fields of view, with the id string as tie-breaker.
 */
package net.wellenix.components.android.camerareader.camera2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;

import java.util.Arrays;
import java.util.Objects;

public class Utils {

    private static class CameraInformation implements Comparable<CameraInformation> {

        private final boolean isBackLensFacing;
        private final double fovSize;
        private final String id;

        CameraInformation(String id, boolean isBackLensFacing, double fovSize) {
            this.isBackLensFacing = isBackLensFacing;
            this.fovSize = fovSize;
            this.id = id;
        }

        @Override
        public int compareTo(CameraInformation other) {
            // Arguments are reversed so that a back-facing camera compares as smaller and sorts
            // first.
            int equals = Boolean.compare(other.isBackLensFacing, isBackLensFacing);

            if (equals != 0) {
                return equals;
            }

            // Ascending field of view, so within a facing group the narrowest lens comes first.
            equals = Double.compare(fovSize, other.fovSize);

            if (equals == 0) {
                return id.compareTo(other.id);
            }

            return equals;
        }

        static CameraInformation create(String id, CameraManager cameraManager) throws CameraAccessException {
            CameraCharacteristics characteristics
                    = cameraManager.getCameraCharacteristics(id);

            return new CameraInformation(id,
                    isBackLensFacing(characteristics),
                    calculateFovSize(characteristics));
        }

        private static boolean isBackLensFacing(CameraCharacteristics characteristics) {
            return characteristics.get(CameraCharacteristics.LENS_FACING)
                    == CameraCharacteristics.LENS_FACING_BACK;
        }

        private static double calculateFovSize(CameraCharacteristics characteristics) {
            float[] focalLengths = characteristics.get(
                    CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

            if (focalLengths.length > 0) {

                SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

                // Twice the first focal length is the divisor, so each atan gives half the angle
                // of view along that sensor side.
                double focalLengthVertical = (double) focalLengths[0] * 2d;

                double horizontal = Math.atan(sensorSize.getWidth() / focalLengthVertical);
                double vertical = Math.atan(sensorSize.getHeight() / focalLengthVertical);

                // Product of the full horizontal and vertical angles in radians, e.g. a 6.4 x 4.8
                // mm sensor at 4 mm gives 4 * 0.5404 * 0.6747 = 1.458.
                return 4d * vertical * horizontal;
            }

            // A camera reporting no focal lengths gets 0 and so sorts first within its facing
            // group.
            return 0;
        }
    }

    public static boolean openCamera(CameraManager manager, String cameraId, CameraDevice.StateCallback callback) {
        try {
            // A true result only means the request was accepted; the device or an error arrives
            // later through the callback on the calling thread's looper.
            manager.openCamera(cameraId, callback, null);

            return true;
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void releaseCamera(CameraDevice camera) {
        try {
            // Any exception from close is logged and not passed on.
            camera.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getCameraOrientation(
            CameraCharacteristics characteristics,
            Display display) {

        int displayRotate = 0;

        // An unrecognised rotation value leaves displayRotate at 0.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                displayRotate = 0;
                break;
            case Surface.ROTATION_90:
                displayRotate = 90;
                break;
            case Surface.ROTATION_180:
                displayRotate = 180;
                break;
            case Surface.ROTATION_270:
                displayRotate = 270;
                break;
        }

        Integer lensFacingBoxed
                = characteristics.get(CameraCharacteristics.LENS_FACING);

        // A missing facing value is treated as back-facing and a missing sensor orientation as 0
        // degrees.
        int lensFacing = (lensFacingBoxed == null)
                ? CameraCharacteristics.LENS_FACING_BACK
                : lensFacingBoxed;

        Integer sensorDegreesBoxed
                = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        int sensorDegrees = (sensorDegreesBoxed == null) ? 0 : sensorDegreesBoxed;

        int result = 0;

        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is negated, e.g. sensor 270 and display 90
            // give (360 % 360) = 0, then (360 - 0) % 360 = 0.
            result = (sensorDegrees + displayRotate) % 360;
            result = (360 - result) % 360;
        } else {
            // Adding 360 keeps the result non-negative, e.g. sensor 90 and display 270 give (90 -
            // 270 + 360) % 360 = 180.
            result = (sensorDegrees - displayRotate + 360) % 360;
        }

        return result;
    }

    static String[] getSortedCameraIds(CameraManager cameraManager) throws CameraAccessException {
        // The array from getCameraIdList is reordered in place and returned; an empty list is
        // returned unchanged, and a null manager throws NullPointerException.
        String[] identifiers = Objects.requireNonNull(cameraManager).getCameraIdList();

        int length = identifiers.length;

        if (length > 0) {
            CameraInformation[] cameraInformation
                    = new CameraInformation[length];

            for (int i = 0; i < length; i++) {
                cameraInformation[i] = CameraInformation.create(identifiers[i], cameraManager);
            }

            Arrays.sort(cameraInformation);

            for (int i = 0; i < length; i++) {
                identifiers[i] = cameraInformation[i].id;
            }
        }

        return identifiers;
    }
}
