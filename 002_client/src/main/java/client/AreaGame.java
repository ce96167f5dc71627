package client;

import com.jme3.anim.AnimComposer;
import com.jme3.anim.tween.action.LinearBlendSpace;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.ui.Picture;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

final class AreaGame extends SimpleApplication {

    /**
     * Calls return the server's reply as a string or throw. updateArea sends the full local player
     * and vehicle state in one call.
     */
    interface Bridge {
        String updateArea(String area, float x, float z, float height, float yaw, boolean crouching,
                          String motion, String vehicleSeat, String vehicleType,
                          float carX, float carY, float carZ, float carYaw, float carPitch, float carRoll,
                          float velX, float velY, float velZ, float yawRate, long stamp) throws Exception;
        String setAppearance(String appearance) throws Exception;
        String command(String request) throws Exception;
        void activity();
        void exitArea();
    }

    private static final class AnimationTransition {
        final LinearBlendSpace space;
        final String target;
        final float duration;
        final boolean loop;
        float elapsed;

        AnimationTransition(LinearBlendSpace space, String target, float elapsed, float duration, boolean loop) {
            this.space = space;
            this.target = target;
            this.elapsed = elapsed;
            this.duration = duration;
            this.loop = loop;
        }
    }

    private static final class Debris {
        final Geometry shard;
        final Vector3f velocity;
        float life;

        Debris(Geometry shard, Vector3f velocity) {
            this.shard = shard;
            this.velocity = velocity;
        }
    }

    /** Animated GIF shown in the HUD, decoded into textures and stepped by elapsed time. */
    private static final class HudGif {
        final List<Image> frames = new ArrayList<>();
        final Texture2D texture;
        final int[] delays;
        final int repetitions;
        final long duration;
        final long started = System.nanoTime();
        int frame;
        long updates;

        /**
         * Precondition: decoded must hold at least one frame, or frames.get(0) throws. The texture
         * starts on frame 0, which matches the default value of frame.
         */
        HudGif(GifAnimation decoded) {
            delays = decoded.delays;
            repetitions = decoded.repetitions;
            duration = decoded.duration;
            AWTLoader loader = new AWTLoader();
            for (BufferedImage image : decoded.frames) {
                // The true argument flips each image vertically while converting, so rows match
                // OpenGL's bottom-up texture origin.
                frames.add(loader.load(image, true));
            }
            texture = new Texture2D(frames.get(0));
            texture.setMagFilter(Texture.MagFilter.Bilinear);
            // No mipmaps are used, so each frame image swapped in by update is sampled as is.
            texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        }

        void update(long now) {
            // Converts nanoseconds since construction to milliseconds before the frame lookup. For
            // example, 250_000_000 ns becomes 250 ms.
            int next = GifAnimation.frameAt((now - started) / 1_000_000L, delays, repetitions, duration);
            // The texture image is replaced only on a real frame change, and updates counts only
            // those swaps.
            if (next != frame) {
                frame = next;
                texture.setImage(frames.get(frame));
                updates++;
            }
        }
    }

    private record ChatLine(String user, String time, String text, long timestamp) {}

    private record MenuButton(String id, float x, float y, float w, float h, boolean enabled) {}

    private record AnimatedEdge(Geometry geometry, float offset) {}

    private record Avatar(String user, float x, float z, float height, float yaw, boolean crouching, String appearance,
                          String motion, String vehicleSeat, float carX, float carY, float carZ, float carYaw,
                          float carPitch, float carRoll, String vehicleType, float velX, float velY, float velZ,
                          float yawRate, boolean rod, long stamp, String rlgl) {}

    private record MovementSnapshot(float x, float z, float height, float yaw, boolean crouching, String motion) {}

    /**
     * Velocities start at 0 and facingInit at false until a facing is first recorded. packetNanos
     * holds the arrival time of the state the smoothing started from.
     */
    private static final class RemoteSmoothing {
        float x;
        float z;
        float height;
        float vx;
        float vz;
        float vh;
        float lastX;
        float lastZ;
        float facingYaw;
        float visualYaw;
        boolean facingInit;
        long packetNanos;

