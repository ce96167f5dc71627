/*
 * Runs client behaviours that need a separate process: a server child process that the test can
 * kill and restart, or a client in a child JVM that must exit by itself. Each test gets a port
 * from freePortPair or server, logs in through AreaHarness, and then drives the process and reads
 * its output or state. Child JVMs get their own preferences root under the temp folder, and every
 * child process is killed in a finally block or after a timeout, so none outlives its test.
 */
package client;

import static client.AreaHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jme3.font.BitmapText;
import com.jme3.scene.Spatial;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client jobs 22-24 of jobs.md, where the client or the server is a child process: 22 and 23 each with
 * their own stand-in server as a child process, 22 and 24 with the client in a child JVM (it must end).
 */
class ClientJobsServerTest {

    @Test
    void job22CountsDownOnANewClientVersionAndHandsOverToTheLauncher(@TempDir Path temp) throws Exception {
        // The server child reads new client builds from the publish folder it is given, so
        // publishing into it later takes effect while the server runs.
        int port = freePortPair();
        Path publish = publishDir(temp.resolve("publish"));
        Process server = serverProcess(port, publish);
        try {
            String session = login(port, "bob", "bob123");
            // Publishing this version while the server is up is what should set off the client's
            // countdown.
            publish(publish, "0.9.149");
            Path app = Files.createDirectories(temp.resolve("install/app")), launcher = temp.resolve("install/UUO-Cord.exe");
            // The launcher the client hands over to: notes its arguments and stays up past the client's check.
            Files.writeString(launcher, "#!/bin/sh\necho \"$@\" > handover.txt\nsleep 3\n");
            // The client can only run the launcher if it is executable; the script needs a POSIX
            // sh.
            assertTrue(launcher.toFile().setExecutable(true));
            List<String> command = java("client.ChildClient", "update", String.valueOf(port), "bob", session, app.toString());
            // Index 1 puts the option right after the java executable, so it is a JVM option and
            // not a program argument; the child's Preferences then stay inside the temp folder.
            command.add(1, "-Djava.util.prefs.userRoot=" + temp.resolve("prefs"));
            Process client = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(temp.resolve("client.log").toFile()).start();
            // If the client does not exit within 90 s it is killed and awaited, so the log is
            // complete and exitValue below cannot throw.
            boolean ended = client.waitFor(90, TimeUnit.SECONDS);
            if (!ended) client.destroyForcibly().waitFor();
            String log = Files.readString(temp.resolve("client.log"));
            // Group 1 is the countdown in seconds and group 2 is the banner's cull hint name, e.g.
            // "COUNTDOWN 119.5 banner Never".
            Matcher countdown = Pattern.compile("COUNTDOWN ([0-9.]+) banner (\\w+)").matcher(log);
            // This is checked before assertAll because group() would throw inside every lambda if
            // nothing matched.
            assertTrue(countdown.find(), log);
            Path marker = temp.resolve("install/handover.txt");
            assertAll(
                    () -> assertTrue(ended, log),
                    () -> assertEquals(0, client.exitValue(), log),
                    () -> assertTrue(Float.parseFloat(countdown.group(1)) > 100, "a two-minute countdown: " + countdown.group()),
                    () -> assertEquals("Never", countdown.group(2), "the countdown banner is shown"),
                    () -> assertEquals("--post-update-visible", Files.readString(marker).trim()));
        } finally {
            // Runs even when an assertion fails, so the server port is free for the next test.
            server.destroyForcibly().waitFor();
        }
    }

