package com.melbevio.xpressentry.activity.login;

import static com.melbevio.xpressentry.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melbevio.standin.server.StandInServer;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.settings.SettingsActivity;
import com.melbevio.xpressentry.activity.settings.SettingsConnectionFragment;
import com.melbevio.xpressentry.activity.settings.SettingsTest;
import com.melbevio.xpressentry.activity.settings.ValidateCredentialFragment;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** A reader connected to the stand-in server, whose profile turns login on, with the server's seeded badges. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedReaderTest {

    private StandInServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Only device preparation runs here; the users and badges come from the server when the
        // reader connects, not from local seeding.
        LoginTest.prepareDevice();
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        // A profile with login enabled makes the start screen hand over to LoginActivity after
        // connecting.
        mServer.putRow("reader_profiles", Map.of("id", "1", "disable_login", "False"));
    }

    @After
    public void tearDown() {
        mServer.stop();
        LoginTest.closeReader();
    }

    /** Connects from the setup form with the server's setup login; gives the screen the start screen opens. */
    private Intent connect() {
        // Types the server address and setup password into the setup form, then waits until the
        // setup screen has started another screen and pops that intent.
        StartupActivity setup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TestSupport.typeServerAndConnect(setup, mServer, mServer.getSetupLogin()[1], null);
        waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);
        return shadowOf(setup).getNextStartedActivity();
    }


    @Test
    public void seededAdminLogsInAndAnEmployeeIsRefused() {
        Intent next = connect();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Badge 1002 is refused: no user is logged in (-1) and no screen is started.
        login.submitBadge("1002");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, XPressEntry.g_iLoggedUserID);
        assertNull(shadowOf(login).getNextStartedActivity());

        login.submitBadge("1001");
        shadowOf(Looper.getMainLooper()).idle();
        // Badge 1001 logs in as user 1, and the login is queued in activity_queue.
        assertEquals(1, XPressEntry.g_iLoggedUserID);
        // The try-with-resources block closes the cursor even if an assertion inside it fails.
        try (Cursor c = DatabaseSingleton.get().getCoreDB().rawQuery("SELECT user_id, door_id FROM activity_queue WHERE request = 'LOGIN'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(1, c.getInt(1)); // the reader's door, from its profile
        }
    }

    @Test
    public void credentialsGivenAgainFromTheReaderTab() {
        // The reader must be connected first, so that the Reader tab offers the update_credentials
        // preference.
        connect();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((BottomNavigationView) settings.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_reader);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsTest.click(((android.preference.PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).findPreference("update_credentials"));
        ValidateCredentialFragment form = (ValidateCredentialFragment) settings.getFragmentManager().findFragmentByTag(ValidateCredentialFragment.TAG);
        ((EditText) form.getView().findViewById(R.id.et_login)).setText(mServer.getSetupLogin()[0]);
        EditText password = form.getView().findViewById(R.id.et_password);

        password.setText("wrong");
        form.getView().findViewById(R.id.btn_connect).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // A wrong password shows the invalid-credential toast and leaves the form open.
        assertEquals(mApp.getString(R.string.invalid_Credential), ShadowToast.getTextOfLatestToast());

        password.setText(mServer.getSetupLogin()[1]);
        form.getView().findViewById(R.id.btn_connect).performClick();
        // The correct password leads to the connection settings fragment, which the test waits
        // for.
        waitFor(() -> settings.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SettingsConnectionFragment);
    }
}
