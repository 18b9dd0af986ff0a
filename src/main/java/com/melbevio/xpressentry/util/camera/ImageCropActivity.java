/*
 * Shows an image whose Uri string arrives in the intent, lets the user zoom and crop it, and
 * returns the crop as a file Uri string in the cache directory. Result codes mean: OK with a path,
 * RESULT_FIRST_USER to retake, CANCELED for close or a missing image. Exits through returnResult
 * and back presses both call deleteTempImage, which removes the source image when it came from the
 * camera or the crop was accepted.
 */
package com.melbevio.xpressentry.util.camera;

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
import com.melbevio.xpressentry.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import galvabex.crop.CropImageView;

public class ImageCropActivity extends Activity {
    public static final String EXTRA_CAMERA_IMAGE = "CAMERA_IMAGE";
    /**
     * When true, the source image is deleted on any exit, not just on an accepted crop.
     */
    public static final String EXTRA_AFTER_CAMERA = "AFTER_CAMERA";
    public static final String EXTRA_CROP_RESULT = "CROP_RESULT";
    public static final int REQ_GET_CROPPED_PHOTO = 501;
    boolean isAfterCamera = false;
    CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_crop);
        cropImageView = findViewById(R.id.cropImageView);
        ImageButton btnAccept = findViewById(R.id.btnAccept);
        ImageButton btnRetake = findViewById(R.id.btnRetake);
        ImageButton btnZoomIn = findViewById(R.id.btnZoomIn);
        ImageButton btnZoomOut = findViewById(R.id.btnZoomOut);
        ImageButton btnClose = findViewById(R.id.btnClose);

        // setImage may finish the activity right away if the image extra is missing; the listeners
        // below are still attached.
        setImage();


        btnRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_FIRST_USER means retake; the result extra carries a null path.
                returnResult(Activity.RESULT_FIRST_USER, null);
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cropping runs asynchronously; the bitmap arrives in the listener set below.
                cropImageView.getCroppedImageAsync();
            }
        });

        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // If saving fails, saveBitmapTemp shows a message and returns null, and the
                // activity stays open so the user can accept again.
                Uri savedUri = saveBitmapTemp(result.getBitmap());

                if (savedUri != null) {
                    returnResult(Activity.RESULT_OK, savedUri);
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult(Activity.RESULT_CANCELED, null);
            }
        });
        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setZoomIn();
            }
        });
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setZoomOut();
            }
        });
    }

    private void setImage() {
        String cameraImageFileName = getIntent().getStringExtra(EXTRA_CAMERA_IMAGE);
        isAfterCamera = getIntent().getBooleanExtra(EXTRA_AFTER_CAMERA, false);
        if (cameraImageFileName == null) {
            Toast.makeText(this, getString(R.string.error_on_getting_image), Toast.LENGTH_SHORT).show();
            returnResult(Activity.RESULT_CANCELED, null);
        } else {
            try {
                // The extra must be a Uri string, such as a file Uri. A read failure is only
                // logged and leaves the crop view empty.
                Uri uri = Uri.parse(cameraImageFileName);
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                cropImageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Uri saveBitmapTemp(Bitmap bitmap) {
        Uri uri = null;
        File cacheDir = getBaseContext().getCacheDir();

        // The millisecond timestamp keeps names distinct between crops; the name has no file
        // extension.
        File croppedImageFile = new File(cacheDir, "xpe_camera_cropped" + System.currentTimeMillis());

        try {
            FileOutputStream out = new FileOutputStream(croppedImageFile);
            try {
                // Compresses to JPEG at quality 80. The finally block closes the stream even when
                // compress or flush throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
            } finally {
                out.close();
            }
            uri = Uri.fromFile(croppedImageFile);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_on_saving_cropped_image, Toast.LENGTH_SHORT).show();
        }

        return uri;
    }

    private void returnResult(int result, Uri savedUri) {
        String path = null;
        if (savedUri != null) {
            path = savedUri.toString();
        }
        // Deletion uses the result code, so it must run before finish, while the intent extras are
        // still in use here.
        deleteTempImage(result);
        setResult(result, new Intent().putExtra(EXTRA_CROP_RESULT, path));

        finish();
    }

    private void deleteTempImage(int result) {
        String cameraImageFileName = getIntent().getStringExtra(EXTRA_CAMERA_IMAGE);
        // Deletes only for a non-empty source that came from the camera or whose crop was
        // accepted. Example: with isAfterCamera false, RESULT_OK deletes it, while RESULT_CANCELED
        // or RESULT_FIRST_USER keeps it.
        if (!TextUtils.isEmpty(cameraImageFileName) && (isAfterCamera || result == Activity.RESULT_OK)) {
            Uri uri = Uri.parse(cameraImageFileName);
            Utils.deleteTempFile(uri);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is treated as a cancel for deletion; the default back handling then finishes with
        // the activity's default canceled result.
        deleteTempImage(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
