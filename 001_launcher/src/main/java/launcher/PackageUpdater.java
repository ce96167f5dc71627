/*
 * Keeps a local installation in line with a manifest of content-addressed jar packages. install
 * takes a per-directory file lock and checks each listed package against cached size/mtime
 * receipts or its SHA-256. It downloads only packages that fail that check and moves each verified
 * download into packages/ atomically. It then copies the client and launcher packages into
 * versions/, keeps the old current.properties as previous.properties, and writes a new
 * current.properties. matches runs the same checks without downloading, to decide whether an
 * install is needed.
 */
package launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;

/** Installs layered packages and switches only after every local package verifies. */
public final class PackageUpdater {
    /** One immutable content-addressed package. */
    record Pack(String hash, long size) {}

    /** Parses the package manifest and requires the client and launcher packages to be listed in it. */
    static List<Pack> packs(Properties properties) throws IOException {
        // A missing update.format property gives null, which also fails this check.
        if (!"2".equals(properties.getProperty("update.format"))) throw new IOException("Unsupported update format");
        try {
            // parseInt on a missing count throws NumberFormatException, an
            // IllegalArgumentException, which the catch below turns into "Invalid update
            // manifest".
            int count = Integer.parseInt(properties.getProperty("package.count"));
            // The count is bounded before it drives the loop, so a huge value cannot force a
            // million-plus property lookups.
            if (count < 2 || count > 1_000_000) throw new IOException("Invalid package count");
            Map<String, Pack> packs = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                String hash = properties.getProperty("package." + index + ".sha256", "");
                long size = Long.parseLong(properties.getProperty("package." + index + ".size"));
                if (!hash.matches("[a-f0-9]{64}") || size < 1) throw new IOException("Invalid package metadata");
                // Entries are keyed by hash and keep first-seen order; a repeated hash is
                // tolerated only with the same size, e.g. two entries of size 10 collapse into one
                // Pack, while 10 and 11 throw.
                Pack previous = packs.put(hash, new Pack(hash, size));
                if (previous != null && previous.size != size) throw new IOException("Conflicting package size");
            }
            // A missing client.sha256 or launcher.sha256 makes containsKey(null) return false, so
            // both must name a listed package.
            if (!packs.containsKey(properties.getProperty("client.sha256"))
                    || !packs.containsKey(properties.getProperty("launcher.sha256")))
                throw new IOException("Missing application packages");
            return List.copyOf(packs.values());
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid update manifest", exception);
        }
    }

    /** Computes the lowercase hex SHA-256 of a file. */
    public static String hash(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(path)) {
                // Reads in 1 MiB chunks so large packages are never held in memory whole.
                byte[] buffer = new byte[1 << 20]; for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
            }
            // Lowercase hex matches the [a-f0-9]{64} form required of manifest hashes.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }

    private static Properties read(Path path) throws IOException {
        Properties properties = new Properties();
        // A missing file yields empty Properties, so with no receipts every package is hashed.
        if (Files.isRegularFile(path)) try (InputStream input = Files.newInputStream(path)) { properties.load(input); }
        return properties;
    }

    private static String stamp(Path path) throws IOException {
        // A 4096-byte file with mtime 123456 ms gives "4096:123456"; any size or mtime change
        // alters the stamp.
        return Files.size(path) + ":" + Files.getLastModifiedTime(path).toMillis();
    }

    private static boolean valid(Path path, Pack pack, Properties receipts) throws IOException {
        if (!Files.isRegularFile(path) || Files.size(path) != pack.size) return false;
        String stamp = stamp(path);
        // A stored stamp equal to the current one skips the full hash; receipts map package hash
        // to stamp.
        if (stamp.equals(receipts.getProperty(pack.hash))) return true;
        if (!hash(path).equals(pack.hash)) return false;
        receipts.setProperty(pack.hash, stamp); // a size/mtime change triggers exactly one verification
        return true;
    }

    public static boolean matches(Path directory, Properties expected) throws IOException {
        List<Pack> packs = packs(expected);
        Properties receipts = read(directory.resolve("package-receipts.properties"));
        // Returning early here skips the save below, so receipts learned earlier in this call are
        // dropped.
        for (Pack pack : packs) if (!valid(directory.resolve("packages").resolve(pack.hash + ".jar"), pack, receipts)) return false;
        Properties current = read(directory.resolve("current.properties"));
        for (String application : List.of("client", "launcher")) {
            // The "missing" default names a file that should not exist, and normalize plus the
            // startsWith check rejects entries like "../x.jar" that point outside the
            // installation.
            Path jar = directory.resolve(current.getProperty(application + ".jar", "missing")).normalize();
            if (!jar.startsWith(directory.normalize()) || !Files.isRegularFile(jar)
                    || !hash(jar).equals(expected.getProperty(application + ".sha256"))) return false;
        }
        // Receipts are persisted only when the whole installation matches.
        save(directory.resolve("package-receipts.properties"), receipts);
        return true;
    }

    public static void install(Path directory, Properties expected, URI baseUri, BiConsumer<Long, Long> progress) throws IOException {
        Files.createDirectories(directory);
        // tryLock returns null when another process holds update.lock and throws
        // OverlappingFileLockException when this JVM already holds it; the lock is released when
        // installLocked returns or throws.
        try (FileChannel channel = FileChannel.open(directory.resolve("update.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            if (lock == null) throw new IOException("Another launcher is already updating this installation");
            installLocked(directory, expected, baseUri, progress);
        } catch (OverlappingFileLockException exception) {
            throw new IOException("Another launcher is already updating this installation", exception);
        }
    }

    private static void installLocked(Path directory, Properties expected, URI baseUri, BiConsumer<Long, Long> progress) throws IOException {
        Path root = directory.toAbsolutePath().normalize();
        List<Pack> packs = packs(expected);
        Path packDirectory = root.resolve("packages"); Files.createDirectories(packDirectory); Files.createDirectories(root.resolve("versions"));
        Properties receipts = read(root.resolve("package-receipts.properties"));
        List<Pack> needed = new ArrayList<>(); long total = 0;
        // addExact throws ArithmeticException rather than letting the byte total overflow; total
        // counts only packages still needed.
        for (Pack pack : packs) if (!valid(packDirectory.resolve(pack.hash + ".jar"), pack, receipts)) { needed.add(pack); total = Math.addExact(total, pack.size); }
        progress.accept(0L, total);
        long completed = 0;
        for (Pack pack : needed) {
            // The .download file sits beside its target so the final atomic move stays within one
            // directory.
            Path target = packDirectory.resolve(pack.hash + ".jar"), temporary = packDirectory.resolve(pack.hash + ".download");
            IOException failure = null;
            // Up to three download attempts; the last failure is rethrown.
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    // The path is resolved relative to baseUri by standard URI rules, so a base
                    // without a trailing slash loses its last segment.
                    long downloaded = 0; URLConnection connection = baseUri.resolve("files/packages/" + pack.hash + ".jar").toURL().openConnection();
                    // Timeouts are in milliseconds: 5 s to connect, 30 s between reads.
                    connection.setConnectTimeout(5_000); connection.setReadTimeout(30_000);
                    try (InputStream input = new BufferedInputStream(connection.getInputStream()); OutputStream output = new BufferedOutputStream(Files.newOutputStream(temporary))) {
                        // Aborts as soon as the stream passes the declared size; progress reports
                        // bytes of finished packages plus this one's bytes so far.
                        byte[] buffer = new byte[1 << 16]; for (int count; (count = input.read(buffer)) != -1; ) { downloaded += count; if (downloaded > pack.size) throw new IOException("Package exceeds declared size"); output.write(buffer, 0, count); progress.accept(completed + downloaded, total); }
                    }
                    // A short download or hash mismatch is treated like a network error and
                    // retried.
                    if (downloaded != pack.size || !hash(temporary).equals(pack.hash)) throw new IOException("Package integrity verification failed: " + pack.hash);
                    // Receipts are saved after each package so a later failure does not force
                    // re-verifying packages already installed.
                    atomic(temporary, target); receipts.setProperty(pack.hash, stamp(target)); save(root.resolve("package-receipts.properties"), receipts);
                    failure = null;
                    break;
                } catch (IOException exception) {
                    // The partial file is removed so the next attempt starts from zero.
                    failure = exception; Files.deleteIfExists(temporary);
                }
            }
            if (failure != null) throw failure;
            // Advances by the declared size, which equals the bytes just downloaded.
            completed += pack.size;
        }

        Properties current = new Properties();
        for (String application : List.of("launcher", "client")) {
            String hash = expected.getProperty(application + ".sha256");
            // The hash in the file name lets several versions coexist and makes an existing file
            // reusable.
            Path versioned = root.resolve("versions").resolve("UUOCord-" + application + "-" + hash + ".jar");
            // An intact versioned jar is reused; a missing or altered one is rebuilt from its
            // package.
            if (!Files.isRegularFile(versioned) || !hash(versioned).equals(hash)) {
                Path temporary = Files.createTempFile(versioned.getParent(), application, ".download");
                try {
                    Files.copy(packDirectory.resolve(hash + ".jar"), temporary, StandardCopyOption.REPLACE_EXISTING);
                    // After a successful move the finally's delete finds nothing; it only cleans
                    // up after a failed copy or move.
                    atomic(temporary, versioned);
                } finally { Files.deleteIfExists(temporary); }
            }
            // Stored relative to the root, as matches resolves it against the installation
            // directory.
            current.setProperty(application + ".jar", "versions/" + versioned.getFileName());
        }
        Path currentFile = root.resolve("current.properties");
        // The old pointer file is kept before being replaced, giving a record of the prior
        // versions.
        if (Files.isRegularFile(currentFile)) save(root.resolve("previous.properties"), read(currentFile));
        // current.properties is written last, so it only ever names versioned jars already in
        // place.
        save(root.resolve("package-receipts.properties"), receipts); save(currentFile, current); progress.accept(total, total);
    }

    /** Atomically moves a file into place, replacing any existing target. */
    static void atomic(Path temporary, Path target) throws IOException {
        try {
            // REPLACE_EXISTING lets a package or pointer file be overwritten in one step.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            // There is no non-atomic fallback, so a partly written target is never left in place.
            throw new IOException("Update location must support atomic replacement; installed version unchanged", exception);
        }
    }

    private static void save(Path target, Properties properties) throws IOException {
        // The temporary file is created next to the target so the atomic move stays on one
        // filesystem.
        Path temporary = Files.createTempFile(target.getParent(), "update-", ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) { properties.store(output, "UUO-Cord verified packages"); }
            // The finally's delete is a no-op after a successful move and removes leftovers if
            // store or move threw.
            atomic(temporary, target);
        } finally { Files.deleteIfExists(temporary); }
    }
}
