package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue "placeholder art": the HUD preview, run as a user runs it, builds the whole scene from the
 * bundled art, passes its own input and delivery checks and writes its screenshots.
 */
class HudPreviewTest {
    @Test
    void hudPreviewRunsItsChecksAndWritesScreenshots(@TempDir Path work) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duuo.preview.verify=true"));
        // Host names stay on loopback as in the rest of the build (the preview's GIF message URL).
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) command.add("-Djdk.net.hosts.file=" + hosts);
        command.addAll(List.of("client.AreaGame", "--hud-preview"));
        Path log = work.resolve("preview.log");
        Process preview = new ProcessBuilder(command).directory(work.toFile())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = preview.waitFor(240, TimeUnit.SECONDS);
        if (!ended) preview.destroyForcibly().waitFor();
        String output = Files.readString(log);
        assertTrue(ended, "preview still running after 240 s:\n" + output);

        assertEquals(0, preview.exitValue(), output);
        // A failed check or a missing asset ends the jME loop with an uncaught exception (exit code 0).
        assertFalse(output.contains("Uncaught exception"), output);
        assertTrue(output.contains("HUD INPUT PASS: scaled perspective clicks, emoji selection, GIF open, picker close"), output);
        assertTrue(output.contains("HUD DELIVERY PASS: clicked Send, emoji and GIF all returned in history"), output);
        List<Path> shots;
        try (Stream<Path> files = Files.walk(work.resolve("TestArtifacts"))) {
            shots = files.filter(file -> file.toString().endsWith(".png")).toList();
        }
        assertFalse(shots.isEmpty(), "no screenshot under TestArtifacts/");
        BufferedImage shot = ImageIO.read(shots.get(0).toFile());
        assertEquals(1100, shot.getWidth(), "the preview window's size");
        assertEquals(760, shot.getHeight());
    }
}
