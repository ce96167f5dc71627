/*
 * Tests PackageUpdater against a local HTTP server that serves package bytes by "<hash>.jar" and
 * can fail a set number of requests. Each test seeds the served map through publish, builds a
 * format 2 manifest with the two hashes and sizes, and runs install, matches or packs on an app
 * folder under the temporary directory. The checks cover switching versions and keeping the
 * previous one, rejecting bytes that do not hash right, rejecting malformed manifests, and
 * refusing an update while update.lock is held.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageUpdaterTest {
    @TempDir Path directory;
    private HttpServer server;
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * The number of requests still to answer with 500.
     */
    private final AtomicInteger failuresLeft = new AtomicInteger();

    @BeforeEach
    void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/packages/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath().substring("/files/packages/".length()));
            // A request for an unknown name fails without using up failuresLeft because of the
            // short-circuit. A known name uses one up, so after set(2) the first two requests
            // fail.
            if (body == null || failuresLeft.getAndDecrement() > 0) body = null;
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() { server.stop(0); }

    private URI base() { return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"); }

    private String publish(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Hashes a real file through PackageUpdater.hash, so the served name matches the updater's
        // own hashing.
        Path file = Files.write(Files.createTempFile(directory, "pack", ".bin"), bytes);
        String hash = PackageUpdater.hash(file);
        served.put(hash + ".jar", bytes);
        return hash;
    }

    /**
     * A format 2 manifest listing the launcher as package 0 and the client as package 1.
     */
    private static Properties manifest(String launcher, String client, long launcherSize, long clientSize) {
        Properties manifest = new Properties();
        manifest.setProperty("update.format", "2");
        manifest.setProperty("package.count", "2");
        manifest.setProperty("launcher.sha256", launcher);
        manifest.setProperty("client.sha256", client);
        manifest.setProperty("package.0.sha256", launcher);
        manifest.setProperty("package.0.size", String.valueOf(launcherSize));
        manifest.setProperty("package.1.sha256", client);
        manifest.setProperty("package.1.size", String.valueOf(clientSize));
        return manifest;
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) { properties.load(input); }
        return properties;
    }

    @Test
    void installsVerifiesAndSwitchesThenMatches() throws IOException {
        Path app = directory.resolve("app");
        Files.createDirectories(app);
        Files.writeString(app.resolve("current.properties"), "launcher.jar=versions/old-launcher.jar\nclient.jar=versions/old-client.jar\n");
        String launcher = publish("launcher v2"), client = publish("client v2");
        // The sizes are the byte lengths of "launcher v2" and "client v2", 11 and 9, so progress
        // must end at 20 of 20.
        Properties manifest = manifest(launcher, client, 11, 9);
        failuresLeft.set(2); // two failed attempts, the third of the retries succeeds
        long[] last = new long[2];
        PackageUpdater.install(app, manifest, base(), (done, total) -> { last[0] = done; last[1] = total; });

        assertEquals(20, last[1]);
        assertEquals(last[1], last[0]);
        Properties current = load(app.resolve("current.properties"));
        assertEquals("versions/UUOCord-launcher-" + launcher + ".jar", current.getProperty("launcher.jar"));
        assertEquals("client v2", Files.readString(app.resolve(current.getProperty("client.jar"))));
        // previous.properties keeps the paths that were active before the switch.
        assertEquals("versions/old-launcher.jar", load(app.resolve("previous.properties")).getProperty("launcher.jar"));
        assertTrue(load(app.resolve("package-receipts.properties")).containsKey(client));
        assertTrue(PackageUpdater.matches(app, manifest));

        // Overwriting the installed client makes matches false, so it has to look at file contents
        // and not only at the paths.
        Files.writeString(app.resolve(current.getProperty("client.jar")), "tampered");
        assertFalse(PackageUpdater.matches(app, manifest));
    }

    @Test
    void failedVerificationLeavesTheActiveVersion() throws IOException {
        Path app = directory.resolve("app");
        Files.createDirectories(app);
        Files.writeString(app.resolve("current.properties"), "launcher.jar=versions/old.jar\n");
        String launcher = publish("launcher v3"), client = publish("client v3");
        served.put(client + ".jar", "client v4".getBytes(StandardCharsets.UTF_8)); // same size, other bytes
        // The wrong bytes must fail with an integrity message and leave current.properties
        // untouched.
        IOException failure = assertThrows(IOException.class,
                () -> PackageUpdater.install(app, manifest(launcher, client, 11, 9), base(), (done, total) -> { }));
        assertTrue(failure.getMessage().contains("integrity"));
        assertEquals("versions/old.jar", load(app.resolve("current.properties")).getProperty("launcher.jar"));
        assertFalse(Files.exists(app.resolve("previous.properties")));
    }

    @Test
    void refusesBadManifests() {
        // Each variant breaks one rule: format 1, a single package, an uppercase hash, a zero
        // size, a client hash missing from the packages, one hash listed with two sizes, and a
        // count that is not a number.
        String a = "a".repeat(64), b = "b".repeat(64);
        Properties wrongFormat = manifest(a, b, 1, 1);
        wrongFormat.setProperty("update.format", "1");
        Properties oneOnly = manifest(a, b, 1, 1);
        oneOnly.setProperty("package.count", "1");
        Properties badHash = manifest(a, "B".repeat(64), 1, 1);
        Properties emptyPackage = manifest(a, b, 1, 0);
        Properties notListed = manifest(a, b, 1, 1);
        notListed.setProperty("client.sha256", "c".repeat(64));
        Properties conflicting = manifest(a, a, 1, 2);
        Properties notNumeric = manifest(a, b, 1, 1);
        notNumeric.setProperty("package.count", "two");
        for (Properties manifest : new Properties[]{wrongFormat, oneOnly, badHash, emptyPackage, notListed, conflicting, notNumeric}) {
            assertThrows(IOException.class, () -> PackageUpdater.packs(manifest), manifest.toString());
        }
    }

    @Test
    void heldLockRefusesASecondUpdate() throws IOException {
        Path app = directory.resolve("app");
        Files.createDirectories(app);
        // Holds an exclusive lock on update.lock while install runs, and install must fail rather
        // than wait for it.
        try (var channel = java.nio.channels.FileChannel.open(app.resolve("update.lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
             var lock = channel.lock()) {
            IOException failure = assertThrows(IOException.class, () -> PackageUpdater.install(app,
                    manifest("a".repeat(64), "b".repeat(64), 1, 1), base(), (done, total) -> { }));
            assertTrue(failure.getMessage().contains("already updating"));
        }
    }
}
