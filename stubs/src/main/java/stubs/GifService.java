// Stand-in for the GIF service the client's GIF picker talks to (ChatMediaCatalog: the fixed hosts
// api.giphy.com for /v1/gifs/trending and /v1/gifs/search, and media.giphy.com for the GIF files
// the chat shows). Local only: it binds to a loopback address and hands out URLs that the hosts
// file in stubs/hosts maps to 127.0.0.1. Serves the placeholder GIFs in stubs/gifs/.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * HTTPS stand-in for the GIF service.
 *
 * <pre>
 * GET /v1/gifs/trending?api_key=K[&amp;limit=N&amp;offset=M]   all GIFs
 * GET /v1/gifs/search?api_key=K&amp;q=Q[&amp;limit=N&amp;offset=M] GIFs whose name or tags match every word of Q
 * GET /media/&lt;name&gt;.gif                                the GIF file (image/gif)
 * GET /media/&lt;id&gt;/giphy.gif                            the same, id a name or an alias.&lt;id&gt; of tags.properties
 * </pre>
 *
 * A missing api_key gets 401, a wrong one 403. Both host names are served on the same port.
 *
 * <p>Settings (argument, else system property, else default):
 * <pre>
 * --port N        uuo.gif.port      443
 * --bind ADDR     uuo.gif.bind      127.0.0.1 (must be a loopback address)
 * --key K         uuo.gif.key       local-dev-key
 * --gifs DIR      uuo.gif.dir       &lt;stubs&gt;/gifs
 * --tls-dir DIR   uuo.gif.tls.dir   &lt;stubs&gt;/target/tls
 * --make-tls      only create the TLS files (if missing) and exit
 * </pre>
 * &lt;stubs&gt; is uuo.stubs.dir, else found from where this class was loaded
 * (stubs/target/classes, a jar in stubs/target, or the source file in stubs/src/main/java/stubs),
 * else the working directory (or its stubs/ folder).
 *
 * <p>TLS: on start, if &lt;tls-dir&gt;/keystore.p12 or truststore.p12 is missing, a self-signed certificate
 * for the host names below is made with the JDK's keytool: keystore.p12 (key + certificate),
 * gif-service.crt (PEM, for curl --cacert) and truststore.p12 (the certificate as a trusted entry,
 * for -Djavax.net.ssl.trustStore). Store password: {@value #STORE_PASSWORD}.
 */
public final class GifService {
    /** Host of the API, fixed in ChatMediaCatalog. */
    public static final String API_HOST = "api.giphy.com";
    /** Host of the GIF files handed out; the one the client's HUD preview also uses. */
    public static final String MEDIA_HOST = "media.giphy.com";
    public static final String STORE_PASSWORD = "changeit";
    static final String ALIAS = "uuo-gif-service";
    static final String[] CERT_NAMES = {API_HOST, MEDIA_HOST, "localhost"};

    private final Path gifDir;
    private final String key;
    private final int publicPort;
    /** Name (without .gif) to lower-case tags, sorted by name. */
    private final Map<String, List<String>> gifs;
    /** alias.&lt;id&gt;=&lt;file&gt;.gif entries of tags.properties: media ids served as one of the GIFs. */
    private final Map<String, String> aliases = new TreeMap<>();

    GifService(Path gifDir, String key, int publicPort) throws IOException {
        this.gifDir = gifDir;
        this.key = key;
        this.publicPort = publicPort;
        Properties tags = readTags(gifDir);
        this.gifs = loadGifs(gifDir, tags);
        for (String entry : tags.stringPropertyNames())
            if (entry.startsWith("alias."))
                aliases.put(entry.substring("alias.".length()), tags.getProperty(entry).trim().replaceFirst("(?i)\\.gif$", ""));
    }

    private static Properties readTags(Path dir) throws IOException {
        Properties tags = new Properties();
        Path tagFile = dir.resolve("tags.properties");
        if (Files.isRegularFile(tagFile))
            try (Reader reader = Files.newBufferedReader(tagFile, StandardCharsets.UTF_8)) { tags.load(reader); }
        return tags;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>();
        boolean makeTlsOnly = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--make-tls")) { makeTlsOnly = true; continue; }
            if (arg.equals("--help") || arg.equals("-h")) { usage(); return; }
            if (!arg.startsWith("--") || i + 1 >= args.length) { usage(); System.exit(2); }
            options.put(arg.substring(2), args[++i]);
        }
        Path stubs = stubsDir();
        Path tlsDir = Path.of(setting(options, "tls-dir", "uuo.gif.tls.dir",
                stubs.resolve("target").resolve("tls").toString())).toAbsolutePath().normalize();
        ensureTls(tlsDir);
        if (makeTlsOnly) {
            System.out.println("TLS files in " + tlsDir);
            return;
        }
        int port = Integer.parseInt(setting(options, "port", "uuo.gif.port", "443"));
        InetAddress bind = InetAddress.getByName(setting(options, "bind", "uuo.gif.bind", "127.0.0.1"));
        if (!bind.isLoopbackAddress())
            throw new IllegalArgumentException("Refusing to bind to a non-loopback address: " + bind);
        String key = setting(options, "key", "uuo.gif.key", "local-dev-key");
        Path gifDir = Path.of(setting(options, "gifs", "uuo.gif.dir", stubs.resolve("gifs").toString()))
                .toAbsolutePath().normalize();

        GifService service = new GifService(gifDir, key, port);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(tlsDir)));
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        System.out.println("GIF service stand-in on https://" + bind.getHostAddress() + ":" + port
                + " for " + API_HOST + " and " + MEDIA_HOST + "; " + service.gifs.size() + " GIFs from " + gifDir
                + "; certificate " + tlsDir.resolve("gif-service.crt") + "; api_key " + key);
    }

    private static void usage() {
        System.out.println("usage: GifService [--port 443] [--bind 127.0.0.1] [--key local-dev-key]"
                + " [--gifs DIR] [--tls-dir DIR] [--make-tls]");
    }

    private static String setting(Map<String, String> options, String option, String property, String fallback) {
        String value = options.get(option);
        if (value == null) value = System.getProperty(property);
        return value == null || value.isBlank() ? fallback : value;
    }

    /** The stubs folder: uuo.stubs.dir, else from this class's location, else the working directory. */
    static Path stubsDir() {
        String configured = System.getProperty("uuo.stubs.dir", "");
        if (!configured.isBlank()) return Path.of(configured).toAbsolutePath().normalize();
        try {
            Path location = Path.of(GifService.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .toAbsolutePath().normalize();
            for (Path p = location; p != null; p = p.getParent())
                if (Files.isDirectory(p.resolve("gifs")) && Files.isRegularFile(p.resolve("hosts"))) return p;
        } catch (Exception ignored) {
            // Source-file mode or an unusual class loader; fall through.
        }
        Path cwd = Path.of("").toAbsolutePath();
        if (Files.isDirectory(cwd.resolve("stubs").resolve("gifs"))) return cwd.resolve("stubs");
        return cwd;
    }

    // ---------------------------------------------------------------- GIFs

    private static Map<String, List<String>> loadGifs(Path dir, Properties tags) throws IOException {
        Map<String, List<String>> found = new TreeMap<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.sorted(Comparator.comparing(Path::toString)).toList()) {
                String fileName = file.getFileName().toString();
                if (!fileName.toLowerCase(Locale.ROOT).endsWith(".gif") || !Files.isRegularFile(file)) continue;
                String name = fileName.substring(0, fileName.length() - 4);
                if (!name.matches("[A-Za-z0-9_-]+")) continue;
                List<String> list = new ArrayList<>();
                list.add(name.toLowerCase(Locale.ROOT));
                for (String tag : tags.getProperty(fileName, "").split(","))
                    if (!tag.isBlank()) list.add(tag.trim().toLowerCase(Locale.ROOT));
                found.put(name, List.copyOf(list));
            }
        }
        if (found.isEmpty()) throw new IOException("No .gif files in " + dir);
        return found;
    }

    /** Every word of the query must be the start of the GIF's name or of one of its tags. */
    private List<String> search(String query) {
        String[] words = query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        List<String> matched = new ArrayList<>();
        next:
        for (Map.Entry<String, List<String>> gif : gifs.entrySet()) {
            boolean any = false;
            for (String word : words) {
                if (word.isEmpty()) continue;
                any = true;
                if (gif.getValue().stream().noneMatch(tag -> tag.startsWith(word))) continue next;
            }
            if (any) matched.add(gif.getKey());
        }
        return matched;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                status = send(exchange, 405, "application/json", error(405, "Method not allowed"));
            } else if (path.equals("/v1/gifs/trending") || path.equals("/v1/gifs/search")) {
                status = api(exchange, path.endsWith("/search"));
            } else if (path.startsWith("/media/") && path.endsWith(".gif")) {
                String name = mediaName(path.substring("/media/".length(), path.length() - 4));
                if (name != null) {
                    status = send(exchange, 200, "image/gif", Files.readAllBytes(gifDir.resolve(name + ".gif")));
                } else {
                    status = send(exchange, 404, "application/json", error(404, "Not found"));
                }
            } else {
                status = send(exchange, 404, "application/json", error(404, "Not found"));
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                    + path + " -> " + status);
        } catch (IOException | RuntimeException failure) {
            System.out.println("request failed: " + failure);
            throw failure;
        }
    }

    private int api(HttpExchange exchange, boolean isSearch) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String given = query.get("api_key");
        if (given == null || given.isEmpty())
            return send(exchange, 401, "application/json", error(401, "No API key found in request"));
        if (!given.equals(key))
            return send(exchange, 403, "application/json", error(403, "Invalid authentication credentials"));
        List<String> names = isSearch ? search(query.getOrDefault("q", "")) : new ArrayList<>(gifs.keySet());
        int limit = clamp(query.get("limit"), 25, 1, 50), offset = clamp(query.get("offset"), 0, 0, 4999);
        List<String> page = names.subList(Math.min(offset, names.size()), Math.min(names.size(), offset + limit));
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (int i = 0; i < page.size(); i++) {
            String name = page.get(i), url = mediaUrl(name);
            if (i > 0) json.append(',');
            // Compact JSON: ChatMediaCatalog's pattern allows no spaces, and needs "url" before the
            // first '}' inside "fixed_width_small".
            json.append("{\"type\":\"gif\",\"id\":\"").append(name).append("\",\"url\":\"").append(url)
                    .append("\",\"title\":\"").append(escape(String.join(" ", gifs.get(name)))).append("\",\"rating\":\"g\",")
                    .append("\"images\":{")
                    .append("\"fixed_width_small\":{\"url\":\"").append(url).append("\",\"width\":\"48\",\"height\":\"48\"},")
                    .append("\"original\":{\"url\":\"").append(url).append("\",\"width\":\"48\",\"height\":\"48\"}")
                    .append("}}");
        }
        json.append("],\"pagination\":{\"total_count\":").append(names.size()).append(",\"count\":").append(page.size())
                .append(",\"offset\":").append(offset).append("},\"meta\":{\"status\":200,\"msg\":\"OK\"}}");
        return send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * "name" (from /media/name.gif) or "id/anything" (the GIF service's /media/id/giphy.gif form),
     * id being a GIF name or an alias.id from tags.properties; null if unknown.
     */
    private String mediaName(String rest) {
        int slash = rest.indexOf('/');
        String id = slash < 0 ? rest : rest.substring(0, slash);
        if (slash >= 0 && rest.indexOf('/', slash + 1) >= 0) return null;
        String name = aliases.getOrDefault(id, id);
        return gifs.containsKey(name) ? name : null;
    }

    private String mediaUrl(String name) {
        return "https://" + MEDIA_HOST + (publicPort == 443 ? "" : ":" + publicPort) + "/media/" + name + ".gif";
    }

    private static int clamp(String value, int fallback, int min, int max) {
        try { return value == null ? fallback : Math.max(min, Math.min(max, Integer.parseInt(value.trim()))); }
        catch (NumberFormatException e) { return fallback; }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null) return result;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            result.putIfAbsent(name, value);
        }
        return result;
    }

    private static byte[] error(int status, String message) {
        return ("{\"data\":[],\"meta\":{\"status\":" + status + ",\"msg\":\"" + escape(message) + "\"},\"message\":\""
                + escape(message) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type.equals("application/json") ? type + "; charset=utf-8" : type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        return status;
    }

    // ---------------------------------------------------------------- TLS

    private static SSLContext sslContext(Path tlsDir) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(tlsDir.resolve("keystore.p12"))) {
            store.load(input, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes keystore.p12, gif-service.crt and truststore.p12 in tlsDir unless both stores are there.
     * They are built in a fresh sibling folder that is then renamed, so a reader never sees half.
     */
    static void ensureTls(Path tlsDir) throws IOException, InterruptedException {
        if (Files.isRegularFile(tlsDir.resolve("keystore.p12")) && Files.isRegularFile(tlsDir.resolve("truststore.p12")))
            return;
        Files.createDirectories(tlsDir.getParent());
        Path work = Files.createTempDirectory(tlsDir.getParent(), tlsDir.getFileName() + ".new-");
        try {
            // Readable by every local user (the client may run as another user); no secrets here.
            try { Files.setPosixFilePermissions(work, PosixFilePermissions.fromString("rwxr-xr-x")); }
            catch (UnsupportedOperationException notPosix) { /* keep the default */ }
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            StringBuilder san = new StringBuilder("SAN=");
            for (String name : CERT_NAMES) san.append("dns:").append(name).append(',');
            san.append("ip:127.0.0.1");
            run(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
                    "-validity", "3650", "-dname", "CN=" + API_HOST + ", OU=UUO-Cord local GIF service stand-in",
                    "-ext", san.toString(), "-ext", "EKU=serverAuth",
                    "-storetype", "PKCS12", "-keystore", work.resolve("keystore.p12").toString(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            run(keytool, "-exportcert", "-rfc", "-alias", ALIAS, "-storetype", "PKCS12",
                    "-keystore", work.resolve("keystore.p12").toString(), "-storepass", STORE_PASSWORD,
                    "-file", work.resolve("gif-service.crt").toString());
            run(keytool, "-importcert", "-noprompt", "-alias", ALIAS, "-file", work.resolve("gif-service.crt").toString(),
                    "-storetype", "PKCS12", "-keystore", work.resolve("truststore.p12").toString(),
                    "-storepass", STORE_PASSWORD);
            if (Files.isDirectory(tlsDir)) {
                // Incomplete leftovers: replace them.
                if (Files.isRegularFile(tlsDir.resolve("keystore.p12")) && Files.isRegularFile(tlsDir.resolve("truststore.p12")))
                    return; // made meanwhile by another process
                deleteTree(tlsDir);
            }
            try {
                Files.move(work, tlsDir, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException raced) {
                // Another process renamed its folder into place first.
                if (!Files.isRegularFile(tlsDir.resolve("truststore.p12"))) throw raced;
            }
            System.out.println("Made a self-signed certificate for " + String.join(", ", CERT_NAMES) + " in " + tlsDir);
        } finally {
            if (Files.exists(work)) deleteTree(work);
        }
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0)
            throw new IOException("keytool failed: " + String.join(" ", command) + "\n" + new String(output, StandardCharsets.UTF_8));
    }

    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }
}
