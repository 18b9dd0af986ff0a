package com.melbevio.xpressentry.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.melbevio.xpressentry.db.DatabaseSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Driver's licence wedge text (AAMVA barcode text starting with @) parsed into the fields that
 * EntryExitVerifyActivity puts in the bundle for validation and the visitor form.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverLicenseParserTest {

    private static final String PDF417 = "@\n\u001e\rANSI 636014080102DL00410288ZC03290024DLDCAC\n"
            + "DCBNONE\nDCSDOE\nDACJANE\nDBA07152030\nDAJCA\nDAQD1234567\n";

    @Test
    public void aamvaTextFillsTheFieldsAndFindsTheBadge() throws Exception {
        DatabaseSingleton.get().getCoreDB().insert("badges", null, badge("CAD1234567"));
        DriverLicenseParser parser = new DriverLicenseParser(RuntimeEnvironment.getApplication(), "");

        assertTrue(parser.checkValidLicenseNumber(PDF417));

        assertEquals("JANE", parser.getFirstName());
        assertEquals("DOE", parser.getsLastName());
        assertEquals("D1234567", parser.getsLicenseNumber());
        assertEquals("CA", parser.getsIssuedBy());
        assertEquals("07/15/2030", parser.getExpirationDate());
        assertTrue(parser.isValidLicense());
        assertTrue(parser.isLicenseUserInDB());
    }


    @Test
    public void idScanEngineWithALicenceItRefusesParsesNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("enable_idscan_dotnet", true).commit();
        String licence = Base64.encodeToString("{\"Data\":\"not a licence\"}".getBytes("UTF-8"), Base64.NO_WRAP);
        DriverLicenseParser parser = new DriverLicenseParser(app, licence);

        assertTrue(parser.getIDScanState());
        assertFalse(parser.checkValidLicenseNumber(PDF417));
        assertEquals("", parser.getsLicenseNumber());
    }

    private static android.content.ContentValues badge(String number) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("badge_no", number);
        return values;
    }
}
