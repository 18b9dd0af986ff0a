/*
 * Stand-in for the XPressEntry back-end server that readers connect to (not the product's code): written from the
 * app's side of the protocol only. It listens on 127.0.0.1 on a free port, loads its tables from seed.txt beside
 * this file and keeps them (and what readers post) in memory. It answers GET / (server check), POST /reader_setup
 * (login check, reader registration, credential), GET /all_lists (zip of headers.txt and one CSV per table with
 * the rows newer than the version the reader sent), POST /activities (and POST / before the reader knows the
 * server version; a CREATE_USER line becomes users, badges and groups_users rows, and its photo a picture sent
 * with the lists), GET /utc_time and GET /files/<name>&... . Bodies and queries are split raw on '&' and the
 * first '=', never form-decoded, as the app never encodes them. The reader stream, a websocket at /reader_stream on a
 * second free port that the reader profiles name (websocket_port), sends each reader "&versions_hash=<hash>" when it
 * connects and again on every change of the rows.
 */
package com.melbevio.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    public static final File SEED = new File("stubs/com/melbevio/standin/server/seed.txt");
    private static final String SALT = "_1234567890_";
    /** Seed tables that are the server's own and never sent to readers. */
    private static final List<String> SERVER_ONLY = List.of("server", "setup_logins");

    /** One stored row: its cells, the version (time) of its last change and, once deleted, when. */
    private static class Row {
        final Map<String, String> mValues = new LinkedHashMap<>();
        String mVersion;
        String mDeletedAt = "";
    }

    private final HttpServer mServer;
    private final InetSocketAddress mAddress;
    private final WebSocketServer mStream;
    private final Map<String, List<String>> mColumns = new LinkedHashMap<>();
    private final Map<String, Map<String, Row>> mTables = new LinkedHashMap<>();
    private final Map<String, String> mCredentials = new HashMap<>();
    private final List<Map<String, String>> mActivities = new ArrayList<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /** Enrolment photos (names in mFiles) and the version of their user's row. */
    private final Map<String, String> mPhotos = new HashMap<>();
    private long mLastStamp;

    /** Loads the seed file and starts listening on 127.0.0.1, on a free port. */
    public static StandInServer start(File seed) throws IOException {
        StandInServer server = new StandInServer(seed);
        server.mServer.start();
        server.mStream.start();
        return server;
    }

    public static StandInServer start() throws IOException {
        return start(SEED);
    }

    private StandInServer(File seed) throws IOException {
        String stamp = stamp();
        Map<String, Row> table = null;
        String name = null;
        for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                name = line.substring(1, line.indexOf(']')).trim();
                table = new LinkedHashMap<>();
                mTables.put(name, table);
            } else if (!mColumns.containsKey(name)) {
                List<String> columns = new ArrayList<>();
                for (String column : line.split(",", -1)) {
                    columns.add(column.trim().toLowerCase(Locale.US));
                }
                mColumns.put(name, columns);
            } else {
                String[] cells = line.split(",", -1);
                Row row = new Row();
                for (int i = 0; i < mColumns.get(name).size(); i++) {
                    row.mValues.put(mColumns.get(name).get(i), i < cells.length ? cells[i].trim() : "");
                }
                row.mVersion = stamp;
                table.put(row.mValues.get("id"), row);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mAddress = mServer.getAddress();
        mServer.createContext("/", this::root);
        mServer.createContext("/reader_setup", this::readerSetup);
        mServer.createContext("/all_lists", this::allLists);
        mServer.createContext("/activities", this::activities);
        mServer.createContext("/utc_time", exchange -> reply(exchange, 200, "utc_time:" + format("yyyy-MM-dd HH:mm:ss.SSS", System.currentTimeMillis())));
        mServer.createContext("/files/", this::files);
        mStream = new WebSocketServer(ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            @Override
            public void onOpen(WebSocket reader, ClientHandshake handshake) {
                if (!handshake.getResourceDescriptor().startsWith("/reader_stream?")) {
                    reader.close();
                    return;
                }
                synchronized (StandInServer.this) {
                    reader.send(versionsHash());
                }
            }

            @Override
            public void onClose(WebSocket reader, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket reader, String message) {
            }

            @Override
            public void onError(WebSocket reader, Exception e) {
            }

            @Override
            public void onStart() {
            }
        };
        // pings keep a reader's socket, which times out after 15 s without a frame, open
        mStream.setConnectionLostTimeout(5);
        for (String profile : mTables.get("reader_profiles").keySet()) {
            put("reader_profiles", Map.of("id", profile, "websocket_port", String.valueOf(getStreamPort())));
        }
    }

    public String getAddress() {
        return mAddress.getAddress().getHostAddress();
    }

    /** The port it listens on (or listened on, once stopped). */
    public int getPort() {
        return mAddress.getPort();
    }

    /** The port of the reader stream (ws://127.0.0.1:<port>/reader_stream?guid=...). */
    public int getStreamPort() {
        return mStream.getPort();
    }

    /** How many readers have their stream open. */
    public int getStreamReaders() {
        return mStream.getConnections().size();
    }

    public void stop() {
        mServer.stop(0);
        try {
            mStream.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The first login of the server-only table setup_logins: { login, password }. */
    public synchronized String[] getSetupLogin() {
        Map<String, String> login = mTables.get("setup_logins").values().iterator().next().mValues;
        return new String[]{login.get("login"), login.get("password")};
    }

    /** Every activity line readers posted, as its pairs, in the order received. */
    public synchronized List<Map<String, String>> getActivities() {
        return new ArrayList<>(mActivities);
    }

    /** A live row's cells, or null. */
    public synchronized Map<String, String> getRow(String table, String id) {
        Row row = mTables.containsKey(table) ? mTables.get(table).get(id) : null;
        return row == null || !row.mDeletedAt.isEmpty() ? null : new LinkedHashMap<>(row.mValues);
    }

    /** Inserts the row, or changes the cells given of the row with its id; either way it gets a new version, sent to the readers' streams. */
    public synchronized void putRow(String table, Map<String, String> values) {
        put(table, values);
        sendVersionsHash();
    }

    private void put(String table, Map<String, String> values) {
        List<String> columns = mColumns.computeIfAbsent(table, t -> new ArrayList<>());
        Row row = mTables.computeIfAbsent(table, t -> new LinkedHashMap<>()).computeIfAbsent(values.get("id"), id -> new Row());
        for (Map.Entry<String, String> cell : values.entrySet()) {
            if (cell.getValue().contains(",") || cell.getValue().contains("\n")) {
                throw new IllegalArgumentException("a CSV cell cannot hold ',' or a line break: " + cell);
            }
            if (!columns.contains(cell.getKey())) {
                columns.add(cell.getKey());
            }
            row.mValues.put(cell.getKey(), cell.getValue());
        }
        row.mDeletedAt = "";
        row.mVersion = stamp();
    }

    /** Marks the row deleted: readers that have it get it once more, with deleted_at set. */
    public synchronized void deleteRow(String table, String id) {
        Row row = mTables.get(table).get(id);
        row.mVersion = stamp();
        row.mDeletedAt = row.mVersion;
        sendVersionsHash();
    }

    /** Every change of a row takes a new stamp, so the last one tells the data apart: it is the versions hash. */
    private String versionsHash() {
        return "&versions_hash=" + mLastStamp;
    }

    private void sendVersionsHash() {
        mStream.broadcast(versionsHash());
    }

    /** A file served under /files/name. */
    public synchronized void putFile(String name, byte[] data) {
        mFiles.put(name, data);
    }

    private void root(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/")) {
            reply(exchange, 404, "not found");
        } else if (exchange.getRequestMethod().equals("POST")) {
            activities(exchange);
        } else {
            reply(exchange, 200, "XPressEntry stand-in server");
        }
    }

    private synchronized void readerSetup(HttpExchange exchange) throws IOException {
        Map<String, String> form = pairs(body(exchange));
        String guid = form.getOrDefault("guid", "");
        Row reader = null;
        if (form.containsKey("badge_no")) {
            for (Row login : mTables.get("setup_logins").values()) {
                if (login.mValues.get("login").equals(form.get("badge_no")) && login.mValues.get("password").equals(form.get("pass"))) {
                    reader = registerReader(guid, form.getOrDefault("name", guid));
                    mCredentials.put(reader.mValues.get("id"), UUID.randomUUID().toString().replace("-", ""));
                }
            }
        } else {
            // QR setup: the reader proves it holds the credential of the reader id it names.
            Row known = mTables.get("readers").get(form.get("reader_id"));
            String credential = known == null ? null : mCredentials.get(known.mValues.get("id"));
            if (credential != null && md5(SALT + credential + "&guid=" + guid + "&reader_id=" + form.get("reader_id")).equals(form.get("credential"))) {
                reader = known;
                putRow("readers", Map.of("id", known.mValues.get("id"), "guid", guid));
            }
        }
        if (reader == null) {
            reply(exchange, 403, "failure: invalid login or password");
        } else {
            String id = reader.mValues.get("id");
            reply(exchange, 200, "&result=success&credential=" + mCredentials.get(id) + "&reader_id=" + id);
        }
    }

    /** The readers row with this guid, else the unclaimed one (no guid) with this name, else a new one set up like the first reader. */
    private Row registerReader(String guid, String name) {
        Map<String, Row> readers = mTables.get("readers");
        Row found = null;
        int maxId = 0;
        for (Row row : readers.values()) {
            if (row.mDeletedAt.isEmpty() && (guid.equals(row.mValues.get("guid")) || (found == null && name.equals(row.mValues.get("name")) && row.mValues.getOrDefault("guid", "").isEmpty()))) {
                found = row;
            }
            maxId = Math.max(maxId, Integer.parseInt(row.mValues.get("id")));
        }
        Map<String, String> values = new LinkedHashMap<>(found == null ? readers.values().iterator().next().mValues : Map.of());
        values.put("id", found == null ? String.valueOf(maxId + 1) : found.mValues.get("id"));
        values.put("guid", guid);
        values.put("name", name);
        putRow("readers", values);
        return readers.get(values.get("id"));
    }

    private synchronized void allLists(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int at = query == null ? -1 : query.lastIndexOf("&credential=");
        Map<String, String> params = pairs(at < 0 ? "" : query.substring(0, at).replace("%20", " "));
        String readerId = params.getOrDefault("reader_id", "-1");
        if (readerId.equals("-1")) {
            for (Row row : mTables.get("readers").values()) {
                if (Objects.equals(row.mValues.get("guid"), params.get("reader_guid"))) {
                    readerId = row.mValues.get("id");
                }
            }
        }
        String credential = mCredentials.get(readerId);
        if (credential == null || !md5(SALT + credential + "?" + query.substring(0, at)).equals(query.substring(at + 12))) {
            reply(exchange, 200, "invalid credential");
            return;
        }
        Map<String, String> server = mTables.get("server").values().iterator().next().mValues;
        StringBuilder headers = new StringBuilder("&server_version=" + server.get("server_version") + "&server_type=" + server.get("server_type")
                + "&license_number=" + server.get("license_number") + "&more_user_data=0&users_offset=0\r\n");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                Map<String, Row> table = mTables.get(param.getKey());
                if (table == null || SERVER_ONLY.contains(param.getKey())) {
                    continue;
                }
                String since = param.getValue();
                String version = "";
                StringBuilder csv = new StringBuilder(String.join(",", mColumns.get(param.getKey())) + ",deleted_at\r\n");
                int count = 0;
                for (Row row : table.values()) {
                    version = row.mVersion.compareTo(version) > 0 ? row.mVersion : version;
                    // A reader with no version has none of the rows yet, so it is not told of deleted ones.
                    if (row.mVersion.compareTo(since) > 0 && !(since.isEmpty() && !row.mDeletedAt.isEmpty())) {
                        for (String column : mColumns.get(param.getKey())) {
                            csv.append(row.mValues.getOrDefault(column, "")).append(',');
                        }
                        csv.append(row.mDeletedAt).append("\r\n");
                        count++;
                    }
                }
                if (count > 0) {
                    headers.append('&').append(param.getKey()).append("_count=").append(count).append('&').append(param.getKey()).append('=').append(version).append("\r\n");
                    out.putNextEntry(new ZipEntry(param.getKey() + ".csv"));
                    out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            for (Map.Entry<String, String> photo : mPhotos.entrySet()) {
                if (photo.getValue().compareTo(params.getOrDefault("users", "")) > 0) {
                    out.putNextEntry(new ZipEntry("images/picture/users/" + photo.getKey()));
                    out.write(mFiles.get(photo.getKey()));
                }
            }
            out.putNextEntry(new ZipEntry("headers.txt"));
            out.write(headers.toString().getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, zip.size());
        try (OutputStream out = exchange.getResponseBody()) {
            zip.writeTo(out);
        }
    }

    private synchronized void activities(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        int at = body.lastIndexOf("&credential=");
        String lines = at < 0 ? body : body.substring(0, at);
        String sha = exchange.getRequestHeaders().getFirst("credential_2");
        boolean valid = false;
        for (String credential : mCredentials.values()) {
            valid |= (at >= 0 && md5(SALT + credential + lines).equals(body.substring(at + 12).trim()))
                    || (sha != null && sha.equals(sha256(SALT + credential + body)));
        }
        if (!valid) {
            reply(exchange, 200, "invalid credential");
            return;
        }
        for (String line : lines.split("\r\n")) {
            if (!line.trim().isEmpty()) {
                Map<String, String> activity = pairs(line);
                mActivities.add(activity);
                if ("CREATE_USER".equals(activity.get("request"))) {
                    createUser(activity);
                }
            }
        }
        reply(exchange, 200, "success");
    }

    /**
     * A reader's enrolment (message_content is the Base64 photo, the form's pairs follow it): the user, the badge
     * and the group membership are stored under the server's next ids; the photo is kept as <badge_no>.jpg, which
     * the user's picture names and /all_lists sends to readers under images/picture/users/.
     */
    private void createUser(Map<String, String> enroll) {
        String id = nextId("users");
        String badge = enroll.get("badge_no");
        String photo = enroll.get("message_content");
        put("users", Map.of("id", id, "first_name", enroll.getOrDefault("first_name", ""), "last_name", enroll.getOrDefault("last_name", ""),
                "role_id", enroll.getOrDefault("role_id", ""), "company_id", enroll.getOrDefault("company_id", ""), "badge_no", badge,
                "picture", photo.isEmpty() ? "" : "images/picture/users/" + badge + ".jpg"));
        put("badges", Map.of("id", nextId("badges"), "user_id", id, "badge_no", badge, "invalid", ""));
        put("groups_users", Map.of("id", nextId("groups_users"), "group_id", enroll.getOrDefault("group_id", ""), "user_id", id));
        if (!photo.isEmpty()) {
            mFiles.put(badge + ".jpg", Base64.getDecoder().decode(photo));
            mPhotos.put(badge + ".jpg", mTables.get("users").get(id).mVersion);
        }
        sendVersionsHash();
    }

    private String nextId(String table) {
        int max = 0;
        for (String id : mTables.computeIfAbsent(table, t -> new LinkedHashMap<>()).keySet()) {
            max = Math.max(max, Integer.parseInt(id));
        }
        return String.valueOf(max + 1);
    }

    /** GET /files/<name>&reader_id=..&r=..&credential=<hash of the path up to the credential>. */
    private synchronized void files(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        int at = path.lastIndexOf("&credential=");
        boolean valid = false;
        for (String credential : mCredentials.values()) {
            valid |= at >= 0 && md5(SALT + credential + path.substring(0, at)).equals(path.substring(at + 12));
        }
        String name = path.substring("/files/".length()).split("&")[0];
        byte[] data = mFiles.get(name);
        if (!valid || data == null) {
            reply(exchange, valid ? 404 : 403, valid ? "not found" : "invalid credential");
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Raw "&k=v&k=v" pairs: split on '&' and the first '=', nothing decoded. */
    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pairs.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return pairs;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The app's credential hash: Base64 of MD5 over the UTF-16LE text. */
    private static String md5(String text) {
        return digest("MD5", text.getBytes(StandardCharsets.UTF_16LE));
    }

    /** The app's credential_2 header: Base64 of SHA-256 over the UTF-8 text. */
    private static String sha256(String text) {
        return digest("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A version for a change: UTC "yyyy-MM-dd HH:mm:ss", a second later than the last one at least. */
    private String stamp() {
        mLastStamp = Math.max(System.currentTimeMillis() / 1000 * 1000, mLastStamp + 1000);
        return format("yyyy-MM-dd HH:mm:ss", mLastStamp);
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }
}
