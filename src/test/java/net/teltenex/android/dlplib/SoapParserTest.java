/*
 * Runs the SOAP driver-licence parser against a local service that is started before each test and
 * stopped after it, and against lambdas that return fixed SOAP answers. The tests check the
 * licence fields and dates read from a successful answer, the ParserException message for a key
 * the service did not issue, and a TransportException for a non-OK HTTP status. They also check
 * that the answer reader copes with whitespace between elements, with unknown elements, and with a
 * Success element nested inside another element.
 */
package net.teltenex.android.dlplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.melbevio.standin.dlp.LicenceParserService;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SOAP licence parser client against the stand-in service, and the rules of reading its answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoapParserTest {

    /**
     * Each field line starts with a three-letter code; the assertions below expect DAQ to give the
     * licence number D1234567, DCS and DAC the last and first names, and DBA 07152030 (month, day,
     * year) the expiry 2030-07-15. The 636014 after "ANSI" comes back as the IIN.
     */
    private static final String SCAN = "@\n\u001e\rANSI 636014080102DL00410288ZC03290024DLDAQD1234567\n"
            + "DCSDOE\nDACJANE\nDADQ\nDBA07152030\nDBB01021990\nDAIANYTOWN\nDAJCA\n";
    private LicenceParserService mService;

    @Before
    public void startService() throws Exception {
        mService = LicenceParserService.start();
    }

    @After
    public void stopService() {
        mService.stop();
    }

    @Test
    public void theServiceParsesTheScanAndTheAnswerFillsTheLicence() throws Exception {
        // Only a key from issueKey() is accepted, so the service must already be running when the
        // parser is created.
        DriverLicense license = DriverLicenseParserFactory.createPaser(mService.issueKey(), 3, mService.getEndpoint()).parse(SCAN);

        assertEquals("D1234567 DOE JANE Q ANYTOWN CA 636014", license.getLicenseNumber() + " " + license.getLastName() + " "
                + license.getFirstName() + " " + license.getMiddleName() + " " + license.getCity() + " "
                + license.getIssuedBy() + " " + license.getIIN());
        assertEquals("2030-07-15", new SimpleDateFormat("yyyy-MM-dd").format(license.getExpirationDate()));
        assertEquals("1990-01-02", new SimpleDateFormat("yyyy-MM-dd").format(license.getBirthdate()));
    }

    @Test
    public void aKeyTheServiceDidNotIssueIsRefused() throws Exception {
        try {
            // A key the service never issued must fail in parse, so reaching fail() means the
            // refusal did not happen.
            DriverLicenseParserFactory.createPaser("key", 3, mService.getEndpoint()).parse(SCAN);
            fail();
        } catch (TransportException e) {
            // TransportException is caught first and rethrown, so only a ParserException counts as
            // the refusal.
            throw e;
        } catch (ParserException e) {
            assertEquals("Invalid authentication key.", e.getMessage());
        }
    }

    @Test
    public void nonOkStatusIsATransportError() throws Exception {
        try {
            // Replacing "DriverLicenseParser.svc" with "missing" points at a path the service does
            // not serve; its HTTP reason phrase "Not Found" becomes the exception message.
            DriverLicenseParserFactory.createPaser(mService.issueKey(), 3, mService.getEndpoint().replace("DriverLicenseParser.svc", "missing")).parse(SCAN);
            fail();
        } catch (TransportException e) {
            assertEquals("Not Found", e.getMessage());
        }
    }

    @Test
    public void anAnswerWithLineBreaksBetweenTheLicenceFieldsIsRead() throws Exception {
        // A lambda replaces the endpoint and returns a fixed answer for any request, so no service
        // is contacted and the key is not checked.
        IDriverLicenseParser parser = DriverLicenseParserFactory.createPaser("key", 3, request ->
                "<Envelope><Body><ParseBase64AsciiStringResult>\n  <DriverLicense>\n    <LicenseNumber>D1234567</LicenseNumber>\n"
                        + "    <LastName>DOE</LastName>\n  </DriverLicense>\n  <Success>true</Success>\n"
                        + "</ParseBase64AsciiStringResult></Body></Envelope>");

        DriverLicense license = parser.parse(SCAN);

        assertEquals("D1234567 DOE", license.getLicenseNumber() + " " + license.getLastName());
    }

    @Test
    public void unknownAndNestedElementsOfTheAnswerAreSkipped() throws Exception {
        // The Success of false inside Extra must not count; only the outer "True", capitalised,
        // decides the outcome. The empty <FirstName/> must give "", and the unknown <Shoe> element
        // is skipped.
        IDriverLicenseParser parser = DriverLicenseParserFactory.createPaser("key", 3, request ->
                "<Envelope><Body><ParseBase64AsciiStringResult><Extra><Success>false</Success></Extra>"
                        + "<DriverLicense><LicenseNumber>D1234567</LicenseNumber><FirstName/><Shoe>9</Shoe></DriverLicense>"
                        + "<Success>True</Success></ParseBase64AsciiStringResult></Body></Envelope>");

        DriverLicense license = parser.parse(SCAN);

        assertEquals("D1234567", license.getLicenseNumber());
        assertEquals("", license.getFirstName());
    }
}
