/*
 * Full-screen camera screen that shows a live preview and takes one picture per shutter press. The
 * picture is rotated by the angle the camera view reports, written as a JPEG into the app cache,
 * and its URI is returned to the caller. The preview runs only between onResume and onPause, and
 * an orientation listener, enabled over the same span, turns the on-screen buttons to match how
 * the device is held. A focus lock shows a blocking progress dialog that the picture or error
 * callback later hides; the shutter is made unclickable after takePicture and clickable again when
 * saving or the camera fails.
 */
package com.melbevio.xpressentry.utils.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.cameraview.CameraView;
import com.google.android.cameraview.CameraViewImpl;
import com.melbevio.xpressentry.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import galvabex.view.ShutterButton;

public class CameraActivity extends Activity implements ShutterButton.OnShutterButtonListener {

    /**
     * Intent extra key under which the saved photo's URI is returned, as a string.
     */
    public static final String EXTRA_CAMERA_RESULT = "CAMERA_RESULT";

    public static final int REQ_GET_PHOTO = 401;
    public static final int REQ_GET_CROPPED_IMAGE = 3;
    public static final int REQ_GET_CROPPED_ID_IMAGE = 4;

    /**
     * Simple orientation codes delivered by the orientation listener, starting at 1;
     * onSimpleOrientationChanged maps each one to an icon rotation.
     */
    public static final int ROTATION_O = 1;
    public static final int ROTATION_90 = 2;
    public static final int ROTATION_180 = 3;
    public static final int ROTATION_270 = 4;
    private ProgressDialog indeterminateDialog;
    CameraView cameraView;
    ShutterButton shutterButton;
    ImageView btnSwitchCamera;
    ImageView btnSwitchFlash;
    /**
     * Last orientation code reported; it starts as ROTATION_O until the listener reports a change.
     */
    int orientation = ROTATION_O;
    private CustomOrientationEventListener customOrientationEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        cameraView = findViewById(R.id.camera_view);
        shutterButton = findViewById(R.id.shutterButton);
        shutterButton.setOnShutterButtonListener(this);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchFlash = findViewById(R.id.btnSwitchFlash);

