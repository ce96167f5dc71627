package client;

import static client.AreaHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jme3.font.BitmapText;
import com.jme3.scene.Spatial;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Client jobs 22 and 23 of jobs.md, each with its own stand-in server in a child process. */
class ClientJobsServerTest {

    @Test
    void job22CountsDownOnANewClientVersionAndHandsOverToTheLauncher(@TempDir Path temp) throws Exception {
        int port = freePortPair();
        Path publish = publishDir();
        Process server = serverProcess(port, publish);
        try {
            String session = login(port, "bob", "bob123");
            publish(publish, "0.9.149");
            Path app = Files.createDirectories(temp.resolve("install/app")), launcher = temp.resolve("install/UUO-Cord.exe");
            // The launcher the client hands over to: notes its arguments and stays up past the client's check.
            Files.writeString(launcher, "#!/bin/sh\necho \"$@\" > handover.txt\nsleep 3\n");
            assertTrue(launcher.toFile().setExecutable(true));
            List<String> command = java("client.UpdateHandover", String.valueOf(port), "bob", session, app.toString());
            command.add(1, "-Djava.util.prefs.userRoot=" + temp.resolve("prefs"));
            Process client = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(temp.resolve("client.log").toFile()).start();
            boolean ended = client.waitFor(90, TimeUnit.SECONDS);
            if (!ended) client.destroyForcibly().waitFor();
            String log = Files.readString(temp.resolve("client.log"));
            Matcher countdown = Pattern.compile("COUNTDOWN ([0-9.]+) banner (\\w+)").matcher(log);
            assertTrue(countdown.find(), log);
            Path marker = temp.resolve("install/handover.txt");
            assertAll(
                    () -> assertTrue(ended, log),
                    () -> assertEquals(0, client.exitValue(), log),
                    () -> assertTrue(Float.parseFloat(countdown.group(1)) > 100, "a two-minute countdown: " + countdown.group()),
                    () -> assertEquals("Never", countdown.group(2), "the countdown banner is shown"),
                    () -> assertEquals("--post-update-visible", Files.readString(marker).trim()));
        } finally {
            server.destroyForcibly().waitFor();
        }
    }

    @Test
    void job23ShowsTheOutageCountdownAndReconnectsWhenTheServerReturns() throws Exception {
        int port = freePortPair();
        Path publish = publishDir();
        Process server = serverProcess(port, publish);
        try (AreaHarness carol = AreaHarness.join(port, "carol", "carol123")) {
            await("connected", () -> !carol.<Boolean>get("networkFrozen") && carol.<Map<String, ?>>get("serverPlayers").containsKey("carol"), 10);
            server.destroyForcibly().waitFor();
            BitmapText notice = carol.get("connectionText");
            await("the outage noticed and shown", () -> carol.<Boolean>get("networkFrozen") && ClientMain.outageMillis() > 0
                    && carol.render(() -> notice.getCullHint() == Spatial.CullHint.Never), 5);
            String first = carol.render(notice::getText);
            Thread.sleep(1500);
            String later = carol.render(notice::getText);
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

    private static int seconds(String notice) {
        Matcher number = Pattern.compile("\\((\\d+)s\\)").matcher(notice);
        return number.find() ? Integer.parseInt(number.group(1)) : -1;
    }
}
