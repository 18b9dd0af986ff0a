/*
 * Shows a live camera preview, takes one photo into the cache directory and returns that file's
 * Uri to the caller as a string extra. When the user grants camera permission, startCamera gets
 * the ProcessCameraProvider asynchronously and binds preview and capture to the back lens.
 * switchCamera and toggleFlashMode reuse bindCameraUseCases and the shared fields imageCapture,
 * camera and cameraControl, which stay null until that first bind. The shutter button is disabled
 * on click and re-enabled when a capture ends, fails or cannot start. An orientation listener,
 * active between onResume and onPause, rotates the control icons.
 */
package com.melbevio.xpressentry.util.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.melbevio.xpressentry.R;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import galvabex.view.ShutterButton;

public class CameraActivity extends AppCompatActivity implements ShutterButton.OnShutterButtonListener {
    public static final String TAG = "CameraActivity";
    /**
     * Key of the result extra; returnResult sets its value to the saved photo's file Uri as a
     * string.
     */
    public static final String EXTRA_CAMERA_RESULT = "CAMERA_RESULT";
    private static final int REQUEST_CODE_PERMISSIONS = 10;


    /**
     * Codes that onSimpleOrientationChanged switches on; each one maps to an icon rotation angle
     * there.
     */
    public static final int ROTATION_O = 1;
    public static final int ROTATION_90 = 2;
    public static final int ROTATION_180 = 3;
    public static final int ROTATION_270 = 4;
    private ShutterButton shutterButton;
    private ImageView btnSwitchCamera, btnSwitchFlash;

