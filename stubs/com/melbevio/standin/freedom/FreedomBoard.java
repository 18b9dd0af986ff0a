/*
 * Stand-in for the Freedom door board that a reader in Freedom mode drives over plain HTTP (not the product's code):
 * written from the app's side of the protocol only. It listens on 127.0.0.1 on a free port and keeps its own state:
 * its key, the cards it knows (each granted or barred), the relay and the last random number it issued.
 * GET /status gives one line; GET /random issues a new random number; POST /send_wiegand takes auth=<HEX>, the
 * XTEA-encrypted r=..&random=..&direction=..&wiegand=.. (its own XTEA: 32 cycles, key and words little-endian),
 * and answers relay=1/result=2 (granted), relay=0/result=1 (barred), result=0 (card not found) or error=<why>.
 */
package com.melbevio.standin.freedom;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FreedomBoard {
    private final HttpServer mServer;
    private final int[] mKey = new int[4];
    private final Map<String, Boolean> mCards = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mLastRandom;
    private boolean mRelayOn;
    private Map<String, String> mLastRequest;

    /** Starts a board on 127.0.0.1, free port, whose key is the ASCII text key (up to 16 characters). */
    public static FreedomBoard start(String key) throws IOException {
        FreedomBoard board = new FreedomBoard(key);
        board.mServer.start();
        return board;
    }

    private FreedomBoard(String key) throws IOException {
        byte[] k = new byte[16];
        byte[] ascii = key.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, k, 0, Math.min(16, ascii.length));
        for (int i = 0; i < 4; i++) {
            mKey[i] = word(k, i * 4);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/status", ex -> reply(ex, "status=online relay=" + (mRelayOn ? 1 : 0) + "\n"));
        mServer.createContext("/random", ex -> reply(ex, "random=" + issueRandom() + "\n"));
        mServer.createContext("/send_wiegand", ex -> reply(ex, sendWiegand(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII))));
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Adds a card (its Wiegand data as the reader sends it, e.g. 0x1A...) that opens the door. */
    public synchronized void grant(String wiegand) {
        mCards.put(wiegand.toUpperCase(), true);
    }

    /** Adds a card the board knows but keeps out. */
    public synchronized void bar(String wiegand) {
        mCards.put(wiegand.toUpperCase(), false);
    }

    public synchronized boolean isRelayOn() {
        return mRelayOn;
    }

    /** The fields of the last request the board could decrypt, or null. */
    public synchronized Map<String, String> getLastRequest() {
        return mLastRequest;
    }

    private synchronized int issueRandom() {
        mLastRandom = 1 + mRandom.nextInt(Integer.MAX_VALUE - 1);
        return mLastRandom;
    }

    private synchronized String sendWiegand(String body) {
        mRelayOn = false;
        if (!body.startsWith("auth=") || (body.length() - 5) % 16 != 0 || body.length() == 5) {
            return "error=bad_request\n";
        }
        Map<String, String> fields = decrypt(body.substring(5));
        if (fields == null || !fields.containsKey("r") || !fields.containsKey("wiegand") || !fields.containsKey("direction")) {
            return "error=auth\n";    // not our key: the plain text did not come out
        }
        String random = fields.get("random");
        boolean fresh = mLastRandom != 0 && String.valueOf(mLastRandom).equals(random);
        mLastRandom = 0;    // each random number is good for one request
        if (!fresh) {
            return "error=random\n";
        }
        mLastRequest = fields;
        Boolean allowed = mCards.get(fields.get("wiegand").toUpperCase());
        if (allowed == null) {
            return "result=0\n";
        }
        mRelayOn = allowed;
        return allowed ? "relay=1\nresult=2\n" : "relay=0\nresult=1\n";
    }

    /** XTEA-decrypts the hex text and splits it into its fields; null when it is no plain ASCII text. */
    private Map<String, String> decrypt(String hex) {
        byte[] data = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        for (int b = 0; b < data.length; b += 8) {
            int v0 = word(data, b), v1 = word(data, b + 4);
            int delta = 0x9E3779B9, sum = delta * 32;
            for (int i = 0; i < 32; i++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + mKey[(sum >>> 11) & 3]);
                sum -= delta;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + mKey[sum & 3]);
            }
            putWord(data, b, v0);
            putWord(data, b + 4, v1);
        }
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < end; i++) {
            if (data[i] < 0x20) {
                return null;
            }
        }
        for (String pair : new String(data, 0, end, StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 1) {
                return null;
            }
            fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return fields;
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    private static void putWord(byte[] b, int i, int v) {
        for (int j = 0; j < 4; j++) {
            b[i + j] = (byte) (v >>> (8 * j));
        }
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