    @Test
    void job23ShowsTheOutageCountdownAndReconnectsWhenTheServerReturns(@TempDir Path temp) throws Exception {
        int port = freePortPair();
        Path publish = publishDir(temp.resolve("publish"));
        Process server = serverProcess(port, publish);
        try (AreaHarness carol = AreaHarness.join(port, "carol", "carol123")) {
            // The server's player list must contain the account before the outage, or the test
            // could not tell a reconnect from a first connect.
            await("connected", () -> !carol.<Boolean>get("networkFrozen") && carol.<Map<String, ?>>get("serverPlayers").containsKey("carol"), 10);
            // Killing the server process is the outage itself.
            server.destroyForcibly().waitFor();
            BitmapText notice = carol.get("connectionText");
            await("the outage noticed and shown", () -> carol.<Boolean>get("networkFrozen") && ClientMain.outageMillis() > 0
                    && carol.render(() -> notice.getCullHint() == Spatial.CullHint.Never), 5);
            String first = carol.render(notice::getText);
            // 1.5 s is enough for the whole-second countdown to drop by at least one.
            Thread.sleep(1500);
            String later = carol.render(notice::getText);
            // The new process is stored back in server so the finally block kills the restarted
            // server, not the dead one.
            server = serverProcess(port, publish);
            await("reconnected, the notice gone", () -> !carol.<Boolean>get("networkFrozen") && ClientMain.outageMillis() == 0
                    && carol.render(() -> notice.getCullHint() == Spatial.CullHint.Always), 10);
            assertAll(
                    () -> assertTrue(first.startsWith("CONNECTION LOST — RECONNECTING  ("), first),
                    () -> assertTrue(seconds(later) < seconds(first), first + " then " + later));
        } finally {
            server.destroyForcibly().waitFor();
        }
    }

    /**
     * Returns the digits inside "(Ns)", e.g. "… (27s)" gives 27, or -1 when the text has none.
     * With -1 on both sides the comparison in the test fails.
     */
    private static int seconds(String notice) {
        Matcher number = Pattern.compile("\\((\\d+)s\\)").matcher(notice);
        return number.find() ? Integer.parseInt(number.group(1)) : -1;
    }

    @Test
    void job24LeavesTheAreaFromTheMenuAndTheClientEnds(@TempDir Path temp) throws Exception {
        int port = server();
        ClientMain bob = player(port, "bob", "bob123");
        // The child logs in a second account in "exit" mode, with a session taken here over the
        // in-process server.
        List<String> command = java("client.ChildClient", "exit", String.valueOf(port), "carol", login(port, "carol", "carol123"));
        command.add(1, "-Djava.util.prefs.userRoot=" + temp.resolve("prefs"));
        Process client = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder log = new StringBuilder();
            // The condition checks for "JOINED" before the next readLine, so reading stops right
            // after that line instead of blocking on output that may never come.
            for (String line; !log.toString().contains("JOINED\n") && (line = out.readLine()) != null; ) log.append(line).append('\n');
            await("carol in the area", () -> carolSeenBy(bob), 10);
            // The newline on the child's stdin is what makes it leave the area.
            client.getOutputStream().write('\n');
            client.getOutputStream().flush();
            boolean ended = client.waitFor(20, TimeUnit.SECONDS);
            // This is sampled as soon as the wait ends, so it shows the server removed the player
            // at once and not after a timeout.
            boolean dropped = !carolSeenBy(bob);
            if (!ended) client.destroyForcibly().waitFor();
            // Reads the rest of the child's output to end of stream, after it has exited or been
            // killed.
            out.lines().forEach(line -> log.append(line).append('\n'));
            assertAll(
                    () -> assertTrue(ended, "the client process ended by itself\n" + log),
                    () -> assertEquals(0, client.exitValue()),
                    () -> assertTrue(log.toString().contains("ENDED, AREA_EXIT sent: true"), log.toString()),
                    () -> assertTrue(dropped, "the server dropped carol at once, not seconds later"));
        }
    }

    private static boolean carolSeenBy(ClientMain other) throws Exception {
        // Sends one area update for the other player and returns the server's reply. The player
        // counts as seen when a line there holds the account name followed by a tab. AREA_EXIT is
        // sent after each poll.
        String state = other.updateArea(AREA, 40, -40, 0, 0, false, "IDLE", "", "CAR", -5, .06f, 5, 0, 0, 0, 0, 0, 0, 0, System.currentTimeMillis());
        other.command("AREA_EXIT|" + AREA);
        return state.contains("carol\t");
    }
}