        RemoteSmoothing(float x, float z, float height, long packetNanos) {
            this.x = x;
            this.z = z;
            this.height = height;
            this.packetNanos = packetNanos;
        }
    }

    private final String area;
    private final String account;
    private boolean gameAdmin;
    private final Bridge bridge;
    /**
     * A concurrent key set, so held keys can be added and checked from different threads. main
     * adds to it before start.
     */
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    /**
     * This starts as an immutable empty map, so updates must assign a new map rather than change
     * this one in place.
     */
    private volatile Map<String, Avatar> serverPlayers = Map.of();
    private final Map<String, Node> avatarNodes = new HashMap<>();
    private final Map<String, RemoteSmoothing> remoteSmoothing = new HashMap<>();
    private volatile boolean networkFrozen;
    private volatile String rlglPhase = "OFF";
    private volatile String rlglStatus = "NONE";
    private String rlglShownPhase = "OFF";
    private String rlglShownStatus = "NONE";
    private Node rlglDoll;
    private Node rlglDollHead;
    private Node rlglGlow;
    private Geometry rlglGlowMesh;
    private ColorRGBA rlglGlowTint;
    private float rlglDollTurn;
    private float rlglGlowPulse;
    private float rlglRespawnIn;
    static final float RLGL_DOLL_X = 6f;
    static final float RLGL_DOLL_Z = -34f;
    static final float RLGL_HOME_RADIUS = 4.5f;
    static final float RLGL_LINE_Z = 4f;
    static final float RLGL_RESPAWN_DELAY = 1.5f;
    static final float RLGL_DEBRIS_LIFE = 2.1f;
    private final List<Debris> blastDebris = new ArrayList<>();
    private BoneBurst bodyBurst;
    private final List<Geometry> rlglEyes = new ArrayList<>();
    private final java.util.Map<String, String> rlglShownOthers = new java.util.HashMap<>();
    /**
     * Scratch values are reused to avoid allocating per frame. Each one is valid only within a
     * single call on one thread and must not be kept.
     */
    private final Vector3f remoteTarget = new Vector3f();
    private final Vector3f cameraTarget = new Vector3f();
    private final Vector3f lookTarget = new Vector3f();
    private final Vector3f anchorScratch = new Vector3f();
    private final Vector3f screenScratch = new Vector3f();
    private final Quaternion bodyScratch = new Quaternion();
    private final Quaternion capsuleScratch = new Quaternion();
    private final Quaternion modelScratch = new Quaternion();
    private final Map<String, ChatLine> bubbleLatest = new HashMap<>();
    private String accountKey = "";
    private long chatRevision;
    /**
     * MIN_VALUE never equals a revision counted up from 0, so the first comparison always reports
     * a change.
     */
    private long chatOverlayRevision = Long.MIN_VALUE;
    /**
     * NaN marks "no eased value yet". Any comparison with NaN is false, so only Float.isNaN can
     * detect it.
     */
    private float chatOverlayEased = Float.NaN;
    private final Map<Node, AnimComposer> avatarComposers = new HashMap<>();
    private final Map<Node, Node> avatarCapsules = new HashMap<>();
    private final Map<Node, Spatial> avatarModels = new HashMap<>();
    private final Map<Node, String> avatarAnimations = new HashMap<>();
    private final Map<Node, AnimationTransition> animationTransitions = new HashMap<>();
    private long transitionSequence;
    private final AtomicBoolean exiting = new AtomicBoolean();

