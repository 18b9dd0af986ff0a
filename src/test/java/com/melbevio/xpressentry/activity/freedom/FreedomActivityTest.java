package com.melbevio.xpressentry.activity.freedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.melbevio.standin.freedom.FreedomBoard;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.WiegandFormat;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.decode.Conversion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Freedom mode against the stand-in board: standalone, with a PIN on the card, and server-managed. */
@RunWith(RobolectricTestRunner.class)
public class FreedomActivityTest {
    static final String KEY = "k3y-0f-the-d00r!";
    /** 26-bit cards, facility code 1: number 1234 and 1235. */
    static final String CARD_1234 = "0x1A020209A4", CARD_1235 = "0x1A020209A7";

    /**
     * A new board is started for each test and stopped in tearDown; boardRepliesDecideTheResult
     * also stops it partway through to force a connection failure.
     */
    FreedomBoard board;
    /**
     * Tests edit these preferences before they build the activity, and use commit() so the values
     * are written before the screen reads them.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantStartPermissions();
        // Every sound source gets a 100 ms length and no preparation delay, so the result sounds
        // can play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Background tasks run at once on the calling thread, so a board request has finished by
        // the time present() idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        board = FreedomBoard.start(KEY);
        // Only CARD_1234 is granted at first; CARD_1235 stays unknown to the board, which is why
        // it is denied later.
        board.grant(CARD_1234);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("freedom_standalone", true).putString("freedom_ip", "127.0.0.1")
                .putString("freedom_port", String.valueOf(board.getPort())).putString("freedom_key", KEY).commit();
        // Clearing the global mode keeps a mode left by another test from steering this screen.
        XPressEntry.g_Mode = null;
        // Loads the app's own format file from the raw resources; the PIN test adds one more
        // format on top of these.
        new WiegandFormat().ReadWiegandFormats(Conversion.readRawTextFile(RuntimeEnvironment.getApplication(), R.raw.wf_ini));
    }

    @After
    public void tearDown() {
        board.stop();
        // The formats and mode are static, so they are cleared here or the next test would inherit
        // them.
        XPressEntry.g_aWF = null;
        XPressEntry.g_Mode = null;
    }

    /**
     * The first event uses the (time, characters, deviceId, flags) constructor, which carries the
     * whole badge string in a single event. The Enter key-up then submits it, and idling runs
     * whatever work the submit posted.
     */
    static void present(Activity activity, String badge) {
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), badge, 0, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Throws if the view is missing or is not a TextView; checks for absence call findViewById
     * directly instead, as in the standalone test.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void standaloneScreenAsksTheBoardAndShowsItsAnswer() {
        FreedomActivity activity = Robolectric.buildActivity(FreedomActivity.class).setup().get();
        // Two seconds of looper time let the first board check answer, so the connection label
        // shows the board's address and port.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(activity, R.id.tv_freedom_connection).startsWith("Freedom Board Found"));
        assertTrue(text(activity, R.id.tv_freedom_connection).endsWith("127.0.0.1:" + board.getPort()));

        present(activity, CARD_1234);
        assertEquals(activity.getString(R.string.access_granted), text(activity, R.id.access_granted_status));
        assertTrue(board.isRelayOn());
        // The board keeps the fields of the last request it accepted, so the test can check the
        // direction and the raw Wiegand value the screen sent.
        Map<String, String> sent = board.getLastRequest();
        assertEquals("entry", sent.get("direction"));
        assertEquals(CARD_1234, sent.get("wiegand"));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);   // the result's time is up: back to the badge prompt
        assertNull(activity.findViewById(R.id.access_granted_status));
        assertEquals(activity.getString(R.string.msg_present_badge), text(activity, R.id.tv_present_badge));

