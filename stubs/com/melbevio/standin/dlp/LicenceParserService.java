/*
 * Stand-in for the driver's licence parser web service that net.teltenex.android.dlplib's SOAP client calls (not the
 * service's code): written from the client's side of the exchange only. It listens on 127.0.0.1 on a free port and
 * answers POST /dlp-ws/DriverLicenseParser.svc with the SOAPAction ParseBase64AsciiString. It decodes the scan the
 * request carries and reads the AAMVA elements (a three-letter code at the start of a line, the header's first
 * element after its subfile designator) that the app's own parsers read. Authentication keys are its own: only keys
 * it issued (issueKey) are served, any other gets the failure answer.
 */
package com.melbevio.standin.dlp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceParserService {
    public static final String PATH = "/dlp-ws/DriverLicenseParser.svc";
    private static final String ACTION = "\"http://dlpws.dlpservice.example/IDriverLicenseParser/ParseBase64AsciiString\"";
    /** Answer element, then the AAMVA codes that fill it; the earliest line holding one of them wins. */
    private static final String[][] FIELDS = {
            {"LicenseNumber", "DAQ", "PAC"}, {"LastName", "DCS", "DAB", "DBO"}, {"FirstName", "DAC", "DCT", "DBP"},
            {"MiddleName", "DAD", "DBQ"}, {"Address1", "DAG"}, {"Address2", "DAH"}, {"City", "DAI"},
            {"JurisdictionCode", "DAJ"}, {"IssuedBy", "DAJ"}, {"PostalCode", "DAK"}, {"Country", "DCG"},
            {"ExpirationDate", "DBA", "PAB"}, {"Birthdate", "DBB", "DBL"}, {"IssueDate", "DBD", "PAD"}};
    private static final Pattern HEADER = Pattern.compile("ANSI ?(\\d{6})\\d*(?:[A-Z]{2}\\d{8})+(?:DL|ID)(D[A-Z]{2}.*)");

    private final HttpServer mServer;
    private final Set<String> mKeys = ConcurrentHashMap.newKeySet();

    public static LicenceParserService start() throws IOException {
        LicenceParserService service = new LicenceParserService();
        service.mServer.start();
        return service;
    }

    private LicenceParserService() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::handle);
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    /** A new account key, served from now on. */
    public String issueKey() {
        String key = UUID.randomUUID().toString();
        mKeys.add(key);
        return key;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = element(body, "authKey");
        String data = element(body, "data");
        if (!"POST".equals(exchange.getRequestMethod()) || !ACTION.equals(exchange.getRequestHeaders().getFirst("SOAPAction"))
                || key == null || data == null) {
            reply(exchange, 400, "");
            return;
        }
        String result;
        Map<String, String> license;
        if (!mKeys.contains(key)) {
            result = "<ErrorMessage>Invalid authentication key.</ErrorMessage><Success>false</Success>";
        } else if ((license = parse(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8))) == null) {
            result = "<ErrorMessage>No driver's licence data found.</ErrorMessage><Success>false</Success>";
        } else {
            StringBuilder fields = new StringBuilder("<DriverLicense>");
            license.forEach((name, value) -> fields.append('<').append(name).append('>').append(escape(value))
                    .append("</").append(name).append('>'));
            result = fields.append("</DriverLicense><Success>true</Success>").toString();
        }
        reply(exchange, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<ParseBase64AsciiStringResponse xmlns=\"http://dlpws.dlpservice.example\"><ParseBase64AsciiStringResult>"
                + result + "</ParseBase64AsciiStringResult></ParseBase64AsciiStringResponse></s:Body></s:Envelope>");
    }

    /** The answer's fields read from AAMVA text, or null when it holds no licence number. */
    static Map<String, String> parse(String text) {
        Map<String, String> codes = new LinkedHashMap<>();
        for (String line : text.split("[\n\r\u001e]")) {
            Matcher header = HEADER.matcher(line);
            if (header.find()) {
                codes.put("IIN", header.group(1));
                line = header.group(2);
            }
            if (line.length() > 3 && line.substring(0, 3).matches("[A-Z]{3}") && !line.substring(3).trim().isEmpty()) {
                codes.putIfAbsent(line.substring(0, 3), line.substring(3).trim());
            }
        }
        boolean canada = "CAN".equals(codes.get("DCG"));
        Map<String, String> license = new LinkedHashMap<>();
        if (codes.containsKey("IIN")) {
            license.put("IIN", codes.get("IIN"));
        }
        for (String[] field : FIELDS) {
            for (int i = 1; i < field.length && !license.containsKey(field[0]); i++) {
                String value = codes.get(field[i]);
                if (value != null) {
                    license.put(field[0], field[0].toLowerCase().endsWith("date") ? date(value, canada) : value);
                }
            }
        }
        return license.containsKey("LicenseNumber") ? license : null;
    }

    /** AAMVA dates are MMDDCCYY, or CCYYMMDD on Canadian cards; the answer's form is yyyy-MM-ddT00:00:00. */
    private static String date(String value, boolean canada) {
        if (!value.matches("\\d{8}")) {
            return "";
        }
        return canada ? value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6) + "T00:00:00"
                : value.substring(4) + "-" + value.substring(0, 2) + "-" + value.substring(2, 4) + "T00:00:00";
    }

    private static String element(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
