/*
 * Starts ImageCropActivity on a red JPEG written to the cache and checks both ways out. Accept
 * returns RESULT_OK with a cropped file and deletes the source that came from the camera, while
 * Retake returns RESULT_FIRST_USER and leaves a source that did not come from the camera in place.
 * The public static picture method builds the input file.
 */
package com.melbevio.xpressentry.util.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.melbevio.xpressentry.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropActivityTest {

    /** A picture as the camera screen leaves it: a JPEG without extension in the cache. */
    public static File picture(String name) throws Exception {
        // The picture is 160 by 120 pure red, saved at JPEG quality 90.
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static ImageCropActivity crop(File source, boolean afterCamera) {
        // The source goes in as a file URI string, with a flag saying whether it came from the
        // camera.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class)
                .putExtra(ImageCropActivity.EXTRA_CAMERA_IMAGE, Uri.fromFile(source).toString())
                .putExtra(ImageCropActivity.EXTRA_AFTER_CAMERA, afterCamera);
        return Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
    }

    @Test
    public void acceptHandsBackTheCroppedPictureAndDropsTheShot() throws Exception {
        File source = picture("xpe_camera_1");
        ImageCropActivity activity = crop(source, true);

        activity.findViewById(R.id.btnAccept).performClick();
        // The loop polls up to about 2 seconds, idling the main looper, until the activity
        // finishes.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(Activity.RESULT_OK, shadowResult(activity));
        String result = org.robolectric.Shadows.shadowOf(activity).getResultIntent().getStringExtra(ImageCropActivity.EXTRA_CROP_RESULT);
        // The result extra is a URI string, and its path names the cropped file.
        File cropped = new File(Uri.parse(result).getPath());
        assertTrue(cropped.getName().startsWith("xpe_camera_cropped"));
        try (FileInputStream in = new FileInputStream(cropped)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
        // The source, marked as from the camera, is gone after Accept.
        assertFalse(source.exists());
    }

    @Test
    public void retakeKeepsAPictureThatDidNotComeFromTheCamera() throws Exception {
        // The file is named with the cropped prefix and passed with afterCamera false.
        File source = picture("xpe_camera_cropped2");
        ImageCropActivity activity = crop(source, false);

        activity.findViewById(R.id.btnRetake).performClick();

        assertEquals(Activity.RESULT_FIRST_USER, shadowResult(activity));
        // Retake leaves this source on disk.
        assertTrue(source.exists());
    }

    private static int shadowResult(Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity).getResultCode();
    }
}
