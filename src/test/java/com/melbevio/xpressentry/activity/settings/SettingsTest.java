/*
 * Robolectric tests for the three-tab SettingsActivity. setUp seeds the reader through LoginTest,
 * stores an IP address, manway mode and current door 1, inserts two door rows, sets a logged-in
 * user and then builds the activity; tearDown closes the reader. tab selects a bottom-navigation
 * item and returns the fragment now in the container. click taps a preference as its row in the
 * screen's root adapter, so the preference's own click handling and dialogs run. Leaving settings
 * goes through StartupActivity, which routes either to the mode's screen or to login, and each
 * test checks that its door, language or kiosk choice reaches the screen that follows.
 */
package com.melbevio.xpressentry.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.activity.login.LoginTest;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.services.KioskService;
import com.melbevio.xpressentry.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The three settings tabs; the current door and the language chosen there show on the next screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application mApp;
    private SharedPreferences mPrefs;
    /**
     * Built fresh in setUp for each test, after the preferences and door rows it reads at creation
     * are in place.
     */
    private SettingsActivity mSettings;

    @Before
    public void setUp() {
        LoginTest.seedReader();
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // commit writes synchronously, so the activity built below reads these values; current
        // door 1 makes the door summary start as Front Gate.
        mPrefs.edit().putString("ip_address", "127.0.0.1").putBoolean("set_manway", true).putInt("current_door_id", 1).commit();
        LoginTest.row(DatabaseSingleton.get().getCoreDB(), "doors", "id", 1, "name", "Front Gate");
        LoginTest.row(DatabaseSingleton.get().getCoreDB(), "doors", "id", 2, "name", "Back Door");
        // The language test later sets this to -1 so that the start screen routes to login instead
        // of a mode screen.
        XPressEntry.g_iLoggedUserID = 1;
        mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        LoginTest.closeReader();
    }

    private PreferenceFragment tab(int id) {
        ((BottomNavigationView) mSettings.findViewById(R.id.navigation)).setSelectedItemId(id);
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) mSettings.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** A tap on the preference's row. */
    public static void click(Preference preference) {
        // The host fragment is found through the preference's context, so this works only for a
        // preference shown inside a SettingsActivity.
        PreferenceScreen screen = ((PreferenceFragment) ((SettingsActivity) preference.getContext()).getFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Rows are matched by identity against the root adapter. If the preference is not on the
        // current screen, no row is clicked and nothing happens.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                // onItemClick with the row's index performs the preference's click the way a tap
                // on the list row does, including opening its dialog.
                screen.onItemClick(null, null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back from Settings goes through the start screen, which routes to the mode's screen. */
    private Intent nextScreenAfterSettings() {
        // Back from Settings starts StartupActivity. That screen is built with the started intent,
        // and whatever it starts in turn is returned.
        mSettings.onBackPressed();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, shadowOf(mSettings).getNextStartedActivity()).setup().get();
        return shadowOf(startup).getNextStartedActivity();
    }

    @Test
    public void currentDoorChosenOnTheReaderTabShowsOnTheModeScreen() {
        // The connection tab is the one shown when Settings opens, before any tab is selected.
        PreferenceFragment connection = (PreferenceFragment) mSettings.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(connection instanceof SettingsConnectionFragment);
        assertEquals("127.0.0.1", connection.findPreference("ip_address").getSummary());

        ListPreference door = (ListPreference) tab(R.id.navigation_reader).findPreference("current_door");
        assertEquals("Front Gate", door.getSummary());
        click(door);
        shadowOf((android.app.AlertDialog) door.getDialog()).clickOnItem(0); // doors are listed by name: Back Door, Front Gate
        shadowOf(Looper.getMainLooper()).idle();
        // Picking item 0 selects Back Door, door id 2, which becomes both the summary and the
        // reader's current door.
        assertEquals("Back Door", door.getSummary());
        assertEquals(2, XPressEntry.getInstance().getCurrentDoorId());

        Intent next = nextScreenAfterSettings();
        // With a current door chosen, the start screen routes to the entry, exit and verify
        // screen.
        assertEquals(EntryExitVerifyActivity.class.getName(), next.getComponent().getClassName());
        EntryExitVerifyActivity mode = Robolectric.buildActivity(EntryExitVerifyActivity.class, next).setup().get();
        // The door label joins the translated door word, a colon and the chosen door's name.
        assertEquals(mApp.getString(R.string.door) + ": Back Door", ((TextView) mode.findViewById(R.id.door_zone_label)).getText().toString());
    }

    @Test
    public void languageChosenOnTheGeneralTabShowsOnTheNextScreen() {
        PreferenceFragment general = tab(R.id.navigation_general);
        // The general tab's fragment is registered under its TAG, which the assertion looks up by
        // name.
        assertNotNull(mSettings.getFragmentManager().findFragmentByTag(SettingsApplicationFunctionFragment.TAG));
        click(general.findPreference("choose_language"));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerLanguageList);
        // The language list sits in a dialog and has no parent layout pass, so it is measured and
        // laid out by hand to create view holders for its positions.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The row at position 4 stores the language code es.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals("es", mPrefs.getString("lang_code", ""));

        XPressEntry.g_iLoggedUserID = -1;
        // After the language choice, Settings itself has already started the start screen; with no
        // logged-in user, that screen routes to login.
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, shadowOf(mSettings).getNextStartedActivity()).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The Spanish prompt shows that the stored language is applied to the next screen.
        assertEquals("Presente la credencial para iniciar sesión", ((TextView) login.findViewById(R.id.tv_present_badge)).getText().toString());
    }

    @Test
    public void kioskOffersTheHomeChooserAndExitsWithItsPassword() {
        // The kiosk preferences are set after the activity exists; the exit password used later is
        // 7777.
        mPrefs.edit().putBoolean("disable_launcher", false).putBoolean("pref_kiosk_mode", true)
                .putBoolean("need_pass_exit_app", true).putString("pass_exit_app", "7777").commit();
        // the application started the kiosk watch, and its screen-off receiver wakes the screen again
        assertEquals(KioskService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        // Sent through the application, so the receiver the application registered for screen-off
        // gets it.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        PreferenceFragment general = tab(R.id.navigation_general);
        // Choosing a launcher starts a HOME-category intent, which is the home chooser, and does
        // not yet mark kiosk mode as active.
        click(general.findPreference("choose_launcher"));
        assertTrue(shadowOf(mApp).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(PreferenceUtils.isKioskModeActive(mApp));

        // once the reader is the chosen home app, Exit (after its password) hands home back through the chooser
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Registering StartupActivity as the preferred home activity makes the app look like the
        // chosen home app to the exit path.
        mApp.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(mApp, StartupActivity.class));
        PreferenceUtils.setKioskModeActive(true, mApp);
        click(general.findPreference("exit"));
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("7777");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(mApp).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(PreferenceUtils.isKioskModeActive(mApp));
        // Exiting hands home back without finishing the settings screen.
        assertFalse(mSettings.isFinishing());
    }
}
