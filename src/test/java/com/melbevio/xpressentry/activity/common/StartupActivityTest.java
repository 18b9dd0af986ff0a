/*
 * Checks that a first launch with the start permissions granted puts the app in reader-setup mode
 * and prefills StartupActivity's connection form: ports 30000 and 30001, an address ending in
 * .100, the device id as both GUID and reader name, an empty login, the show/hide password field
 * and the connect label.
 */
package com.melbevio.xpressentry.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Test
    public void freshInstallShowsTheReaderSetupForm() {
        // Permissions must be granted before the activity is built, because setup() runs the whole
        // create/start/resume sequence at once.
        TestSupport.grantStartPermissions();
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();

        assertEquals(Mode.MODE_READER_SETUP, XPressEntry.g_Mode);
        assertEquals("30000", ((EditText) activity.findViewById(R.id.et_port)).getText().toString());
        assertEquals("30001", ((EditText) activity.findViewById(R.id.et_https_port)).getText().toString());
        // Only the last part of the address is pinned, so the test does not depend on the rest of
        // it.
        assertTrue(((EditText) activity.findViewById(R.id.et_ip_address)).getText().toString().endsWith(".100"));
        assertEquals(TestSupport.DEVICE_ID, ((EditText) activity.findViewById(R.id.et_guid)).getText().toString());
        assertEquals(TestSupport.DEVICE_ID, ((EditText) activity.findViewById(R.id.et_reader_name)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.et_login)).getText().toString());
        // Only the password view's type is checked, not its content.
        assertTrue(activity.findViewById(R.id.et_password) instanceof ShowHidePasswordEditText);
        assertEquals(activity.getString(R.string.msg_connect), ((Button) activity.findViewById(R.id.btn_connect)).getText().toString());
    }
}
