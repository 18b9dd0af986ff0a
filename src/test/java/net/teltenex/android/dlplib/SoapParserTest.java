package net.teltenex.android.dlplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.teltenex.android.dlplib.soap.SOAP_Parser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoapParserTest {

    private static final String SCAN = "@\nANSI 636014040002DL00410278ZC03190008DLDAQD1234567\nDCSDOE\nDACJANE\n";
    private HttpServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) mServer.stop(0);
    }

    /**
     * Stand-in for the licence parser web service: it reads the SOAP request, decodes the scan it
     * carries, and, as it never accepts an authentication key, answers with a failure naming the
     * scan's licence number.
     */
    private String startService() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/dlp-ws/DriverLicenseParser.svc", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean soap = ("\"" + SOAP_Parser.getAction() + "\"").equals(exchange.getRequestHeaders().getFirst("SOAPAction"))
                    && exchange.getRequestHeaders().getFirst("Content-Type").startsWith("text/xml; charset=utf-8");
            Matcher data = Pattern.compile("<data>([^<]*)</data>").matcher(body);
            String answer;
            int status = 200;
            if (!soap || !data.find()) {
                status = 400;
                answer = "";
            } else {
                String scan = new String(Base64.decode(data.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
                Matcher number = Pattern.compile("DAQ(\\w+)").matcher(scan);
                answer = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                        + "<ParseBase64AsciiStringResponse xmlns=\"http://dlpws.dlpservice.example\"><ParseBase64AsciiStringResult>"
                        + "<DriverLicense/><ErrorMessage>Invalid authentication key for licence "
                        + (number.find() ? number.group(1) : "?") + "</ErrorMessage><Success>false</Success>"
                        + "</ParseBase64AsciiStringResult></ParseBase64AsciiStringResponse></s:Body></s:Envelope>";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/dlp-ws/DriverLicenseParser.svc";
    }

    @Test
    public void requestReachesTheServiceAndItsRefusalIsRaised() throws Exception {
        IDriverLicenseParser parser = DriverLicenseParserFactory.createPaser("key", 3, startService());
        try {
            parser.parse(SCAN);
            fail();
        } catch (TransportException e) {
            throw e;
        } catch (ParserException e) {
            assertEquals("Invalid authentication key for licence D1234567", e.getMessage());
        }
    }

    @Test
    public void nonOkStatusIsATransportError() throws Exception {
        IDriverLicenseParser parser = DriverLicenseParserFactory.createPaser("key", 3,
                startService().replace("DriverLicenseParser.svc", "missing"));
        try {
            parser.parse(SCAN);
            fail();
        } catch (TransportException e) {
            assertEquals("Not Found", e.getMessage());
        }
    }

    @Test
    public void successAnswerFillsTheLicenceAndSkipsUnknownFields() throws Exception {
        IDriverLicenseParser parser = DriverLicenseParserFactory.createPaser("key", 3, request ->
                "<Envelope><Body><ParseBase64AsciiStringResult><Extra><Nested>x</Nested></Extra>"
                        + "<DriverLicense><LicenseNumber>D1234567</LicenseNumber><LastName>DOE</LastName>"
                        + "<FirstName/><Shoe>9</Shoe><ExpirationDate>2030-05-17T00:00:00</ExpirationDate></DriverLicense>"
                        + "<Success>True</Success></ParseBase64AsciiStringResult></Body></Envelope>");

        DriverLicense license = parser.parse(SCAN);

        assertEquals("D1234567", license.getLicenseNumber());
        assertEquals("DOE", license.getLastName());
        assertEquals("", license.getFirstName());
        Calendar expiry = Calendar.getInstance();
        expiry.setTime(license.getExpirationDate());
        assertEquals(2030, expiry.get(Calendar.YEAR));
        assertTrue(license.getBirthdate() == null);
    }
}
