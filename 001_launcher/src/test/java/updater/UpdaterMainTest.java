/*
 * Tests UpdaterMain.main end to end in a temporary install directory. A real short-lived process's
 * pid is passed as the launcher to wait for, followed by the current jar, candidate jar, backup
 * and pointer file paths. The test checks that main returns only after that process has exited. It
 * then checks that the candidate has replaced the current jar, that the old jar is kept as the
 * backup, and that the pointer file is unchanged. Finally it checks that the executable in the
 * install root has been run again.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterMainTest {
    @TempDir Path install;

    @Test
    void waitsForTheLauncherThenSwapsAndRestartsIt() throws Exception {
        Path app = Files.createDirectories(install.resolve("app"));
        Path current = Files.writeString(app.resolve("launcher.jar"), "old");
        Path candidate = Files.writeString(app.resolve("launcher.jar.new"), "new");
        Path pointer = Files.writeString(app.resolve("current.properties"), "launcher.jar=launcher.jar\n");
        Path backup = app.resolve("launcher.jar.backup");
        Path started = install.resolve("started");
        Path exe = Files.writeString(install.resolve("UUO-Cord.exe"), "#!/bin/sh\ntouch '" + started + "'\n");
        // The script must be executable to run, and setting POSIX permissions throws
        // UnsupportedOperationException on file systems without them.
        Files.setPosixFilePermissions(exe, Set.of(java.nio.file.attribute.PosixFilePermission.OWNER_READ,
                java.nio.file.attribute.PosixFilePermission.OWNER_WRITE, java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE));

        Process launcher = new ProcessBuilder("sleep", "1").start();
        long begin = System.nanoTime();
        UpdaterMain.main(new String[]{String.valueOf(launcher.pid()), current.toString(), candidate.toString(),
                backup.toString(), pointer.toString()});
        assertFalse(launcher.isAlive());
        // Since sleep runs about 1 s, more than 500 ms elapsed shows that main blocked on the
        // process rather than returning at once.
        assertTrue(System.nanoTime() - begin > TimeUnit.MILLISECONDS.toNanos(500));
        assertEquals("new", Files.readString(current));
        assertFalse(Files.exists(candidate));
        assertEquals("old", Files.readString(backup), "the replaced jar is kept for rollback");
        assertEquals("launcher.jar=launcher.jar\n", Files.readString(pointer));
        // The restarted script may still be starting when main returns, so this polls up to 50 ×
        // 100 ms = 5 s for its marker file.
        for (int wait = 0; wait < 50 && !Files.exists(started); wait++) Thread.sleep(100);
        assertTrue(Files.exists(started), "the launcher was not started again");
    }

    @Test
    void refusesMissingArguments() {
        // Two arguments instead of the five used above must be rejected.
        assertThrows(IllegalArgumentException.class, () -> UpdaterMain.main(new String[]{"1", "a"}));
    }
}
