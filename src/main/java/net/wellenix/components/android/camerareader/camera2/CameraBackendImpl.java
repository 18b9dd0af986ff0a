/*
 * Implements CameraBackend on the camera2 API by pairing a CameraDevice, opened through Utils,
 * with a StreamController bound to the Preview's SurfaceHolder. setCamera opens a device by index
 * into the sorted id list. The open callback stores the device in _camera, sizes the stream
 * through _configure and attaches it to the controller, while the close, disconnect and error
 * callbacks detach it again. _configure runs on camera open and on preview layout changes; it
 * picks preview and capture sizes through the Config strategy and records the orientation that
 * frame callbacks report. Session start and stop events from the controller are passed on to every
 * registered SessionStateChangeListener.
 */
package net.wellenix.components.android.camerareader.camera2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ComponentActivity;

import java.util.HashSet;
import java.util.Set;

import net.wellenix.components.android.camerareader.CameraBackend;
import net.wellenix.components.android.camerareader.CameraNotAvailableException;
import net.wellenix.components.android.camerareader.InvalidCameraAccessException;
import net.wellenix.components.android.camerareader.Preview;

public class CameraBackendImpl implements CameraBackend
{

    public CameraBackendImpl (ComponentActivity context, Preview preview, Config config) throws InvalidCameraAccessException, CameraNotAvailableException {
        this.context = context;
        this.preview = preview;
        this.config = config;

        // Controller session events are relayed to every listener in _listeners; the loops read
        // the set when the event fires, so listeners added after construction still receive them.
        _streamCtl = new StreamController(
                preview.getSurfaceView().getHolder(),
                new StreamController.StreamStateChangeListener() {
                    @Override
                    public void onStart() {
                        for (SessionStateChangeListener listener : _listeners) {
                            listener.onStart(CameraBackendImpl.this);
                        }
                    }

                    @Override
                    public void onStop() {
                        for (SessionStateChangeListener listener : _listeners) {
                            listener.onStop(CameraBackendImpl.this);
                        }
                    }
                }
        );

        // Construction fails unless the CAMERA permission is already granted, so callers must
        // request it before building the backend.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new InvalidCameraAccessException("Camera permissions have not been granted.");
        }