        // One click switches the screen to exit, and the title follows; the later request then
        // carries direction=exit.
        activity.findViewById(R.id.imageButton).performClick();     // the banner toggles entry and exit
        assertEquals("Freedom Exit", activity.getTitle().toString());
        present(activity, "");                  // an empty submit leaves the next scan free
        present(activity, "0x1E12345678");      // a card no format reads is still sent; the board does not know it
        assertEquals("ACCESS DENIED", text(activity, R.id.access_granted_status));
        present(activity, CARD_1235);
        assertEquals("exit", board.getLastRequest().get("direction"));
        assertEquals("ACCESS DENIED", text(activity, R.id.access_granted_status));
        assertFalse(board.isRelayOn());
    }

    @Test
    public void aBoardCheckAnsweredAfterThePauseSchedulesNoMoreChecks() {
        ActivityController<FreedomActivity> screen = Robolectric.buildActivity(FreedomActivity.class).setup();
        // The framework fragment manager finds the fragment under the tag "FreedomFragment"; a
        // different tag would return null and the test would fail with an exception.
        FreedomFragment fragment = (FreedomFragment) screen.get().getFragmentManager().findFragmentByTag("FreedomFragment");
        // Starting a check by hand means an answer is pending when the pause happens.
        fragment.refreshFreedomBoardStatus();
        screen.pause();
        ShadowLooper.idleMainLooper();     // the board's answer arrives
        assertFalse(fragment.checkServerHandler.hasCallbacks(fragment.rCheckServer));
        screen.resume();
        assertTrue(fragment.checkServerHandler.hasCallbacks(fragment.rCheckServer));
    }

    @Test
    public void pinOnTheCardIsAskedAndAFailureIsNotKeptForTheNextScan() {
        // Registers a 27-bit format with a BiometricFailure field, so this card is read with that
        // layout in addition to the formats loaded in setUp.
        new WiegandFormat().ReadWiegandFormats("[PinWiegand27]\nEnabled = True\nReverse_Byte_Order = True\nNumber_Bits = 27\n"
                + "Field_0 = Parity Odd, 0, 1, LEFT_TO_RIGHT\nField_1 = Employee No, 1, 16, LEFT_TO_RIGHT\n"
                + "Field_2 = Facility Code, 17, 8, LEFT_TO_RIGHT\nField_3 = Parity Even, 25, 1, LEFT_TO_RIGHT\n"
                + "Field_4 = BiometricFailure, 26, 1, LEFT_TO_RIGHT\n");
        // The board grants the bare card value; the PIN travels only in the text after the comma.
        board.grant("0x1B020209A4");
        FreedomActivity activity = Robolectric.buildActivity(FreedomActivity.class).setup().get();

        present(activity, "0x1B020209A4,0431323334");     // PIN 1234 on the card
        // The PIN prompt is the newest dialog. editText() searches its decor view because the
        // input field has no id that the test uses.
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        // A PIN that does not match the card's PIN should end in a denial.
        editText(pin.getWindow().getDecorView()).setText("9999");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ACCESS DENIED", text(activity, R.id.access_granted_status));

        // Scanning the same card without a PIN is granted, which shows the failed PIN attempt was
        // not carried over to the next scan.
        present(activity, "0x1B020209A4");
        assertEquals(activity.getString(R.string.access_granted), text(activity, R.id.access_granted_status));
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null. A view
     * that is neither an EditText nor a ViewGroup fails the loop condition at once and returns
     * null.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void boardRepliesDecideTheResult() {
        // With the wrong key the board rejects the request before recording it, so
        // getLastRequest() stays null and the relay stays off.
        prefs.edit().putString("freedom_key", "not-the-door-key").commit();
        FreedomActivity activity = Robolectric.buildActivity(FreedomActivity.class).setup().get();
        present(activity, CARD_1234);
        assertEquals("ACCESS DENIED", text(activity, R.id.access_granted_status));   // error=auth
        assertNull(board.getLastRequest());
        assertFalse(board.isRelayOn());

        // The correct key is restored and relay sensing is turned off; the screen is built again
        // so it starts with these edited preferences.
        prefs.edit().putString("freedom_key", KEY).putBoolean("freedom_relay_sense", false).commit();
        activity = Robolectric.buildActivity(FreedomActivity.class).setup().get();
        present(activity, CARD_1234);
        assertEquals(activity.getString(R.string.access_granted), text(activity, R.id.access_granted_status));  // result=2

        // With the board gone, the same badge cannot reach it and the screen shows a connection
        // error instead of a denial.
        board.stop();
        present(activity, CARD_1234);
        assertEquals("CONNECTION ERROR", text(activity, R.id.access_granted_status));
    }

    /**
     * kv holds column names and values in alternating order, and each value is stored as its
     * String.valueOf text; an odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    static void row(CoreDatabase db, String table, Object... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        db.insert(table, null, values);
    }

    @Test
    public void serverManagedFreedomFromTheSwitchModeDialog() {
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        // User 1 holds badge number 1234, the number in CARD_1234; no badge matches CARD_1235,
        // which leads to "User Not Found".
        row(db, "users", "id", 1, "first_name", "Ada", "last_name", "Lovelace", "picture", "");
        row(db, "badges", "id", 1, "user_id", 1, "badge_no", "1234");
        // Turning standalone off sends decisions to the local tables, and first_time false keeps
        // the Entry screen from running first-time setup.
        prefs.edit().putBoolean("freedom_standalone", false).putBoolean("freedom_access", true).putBoolean("first_time", false).commit();
        // The Entry screen is built in entry mode so that its drawer offers the switch-mode item.
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        EntryExitVerifyActivity entry = Robolectric.buildActivity(EntryExitVerifyActivity.class).setup().get();
        NavigationView nav = entry.findViewById(R.id.nav_view);
        entry.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_switchmode));
        // Idling lets the switch-mode dialog appear before its Freedom entry is clicked.
        ShadowLooper.idleMainLooper();
        entry.findViewById(R.id.tvFreedomMode).performClick();
        Intent next = Shadows.shadowOf(entry).getNextStartedActivity();
        assertEquals(FreedomActivity.class.getName(), next.getComponent().getClassName());

        // The screen is built from the intent the Entry screen started, so it receives whatever
        // extras that intent carries.
        FreedomActivity activity = Robolectric.buildActivity(FreedomActivity.class, next).setup().get();
        present(activity, CARD_1234);
        assertEquals(activity.getString(R.string.access_granted), text(activity, R.id.access_granted_status));
        assertTrue(text(activity, R.id.access_granted_person_info).contains("Lovelace"));

        present(activity, CARD_1235);
        assertEquals("User Not Found", text(activity, R.id.access_granted_status));
    }
}
