/*
 * Runs the launcher end to end, one scripted LauncherDriver JVM per launcher run. Each test
 * publishes files for a stubs.GameServer child process and points the launcher's fixed slot ports
 * at that server through relay sockets. It then asserts on the driver's STATUS and STATE lines and
 * on the files left in the temporary install. prepare builds an install whose jars and
 * current.properties already match the launcher under test, so only what a test publishes
 * differently changes the outcome. Relays, servers, logs and preferences are per test, and stop
 * tears the relays and servers down after each one.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launcher jobs 1-7 (shared/jobs.md) through {@link LauncherMain} as the player runs it: each launcher runs in a JVM of
 * its own ({@link LauncherDriver}) against the stand-in server ({@code stubs.GameServer}, a child process). The
 * launcher's slots are fixed ports, so the test gives it a loopback address of its own (127.0.0.x) and relays that
 * address's slot ports to the stand-in's real ports; the stand-ins of the player's starters write their arguments to
 * files the test reads.
 */
class LauncherJobsTest {
    /**
     * The launcher's two fixed game slots. route also relays slot + 1 for each, the update port
     * that the server opens at its game port + 1.
     */
    private static final int SLOT = 25575, SECOND_SLOT = 25565;
    /**
     * The java binary of the JDK running the tests, used for both the launcher and the server
     * child JVMs.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * The nearest ancestor of the working directory that holds stubs/accounts.properties, or null
     * when there is none.
     */
    private static final Path ROOT = root();
    private static final byte[] CLIENT = "installed client 0.9.148".getBytes(StandardCharsets.UTF_8);
    /**
     * Built once by launcherJar() and reused by every test in this JVM.
     */
    private static byte[] launcherJar;

    @TempDir Path dir;
    private Path install, app;
    private String host;
    private int runs;
    /**
     * Maps a slot to a real port. Relay threads read it on each accepted connection while a test
     * may retarget a slot, hence the concurrent map.
     */
    private final Map<Integer, Integer> routes = new ConcurrentHashMap<>();
    /**
     * Keyed by game port, so a test can stop one server and start another.
     */
    private final Map<Integer, Process> servers = new HashMap<>();
    private final List<AutoCloseable> cleanup = new ArrayList<>();

    @BeforeEach
    void prepare() throws Exception {
        // assumeTrue skips the test rather than failing it when there is no display.
        assumeTrue(System.getenv("DISPLAY") != null, "the launcher window needs a display (xvfb-run)");
        for (int x = 2; x < 60 && host == null; x++)
            if (!listening("127.0.0." + x, SLOT) && !listening("127.0.0." + x, SECOND_SLOT)) host = "127.0.0." + x;
        assumeTrue(host != null, "no loopback address with free launcher slots");
        install = dir.resolve("install"); app = install.resolve("app");
        Files.createDirectories(app.resolve("versions"));
        // Installs the launcher under test as its versioned jar, so a server that publishes the
        // same bytes needs no update.
        Files.write(app.resolve("versions/UUOCord-Launcher-0.9.148.jar"), launcherJar());
        Files.setLastModifiedTime(app.resolve("versions/UUOCord-Launcher-0.9.148.jar"),
                FileTime.fromMillis(System.currentTimeMillis() - 3_600_000)); // not just updated: no resume, no relaunch
        Files.write(app.resolve("versions/UUOCord-Client-0.9.148.jar"), CLIENT);
        Files.writeString(app.resolve("current.properties"),
                "launcher.jar=versions/UUOCord-Launcher-0.9.148.jar\nclient.jar=versions/UUOCord-Client-0.9.148.jar\n");
        // Executable scripts under the starter names. The client's arguments end up in
        // client-args.txt and the restart's in restart-args.txt.
        starter("UUO-Cord-Client.exe", "client-args.txt");
        starter("UUO-Cord.exe", "restart-args.txt");
    }

    @AfterEach
    void stop() throws Exception {
        // Closing a relay listener ends its accept loop. Piped connections end once their server
        // is destroyed below.
        Collections.reverse(cleanup);
        for (AutoCloseable closeable : cleanup) closeable.close();
        for (Process server : servers.values()) server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }

    @Test
    void startsConnectedThenSignsInWithPasswordAndStartsTheClient() throws Exception {   // jobs 1 and 2
        int server = server(publish("publish", "0.9.148", 1, launcherJar(), CLIENT));
        route(SLOT, server);
        // Three sign-ins in one run: a wrong password, then empty fields, then the right account.
        // After the last one the launcher starts the client and must exit by itself.
        Run run = launcher("wait Connected securely", "state",
                "fill alice wrong", "click signin", "wait Incorrect username or password.",
                "fill", "click signin", "wait Enter your username and password.",
                "fill alice alice123", "click signin", "await-exit");
        assertEquals(0, run.exit, run.out);
        assertTrue(run.statuses().contains("Connected securely \u2022 " + host), run.out);
        assertEquals("true", run.state(0).get("signin"), run.out);
        List<String> args = Files.readAllLines(waitFile(install.resolve("client-args.txt")));
        // The session token changes every run, so args.get(1) is compared with itself. The port is
        // the slot the launcher used, not the server's real port.
        assertEquals(List.of("--session", args.get(1), "--host", host, "--port", "25575", "--account", "alice"), args);
        // Asks the server directly on its real game port, bypassing the relay.
        assertTrue(ask(server, "SESSION|" + args.get(1)).startsWith("SESSION_OK|"), "the client's session is live");
    }

    @Test
    void rememberedLoginResumesUntilTheServerRefusesTheToken() throws Exception {   // job 3
        Path publish = publish("publish", "0.9.148", 1, launcherJar(), CLIENT);
        route(SLOT, server(publish));
        // The first run ticks remember before signing in, so the details are stored under the
        // prefs root that runs of one test share.
        assertEquals(0, launcher("wait Connected securely", "remember", "fill alice alice123", "click signin", "await-exit").exit);
        Files.delete(waitFile(install.resolve("client-args.txt")));

        Run resumed = launcher("wait Details remembered|Connected securely", "state", "click signin", "await-exit");
        assertEquals(0, resumed.exit, resumed.out);
        assertTrue(resumed.statuses().contains("Details remembered \u2022 click Sign In"), resumed.out);
        // The password field shows 12 characters although no password was typed in this run.
        assertEquals(List.of("alice", "12", "true"), List.of(resumed.state(0).get("user"), resumed.state(0).get("password"),
                resumed.state(0).get("remember")), "account and placeholder password restored");
        List<String> args = Files.readAllLines(waitFile(install.resolve("client-args.txt")));   // only RESUME can sign in
        // Index 7 is the value after --account in the argument layout checked in the first test.
        assertEquals("alice", args.get(7));                                                    // with the placeholder

        Files.delete(install.resolve("client-args.txt"));                  // a restarted server that forgot its sign-ins
        // Stops the server and deletes its sessions file, then starts a new server on the same
        // folder. route only retargets the relay already bound to the slot.
        servers.remove(routes.get(SLOT)).destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        Files.delete(publish.resolve("sessions.properties"));
        route(SLOT, server(publish));
        // No await-exit here: the driver ends the run after the last state, so DRIVER END is
        // checked instead of the exit code.
        Run refused = launcher("wait Details remembered", "click signin", "wait Remembered login expired", "state");
        assertTrue(refused.out.contains("DRIVER END"), refused.out);
        assertEquals("0", refused.state(0).get("password"), refused.out);
        assertFalse(Files.exists(install.resolve("client-args.txt")));
        // A fresh run shows the plain connected status, so the token was not kept.
        Run next = launcher("wait Connected securely|Details remembered");
        assertTrue(next.statuses().contains("Connected securely \u2022 " + host), "token forgotten:\n" + next.out);
    }

    @Test
    void mismatchedFilesInstallTheFormat1UpdateAndRestart() throws Exception {   // job 4
        // Seeded random bytes whose sizes differ from the installed jars, so both files mismatch.
        byte[] launcher = bytes(700_000, 1), client = bytes(900_000, 2);
        route(SLOT, server(publish("publish", "0.9.148", 1, launcher, client)));
        Properties before = properties(app.resolve("current.properties"));
        Run run = launcher("wait Mandatory update found", "await-exit");
        assertEquals(0, run.exit, run.out);
        assertTrue(run.statuses().contains("Downloading mandatory update..."), run.out);
        // Format 1 overwrites the versioned jars in place under the same names.
        assertArrayEquals(launcher, Files.readAllBytes(app.resolve("versions/UUOCord-Launcher-0.9.148.jar")));
        assertArrayEquals(client, Files.readAllBytes(app.resolve("versions/UUOCord-Client-0.9.148.jar")));
        // Exactly two entries, the jars, so no temporary download is left behind.
        try (Stream<Path> versions = Files.list(app.resolve("versions"))) { assertEquals(2, versions.count(), "no partial files left"); }
        // The paths stay the same, so current.properties is unchanged and previous.properties
        // records the same content.
        assertEquals(before, properties(app.resolve("current.properties")));
        assertEquals(before, properties(app.resolve("previous.properties")));
        assertEquals(List.of("--post-update-visible"), Files.readAllLines(waitFile(install.resolve("restart-args.txt"))));
    }