    private Node localPlayer;
    private FishingGame fishing;
    private WorldLighting worldLighting;
    private volatile boolean running = true;
    private volatile float x;
    private volatile float groundZ;
    private volatile float height;
    private volatile float visualYaw;
    private float verticalSpeed;
    private float targetYaw;
    private float cameraYaw;
    private float cameraPitch = 0.2f;
    private float cameraDistance = 8.5f;
    private float cameraReachNow = 8.5f;
    private float avatarFade = 1f;
    private boolean cameraDragging;
    private boolean airborne;
    private String jumpPhase = "";
    private boolean crouching;
    private boolean prone;
    private boolean swimming;
    private float postureTransitionRemaining;
    private int postureTarget;
    private int postureStepTarget;
    private String postureTransitionMotion = "";
    private volatile boolean updateCountdown;
    private float updateSeconds = 120f;
    private BitmapText connectionText;
    private Picture updateBanner;
    /**
     * -1 never equals a real countdown second, so the first check always differs.
     */
    private int updateBannerSecond = -1;
    private final Node menuGui = new Node("Pause-Menu");
    private final Node speakerGui = new Node("Speaking-Players");
    private volatile Set<String> speakingPlayers = Set.of();
    private final Map<String, Node> speakingIcons = new HashMap<>();
    private volatile long speakersReceivedAt;
    private final Node chatGui = new Node("Area-Chat-HUD");
    private final Node chatWindowGui = new Node("Area-Chat-Window");
    private final Node chatBubbleGui = new Node("Area-Chat-Bubbles");
    private Node chatDrawTarget = chatGui;
    private float chatWindowOriginX;
    private float chatWindowOriginY;
    private final List<MenuButton> chatButtons = new ArrayList<>();
    /**
     * Insertion order is kept.
     */
    private final Map<String, HudGif> chatMedia = new LinkedHashMap<>();
    private final Map<String, Long> chatMediaFailed = new HashMap<>();
    /**
     * Two daemon decoder threads, so pending GIF decodes never keep the JVM alive after the game
     * ends. Both threads share one name.
     */
    private final ExecutorService gifDecoder = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "UUO-Gif-Decode"); t.setDaemon(true); return t; });
    /**
     * A concurrent set, unlike the plain chatMedia and chatMediaFailed maps beside it.
     */
    private final Set<String> chatMediaLoading = ConcurrentHashMap.newKeySet();
    private volatile List<ChatLine> areaChat = List.of();
    private volatile List<ChatLine> dmChat = List.of();
    private volatile List<String> chatFriends = List.of();
    private volatile String callState = "CALL_NONE";
    private volatile boolean chatOpen;
    private float chatProgress;
    /** Local attached-follow response, per second. */
    private static final float AVATAR_FOLLOW_RATE = 10f;
    /** Vehicle prediction horizon in seconds. */
    private static final float REMOTE_VEHICLE_LEAD = 0.033f;
    /** Predicted-vehicle convergence rate, per second. */
    private static final float REMOTE_VEHICLE_CORRECT = 7f;
    /** Forward/reverse convergence rate after direction or envelope changes, per second. */
    private static final float REMOTE_VEHICLE_SNAP = 9f;
    /** Largest one-step vehicle correction. */
    private static final float REMOTE_VEHICLE_STEP_MAX = 0.1f;
    /** Maximum time an authoritative vehicle dead-reckons before the marker pauses, in seconds. */
    private static final float REMOTE_VEHICLE_AGE_MAX = 0.3f;
    /** Slow locomotor stride-floor recovery back toward 1.0 speed, per update. */
    private static final float TRIP_FLOOR_RELAX = 0.0005f;
    /** Full overlay-display distance in world units. */
    private static final float OVERLAY_FULL_DISTANCE = 14f;
    /** Overlay-fade start distance in world units. */
    private static final float OVERLAY_FADE_START = 26f;
    /** Overlay-hiding distance in world units. */
    private static final float OVERLAY_GONE_DISTANCE = 46f;
    /** Smallest size for faraway nameplates and bubbles. */
    private static final float OVERLAY_MIN_SCALE = 0.34f;
    private final Map<String, Node> chatBubbles = new HashMap<>();
    private final Map<String, String> chatBubbleKeys = new HashMap<>();
    private volatile String chatInput = "";
    private volatile String chatTab = "AREA";
    private volatile String chatPicker = "";
    private HudUnreadCounts hudUnread = new HudUnreadCounts(0, 0);
    private volatile String typingText = "";
    private volatile long lastTypedAt;
    private volatile boolean typingSent;
    private String areaChatSnapshot = "";
    private String dmChatSnapshot = "";
    private String friendsSnapshot = "";
    private final List<MenuButton> menuButtons = new ArrayList<>();
    private final List<AnimatedEdge> animatedMenuEdges = new ArrayList<>();
    private float menuGlowPhase;
    private volatile boolean menuOpen;
    private String menuPage = "main";
    private String appearance;
    private int appearanceIndex;
    private int appearancePage;
    private int quality = 1;
    private int renderDistance = 35;
    private boolean sprinting;
    private volatile boolean movingNow;
    private volatile boolean movingBackwardNow;
    private String movementIntent = "";
    private boolean jumpLatch;
    private PlayerRagdoll ragdoll;
    private final Map<Node, PlayerRagdoll> remoteRagdolls = new HashMap<>();
    private final Node minimisedMessages = new Node("Minimised messages");
    /**
     * Keys are records, so equality is by all four components. Two lines with the same user, time,
     * text and timestamp share one entry. Insertion order is kept.
     */
    private final Map<ChatLine, Node> minimisedLines = new java.util.LinkedHashMap<>();
    private boolean wasCrouching;
    private float crouchTransitionRemaining;
    private volatile String crouchTransitionMotion = "";
    /**
     * Published as a whole record through a volatile field, so a reader always sees one consistent
     * set of values. It starts at the origin, idle.
     */
    private volatile MovementSnapshot movementSnapshot =
            new MovementSnapshot(0f, 0f, 0f, 0f, false, "IDLE");
    private volatile long stateSeq;
    private volatile long stateNanos;
    private static final long UPDATE_WATCH_INTERVAL = 15_000L;
    /** Highest helicopter altitude in world units. */
    private static final float HELI_CEILING = 58f;
    /** Maximum forward-tilt pitch in radians. */
    private static final float HELI_MAX_TILT = 0.34f;
    /** Maximum curve-coupled bank in radians. */
    private static final float HELI_MAX_BANK = 0.40f;
    /** Helicopter turn rate in radians/second. */
    private static final float HELI_YAW_RATE = 1.35f;
    /** Forward boat speed in world units/second. */
    private static final float BOAT_MAX_SPEED = 13f;
    /** Reverse boat speed in world units/second. */
    private static final float BOAT_REVERSE_SPEED = 4.5f;
    /** Boat acceleration in units/second². */
    private static final float BOAT_ACCEL = 5.2f;
    /** Speed-proportional water drag. */
    private static final float BOAT_DRAG = 0.62f;
    /** Boat turn rate in radians/second. */
    private static final float BOAT_RUDDER = 1.25f;
    /** Sideways water drift damping. */
    private static final float BOAT_DRIFT_DAMP = 1.9f;
    private static final float BOAT_DECK_Y = 0.50f;
    /** Static boat-mesh draft relative to its deck origin. */
    private static final float BOAT_FREEBOARD = 0.62f;
    /** Lateral footprint used to resolve shoreline contact. */
    private static final float BOAT_HALF_BEAM = 1.08f;
    /** Stable floating height above the swimming baseline. */
    private static final float BOAT_RIDE = 0.120000005f;
    /** Gentle wave bob height. */
    private static final float BOAT_BOB_HEIGHT = 0.06f;
    /** Wave frequency in cycles/second. */
    private static final float BOAT_BOB_RATE = 1.7f;
    /** Turn bank in radians. */
    private static final float BOAT_HEEL = 0.20f;
    /** Forward trim in radians. */
    private static final float BOAT_TRIM = 0.10f;
    /** Extra land allowance when returning to a shore, in world units. */
    private static final float BOAT_SHORE_MARGIN = 2.2f;
    private static final float CAR_MAX_SPEED = 17f;
    private static final float CAR_REVERSE_SPEED = 6.5f;
    private static final float CAR_ACCEL = 13f;
    private static final float CAR_BRAKE = 26f;
    private static final float CAR_MAX_STEER = 0.62f;
    private static final float CAR_WHEELBASE = 3.4f;
    private static final float CAR_GRAVITY = 24f;
    private static final float SWIM_EXIT_FALL = 0.25f;
    /**
     * The ramp spans x from -8.5 to -1.5 and rises 2.6 units over the 10 units of z from the foot
     * at -19 to the crest at -29. That is about 0.26 per unit of z.
     */
    private static final float RAMP_X = -5f, RAMP_Z_FOOT = -19f, RAMP_Z_CREST = -29f, RAMP_HALF_WIDTH = 3.5f, RAMP_RISE = 2.6f;
    static final float PLAYER_STEP = 0.62f, CAR_STEP = 0.55f, RAMP_THICKNESS = 0.22f;
    /**
     * The car footprint is 3.0 units wide and 4.7 units long.
     */
    static final float CAR_HALF_WIDTH = 1.5f, CAR_HALF_LENGTH = 2.35f, CAR_BODY_HEIGHT = 1.62f;
    private static final float CAR_MAX_LAUNCH = 9f;
    private final List<float[]> obstacles = new ArrayList<>();
    private final Vehicle car = new Vehicle("CAR", -5f, 0.06f, 5f);
    private final Vehicle helicopter = new Vehicle("HELI", 7f, 0f, -6f);
    private final Vehicle boat = new Vehicle("BOAT", 20f, 4.12f, 12f);
    private volatile String vehicleSeat = "";
    private volatile String vehicleType = "CAR";
    /**
     * This array holds the same three instances as the fields above, in a fixed order.
     */
    private final Vehicle[] vehicles = {car, helicopter, boat};
    private final Set<String> presentKeys = new HashSet<>();
    private final Vector3f seatScratch = new Vector3f();
    private final Preferences preferences = Preferences.userNodeForPackage(AreaGame.class);
    private final Map<String, Integer> bindings = new HashMap<>();
    private String rebinding = "";
    private int pendingCameraSlot = -1;
    private final boolean swimPreview = Boolean.getBoolean("uuo.swim.preview");
    private final boolean heliPreview = Boolean.getBoolean("uuo.heli.preview");
    private final boolean hudPreview = Boolean.getBoolean("uuo.hud.preview");
    private final boolean fishingPreview = Boolean.getBoolean("uuo.fishing.preview");
    /**
     * True if any single preview property is set. Every setting that depends on preview mode
     * follows this value.
     */
    private final boolean previewMode = swimPreview || heliPreview || hudPreview || fishingPreview;
    private ScreenshotAppState screenshotState;
    private float previewSeconds;
    private boolean previewCaptured;
    private int previewShots;

    private static final String[] APPEARANCES = {
            "Tex_Human_A", "Tex_Human_A_Casual_A", "Tex_Human_A_Casual_B", "Tex_Human_A_Casual_C", "Tex_Human_A_Casual_D",
            "Tex_Human_A_Office_A", "Tex_Human_A_Office_B", "Tex_Human_A_Suit_A", "Tex_Human_A_Suit_B",
            "Tex_Human_A_Army", "Tex_Human_A_Doctor", "Tex_Human_A_Police", "Tex_Human_A_Pilot",
            "Tex_Human_A_Chef", "Tex_Human_A_Ninja_A", "Tex_Human_A_Thief", "Tex_Human_B", "Tex_Human_C"
    };
    private static final String CLIENT_VERSION = "0.9.148";

    // Third-person camera occlusion. Radius, minimum reach and fade distances are in world units.
    static final float CAMERA_RADIUS = 0.38f;
    static final float CAMERA_MIN_REACH = 0.35f;
    static final float CAMERA_FADE_GONE = 1.3f;
    static final float CAMERA_FADE_SOLID = 2.9f;

    AreaGame(String area, String account, String appearance, Bridge bridge) {
        this.area = area;
        this.account = account;
        // The account must not be null. The lower-cased key and the case-insensitive "Admin" check
        // both ignore capitalisation.
        this.accountKey = account.toLowerCase(Locale.ROOT);
        this.gameAdmin = account.equalsIgnoreCase("Admin");
        this.bridge = bridge;
        // An invalid appearance falls back to "Tex_Human_A_Casual_A", which is in APPEARANCES. A
        // name that passes validAppearance but is not listed leaves appearanceIndex at 0.
        this.appearance = validAppearance(appearance) ? appearance : "Tex_Human_A_Casual_A";
        for (int index = 0; index < APPEARANCES.length; index++) {
            if (APPEARANCES[index].equals(this.appearance)) appearanceIndex = index;
        }
        // Reads the default screen's mode for fullscreen size and rate. In a headless environment
        // getDefaultScreenDevice throws HeadlessException.
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        DisplayMode mode = device.getDisplayMode();
        AppSettings settings = new AppSettings(true);
        settings.setTitle("UUO-Cord • " + area);
        // Preview runs windowed at 1100x760 unless uuo.preview.width and uuo.preview.height
        // override it. Otherwise the window uses the screen's native size in fullscreen.
        settings.setResolution(previewMode ? Integer.getInteger("uuo.preview.width", 1100) : mode.getWidth(),
                previewMode ? Integer.getInteger("uuo.preview.height", 760) : mode.getHeight());
        // A refresh rate of 0 or less means unknown, so 60 Hz is used instead.
        settings.setFrequency(mode.getRefreshRate() > 0 ? mode.getRefreshRate() : 60);
        settings.setFullscreen(!previewMode);
        settings.setVSync(true);
        settings.setSamples(4);
        settings.setGammaCorrection(true);
        // Requests an OpenGL 3.3 renderer.
        settings.setRenderer("LWJGL-OpenGL33");
        setSettings(settings);
        setShowSettings(false);
        setDisplayFps(false);
        setDisplayStatView(false);
        // Keeps the update loop, and with it the network updates, running while the window is
        // unfocused.
        setPauseOnLostFocus(false);
    }

    /**
     * The three flags only set system properties. This must happen before the AreaGame is
     * constructed, because the preview fields read those properties once, when the instance is
     * created. Fishing preview has no flag here; it is enabled only with
     * -Duuo.fishing.preview=true.
     */
    public static void main(String[] args) {
        if (java.util.List.of(args).contains("--swim-preview")) {
            System.setProperty("uuo.swim.preview", "true");
        }
        if (java.util.List.of(args).contains("--heli-preview")) {
            System.setProperty("uuo.heli.preview", "true");
        }
        if (java.util.List.of(args).contains("--hud-preview")) {
            System.setProperty("uuo.hud.preview", "true");
        }

        // This is a one-element holder, so the anonymous Bridge can refer to the game before it is
        // assigned. Bridge methods that use game[0] must not run until the assignment below has
        // completed.
        AreaGame[] game = new AreaGame[1];
        game[0] = new AreaGame("Plaza", "Admin", "Tex_Human_A", new Bridge() {
            public String updateArea(String area, float x, float z, float height, float yaw, boolean crouching,
                                     String motion, String vehicleSeat, String vehicleType,
                                     float carX, float carY, float carZ, float carYaw, float carPitch, float carRoll,
                                     float velX, float velY, float velZ, float yawRate, long stamp) {
                // Always the same single remote player, whatever local state is sent.
                return "AREA_STATE|BOT\t3.5\t-2.0\t0.0\t90.0\tfalse";
            }
            public String setAppearance(String appearance) { return "APPEARANCE_OK|" + appearance; }
            private final java.util.List<String> previewMessages = new java.util.ArrayList<>();
            private boolean previewDmRead;
            // Synchronized because previewMessages and previewDmRead are plain fields that bridge
            // calls may reach from more than one thread.
            public synchronized String command(String command) {
                if (command.startsWith("AREA_MESSAGE_SEND|")) {
                    if (Boolean.getBoolean("uuo.preview.failure")) return "FORBIDDEN";
                    // The limit of 4 keeps any '|' in the message text inside parts[3]. For
                    // example, "AREA_MESSAGE_SEND|a|b|hi|there" gives parts[3] = "hi|there". A
                    // request with fewer than four fields throws ArrayIndexOutOfBoundsException.
                    String[] parts = command.split("\\|", 4);
                    // Ids start at 1 and follow the list size. Each stored line is: id, Base64
                    // user, epoch milliseconds and text, separated by tabs.
                    long id = previewMessages.size() + 1;
                    previewMessages.add(id + "\t"
                    + Base64.getEncoder().encodeToString("Admin".getBytes(StandardCharsets.UTF_8))
                    + "\t" + System.currentTimeMillis() + "\t" + parts[3]);
                    return "AREA_MESSAGE_SENT|" + id;
                }
                if (command.startsWith("AREA_MESSAGES|")) {
                    return "AREA_MESSAGES_FULL|" + previewMessages.size()
                    + "|" + Base64.getEncoder().encodeToString(String.join("\n", previewMessages).getBytes(StandardCharsets.UTF_8));
                }
                if (command.startsWith("AREA_SPEAKERS|")) {
                    // Both names are reported only while uuo.preview.speaking is set and the
                    // preview is under 2.3 seconds old. After that the payload is empty.
                    return "AREA_SPEAKERS|" + Base64.getEncoder().encodeToString((
                            Boolean.getBoolean("uuo.preview.speaking") && game[0].previewSeconds < 2.3f
                                    ? "Admin\nBOT" : "").getBytes(StandardCharsets.UTF_8));
                }
                // This block comes before the generic UNREAD_STATE handler, so with notifications
                // enabled its reply always wins.
                if (Boolean.getBoolean("uuo.preview.notifications")) {
                    if (command.startsWith("DM_MESSAGES|")) {
                        return "DM_MESSAGES|1|" + Base64.getEncoder().encodeToString(
                                ("1\tQWxpY2U=\t" + System.currentTimeMillis() + "\tSGVsbG8=").getBytes(StandardCharsets.UTF_8));
                    }
                    if (command.startsWith("MARK_DM_READ|")) { previewDmRead = true; return "OK"; }
                    if (command.startsWith("UNREAD_STATE|")) {
                        return "UNREAD_STATE|" + Base64.getEncoder().encodeToString(
                                ((previewDmRead ? "W\tgeneral\t2" : "W\tgeneral\t2\nD\tQWxpY2U=\t3")).getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Rows in uuo.preview.unread are split by ';' and fields by ','. For example,
                // "W,general,2" becomes "W\tgeneral\t2" before Base64 encoding. An unset property
                // encodes an empty payload.
                if (command.startsWith("UNREAD_STATE|")) {
                    return "UNREAD_STATE|" + Base64.getEncoder().encodeToString(
                            System.getProperty("uuo.preview.unread", "")
                                    .replace(";", "\n").replace(",", "\t").getBytes(StandardCharsets.UTF_8));
                }
                return command.startsWith("FRIENDS") ? "FRIENDS|"
                        : command.equals("CALL_STATUS") ? "CALL_NONE"
                        : command.startsWith("AREA_TYPERS|") ? "AREA_TYPERS|" : "OK";
            }
            public void activity() {}
            // Leaving the area stops the whole application.
            public void exitArea() { game[0].requestStop(); }
        });
        // Swim preview places the player and holds Forward before start, so the first frame
        // already moves from that spot.
        if (Boolean.getBoolean("uuo.swim.preview")) {
            game[0].x = 22;
            game[0].groundZ = 18;
            game[0].held.add("Forward");
        }
        game[0].start();
    }

    /**
     * Runs start on its own daemon thread named after the area, so this thread never keeps the JVM
     * alive by itself.
     */
    void launch() {
        Thread thread = new Thread(this::start, "UUO-3D-" + area);
        thread.setDaemon(true);
        thread.start();
    }

}
