/*
 * One long Robolectric test walks standalone Freedom from start to finish. It ticks the standalone
 * box on the start screen, confirms, and lands in SettingsActivity on the FreedomSettingsFragment.
 * From there it edits preferences through their change listeners against a FreedomBoard listening
 * on a local port. The steps share one fragment and one preference file, so their order matters:
 * the address, port and key are set before the board status check, and the WF.INI load comes
 * before the back press that opens FreedomActivity. The finally block stops the board and clears
 * the static XPressEntry format list and mode so they do not carry into other tests.
 */
package com.melbevio.xpressentry.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.melbevio.standin.freedom.FreedomBoard;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.classes.XPressEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Standalone Freedom: set up from the reader-setup screen, the Freedom settings, and leaving standalone. */
@RunWith(RobolectricTestRunner.class)
public class FreedomSettingsTest {

    /**
     * Presses the positive button of the most recent dialog, then drains the main looper so the
     * work the click posts has run before the caller asserts.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Calls the preference's change listener directly, as a user edit would, without showing any
     * edit dialog. The fragment's own checks decide whether the value is accepted; a value is
     * stored only if the listener writes it itself.
     */
    static void edit(FreedomSettingsFragment settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void standaloneSetupSettingsAndLeavingStandalone() throws Exception {
        TestSupport.grantStartPermissions();
        // AsyncTask work then runs inline on the calling thread, so the board status check has
        // finished by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        FreedomBoard board = FreedomBoard.start("k3y-0f-the-d00r!");
        try {
            StartupActivity setup = Robolectric.buildActivity(StartupActivity.class).setup().get();
            setup.findViewById(R.id.chk_xpress_freedom_standalone).performClick();
            confirm();
            assertTrue(prefs.getBoolean("freedom_standalone", false));
            Intent next = Shadows.shadowOf(setup).getNextStartedActivity();
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
            assertEquals(activity.getString(R.string.XPress_Freedom_Standalone_label), activity.getTitle().toString());
            // The fragment is looked up through the framework FragmentManager because
            // FreedomSettingsFragment is found by the container id of a framework
            // PreferenceFragment host.
            FreedomSettingsFragment settings = (FreedomSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);

            edit(settings, "freedom_ip", "127.0.0.1");
            edit(settings, "freedom_port", String.valueOf(board.getPort()));
            edit(settings, "freedom_key", "k3y-0f-the-d00r!k3y-0f-the-d00r!");    // 32 characters: refused
            // Refusing the value leaves the summary at the default-key text.
            assertEquals("DEFAULT KEY", settings.findPreference("freedom_key").getSummary());
            // A 16-character key is accepted, stored, and switches the summary to CUSTOM KEY.
            edit(settings, "freedom_key", "k3y-0f-the-d00r!");
            assertEquals("k3y-0f-the-d00r!", prefs.getString("freedom_key", ""));
            assertEquals("CUSTOM KEY", settings.findPreference("freedom_key").getSummary());

            Preference check = settings.findPreference("check_board_status");
            // The click listener is invoked directly, and the looper is idled so that the toast
            // posted with the board's reply is shown before it is read.
            check.getOnPreferenceClickListener().onPreferenceClick(check);
            ShadowLooper.idleMainLooper();
            assertEquals("Board is alive and status=online relay=0", ShadowToast.getTextOfLatestToast());

            Preference load = settings.findPreference("load_wf_ini");
            load.getOnPreferenceClickListener().onPreferenceClick(load);
            // Loading a file opens a system chooser for a result; the test answers it itself below
            // instead of going through the chooser.
            Intent chooser = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Uri file = Uri.parse("content://downloads/WF.INI");
            // Whatever the fragment reads from this URI through the content resolver is this INI
            // text: one enabled 40-bit format named Site40.
            Shadows.shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(
                    "[Site40]\nEnabled = True\nNumber_Bits = 40\nField_0 = Employee No, 0, 40, LEFT_TO_RIGHT\n".getBytes(StandardCharsets.US_ASCII)));
            // The result is delivered straight to the fragment under request code 143; parsing the
            // file fills XPressEntry.g_aWF.
            settings.onActivityResult(143, Activity.RESULT_OK, new Intent().setData(file));
            assertEquals("Site40", XPressEntry.g_aWF[0].Format_Name);
            assertEquals(activity.getString(R.string.WF_INI_LOADED), load.getSummary());

            // In standalone mode, leaving settings starts FreedomActivity rather than returning to
            // the start screen.
            activity.onBackPressed();
            Intent freedom = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(FreedomActivity.class.getName(), freedom.getComponent().getClassName());
            Robolectric.buildActivity(FreedomActivity.class, freedom).setup();
            assertEquals("Site40", XPressEntry.g_aWF[0].Format_Name);      // the loaded file outlives the settings screen

            // the match quality takes whole numbers only
            edit(settings, "bio_match_quality", "7");
            // An empty value is refused, so the earlier 7 stays stored.
            edit(settings, "bio_match_quality", "");
            assertEquals("7", prefs.getString("bio_match_quality", ""));

            // leaving standalone, cancelled: the box and the stored mode stay
            CheckBoxPreference standalone = (CheckBoxPreference) settings.findPreference("freedom_standalone");
            // Invoking the preference's protected onClick stands for a tap on the box, which asks
            // for confirmation instead of unticking it right away.
            ReflectionHelpers.callInstanceMethod(standalone, "onClick");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(standalone.isChecked());
            assertTrue(prefs.getBoolean("freedom_standalone", false));

            // leaving standalone: the reader is reset and starts again at the reader setup
            edit(settings, "freedom_standalone", false);
            confirm();
            assertFalse(XPressEntry.getInstance().isFreedomStandalone());
            // The restart is started from the application context, so it is read from the
            // application's shadow and not from the settings activity's.
            Intent restart = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        } finally {
            // Runs whether or not an assertion failed, so the board's listener is always closed
            // and the static format list and mode are cleared.
            board.stop();
            XPressEntry.g_aWF = null;
            XPressEntry.g_Mode = null;
        }
    }
}
