/*
 * Waits for a given process to end, swaps a candidate jar into the current jar's path while
 * keeping the old jar as a backup, and then starts the launcher again.
 */
package updater;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Replaces the launcher jar after the running launcher has exited. */
public final class UpdaterMain {
    public static void main(String[] raw) throws Exception {
        if (raw.length != 5) throw new IllegalArgumentException("Updater arguments missing.");
        // If no process has that id, it continues at once; failures while waiting are ignored.
        ProcessHandle.of(Long.parseLong(raw[0])).ifPresent(process -> {
            try { process.onExit().get(); } catch (Exception ignored) {}
        });
        Path current = Path.of(raw[1]), candidate = Path.of(raw[2]), backup = Path.of(raw[3]), pointer = Path.of(raw[4]);
        // The current jar is moved to backup before the candidate replaces it.
        Files.move(current, backup, StandardCopyOption.REPLACE_EXISTING);
        Files.move(candidate, current, StandardCopyOption.REPLACE_EXISTING);
        // Starts UUO-Cord.exe from one directory above the jar when it exists, otherwise runs the
        // jar with java.exe from the running Java home.
        Path launcherExecutable = current.getParent().resolve("..").resolve("UUO-Cord.exe").normalize();
        if (Files.isRegularFile(launcherExecutable)) {
            new ProcessBuilder(launcherExecutable.toString()).directory(launcherExecutable.getParent().toFile()).start();
        } else {
            new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java.exe").getAbsolutePath(), "-jar", current.toString())
                    .directory(current.getParent().toFile()).start();
        }
    }
}
