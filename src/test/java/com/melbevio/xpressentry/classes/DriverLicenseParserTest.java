package com.melbevio.xpressentry.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence parser with the IDScan engine chosen: the engine stand-in refuses the licence, so
 * nothing is parsed (the wedge runs through the simple parser are in LicenceWedgeTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DriverLicenseParserTest {

    private static final String PDF417 = "@\n\u001e\rANSI 636014080102DL00410288ZC03290024DLDCAC\n"
            + "DCBNONE\nDCSDOE\nDACJANE\nDBA07152030\nDAJCA\nDAQD1234567\n";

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
}
