package client;
import com.jme3.app.SimpleApplication;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

final class AreaGame extends SimpleApplication {
    private final String area;
    private final String account;
    private final Bridge bridge;
    private volatile Map<String, Avatar> serverPlayers = Map.of();
    private volatile boolean networkFrozen;
    private volatile String rlglPhase = "OFF";
    private volatile String rlglStatus = "NONE";
    private static final float UPDATE_COUNTDOWN_SECONDS = 120f;
    private final AtomicBoolean exiting = new AtomicBoolean();
    private volatile boolean running = true, updateCountdown;
    private volatile float x, height;
    private float updateSeconds = UPDATE_COUNTDOWN_SECONDS;
    private int updateBannerSecond = -1;
    private volatile MovementSnapshot movementSnapshot =
            new MovementSnapshot(0f, 0f, 0f, 0f, false, "IDLE");
    private volatile long stateSeq, stateNanos;
    private final Vehicle car = new Vehicle("CAR", -5f, 0.06f, 5f);
    private volatile String vehicleSeat = "";
    private volatile String vehicleType = "CAR";

    private record ChatLine(String user, String time, String text, long timestamp) {}

    // The payload is Base64; in each tab-separated row the user and the text are Base64 too.
    private List<ChatLine> parseChat(String response) {
        List<ChatLine> lines = new ArrayList<>();
        try {
            // The limit of 3 keeps any '|' inside the payload.
            String[] parts = response.split("\\|", 3);
            if (parts.length < 3 || parts[2].isBlank()) return lines;
            String payload = new String(Base64.getDecoder().decode(parts[2]), StandardCharsets.UTF_8);
            for (String row : payload.split("\\n")) {
                String[] p = row.split("\\t", 4);
                if (p.length >= 4) {
                    long timestamp = Long.parseLong(p[2]);
                    String user = new String(Base64.getDecoder().decode(p[1]), StandardCharsets.UTF_8);
                    String text = new String(Base64.getDecoder().decode(p[3]), StandardCharsets.UTF_8);
                    // Times are formatted in the default time zone.
                    String time = new SimpleDateFormat("HH:mm").format(new Date(timestamp));
                    lines.add(new ChatLine(user, time, text, timestamp));
                }
            }
        } catch (Exception ignored) { }
        // On a parse error, rows read before it are still returned.
        return List.copyOf(lines);
    }

    private record Avatar(String user, float x, float z, float height, float yaw,
                          boolean crouching, String appearance, String motion,
                          String vehicleSeat, float carX, float carY, float carZ,
                          float carYaw, float carPitch, float carRoll,
                          String vehicleType, float velX, float velY, float velZ,
                          float yawRate, boolean rod, long stamp, String rlgl) {}

    static final class Vehicle {
        final String type; // CAR | HELI | BOAT
        Node node, rotor, tailRotor;
        volatile float x, y, z, yaw, pitch, roll;
        float speed, strafeSpeed, verticalSpeed, rollVelocity, rotorSpin, steerAngle, bobPhase;
        float velX, velY, velZ, yawRate;
        float netX, netY, netZ, netYaw, netPitch, netRoll, netVX, netVY, netVZ, netYawRate;
        long netNanos, sampleSeq;
        long releasedNanos;
        boolean netInit;
        float errX, errY, errZ, errYaw;
        float tripFloor;
        boolean tripInit;

        /**
         * Pose and velocities are left as they are.
         */
        void resetHistory() {
            // Forgets the sampled network history and accumulated errors.
            netInit = false; netVX = netVY = netVZ = netYawRate = 0;
            netNanos = 0; sampleSeq = 0;
            errX = errY = errZ = errYaw = 0;
            tripInit = false; tripFloor = 0;
        }

