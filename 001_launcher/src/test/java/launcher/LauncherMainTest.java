/*
 * Checks LauncherMain.chooseSlot against loopback servers that each send one greeting line and
 * then close: two HELLO greetings with different versions and one unrelated banner. A port left
 * closed covers the case where no slot is usable.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class LauncherMainTest {
    /** A slot that greets every connection with the given line. */
    private static ServerSocket slot(String hello) throws IOException {
        ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    out.write((hello + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException closed) { return; }
            }
        });
        // Daemon, so a thread blocked in accept cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    void chooseSlotPrefersMatchingVersionsThenFirstReachable() throws IOException {
        try (ServerSocket old = slot("HELLO|UUO-Cord|0.9.147|0.9.147");
             ServerSocket current = slot("HELLO|UUO-Cord|0.9.148|0.9.148");
             ServerSocket stranger = slot("SSH-2.0-other")) {
            int oldPort = old.getLocalPort(), currentPort = current.getLocalPort();
            // The expected rules: a slot whose greeting versions equal the wanted ones wins.
            // Failing that, the first slot with a HELLO greeting is chosen, a non-HELLO banner is
            // skipped, and 0 means no usable slot.
            assertEquals(currentPort, LauncherMain.chooseSlot("127.0.0.1", oldPort, currentPort, "0.9.148", "0.9.148"));
            assertEquals(oldPort, LauncherMain.chooseSlot("127.0.0.1", oldPort, currentPort, "0.9.147", "0.9.147"));
            assertEquals(oldPort, LauncherMain.chooseSlot("127.0.0.1", oldPort, currentPort, "1.0", "1.0"));
            assertEquals(currentPort, LauncherMain.chooseSlot("127.0.0.1", stranger.getLocalPort(), currentPort, "1.0", "1.0"));
            int closed;
            // A port that was just released, so nothing listens on it.
            try (ServerSocket gone = new ServerSocket(0)) { closed = gone.getLocalPort(); }
            assertEquals(0, LauncherMain.chooseSlot("127.0.0.1", closed, stranger.getLocalPort(), "0.9.148", "0.9.148"));
        }
    }
}