        // With no front-facing camera there is nothing to switch to, so the button is hidden but
        // keeps its layout space.
        if (!hasFrontCamera()) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }
        // The icon starts as flash-off; switchFlashState replaces it on each tap.
        setFlashIcon(R.drawable.ic_flash_off);

        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraView.switchCamera();
            }
        });

        btnSwitchFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFlashState();
            }
        });

        // Focus lock is treated as the start of a capture, so the non-cancelable dialog appears
        // here rather than on the shutter press.
        cameraView.setOnFocusLockedListener(new CameraViewImpl.OnFocusLockedListener() {
            @Override
            public void onFocusLocked() {
                displayProgressDialog();
            }
        });

        cameraView.setOnPictureTakenListener(new CameraViewImpl.OnPictureTakenListener() {
            @Override
            public void onPictureTaken(final Bitmap bitmap, final int i) {
                // The picture callback may not arrive on the main thread, so stopping the camera,
                // saving and touching views are moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The preview stops before the bitmap work, so the camera is idle while
                        // the image is rotated and compressed.
                        cameraView.stop();
                        Bitmap rotatedBitmap = getRotatedBitmap(bitmap, i);
                        Uri uri = saveBitmapTemp(rotatedBitmap);
                        hideProgressDialog();
                        if (uri != null) {
                            // Return result
                            returnResult(RESULT_OK, uri);
                        } else {
                            // Saving failed and saveBitmapTemp has already shown a toast, so the
                            // preview restarts and the shutter is re-enabled for another try.
                            cameraView.start();
                            setShutterButtonClickable(true);
                        }
                    }
                });
            }
        });

        cameraView.setOnTurnCameraFailListener(new CameraViewImpl.OnTurnCameraFailListener() {
            @Override
            public void onTurnCameraFail(Exception e) {

            }
        });

        // A camera error shows its message, closes any open dialog and re-enables the shutter so
        // the user can try again.
        cameraView.setOnCameraErrorListener(new CameraViewImpl.OnCameraErrorListener() {
            @Override
            public void onCameraError(Exception e) {
                Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                hideProgressDialog();
                setShutterButtonClickable(true);
            }
        });

        cameraView.setOnFrameListener(new CameraViewImpl.OnFrameListener() {
            @Override
            public void onFrame(byte[] bytes, int i, int i1, int i2) {

            }
        });

        // Each coarse orientation code maps to an icon rotation so the icons stay upright for the
        // user; for example ROTATION_90 turns them -90 degrees and ROTATION_270 turns them +90.
        customOrientationEventListener = new CustomOrientationEventListener(this) {
            @Override
            public void onSimpleOrientationChanged(int i) {
                orientation = i;
                switch (i) {
                    case ROTATION_O:
                        rotateViews(0);
                        break;
                    case ROTATION_90:
                        rotateViews(-90);
                        break;
                    case ROTATION_180:
                        rotateViews(180);
                        break;
                    case ROTATION_270:
                        rotateViews(90);
                        break;
                }
            }
        };


    }

    /**
     * Compresses the bitmap to JPEG at quality 80 into a cache file named with the current time in
     * milliseconds and returns a file URI. If writing throws IOException, it shows a toast and
     * returns null instead.
     */
    private Uri saveBitmapTemp(Bitmap bitmap) {

        File cache = getBaseContext().getCacheDir();
        File tempFile = new File(cache, "xpe_camera_" + System.currentTimeMillis());

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();

            return Uri.fromFile(tempFile);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.camera_image_saving_error, Toast.LENGTH_SHORT).show();
        }

        return null;
    }

    /**
     * Hands the URI back as a string under EXTRA_CAMERA_RESULT and closes the screen; uri must be
     * non-null because toString is called on it.
     */
    private void returnResult(int resultCode, Uri uri) {
        setResult(resultCode, new Intent().putExtra(EXTRA_CAMERA_RESULT, uri.toString()));
        finish();
    }

    /**
     * Each animation runs for 500 ms toward an absolute angle, so calling again with the same
     * angle leaves the views where they are.
     */
    private void rotateViews(int degrees) {
        // rotate the icons when the orientation changes
        shutterButton.animate().rotation(degrees).setDuration(500).start();
        btnSwitchCamera.animate().rotation(degrees).setDuration(500).start();
        btnSwitchFlash.animate().rotation(degrees).setDuration(500).start();
    }

    private void switchFlashState() {
        // cycle flash mode: auto (3) -> on (1) -> off (0) -> auto (3)
        int flashState = cameraView.getFlash();
        // A flash value other than 3, 1 or 0 matches no branch, so a tap then changes neither the
        // mode nor the icon.
        if (flashState == 3) {
            cameraView.setFlash(1);
            setFlashIcon(R.drawable.ic_flash_on);
        } else if (flashState == 1) {
            cameraView.setFlash(0);
            setFlashIcon(R.drawable.ic_flash_off);
        } else if (flashState == 0) {
            cameraView.setFlash(3);
            setFlashIcon(R.drawable.ic_flash_auto);
        }
    }

    private void setFlashIcon(int flashIcon) {
        btnSwitchFlash.setImageDrawable(ContextCompat.getDrawable(this, flashIcon));
    }

    /**
     * Walks every camera index reported by the legacy Camera API and stops at the first
     * front-facing one; returns false when there is none.
     */
    private boolean hasFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        final int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The orientation listener and the preview start together here and stop together in
        // onPause, so neither is held while the activity is in the background.
        customOrientationEventListener.enable();
        cameraView.start();
    }

    @Override
    protected void onPause() {
        cameraView.stop();
        customOrientationEventListener.disable();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        customOrientationEventListener.disable();
    }

    private void displayProgressDialog() {
        // A new dialog is built on each focus lock, and hideProgressDialog only sees the one
        // stored most recently.
        indeterminateDialog = new ProgressDialog(this, R.style.Theme_AppCompat_Light_Dialog);
        indeterminateDialog.setMessage(getString(R.string.processing));
        indeterminateDialog.setCancelable(false);
        indeterminateDialog.show();
    }

    private void hideProgressDialog() {
        // The dialog is null if the error or picture callback arrives before any focus lock.
        if (indeterminateDialog != null && indeterminateDialog.isShowing()) {
            indeterminateDialog.dismiss();
        }
    }

    /**
     * Rotates by the negative of the given degree, so 90 becomes a -90 rotation. The filter flag
     * smooths the resampled pixels, and the new bitmap is sized to the rotated bounds.
     */
    private Bitmap getRotatedBitmap(Bitmap bitmap, int rotateDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(-rotateDegree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    public void onShutterButtonClick(ShutterButton b) {
        // The shutter is disabled only if takePicture returns without throwing; an exception is
        // logged and the shutter stays usable.
        try {
            cameraView.takePicture();
            setShutterButtonClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShutterButtonFocus(ShutterButton b, boolean pressed) {

    }

    void setShutterButtonClickable(boolean clickable) {
        shutterButton.setClickable(clickable);
    }
}