        Vehicle(String type, float x, float y, float z) {
            this.type = type; this.x = x; this.y = y; this.z = z;
        }
        boolean floats() { return "BOAT".equals(type); }
        /**
         * 0.06 matches the car's starting height.
         */
        float groundY() { return "CAR".equals(type) ? 0.06f : 0f; }
        /**
         * Squared ranges, for comparison with squared distances: a car boards within 12.25, that
         * is 3.5 units.
         */
        float boardRange() { return "CAR".equals(type) ? 3.5f * 3.5f : "BOAT".equals(type) ? 4.5f * 4.5f : 4f * 4f; }
        float exitReach() { return "CAR".equals(type) ? 2.2f : "BOAT".equals(type) ? 2.4f : 2.6f; }
        float cameraLift() { return "CAR".equals(type) ? 1.4f : "BOAT".equals(type) ? 1.6f : 2.1f; }
        Vector3f seatOffset(boolean left) {
            if ("CAR".equals(type)) return new Vector3f(left ? -.58f : .58f, 1.02f, .25f);
            if ("BOAT".equals(type)) return new Vector3f(left ? -.46f : .46f, 0.92f, -.30f);
            return new Vector3f(left ? -.46f : .46f, 0.86f, -1.42f);
        }
        private final Quaternion spin = new Quaternion();
        private final Quaternion bodyRotation = new Quaternion();
        private final Vector3f seat = new Vector3f();
        void apply() {
            if (node == null) return;
            node.setLocalTranslation(x, y, z);
            node.setLocalRotation(bodyRotation.fromAngles(pitch, yaw, roll));
            if (rotor != null)
                rotor.setLocalRotation(spin.fromAngleAxis(rotorSpin, Vector3f.UNIT_Y));
            if (tailRotor != null)
                tailRotor.setLocalRotation(spin.fromAngleAxis(rotorSpin * 1.7f, Vector3f.UNIT_X));
        }
        Vector3f seatWorld(boolean left, Vector3f store) {
            // Left uses the negative offset, matching seatOffset: car left seat x is -0.58.
            // Requires node to be set; seat is a shared scratch vector.
            seat.set(left ? seatX() : -seatX(), seatY(), seatZ());
            return node.localToWorld(seat, store);
        }
        private float seatX() { return "CAR".equals(type) ? -.58f : -.46f; }
        private float seatY() { return "CAR".equals(type) ? 1.02f : "BOAT".equals(type) ? 0.92f : 0.86f; }
        private float seatZ() { return "CAR".equals(type) ? .25f : "BOAT".equals(type) ? -.30f : -1.42f; }
    }

    private record MovementSnapshot(float x, float z, float height, float yaw,
                                    boolean crouching, String motion) {}

    private static final class RemoteSmoothing {
        float x, z, height;
        float vx, vz, vh;
        float lastX, lastZ, facingYaw, visualYaw;
        boolean facingInit;
        long packetNanos;
        RemoteSmoothing(float x, float z, float height, long packetNanos) {
            this.x = x; this.z = z; this.height = height; this.packetNanos = packetNanos;
        }
    }

    private void startSync() {
        Thread sync = new Thread(() -> {
            final long hopNanos = 16_000_000L;
            long next = System.nanoTime();
            while (running) {
                try {
                    MovementSnapshot snapshot = movementSnapshot;
                    // While riding, send the ridden vehicle's state; on foot, the parked car's.
                    Vehicle ride = occupied();
                    // On foot the parked car's pose is still sent every tick.
                    Vehicle sent = ride != null ? ride : car;
                    String response = bridge.updateArea(area, snapshot.x, snapshot.z, snapshot.height,
                            snapshot.yaw, snapshot.crouching, snapshot.motion,
                            vehicleSeat, vehicleType,
                            sent.x, sent.y, sent.z,
                            sent.yaw * 57.295776f, sent.pitch * 57.295776f, sent.roll * 57.295776f,
                            sent.velX, sent.velY, sent.velZ, sent.yawRate * 57.295776f,
                            System.nanoTime() / 1_000_000);
                    if (response != null && response.startsWith("AREA_STATE|")) applyState(response);
                    networkFrozen = response == null;
                    // A reply resets the schedule to its arrival, so the next send is 16 ms after
                    // it; a null reply keeps the old deadline and retries sooner.
                    if (response != null) next = System.nanoTime();
                    // 16 ms per send is about 62 sends per second.
                    next += hopNanos;
                    long wait = next - System.nanoTime();
                    if (wait > 0) {
                        // The remainder 0..999999 fits the nanosecond argument of sleep.
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } else next = System.nanoTime();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt(); return;
                } catch (Exception ignored) {
                    networkFrozen = true;
                    try { Thread.sleep(250); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt(); return;
                    }
                    next = System.nanoTime();
                }
            }
        }, "UUO-Area-Sync");
        sync.setDaemon(true);
        sync.start();
    }