    @Test
    void packageUpdateFormat2FromTheSecondSlotSwitchesAndRestarts() throws Exception {   // jobs 5 and 1 (slot 25565)
        byte[] launcher = bytes(300_000, 3), client = bytes(400_000, 4);
        // Only the second slot is routed. Nothing listens on the first slot at host, so the
        // launcher has to use the second.
        route(SECOND_SLOT, server(publish("publish", "0.9.149", 2, launcher, client)));
        Properties before = properties(app.resolve("current.properties"));
        Run run = launcher("wait Mandatory update found", "await-exit");
        assertEquals(0, run.exit, run.out);
        String launcherHash = hash(launcher), clientHash = hash(client);
        // Format 2 stores each download under packages/, named by its lowercase SHA-256 hex.
        // current.properties then points at per-hash copies under versions/.
        assertArrayEquals(launcher, Files.readAllBytes(app.resolve("packages/" + launcherHash + ".jar")));
        assertArrayEquals(client, Files.readAllBytes(app.resolve("packages/" + clientHash + ".jar")));
        assertEquals(Map.of("launcher.jar", "versions/UUOCord-launcher-" + launcherHash + ".jar",
                "client.jar", "versions/UUOCord-client-" + clientHash + ".jar"), properties(app.resolve("current.properties")));
        assertArrayEquals(client, Files.readAllBytes(app.resolve("versions/UUOCord-client-" + clientHash + ".jar")));
        assertTrue(properties(app.resolve("package-receipts.properties")).keySet().containsAll(List.of(launcherHash, clientHash)));
        assertEquals(before, properties(app.resolve("previous.properties")));
        assertEquals(List.of("--post-update-visible"), Files.readAllLines(waitFile(install.resolve("restart-args.txt"))));
    }

    @Test
    void gameAndUpdateServerWithDifferentVersionsStopTheStart() throws Exception {   // job 6
        route(SLOT, server(publish("game", "0.9.150", 1, launcherJar(), CLIENT)));
        // route(SLOT, …) already relayed SLOT + 1 to the first server's update port, so this call
        // only retargets it to the second server's. SLOT + 1 is not a game slot, so route does not
        // recurse.
        route(SLOT + 1, server(publish("update", "0.9.151", 1, launcherJar(), CLIENT)) + 1);
        // Alternatives in the wait let the run end on any outcome; the assertions then tell which
        // one happened.
        Run run = launcher("wait different versions|Mandatory|Unexpected|unavailable", "state");
        assertTrue(run.statuses().stream().anyMatch(text -> text.contains("The game server and update server have different versions.")), run.out);
        assertEquals("false", run.state(0).get("signin"));
        assertFalse(Files.exists(app.resolve("previous.properties")), "nothing installed");
    }

    @Test
    void serverDownGivesUpAfterThreeAttempts() throws Exception {   // job 6
        // Nothing is routed, so every connection to either slot is refused.
        Run run = launcher("wait unavailable|Connected|Mandatory", "state");
        assertTrue(run.statuses().contains("Connecting to " + host + " (attempt 3 of 3)..."), run.out);
        assertTrue(run.statuses().get(run.statuses().size() - 1).contains("ERROR: Server unavailable after 3 attempts."), run.out);
        assertEquals("false", run.state(0).get("signin"));
    }

