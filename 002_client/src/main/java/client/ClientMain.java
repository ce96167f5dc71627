package client;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * The client's start: signs the launcher's session in to the game server and runs the 3D area
 * over one shared connection, one reply line per request line.
 */
public final class ClientMain implements AreaGame.Bridge {
    private static final int DEFAULT_PORT = 25575;
    private static final String AREA = "Plaza";
    private static volatile int port = DEFAULT_PORT;
    // Zero while connected; otherwise when a call to the server first failed.
    private static volatile long unreachableSince;

    private final String host, session;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    volatile AreaGame game;
    private volatile long lastActivity;
    private boolean left;

    ClientMain(String host, int port, String session) {
        ClientMain.port = port;
        this.host = host;
        this.session = session;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int index = 0; index + 1 < args.length; index += 2) options.put(args[index], args[index + 1]);
        String session = options.get("--session"), account = options.get("--account");
        if (session == null || account == null) {
            System.err.println("Usage: ClientMain --session S --host H [--port P] --account A");
            System.exit(2);
        }
        ClientMain bridge = new ClientMain(options.getOrDefault("--host", "localhost"),
                Integer.parseInt(options.getOrDefault("--port", String.valueOf(DEFAULT_PORT))), session);
        String appearance;
        try {
            appearance = bridge.signIn();
        } catch (IOException refused) {
            System.err.println("UUO-Cord client: " + refused.getMessage());
            System.exit(1);
            return;
        }
        bridge.game = new AreaGame(AREA, account, appearance, bridge);
        // The engine renders on its own thread, which keeps the process alive until the game ends.
        bridge.game.start();
    }

    /** Opens the connection, reads HELLO and signs the session in; returns the saved appearance. */
    String signIn() throws IOException {
        close();
        Socket opened = new Socket();
        try {
            opened.connect(new InetSocketAddress(host, port), 4000);
            opened.setSoTimeout(8000);
            in = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(new OutputStreamWriter(opened.getOutputStream(), StandardCharsets.UTF_8), true);
            socket = opened;
            String hello = in.readLine();
            if (hello == null || !hello.startsWith("HELLO|")) throw new IOException("Unexpected greeting: " + hello);
            out.println("SESSION|" + session);
            String reply = in.readLine();
            if (reply == null || !reply.startsWith("SESSION_OK|")) {
                throw new IOException("Session refused: " + reply);
            }
            unreachableSince = 0;
            return reply.substring("SESSION_OK|".length());
        } catch (IOException failure) {
            close();
            throw failure;
        }
    }

    /** Sends one request line and returns the reply line; a failure drops the connection. */
    private synchronized String call(String request) throws IOException {
        if (left) throw new IOException("Left the area.");
        try {
            if (socket == null) signIn();
            out.println(request);
            String reply = in.readLine();
            if (reply == null) throw new IOException("Server closed the connection.");
            return reply;
        } catch (IOException failure) {
            close();
            if (unreachableSince == 0) unreachableSince = System.currentTimeMillis();
            throw failure;
        }
    }

    private void close() {
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
        socket = null;
    }

    @Override
    public String updateArea(String area, float x, float z, float height, float yaw, boolean crouching,
                             String motion, String vehicleSeat, String vehicleType,
                             float carX, float carY, float carZ, float carYaw, float carPitch, float carRoll,
                             float velX, float velY, float velZ, float yawRate, long stamp) throws Exception {
        return call(String.join("|", "AREA_UPDATE", area, String.valueOf(x), String.valueOf(z),
                String.valueOf(height), String.valueOf(yaw), String.valueOf(crouching), motion, vehicleSeat,
                vehicleType, String.valueOf(carX), String.valueOf(carY), String.valueOf(carZ),
                String.valueOf(carYaw), String.valueOf(carPitch), String.valueOf(carRoll), String.valueOf(velX),
                String.valueOf(velY), String.valueOf(velZ), String.valueOf(yawRate), String.valueOf(stamp)));
    }

    @Override
    public String setAppearance(String appearance) throws Exception {
        return call("SET_APPEARANCE|" + appearance);
    }

    @Override
    public String command(String request) throws Exception {
        return call(request);
    }

    /** Called from input handlers on the render thread: reported from another thread, at most every 5 s. */
    @Override
    public void activity() {
        long now = System.currentTimeMillis();
        if (now - lastActivity < 5000) return;
        lastActivity = now;
        Thread report = new Thread(() -> {
            try { call("ACTIVITY"); } catch (IOException ignored) { }
        }, "UUO-Activity");
        report.setDaemon(true);
        report.start();
    }

    @Override
    public void exitArea() {
        synchronized (this) {
            try { call("AREA_EXIT|" + AREA); } catch (IOException ignored) { }
            // Nothing is sent after leaving, so a late area update cannot bring the player back.
            left = true;
            close();
        }
        if (game != null) game.requestStop();
    }

    /** Plays a WAV resource; failures, such as no sound device or no such resource, are ignored. */
    static void playSound(String resource, boolean loop) {
        try {
            InputStream input = ClientMain.class.getResourceAsStream(resource);
            if (input == null) return;
            Clip clip = AudioSystem.getClip();
            clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(input)));
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP && !loop) clip.close();
            });
            if (loop) clip.loop(Clip.LOOP_CONTINUOUSLY);
            else clip.start();
        } catch (Exception | LinkageError ignored) { }
    }

    /** How long the server has been unreachable, 0 while connected. */
    static long outageMillis() {
        long since = unreachableSince;
        return since == 0 ? 0 : System.currentTimeMillis() - since;
    }

    /** The update server listens one port above the game port. */
    static int updatePort() {
        return port + 1;
    }
}
