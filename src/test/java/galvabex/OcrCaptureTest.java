package galvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;

import com.melbevio.xpressentry.R;

import java.io.File;
import java.io.FileOutputStream;

import galvabex.activity.CaptureOcrActivity;
import galvabex.crop.OcrCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The OCR button's screen: a shutter press takes a preview frame to the recogniser; the crop
 * screen returns the badge built from the recognised text.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrCaptureTest {

    @Test
    public void shutterFrameGoesToTheRecogniserWhichIsNotOperationalHere() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CaptureOcrActivity activity = Robolectric.buildActivity(CaptureOcrActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.previewView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        holder.getCallbacks().iterator().next().surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(activity.getCameraManager(), "camera");

        activity.findViewById(R.id.shutterButton).performClick();
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        for (int i = 0; i < 100 && !activity.getString(R.string.ocr_failed_please_try_again).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(activity.getString(R.string.ocr_failed_please_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.shutterButton).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void acceptReturnsTheTextWithPrefixAndPostfix() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ocr_prefix", "A").putString("ocr_postfix", "Z").commit();
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "xpe_ocr"))) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrCropActivity.class)
                .putExtra("ocr_text", "12345").putExtra("ocr_rect", new Rect(8, 8, 56, 24));
        OcrCropActivity crop = Robolectric.buildActivity(OcrCropActivity.class, intent).setup().get();

        crop.findViewById(R.id.btnAccept).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals("A12345Z", shadowOf(crop).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
