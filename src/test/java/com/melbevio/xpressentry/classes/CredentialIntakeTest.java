/*
 * Checks, under Robolectric, the badge value that reaches a mode screen from several input paths.
 * Subclasses of the mode screens replace their submit methods with an append to the static
 * submitted list, and setUp clears that list before each test, so every assertion sees only that
 * test's inputs in arrival order. ShadowPivCard replaces IsoDep so that a tag built by tag()
 * answers like a PIV card. The first test feeds one entry screen from the keyboard, a scan result,
 * NFC intents and KeyLink broadcasts. The second sends one KeyLink read to the screen of each
 * mode, and the third follows the panic button through its confirm dialog, the queued alert and
 * the send limit.
 */
package com.melbevio.xpressentry.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.checkout.EntryExitItemActivity;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.activity.settings.SettingsActivity;
import com.melbevio.xpressentry.activity.vehicledriverentry.VehicleEntryActivity;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.decode.Conversion;
import com.melbevio.xpressentry.util.AlertDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every way a credential comes in, from its start to the submitBadge of the screen of the mode:
 * keyboard wedge, zxing scan, NFC (UID and PIV CHUID), and the KeyLink app's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CredentialIntakeTest.ShadowPivCard.class)
public class CredentialIntakeTest {
    /**
     * Static because Robolectric, not the test, creates the screen subclasses, so they have no
     * other link back to the test; it outlives each test until setUp clears it.
     */
    static final List<String> submitted = new ArrayList<>();
    static final String FASCN = "D0439458210C2C19A0846D83685A1082108CE73984108CA3FC";

    /** A PIV card: SELECT answers 90 00, GET DATA the CHUID (tag 53) holding the FASC-N (tag 30). */
    @Implements(IsoDep.class)
    public static class ShadowPivCard extends ShadowIsoDep {
        @Override
        @Implementation
        protected byte[] transceive(byte[] apdu) {
            // apdu[1] is the instruction byte, so a SELECT (0xA4) gets the bare success status and
            // any other command gets the CHUID. The length bytes fit the FASC-N: 0x19 is 25 bytes,
            // the 50 hex digits of FASCN, and 0x1B is 27 bytes, the tag 30 byte, its length byte
            // and those 25.
            return Conversion.hexStringToByteArray(apdu[1] == (byte) 0xA4 ? "9000" : "531B3019" + FASCN + "9000");
        }
    }

