// Stand-in for the game's update server (HTTP on the game port + 1), which this project does not hold.
// It publishes one folder: UUOCord-Launcher.jar, UUOCord-Client.jar and publish.properties
// (launcher.version, client.version, update.format 1 or 2), re-read on every request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

final class UpdateServer {
    static final String LAUNCHER = "UUOCord-Launcher.jar", CLIENT = "UUOCord-Client.jar", SETTINGS = "publish.properties";
    private static final Map<Path, String> HASHES = new HashMap<>(); // "size:mtime:hash" per jar

    private UpdateServer() {}

    /** The published settings, read fresh so a version change takes effect while running. */
    static Properties settings(Path folder) {
        Properties settings = new Properties();
        try (InputStream input = Files.newInputStream(folder.resolve(SETTINGS))) { settings.load(input); }
        catch (IOException missing) { /* defaults below */ }
        settings.putIfAbsent("launcher.version", "0.0.0");
        settings.putIfAbsent("client.version", "0.0.0");
        settings.putIfAbsent("update.format", "1");
        return settings;
    }

    static void start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) { handle(folder, exchange); }
            catch (Exception failure) { System.err.println("update server: " + failure); }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void handle(Path folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("GET")) { send(exchange, 405, "GET only\n"); return; }
        if (path.equals("/manifest")) {
            String manifest;
            try { manifest = manifest(folder); }
            catch (IOException missing) { send(exchange, 503, "Nothing published: " + missing.getMessage() + "\n"); return; }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
            byte[] body = manifest.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            return;
        }
        Path file = null;
        if (path.equals("/files/" + LAUNCHER) || path.equals("/files/" + CLIENT)) file = folder.resolve(path.substring(7));
        else if (path.matches("/files/packages/[a-f0-9]{64}\\.jar")) {
            String wanted = path.substring(16, 80);
            for (String name : new String[]{LAUNCHER, CLIENT}) {
                Path jar = folder.resolve(name);
                if (Files.isRegularFile(jar) && sha256(jar).equals(wanted)) file = jar;
            }
        }
        if (file == null || !Files.isRegularFile(file)) { send(exchange, 404, "Not found\n"); return; }
        exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
        exchange.sendResponseHeaders(200, Files.size(file)); // Content-Length
        try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
    }

    /** The manifest computed from the two published jars and the settings file. */
    static String manifest(Path folder) throws IOException {
        Properties settings = settings(folder);
        Path launcher = folder.resolve(LAUNCHER), client = folder.resolve(CLIENT);
        for (Path jar : new Path[]{launcher, client}) if (!Files.isRegularFile(jar)) throw new IOException(jar.getFileName().toString());
        StringBuilder text = new StringBuilder("# UUO-Cord stand-in manifest\n");
        text.append("launcher.version=").append(settings.getProperty("launcher.version")).append('\n');
        text.append("client.version=").append(settings.getProperty("client.version")).append('\n');
        text.append("launcher.sha256=").append(sha256(launcher)).append('\n');
        text.append("client.sha256=").append(sha256(client)).append('\n');
        if ("2".equals(settings.getProperty("update.format").trim())) {
            text.append("update.format=2\npackage.count=2\n");
            Path[] packages = {launcher, client};
            for (int index = 0; index < packages.length; index++) {
                text.append("package.").append(index).append(".sha256=").append(sha256(packages[index])).append('\n');
                text.append("package.").append(index).append(".size=").append(Files.size(packages[index])).append('\n');
            }
        }
        return text.toString();
    }

    /** Lower-case hex SHA-256, recomputed whenever the file's size or time changes. */
    static synchronized String sha256(Path file) throws IOException {
        String stamp = Files.size(file) + ":" + Files.getLastModifiedTime(file).toMillis() + ":";
        String cached = HASHES.get(file);
        if (cached != null && cached.startsWith(stamp)) return cached.substring(stamp.length());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[1 << 16];
                for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
            }
            String hash = HexFormat.of().formatHex(digest.digest());
            HASHES.put(file, stamp + hash);
            return hash;
        } catch (java.security.NoSuchAlgorithmException impossible) { throw new IOException(impossible); }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
