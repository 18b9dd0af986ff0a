package net.wellenix.components.android.camerareader;

/**
 * A frame consumer run by Recognizer on its worker thread: onStart before the first frame, onStop
 * after the last. decodeImage returns true when the frame gave a result, so later readers skip it.
 */
public interface IReader {
    void onStart();

    void onStop();

    boolean decodeImage(byte[] data, int width, int height, int format, int orientation);
}