    private static final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA};

    private PreviewView previewView;
    private ImageCapture imageCapture;
    private CameraControl cameraControl;
    private CameraSelector cameraSelector;
    /**
     * Lens currently in use; false means back. switchCamera flips it only after rebinding, so it
     * matches the selector of the last switch.
     */
    private boolean isFrontCamera = false;
    /**
     * Kept across rebinds: bindCameraUseCases reads it when it builds each new ImageCapture, so
     * switching lens keeps the chosen flash mode.
     */
    private boolean isFlashOn = false;
    private ProcessCameraProvider cameraProvider;
    private CustomOrientationEventListener customOrientationEventListener;
    private Camera camera;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        previewView = findViewById(R.id.previewView);
        shutterButton = findViewById(R.id.shutterButton);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchFlash = findViewById(R.id.btnSwitchFlash);

        shutterButton.setOnShutterButtonListener(this);

        // Request camera permissions
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                startCamera();
            } else {
                Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_SHORT).show();
                finish();
            }
        }).launch(Manifest.permission.CAMERA);

        // Check for front camera availability
        CameraUtils.getInstance().checkForFrontCamera(this, hasFrontCamera -> {
            if (hasFrontCamera) {
                Log.d(TAG, "Device has a front camera.");
                btnSwitchCamera.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "Device does not have a front camera.");
                btnSwitchCamera.setVisibility(View.INVISIBLE);

            }
        });

        btnSwitchCamera.setOnClickListener(v -> switchCamera());


        // Check for flash availability
        if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
            btnSwitchFlash.setVisibility(View.VISIBLE);
        } else {
            btnSwitchFlash.setVisibility(View.INVISIBLE);
        }

        // Set up OnClickListener for Flash toggle button
        btnSwitchFlash.setOnClickListener(v -> toggleFlashMode());

        // Created here but delivers events only after onResume enables it.
        customOrientationEventListener = new CustomOrientationEventListener(this) {

            @Override
            public void onSimpleOrientationChanged(int orientation) {


                // Stores the newest code in the orientation field. The switch then turns the
                // icons, e.g. ROTATION_90 turns them by -90 degrees and ROTATION_270 by +90. Any
                // other code leaves them as they are.
                CameraActivity.this.orientation = orientation;

                switch (orientation) {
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
     * Does nothing until a camera with a flash unit is bound. Otherwise it flips isFlashOn,
     * applies the mode to the live ImageCapture and swaps the icon to match.
     */
    private void toggleFlashMode() {
        if (imageCapture == null || camera == null || !camera.getCameraInfo().hasFlashUnit()) {
            return;
        }

        isFlashOn = !isFlashOn;
        int flashMode = isFlashOn ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF;
        imageCapture.setFlashMode(flashMode);

        // Update the button icon based on the flash mode
        if (isFlashOn) {
            btnSwitchFlash.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_flash_on));
        } else {
            btnSwitchFlash.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_flash_off));
        }
    }


    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so the fields are written on the same thread as
        // the click and touch listeners that read them.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                // Always starts on the back lens, which matches the initial false of
                // isFrontCamera.
                cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
                bindCameraUseCases(cameraSelector);

            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "startCamera - Error: " + e.getMessage(), e);
            }
        }, ContextCompat.getMainExecutor(this));


        // Enable touch focus on the preview view
        previewView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                MeteringPointFactory factory = previewView.getMeteringPointFactory();
                MeteringPoint point = factory.createPoint(event.getX(), event.getY());
                FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                        .setAutoCancelDuration(3, TimeUnit.SECONDS)
                        .build();
                if (cameraControl != null) {
                    cameraControl.startFocusAndMetering(action);
                }
                // Calling performClick keeps click and accessibility handling working for a view
                // that has its own touch listener.
                v.performClick();
                return true;
            }
            return false;
        });
    }

    private void bindCameraUseCases(CameraSelector cameraSelector) {
        // Unbinding first lets this method serve both the first start and a lens switch without
        // leaving old use cases attached.
        cameraProvider.unbindAll();

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // A new ImageCapture replaces the old one, so takePhoto and toggleFlashMode act on the
        // lens bound now; its flash mode comes from isFlashOn.
        imageCapture = new ImageCapture.Builder()
                .setFlashMode(isFlashOn ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF)
                .build();

        // Binding to this activity's lifecycle lets CameraX open and close the camera as the
        // activity starts and stops.
        camera = cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                imageCapture
        );

        cameraControl = camera.getCameraControl();

        // Checked on each bind because lenses differ; the button is shown only if the newly bound
        // lens has a flash unit.
        btnSwitchFlash.setVisibility(camera.getCameraInfo().hasFlashUnit() ? View.VISIBLE : View.INVISIBLE);
    }

    private void switchCamera() {

        // Before the provider future completes there is nothing to rebind, so the user only gets a
        // message.
        if (cameraProvider == null) {
            Toast.makeText(this, R.string.error_on_image_capture, Toast.LENGTH_SHORT).show();
            return;
        }
        // Picks the opposite lens: with isFrontCamera false, the front selector is built and
        // bound.
        cameraSelector = isFrontCamera ? new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build() : new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
        bindCameraUseCases(cameraSelector);
        isFrontCamera = !isFrontCamera;


    }


    /**
     * Saves one capture to a cache file named after the current time in milliseconds. On success
     * it returns the file's Uri and finishes the activity.
     */
    private void takePhoto() {
        // The click handler disabled the shutter before calling, so every early exit must enable
        // it again.
        if (imageCapture == null) {
            setShutterButtonClickable(true);
            return;
        }

        try {
            File cacheDir = getBaseContext().getCacheDir();

            File photoFile = new File(cacheDir, "xpe_camera_" + System.currentTimeMillis());

            ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();

            // The callbacks run on the main executor, so they can change views and finish the
            // activity directly.
            imageCapture.takePicture(
                    outputOptions,
                    ContextCompat.getMainExecutor(this),
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                            String msg = "Photo saved: " + photoFile.getAbsolutePath();
                            Log.d(TAG, "onImageSaved:  " + msg);

                            Uri savedUri = Uri.fromFile(photoFile);
                            if (savedUri != null) {
                                returnResult(savedUri);

                            }
                            setShutterButtonClickable(true);

                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException exception) {
                            Log.e(TAG, "takePicture -onError - Photo capture failed: " + exception.getMessage(), exception);
                            setShutterButtonClickable(true);

                        }
                    }
            );

        } catch (Exception e) {
            Log.e(TAG, "takePhoto - Error: " + e.getMessage(), e);
            setShutterButtonClickable(true);

        }
    }

    /**
     * True only if every entry in REQUIRED_PERMISSIONS is granted; the first missing one returns
     * false.
     */
    private boolean allPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on REQUEST_CODE_PERMISSIONS; the launcher registered in onCreate gets its
        // result through its own callback.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera();
            } else {
                Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    /**
     * The button's pressed state needs no action; only clicks start a capture.
     */
    @Override
    public void onShutterButtonFocus(ShutterButton b, boolean pressed) {


    }

    @Override
    public void onShutterButtonClick(ShutterButton b) {
        try {
            // Disabling first blocks a second capture while one is running; takePhoto enables the
            // button again on each way out.
            setShutterButtonClickable(false);
            takePhoto();

        } catch (Exception e) {
            Log.e(TAG, "onShutterButtonClick - Error: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The orientation listener is active only while the activity is in the foreground.
        customOrientationEventListener.enable();
    }

    @Override
    protected void onPause() {
        customOrientationEventListener.disable();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        customOrientationEventListener.disable();

    }

    void setShutterButtonClickable(boolean clickable) {
        shutterButton.setClickable(clickable);

    }

    int orientation = ROTATION_O;

    /**
     * Each control turns to the absolute angle given over 500 ms, so a repeated call with the same
     * angle does not turn it further.
     */
    private void rotateViews(int angle) {
        // Animate the rotation
        shutterButton.animate().rotation(angle).setDuration(500).start();
        btnSwitchCamera.animate().rotation(angle).setDuration(500).start();
        btnSwitchFlash.animate().rotation(angle).setDuration(500).start();
    }


    private void returnResult(Uri savedUri) {
        // The caller gets a string, not a Uri, and must parse it back.
        Intent intent = new Intent().putExtra(EXTRA_CAMERA_RESULT, savedUri.toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


}
