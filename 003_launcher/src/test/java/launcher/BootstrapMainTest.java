/*
 * Builds the bootstrap jar from this module's compiled classes, then compiles two tiny classes
 * named like the launcher and client main classes into versions/good.jar. Each of them writes its
 * class name, arguments and uuo.app.dir to a marker file. Each check writes current.properties and
 * sometimes previous.properties, runs the bootstrap jar in a child JVM, and reads the marker to
 * see which main ran.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the bootstrap jar in a child JVM against an app folder laid out as an install. */
class BootstrapMainTest {
    /**
     * A fresh folder for each test, laid out again by layOut.
     */
    @TempDir Path app;
    private Path marker;

    @BeforeEach
    void layOut() throws Exception {
        marker = app.resolve("started.txt");
        // Relative to the working directory: the module's build output, which must already be
        // compiled.
        Path classes = Path.of("target", "classes");
        jar(app.resolve("UUOCord-Bootstrap.jar"), classes, "launcher.BootstrapMain");
        // A stand-in launcher and client: each main writes its name and arguments to the marker.
        Path sources = Files.createDirectories(app.resolve("src"));
        for (String type : List.of("launcher.LauncherMain", "client.ClientMain")) {
            // Splits e.g. "launcher.LauncherMain" into package "launcher" and class
            // "LauncherMain".
            String pkg = type.substring(0, type.indexOf('.')), name = type.substring(type.indexOf('.') + 1);
            Path source = Files.createDirectories(sources.resolve(pkg)).resolve(name + ".java");
            // Backslashes in the marker path are doubled so a Windows path stays a valid Java
            // string literal.
            Files.writeString(source, "package " + pkg + "; public class " + name + " { public static void main(String[] a) throws Exception {"
                    + " java.nio.file.Files.writeString(java.nio.file.Path.of(\"" + marker.toString().replace("\\", "\\\\") + "\"),"
                    + " \"" + type + " \" + String.join(\" \", a) + \" \" + System.getProperty(\"uuo.app.dir\")); } }");
        }
        Path built = Files.createDirectories(app.resolve("built"));
        // The compiler returns 0 on success; the null streams mean the standard input, output and
        // error streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", built.toString(),
                sources.resolve("launcher/LauncherMain.java").toString(), sources.resolve("client/ClientMain.java").toString()));
        // No main class is set: the bootstrap chooses which class in good.jar to run.
        jar(Files.createDirectories(app.resolve("versions")).resolve("good.jar"), built, null);
    }

    private static void jar(Path target, Path classes, String mainClass) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(target), manifest);
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are paths relative to the class root, with '/' as the jar format
                // requires.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    private int run(String... options) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(options));
        // Options go before -jar so they reach the child JVM as system properties, not as
        // arguments to the bootstrap.
        command.addAll(List.of("-jar", app.resolve("UUOCord-Bootstrap.jar").toString(), "--session", "s1"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin gives the child end of input, and reading all its output keeps it from
        // blocking on a full pipe before waitFor.
        try (OutputStream ignored = process.getOutputStream()) { process.getInputStream().readAllBytes(); }
        return process.waitFor();
    }

    @Test
    void startsTheActiveLauncherOrClientAndFallsBackToPrevious() throws Exception {
        Files.writeString(app.resolve("current.properties"), "launcher.jar=versions/good.jar\nclient.jar=versions/good.jar\n");
        assertEquals(0, run());
        // The temp path may differ from its real path through a symlink, so the marker's plain
        // path is mapped to the real one before comparing.
        assertEquals("launcher.LauncherMain --session s1 " + app.toRealPath(), Files.readString(marker).replace(app.toString(), app.toRealPath().toString()));

        // uuo.mode=client selects the client class. The first 30 characters are exactly
        // "client.ClientMain --session s1".
        assertEquals(0, run("-Duuo.mode=client"));
        assertEquals("client.ClientMain --session s1", Files.readString(marker).substring(0, 30));

        // Deleted so the next check proves a fresh write rather than reading the old marker.
        Files.delete(marker);
        // versions/broken.jar is never created, so the bootstrap has to fall back to
        // previous.properties.
        Files.writeString(app.resolve("current.properties"), "launcher.jar=versions/broken.jar\n");
        Files.writeString(app.resolve("previous.properties"), "launcher.jar=versions/good.jar\n");
        assertEquals(0, run());
        assertEquals("launcher.LauncherMain", Files.readString(marker).substring(0, 21));

        Files.delete(marker);
        // A jar path outside the app folder with no previous file must fail: non-zero exit and no
        // marker.
        Files.writeString(app.resolve("current.properties"), "launcher.jar=../outside/good.jar\n");
        Files.delete(app.resolve("previous.properties"));
        assertNotEquals(0, run());
        assertEquals(false, Files.exists(marker));
    }
}
