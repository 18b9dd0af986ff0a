/*
 * Seeds the site through GroupRows' static helpers and sets Entry mode before each test. wedge
 * builds a fresh EntryExitVerifyActivity and types text into it as a keyboard wedge would: one
 * KeyEvent carrying all the characters, then an Enter key-up. type sends further input to the same
 * activity, so a second licence can follow the first. Results are read back from activity_queue,
 * the form's fields, the latest toast, or the snackbar left by the MRZ scan screen's result.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import static com.melbevio.xpressentry.activity.multiuserentry.GroupRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.MRZCustomScanActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Documents on the Entry screen: a driver's licence read by a keyboard wedge goes to validation or
 * the visitor form; the MRZ button's scan screen ends with its engine's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentEntryTest {

    /**
     * Uses AAMVA element codes (DCS last name, DAC first name, DBA expiry, DAJ state, DAQ number);
     * each test adds a leading % or @.
     */
    private static final String LICENCE = "\n\u001e\rANSI 636014080102DL00410288ZC03290024DLDCAC\n"
            + "DCSDOE\nDACJANE\nDBA07152030\nDAJCA\nDAQD1234567\n";
    private EntryExitVerifyActivity activity;

    @Before
    public void setUp() {
        site();
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
    }

    private void wedge(String text) {
        activity = Robolectric.buildActivity(EntryExitVerifyActivity.class).setup().get();
        type(text);
    }

    private void type(String text) {
        // This KeyEvent constructor makes an ACTION_MULTIPLE event carrying the whole string; the
        // Enter key-up that follows ends the input.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, 0, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private String field(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aKnownLicenceIsValidatedAsItsHoldersBadge() {
        // The holder's badge CAD1234567 is the value the visitor-form test below expects from this
        // licence's state and number.
        user(2, "Jane", "Doe", "CAD1234567", "");
        wedge("%" + LICENCE);
        // Only the part before "&activity" is compared.
        assertEquals("ACCESS:2:ALLOW&raw_badge_data=CAD1234567", one("SELECT request || ':' || user_id || ':' || message_content FROM activity_queue").split("&activity")[0]);
    }

    @Test
    public void twoLicencesOnOneScreenAreEachValidatedAsTheirOwnHolder() {
        user(2, "Jane", "Doe", "CAD1234567", "");
        user(3, "John", "Roe", "CAD7654321", "");
        wedge("%" + LICENCE);
        // The second licence is typed into the same screen; the ACCESS rows, ordered by id, must
        // name each holder in scan order.
        type("%" + LICENCE.replace("DOE", "ROE").replace("JANE", "JOHN").replace("D1234567", "D7654321"));
        assertEquals("2,3", one("SELECT group_concat(user_id) FROM (SELECT user_id FROM activity_queue WHERE request = 'ACCESS' ORDER BY id)"));
    }

    @Test
    public void anUnknownLicenceFillsTheVisitorForm() {
        // With visitor name entry turned on, the unmatched licence fills the form.
        prefs().edit().putBoolean("visitor_name_entry", true).commit();
        wedge("@" + LICENCE);
        // The expiry 07152030 appears as 07/15/2030, and the badge field receives the same
        // CAD1234567 value used as a badge above.
        assertEquals("JANE DOE D1234567 07/15/2030 CAD1234567", field(R.id.etFirstName) + " " + field(R.id.etLastName) + " "
                + field(R.id.etLicenseNumber) + " " + field(R.id.etExpirationDate) + " " + field(R.id.etBadge));
    }

    @Test
    public void aMagstripeTrackWithoutAamvaCodesIsRefused() {
        // A magstripe track is refused when it carries no AAMVA element codes.
        wedge("%CAANYTOWN^DOE$JANE^123 MAIN ST^?");
        assertEquals(activity.getString(R.string.trying_to_parse_Driver_License_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShortMagstripeTrackIsRefused() {
        wedge("%1234?");
        assertEquals(activity.getString(R.string.trying_to_parse_Driver_License_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMrzButtonsScanEndsWithTheEnginesLicenceError() {
        // Reader 1 is given a licence value that the test expects the scan engine to reject.
        row("readers", "id", 1, "id_scan_mrz_license", "bm90IGEgbGljZW5jZQ==");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(EntryExitVerifyActivity.class).setup().get();
        activity.findViewById(R.id.btnMrzScan).performClick();
        ShadowActivity.IntentForResult mrz = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MRZCustomScanActivity.class.getName(), mrz.intent.getComponent().getClassName());

        MRZCustomScanActivity scan = Robolectric.buildActivity(MRZCustomScanActivity.class, mrz.intent).setup().get();
        // The scan screen's result code and intent are handed back by hand, because Robolectric
        // does not return results between activities.
        shadowOf(activity).receiveResult(mrz.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        idle();

        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        // The scan screen finishes with result code 6, and the snackbar ends with the engine's
        // message.
        assertEquals(6, shadowOf(scan).getResultCode());
        assertTrue(snackbar.getText().toString().endsWith("Invalid license key."));
    }
}
