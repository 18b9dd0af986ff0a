/*
 * Runs the camera screen of the OCR capture and turns one shutter press into a crop request. The
 * camera is opened only once both the CAMERA permission and the preview surface exist, and it is
 * closed on every pause. The shutter asks CameraManager for one preview frame, and OcrDecoder
 * starts recognition on it; the outcome arrives as a message on the main-thread handler. A result
 * with text is saved to the cache and handed to the crop screen. The crop screen's answer either
 * restarts the preview or ends this activity with the same result code and data.
 */
package galvabex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.melbevio.xpressentry.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import galvabex.camera.CameraManager;
import galvabex.crop.OcrCropActivity;
import galvabex.decode.OcrDecoder;
import galvabex.decode.OcrResult;
import galvabex.view.ShutterButton;

/**
 * Camera screen of the OCR badge capture. The shutter takes one preview frame and recognises its
 * text (OcrRecognizeAsyncTask); the recognised text and the frame go to OcrCropActivity, whose
 * SCAN_RESULT is returned to the caller. A retake there comes back to the camera.
 */
public class CaptureOcrActivity extends Activity implements SurfaceHolder.Callback, ShutterButton.OnShutterButtonListener {
    private static final String TAG = CaptureOcrActivity.class.getSimpleName();
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Request code of the crop screen; onActivityResult ignores every other code.
     */
    private static final int REQUEST_CROP = 2;

    private CameraManager cameraManager;
    private SurfaceView surfaceView;
    private ShutterButton shutterButton;
    private boolean hasSurface;
    /**
     * Receives the recognition outcome on the main thread, with message.obj carrying the
     * OcrResult; a failure message without a result shows nothing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            OcrResult ocrResult = (OcrResult) message.obj;
            if (message.what == R.id.ocr_decode_succeeded) {
                handleOcrDecode(ocrResult);
            } else if (message.what == R.id.ocr_decode_failed && ocrResult != null) {
                showError(ocrResult.getErrorText());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_ocr);
        surfaceView = findViewById(R.id.previewView);
        shutterButton = findViewById(R.id.shutterButton);
        shutterButton.setOnShutterButtonListener(this);
        // Only constructed here; the camera itself is opened later in initCamera.
        cameraManager = new CameraManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission the camera is not touched. A grant is acted on by the next
        // onResume, which runs again once the permission dialog closes; a denial ends the activity
        // in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // The surface can outlive a pause, so an existing one lets the camera open at once;
        // otherwise surfaceCreated opens it when the surface appears.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // Releases the camera on each pause; the next onResume opens it again.
        cameraManager.closeDriver();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request was interrupted, counts as a denial.
        if (requestCode == REQUEST_CAMERA_PERMISSION
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, R.string.permission_denied_to_camera, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // Failing to open the camera or attach the surface ends the screen as cancelled
            // instead of leaving a dead preview.
            cameraManager.openDriver(surfaceHolder);
            showCameraPreview(true);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "initCamera - Error: " + e.getMessage(), e);
            Toast.makeText(this, R.string.error_on_image_capture, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag keeps a second surfaceCreated from opening the camera again.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Makes the next onResume wait for a new surface before opening the camera.
        hasSurface = false;
    }

    @Override
    public void onShutterButtonFocus(ShutterButton b, boolean pressed) {
        if (pressed) {
            // Focus starts while the button is held down, before the click takes the frame.
            cameraManager.requestAutoFocus();
        }
    }

    @Override
    public void onShutterButtonClick(ShutterButton b) {
        // Nothing is delivered unless the camera is open and previewing; the frame arrives with
        // width and height already swapped in portrait.
        cameraManager.requestOcrFrame(new CameraManager.FrameCallback() {
            @Override
            public void onFrame(byte[] data, int width, int height) {
                OcrDecoder.decode(CaptureOcrActivity.this, data, width, height);
            }
        });
    }

    /**
     * Text found: the full frame is written to cacheDir/xpe_ocr and the crop screen opens on it with
     * the text and the framing rectangle. Nothing found: the message is shown and the camera resumes.
     */
    private void handleOcrDecode(OcrResult ocrResult) {
        // A result without text, as after a failed recognition, keeps the user on the camera.
        if (TextUtils.isEmpty(ocrResult.getText())) {
            showError(ocrResult.getErrorText());
            showCameraPreview(true);
            return;
        }
        // The file name is fixed, so each capture overwrites the previous one; the quality value
        // 100 has no effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream(new File(getCacheDir(), "xpe_ocr"))) {
            ocrResult.getActualBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "handleOcrDecode - Error: " + e.getMessage(), e);
            showError(getString(R.string.camera_image_saving_error));
            showCameraPreview(true);
            return;
        }
        // Only the text and the framing rectangle travel as extras; the image itself stays in the
        // cache file.
        Intent intent = new Intent(this, OcrCropActivity.class);
        intent.putExtra("ocr_text", ocrResult.getText());
        intent.putExtra("ocr_rect", ocrResult.getFramingRect());
        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CROP) {
            return;
        }
        // RESULT_FIRST_USER means a retake; every other code, RESULT_CANCELED included, is passed
        // on with its data.
        if (resultCode == RESULT_FIRST_USER) {
            showCameraPreview(true);
        } else {
            setResult(resultCode, data);
            finish();
        }
    }

    private void showError(String message) {
        // Null or empty messages show no toast.
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * While hidden the preview is stopped and the shutter takes no picture.
     */
    public void showCameraPreview(boolean show) {
        if (show) {
            cameraManager.startPreview();
        } else {
            cameraManager.stopPreview();
        }
        shutterButton.setEnabled(show);
    }
}
