/*
 * Robolectric tests of fingerprint capture on the XPID100-F1 model. They cover enrolling two
 * fingers, checking a finger after a badge on the Entry screen (against the stored template,
 * against a template carried on the card, and on timeout), matching against the card on the
 * Freedom screen with a FreedomBoard, and the reader coming up on USB attach and permission.
 * Images come from finger(seed) placed on FingerprintSensor. Capture runs off the main thread, so
 * await polls, sleeping and draining the main looper, until a condition holds. start keeps the
 * ActivityController so tearDown can pause, stop and destroy the screen.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.common.FingerprintStatusFragment;
import com.melbevio.xpressentry.activity.common.UserResultFragment;
import com.melbevio.standin.freedom.FreedomBoard;
import com.melbevio.xpressentry.activity.enroll.EnrollActivity;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.biometrics.fingerprint.global.FingerprintBundle;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Image;
import com.melbevio.xpressentry.biometrics.fingerprint.global.ReaderType;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.WiegandFormat;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.decode.Conversion;
import com.melbevio.xpressentry.decode.HexBinaryConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.FingerprintSensor;

/**
 * The fingerprint jobs on an XPID100-F1 (U.are.U reader). A package list of its own gives this class its own
 * sandbox, so AndroidDeviceType, loaded there first, reads the model set in setUp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.xpid100f1")
public class FingerprintReaderTest {

    private CoreDatabase db;
    private ActivityController<?> controller;

    @Before
    public void setUp() {
        // The model must be set before AndroidDeviceType is first read, and the assertion confirms
        // the model was picked up.
        ShadowBuild.setModel("XPID100-F1");
        assertEquals(AndroidDeviceType.XPID_100_F1, AndroidDeviceType.DEVICE_TYPE);
        TestSupport.grantStartPermissions();
        // the reader, made once per process, goes with the app TestSupport lets go
        ReflectionHelpers.setField(ReaderType.U_ARE_U, "reader", null);
        // Gives every media source empty media info, so sounds the screens play do not fail under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("verification_methods", "fingerprints").putInt("fingerprint_timeout", 3000).commit();
        db = DatabaseSingleton.get().getCoreDB();
    }

    /** Closes the screen (its receivers go, the reader powers off) and clears what a test left behind. */
    @After
    public void tearDown() {
        // controller is null when a test never started a screen, and after the USB test has
        // already run tearDown itself.
        if (controller != null) controller.pause().stop().destroy();
        XPressEntry.g_aWF = null;
        XPressEntry.g_Mode = null;
        // Removes any finger still on the sensor so the next test starts with none.
        FingerprintSensor.lift();
    }

    /** Puts the U.are.U reader on the USB bus, with or without the app's permission. */
    static UsbDevice attach(boolean permitted) {
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x147e, 0x2016, 0, 0, 0, "DigitalPersona",
                "U.are.U 4500", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The permitted flag decides whether the shadow UsbManager reports that the app has
        // permission for this device.
        shadowOf(usb).addOrUpdateUsbDevice(reader, permitted);
        return reader;
    }

    private <T extends Activity> T start(Class<T> screen) {
        // setup takes the screen through create, start and resume; the controller is kept for
        // tearDown.
        ActivityController<T> started = Robolectric.buildActivity(screen).setup();
        controller = started;
        return started.get();
    }

    static byte[] finger(int seed) {
        byte[] raw = new byte[64 * 64];
        // Uses the same formula as the match test: 4096 bytes, where each pixel is its column
        // times the seed plus its row times 7, wrapped into a byte.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) ((i % 64) * seed + (i / 64) * 7);
        return raw;
    }

    /** The template the app stores for finger(seed): its extractor's, in Base64. */
    static String template(int seed) throws Throwable {
        FingerprintBundle fp = FingerprintBundle.U_ARE_U;
        byte[] fmd = fp.getExtractorType().getExtractor().extract(fp.getAlgorithm(), new Image(64, 64, 500, finger(seed)));
        // NO_WRAP leaves out line breaks, so the string can be compared directly with the template
        // column and with the CREATE_USER message.
        return Base64.encodeToString(fmd, Base64.NO_WRAP);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, which is about 10 seconds. Each round drains the
        // main looper so work posted from capture threads runs; the final assertion fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private String one(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            // Returns the first column of the first row, or null when the query matches no row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void enrollsTwoFingers() throws Throwable {
        ContentValues group = new ContentValues();
        group.put("id", "3");
        group.put("name", "Staff");
        // The access group spinner's position 1 later picks this group.
        db.insert("groups", null, group);
        attach(true);
        EnrollActivity activity = start(EnrollActivity.class);
        ImageView image1 = activity.findViewById(R.id.img_fingurprint_1);
        ImageView image2 = activity.findViewById(R.id.img_fingurprint_2);

        // The finger is placed before the scan is clicked, so the capture finds it straight away;
        // the filled image shows that the scan finished.
        FingerprintSensor.place(64, 64, finger(3));
        activity.findViewById(R.id.btnScanFingerprint1).performClick();
        await(() -> image1.getDrawable() != null);
        FingerprintSensor.place(64, 64, finger(5));
        activity.findViewById(R.id.btnScanFingerprint2).performClick();
        await(() -> image2.getDrawable() != null);

        ((EditText) activity.findViewById(R.id.etFirstName)).setText("Ada");
        ((EditText) activity.findViewById(R.id.etLastName)).setText("Lovelace");
        ((EditText) activity.findViewById(R.id.etBadge)).setText("4711");
        ((Spinner) activity.findViewById(R.id.spAccessGroup)).setSelection(1);
        activity.findViewById(R.id.btnEnrollUser).performClick();
        // Enrolment writes asynchronously, so the test waits for the queued CREATE_USER row before
        // reading the tables.
        await(() -> one("SELECT message_content FROM activity_queue WHERE request = 'CREATE_USER' AND badge_no = '4711'") != null);

        String userId = one("SELECT user_id FROM badges WHERE badge_no = '4711'");
        // With exactly two rows, ascending and descending id order give the first and the second
        // finger.
        String fp1 = one("SELECT template FROM fingerprints WHERE user_id = ? AND template_type = '1' ORDER BY id", userId);
        String fp2 = one("SELECT template FROM fingerprints WHERE user_id = ? AND template_type = '1' ORDER BY id DESC", userId);
        assertEquals(template(3), fp1);
        assertEquals(template(5), fp2);
        // The queued message carries both templates with template_type 7, while the fingerprints
        // table stores type 1.
        assertTrue(one("SELECT message_content FROM activity_queue WHERE request = 'CREATE_USER' AND badge_no = '4711'")
                .contains("&fp1_template=" + fp1 + "&fp2_template=" + fp2 + "&template_type=7&"));
    }

    @Test
    public void verifiesTheFingerAfterTheBadge() throws Throwable {
        ContentValues user = new ContentValues();
        user.put("id", 90);
        user.put("first_name", "Alan");
        user.put("last_name", "Turing");
        user.put("picture", "");
        db.insert("users", null, user);
        ContentValues badge = new ContentValues();
        badge.put("user_id", 90);
        badge.put("badge_no", "9090");
        db.insert("badges", null, badge);
        badge.put("badge_no", "1234");   // the 26-bit card 0x1A020209A4
        // The same ContentValues is reused with only badge_no changed, so both badges belong to
        // user 90.
        db.insert("badges", null, badge);
        ContentValues print = new ContentValues();
        print.put("user_id", 90);
        print.put("template", template(3));
        print.put("template_type", "1");
        db.insert("fingerprints", null, print);
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        attach(true);
        EntryExitVerifyActivity activity = start(EntryExitVerifyActivity.class);
        // Counts timer ticks, so scan knows the capture's countdown has started before it places a
        // finger.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ticks.incrementAndGet();
            }
        }, new IntentFilter(XPressEntry.ACTION_FINGERPRINT_TIMER_TICK));

        // Finger 3 matches the stored template(3): the result is granted and ALLOW is queued.
        assertEquals(activity.getString(R.string.granted), scan(activity, "9090", 3)[0]);
        assertEquals("ALLOW", lastRequest());
        // Finger 11 matches no stored template, so the screen shows the denial and the queue
        // records the match failure.
        String[] denied = scan(activity, "9090", 11);
        assertEquals(activity.getString(R.string.access_Denied), denied[0]);
        assertEquals("Fp Match Failure", denied[1]);
        assertEquals("FP Match Failure", lastRequest());

        // the template carried on the card (finger 5) stands in for the stored ones
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("validate_biometric_from_card", true).commit();
        // The card number has to be decoded through the raw Wiegand formats before the template
        // appended to it can be used.
        new WiegandFormat().ReadWiegandFormats(Conversion.readRawTextFile(activity, R.raw.wf_ini));
        // The card string is the card number, a comma, then the seed-5 template bytes in hex.
        String card = "0x1A020209A4," + HexBinaryConverter.bytesToHex(Base64.decode(template(5), Base64.DEFAULT));
        assertEquals(activity.getString(R.string.granted), scan(activity, card, 5)[0]);
        // Finger 5 is granted although only template 3 is stored, and finger 3 is refused, so the
        // card's template replaces the stored one.
        assertEquals(activity.getString(R.string.access_Denied), scan(activity, card, 3)[0]);

        // no finger within the timeout
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("fingerprint_timeout", 300).commit();
        // Seed 0 places no finger, so the capture runs out after 300 ms and the queued reason is
        // the timeout text.
        assertEquals(activity.getString(R.string.access_Denied), scan(activity, "9090", 0)[0]);
        assertEquals(activity.getString(R.string.capture_timed_out), lastRequest());
    }

    /** FINGERPRINT_TIMER_TICK broadcasts since the last scan began. */
    private final AtomicInteger ticks = new AtomicInteger();

    private String lastRequest() {
        // Takes the newest ACCESS row for badge 9090 and keeps its message up to &raw_badge_data.
        String message = one("SELECT message_content FROM activity_queue WHERE request = 'ACCESS' AND badge_no = '9090' ORDER BY id DESC");
        return message.substring(0, message.indexOf("&raw_badge_data="));
    }

    /** The badge, then finger(seed) (0: none) once the status screen asks for it; the result screen's two lines. */
    private String[] scan(EntryExitVerifyActivity activity, String badge, int seed) throws Throwable {
        // The result fragment from an earlier scan can still be visible, so it is remembered and
        // the wait below requires a different one.
        Fragment before = shown(activity, UserResultFragment.TAG);
        Bundle scan = new Bundle();
        scan.putString("badge_no", badge);
        ticks.set(0);
        activity.submitBadge(scan);
        // With seed 0 no finger is placed, and only the result, which comes after the timeout, is
        // awaited.
        if (seed > 0) {
            await(() -> shown(activity, FingerprintStatusFragment.TAG) != null);
            TextView status = shown(activity, FingerprintStatusFragment.TAG).getView().findViewById(R.id.access_granted_status);
            assertEquals(activity.getString(R.string.msg_present_fp), status.getText().toString());
            // the prompt shows on the validation colours (green unless set otherwise)
            View colours = shown(activity, FingerprintStatusFragment.TAG).getView().findViewById(R.id.access_granted_layout);
            // 0xff008000 is opaque green, the colour expected when none is configured.
            assertEquals(0xff008000, ((ColorDrawable) colours.getBackground()).getColor());
            // the capture's cancel timer, started on the reader thread, counts down on the main looper
            await(() -> ticks.get() > 0);
            // Placed only once the timer ticks, so the capture is already waiting for a finger.
            FingerprintSensor.place(64, 64, finger(seed));
        }
        await(() -> shown(activity, UserResultFragment.TAG) != null && shown(activity, UserResultFragment.TAG) != before);
        Fragment result = shown(activity, UserResultFragment.TAG);
        return new String[] {((TextView) result.getView().findViewById(R.id.tvAccessStatus)).getText().toString(),
                ((TextView) result.getView().findViewById(R.id.tvAccessReason)).getText().toString()};
    }

    private static Fragment shown(EntryExitVerifyActivity activity, String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment that exists but is hidden counts as not shown.
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    @Test
    public void freedomMatchesTheFingerAgainstTheCard() throws Throwable {
        FreedomBoard board = FreedomBoard.start("k3y-0f-the-d00r!");
        try {
            // The board grants only this exact card number.
            board.grant("0x1B020209A4");
            // The stored address, port and key point the Freedom screen at this board.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("freedom_standalone", true).putString("freedom_ip", "127.0.0.1")
                    .putString("freedom_port", String.valueOf(board.getPort())).putString("freedom_key", "k3y-0f-the-d00r!").commit();
            // The format is given inline: 27 bits with bytes reversed, and a one-bit
            // BiometricFailure field at offset 26.
            new WiegandFormat().ReadWiegandFormats("[Wiegand27]\nEnabled = True\nReverse_Byte_Order = True\nNumber_Bits = 27\n"
                    + "Field_0 = Parity Odd, 0, 1, LEFT_TO_RIGHT\nField_1 = Employee No, 1, 16, LEFT_TO_RIGHT\n"
                    + "Field_2 = Facility Code, 17, 8, LEFT_TO_RIGHT\nField_3 = Parity Even, 25, 1, LEFT_TO_RIGHT\n"
                    + "Field_4 = BiometricFailure, 26, 1, LEFT_TO_RIGHT\n");
            attach(true);
            FreedomActivity activity = start(FreedomActivity.class);
            String card = "0x1B020209A4," + HexBinaryConverter.bytesToHex(Base64.decode(template(5), Base64.DEFAULT));
            // Finger 5 matches the card's template, so the card number reaches the board unchanged
            // and is granted.
            assertEquals(activity.getString(R.string.access_granted), present(activity, board, card, 5));
            assertEquals("0x1B020209A4", board.getLastRequest().get("wiegand"));
            // another finger: the card goes to the board with its BiometricFailure bit set
            assertEquals("ACCESS DENIED", present(activity, board, card, 3));
            // The number sent differs from the one the board granted, so the answer is ACCESS
            // DENIED.
            assertEquals("0x1B060209A4", board.getLastRequest().get("wiegand"));
        } finally {
            board.stop();
        }
    }

    /** The card at the Freedom screen, then finger(seed); the status once the board has answered. */
    private static String present(FreedomActivity activity, FreedomBoard board, String card, int seed) throws InterruptedException {
        // Compared by identity, so any new map from the board means a new request has arrived.
        Map<String, String> before = board.getLastRequest();
        // The finger is on the sensor before the card arrives, so the capture after the card finds
        // it at once.
        FingerprintSensor.place(64, 64, finger(seed));
        // This KeyEvent constructor makes a single multiple-character event carrying the whole
        // card string; the Enter key-up that follows ends the input.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), card, 0, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        await(() -> board.getLastRequest() != before);
        // the scan ends when the app has the board's answer; until then it refuses the next card
        await(() -> !(Boolean) ReflectionHelpers.getField(activity, "bInMiddleOfLiveScan"));
        // Runs the posted status update before the text is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) activity.findViewById(R.id.access_granted_status)).getText().toString();
    }

    @Test
    public void readerComesUpOnUsbAttachAndPermission() throws Throwable {
        EnrollActivity activity = start(EnrollActivity.class);
        Button scan1 = activity.findViewById(R.id.btnScanFingerprint1);
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // a reader plugged in before any scan was asked for starts nothing
        UsbDevice reader = attach(false);
        // The unchanged button label shows the attach was ignored while no scan had been
        // requested.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.label_btnScanFingerprint1), scan1.getText().toString());
        // Removed so the later attach is seen as a new device.
        shadowOf(usb).removeUsbDevice(reader);

        // Scan 1 powers the reader; it comes up on the bus, the app asks for and gets the permission
        scan1.performClick();
        // The reader is attached only after this pause, so it appears after Scan 1 has powered it.
        Thread.sleep(3500);
        // Attached without permission, so the app has to ask; the grant follows through the shadow
        // and the app's own permission broadcast.
        reader = attach(false);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        Thread.sleep(500);
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
        activity.sendBroadcast(new Intent("com.melbevio.xpressentry.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, reader)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        FingerprintSensor.place(64, 64, finger(3));
        await(() -> ((ImageView) activity.findViewById(R.id.img_fingurprint_1)).getDrawable() != null);
        // The reader was brought up by that flow and is now initialised.
        assertTrue(AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().isInitialized());

        // on dock power the U.are.U reader is not used
        activity.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btnScanFingerprint2).performClick();
        String unplug = activity.getString(R.string.unplug_from_dock_to_scan_fingerprints);
        // Scan 2 on dock power ends in a dialog asking to unplug from the dock, which may appear
        // after a delay.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && unplug.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // tearDown runs here so the power-off can be checked; nulling the controller stops the
        // @After run from destroying the screen a second time.
        tearDown();
        controller = null;
        // Destroying the screen powers the reader off.
        assertFalse(AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().isInitialized());
    }
}
