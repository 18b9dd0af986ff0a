/*
 * Exercises the OCR capture path with Robolectric shadows for the camera, the surface and toasts.
 * It covers a shutter press whose preview frame reaches a recogniser that cannot work here, and a
 * decode success posted to the capture handler that leads through the crop screen into the entry
 * screen's badge submission. It also covers the crop screen's own background decode and its
 * character filter. Work done off the main thread is awaited by polling: the test sleeps, idles
 * the main looper, and checks the latest toast.
 */
package galvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.melbevio.xpressentry.activity.multiuserentry.GroupRows.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.widget.TextView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;

import galvabex.activity.CaptureOcrActivity;
import galvabex.crop.OcrCropActivity;
import galvabex.decode.OcrResult;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The OCR button's screen: a shutter press takes a preview frame to the recogniser; recognised
 * text goes through the crop screen back to the caller's submitBadge.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrCaptureTest {

    @Test
    public void shutterFrameGoesToTheRecogniserWhichIsNotOperationalHere() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera id 0 with ShadowCamera so the capture activity has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CaptureOcrActivity activity = Robolectric.buildActivity(CaptureOcrActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.previewView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Calls the first registered SurfaceHolder callback by hand, because the fake holder does
        // not create a surface by itself.
        holder.getCallbacks().iterator().next().surfaceCreated(holder);
        // The Camera object is private to the camera manager and is read through reflection under
        // the field name "camera".
        Camera camera = ReflectionHelpers.getField(activity.getCameraManager(), "camera");

        activity.findViewById(R.id.shutterButton).performClick();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer is one and a half bytes per pixel, the size of a YUV 4:2:0 frame; a 640x480
        // preview, for example, gives 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // Waits at most 100 rounds of 50 ms, about 5 s, idling the main looper each round so a
        // toast posted from the decode thread gets shown; it stops early once the failure toast
        // appears.
        for (int i = 0; i < 100 && !activity.getString(R.string.ocr_failed_please_try_again).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(activity.getString(R.string.ocr_failed_please_try_again), ShadowToast.getTextOfLatestToast());
        // After the failure the shutter is expected to be usable again and the screen to stay
        // open, so another frame can be taken.
        assertTrue(activity.findViewById(R.id.shutterButton).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theEntryScreensOcrButtonSubmitsTheAcceptedTextAsABadge() {
        site();
        user(2, "Bob", "Baker", "A12345Z", "");
        // With prefix "A" and postfix "Z", the recognised "12345" is expected to reach the entry
        // screen as "A12345Z", which is Bob's badge.
        prefs().edit().putBoolean("use_ocr_scan", true).putString("ocr_prefix", "A").putString("ocr_postfix", "Z").commit();
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        EntryExitVerifyActivity entry = Robolectric.buildActivity(EntryExitVerifyActivity.class).setup().get();

        entry.findViewById(R.id.btnOcrScan).performClick();
        ShadowActivity.IntentForResult ocr = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(61937, ocr.requestCode);
        CaptureOcrActivity capture = Robolectric.buildActivity(CaptureOcrActivity.class, ocr.intent).setup().get();
        // what OcrRecognizeAsyncTask posts when the recogniser (not operational here) finds text
        Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // The recognised text "12345" carries no prefix or postfix; those are added later, on the
        // way back from the crop screen.
        OcrResult found = new OcrResult(frame, frame, "12345", null, 0);
        found.setFramingRect(new Rect(8, 8, 56, 24));
        // Posts the success message that the capture handler handles, so the path after
        // recognition can run even though no real recogniser is available.
        Message.obtain(capture.getHandler(), R.id.ocr_decode_succeeded, found).sendToTarget();
        idle();
        ShadowActivity.IntentForResult cropping = shadowOf(capture).getNextStartedActivityForResult();
        OcrCropActivity crop = Robolectric.buildActivity(OcrCropActivity.class, cropping.intent).setup().get();
        crop.findViewById(R.id.btnAccept).performClick();
        // Results are handed on by hand at each step, from crop to capture and then from capture
        // to the entry screen, because Robolectric does not deliver activity results between
        // separately built activities.
        shadowOf(capture).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals("A12345Z", shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));
        shadowOf(entry).receiveResult(ocr.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();

        // Joins request, user_id and message_content with ':' and keeps everything before the
        // first '&'; for an allowed access by user 2 this gives "ACCESS:2:ALLOW".
        assertEquals("ACCESS:2:ALLOW", one("SELECT request || ':' || user_id || ':' || message_content FROM activity_queue").split("&")[0]);
    }

    @Test
    public void aCropRecognisedOffTheMainThreadShowsTheFailureInsteadOfCrashing() throws Exception {
        Bitmap frame = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        // Writes a blank 64x32 PNG to the cache file "xpe_ocr", the file these tests prepare for
        // the crop screen to read its image from.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "xpe_ocr"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrCropActivity.class)
                .putExtra("ocr_text", "12345").putExtra("ocr_rect", new Rect(8, 8, 56, 24));
        OcrCropActivity crop = Robolectric.buildActivity(OcrCropActivity.class, intent).setup().get();

        // what the crop window's delayed run does; the decode task runs on a background thread
        ReflectionHelpers.callInstanceMethod(crop, "detectTextFromImage");
        String failed = crop.getString(R.string.ocr_failed_please_try_again);
        String cancelled = crop.getString(R.string.ocr_scan_cancelled);
        // Stops waiting on either the failure toast or the cancel toast, so that a cancel also
        // ends the loop early; the assertion below then accepts only the failure.
        for (int i = 0; i < 100 && !failed.equals(ShadowToast.getTextOfLatestToast()) && !cancelled.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCropScreenValidatesTheBadgeFromTheFilteredText() throws Exception {
        // Only characters matching [0-9] are kept from the recognised text.
        prefs().edit().putString("ocr_character_type_regex", "[0-9]").commit();
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "xpe_ocr"))) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrCropActivity.class).putExtra("ocr_text", "12-345");
        OcrCropActivity crop = Robolectric.buildActivity(OcrCropActivity.class, intent).setup().get();

        // The hyphen in "12-345" is removed by the [0-9] filter, leaving "12345" as the badge
        // shown.
        assertEquals("12345", ((TextView) crop.findViewById(R.id.tvFinalBadge)).getText().toString());
    }
}
