/*
 * Starts the GIF service from the stubs module on port 443 with TLS and a known key, points the
 * JVM's trust store at its certificate, and writes config/giphy.properties. It then checks the
 * URLs that ChatMediaCatalog.gifs returns for trending and for search, and that a wrong key gives
 * an IOException. Any config file that was already there is restored afterwards.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue "GIF service", job 16: the GIF picker's trending and search through the GIF service. */
class GifServiceCatalogTest {
    /**
     * Prefix of every URL the service is expected to return for the test GIFs.
     */
    private static final String MEDIA = "https://media.giphy.com/media/";

    @Test
    void trendingAndSearchComeFromTheServiceWithTheConfiguredKey(@TempDir Path tls) throws Exception {
        // When the variable is set, the key would not come from the config file written below, so
        // the test is skipped.
        assumeTrue(System.getenv("UUO_GIPHY_API_KEY") == null, "the key comes from the environment");
        // Also false where binding a port below 1024 is not allowed, which skips the test there
        // too.
        assumeTrue(portFree(443), "port 443 is taken (a GIF service run by hand?)");
        // The build resolves the service's host names through <root>/stubs/hosts; the GIFs lie beside it.
        Path gifs = Path.of(System.getProperty("jdk.net.hosts.file")).resolveSibling("gifs");
        // The key here must match the api.key written to the config, or every call below fails.
        stubs.GifService.main(new String[] {"--port", "443", "--key", "unit-key",
                "--gifs", gifs.toAbsolutePath().normalize().toString(), "--tls-dir", tls.resolve("tls").toString()});
        // The default SSL context reads these properties when it is first built, so they must be
        // set before the first HTTPS call.
        System.setProperty("javax.net.ssl.trustStore", tls.resolve("tls/truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", stubs.GifService.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // ChatMediaCatalog reads config/giphy.properties from the working directory.
        Path config = Path.of("config", "giphy.properties");
        // Any existing config is kept in memory so the finally block can put it back byte for
        // byte.
        byte[] saved = Files.isRegularFile(config) ? Files.readAllBytes(config) : null;
        // Remembered so the finally block removes only a folder this test created.
        boolean madeDir = !Files.isDirectory(config.getParent());
        Files.createDirectories(config.getParent());
        try {
            Files.writeString(config, "api.key=unit-key\n");
            assertEquals(List.of(MEDIA + "cat.gif", MEDIA + "dance.gif", MEDIA + "laugh.gif",
                    MEDIA + "thumbsup.gif", MEDIA + "wave.gif"), ChatMediaCatalog.gifs(""));
            // The search box's placeholder text is treated as an empty query.
            assertEquals(ChatMediaCatalog.gifs(""), ChatMediaCatalog.gifs("Search GIPHY"), "the placeholder is trending");
            // "ha" starts the tags "happy" (dance) and "haha" (laugh).
            assertEquals(List.of(MEDIA + "dance.gif", MEDIA + "laugh.gif"), ChatMediaCatalog.gifs("ha"));
            assertEquals(List.of(MEDIA + "cat.gif"), ChatMediaCatalog.gifs("cute kitty"));
            // No matching tag gives an empty list, not an exception.
            assertEquals(List.of(), ChatMediaCatalog.gifs("zebra"));

            Files.writeString(config, "api.key=wrong-key\n");
            // Only the key changed, so the IOException comes from the service turning the key
            // down.
            assertThrows(IOException.class, () -> ChatMediaCatalog.gifs("cat"));
        } finally {
            if (saved != null) Files.write(config, saved);
            else Files.deleteIfExists(config);
            // deleteIfExists throws on a folder that is not empty, so this runs only after the
            // config file is gone.
            if (madeDir) Files.deleteIfExists(config.getParent());
        }
    }

    private static boolean portFree(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            // Binds on loopback only. Closing the socket at the end of the try frees the port
            // again for the service.
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            return true;
        } catch (IOException taken) {
            return false;
        }
    }
}
