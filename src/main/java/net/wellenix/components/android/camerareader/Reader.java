package net.wellenix.components.android.camerareader;

import android.os.Handler;

/**
 * Base class for readers.
 *
 * @param <R> Type of recognition result.
 * @param <I> Type of additional data about the process of recognition.
 */
public abstract class Reader<R, I> implements IReader{

    private final IResultHandler<R, I> _resultCallback;
    /**
     * new Handler() binds to the Looper of the constructing thread, so results are delivered on
     * that thread.
     */
    private final Handler _handler = new Handler();

    public Reader(IResultHandler<R, I> resultCallback) {
        _resultCallback = resultCallback;
    }

    @Override
    public boolean decodeImage(byte[] data, int w, int h, int format, int orientation) {
        // A null result means nothing was decoded and there is nothing to report.
        final Result<R, I> result = decode(data, w, h, format, orientation);
        if (result == null) {
            return false;
        }
        if (!result.isEmpty()) {
            _notifyResult(result);
        }
        // Returns true only when data is present, which stops Recognizer from trying later readers
        // on this frame. A result with only info is still reported but returns false.
        return result.data != null;
    }

    private void _notifyResult(final Result<R, I> result) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Info is delivered before the result within the same post.
                if (result.info != null) {
                    _resultCallback.onInfo(result.info);
                }
                if (result.data != null) {
                    _resultCallback.onResult(result.data);
                }
            }
        });
    }

    protected abstract Result<R, I> decode(byte[] data, int w, int h, int format, int orientation);

    /**
     * Decoding result value container.
     *
     * @param <D> Recognition result type.
     * @param <I> Additional recognition process data type.
     */
    protected static class Result<D, I> {
        /** Pointer to the recognition result. */
        public final D data;
        /** Pointer to additional data about the process of recognition. */
        public final I info;

        /** Constructor. */
        public Result(D data, I info) {
            this.data = data;
            this.info = info;
        }

        boolean isEmpty() {
            return this.data == null && this.info == null;
        }
    }

    /**
     * Container for callback methods.
     *
     * @param <R> Recognition result type.
     * @param <I> Additional recognition process data type.
     */
    public interface IResultHandler<R, I> {
        /**
         * Handles the recognized information.
         *
         * @param info Recognition result.
         */
        void onResult(R info);

        /**
         * Handles the additional information about the recognition process.
         *
         * @param info Additional recognition process data.
         */
        void onInfo(I info);
    }

    /**
     * Basic implementation of the methods container.
     */
    public static class ResultHandler<D, I> implements IResultHandler<D, I> {
        /**
         * No-op defaults, so a subclass overrides only the callback it needs.
         */
        @Override
        public void onInfo(I info) {
            //nothing
        }

        @Override
        public void onResult(D result) {
            //nothing
        }
    }
}