    /**
     * Each screen subclass below swaps the screen's submit method for a record of the badge only;
     * any flag arguments are ignored, and Bundle-based screens are read under "badge_no".
     */
    public static class Entry extends EntryExitVerifyActivity {
        @Override public void submitBadge(Bundle b) { submitted.add(b.getString("badge_no")); }
    }
    public static class Freedom extends FreedomActivity {
        @Override public void submitBadge(String b) { submitted.add(b); }
    }
    public static class MultiUser extends MultiUserEntryActivity {
        @Override public void submitBadge(boolean current, String b) { submitted.add(b); }
        /**
         * Records a fixed marker instead of a badge, so the test can tell this path apart from a
         * submit.
         */
        @Override public void submitExternalReaderButtonClick() { submitted.add("external submit"); }
    }
    public static class Muster extends MusterActivity {
        @Override public void submitBadge(Bundle b) { submitted.add(b.getString("badge_no")); }
    }
    public static class Item extends EntryExitItemActivity {
        @Override public void submitBadge(boolean search, String b) { submitted.add(b); }
    }
    public static class Vehicle extends VehicleEntryActivity {
        @Override public void submitBadge(boolean search, String b) { submitted.add(b); }
    }
    public static class Event extends EventActivity {
        @Override public void submitBadge(Bundle b) { submitted.add(b.getString("badge_no")); }
    }
    public static class Login extends LoginActivity {
        @Override public void submitBadge(String b) { submitted.add(b); }
    }
    public static class Setup extends StartupActivity {
        @Override public void submitBadge(Bundle b) { submitted.add(b.getString("badge_no")); }
    }
    /**
     * Overrides nothing, so a badge read on this screen shows up only through the LOCAL receiver.
     */
    public static class Settings extends SettingsActivity {
    }
    /** Enrollment and the settings screen take the badge as local broadcasts. */
    static final BroadcastReceiver LOCAL = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two local actions carry the value under different extras, so "badge_no" is used
            // when present and "data" otherwise.
            submitted.add(intent.hasExtra("badge_no") ? intent.getStringExtra("badge_no") : intent.getStringExtra("data"));
        }
    };

    @Before
    public void setUp() {
        // Without this, the badges from an earlier test would stay at the head of the list and
        // break the exact-list assertions.
        submitted.clear();
        TestSupport.grantStartPermissions();
    }

    private static Tag tag(String uid, int... techs) {
        Bundle[] extras = new Bundle[techs.length];
        // Every tech gets the same empty Bundle instance, one slot per entry in techs, which is
        // all the mock tag needs.
        Arrays.fill(extras, new Bundle());
        // createMockTag is not public API, so it is reached by reflection; the UID comes from the
        // hex string, and the final 0L is the service handle.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, Conversion.hexStringToByteArray(uid)),
                ClassParameter.from(int[].class, techs), ClassParameter.from(Bundle[].class, extras),
                ClassParameter.from(long.class, 0L));
    }

    @Test
    public void entryScreen_eachInputReachesSubmitBadge() {
        // The screens read the mode from this global, so it must be set before the activity is
        // built.
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mode", "1").putBoolean("use_barcode", true).putString("barcode_prefix", "B-")
                .putString("fascn_format", "%AGENCY_CODE%%SYSTEM_CODE%%CREDENTIAL_NUMBER%")
                .putBoolean("uhf_epc_parse", true).commit();
        // setup() runs create, start and resume, so the screen's receivers and views exist before
        // any input is sent.
        ActivityController<Entry> controller = Robolectric.buildActivity(Entry.class).setup();
        Entry screen = controller.get();
        ShadowLooper.idleMainLooper();

        // keyboard wedge: the reader types the number and Enter
        for (char c : "12345".toCharArray()) {
            // The digit key codes run in order, so '3' gives KEYCODE_0 + 3, which is KEYCODE_3.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + c - '0'));
        }
        // Enter ends the typed number, which is why "12345" is the first entry expected.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        // zxing: the scan button starts the capture screen, whose result comes back
        screen.findViewById(R.id.btnScan).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // The result goes back through onActivityResult; "QR-77" arrives as "B-QR-77" because
        // use_barcode is on with the "B-" prefix.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK,
                new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, "QR-77"));

        // NFC: a tag with only a UID (NfcA = 1), then a PIV card (IsoDep = 3) with a CHUID
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // newIntent delivers the NFC intent as onNewIntent would for a screen already running; a
        // UID-only tag yields its UID "04A1B2C3".
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag("04A1B2C3", 1)));
        ShadowLooper.idleMainLooper();
        // Written between the two tags, so only the second one is read with this value.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("smartcard_type", "4").commit();
        // The PIV read yields "00320001092446", built by fascn_format from the agency code, system
        // code and credential number.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag("08123456", 3, 1)));
        ShadowLooper.idleMainLooper();

        // KeyLink: the other app's broadcasts
        screen.sendBroadcast(new Intent("com.melbevio.keylink.action.c5000iclass").putExtra("output", "0x1A02026073"));
        screen.sendBroadcast(new Intent("com.melbevio.keylink.action.keylink_scan_data")
                .putExtra("output", "ABC123").putExtra("datatype", "BARCODE"));
        screen.sendBroadcast(new Intent("com.melbevio.keylink.action.keylink_scan_data").putExtra("output", "E2801160")
                .putExtra("datatype", "UHF").putExtra("epc", "1A0202607300000000000000").putExtra("tid", "E2801160"));
        screen.sendBroadcast(new Intent("com.melbevio.keylink.action.LP_MAGSTRIPE_DATA").putExtra("data", ";0012345?"));
        screen.sendBroadcast(new Intent("com.melbevio.keylink.action.uhfr2000_success").putExtra("data", "3000AB"));
        // The expected list has no entry for this broadcast, since Entry does not record external
        // submits.
        screen.sendBroadcast(new Intent("com.melbevio.keylink.action.keylink_external_submit"));
        ShadowLooper.idleMainLooper();

        // Nine values in arrival order. The UHF read gives the same "0x1A02026073" as the iCLASS
        // read because uhf_epc_parse is on, and the barcode read gets the "B-" prefix.
        assertEquals(Arrays.asList("12345", "B-QR-77", "04A1B2C3", "00320001092446", "0x1A02026073",
                "B-ABC123", "0x1A02026073", ";0012345?", "3000AB"), submitted);
    }

    @Test
    public void keyLink_routesTheScanToTheScreenOfTheMode() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("muster_to_zone_id", 3).commit();
        IntentFilter local = new IntentFilter("com.melbevio.xpressentry.action.ADD_ENROLL_BADGE");
        local.addAction("com.melbevio.xpressentry.action.READER_SETTINGS_INFO");
        // The receiver is a static shared by every test, so unregistering first keeps it from
        // being registered twice.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(LOCAL);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(LOCAL, local);
        // Enrollment and the Settings row submit nothing themselves, so their single expected
        // value must arrive through LOCAL.
        Object[][] routes = {
                {Mode.MODE_ENTRY, Entry.class}, {Mode.MODE_EXIT, Entry.class}, {Mode.MODE_VERIFICATION, Entry.class},
                {Mode.MODE_AUTO_ENTRY_EXIT, Entry.class}, {Mode.MODE_FREEDOM_ENTRY, Freedom.class},
                {Mode.MODE_MULTI_USER_ENTRY, MultiUser.class}, {Mode.MODE_MUSTER, Muster.class},
                {Mode.MODE_ENTRY_ITEM, Item.class}, {Mode.MODE_VEHICLE_EXIT, Vehicle.class},
                {Mode.MODE_EVENTS, Event.class}, {Mode.MODE_LOGIN, Login.class},
                {Mode.MODE_READER_SETUP, Setup.class}, {Mode.MODE_ENROLLMENT, Entry.class},
                {Mode.MODE_ENTRY, Settings.class}};
        for (Object[] route : routes) {
            XPressEntry.g_Mode = (Mode) route[0];
            // get() without setup() leaves the lifecycle unrun; the receiver is built and called
            // directly, so it does not depend on registration.
            Activity screen = Robolectric.buildActivity(((Class<?>) route[1]).asSubclass(Activity.class)).get();
            new KeyLinkBroadcastReceiver(screen, XPressEntry.g_Mode).onReceive(screen,
                    new Intent("com.melbevio.keylink.action.c5000iclass").putExtra("output", "0x1A02026073"));
            // Lets the local broadcasts posted to the main looper reach LOCAL before the check.
            ShadowLooper.idleMainLooper();
            // The message names the mode and screen class, so a failure shows which route broke.
            assertEquals(route[0] + " -> " + route[1], Collections.singletonList("0x1A02026073"), submitted);
            submitted.clear();
        }
        // the external submit button of the reader works in multi-user mode only
        XPressEntry.g_Mode = Mode.MODE_MULTI_USER_EXIT;
        Activity screen = Robolectric.buildActivity(MultiUser.class).get();
        new KeyLinkBroadcastReceiver(screen, XPressEntry.g_Mode).onReceive(screen,
                new Intent("com.melbevio.keylink.action.keylink_external_submit"));
        // Only the marker is expected, so this broadcast must not also submit a badge.
        assertEquals(Collections.singletonList("external submit"), submitted);
    }

    @Test
    public void panicButton_confirmedAlertIsQueuedThenTheLimitHolds() {
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        // Confirmation before sending is on and at most one alert is allowed in the interval of 5,
        // so the second press must hit the limit.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_panic_alert", true).putString("panic_alert_settings", "{\"on_screen_button\":true,"
                        + "\"vibrate_on_trigger\":false,\"confirm_panic_alert_before_sending\":true,"
                        + "\"confirm_panic_alert_after_sending\":false,\"set_limit_for_sending_panic_alerts\":true,"
                        + "\"panic_trigger_interval\":5,\"max_number_of_panic_alerts_in_interval\":1}").commit();
        Entry screen = Robolectric.buildActivity(Entry.class).setup().get();
        ShadowLooper.idleMainLooper();

        screen.findViewById(R.id.fab_panic_alarm).performClick();
        // The confirm dialog is its own activity started from the application, so it is built from
        // the captured intent to press its buttons.
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, confirm).setup().get();
        assertEquals(screen.getString(R.string.panic_alert_confirm_msg),
                ((TextView) dialog.findViewById(R.id.tv_alert_message)).getText().toString());
        dialog.findViewById(R.id.btn_alert_yes).performClick();
        // The confirmed alert must leave exactly one PANIC_ALERT row queued; try-with-resources
        // closes the cursor.
        try (Cursor queued = DatabaseSingleton.get().getCoreDB()
                .GetDataRowsBySQL("SELECT door_id FROM activity_queue WHERE request = 'PANIC_ALERT'")) {
            assertEquals(1, queued.getCount());
        }

        screen.findViewById(R.id.fab_panic_alarm).performClick();
        Intent limit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // startsWith because the limit message carries more text after the base string.
        assertTrue(limit.getStringExtra("message").startsWith(screen.getString(R.string.panic_alert_sent_limit_msg)));
    }
}
