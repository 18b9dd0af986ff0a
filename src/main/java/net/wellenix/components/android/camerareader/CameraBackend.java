package net.wellenix.components.android.camerareader;

/**
 * Frames go into a buffer the caller supplies to requestFrame(). Each request ends in either
 * FrameHandler.onFrame() or onFailed(). Listeners and frame handlers get the backend that made the
 * call, so one handler can serve several backends.
 */
public interface CameraBackend {

    /** Set the camera used for preview or reading. */
    public boolean setCamera(int number);

    /** Return the number of cameras that can be used. */
    public int getCamerasNumber();

    /** Get flash state. */
    public boolean getFlashState();

    /** Set flash state. */
    public void setFlashState(boolean on);

    /** Request autofocus on the current camera. */
    public void requestFocus();

    /** Add a session state change listener. */
    public void addSessionStateChangeListener(SessionStateChangeListener listener);

    /** Remove a session state change listener. */
    public void removeSessionStateChangeListener(SessionStateChangeListener listener);

    /** Create a recognition session. */
    public void start();

    /** Stop the current recognition session. */
    public void stop();

    /** Request a single frame to be put into the provided buffer. */
    public void requestFrame(byte[] buffer, FrameHandler handler);

    /**
     * Used to handle recognition session state changes.
     */
    public interface SessionStateChangeListener {
        /**
         * Called in case of successful session opening.
         *
         * @param data An instance of the CameraBackend that initiated the call.
         */
        void onStart(CameraBackend data);

        /**
         * Called in case of successful session closure.
         *
         * @param data An instance of the CameraBackend that initiated the call.
         */
        void onStop(CameraBackend data);
    }

    /**
     * Used in request frame procedure.
     * Controls the result of requestFrame().
     */
    public interface FrameHandler {
        /**
         * Called when there is a frame to recognize.
         *
         * @param data      An instance of the CameraBackend that initiated the call.
         * @param buffer    Buffer contained input image data.
         * @param width     Image width.
         * @param height    Image height.
         * @param format    Image format.
         * @param rotation  Image rotation angle.
         */
        void onFrame(CameraBackend data, byte[] buffer, int width, int height, int format, int rotation);
        /**
         * Called if there is no frame for execution.
         */
        void onFailed();
    }
}
