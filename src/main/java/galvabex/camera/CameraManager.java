/*
 * Wraps the android.hardware.Camera API for the capture screen. openDriver must run first: it
 * opens camera 0 if needed, reads the preview size that the other methods rely on, and binds the
 * surface. startPreview and stopPreview track the previewing flag, which gates autofocus and frame
 * requests. The framing rectangle and the luminance sources measure frames with that same preview
 * size.
 */
package galvabex.camera;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Drives the first camera for the OCR capture: preview on a surface, autofocus, and one preview
 * frame on request. Frame sizes and the framing rectangle are given the way the screen shows them,
 * so in portrait a frame is reported with width and height swapped.
 */
public final class CameraManager {

    public interface FrameCallback {
        void onFrame(byte[] data, int width, int height);
    }

    private final Activity activity;
    private Camera camera;
    /**
     * Set by openDriver; the framing rectangle and the frame callback read it, so they need
     * openDriver to have run.
     */
    private Camera.Size previewSize;
    private boolean previewing;

    public CameraManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open(0);
        }
        previewSize = camera.getParameters().getPreviewSize();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // Takes the sensor orientation minus the display rotation in degrees, kept in 0..359; a
        // sensor at 90 with ROTATION_90 (value 1) gives (90 - 90 + 360) % 360 = 0.
        camera.setDisplayOrientation((info.orientation - getDisplayRotation(activity) * 90 + 360) % 360);
        camera.setPreviewDisplay(holder);
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Clears the previewing flag first; a released camera still marked as previewing would
            // make startPreview skip the next start.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    public synchronized void requestAutoFocus() {
        if (camera != null && previewing) {
            try {
                // The null callback starts focusing with no report of its end; a failure is only
                // printed.
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void requestOcrFrame(final FrameCallback callback) {
        if (camera != null && previewing) {
            // One-shot: only the next preview frame is delivered. Its bytes are passed on as
            // received, and only the reported size is swapped in portrait.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    if (isPortrait()) {
                        callback.onFrame(data, previewSize.height, previewSize.width);
                    } else {
                        callback.onFrame(data, previewSize.width, previewSize.height);
                    }
                }
            });
        }
    }

    /**
     * A band across the middle of the frame: 80% of its width, 20% of its height.
     */
    public synchronized Rect getFramingRectInPreview() {
        // For a 1280x720 preview in landscape this gives rectWidth 1024, rectHeight 144, left 128
        // and top 288, so Rect(128, 288, 1152, 432). In portrait the sides swap first, giving
        // Rect(72, 512, 648, 768).
        int width = isPortrait() ? previewSize.height : previewSize.width;
        int height = isPortrait() ? previewSize.width : previewSize.height;
        int rectWidth = width * 4 / 5;
        int rectHeight = height / 5;
        int left = (width - rectWidth) / 2;
        int top = (height - rectHeight) / 2;
        return new Rect(left, top, left + rectWidth, top + rectHeight);
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
    }

    public PlanarYUVLuminanceSource buildLuminanceSourceFullScreen(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height);
    }

    /**
     * Surface.ROTATION_0 .. ROTATION_270.
     */
    public int getDisplayRotation(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    private boolean isPortrait() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
