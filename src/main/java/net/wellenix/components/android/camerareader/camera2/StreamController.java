/*
 * Ties one camera device, a preview surface and a one-image reader into a single capture session,
 * and delivers single luminance frames to callers on request. A session is only built once a
 * camera is attached, a reader is set up, the surface exists and start has been called; each of
 * these events, and every surface change, schedules a debounced attempt on the handler of the
 * thread that built the controller. Stopping, detaching, reader changes and surface loss tear the
 * session down and bump a request counter, so configuration callbacks that arrive late close their
 * session instead of using it. Frame captures complete on the image-reader thread, which copies
 * the Y plane and posts the bytes back to the controller's handler.
 */
package net.wellenix.components.android.camerareader.camera2;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class StreamController {

    /**
     * onStart runs once a configured session is in place and usable; onStop runs only when
     * _stopSession tears down an existing session, not when the camera closes the session itself.
     */
    interface StreamStateChangeListener {
        void onStart();
        void onStop();
    }

    private final static String _TAG = StreamController.class.getCanonicalName();

    private final SurfaceHolder _surface;
    final StreamStateChangeListener _listener;
    private CameraDevice _camera;
    private CaptureRequest.Builder _frameRequestBuilder;
    private CaptureRequest.Builder _previewRequestBuilder;
    private CameraCaptureSession _session;
    private ImageReader _imageReader;
    private Handler _imageHandler = null;
    private HandlerThread _imageReaderThread;
    /**
     * Incremented for every createCaptureSession call and every session stop. A configured session
     * whose number no longer matches is closed instead of used.
     */
    private long _sessionRequest = 0;
    private boolean _isStarted = false;
    private boolean _flashState = false;
    private boolean _isSurfaceCrated = false;

    /**
     * Bound to the looper of the constructing thread; debounced session attempts, capture retries
     * and all FrameHandler callbacks run here.
     */
    private final Handler _handler
            = new Handler();

    /**
     * A single shared instance, so removeCallbacks can cancel an attempt that is still pending.
     */
    private final Runnable _trySessionAsyncRunnable = new Runnable() {
        @Override
        public void run() {
            _trySession();
        }
    };

    public StreamController(SurfaceHolder surface,
                            StreamStateChangeListener listener) {

        _listener = listener;
        _surface = surface;

        surface.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                _isSurfaceCrated = true;

                _trySessionAsync();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The running session was built for the old surface, so it is dropped and rebuilt
                // after the debounce delay.
                _stopSession();
                _trySessionAsync();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                _isSurfaceCrated = false;

                _stopSession();
            }
        });
    }

    /**
     * Only the first camera is taken; a later one is ignored until the current one is detached.
     */
    void attachCamera(CameraDevice camera) {
        if (_camera == null) {
            _camera = camera;
            _trySessionAsync();
        }
    }

    /**
     * Compared by identity, so detaching a camera other than the attached one does nothing.
     */
    void detachCamera(CameraDevice camera) {
        if (_camera == camera) {
            _stopSession();
            _camera  = null;
        }
    }

    public void setupImageParameters(int width, int height, int format) {
        // The session outputs include the old reader's surface, so the session must end before
        // that reader is closed.
        _stopSession();

        // Locks against CaptureCallback, which reads _imageReader on the image-reader thread under
        // the same monitor.
        synchronized (this) {
            if (_imageReader != null)
                _imageReader.close();

            // With maxImages of 1 the reader holds at most one image, and acquireLatestImage in
            // the capture callback drops any older one.
            _imageReader = ImageReader.newInstance(width, height, format, 1);
        }

        _trySessionAsync();
    }

    /**
     * Calling it again while started does nothing; the image-reader thread is created only on the
     * first call.
     */
    void start() {
        if (!_isStarted) {
            _imageReaderThread = new HandlerThread("imageReaderThread");
            _imageReaderThread.start();
            _imageHandler = new Handler(_imageReaderThread.getLooper());

            _isStarted = true;

            _trySessionAsync();
        }
    }

    void stop() {
        if (_isStarted) {

            _stopSession();

            _isStarted = false;

            _imageHandler = null;

            // quitSafely lets messages already queued on the image-reader looper run before it
            // ends.
            if (_imageReaderThread != null)
                _imageReaderThread.quitSafely();

            _imageReaderThread = null;
        }
    }

    // requestFrame requests a camera frame and handles the
    // received one with the provided frame handler.
    void requestFrame(byte[] buffer, final FrameHandler frameHandler) {

        // In this case the caller gets neither a frame nor an onFailed callback.
        if (_frameRequestBuilder == null || _session == null) {
            Log.w(_TAG, "Can't capture the frame, session is not ready.");
            return;
        }

        CaptureRequest captureRequest = _frameRequestBuilder.build();

        CaptureCallback callback
                = new CaptureCallback(buffer, frameHandler);

        try {
            // The capture callback runs on the image-reader thread, so the image copy happens off
            // the controller's thread.
            _session.capture(captureRequest, callback, _imageHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    void clear() {
        stop();

        // The device is only forgotten here, not closed; the reader is closed under the lock so no
        // capture callback is using it.
        _camera = null;

        synchronized (this) {
            if (_imageReader != null) {
                _imageReader.close();
                _imageReader = null;
            }
        }
    }

    void setFlashState(boolean state) {

        // The state is stored even when no session exists, so the next session is configured with
        // it.
        this._flashState = state;

        if (_previewRequestBuilder != null) {
            updateRequestWithFlashState(_previewRequestBuilder, _flashState);

            if (_session != null) {

                try {
                    // Reissuing the repeating request is needed for a flash change to reach the
                    // running preview.
                    _session.setRepeatingRequest(_previewRequestBuilder.build(), null, null);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        if (_frameRequestBuilder != null)
            updateRequestWithFlashState(_frameRequestBuilder, _flashState);
    }

    boolean getFlashState() {
        return _flashState;
    }

    /**
     * Debounces: events less than 200 ms apart collapse into one attempt, e.g. surfaceCreated
     * immediately followed by surfaceChanged produces a single attempt 200 ms after the second.
     */
    private void _trySessionAsync() {
        _handler.removeCallbacks(_trySessionAsyncRunnable);
        _handler.postDelayed(_trySessionAsyncRunnable, 200);
    }

    private void _trySession() {
        // If any condition is false nothing happens; only a later event that calls
        // _trySessionAsync will try again.
        if (_session == null && _camera != null && _imageReader != null && _isSurfaceCrated && _isStarted) {

            try {
                // Each attempt gets a new number, which the callback captures to recognise itself
                // as the newest request.
                _sessionRequest++;

                final List<Surface> outputs
                        = Arrays.asList(_surface.getSurface(), _imageReader.getSurface());

                final long sessionRequest = _sessionRequest;

                // With a null handler the session callbacks are delivered on the calling thread's
                // looper, which is the controller's handler thread because _trySession runs there.
                _camera.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(final CameraCaptureSession session) {
                        Log.d(_TAG, "Session has been configured.");

                        try {

                            // Rejects stale configurations: if attempt 3 is pending and
                            // surfaceChanged calls _stopSession, the counter becomes 4, so the
                            // session configured for attempt 3 is closed here.
                            if (_sessionRequest != sessionRequest || _camera == null || !_isStarted) {
                                session.close();
                                return;
                            }

                            if (_session != null) {
                                _session.abortCaptures();
                                _session.close();

                                _previewRequestBuilder = null;
                                _frameRequestBuilder = null;
                            }

                            // The repeating preview request targets only the display surface, so
                            // the reader is filled only by single captures from requestFrame.
                            _previewRequestBuilder = _camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            _previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            _previewRequestBuilder.addTarget(outputs.get(0));
                            updateRequestWithFlashState(_previewRequestBuilder, _flashState);
                            session.setRepeatingRequest(_previewRequestBuilder.build(), null, null);

                            _frameRequestBuilder = _camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            _frameRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            _frameRequestBuilder.addTarget(outputs.get(0));
                            // The frame request targets both surfaces, so each capture puts
                            // exactly one image into the reader while the preview keeps updating.
                            _frameRequestBuilder.addTarget(outputs.get(1));
                            updateRequestWithFlashState(_frameRequestBuilder, _flashState);

                            _session = session;

                            // onStart runs before the flash is reapplied; setFlashState then
                            // resends the repeating request with the current flash state.
                            _listener.onStart();

                            setFlashState(_flashState);

                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        // No retry follows; _session stays null until another event schedules a
                        // new attempt.
                        Log.e(_TAG, "Session configuration has failed.");
                    }

                    @Override
                    public void onClosed(CameraCaptureSession session) {
                        Log.d(_TAG, "Session has been closed.");

                        // Sessions closed as stale in onConfigured are never current, so their
                        // closing leaves the state alone.
                        if (_session == session) {
                            _frameRequestBuilder = null;
                            _previewRequestBuilder = null;
                            _session = null;
                        }
                    }
                }, null);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void _stopSession() {
        // Cancelling the pending attempt and bumping the counter together keep both queued and
        // in-flight configurations from producing a session.
        _handler.removeCallbacks(_trySessionAsyncRunnable);
        _sessionRequest++;

        if (_session != null) {

            Log.d(_TAG, "Stop the session.");

            try {
                _session.abortCaptures();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            _session.close();
            _session = null;
            _previewRequestBuilder = null;
            _frameRequestBuilder = null;

            _listener.onStop();
        }
    }

    /**
     * Auto-exposure stays on in both cases; only the flash mode switches between continuous torch
     * and off.
     */
    private void updateRequestWithFlashState(CaptureRequest.Builder builder, boolean flashState) {
        if (flashState) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
    }

    /**
     * Both methods are invoked through the controller's handler, never on the image-reader thread.
     */
    interface FrameHandler {
        void onFrame(byte[] data, int width, int height, int format);
        void onFailed();
    }

    /**
     * Each instance belongs to one requestFrame call and keeps its buffer and handler so a retry
     * can repeat the same request.
     */
    private class CaptureCallback extends CameraCaptureSession.CaptureCallback {

        private final FrameHandler _callback;
        private final byte[] _buffer;

        CaptureCallback(byte[] buffer, FrameHandler callback) {
            _buffer = buffer;
            _callback = callback;
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {

            // The lock keeps the reader from being closed or replaced while it is in use here.
            synchronized (StreamController.this) {
                if (_imageReader != null) {
                    final Image image = _imageReader.acquireLatestImage();

                    if (image != null) {
                        _notifyFrame(image);

                        image.close();
                    } else {
                        // The capture completed but no image reached the reader yet, so the
                        // request is repeated instead of failing.
                        _retryOnCurrentSession(session);
                    }
                } else {
                    // The reader was cleared meanwhile, which is the only path that reports
                    // onFailed.
                    _notifyFailed();
                }
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {

            _retryOnCurrentSession(session);
        }

        /**
         * The retry runs on the controller's thread and only while the same session is current;
         * otherwise the request is dropped and the caller gets no callback.
         */
        private void _retryOnCurrentSession(final CameraCaptureSession session) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_session == session) {
                        requestFrame(_buffer, _callback);
                    }
                }
            });
        }

        private void _notifyFailed() {
            final FrameHandler callback = _callback;

            _handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed();
                }
            });
        }

        private void _notifyFrame(final Image image) {
            final int width = image.getWidth();
            final int height = image.getHeight();

            // Sizes follow a 4:2:0 layout rounded up for odd sides, e.g. 640x480 gives 307200 +
            // 320*240*2 = 153600, 460800 bytes in all.
            final int ySize = width * height;
            final int uvSize
                    = (((width + 1) / 2) * ((height + 1) / 2)) * 2;

            byte[] imageBuffer = _buffer;

            // The caller's array is reused only when large enough, so onFrame may receive a fresh
            // array rather than the one passed in.
            if (imageBuffer == null || imageBuffer.length < (ySize + uvSize)) {
                imageBuffer = new byte[ySize + uvSize];
            }

            // Only the luminance plane is copied; the chroma part of the buffer is left untouched.
            Image.Plane yPlane = image.getPlanes()[0];
            ByteBuffer yPlaneBuffer = yPlane.getBuffer();

            int rowStride = yPlane.getRowStride();

            if (rowStride == width) {
                // Tightly packed rows allow a single bulk copy of ySize bytes.
                yPlaneBuffer.get(imageBuffer, 0, ySize);
            } else {
                // Copies every row that the buffer holds, counting a last row of at least width
                // bytes, and never more than height.
                int lineMax = Math.min(height, (yPlaneBuffer.remaining() + rowStride - width) / rowStride);
                int pos = 0;
                int offset = 0;

                for (int i = 0; i < lineMax; i++) {
                    // pos is an absolute index into the plane buffer; stepping by rowStride skips
                    // the padding bytes at the end of each row.
                    yPlaneBuffer.position(pos);
                    yPlaneBuffer.get(imageBuffer, offset, width);
                    pos += rowStride;
                    offset += width;
                }
            }

            byte[] nv21 = imageBuffer;
            final FrameHandler callback = _callback;

            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the controller's thread after the image has already been closed, so
                    // only the copied bytes are passed on.
                    callback.onFrame(nv21, width, height, ImageFormat.NV21);
                }
            });
        }
    }
}
