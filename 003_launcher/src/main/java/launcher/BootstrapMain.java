/*
 * Starts the program from a jar named in a properties file beside the bootstrap code. main picks
 * the launcher or client jar key and entry class from the uuo.mode system property, then launch
 * reads current.properties, loads the named jar in its own class loader and calls its static main.
 * If that throws, main retries once with previous.properties, but only when that file exists.
 */
package launcher;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class BootstrapMain {
    public static void main(String[] args) throws Exception {
        // The directory that holds this class's code source; it is published as uuo.app.dir before
        // launching so the loaded code can read it.
        Path baseDir = Paths.get(BootstrapMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        System.setProperty("uuo.app.dir", baseDir.toString());
        // Only "client", in any letter case, selects client mode; an unset or other value means
        // launcher.
        boolean clientMode = "client".equalsIgnoreCase(System.getProperty("uuo.mode", "launcher"));
        String jarKey = clientMode ? "client.jar" : "launcher.jar";
        String mainClass = clientMode ? "client.ClientMain" : "launcher.LauncherMain";
        try {
            launch(baseDir, baseDir.resolve("current.properties"), jarKey, mainClass, args);
        } catch (Throwable throwable) {
            // Fall back to the previously installed version if the current one fails to start
            Path previous = baseDir.resolve("previous.properties");
            if (!Files.isRegularFile(previous)) {
                throw throwable;
            }
            launch(baseDir, previous, jarKey, mainClass, args);
        }
    }

    private static void launch(
            Path baseDir,
            Path propertiesPath,
            String jarKey,
            String mainClass,
            String[] args
    ) throws Exception {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(propertiesPath)) {
            properties.load(input);
        }
        // normalize folds ".." segments so the containment check sees the real target, e.g.
        // "../x.jar" resolves outside baseDir and is rejected.
        Path jar = baseDir.resolve(properties.getProperty(jarKey)).normalize();
        // The jar must stay inside the application directory
        if (!jar.startsWith(baseDir) || !Files.isRegularFile(jar)) {
            throw new IllegalStateException("Active " + jarKey + " is missing: " + jar);
        }
        // The parent is the platform loader, so classes on the bootstrap classpath are not visible
        // to the loaded jar.
        URLClassLoader loader = new URLClassLoader(
                new URL[]{jar.toUri().toURL()},
                ClassLoader.getPlatformClassLoader()
        );
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> main = Class.forName(mainClass, true, loader);
        Method method = main.getMethod("main", String[].class);
        // The cast makes args a single argument instead of being spread as varargs; null is the
        // receiver for a static method.
        method.invoke(null, (Object) args);
    }
}
