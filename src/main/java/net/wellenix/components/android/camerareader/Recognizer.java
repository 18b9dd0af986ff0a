package net.wellenix.components.android.camerareader;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade to set of processors of recognition.
 *
 * Unifies the processing of recognition in a single class.
 * Provides a convenient interface to several readers to get one result.
 *
 */
public class Recognizer {

    /**
     * Listener of the recognized result.
     */
    interface ICompleteListener {
        /**
         * Event handler of the recognized result.
         *
         * @param buffer Recognized image.
         */
        void onComplete(byte[] buffer);
    }

    /**
     * Bound to the constructing thread's Looper. _notify_complete, and therefore _is_wait clearing
     * and onComplete, run there.
     */
    private final Handler _dispatcher = new Handler();
    private ICompleteListener _complete_callback; // не забыть обнулить при stop

    private Thread _thread;
    /**
     * Read and written outside _sync. It is set in decode() and cleared only when the completion
     * is posted, so no new frame is accepted until then.
     */
    private boolean _is_wait = false;
    private final Object _sync = new Object();
    private boolean _is_exit = false;
    /**
     * True while the worker holds no pending frame. It is false from the hand-off in decode()
     * until the worker finishes that frame.
     */
    private boolean _is_ready = true;

    private byte[] _buffer = null;
    private int _width = 0;
    private int _height = 0;
    private int _format = 0;
    private int _orientation = 0;

    private final List<IReader> _readers = new ArrayList<IReader>();

    //---Constructor-------------------------------------------------------------------------------
    Recognizer(ICompleteListener callback) {
        _complete_callback = callback;
    }

    //---Public------------------------------------------------------------------------------------
    /**
     * Register readers in recognition process.
     *
     * @param reader IReader implementation for processing an image through the results recognition.
     * @return instance of the Recognizer class.
     */
    public Recognizer addReader(IReader reader) {
        // The worker iterates _readers without locking, so the list must be fixed before the
        // thread starts.
        if (_thread != null) {
            throw new IllegalStateException("Readers can't be added after the start() method call.");
        }

        _readers.add(reader);
        return this;
    }

    /**
     * Run the recognition thread.
     */
    public void start() {
        // stop() leaves _thread set, so a later start() also returns here and no second thread is
        // created.
        if (_thread != null) {
            return;
        }

        _is_exit = false;
        _thread = new Thread(_thread_exec, "recognizer");
        _thread.start();
    }

    /**
     * Stop recognition processes.
     */
    void stop() {
        // Cleared before signalling exit, so a completion posted by the worker's final iteration
        // does not reach the listener.
        _complete_callback = null; // что бы не дергалось если поток уже завис в последней итерации.

        if (_thread != null) {
            synchronized (_sync) {
                _is_exit = true;
                _sync.notify();
            }
        }
    }

    boolean isWait() {
        return _is_wait;
    }

    /**
     * Set to recognition process raw image data and information about it.
     *
     * @return true In case of successful initialization of the recognition session;
     *         false if the recognition is running.
     */
    boolean decode(byte[] buffer, int w, int h, int format, int orientation) {
        if (_thread == null || _is_wait) {
            return false;
        }

        synchronized (_sync) {
            if (_is_exit || !_is_ready) {
                return false;
            }
            _buffer = buffer;
            _width = w;
            _height = h;
            _format = format;
            _orientation = orientation;
            // Clearing _is_ready is what wakes the worker's wait loop.
            _is_ready = false;
            _sync.notify();
        }

        _is_wait = true;
        return true;
    }

    //--Private------------------------------------------------------------------------------------
    private final Runnable _thread_exec = new Runnable() {
        @Override
        public void run() {
            for (final IReader reader : _readers) {
                reader.onStart();
            }
            while (true) {
                byte[] buffer = null;
                int w = 0;
                int h = 0;
                int format = 0;
                int orientation = 0;

                synchronized (_sync) {
                    while (_is_ready && !_is_exit) {
                        try {
                            _sync.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                            break;
                        }
                    }
                    if (_is_exit) {
                        break;
                    }

                    buffer = _buffer;
                    w = _width;
                    h = _height;
                    format = _format;
                    orientation = _orientation;

                    // The worker owns the frame buffer until decoding ends. _buffer stays null
                    // meanwhile.
                    _buffer = null; // чтобы не рабоать с одним объектом в двух потоках.
                }

                try {
                    for (final IReader reader : _readers) {
                        // Readers are tried in registration order. The first one that returns true
                        // ends processing of this frame.
                        if (reader.decodeImage(buffer, w, h, format, orientation)) {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                synchronized (_sync) {
                    // The buffer is handed back and marked ready before the completion is posted,
                    // so _notify_complete can return it to the listener.
                    _buffer = buffer;
                    _is_ready = true;
                }

                _dispatcher.post(_notify_complete);
            }

            // onStop() runs on the worker thread after exit, matching onStart() above.
            for (final IReader reader : _readers) {
                reader.onStop();
            }
        }
    };

    private final Runnable _notify_complete = new Runnable() {
        @Override
        public void run() {
            _is_wait = false;
            byte[] buffer = null;

            synchronized (_sync) {
                // Skipped after stop, or when a newer frame is already being decoded. _is_wait has
                // already been cleared either way.
                if (_is_exit || !_is_ready) {
                    return;
                }
                buffer = _buffer;
                _buffer = null;
            }

            if (_complete_callback != null) {
                _complete_callback.onComplete(buffer);
            }
        }
    };
    //---------------------------------------------------------------------------------------------
}
