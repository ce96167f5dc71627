package client;

import com.jme3.app.LegacyApplication;
import com.jme3.input.InputManager;
import com.jme3.input.MouseInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.texture.Texture;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.prefs.Preferences;

/**
 * The client job tests' harness: the stand-in server (in this JVM or as a child process), sign-ins,
 * one running area per instance, and the only reflection into AreaGame and the engine's input.
 */
final class AreaHarness implements AutoCloseable {
    static final String VERSION = "0.9.148", AREA = "Plaza";
    /** The project root: surefire passes -Djdk.net.hosts.file=ROOT/stubs/hosts. */
    static final Path ROOT = Path.of(System.getProperty("jdk.net.hosts.file", "../../stubs/hosts")).toAbsolutePath().getParent().getParent();
    private static int sharedPort;

    /** The stand-in server of this JVM, started once on a daemon thread (its accept loop never returns). */
    static synchronized int server() throws Exception {
        if (sharedPort == 0) {
            int port = freePortPair();
            Path dir = publishDir(Files.createTempDirectory("uuo-publish"));
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (var files = Files.walk(dir)) { files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete()); }
                catch (java.io.IOException ignored) { }
            }));
            String[] args = serverArgs(port, dir);
            Thread thread = new Thread(() -> {
                try { stubs.GameServer.main(args); } catch (Exception failure) { failure.printStackTrace(); }
            }, "stand-in-server");
            thread.setDaemon(true);
            thread.start();
            awaitPort(port);
            sharedPort = port;
        }
        return sharedPort;
    }

    /** The stand-in server as a child process, so a test can kill it and start it again. */
    static Process serverProcess(int port, Path publish) throws Exception {
        List<String> command = java("stubs.GameServer", serverArgs(port, publish));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(publish.resolve("server.log").toFile())).start();
        awaitPort(port);
        return process;
    }

    /** A java command line on this test classpath, resolving host names like the tests. */
    static List<String> java(String main, String... args) {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Djdk.net.hosts.file=" + ROOT.resolve("stubs/hosts"), main));
        command.addAll(List.of(args));
        return command;
    }

    private static String[] serverArgs(int port, Path publish) {
        return new String[]{"--port", String.valueOf(port), "--publish", publish.toString(),
                "--accounts", ROOT.resolve("stubs/accounts.properties").toString()};
    }

    /** A publish folder: publish.properties for VERSION, format 1, and two dummy jars. */
    static Path publishDir(Path dir) throws Exception {
        Files.createDirectories(dir);
        publish(dir, VERSION);
        Files.writeString(dir.resolve("UUOCord-Launcher.jar"), "launcher");
        Files.writeString(dir.resolve("UUOCord-Client.jar"), "client");
        return dir;
    }

    static void publish(Path dir, String clientVersion) throws Exception {
        Files.writeString(dir.resolve("publish.properties"),
                "launcher.version=" + VERSION + "\nclient.version=" + clientVersion + "\nupdate.format=1\n");
    }

    static int freePortPair() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1)) {
                return first.getLocalPort();
            } catch (java.io.IOException taken) {
                if (attempt > 20) throw taken;
            }
        }
    }

    private static void awaitPort(int port) throws Exception {
        await("server on port " + port, () -> {
            try (Socket probe = new Socket("127.0.0.1", port)) { return true; } catch (java.io.IOException notYet) { return false; }
        }, 30);
    }

    /** Signs in the way the launcher does (LOGIN on a raw socket) and returns the session. */
    static String login(int port, String user, String password) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            in.readLine();
            out.println(String.join("|", "LOGIN", user, b64(password), VERSION, VERSION, "false"));
            String reply = in.readLine();
            if (reply == null || !reply.startsWith("LOGIN_OK|")) throw new IllegalStateException("LOGIN refused: " + reply);
            return reply.split("\\|")[1];
        }
    }

    /** A second player without a window: a signed-in ClientMain bridge driven by the test. */
    static ClientMain player(int port, String user, String password) throws Exception {
        ClientMain player = new ClientMain("play.example", port, login(port, user, password));
        player.signIn();
        return player;
    }

    static String b64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }
    static String unb64(String text) { return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8); }

    static void await(String what, Callable<Boolean> condition, double seconds) throws Exception {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.call()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(40);
        }
    }

    // ---- one running area -------------------------------------------------------------------

    final ClientMain main;
    final AreaGame game;
    /** The appearance SESSION_OK returned. */
    final String look;
    /** Every request the game made through its bridge (area updates left out). */
    final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    /** While set, AREA_MESSAGE_SEND is answered with a refusal instead of reaching the server. */
    volatile boolean refuseChat;
    private final Preferences preferences;
    private volatile Thread renderThread;
    /** Frames finished, counted after the frame's input and world update. */
    private final AtomicLong frames = new AtomicLong();

    static AreaHarness join(int port, String account, String password) throws Exception {
        return new AreaHarness(port, account, login(port, account, password));
    }

    /** Starts the client as ClientMain.main does, with a headless engine context and its own preferences node. */
    AreaHarness(int port, String account, String session) throws Exception {
        main = new ClientMain("play.example", port, session);
        look = main.signIn();
        game = new AreaGame(AREA, account, look, new AreaGame.Bridge() {
            public String updateArea(String area, float x, float z, float height, float yaw, boolean crouching, String motion,
                                     String seat, String type, float carX, float carY, float carZ, float carYaw, float carPitch,
                                     float carRoll, float velX, float velY, float velZ, float yawRate, long stamp) throws Exception {
                return main.updateArea(area, x, z, height, yaw, crouching, motion, seat, type, carX, carY, carZ, carYaw,
                        carPitch, carRoll, velX, velY, velZ, yawRate, stamp);
            }
            public String setAppearance(String appearance) throws Exception { sent.add("SET_APPEARANCE|" + appearance); return main.setAppearance(appearance); }
            public String command(String request) throws Exception {
                sent.add(request);
                return refuseChat && request.startsWith("AREA_MESSAGE_SEND|") ? "ERROR|Refused by the test" : main.command(request);
            }
            public void activity() { main.activity(); }
            public void exitArea() { sent.add("AREA_EXIT"); main.exitArea(); }
        });
        main.game = game;
        preferences = Preferences.userRoot().node("uuo-cord-test-" + account.toLowerCase(Locale.ROOT));
        preferences.clear();
        field(AreaGame.class, "preferences").set(game, preferences);
        Field settings = field(LegacyApplication.class, "settings");
        ((AppSettings) settings.get(game)).setFrameRate(60);
        game.start(JmeContext.Type.Headless);
        renderThread = render(() -> {   // runs after simpleInitApp: the world is built
            game.getRootNode().addControl(new AbstractControl() {
                @Override protected void controlUpdate(float tpf) { frames.incrementAndGet(); }
                @Override protected void controlRender(RenderManager manager, ViewPort port) { }
            });
            return Thread.currentThread();
        });
    }

    Preferences preferences() { return preferences; }

    /** Caps this client's frames per second from the next frame on, as a slow machine would run it. */
    void frameRate(int fps) throws Exception {
        render(() -> {
            AppSettings settings = new AppSettings(false);
            settings.copyFrom(game.getContext().getSettings());
            settings.setFrameRate(fps);
            game.getContext().setSettings(settings);
            return null;
        });
    }

    /** Runs on the render thread and returns the result (wrapped: jME's task reads a null result as a timeout). */
    <T> T render(Callable<T> task) throws Exception {
        if (Thread.currentThread() == renderThread) return task.call();
        try {
            return game.enqueue(() -> Optional.ofNullable(task.call())).get(30, TimeUnit.SECONDS).orElse(null);
        } catch (ExecutionException failure) {
            throw failure.getCause() instanceof Exception cause ? cause : failure;
        }
    }

    /** A private AreaGame field, read on the render thread. */
    @SuppressWarnings("unchecked")
    <T> T get(String name) throws Exception { Field field = field(AreaGame.class, name); return render(() -> (T) field.get(game)); }

    void set(String name, Object value) throws Exception { Field field = field(AreaGame.class, name); render(() -> { field.set(game, value); return null; }); }

    /** A private AreaGame method, called on the render thread. */
    @SuppressWarnings("unchecked")
    <T> T call(String name, Object... args) throws Exception {
        for (Method method : AreaGame.class.getDeclaredMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return render(() -> {
                    try { return (T) method.invoke(game, args); }
                    catch (InvocationTargetException failure) { throw (Exception) failure.getCause(); }
                });
            }
        throw new NoSuchMethodException(name);
    }

    /** A private field of any object (a FishingGame, a record, a HudGif...). */
    @SuppressWarnings("unchecked")
    static <T> T read(Object target, String name) throws Exception { return (T) field(target.getClass(), name).get(target); }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> at = type; at != null; at = at.getSuperclass())
            try { Field field = at.getDeclaredField(name); field.setAccessible(true); return field; }
            catch (NoSuchFieldException next) { /* look in the superclass */ }
        throw new NoSuchFieldException(name);
    }

    /** Puts the player on foot at (x, z), feet at the plaza's floor level; the game settles them from there. */
    void place(float x, float z) throws Exception {
        render(() -> {
            field(AreaGame.class, "x").setFloat(game, x);
            field(AreaGame.class, "groundZ").setFloat(game, z);
            field(AreaGame.class, "height").setFloat(game, 0);
            field(AreaGame.class, "verticalSpeed").setFloat(game, 0);
            field(AreaGame.class, "airborne").setBoolean(game, false);
            return null;
        });
        nextFrame();
    }

    /** Waits until a whole frame (input, world update) has run after this call. */
    void nextFrame() throws InterruptedException {
        long frame = frames.get();
        while (frames.get() <= frame) Thread.sleep(2);
    }

    // ---- input through the engine's InputManager, as the window would deliver it -------------

    private <T> T input(Callable<T> events) throws Exception {
        T result = render(() -> {
            InputManager input = game.getInputManager();
            Field permitted = field(InputManager.class, "eventsPermitted");
            permitted.setBoolean(input, true);
            try { return events.call(); } finally { permitted.setBoolean(input, false); }
        });
        nextFrame(); // the events are handled in the frame's input update, after the queued tasks
        return result;
    }

    /** Presses a key in a frame where the condition holds (checked on the render thread); false if it did not. */
    boolean pressWhen(int code, Callable<Boolean> condition) throws Exception {
        return input(() -> {
            if (!condition.call()) return false;
            game.getInputManager().onKeyEvent(new KeyInputEvent(code, '\0', true, false));
            return true;
        });
    }

    void key(int code, char character, boolean pressed) throws Exception {
        input(() -> { game.getInputManager().onKeyEvent(new KeyInputEvent(code, character, pressed, false)); return null; });
    }

    void key(int code, boolean pressed) throws Exception { key(code, '\0', pressed); }

    void tap(int code) throws Exception { key(code, true); key(code, false); }

    void hold(int millis, int... codes) throws Exception {
        for (int code : codes) key(code, true);
        Thread.sleep(millis);
        for (int code : codes) key(code, false);
    }

    /** Types text as key presses carrying characters (the chat reads the characters). */
    void type(String text) throws Exception {
        input(() -> {
            for (char c : text.toCharArray())
                for (boolean pressed : new boolean[]{true, false}) game.getInputManager().onKeyEvent(new KeyInputEvent(0, c, pressed, false));
            return null;
        });
    }

    /** A left click at a screen point (y up). */
    void click(float x, float y) throws Exception {
        input(() -> {
            InputManager input = game.getInputManager();
            input.onMouseMotionEvent(new MouseMotionEvent((int) x, (int) y, 0, 0, 0, 0));
            input.onMouseButtonEvent(new MouseButtonEvent(MouseInput.BUTTON_LEFT, true, (int) x, (int) y));
            input.onMouseButtonEvent(new MouseButtonEvent(MouseInput.BUTTON_LEFT, false, (int) x, (int) y));
            return null;
        });
    }

    /** Clicks the middle of a pause-menu button on screen. */
    void menuClick(String id) throws Exception {
        Vector3f at = render(() -> {
            for (Object button : this.<List<?>>getNow("menuButtons"))
                if (id.equals(read(button, "id"))) {
                    float x = read(button, "x"), y = read(button, "y"), w = read(button, "w"), h = read(button, "h");
                    return this.<Node>getNow("menuGui").localToWorld(new Vector3f(x + w / 2, y + h / 2, 0), null);
                }
            throw new AssertionError("No menu button " + id);
        });
        click(at.x, at.y);
    }

    /** Clicks a chat button through AreaGame's own click mapping (the HUD is drawn in perspective). */
    void chatClick(String id) throws Exception { call("clickPreviewButton", id); }

    List<String> ids(String buttons) throws Exception {
        return render(() -> {
            List<String> ids = new ArrayList<>();
            for (Object button : this.<List<?>>getNow(buttons)) ids.add(read(button, "id"));
            return ids;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T getNow(String name) throws Exception { return (T) field(AreaGame.class, name).get(game); }

    /** The texture an avatar is drawn with: the appearance actually applied. */
    static String texture(Spatial avatar) {
        String[] name = {""};
        if (avatar == null) return "";
        avatar.depthFirstTraversal(spatial -> {
            if (name[0].isEmpty() && spatial instanceof Geometry geometry && !geometry.getName().startsWith("Direction-"))
                for (String map : new String[]{"BaseColorMap", "DiffuseMap", "ColorMap"}) {
                    var param = geometry.getMaterial().getTextureParam(map);
                    Texture texture = param == null ? null : param.getTextureValue();
                    if (texture != null && texture.getKey() != null) name[0] = texture.getKey().getName();
                }
        });
        return name[0];
    }

    /** The texts of a list of ChatLine records. */
    static List<String> texts(List<?> lines) throws Exception {
        List<String> texts = new ArrayList<>();
        for (Object line : lines) texts.add(read(line, "text"));
        return texts;
    }

    boolean running() { return game.getContext() != null && game.getContext().isCreated(); }

    @Override
    public void close() throws Exception {
        if (running()) game.requestStop();
        preferences.removeNode();
    }
}
