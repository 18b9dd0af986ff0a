/*
 * Logs operators in by badge on a reader seeded in the local database with an Admin role, a Staff
 * role, one user in each and a badge for each user. present() builds a new login screen for every
 * badge, submits it, idles the main looper and returns the next started screen. The tests check
 * log-in, log-off from the drawer, the inactivity timeout, refusal of plain users and invalidated
 * badges, login by group, and the Freedom start mode, using counts of LOGIN and LOGOUT rows in
 * activity_queue. The public static helpers are shared with the lock screen and connected reader
 * tests, which call prepareDevice, seedReader and closeReader in the same order.
 */
package com.melbevio.xpressentry.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Operator login by badge: an admin (or a group allowed to log in) is logged in and taken to the
 * start mode's screen; anyone else is refused in red. Log off and the inactivity timer end it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private SharedPreferences mPrefs;

    /** The device's grants; tasks run at once and sounds play, so a screen's result is there when the call returns. */
    public static void prepareDevice() {
        TestSupport.grantStartPermissions();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The logged-in user and mode are static, so they are reset here or a previous test's
        // login would carry over.
        XPressEntry.g_iLoggedUserID = -1;
        XPressEntry.g_Mode = null;
    }

    /** A reader with login on, in ENTRY mode, holding an admin (badge 1001) and a plain user (2002). */
    public static void seedReader() {
        prepareDevice();
        // iMode 1 starts the reader in the Entry screen; freedomModeOpensTheFreedomScreen changes
        // it to 9 to reach the Freedom screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_time", false).putBoolean("disable_login", false).putInt("iMode", 1)
                .putBoolean("zkteco_enabled", false).commit();
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        // Only the Admin role has is_admin set, so user 2 with badge 2002 is a plain user.
        row(db, "roles", "id", 1, "name", "Admin", "is_admin", 1);
        row(db, "roles", "id", 2, "name", "Staff");
        row(db, "users", "id", 1, "first_name", "Ada", "last_name", "Admin", "role_id", 1);
        row(db, "users", "id", 2, "first_name", "Bob", "last_name", "Staff", "role_id", 2);
        row(db, "badges", "id", 1, "user_id", 1, "badge_no", "1001");
        row(db, "badges", "id", 2, "user_id", 2, "badge_no", "2002");
    }

    public static void closeReader() {
        // Also resets the logged-in user, which the login tests change.
        TestSupport.resetApp();
        XPressEntry.g_iLoggedUserID = -1;
    }

    /**
     * Inserts one row from alternating column names and values, each stored as its String.valueOf
     * text; other test classes call it too.
     */
    public static void row(CoreDatabase db, String table, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        db.insert(table, null, v);
    }

    @Before
    public void setUp() {
        seedReader();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        closeReader();
    }

    /**
     * Counts queued rows for a request type using a bound parameter, and closes the cursor before
     * returning the count.
     */
    private static int queued(String request) {
        Cursor c = DatabaseSingleton.get().getCoreDB().rawQuery("SELECT COUNT(*) FROM activity_queue WHERE request = ?", new String[]{request});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presents the badge on the login screen; gives the screen started next (null if none). */
    private static Intent present(String badge) {
        // A fresh login screen per call means each badge is judged without state left from an
        // earlier submit.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.submitBadge(badge);
        idle();
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void adminLogsInAndLogsOffFromTheDrawer() {
        Intent next = present("1001");
        assertEquals(1, XPressEntry.g_iLoggedUserID);
        // One successful login queues exactly one LOGIN row.
        assertEquals(1, queued("LOGIN"));
        assertEquals(EntryExitVerifyActivity.class.getName(), next.getComponent().getClassName());

        EntryExitVerifyActivity mode = Robolectric.buildActivity(EntryExitVerifyActivity.class, next).setup().get();
        // Logging off asks for confirmation; the positive button confirms it, and the looper is
        // idled around both steps so the dialog and its result are handled.
        mode.performNavigationItemClicks(R.id.nav_logoff);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-1, XPressEntry.g_iLoggedUserID);
        assertEquals(1, queued("LOGOUT"));

        // the start screen sends a reader with nobody logged in back to the login screen
        Intent start = shadowOf(mode).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), start.getComponent().getClassName());
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, start).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inactivityLogsTheOperatorOff() {
        // With the value 1, one minute of idle looper time is enough to log the operator off and
        // queue a LOGOUT row.
        mPrefs.edit().putInt("inactivity_time", 1).commit();
        Intent next = present("1001");
        Robolectric.buildActivity(EntryExitVerifyActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(-1, XPressEntry.g_iLoggedUserID);
        assertEquals(1, queued("LOGOUT"));
    }

    @Test
    public void plainUserIsRefusedInRed() {
        // A plain user gets no next screen, no logged-in user and no LOGIN row.
        assertNull(present("2002"));
        assertEquals(-1, XPressEntry.g_iLoggedUserID);
        assertEquals(0, queued("LOGIN"));
    }

    @Test
    public void invalidatedBadgeIsRefused() {
        // A non-empty invalid value marks the admin's badge as unusable, so even badge 1001 is
        // refused.
        DatabaseSingleton.get().getCoreDB().ExecuteNonQuery("UPDATE badges SET invalid = 'Lost' WHERE id = 1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.submitBadge("1001");
        idle();
        assertEquals(-1, XPressEntry.g_iLoggedUserID);
        assertEquals(login.getColor(R.color.Red), ((ColorDrawable) login.findViewById(R.id.present_badge_layout).getBackground()).getColor());
        assertEquals(login.getString(R.string.invalid_badge), ((TextView) login.findViewById(R.id.tv_present_badge)).getText().toString());
        // after the result display time the prompt comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After the result time has passed, the login prompt is shown again.
        assertEquals(login.getString(R.string.msg_present_badge_login), ((TextView) login.findViewById(R.id.tv_present_badge)).getText().toString());
    }

    @Test
    public void groupAllowedToLogInLetsAPlainUserIn() {
        // With login by group turned on, membership in a group that allows reader login decides
        // who may log in.
        mPrefs.edit().putBoolean("reader_login_by_group", true).commit();
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        row(db, "groups", "id", 5, "name", "Guards", "allows_reader_login", 1);
        row(db, "groups_users", "group_id", 5, "user_id", 2);
        assertEquals(EntryExitVerifyActivity.class.getName(), present("2002").getComponent().getClassName());
        assertEquals(2, XPressEntry.g_iLoggedUserID);
        // by group, the admin role alone no longer logs in
        XPressEntry.g_iLoggedUserID = -1;
        // The logged-in user is reset first; the admin then gets no screen because it belongs to
        // no such group.
        assertNull(present("1001"));
    }

    @Test
    public void freedomModeOpensTheFreedomScreen() {
        // Mode 9 makes a successful login open the Freedom screen instead of the Entry screen.
        mPrefs.edit().putInt("iMode", 9).commit();
        assertEquals(FreedomActivity.class.getName(), present("1001").getComponent().getClassName());
    }
}
