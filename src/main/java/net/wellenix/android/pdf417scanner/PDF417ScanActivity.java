/*
 * Full-screen activity that opens a camera, feeds YV12 preview frames to a PDF417Recognizer and by
 * default returns the first decoded barcode text as its result. onResume builds the recognizer,
 * then a CameraPreview view group and an optional viewfinder overlay, then setCamera opens the
 * camera and attaches it with a customizer and a frame callback; onPause tears these down again.
 * CameraPreview configures the camera during layout through ICameraCustomizer, sizes and centres
 * its SurfaceView to the chosen preview size, and starts the preview once the surface reports that
 * size. Frames arrive in callback buffers: each frame goes to the recognizer, whose listener hands
 * the buffer back and triggers auto-focus after repeated misses. Failures end the activity with
 * one of the ERROR_ result codes.
 */
package net.wellenix.android.pdf417scanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PDF417ScanActivity extends FragmentActivity {

    /**
     * Intent extra key under which finish(String) stores the decoded text.
     */
    public static final String BARCODE_DATA = "data";
    /**
     * Same value as Activity.RESULT_OK, used as the result code on a successful scan.
     */
    public static final int RESULT_OK = -1;

    /**
     * These codes sit above RESULT_FIRST_USER so they never clash with the platform's OK and
     * canceled codes; each path in onResume that gives up sets one before finishing.
     */
    public static final int ERROR_CAMERA_NOT_AVAILABLE = RESULT_FIRST_USER + 1;
    public static final int ERROR_INVALID_CAMERA_NUMBER = RESULT_FIRST_USER + 2;
    public static final int ERROR_INVALID_CAMERA_ACCESS = RESULT_FIRST_USER + 3;
    public static final int ERROR_INVALID_LICENSE_KEY = RESULT_FIRST_USER + 4;

    /**
     * Optional string extra read in onCreate and passed to the recognizer as its license key.
     */
    public static final String EXTRA_LICENSE_KEY = "license_key";

    /**
     * Called from CameraPreview.onLayout on every bounds change and after every attach, with the
     * view's pixel size. The preview size it leaves in the camera parameters decides the surface
     * size. CameraPreview always passes 0 as cameraId.
     */
    public interface ICameraCustomizer {
        /**
         * Output slot the customizer fills: onLayout reads orientation to decide whether to swap
         * the preview width and height when sizing the surface. The default of 0 means no swap.
         */
        class CameraSettings {
            public int orientation = 0;
        }
        void onCameraSetup(Camera camera, int cameraId, int previewWidth, int previewHeight, CameraSettings settings);
    }

    /**
     * Chooses preview and picture sizes, YV12 format, auto-focus with a centred focus band, and
     * display orientation. Each step rereads the parameters and applies them on its own, so one
     * rejected setting doesn't undo the others.
     */
    public static class DefaultCameraCustomizer implements ICameraCustomizer {
        private final Camera.CameraInfo cameraInfo;
        private final Display display;

        public DefaultCameraCustomizer(Display display, Camera.CameraInfo cameraInfo) {
            if (display == null) {
                throw new NullPointerException("Parameter 'display' should not be null.");
            }
            if (cameraInfo == null) {
                throw new NullPointerException("Parameter 'info' should not be null.");
            }
            this.display = display;
            this.cameraInfo = cameraInfo;
        }

        @Override
        public void onCameraSetup(Camera camera, int cameraId, int previewWidth, int previewHeight, CameraSettings settings) {
            Camera.Size previewSize;
            float previewRatio;
            {
                Camera.Parameters params = camera.getParameters();
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();
                // Sorts widest first; equal widths keep their supported order because
                // Collections.sort is stable.
                Collections.sort(sizes, new Comparator<Camera.Size>() {
                    private int compareByWidth(Camera.Size lhs, Camera.Size rhs) {
                        return rhs.width - lhs.width;
                    }

                    @Override
                    public int compare(Camera.Size lhs, Camera.Size rhs) {
                        return compareByWidth(lhs, rhs);
                    }
                });

                // Long side over short side, so a 1080x1920 portrait view and a 1920x1080
                // landscape view both give about 1.78.
                float windowRatio;
                if (previewWidth > previewHeight) {
                    windowRatio = (float)previewWidth / previewHeight;
                } else {
                    windowRatio = (float)previewHeight / previewWidth;
                }

                // Only the widest sizes are considered, and the one whose ratio is nearest the
                // window's is kept, ties going to the earlier size. Example: with a window ratio
                // of 1.78 and sizes 1920x1440, 1920x1080, 1280x720, the loop starts at 1920x1440
                // (1.33), switches to 1920x1080 (1.78), then stops at 1280.
                previewSize = sizes.get(0);
                for (final Camera.Size size : sizes) {
                    // do not try smaller resolutions
                    if (size.width < previewSize.width) break;

                    final float previewRatio1 = (float)previewSize.width / previewSize.height;
                    final float previewRatio2 = (float)size.width / size.height;
                    if (Math.abs(windowRatio - previewRatio1) > Math.abs(windowRatio - previewRatio2)) {
                        previewSize = size;
                    }
                }
                // A rejected setParameters is logged and the camera keeps its previous preview
                // size; the next block reads back whichever size actually took effect.
                try {
                    params.setPreviewFormat(ImageFormat.YV12);
                    params.setPreviewSize(previewSize.width, previewSize.height);
                    camera.setParameters(params);
                } catch (Exception e) {
                    Log.e(DefaultCameraCustomizer.class.getName(), "Can't setup preview size.");
                    e.printStackTrace();
                }
            }

            {
                Camera.Parameters params = camera.getParameters();
                // The size is read back rather than reused, because the setParameters above may
                // have failed.
                previewSize = params.getPreviewSize();
                List<Camera.Size> sizes = params.getSupportedPictureSizes();
                Collections.sort(sizes, new Comparator<Camera.Size>() {
                    private int compareByWidth(Camera.Size lhs, Camera.Size rhs) {
                        return rhs.width - lhs.width;
                    }
                    @Override
                    public int compare(Camera.Size lhs, Camera.Size rhs) {
                        return compareByWidth(lhs, rhs);
                    }
                });
                // Unlike the preview loop, every picture size is scanned; the ratio nearest the
                // preview's wins, and ties go to the wider size met first.
                previewRatio = (float)previewSize.width / previewSize.height;
                Camera.Size pictureSize = sizes.get(0);
                for (final Camera.Size size : sizes) {
                    final float pictureRatio1 = (float)pictureSize.width / pictureSize.height;
                    final float pictureRatio2 = (float)size.width / size.height;
                    if (Math.abs(previewRatio - pictureRatio1) > Math.abs(previewRatio - pictureRatio2)) {
                        pictureSize = size;
                    }
                }
                Log.d("Best preview size", String.format("%d x %d", previewSize.width, previewSize.height));
                Log.d("Best picture size", String.format("%d x %d", pictureSize.width, pictureSize.height));

                try {
                    params.setPictureSize(pictureSize.width, pictureSize.height);
                    camera.setParameters(params);
                } catch (Exception e) {
                    Log.e(DefaultCameraCustomizer.class.getName(), "Can't setup picture size.");
                    e.printStackTrace();
                }
            }

            {
                // Set the auto-focus mode
                final Camera.Parameters params = camera.getParameters();
                final List<String> focusModes = params.getSupportedFocusModes();
                // Focus settings apply only when plain auto mode is supported; triggerAutoFocus
                // also acts only in this mode, so otherwise no focus cycles run.
                if ((focusModes != null) && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    try {
                        camera.setParameters(params);
                    } catch (Exception e) {
                        Log.e(DefaultCameraCustomizer.class.getName(), "Can't setup autofocus.");
                        e.printStackTrace();
                    }
                    // Camera area coordinates span -1000 to 1000 on each axis, so this rectangle
                    // covers the full width and the middle 30% of the height at the maximum weight
                    // of 1000. It is applied in a separate setParameters call, so a refusal here
                    // keeps auto mode.
                    if (params.getMaxNumFocusAreas() > 0) {
                        final ArrayList<Camera.Area> focusRect = new ArrayList<Camera.Area>(1);
                        focusRect.add(new Camera.Area(new Rect(-1000, -300, 1000, 300), 1000));
                        params.setFocusAreas(focusRect);
                        try {
                            camera.setParameters(params);
                        } catch (Exception e) {
                            Log.e(DefaultCameraCustomizer.class.getName(), "Can't setup autofocus areas.");
                            e.printStackTrace();
                        }
                    }
                }
            }

            {
                // Set camera orientation
                int degrees = 0;
                // Converts the display's rotation constant to degrees turned from its natural
                // orientation.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0: degrees = 0; break;
                    case Surface.ROTATION_90: degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                }

                int result;
                // For the front camera the rotation is added, then mirrored. Example: orientation
                // 270 and rotation 90 give (270+90)%360 = 0, then (360-0)%360 = 0. For the back
                // camera, orientation 90 and rotation 0 give (90-0+360)%360 = 90.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (cameraInfo.orientation + degrees) % 360;
                    result = (360 - result) % 360;
                } else {
                    result = (cameraInfo.orientation - degrees + 360) % 360;
                }

                // The result is reported back so onLayout can tell when the preview appears turned
                // by 90 or 270 degrees and swap the dimensions.
                if (settings != null) {
                    settings.orientation = result;
                }

                try {
                    camera.setDisplayOrientation(result);
                } catch (Exception e) {
                    Log.e(DefaultCameraCustomizer.class.getName(), "Can't setup display orientation.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hosts one SurfaceView, sized in onLayout to the camera's preview size and centred. The
     * preview runs only while a camera is attached, the surface exists and the surface size equals
     * the preview size in either orientation. Frames come through callback buffers, so each buffer
     * must be queued again with queueBuffer for more frames to arrive.
     */
    private static final class CameraPreview extends ViewGroup implements SurfaceHolder.Callback, Camera.AutoFocusCallback {
        private final SurfaceView surfaceView;
        private Camera camera = null;
        private ICameraCustomizer customizer = null;
        private Camera.PreviewCallback previewCallback = null;

        /**
         * Set by surfaceChanged and cleared by surfaceDestroyed; startPreview needs it to be true.
         */
        private boolean surfaceReady = false;
        private int previewWidth;
        private int previewHeight;
        private boolean previewRunning = false;
        /**
         * True between autoFocus and onAutoFocus, so that detach and triggerAutoFocus know to
         * cancel the cycle first.
         */
        private boolean autoFocusPending = false;
        /**
         * Forces the next onLayout to reconfigure the camera even when the bounds haven't changed,
         * as happens after attach.
         */
        private boolean setupPending = false;

        public CameraPreview(Context context) {
            super(context);
            surfaceView = new SurfaceView(context);
            {
                // The surface stays at zero size until onLayout gives it real bounds taken from
                // the preview size.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
                addView(surfaceView, params);
            }
            surfaceView.getHolder().addCallback(this);
        }

        private void startPreview(SurfaceHolder holder) {
            if ((camera != null) && surfaceReady) {
                final Camera.Size previewSize = camera.getParameters().getPreviewSize();
                // Waits until the surface has been laid out to the preview size: the layout from
                // onLayout makes surfaceChanged report the new size, and that calls back here.
                // Width and height may be swapped when the display orientation is 90 or 270.
                if (((previewSize.width == previewWidth) && (previewSize.height == previewHeight)) ||
                        ((previewSize.width == previewHeight) && (previewSize.height == previewWidth))) {
                    try {
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                        previewRunning = true;
                        // Buffered callbacks deliver frames only into queued buffers, so the
                        // queueBuffer below is what lets the first frame arrive; previewRunning
                        // must already be true or queueBuffer returns without queueing.
                        camera.setPreviewCallbackWithBuffer(previewCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    queueBuffer(null);
                }
            }
        }

        /**
         * Guarded by previewRunning, so repeated calls from onLayout and detach stop the camera
         * only once.
         */
        private void stopPreview() {
            if ((camera != null) && previewRunning) {
                try { camera.stopPreview(); } catch (Exception e) { e.printStackTrace(); }
                previewRunning = false;
            }
        }

        /**
         * Replaces any camera already attached. The caller keeps ownership and must release the
         * camera itself after detach. The layout request makes onLayout run the customizer and
         * restart the preview.
         */
        void attach(Camera camera, ICameraCustomizer camCustomizer, Camera.PreviewCallback callback) {
            if (camera == null) {
                throw new NullPointerException("Parameter 'camera' should not be null.");
            }
            if (camCustomizer == null) {
                throw new NullPointerException("Parameter 'customizer' should not be null.");
            }
            detach();
            this.camera = camera;
            customizer = camCustomizer;
            previewCallback = callback;
            setupPending = true;
            requestLayout();
        }

        /**
         * Cancels a pending focus cycle and stops the preview but does not release the camera; the
         * customizer is cleared so a later layout won't reconfigure it.
         */
        void detach() {
            customizer = null;
            if (camera != null) {
                if (autoFocusPending) {
                    try {
                        camera.cancelAutoFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stopPreview();
                camera = null;
            }
        }

        /**
         * Queues a buffer for the next frame, allocating a new one when the given buffer is null
         * or too small, so a frame's array is reused instead of allocating one per frame. Only
         * YV12 is handled; any other format queues nothing.
         */
        void queueBuffer(byte[] buffer) {
            if ((!previewRunning) || (camera == null)) return;
            final Camera.Parameters params = camera.getParameters();
            final Camera.Size previewSize = params.getPreviewSize();
            final int format = params.getPreviewFormat();
            if (format != ImageFormat.YV12) return;
            // YV12: 16-aligned luma plane followed by two half-height chroma planes with 16-aligned stride
            int sizeBytes = ((previewSize.width + 15) - (previewSize.width + 15) % 16) * previewSize.height;
            {
                // Example for 360x240: a luma stride of 375 rounds down to 368, giving 368*240 =
                // 88320 bytes; a chroma stride of 184+15 = 199 rounds to 192, and two planes of
                // 192*120 add 46080, for a total of 134400 bytes.
                int width = previewSize.width + 15;
                width -= width % 16;
                int chromaStride = width / 2 + 15;
                chromaStride -= chromaStride % 16;
                sizeBytes += chromaStride * previewSize.height / 2 * 2;
            }
            if ((buffer == null) || (buffer.length < sizeBytes)) {
                buffer = new byte[sizeBytes];
            }
            camera.addCallbackBuffer(buffer);
        }

        /**
         * Starts a focus cycle only in auto mode; a pending cycle is cancelled first so each
         * trigger gets a fresh one.
         */
        void triggerAutoFocus() {
            if ((camera != null) && previewRunning) {
                final Camera.Parameters params = camera.getParameters();
                final String focusMode = params.getFocusMode();
                if ((focusMode != null) && Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
                    try {
                        if (autoFocusPending) {
                            camera.cancelAutoFocus();
                            autoFocusPending = false;
                        }
                        autoFocusPending = true;
                        camera.autoFocus(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The success flag is ignored; this only records that no cycle is pending.
            autoFocusPending = false;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Records the surface size and retries starting the preview; this is the call that
            // starts it once the laid-out surface matches the preview size.
            if (holder != null) {
                previewWidth = width;
                previewHeight = height;
                surfaceReady = true;
                startPreview(holder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // A zero size with surfaceReady false keeps startPreview from running until a new
            // surface reports its size.
            previewWidth = 0;
            previewHeight = 0;
            surfaceReady = false;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (!changed && !setupPending) return;
            setupPending = false;
            // The preview is stopped before the customizer runs so that it can change the preview
            // size and format; startPreview below or a later surfaceChanged restarts it.
            stopPreview();

            if ((customizer != null) && (camera != null)) {
                ICameraCustomizer.CameraSettings settings = new ICameraCustomizer.CameraSettings();
                customizer.onCameraSetup(camera, 0, (r - l), (b - t), settings);
                final Camera.Size previewSize = camera.getParameters().getPreviewSize();

                final int width, height;
                // An orientation of 90 or 270 shows the preview turned, so width and height swap.
                if ((settings.orientation == 0) || (settings.orientation == 180)) {
                    width = previewSize.width;
                    height = previewSize.height;
                } else {
                    width = previewSize.height;
                    height = previewSize.width;
                }

                // Centres the surface in this view; a preview larger than the view gets negative
                // offsets and is cropped evenly. Example: a 1080x2000 view with a 1080x1920
                // surface gives left 0 and top 40.
                l = ((r -  l) - width) / 2;
                t = ((b - t) - height) / 2;
                surfaceView.layout(l, t, l + width, t + height);

                // Starts at once if the surface already has this size; otherwise surfaceChanged
                // after the new layout starts it.
                startPreview(surfaceView.getHolder());
            }
        }
    }

    /**
     * Opened by setCamera and released in onPause; the activity owns it, not the preview.
     */
    private Camera camera = null;
    private FrameLayout container = null;
    private CameraPreview preview = null;
    private View viewFinder = null;
    private PDF417Recognizer scanner = null;
    private String licenseKey = "";

    /**
     * Returns null when the camera can't be opened, and callers treat null as failure.
     */
    private static Camera openCamera(int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }

    private static void releaseCamera(Camera camera) {
        if (camera != null) {
            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Override to choose the camera; an index not below camerasCount ends the activity with
     * ERROR_INVALID_CAMERA_NUMBER.
     */
    protected int selectCamera(int camerasCount) {
        return 0;
    }

    /**
     * Override to supply another setup; the default uses this camera's info and the default
     * display for orientation.
     */
    protected ICameraCustomizer customizeCamera(Camera camera, int cameraId) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return new DefaultCameraCustomizer(getWindowManager().getDefaultDisplay(), info);
    }

    /**
     * Override to handle a decoded barcode differently; the default returns it as the result and
     * finishes.
     */
    protected void onData(String barcodeData) {
        finish(barcodeData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        {
            final Intent intent = getIntent();
            if (intent != null) {
                final String key = intent.getStringExtra(EXTRA_LICENSE_KEY);
                if (key != null) licenseKey = key;
            }
        }

        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        container = new FrameLayout(this);
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            container.setLayoutParams(params);
        }
        // The black backdrop shows around a centred preview that is smaller than the screen.
        container.setBackgroundColor(0xFF000000);
        setContentView(container);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The recognizer is created on every resume and released in onPause; an exception from
            // its constructor is treated as a bad license key.
            scanner = new PDF417Recognizer(this, licenseKey, new PDF417Recognizer.Listener() {
                // Miss counter and time of the last focus trigger, used to refocus when decoding
                // keeps failing.
                private int retryCount = 0;
                private long lastTimestamp = System.currentTimeMillis();
                private boolean timeoutArmed = false;

                @Override
                public void onFrameProcessed(byte[] frame, String barcode) {
                    if (barcode != null) {
                        onData(barcode);
                    } else {
                        retryCount += 1;
                        final long currentTimestamp = System.currentTimeMillis();
                        final long timeBetweenScans = currentTimestamp - lastTimestamp;
                        // Example: a 6th miss arriving 3.2 s after the last trigger passes the
                        // first test, and 3 misses after 4.1 s pass the second. A trigger resets
                        // the counter and the timestamp.
                        if (((retryCount > 5) && (timeBetweenScans > 3000)) || ((retryCount > 2) && (timeBetweenScans > 4000)) || ((timeoutArmed) && (timeBetweenScans > 1500))) {
                            retryCount = 0;
                            timeoutArmed = false;
                            lastTimestamp = currentTimestamp;
                            if (preview != null) preview.triggerAutoFocus();
                        }
                    }

                    // Hands the frame buffer back to the camera for the next frame, after a
                    // success too; this is skipped once the activity is finishing.
                    if ((preview != null) && (!isFinishing())) preview.queueBuffer(frame);
                }
            });
        } catch (PDF417RecognizerException e) {
            e.printStackTrace();
            setResult(ERROR_INVALID_LICENSE_KEY);
            finish();
            return;
        }
        scanner.start();

        // Either a back or a front camera feature is enough; otherwise the activity ends with
        // ERROR_CAMERA_NOT_AVAILABLE.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            int camerasCount = Camera.getNumberOfCameras();

            if (camerasCount <= 0) {
                setResult(ERROR_CAMERA_NOT_AVAILABLE);
                finish();
                return;
            }

            final int cameraId = selectCamera(camerasCount);
            if (cameraId < camerasCount) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                preview = new CameraPreview(this);
                container.addView(preview, params);

                final LayoutInflater inflater = getLayoutInflater();
                viewFinder = getViewFinder(inflater);
                if (viewFinder != null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    container.addView(viewFinder, params);
                }

                // The preview must exist before setCamera, which attaches the camera to it.
                if (!setCamera(cameraId)) {
                    setResult(ERROR_INVALID_CAMERA_ACCESS);
                    finish();
                }
            } else {
                setResult(ERROR_INVALID_CAMERA_NUMBER);
                finish();
            }
        } else {
            setResult(ERROR_CAMERA_NOT_AVAILABLE);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The preview is detached before the camera is released so it won't call into a released
        // camera; the views are removed so onResume can add fresh ones.
        if (camera != null) {
            if (preview != null) preview.detach();
            releaseCamera(camera);
            camera = null;
        }
        if (scanner != null) {
            scanner.release();
            scanner = null;
        }
        if (preview != null) {
            container.removeView(preview);
            preview = null;
        }
        if (viewFinder != null) {
            container.removeView(viewFinder);
            viewFinder = null;
        }
    }

    /**
     * Opens the new camera before touching the current one, so a failed open leaves the old camera
     * attached. Requires the preview created in onResume.
     */
    public boolean setCamera(int cameraId) {
        final Camera cam = openCamera(cameraId);
        if (cam == null) return false;

        if (camera != null) {
            preview.detach();
            releaseCamera(camera);
        }
        camera = cam;

        preview.attach(cam, customizeCamera(cam, cameraId), new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if ((scanner != null) && (camera != null)) {
                    final Camera.Size previewSize = camera.getParameters().getPreviewSize();
                    // The preview size is reread for each frame so recognize gets dimensions
                    // matching the current parameters.
                    scanner.recognize(data, previewSize.width, previewSize.height);
                }
            }
        });

        return true;
    }

    protected void finish(String barcodeData) {
        // Null is reported as an empty string so the extra is always present.
        if (barcodeData == null) barcodeData = "";
        final Intent result = new Intent();
        result.putExtra(BARCODE_DATA, barcodeData);
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Override to supply a different overlay, or return null for none.
     */
    protected View getViewFinder(LayoutInflater inflater) {
        return inflater.inflate(R.layout.viewfinder, null);
    }
}
