/*
 * Covers XPEPasswordValidator's PIN prompts: which password each Mode reads from the default
 * shared preferences, the dialog shown from LoginActivity's drawer before Settings opens, and the
 * direct pass when no password is set. The drawer case calls LoginTest.seedReader before the
 * activity is built, and tearDown closes the reader again after each test.
 */
package com.melbevio.xpressentry.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.activity.login.LoginTest;
import com.melbevio.xpressentry.activity.settings.SettingsActivity;
import com.melbevio.xpressentry.classes.Mode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The PIN prompts before guarded actions, with the passwords the reader profile sets. */
@RunWith(RobolectricTestRunner.class)
public class XPEPasswordValidatorTest {

    private Application mApp;
    private SharedPreferences mPrefs;
    /**
     * getInstance hands out one shared validator, which all three tests use.
     */
    private final XPEPasswordValidator mValidator = XPEPasswordValidator.getInstance();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    @After
    public void tearDown() {
        LoginTest.closeReader();
    }

    @Test
    public void settingsFromTheDrawerAskForTheSettingsPin() {
        LoginTest.seedReader();
        // commit writes at once, before LoginActivity is built and reads the preferences.
        mPrefs.edit().putBoolean("need_pass_settings", true).putString("pass_settings", "4321").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.performNavigationItemClicks(R.id.nav_setting);
        // Running the posted work leaves the PIN dialog showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The PIN field is the first child of the dialog's custom view panel.
        EditText pin = (EditText) ((ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);

        // A wrong PIN shows the invalid-PIN toast, keeps the dialog open and starts nothing.
        pin.setText("1111");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(mApp.getString(R.string.please_enter_valid_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The right PIN closes the dialog and starts SettingsActivity.
        pin.setText("4321");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachActionReadsItsOwnPasswordElseTheSetupPassword() {
        // Door change has its own PIN, exit needs a PIN but has none of its own, and the activity
        // log has a PIN but does not need one.
        mPrefs.edit().putString("setup_password", "9999")
                .putBoolean("need_pass_set_door", true).putString("pass_set_door", "1234")
                .putBoolean("need_pass_exit_app", true)
                .putBoolean("need_pass_activity", false).putString("pass_activity", "5555")
                .commit();
        assertEquals("1234", mValidator.checkIfPasswordNeeded(Mode.MODE_DOOR_CHANGE, mApp));
        // With no pass_exit_app, the setup password 9999 is used.
        assertEquals("9999", mValidator.checkIfPasswordNeeded(Mode.MODE_EXIT, mApp));
        // need_pass_activity is false, so the stored 5555 is ignored and the empty string means no
        // prompt.
        assertEquals("", mValidator.checkIfPasswordNeeded(Mode.MODE_ACTIVITY_LOG, mApp));
        // MODE_LOGIN has no flag set and also yields an empty string.
        assertEquals("", mValidator.checkIfPasswordNeeded(Mode.MODE_LOGIN, mApp));
    }

    @Test
    public void noPasswordLetsTheActionThroughWithoutAPrompt() {
        List<Boolean> results = new ArrayList<>();
        // With no password set, the callback receives true at once and no dialog is created.
        mValidator.validatePassword(Mode.MODE_OCCUPANCY_VIEW, mApp, results::add);
        assertEquals(List.of(true), results);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
