/*
 * Checks how the app maps a device to its fingerprint bundle. The Robolectric host itself must
 * come out as UNKNOWN with no bundle. Model strings passed to fromModel must resolve to the right
 * bundle, or to none.
 */
package com.melbevio.xpressentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melbevio.xpressentry.biometrics.fingerprint.global.FingerprintBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceTypeTest {

    @Test
    public void hostHasNoFingerprintReader() {
        assertEquals(AndroidDeviceType.UNKNOWN, AndroidDeviceType.DEVICE_TYPE);
        assertNull(AndroidDeviceType.DEVICE_TYPE.fp);
    }

    @Test
    public void modelWithReaderGetsItsBundle() {
        assertEquals(FingerprintBundle.NORLEZO, AndroidDeviceType.fromModel("XPID200-F1").fp);
        // Surrounding spaces and lower case still match the upper-case model, since the expected
        // bundle is the same.
        assertEquals(FingerprintBundle.U_ARE_U, AndroidDeviceType.fromModel(" xpid100-f1 ").fp);
        // An F0 model is expected to carry no bundle (null).
        assertNull(AndroidDeviceType.fromModel("XPID100-F0").fp);
    }
}
