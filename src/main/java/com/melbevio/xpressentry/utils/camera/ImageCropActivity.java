/*
 * Crop screen that loads an image from the URI string passed in EXTRA_CAMERA_IMAGE and lets the
 * user crop and zoom it. The cropped JPEG's cache-file URI is returned as a string under
 * EXTRA_CROP_RESULT. Accept starts an asynchronous crop whose completion callback saves the bitmap
 * and finishes with RESULT_OK; retake finishes with RESULT_FIRST_USER and close with
 * RESULT_CANCELED, both with a null result. Every exit, back included, passes through
 * deleteTempImage, which removes the source image when it came from the camera or when a crop
 * succeeded.
 */
package com.melbevio.xpressentry.utils.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import galvabex.crop.CropImageView;

public class ImageCropActivity extends Activity {

    public static final String EXTRA_CAMERA_IMAGE = "CAMERA_IMAGE";
    /**
     * Set by the caller when the source is a temporary camera file, so that file is deleted on any
     * exit rather than only after a successful crop.
     */
    public static final String EXTRA_AFTER_CAMERA = "AFTER_CAMERA";
    public static final String EXTRA_CROP_RESULT = "CROP_RESULT";

    public static final int REQ_GET_CROPPED_PHOTO = 501;

    CropImageView cropImageView;
    boolean isAfterCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        cropImageView = findViewById(R.id.cropImageView);
        ImageButton btnAccept = findViewById(R.id.btnAccept);
        ImageButton btnRetake = findViewById(R.id.btnRetake);
        ImageButton imgBtnZoomIn = findViewById(R.id.btnZoomIn);
        ImageButton imgBtnZoomOut = findViewById(R.id.btnZoomOut);
        ImageButton btnImgClose = findViewById(R.id.btnClose);

        // Runs before the listeners are attached; with no image address it already calls finish,
        // though the rest of onCreate still runs.
        setImage();

        btnRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retake
                returnResult(RESULT_FIRST_USER, null);
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get cropped image
                cropImageView.getCroppedImageAsync();
            }
        });

        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // If saving fails, a toast has been shown and the activity stays open, so the user
                // can press accept again.
                Uri uri = saveBitmapTemp(result.getBitmap());
                if (uri != null) {
                    returnResult(RESULT_OK, uri);
                }
            }
        });

        btnImgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult(RESULT_CANCELED, null);
            }
        });

        imgBtnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setZoomIn();
            }
        });

        imgBtnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setZoomOut();
            }
        });

    }

    private void setImage() {
        String cameraImageAddress = getIntent().getStringExtra(EXTRA_CAMERA_IMAGE);
        isAfterCamera = getIntent().getBooleanExtra(EXTRA_AFTER_CAMERA, false);
        // A missing address cancels at once, while an unreadable URI is only logged and the crop
        // view gets no bitmap.
        if (cameraImageAddress != null) {
            try {
                Uri imageUri = Uri.parse(cameraImageAddress);
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                cropImageView.setImageBitmap(bitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_on_getting_image), Toast.LENGTH_SHORT).show();
            returnResult(RESULT_CANCELED, null);
        }
    }

    private Uri saveBitmapTemp(Bitmap bitmap) {
        File cache = getBaseContext().getCacheDir();
        // Uses the same naming scheme as the camera's temp file with a different prefix; the
        // finally block closes the stream even when compress or flush throws.
        File tempFile = new File(cache, "xpe_camera_cropped" + System.currentTimeMillis());

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);

                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }

            return Uri.fromFile(tempFile);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_on_saving_cropped_image, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    private void returnResult(int resultCode, Uri data) {
        // Retake and close pass a null Uri, which becomes a null result string.
        String resultFile = data != null ? data.toString() : null;
        // Deletion uses the original address from the intent, not the cropped file, and happens
        // before the screen finishes.
        deleteTempImage(resultCode);
        setResult(resultCode, new Intent().putExtra(EXTRA_CROP_RESULT, resultFile));
        finish();
    }

    private void deleteTempImage(int resultCode) {
        String cameraImageAddress = getIntent().getStringExtra(EXTRA_CAMERA_IMAGE);

        // A camera image is deleted on every outcome, while an image not marked as after-camera is
        // kept on cancel or retake and deleted only after a successful crop.
        if (!TextUtils.isEmpty(cameraImageAddress)) {
            // Delete temp image from camera
            if (isAfterCamera || resultCode == RESULT_OK) {
                Utils.deleteTempFile(Uri.parse(cameraImageAddress));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the cancel branch of deleteTempImage, and the superclass then finishes with
        // the default canceled result.
        deleteTempImage(RESULT_CANCELED);
        super.onBackPressed();
    }
}
