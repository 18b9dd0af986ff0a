/*
 * Lazily created singleton that asks CameraX, asynchronously, whether the device has a
 * front-facing lens, and reports the answer through CameraCheckCallback. The callback runs on the
 * context's main executor, so callers can update views inside it.
 */
package com.melbevio.xpressentry.util.camera;

import android.content.Context;
import android.util.Log;

import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public class CameraUtils {
    public static final String TAG = "CameraUtils";

    private static CameraUtils mInstance = null;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards; it
     * holds no other state.
     */
    public static CameraUtils getInstance() {
        if (mInstance == null) {
            mInstance = new CameraUtils();
        }
        return mInstance;
    }


    private CameraUtils() {
    }


    /**
     * Checks if the device has a front-facing camera.
     *
     * @param context  The context.
     * @param callback Callback to return the result asynchronously.
     */
    public void checkForFrontCamera(Context context, CameraCheckCallback callback) {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        // Runs once the provider future completes; the main executor is why callback code may
        // touch the UI.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                // A selector that requires front lens facing; hasCamera reports whether any
                // available camera matches it.
                boolean hasFrontCamera = cameraProvider.hasCamera(new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build());
                callback.onCameraCheckComplete(hasFrontCamera);
            } catch (ExecutionException | InterruptedException | CameraInfoUnavailableException e) {
                Log.e(TAG, "checkForFrontCamera - Error: " + e.getMessage(), e);
                callback.onCameraCheckComplete(false); // Assume no camera on error
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Callback interface to handle the result asynchronously.
     */
    public interface CameraCheckCallback {
        /**
         * Called once for each check; false means either no front lens or a failed lookup.
         */
        void onCameraCheckComplete(boolean hasFrontCamera);
    }
}
