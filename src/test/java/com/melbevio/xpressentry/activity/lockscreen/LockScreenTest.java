/*
 * Checks the reader's lock screen on top of the login test's seeded reader, with
 * lock_screen_visibility turned on. The first test starts the lock service from the start screen,
 * locks the reader with a screen-off broadcast, sees login redirected to the lock screen, and
 * unlocks with the PIN after one wrong try. The second test shows that without a required password
 * the swipe bar is offered instead. Both tests read and write the static
 * XPressEntry.g_lockscreenLocked flag, which setUp clears and tearDown sets.
 */
package com.melbevio.xpressentry.activity.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.activity.login.LoginTest;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.services.LockscreenService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** With lock_screen_visibility on, the screen going off locks the reader; the PIN or the swipe unlocks it. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private Application mApp;

    @Before
    public void setUp() {
        // Seeds the roles, users and badges that LoginTest uses, and turns login on.
        LoginTest.seedReader();
        mApp = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("lock_screen_visibility", true).commit();
        // The flag is static, so the test resets it here instead of relying on its value from an
        // earlier test.
        XPressEntry.g_lockscreenLocked = false;
    }

    @After
    public void tearDown() {
        LoginTest.closeReader();
        XPressEntry.g_lockscreenLocked = true;
    }

    /**
     * Takes the next started activity off the queue; it throws if nothing was started.
     */
    private static String nextClass(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void screenOffLocksAndThePinUnlocks() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("need_pass_lockscreen", true).putString("pass_lockscreen", "2468").commit();
        // Clears earlier starts so that the next started service is the one StartupActivity
        // starts.
        shadowOf(mApp).clearStartedServices();
        Robolectric.buildActivity(StartupActivity.class).setup();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(LockscreenService.class.getName(), service.getComponent().getClassName());

        // Creating and starting the service before the broadcast lets it receive the screen-off
        // event sent next.
        Robolectric.buildService(LockscreenService.class, service).create().startCommand(0, 1);
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the broadcast, and the lock flag is then checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(XPressEntry.g_lockscreenLocked);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // While the reader is locked, opening login sends the user to the lock screen.
        assertEquals(LockScreenActivity.class.getName(), nextClass(login));

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        // need_pass_lockscreen is on, so the PIN panel shows and the swipe panel is hidden.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_psw_unlock).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.ll_swipe_unlock).getVisibility());
        EditText pin = lock.findViewById(R.id.etInputPassword);
        pin.setText("1357");
        lock.findViewById(R.id.btnUnlock).performClick();
        // A wrong PIN shows the error toast and leaves the reader locked.
        assertEquals(mApp.getString(R.string.incorrect_Password), ShadowToast.getTextOfLatestToast());
        assertTrue(XPressEntry.g_lockscreenLocked);

        pin.setText("2468");
        lock.findViewById(R.id.btnUnlock).performClick();
        assertFalse(XPressEntry.g_lockscreenLocked);
        // The right PIN clears the flag, starts StartupActivity and finishes the lock screen.
        assertEquals(StartupActivity.class.getName(), nextClass(lock));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void withoutAPasswordTheSwipeBarUnlocks() {
        // need_pass_lockscreen is never set in this test, so the screen offers the swipe bar. As
        // the next assertions show, opening it already clears the lock flag.
        XPressEntry.g_lockscreenLocked = true;
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_swipe_unlock).getVisibility());
        assertFalse(XPressEntry.g_lockscreenLocked);
        ((SeekBar) lock.findViewById(R.id.customSeekbar)).setProgress(100);
        // Moving the bar to 100 starts StartupActivity again.
        assertEquals(StartupActivity.class.getName(), nextClass(lock));
    }
}
