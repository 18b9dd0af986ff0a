/*
 * Sets up two camera2 cameras on Robolectric's shadow CameraManager, the back lens as id 0 and the
 * front as id 1, then starts CameraActivity with camera permission granted. The test waits for the
 * switch button to appear, lets ProcessCameraProvider finish binding, switches the lens and
 * presses the shutter, which is disabled by the press while the activity stays open.
 */
package com.melbevio.xpressentry.util.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.melbevio.xpressentry.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.concurrent.TimeUnit;

/** The device's camera is Robolectric's camera2 shadow, with one back and one front lens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    private static void addCamera(String id, int facing) {
        // Each camera gets the LIMITED hardware level, the backward-compatible capability, a 90
        // degree sensor and a stream map; both cameras are registered before the activity is
        // built.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // internal (HAL) formats: 0x21 BLOB for JPEG, 0x22 implementation-defined, 0x23 YUV_420_888
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Each of the three formats offers 640x480 and 320x240.
        for (int format = 0x21; format <= 0x23; format++) {
            map.addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        ShadowCameraManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        manager.addCamera(id, characteristics);
    }

    @Test
    public void opensTheCameraAndShootsOnTheShutter() throws Exception {
        // The permission is granted before the activity is built, so it starts with camera access.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", CameraMetadata.LENS_FACING_BACK);
        addCamera("1", CameraMetadata.LENS_FACING_FRONT);

        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        View switchCamera = activity.findViewById(R.id.btnSwitchCamera);
        // The loop polls up to 100 times, 20 ms apart (about 2 seconds), and idles the main looper
        // each time so posted work runs until the switch button shows.
        for (int i = 0; i < 100 && switchCamera.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, switchCamera.getVisibility());
        // the back lens is bound once the provider is there (else its binding runs into the next test)
        ProcessCameraProvider.getInstance(activity).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();

        // the front lens is bound in place of the back one, and the shutter starts a capture
        switchCamera.performClick();
        View shutter = activity.findViewById(R.id.shutterButton);
        // The shutter is clickable before the shot; the click turns it off, and the activity keeps
        // running.
        assertTrue(shutter.isClickable());
        shutter.performClick();
        assertFalse(shutter.isClickable());
        assertFalse(activity.isFinishing());
    }
}