    private void startUpdateWatch() {
        Thread watch = new Thread(() -> {
        final String loaded = "0.9.148";
        while (running && !updateCountdown) {
            try {
                URLConnection connection = new URL("http", "update-host.example",
                        ClientMain.updatePort(), "/manifest").openConnection();
                connection.setConnectTimeout(2500); connection.setReadTimeout(2500);
                Properties manifest = new Properties();
                try (InputStream input = connection.getInputStream()) { manifest.load(input); }
                // Any difference counts, including a missing client.version, not only a newer one.
                if (!loaded.equals(manifest.getProperty("client.version"))) {
                    // Countdown fields are set on the render thread; the loop ends once it sees
                    // the flag.
                    enqueue(() -> {
                        updateCountdown = true; updateSeconds = UPDATE_COUNTDOWN_SECONDS;
                        updateBannerSecond = -1;
                        ClientMain.playSound("/sounds/update-notification.wav", false);
                        return null;
                    });
                }
                if (!updateCountdown) Thread.sleep(15_000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt(); return;
            } catch (Exception ignored) {
                try { Thread.sleep(15_000); } catch (InterruptedException stopped) {
                    Thread.currentThread().interrupt(); return;
                }
            }
        }
        }, "UUO-Area-Update-Watch");
        watch.setDaemon(true);
        watch.start();
    }

    private void launchUpdaterAndExit() {
        try {
            String configured = System.getProperty("uuo.app.dir", "");
            // Without uuo.app.dir, the app directory is the one holding the code source.
            Path app = configured.isBlank()
                    ? Paths.get(AreaGame.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                            .toAbsolutePath().getParent()
                    : Path.of(configured).toAbsolutePath();
            // The launcher exe sits one directory above the app directory.
            Path launcherExe = app.resolve("..").resolve("UUO-Cord.exe").normalize();
            if (!Files.isRegularFile(launcherExe))
                throw new FileNotFoundException("Launcher not found: " + launcherExe);
            Process process = new ProcessBuilder(launcherExe.toString(), "--post-update-visible")
                    .directory(launcherExe.getParent().toFile()).start();
            // Gives the launcher time to fail fast before this process exits.
            Thread.sleep(700);
            if (!process.isAlive()) throw new IOException("Launcher exited during update handoff.");
            System.exit(0);
        } catch (Exception failure) {
            // After a failed handoff the game keeps running with exiting cleared.
            exiting.set(false);
        }
    }

    private void applyState(String response) {
        try {
            String body = response.substring("AREA_STATE|".length());
            int header = body.indexOf('|');
            // With no header the whole body is player data and the light reads OFF.
            String light = header < 0 ? "OFF" : body.substring(0, header);
            String payload = header < 0 ? body : body.substring(header + 1);
            rlglPhase = light.startsWith("GREEN") ? "GREEN"
                    : light.startsWith("RED") ? "RED" : "OFF";
            Map<String, Avatar> next = new HashMap<>();
            if (!payload.isBlank()) for (String line : payload.split(";")) {
                String[] p = line.split("\\t");
                String user = p[0];
                // Keys are lower-cased with Locale.ROOT so lookups such as the one for account do
                // not depend on the default locale.
                next.put(user.toLowerCase(Locale.ROOT), new Avatar(user,
                        Float.parseFloat(p[1]), Float.parseFloat(p[2]),
                        Float.parseFloat(p[3]), Float.parseFloat(p[4]),
                        Boolean.parseBoolean(p[5]),
                        p.length > 6 && validAppearance(p[6]) ? p[6] : "Tex_Human_A_Casual_A",
                        p.length > 7 ? p[7] : "IDLE", p.length > 8 ? p[8] : "",
                        p.length > 9 ? Float.parseFloat(p[9]) : -5f,
                        p.length > 10 ? Float.parseFloat(p[10]) : 0.06f,
                        p.length > 11 ? Float.parseFloat(p[11]) : 5f,
                        p.length > 12 ? Float.parseFloat(p[12]) : 0f,
                        p.length > 13 ? Float.parseFloat(p[13]) : 0f,
                        p.length > 14 ? Float.parseFloat(p[14]) : 0f,
                        p.length > 15 && p[15].matches("HELI|BOAT") ? p[15] : "CAR",
                        p.length > 16 ? Float.parseFloat(p[16]) : 0f,
                        p.length > 17 ? Float.parseFloat(p[17]) : 0f,
                        p.length > 18 ? Float.parseFloat(p[18]) : 0f,
                        p.length > 19 ? Float.parseFloat(p[19]) : 0f,
                        p.length > 20 && Boolean.parseBoolean(p[20]),
                        p.length > 21 ? parseStamp(p[21]) : 0L,
                        p.length > 22 ? p[22] : "NONE"));
            }
            Avatar mine = next.get(account.toLowerCase(Locale.ROOT));
            if (mine != null) rlglStatus = mine.rlgl;
            else if (rlglPhase.equals("OFF")) rlglStatus = "NONE";
            // The map is published whole and never changed afterwards; stateSeq is bumped after it
            // so a reader seeing the new sequence also sees the new map.
            serverPlayers = next;
            stateNanos = System.nanoTime();
            stateSeq++;
        } catch (Exception ignored) { /* ignore one malformed snapshot */ }
    }
}
