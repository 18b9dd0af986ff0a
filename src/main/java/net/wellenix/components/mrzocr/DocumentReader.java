/*
 * Wraps one native document reader behind a single handle. Loading the class loads the mrzocr_jni
 * library. The constructor copies a bundled asset to app storage and passes that path to
 * createNativeInstance. processImage and setupKey forward each call with the stored handle. close,
 * or finalize as a fallback, swaps the handle for the zero sentinel and destroys the native
 * instance, after which both forwarding methods throw IllegalStateException. The handle is the
 * only state shared between calls, and it is held in an AtomicLong.
 */
package net.wellenix.components.mrzocr;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class DocumentReader {
    /**
     * Zero marks a reader with no native instance, both before creation succeeds and after close.
     */
    private final static long _INVALID_HANDLE = 0;

    private final Context _context;
    private AtomicLong _handle = new AtomicLong(_INVALID_HANDLE);

    static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // any constructor or version() call reaches them.
        System.loadLibrary("mrzocr_jni");
    }
    
    public static String version() {
        // Locale.US keeps the digits ASCII whatever the device locale; for example, native values
        // 2, 1 and 7 give "2.1.7".
        return String.format(Locale.US, "%d.%d.%d",
                nativeGetMajorVersion(), nativeGetMinorVersion(), nativeGetBuildVersion());
    }

    private native long createNativeInstance(String licensePath) throws DocumentReaderException;

    private native void destroyNativeInstance(long handle);
    
    private native MrzData nativeProcessImage(
        long handle,
        byte[] data,
        int step,
        int height,
        int width,
        EImageFormat format,
        float roi_x,
        float roi_y,
        float roi_width,
        float roi_height) throws DocumentReaderException;

    private native void nativeSetupKey(long handle, byte[] key) throws DocumentReaderException;

    public DocumentReader(Context context) throws DocumentReaderException {
        if (context == null) {
            throw new NullPointerException("'context' parameter can't be null.");
        }

        _context = context;

        String licensePath = copyDataFromAsset(context, "a37bff58-1882-4156-bca2-9687927d8966.m");
        // If this throws, the field keeps the zero sentinel, so a later finalize on the unfinished
        // object calls no destroy.
        long handle = createNativeInstance(licensePath);
        _handle.set(handle);
    }

    // Copies the asset into the app's files directory once and returns the path of the copy.
    private static String copyDataFromAsset(Context context, String assetFileName) {
        File outputDir = new File(context.getFilesDir(), "net_wellenix_components_mrzocr");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        File outputFile = new File(outputDir, assetFileName);
        // An existing file is reused as is, so a copy left by an earlier run is not refreshed from
        // the asset.
        if (!outputFile.exists()) {
            InputStream in = null;
            FileOutputStream out = null;

            try {
                in = context.getAssets().open(assetFileName);
                out = new FileOutputStream(outputFile);

                byte[] buffer = new byte[1024];
                int read = 0;
                // read returns -1 only at end of stream, and each chunk writes just the count
                // read, so a short last read of 300 bytes writes 300, not 1024.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return outputFile.getAbsolutePath();
    }

    public void close() {
        // getAndSet hands the live handle to exactly one caller: if two threads close together,
        // the first gets h and destroys it, and the second gets 0 and skips, so the native
        // instance is never destroyed twice.
        long handle = _handle.getAndSet(_INVALID_HANDLE);
        if (handle != _INVALID_HANDLE) {
            try {
                destroyNativeInstance(handle);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the native instance if the owner never called close; close does nothing
            // when it has already run.
            close();                    
        } finally {
            super.finalize();
        }
    }
    
    public MrzData processImage(
        byte[] data,
        int step,
        int height,
        int width,
        EImageFormat format,
        float roi_x,
        float roi_y,
        float roi_width,
        float roi_height) throws DocumentReaderException
    {
        long handle = _handle.get();
        if (handle == _INVALID_HANDLE) {
            throw new IllegalStateException("Document reader is not initialized.");
        }

        return nativeProcessImage(handle, data, step, height, width, format, roi_x, roi_y, roi_width, roi_height);
    }

    public void setupKey(String key) throws DocumentReaderException {
        if (key == null) {
            throw new NullPointerException("Parameter 'key' can't be null.");
        }

        // The null check comes first, so a null key fails with NullPointerException even on a
        // closed reader.
        long handle = _handle.get();
        if (handle == _INVALID_HANDLE) {
            throw new IllegalStateException("Document reader is not initialized.");
        }

        byte[] binaryKey = null;
        try {
            // Malformed input makes decode throw IllegalArgumentException, which is rethrown as
            // DocumentReaderException.
            binaryKey = android.util.Base64.decode(key, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new DocumentReaderException("Invalid license key.");
        }

        nativeSetupKey(handle, binaryKey);
    }

    public enum EImageFormat {
        GRAY,
        RGB,
        BGR,
        RGBA,
        BGRA
    }

    public native static int nativeGetMajorVersion();

    public native static int nativeGetMinorVersion();

    public native static int nativeGetBuildVersion();
}
