/*
 * A stand-in for the university's mobile web server, https://m.campus.example, used by the tests
 * and the start launcher. It is not the real service. It knows only the paths the app calls and
 * answers them from data.properties (in this folder) and from the request. What it learns (push
 * tokens, barcode rounds) is kept in memory only.
 *
 * It listens on 127.0.0.1:443 (so it needs root) with the self-signed key in campus.p12
 * (SAN dns:m.campus.example, password campus-stand-in). A client JVM reaches and trusts it with
 *   -Djdk.net.hosts.file=stubs/campus-server/hosts
 *   -Djavax.net.ssl.trustStore=stubs/campus-server/campus.p12 -Djavax.net.ssl.trustStorePassword=campus-stand-in
 * To run it alone from the project root: java stubs/campus-server/java/campus/CampusServer.java
 * The system properties campus.server.dir and campus.multilingual override the default paths.
 */
package campus;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class CampusServer {

    public static final String PASSWORD = "campus-stand-in";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static CampusServer running;

    private final Path dir;
    private final Path multilingual;
    private final HttpsServer server;
    private int androidVersion;
    private final Map<String, Map<String, String>> users = new HashMap<>(); // session id -> fields
    private final Map<String, Integer> rounds = new HashMap<>();            // session id -> next barcode round
    private final Map<String, String> tokens = new HashMap<>();             // session id -> push token
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Headers> lastHeaders = new HashMap<>();       // path -> headers of its last request

    /** Starts the server once per JVM with the default (or system-property) paths and returns it. */
    public static synchronized CampusServer start() {
        if (running == null) {
            Path dir = Paths.get(System.getProperty("campus.server.dir", "stubs/campus-server"));
            Path js = Paths.get(System.getProperty("campus.multilingual", "src/main/assets/multilingualData.js"));
            try {
                running = new CampusServer(dir, js);
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("campus stand-in did not start", e);
            }
        }
        return running;
    }

    /** Binds 127.0.0.1:443 and starts serving; only one instance can run at a time. */
    public CampusServer(Path dir, Path multilingual) throws IOException, GeneralSecurityException {
        this.dir = dir;
        this.multilingual = multilingual;
        reset();
        // Under Robolectric, Conscrypt is the first provider, and the JDK's TLS classes fail to set
        // themselves up with its EC parameters: they are set up once without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        SSLContext tls;
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(dir.resolve("campus.p12"))) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) {
        System.out.println("Campus stand-in serving https://m.campus.example on 127.0.0.1:443 from "
                + start().dir.toAbsolutePath().normalize());
    }

    public void stop() {
        server.stop(0);
        synchronized (CampusServer.class) {
            if (running == this) running = null;
        }
    }

    /** The push token kept for this session, or null. */
    public synchronized String tokenOf(String session) {
        return tokens.get(session);
    }

    /** Path and raw query ("/a?b=c") of every request received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** A header of the last request for this path: null if absent or no such request, "" if sent empty. */
    public synchronized String lastHeader(String path, String name) {
        Headers h = lastHeaders.get(path);
        return h == null ? null : h.getFirst(name);
    }

    /** Forgets tokens, requests and headers, and rereads the data file (rounds start again). */
    public synchronized void reset() {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("data.properties"), UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        androidVersion = Integer.parseInt(p.getProperty("android_version").trim());
        users.clear();
        for (String key : p.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            if (key.startsWith("session.") && dot > 8) {
                users.computeIfAbsent(key.substring(8, dot), k -> new HashMap<>())
                        .put(key.substring(dot + 1), p.getProperty(key).trim());
            }
        }
        rounds.clear();
        users.forEach((session, user) -> rounds.put(session, Integer.parseInt(user.get("barcode_chasu"))));
        tokens.clear();
        requests.clear();
        lastHeaders.clear();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            requests.add(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
            lastHeaders.put(path, ex.getRequestHeaders());
            Map<String, String> query = query(uri.getRawQuery());
            String session = ex.getRequestHeaders().getFirst("ESMCookie");
            Map<String, String> user = session == null ? null : users.get(session);
            switch (path) {
                case "/native/appInitialData.json" ->
                    json(ex, 200, "{\"data\": {\"error_message\": \"\", \"android_version\": " + androidVersion + "}}");
                case "/native/userDeviceToken.json" -> {
                    if (user == null) { // 401: ServerUtilities.post then fails instead of recording the id as registered
                        json(ex, 401, "{\"error_message\": \"Login required: unknown or missing ESMCookie session\"}");
                    } else if (!user.getOrDefault("token_error", "").isEmpty()) { // the account may not receive push
                        json(ex, 200, "{\"error_message\": " + quote(user.get("token_error")) + "}");
                    } else {
                        String token = query.getOrDefault("deviceToken", "");
                        if (token.isEmpty()) tokens.remove(session); else tokens.put(session, token);
                        json(ex, 200, "{\"error_message\": \"\", \"data\": {\"push_count\": " + user.get("push_count") + "}}");
                    }
                }
                case "/native/mobileIdWidget.json" -> {
                    if (user == null) {
                        json(ex, 200, "{\"exception\": \"MobileSessionTerminatedBySystemException\"}");
                    } else {
                        int round = rounds.merge(session, 1, Integer::sum) - 1;
                        json(ex, 200, "{\"error_message\": \"\", \"data\": {" + fields(user, "kor_name", "sosok_name",
                                "jikwi_gb_nm", "gaein_no", "user_gb") + ", \"barcode_chasu\": \"" + round
                                + "\", \"success\": " + quote(user.getOrDefault("success", "true")) + ", \"message\": "
                                + quote(user.getOrDefault("message", "")) + ", \"membershipCard\": "
                                + quote(user.get("gaein_no") + String.format("%02d", round)) + "}}");
                    }
                }
                case "/native/thumbnail.json" -> {
                    String photo = user == null ? "" : user.getOrDefault("photo", "");
                    if (photo.isEmpty() || !Files.isRegularFile(dir.resolve(photo))) {
                        json(ex, 404, "{\"error_message\": \"API_THUMBNAIL_ERROR\"}");
                    } else {
                        send(ex, 200, "image/png", Files.readAllBytes(dir.resolve(photo)));
                    }
                }
                case "/resources/app/multilingualData.js" -> multilingual(ex);
                case "/unregister" -> {
                    int before = tokens.size();
                    tokens.values().removeIf(query.getOrDefault("regId", "")::equals);
                    json(ex, 200, "{\"error_message\": \"\", \"data\": {\"unregistered\": " + (before - tokens.size()) + "}}");
                }
                default -> json(ex, 404, "{\"error_message\": " + quote("Not found: " + path) + "}");
            }
        }
    }

    /** The app's own asset, with Last-Modified and ETag; 304 when the client's validator matches. */
    private void multilingual(HttpExchange ex) throws IOException {
        if (!Files.isRegularFile(multilingual)) {
            json(ex, 404, "{\"error_message\": \"Not found: multilingualData.js\"}");
            return;
        }
        byte[] body = Files.readAllBytes(multilingual);
        String lastModified = HTTP_DATE.format(Files.getLastModifiedTime(multilingual).toInstant());
        String etag = "\"" + UUID.nameUUIDFromBytes(body) + "\""; // an MD5 hash of the content
        // putAll keeps the names' case on JDK 17 (add/set would send "Etag", "Last-modified"), and the
        // app finds these headers by a case-sensitive search.
        ex.getResponseHeaders().putAll(Map.of("Last-Modified", List.of(lastModified), "ETag", List.of(etag)));
        // As in RFC 9110, a non-empty If-None-Match decides alone; empty validators never match.
        String noneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
        boolean fresh = noneMatch != null && !noneMatch.isEmpty() ? etag.equals(noneMatch)
                : lastModified.equals(ex.getRequestHeaders().getFirst("If-Modified-Since"));
        if (fresh) {
            ex.sendResponseHeaders(304, -1);
        } else {
            send(ex, 200, "application/javascript; charset=UTF-8", body);
        }
    }

    /** Query parameters, decoded as a servlet container would (the first of repeated names wins). */
    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] nv = part.split("=", 2);
            params.putIfAbsent(URLDecoder.decode(nv[0], UTF_8), nv.length < 2 ? "" : URLDecoder.decode(nv[1], UTF_8));
        }
        return params;
    }

    private static String fields(Map<String, String> user, String... names) {
        List<String> out = new ArrayList<>();
        for (String name : names) out.add(quote(name) + ": " + quote(user.getOrDefault(name, "")));
        return String.join(", ", out);
    }

    /** A JSON string literal in plain ASCII, so the one-line body reads the same in any charset. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", body.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