    @Test
    void windowBarDragsMinimisesMaximisesAndCloses() throws Exception {   // job 7
        // State indexes: 0 at start, 1 after the drag, 2 after max, 3 after the double click, 4
        // after min.
        Run run = launcher("state", "drag 40 30", "state", "click max", "state", "dblclick", "state",
                "click min", "state", "click close", "await-exit");
        assertEquals(0, run.exit, "the close button ends the launcher:\n" + run.out);
        Map<String, String> start = run.state(0), dragged = run.state(1);
        // within 1 px: the bar sits inside the window's 1 px border and the launcher moves the frame by the
        // pointer's offset in the bar, so the frame lands 1 px off (LauncherMain windowTitleBar)
        assertEquals(Integer.parseInt(start.get("x")) + 40, Integer.parseInt(dragged.get("x")), 1, run.out);
        assertEquals(Integer.parseInt(start.get("y")) + 30, Integer.parseInt(dragged.get("y")), 1, run.out);
        boolean maximises = Boolean.parseBoolean(start.get("maxSupported"));   // not without a window manager
        // 6 is MAXIMIZED_BOTH, 0 NORMAL and 1 ICONIFIED. Without maximise support the click leaves
        // the frame at 0.
        assertEquals(maximises ? "6" : "0", run.state(2).get("frame"), run.out);
        assertEquals("0", run.state(3).get("frame"), "a double click on the bar restores:\n" + run.out);
        assertEquals("1", run.state(4).get("frame"), run.out);
    }

    // ---------------------------------------------------------------- the launcher, the stand-ins, the install

    private record Run(int exit, String out) {
        List<String> statuses() { return lines("STATUS "); }
        Map<String, String> state(int index) {
            Map<String, String> state = new HashMap<>();
            // The key ends at the first '=' and the value runs to the end of the pair, so a value
            // may contain '=' but not a space.
            for (String pair : lines("STATE ").get(index).split(" ")) state.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
            return state;
        }
        private List<String> lines(String prefix) {
            return out.lines().filter(line -> line.startsWith(prefix)).map(line -> line.substring(prefix.length())).toList();
        }
    }