        final PackageManager packageManager = context.getPackageManager();
        // Either a back or a front camera is enough; only a device with neither is rejected.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            throw new CameraNotAvailableException("Camera is not available.");
        }

        // Reconfigures only for a positive size that differs from the last one; zero sizes during
        // early layout are skipped, and repeated layouts at the same size do not reconfigure.
        preview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int _w = 0;
            private int _h = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int w = right - left;
                final int h = bottom - top;

                if (w > 0 && h > 0 && (w != _w || h != _h)) {
                    _configure(w, h);
                    _w = w;
                    _h = h;
                }
            }
        });
    }

    /**
     * Uses DefaultConfig for size selection.
     */
    public CameraBackendImpl (ComponentActivity context, Preview preview) throws InvalidCameraAccessException, CameraNotAvailableException {
        this(context, preview, new DefaultConfig());
    }

    /**
     * Counts every id the camera manager reports; returns 0 when the manager is unavailable or
     * access fails.
     */
    @Override
    public int getCamerasNumber() {
        try {
            final CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                return manager.getCameraIdList().length;
            }
            Log.e(_TAG, "Camera manager is not available.");
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Starts only the stream; preview begins once setCamera has opened a device and the surface
     * exists.
     */
    @Override
    public void start () {
        _streamCtl.start();
    }

    /**
     * The controller is cleared before the device is released, so streaming is torn down while the
     * camera is still valid.
     */
    @Override
    public void stop() {
        _streamCtl.clear();

        if (_camera != null) {
            Utils.releaseCamera(_camera);
            _camera = null;
        }
    }

    @Override
    public boolean setCamera(int number) {
        final CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            Log.e(_TAG, "Camera manager is not available.");
            return false;
        }

        String [] ids;
        try {
            ids = Utils.getSortedCameraIds(cameraManager);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }

        // Numbers index the order from Utils.getSortedCameraIds, so a number picks the same camera
        // as long as that order holds.
        if (number >= ids.length) {
            Log.e(_TAG, "Wrong camera number has been selected. Available values should be in range [0, "
                    + ids.length + "), but " + number + " has been selected.");
            return false;
        }

        // The current camera is detached and released before another is opened, so _camera is null
        // when onOpened arrives and the new device is adopted.
        if (_camera != null) {
            _streamCtl.detachCamera(_camera);
            Utils.releaseCamera(_camera);
            _camera = null;
        }

        // Returns what Utils.openCamera returns; the device itself arrives later in onOpened.
        return Utils.openCamera(cameraManager, ids[number], new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                Log.v(CameraBackendImpl._TAG, "Camera (" + camera.getId() + ") has been opened.");

                // If a different camera is already active, the newly opened one is closed so only
                // one device is held; a repeated onOpened for the current camera does nothing.
                if (_camera == null) {
                    _camera = camera;
                    // Sizes are configured before attaching, so the controller has its image
                    // parameters before it receives the camera.
                    _configure(preview.getWidth(), preview.getHeight());
                    _streamCtl.attachCamera(camera);
                } else if (camera != _camera) {
                    Log.e(_TAG, "Ignore onOpened(" + camera.getId() + ") because active camera is present already.");
                    camera.close();
                }
            }

            @Override
            public void onClosed(CameraDevice camera) {
                Log.v(CameraBackendImpl._TAG, "Camera (" + camera.getId() + ") has been closed.");
                detachCamera(camera);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                Log.v(CameraBackendImpl._TAG, "Camera (" + camera.getId() + ") has been disconnected.");
                camera.close();
                detachCamera(camera);
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                Log.e(_TAG, "Camera (" + camera.getId() + ") has been finished with error: " + error);
                camera.close();
                detachCamera(camera);
            }

            // Only the active camera is detached; callbacks for a camera that was already replaced
            // leave _camera alone.
            private void detachCamera (CameraDevice camera) {
                if (_camera == camera) {
                    Log.v(_TAG, "Detach the camera (" + camera.getId() + ").");
                    _streamCtl.detachCamera(camera);
                    _camera = null;
                }
            }
        });
    }

    @Override
    public void setFlashState(boolean enabled) {
        _streamCtl.setFlashState(enabled);
    }

    @Override
    public boolean getFlashState() {
        return _streamCtl.getFlashState();
    }

    /**
     * The wrapper adds this backend and the current _orientation to each delivered frame; failures
     * are passed through unchanged.
     */
    @Override
    public void requestFrame(byte[] frame, final FrameHandler handler) {
        _streamCtl.requestFrame(frame, new StreamController.FrameHandler() {
            @Override
            public void onFrame(byte[] frame, int width, int height, int format) {
                handler.onFrame(CameraBackendImpl.this, frame, width, height, format, _orientation);
            }

            @Override
            public void onFailed() {
                handler.onFailed();
            }
        });
    }

    @Override
    public void requestFocus() {

    }

    /**
     * Listeners are kept in a HashSet, so adding the same listener twice registers it once, and
     * the order of notification is unspecified.
     */
    @Override
    public void addSessionStateChangeListener(SessionStateChangeListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeSessionStateChangeListener(SessionStateChangeListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Does nothing until a camera is open and the view has a positive size; each early return
     * leaves the previous preview and image setup in place.
     */
    private void _configure (int width, int height) {
        if (_camera == null || width <= 0 || height <= 0) return;

        try {
            final CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                Log.e(_TAG, "CameraManager is not available.");
                return;
            }

            final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(_camera.getId());
            // Orientation is refreshed on every configure, so later frames report the current
            // value.
            _orientation = Utils.getCameraOrientation(characteristics, context.getWindowManager().getDefaultDisplay());
            final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                Log.e(_TAG, "Camera can't be configured.");
                return;
            }

            // Identify the best preview size and configure CameraPreview view.
            final Size[] previewSizes = map.getOutputSizes(SurfaceHolder.class);
            Size bestPreviewSize = null;
            if (previewSizes != null) bestPreviewSize = config.selectDesiredPreviewSize(previewSizes, width, height, _orientation);
            // If Config returns null, or the camera lists no SurfaceHolder sizes, the view size
            // itself is used for the preview.
            if (bestPreviewSize == null) bestPreviewSize = new Size(width, height);

            // Identify the best image capture size
            if (!map.isOutputSupportedFor(ImageFormat.YUV_420_888)) {
                Log.e(_TAG, "The camera does not support YUV_420_888 format.");
                return;
            }

            final Size[] imageSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            final float previewAspect = ((float)bestPreviewSize.getWidth()) / bestPreviewSize.getHeight();
            // Capture sizes are capped at the preview's longer side but never below 1920: a
            // 1280x720 preview allows up to 1920, and a 2560x1440 preview allows up to 2560.
            final int maxCaptureSize = Math.max(Math.max(bestPreviewSize.getWidth(), bestPreviewSize.getHeight()), 1920);
            Size bestImageSize = null;
            // The capture size is chosen to match the preview aspect, for example 1280/720 ≈
            // 1.778.
            if (imageSizes != null) bestImageSize = config.selectDesiredImageSize(imageSizes, previewAspect, maxCaptureSize);
            if (bestImageSize == null) {
                Log.e(_TAG, "The image size has not been selected.");
                return;
            }

            Log.v(_TAG, "Setup preview size: " + bestPreviewSize.getWidth() + "x" + bestPreviewSize.getHeight());
            // Preview parameters are set before image parameters, and neither is set unless both
            // sizes were found.
            preview.setPreviewParameters(bestPreviewSize.getWidth(), bestPreviewSize.getHeight(), _orientation);
            Log.v(_TAG, "Setup image reader: " + bestImageSize.getWidth() + "x" + bestImageSize.getHeight() + "@" + ImageFormat.YUV_420_888);
            _streamCtl.setupImageParameters(bestImageSize.getWidth(), bestImageSize.getHeight(), ImageFormat.YUV_420_888);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /// Open CameraDevice instance.
    private CameraDevice _camera;
    /// The camera context.
    protected final ComponentActivity context;
    /// The Preview widget.
    protected final Preview preview;

    private final Config config;
    private final StreamController _streamCtl;
    /// All registered session listeners.
    private final Set<SessionStateChangeListener> _listeners = new HashSet<>();
    /**
     * Stays 0 until the first _configure that reaches the orientation step.
     */
    private int _orientation = 0;

    private static final String _TAG = CameraBackendImpl.class.getName();
}
