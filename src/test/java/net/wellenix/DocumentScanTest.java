/*
 * Opens the MRZ multi-scan and PDF417 scan activities with one back-facing camera registered
 * through Robolectric's camera2 shadows, and checks that each finishes during setup with its
 * licence-failure result. The MRZ screen is launched through its builder from a plain host
 * activity, so its intent and request code are the ones the builder produces.
 */
package net.wellenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.SizeF;

import net.wellenix.android.pdf417scanner.PDF417ScanActivity;
import net.wellenix.components.android.multiscan.MultiScanActivity;
import net.wellenix.components.android.multiscan.components.mrz.MRZComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowActivity;

/**
 * The MRZ and PDF417 scan screens open on a camera and end with their engines' answers; the
 * engine stand-ins never accept a licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentScanTest {

    @Before
    public void setUpCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Declares the camera feature so that a check for FEATURE_CAMERA in the package manager
        // succeeds.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Builds characteristics for a single camera: back-facing, with one 4 mm focal length and
        // a 4.8 x 3.6 mm sensor. Reading any of these keys returns these values.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4f});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
        // The camera is registered under id "0", the only id the camera manager will report.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    @Test
    public void mrzScanEndsWithTheEngineLicenceError() {
        Activity host = Robolectric.setupActivity(Activity.class);
        MultiScanActivity.build(host)
                .withComponent(MRZComponent.build().withLicenseKey("bm59LSRhrQhfNF6sYG==").complete())
                .start(32);
        // The builder starts MultiScanActivity for a result; its intent and request code are read
        // back from the host's shadow, and the scan activity is built from that intent.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(32, started.requestCode);

        MultiScanActivity scan = Robolectric.buildActivity(MultiScanActivity.class, started.intent).setup().get();

        // The screen is expected to have finished already during setup, without any frame being
        // delivered.
        assertTrue(scan.isFinishing());
        assertEquals(MultiScanActivity.ERROR_RECOGNITION, shadowOf(scan).getResultCode());
        // Only the end of the description is checked, so any text placed before the engine's
        // "Invalid license key." message still passes.
        assertTrue(shadowOf(scan).getResultIntent().getStringExtra(MultiScanActivity.ERROR_DESCRIPTION)
                .endsWith("Invalid license key."));
    }

    @Test
    public void pdf417ScanEndsWithInvalidLicenceKey() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDF417ScanActivity.class)
                .putExtra(PDF417ScanActivity.EXTRA_LICENSE_KEY, "bm59LSRhrQhfNF6sYG==");

        PDF417ScanActivity scan = Robolectric.buildActivity(PDF417ScanActivity.class, intent).setup().get();

        assertTrue(scan.isFinishing());
        // The PDF417 screen reports the licence failure through its result code rather than
        // through an extra in the result intent.
        assertEquals(PDF417ScanActivity.ERROR_INVALID_LICENSE_KEY, shadowOf(scan).getResultCode());
    }
}