    /** Runs the launcher with the driver's commands in a JVM of its own, as the player's machine would. */
    private Run launcher(String... commands) throws Exception {
        Path log = dir.resolve("launcher-" + ++runs + ".log");
        // The installed launcher jar comes first on the classpath, then the folder holding the
        // driver. The prefs root under the test folder keeps remembered details apart between
        // tests but shared between one test's runs.
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", app.resolve("versions/UUOCord-Launcher-0.9.148.jar")
                + File.pathSeparator + Path.of(LauncherDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "-Duuo.host=" + host, "-Duuo.app.dir=" + app, "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"),
                "-Dstdout.encoding=UTF-8", "launcher.LauncherDriver"));
        command.addAll(List.of(commands));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        // stubs/bin goes first on PATH so its commands shadow the system's.
        builder.environment().put("PATH", ROOT.resolve("stubs/bin") + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("UUO_POWERSHELL_LOG", dir.resolve("powershell.log").toString());
        Process process = builder.start();
        // After 60 s the process is killed. The log is read before the assertion, so a hang still
        // reports what the driver printed.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        if (!ended) process.destroyForcibly().waitFor();
        String out = Files.readString(log, StandardCharsets.UTF_8);
        assertTrue(ended, "the launcher did not end:\n" + out);
        return new Run(process.exitValue(), out);
    }

    /** Starts the stand-in server (game port and update port + 1) on free ports; returns the game port. */
    private int server(Path publish) throws Exception {
        // Port 0 finds a free port and the probe then closes. The child binds that port and port +
        // 1, and either can be taken in between, so up to five attempts are made.
        for (int attempt = 0; attempt < 5; attempt++) {
            int port;
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = probe.getLocalPort(); }
            Process process = new ProcessBuilder(JAVA, "-cp", Path.of(stubs.GameServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                    "stubs.GameServer", "--port", String.valueOf(port), "--publish", publish.toString(),
                    "--accounts", ROOT.resolve("stubs/accounts.properties").toString())
                    .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server-" + port + ".log").toFile()).start();
            servers.put(port, process);
            // Waits up to 20 s, stopping early if the child dies. The game port is returned only
            // when both ports accept.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); process.isAlive() && System.nanoTime() < end; Thread.sleep(100))
                if (listening("127.0.0.1", port) && listening("127.0.0.1", port + 1)) return port;
            servers.remove(port).destroyForcibly().waitFor();
        }
        throw new IOException("the stand-in server did not start; see " + dir);
    }

    /** Relays host:slot to the loopback port target (the relay for a slot stays, its target can change). */
    private void route(int slot, int target) throws IOException {
        // A game slot also relays its update port: routing 25575 to 40000 adds 25576 to 40001.
        if (slot == SLOT || slot == SECOND_SLOT) route(slot + 1, target + 1);   // and the update port
        // A slot that is already relayed only gets a new target, which its listener reads on the
        // next connection.
        if (routes.put(slot, target) != null) return;
        ServerSocket listener = new ServerSocket();
        try { listener.bind(new InetSocketAddress(host, slot)); }
        catch (IOException busy) { listener.close(); assumeTrue(false, host + ":" + slot + " is busy"); }
        cleanup.add(listener);
        Thread.ofVirtual().start(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket in = listener.accept();
                    // The target is looked up for each connection. If it does not answer, the
                    // incoming socket is closed so the launcher sees the connection end. Otherwise
                    // two pipes copy the two directions.
                    try { Socket out = new Socket(InetAddress.getLoopbackAddress(), routes.get(slot)); pipe(in, out); pipe(out, in); }
                    catch (IOException down) { in.close(); }
                } catch (IOException closed) { return; }
            }
        });
    }

    private static void pipe(Socket from, Socket to) {
        Thread.ofVirtual().start(() -> {
            // Copies one direction. Closing both sockets at the end or on error also ends the
            // opposite pipe.
            try (from; to) { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException ended) { }
        });
    }

    private Path publish(String name, String version, int format, byte[] launcher, byte[] client) throws IOException {
        // Writes both jars and a publish.properties that gives both the same version and the
        // update format. The folder is passed to the server's --publish option.
        Path folder = Files.createDirectories(dir.resolve(name));
        Files.write(folder.resolve("UUOCord-Launcher.jar"), launcher);
        Files.write(folder.resolve("UUOCord-Client.jar"), client);
        Files.writeString(folder.resolve("publish.properties"),
                "launcher.version=" + version + "\nclient.version=" + version + "\nupdate.format=" + format + "\n");
        return folder;
    }

    /** A stand-in for one of the player's starters next to app/: writes its arguments to a file. */
    private void starter(String name, String output) throws IOException {
        Path file = install.resolve(name), out = install.resolve(output);
        // Prints each argument on its own line to a .tmp file and then renames it, so waitFile
        // never reads a half-written file.
        Files.writeString(file, "#!/bin/sh\nprintf '%s\\n' \"$@\" > '" + out + ".tmp' && mv '" + out + ".tmp' '" + out + "'\n");
        assertTrue(file.toFile().setExecutable(true));
    }

    private static String ask(int port, String line) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            // Discards the server's first line before sending the request, then returns the first
            // reply line.
            in.readLine();
            out.println(line);
            return in.readLine();
        }
    }

    private static boolean listening(String address, int port) {
        try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress(address, port), 500); return true; }
        catch (IOException refused) { return false; }
    }

    private static Path waitFile(Path file) throws InterruptedException {
        // Polls every 100 ms, up to 150 times, so about 15 s.
        for (int tries = 0; tries < 150 && !Files.exists(file); tries++) Thread.sleep(100);
        assertTrue(Files.exists(file), file + " not written");
        return file;
    }

    private static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) { properties.load(input); }
        return properties;
    }

    private static byte[] bytes(int size, long seed) {
        byte[] bytes = new byte[size];
        // Seeded, so each seed yields the same bytes in every run.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static String hash(byte[] bytes) throws Exception {
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** The launcher as built, jarred the way it is installed (the classes of this build). */
    private static synchronized byte[] launcherJar() throws Exception {
        if (launcherJar != null) return launcherJar;
        Path classes = Path.of(LauncherMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // When the classes already come from a jar, its bytes are used as they are.
        if (Files.isRegularFile(classes)) return launcherJar = Files.readAllBytes(classes);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Otherwise the class folder is jarred in sorted path order, with '/' separators and no
        // manifest.
        try (JarOutputStream jar = new JarOutputStream(bytes); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
            }
        }
        return launcherJar = bytes.toByteArray();
    }

    private static Path root() {
        Path path = Path.of("").toAbsolutePath();
        while (path != null && !Files.isRegularFile(path.resolve("stubs/accounts.properties"))) path = path.getParent();
        return path;
    }
}
