/*
 * Runs a legacy android.hardware.Camera preview on a SurfaceHolder and hands out single NV21
 * preview frames on request. Preview runs only while a camera is attached, the surface exists and
 * start() has been called. Every state change calls either _tryPreview, which starts preview once
 * all three hold, or _stopPreview, which tears it down. The listener hears onStart when a session
 * begins and onStop whenever teardown runs. Frames flow from requestFrame, which queues one
 * callback buffer and arms the handler, to the preview callback, which delivers one frame and
 * clears the handler.
 */
package net.wellenix.components.android.camerareader.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class StreamController {
    /**
     * Receives one captured preview frame; the format passed by this controller is always
     * ImageFormat.NV21.
     */
    interface FrameHandler {
        public void onFrame (byte[] frame, int width, int height, int format);
    }
    interface StreamStateChangeListener {
        public void onStart ();
        public void onStop ();
    }

    public StreamController (SurfaceHolder surfaceHolder, final StreamStateChangeListener listener) {
        _listener = listener;
        _surface = surfaceHolder;

        // Keeps _isSurfaceCreated in step with the surface lifecycle, so _tryPreview can start
        // preview only once a drawable surface exists.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            private int _w = 0;
            private int _h = 0;

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                _isSurfaceCreated = true;
                _tryPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // A size change stops the running preview so the following _tryPreview restarts it
                // against the new surface size; the first call with any non-zero size also takes
                // this branch because _w and _h start at 0.
                if (_w != width || _h != height) {
                    _w = width;
                    _h = height;
                    _stopPreview();
                }

                _tryPreview();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                _isSurfaceCreated = false;
                _stopPreview();
            }
        });
    }

    /**
     * Only the first camera is taken; another attach while one is held is ignored until
     * detachCamera frees the slot.
     */
    void attachCamera (Camera camera) {
        if (_camera == null) {
            _camera = camera;
            _tryPreview();
        }
    }

    /**
     * Matching by identity keeps the teardown of an older camera from detaching a newer one.
     */
    void detachCamera (Camera camera) {
        if (_camera == camera) {
            _stopPreview();
            _camera = null;
        }
    }

    void start () {
        if (!_isStarted) {
            _isStarted = true;
            _tryPreview();
        }
    }

    void stop () {
        if (_isStarted) {
            _stopPreview();
            _isStarted = false;
        }
    }

    /**
     * Autofocus runs only while preview is active and the focus mode is auto. Any focus cycle in
     * flight is cancelled first so the new request replaces it, and _focusCallback clears _isFocus
     * when the cycle completes.
     */
    public void requestFocus () {
        if (_camera != null && _isPreviewStarted) {
            final Camera.Parameters params = _camera.getParameters();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())) {
                try {
                    if (_isFocus) {
                        _camera.cancelAutoFocus();
                        _isFocus = false;
                    }

                    _isFocus = true;
                    _camera.autoFocus(_focusCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queues one buffer and arms the handler for the next preview frame; the frame reaches the
     * handler later from the preview callback set in _tryPreview, not from this call.
     */
    boolean requestFrame (byte[] buffer, FrameHandler handler) {
        if (_isPreviewStarted && _camera != null) {
            final Camera.Parameters params = _camera.getParameters();
            final Camera.Size size = params.getPreviewSize();

            if (params.getPreviewFormat() != ImageFormat.NV21) {
                Log.e(_TAG, "Can't capture the frame: invalid format.");
                return false;
            }

            // NV21 is a full luma plane plus interleaved chroma at half resolution, with odd sides
            // rounded up: 640x480 gives 307200 + 640*480/2 = 460800 bytes, and 3x3 gives 9 + 4*4/2
            // = 17.
            final int expectedFrameSize = size.width * size.height
                    + (size.width + size.width % 2) * (size.height + size.height % 2) / 2;
            byte[] dummyBuffer;
            // The caller's buffer is reused only if it is large enough; otherwise a new buffer of
            // the exact size is allocated.
            if (buffer != null && buffer.length >= expectedFrameSize) {
                dummyBuffer = buffer;
            } else {
                dummyBuffer = new byte[expectedFrameSize];
            }

            // The size recorded here is what the callback reports, so it matches the buffer just
            // queued.
            _frameWidth = size.width;
            _frameHeight = size.height;
            _frameHandler = handler;
            _camera.addCallbackBuffer(dummyBuffer);
        }

        return true;
    }

    /**
     * Stops the session and forgets the camera without releasing it; releasing the camera stays
     * with the caller.
     */
    void clear () {
        stop();
        _camera = null;
    }

    private void _tryPreview () {
        if (_camera != null
                && _isSurfaceCreated
                && _isStarted
                && !_isPreviewStarted) {
            // The flag is set before the callback is installed, so the callback's
            // _isPreviewStarted check passes for frames of this session.
            try {
                _camera.setPreviewDisplay(_surface);
                _camera.startPreview();
                _isPreviewStarted = true;
                // With a buffered callback, frames arrive only into buffers queued by
                // addCallbackBuffer, so each requestFrame yields at most one frame.
                _camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (_isPreviewStarted && _camera == camera && _frameHandler != null) {
                            _frameHandler.onFrame(data, _frameWidth, _frameHeight, ImageFormat.NV21);
                            // Clearing the handler makes delivery one-shot; later frames are
                            // dropped until requestFrame arms a handler again.
                            _frameHandler = null;
                        }
                    }
                });
                Log.v(_TAG, "Session has started.");
            } catch (IOException e) {
                e.printStackTrace();
            }

            _listener.onStart();
        }
    }

    private void _stopPreview () {
        if (_camera != null && _isPreviewStarted) {
            try {
                // Removing the callback before stopping keeps frames from reaching a handler after
                // the session ends.
                _camera.setPreviewCallbackWithBuffer(null);
                _camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The flag reset and the onStop notification run on every call, even when no preview was
        // running.
        _isPreviewStarted = false;

        _listener.onStop();
        Log.v(_TAG, "Session has stopped.");
    }

    private Camera _camera;
    private FrameHandler _frameHandler;
    private final StreamStateChangeListener _listener;
    private final SurfaceHolder _surface;
    private boolean _isStarted = false;
    private boolean _isSurfaceCreated = false;
    private boolean _isPreviewStarted = false;
    private boolean _isFocus = false;
    private int _frameWidth = 0;
    private int _frameHeight = 0;
    private final static String _TAG = StreamController.class.getName();
    /**
     * Clears _isFocus when a cycle completes so requestFocus does not cancel a finished cycle; on
     * failure the autofocus is cancelled.
     */
    private final Camera.AutoFocusCallback _focusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            _isFocus = false;

            if (!success) {
                Log.w(_TAG, "Focus has failed.");
                camera.cancelAutoFocus();
            }
        }
    };
}
