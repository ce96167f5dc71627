/*
 * Runs the playable 3D area as a jMonkeyEngine application. The constructor fixes the display
 * settings, and simpleInitApp builds the terrain, blocks, ramp, vehicles, red-light doll, local
 * avatar and HUD before it starts the background threads. Each frame, simpleUpdate runs
 * updateWorld and then redraws the minimised chat, the speaker icons and the chat bubbles. The
 * sync thread sends the local movementSnapshot and one vehicle pose through the Bridge about every
 * 16 ms and publishes the parsed reply as serverPlayers; other threads poll chat, speakers and the
 * update manifest. Those threads hand scene work to the render thread with enqueue and share
 * values through volatile fields, replaced whole, or concurrent sets.
 */
package client;

import com.jme3.anim.AnimComposer;
import com.jme3.anim.tween.action.LinearBlendSpace;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.asset.TextureKey;
import com.jme3.font.BitmapText;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.material.MatParam;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.control.Control;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Cylinder;
import com.jme3.scene.shape.Quad;
import com.jme3.scene.shape.Sphere;
import com.jme3.system.AppSettings;
import com.jme3.texture.Image;
import com.jme3.texture.Texture2D;
import com.jme3.texture.Texture;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The playable 3D area: grid floor, pond, blocks, ramp, car and red-light doll.
 */
final class AreaGame extends SimpleApplication {

    interface Bridge {
        /**
         * Called from the sync thread about every 16 ms. Angles arrive in degrees, and stamp is
         * System.nanoTime in milliseconds. A reply starting with "AREA_STATE|" is handed to
         * applyState, and a null reply marks the network as frozen.
         */
        String updateArea(String area, float x, float z, float height, float yaw, boolean crouching,
                          String motion, String vehicleSeat, String vehicleType,
                          float carX, float carY, float carZ, float carYaw, float carPitch, float carRoll,
                          float velX, float velY, float velZ, float yawRate, long stamp) throws Exception;
        /**
         * Called on its own short-lived thread when a character card is picked; the reply is
         * ignored.
         */
        String setAppearance(String appearance) throws Exception;
        /**
         * Callers treat a null or unexpected reply as failure by checking the reply's prefix, for
         * example "AREA_MESSAGE_SENT|" or "DM_SENT|" after a send.
         */
        String command(String request) throws Exception;
        void activity();
        void exitArea();
    }

    /**
     * One blend in progress from an avatar's previous clip to target. setAnimation creates it with
     * a 0.20 s duration. advanceAnimationTransitions moves space's value toward 1 and, on
     * completion, makes target the composer's current action with the stored loop flag.
     */
    private static final class AnimationTransition {
        final LinearBlendSpace space;
        final String target;
        final float duration;
        final boolean loop;
        /**
         * Seconds since the blend began. When the blend completes, this value also becomes the
         * start time of the target clip, capped just under the clip's length.
         */
        float elapsed;

        /**
         * setAnimation always passes 0 for elapsed, so a new blend starts at the previous clip's
         * full weight.
         */
        AnimationTransition(LinearBlendSpace space, String target, float elapsed, float duration, boolean loop) {
            this.space = space;
            this.target = target;
            this.elapsed = elapsed;
            this.duration = duration;
            this.loop = loop;
        }
    }

    /** One flying piece of a blast. */
    private static final class Debris {
        /**
         * The shard is attached to rootNode by explode and detached by advanceDebris once life
         * passes RLGL_DEBRIS_LIFE. velocity is changed in place each frame as gravity pulls it
         * down.
         */
        final Geometry shard;
        final Vector3f velocity;
        /**
         * Seconds since the shard was thrown; it also drives the shrink from full size toward 5
         * percent.
         */
        float life;

        Debris(Geometry shard, Vector3f velocity) {
            this.shard = shard;
            this.velocity = velocity;
        }
    }

    /** Animated GIF shown in the HUD, decoded into textures and stepped by elapsed time. */
    private static final class HudGif {
        /**
         * One engine Image per decoded frame. update swaps these into the single shared texture
         * rather than building a texture per frame.
         */
        final List<Image> frames = new ArrayList<>();
        final Texture2D texture;
        /**
         * delays, repetitions and duration come straight from the decoded GIF and are handed back
         * to GifAnimation.frameAt on every update.
         */
        final int[] delays;
        final int repetitions;
        final long duration;
        /**
         * Captured when the object is built, so a GIF that finishes downloading later still starts
         * from its first frame.
         */
        final long started = System.nanoTime();
        int frame;
        long updates;

        /**
         * Precondition: decoded must hold at least one frame, or frames.get(0) throws, so an empty
         * GIF throws here. The texture starts on frame 0, which matches the default value of frame.
         */
        HudGif(GifAnimation decoded) {
            delays = decoded.delays;
            repetitions = decoded.repetitions;
            duration = decoded.duration;
            // AWTLoader turns each BufferedImage into an engine Image, with flipY set to true.
            AWTLoader loader = new AWTLoader();
            for (BufferedImage image : decoded.frames) {
                frames.add(loader.load(image, true));
            }
            texture = new Texture2D(frames.get(0));
            // Bilinear filtering without mipmaps, so frame images swapped in later need no mip
            // chain.
            texture.setMagFilter(Texture.MagFilter.Bilinear);
            texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        }

        void update(long now) {
            // Converts nanoseconds since construction to milliseconds before the frame lookup. For
            // example, 250_000_000 ns becomes 250 ms.
            // Playback time is the milliseconds since this object was built, so every HudGif
            // starts at its own first frame.
            int next = GifAnimation.frameAt((now - started) / 1_000_000L, delays, repetitions, duration);
            // The texture image is replaced only on a real frame change, and updates counts only
            // those swaps, which the animation preview checks.
            if (next != frame) {
                frame = next;
                texture.setImage(frames.get(frame));
                updates++;
            }
        }
    }

    /**
     * One chat message: user, time as HH:mm, text, and timestamp in epoch milliseconds. As a
     * record it compares by value, so renderMinimisedMessages can look up the node for a line even
     * after the history is parsed again into new objects.
     */
    private record ChatLine(String user, String time, String text, long timestamp) {}

    /**
     * A clickable rectangle with its bottom-left corner at x, y, in the same unscaled coordinates
     * the HUD or menu was drawn in. The menu and the chat window both hit-test against lists of
     * these.
     */
    private record MenuButton(String id, float x, float y, float w, float h, boolean enabled) {}

    /**
     * A geometry that updateMenuGlow recolours every frame, with offset shifting its place along
     * the glow palette.
     */
    private record AnimatedEdge(Geometry geometry, float offset) {}

    /**
     * One player row from an AREA_STATE payload, with its fields in the order of the payload's
     * tab-separated columns. yaw, the car angles and yawRate are in degrees, stamp is the sender's
     * millisecond clock, and rlgl is that player's red-light status.
     */
    private record Avatar(String user, float x, float z, float height, float yaw, boolean crouching, String appearance,
                          String motion, String vehicleSeat, float carX, float carY, float carZ, float carYaw,
                          float carPitch, float carRoll, String vehicleType, float velX, float velY, float velZ,
                          float yawRate, boolean rod, long stamp, String rlgl) {}

    /**
     * The local player's state as the sync thread sends it. yaw is already in degrees, and motion
     * is one of the network codes that setRemoteAnimation maps back to clips.
     */
    private record MovementSnapshot(float x, float z, float height, float yaw, boolean crouching, String motion) {}

    /**
     * Per-remote-player state for updateRemotePlayers. x, z and height are the last received
     * position and packetNanos is when it arrived. vx, vz and vh are smoothed velocity estimates
     * used to lead the avatar, lastX and lastZ give the travel direction, and facingYaw and
     * visualYaw hold the raw and eased facing.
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
    /**
     * True only when the account matches GAME_ADMIN, ignoring case. It gates the ADMIN menu page
     * and the marker toggle.
     */
    private boolean gameAdmin;
    private final Bridge bridge;
    /**
     * Names of held input actions. A concurrent set, so other threads can add and remove names
     * while the update loop reads them. main adds to it before start.
     */
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    /**
     * The latest player snapshot, read by the render loop. This starts as an immutable empty map,
     * so updates must assign a new map rather than change this one in place.
     */
    private volatile Map<String, Avatar> serverPlayers = Map.of();
    /** Remote players' scene nodes, keyed by lower-case user name. */
    private final Map<String, Node> avatarNodes = new HashMap<>();
    private final Map<String, RemoteSmoothing> remoteSmoothing = new HashMap<>();
    /**
     * Set by the sync thread when the Bridge returns null or throws, and cleared by the next
     * non-null reply. updateWorld then shows the reconnecting notice.
     */
    private volatile boolean networkFrozen;
    /** The live phase and your standing, updated from the network thread. */
    private volatile String rlglPhase = "OFF";
    private volatile String rlglStatus = "NONE";
    /** What we last reacted to; elimination fires when the status leaves ALIVE. */
    private String rlglShownPhase = "OFF";
    private String rlglShownStatus = "NONE";
    /**
     * The doll root and its head node, kept so updateRedLight can turn the head.
     */
    private Node rlglDoll;
    private Node rlglDollHead;
    /** The full-screen warning, shown only while you are still racing. */
    private Node rlglGlow;
    private Geometry rlglGlowMesh;
    private ColorRGBA rlglGlowTint;
    /**
     * Current head yaw in radians, eased toward pi during RED and toward 0 otherwise.
     */
    private float rlglDollTurn;
    /**
     * Phase accumulator shared by the eye pulse and the vignette pulse. It only advances while a
     * game is running.
     */
    private float rlglGlowPulse;
    /**
     * Seconds left before the local player is respawned after being eliminated; 0 or below means
     * no respawn is pending.
     */
    private float rlglRespawnIn;
    /**
     * The doll stands at x 6, z -34. A respawn puts the player on the line at z 4, with x picked
     * at random within 3 units of the doll's x.
     */
    static final float RLGL_DOLL_X = 6f;
    static final float RLGL_DOLL_Z = -34f;
    static final float RLGL_HOME_RADIUS = 4.5f;
    static final float RLGL_LINE_Z = 4f;
    /**
     * Seconds between elimination and respawn, during which the ragdoll or burst can play out.
     */
    static final float RLGL_RESPAWN_DELAY = 1.5f;
    /**
     * Shard lifetime in seconds. A shard's scale falls from 1 by life / 2.1, floored at 0.05, and
     * the shard is removed after that time.
     */
    static final float RLGL_DEBRIS_LIFE = 2.1f;
    private final List<Debris> blastDebris = new ArrayList<>();
    /** Flying limbs for whoever was just eliminated, ours or anyone's. */
    private BoneBurst bodyBurst;
    /**
     * Both eye geometries. Their Color parameter objects are set in place each frame, so each eye
     * keeps the material assigned in createRedLightDoll.
     */
    private final List<Geometry> rlglEyes = new ArrayList<>();
    /** What we last rendered of each other player's status, for elimination fx. */
    private final Map<String, String> rlglShownOthers = new HashMap<>();
    /**
     * Reused vectors and quaternions that spare per-frame allocation. headAnchor returns
     * anchorScratch itself, so a caller must use that result before the next headAnchor call.
     */
    private final Vector3f remoteTarget = new Vector3f();
    private final Vector3f cameraTarget = new Vector3f();
    private final Vector3f lookTarget = new Vector3f();
    private final Vector3f anchorScratch = new Vector3f();
    private final Vector3f screenScratch = new Vector3f();
    private final Quaternion bodyScratch = new Quaternion();
    private final Quaternion capsuleScratch = new Quaternion();
    private final Quaternion modelScratch = new Quaternion();
    /**
     * Cleared and refilled by every renderWorldChatBubbles call: user key to that user's newest
     * recent line.
     */
    private final Map<String, ChatLine> bubbleLatest = new HashMap<>();
    /**
     * Lower-case account name, matching the keys of serverPlayers, avatarNodes and the speaker
     * set.
     */
    private String accountKey = "";
    /**
     * chatRevision rises on every renderChat, and chatOverlayRevision records the last value
     * updateWorld warped for. The MIN_VALUE and NaN starts never equal real values, so the first
     * frame always runs the warp and tint pass.
     */
    private long chatRevision;
    private long chatOverlayRevision = Long.MIN_VALUE;
    private float chatOverlayEased = Float.NaN;
    /**
     * These maps are keyed by the avatar's Node, covering the local player and every remote player
     * created by createAvatar.
     */
    private final Map<Node, AnimComposer> avatarComposers = new HashMap<>();
    private final Map<Node, Node> avatarCapsules = new HashMap<>();
    /** Character models, by their avatar node. */
    private final Map<Node, Spatial> avatarModels = new HashMap<>();
    /**
     * The clip name each avatar was last told to play. setAnimation uses it to skip repeats and as
     * the source clip of a blend.
     */
    private final Map<Node, String> avatarAnimations = new HashMap<>();
    private final Map<Node, AnimationTransition> animationTransitions = new HashMap<>();
    /**
     * Appended to "transition-" so each blended action registered on a composer gets a new name.
     */
    private long transitionSequence;
    /**
     * Compare-and-set guard so only one exit, manual or update-driven, starts.
     * launchUpdaterAndExit clears it again if the handoff fails.
     */
    private final AtomicBoolean exiting = new AtomicBoolean();

    private Node localPlayer;
    private FishingGame fishing;
    private WorldLighting worldLighting;
    /**
     * Cleared by requestStop. Every background loop checks it before its next round.
     */
    private volatile boolean running = true;
    /**
     * x and groundZ are the local player's horizontal position; height is the feet height, and the
     * avatar node sits 0.5 above it. visualYaw is the displayed facing in radians, with forward
     * along (-sin, -cos).
     */
    private volatile float x;
    private volatile float groundZ;
    private volatile float height;
    private volatile float visualYaw;
    /**
     * Units per second upward while airborne; on-foot gravity removes 15 per second.
     */
    private float verticalSpeed;
    /**
     * The heading the body turns toward. visualYaw follows it at a rate of 10 per second.
     */
    private float targetYaw;
    /**
     * The camera sits on the side given by (sin cameraYaw, cos cameraYaw) from the player, so the
     * player walks away from the camera when targetYaw equals cameraYaw.
     */
    private float cameraYaw;
    /**
     * Elevation angle in radians. Right-drag keeps it between 0.12 and 1.35, and the menu presets
     * set it directly.
     */
    private float cameraPitch = 0.2f;
    /**
     * The wanted camera distance, kept between 3.5 and 24 by the wheel while dragging.
     * cameraReachNow is the distance actually used after occlusion.
     */
    private float cameraDistance = 8.5f;
    /**
     * The eased occlusion-limited distance from cameraPull. It snaps inward at once and recovers
     * outward gradually.
     */
    private float cameraReachNow = 8.5f;
    /**
     * Last fade applied to the local model, from 0 (hidden) to 1 (opaque). fadeLocalAvatar
     * compares against it to skip tiny changes.
     */
    private float avatarFade = 1f;
    private boolean cameraDragging;
    private boolean airborne;
    /**
     * "", "up", "fall" or "land". It selects the jump clips and keeps the normal pose animation
     * from taking over mid-jump.
     */
    private String jumpPhase = "";
    private boolean crouching;
    private boolean prone;
    private boolean swimming;
    /**
     * Seconds left in the current posture leg. postureTarget is the final stance and
     * postureStepTarget the stance this leg ends in, with 0 standing, 1 crouching and 2 prone.
     */
    private float postureTransitionRemaining;
    private int postureTarget;
    private int postureStepTarget;
    private String postureTransitionMotion = "";
    /**
     * Set from the update watch through enqueue. updateSeconds then counts down from 120 and the
     * banner shows the remaining whole seconds.
     */
    private volatile boolean updateCountdown;
    private float updateSeconds = UPDATE_COUNTDOWN_SECONDS;
    private BitmapText connectionText;
    private Picture updateBanner;
    /**
     * Whole second last drawn on the banner; -1 forces the first texture to be built.
     */
    private int updateBannerSecond = -1;
    private final Node menuGui = new Node("Pause-Menu");
    private final Node speakerGui = new Node("Speaking-Players");
    /**
     * Lower-cased names from the latest speaker poll, replaced whole on each poll.
     */
    private volatile Set<String> speakingPlayers = Set.of();
    private final Map<String, Node> speakingIcons = new HashMap<>();
    /**
     * Time of the last successful speaker poll. Icons are dropped once it is more than 600 ms old.
     */
    private volatile long speakersReceivedAt;
    private final Node chatGui = new Node("Area-Chat-HUD");
    private final Node chatWindowGui = new Node("Area-Chat-Window");
    private final Node chatBubbleGui = new Node("Area-Chat-Bubbles");
    /**
     * The node that every chat drawing helper attaches to. chatX and chatY subtract the window
     * origin when it is chatWindowGui, and other callers swap it in and restore it afterwards.
     */
    private Node chatDrawTarget = chatGui;
    /**
     * Bottom-left of the open chat window in HUD units; chatWindowGui is translated here.
     */
    private float chatWindowOriginX;
    private float chatWindowOriginY;
    /**
     * Rebuilt by renderChat, and replaced by the picker's buttons while a picker is open.
     * Coordinates are absolute HUD units before perspective.
     */
    private final List<MenuButton> chatButtons = new ArrayList<>();
    /**
     * Decoded GIFs by URL, in insertion order, so eviction in addChatGif finds the oldest
     * non-visible entry first.
     */
    private final Map<String, HudGif> chatMedia = new LinkedHashMap<>();
    // URL -> time (ms) until which a failed GIF is not retried
    private final Map<String, Long> chatMediaFailed = new HashMap<>();
    /**
     * Two daemon threads that download and decode chat GIFs off the render thread.
     */
    private final ExecutorService gifDecoder = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "UUO-Gif-Decode"); t.setDaemon(true); return t; });
    /**
     * URLs with a download in flight. add returns false for a URL already queued, which stops
     * duplicate downloads.
     */
    private final Set<String> chatMediaLoading = ConcurrentHashMap.newKeySet();
    /**
     * Immutable lists replaced whole, so the render thread can iterate them while another thread
     * publishes a new one.
     */
    private volatile List<ChatLine> areaChat = List.of();
    private volatile List<ChatLine> dmChat = List.of();
    private volatile List<String> chatFriends = List.of();
    /**
     * Raw reply of the last CALL_STATUS poll. renderChat looks at its "CALL_ACTIVE" and
     * "CALL_INCOMING" prefixes.
     */
    private volatile String callState = "CALL_NONE";
    private volatile boolean chatOpen;
    /**
     * 0 when closed and 1 when open, eased toward chatOpen each frame. It drives the window's
     * fade, scale and slide.
     */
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
    /**
     * Bubble nodes by lower-case user. chatBubbleKeys holds the line key each bubble was built
     * for, and the bubble is rebuilt when that key changes.
     */
    private final Map<String, Node> chatBubbles = new HashMap<>();
    private final Map<String, String> chatBubbleKeys = new HashMap<>();
    private volatile String chatInput = "";
    private volatile String chatTab = "AREA";
    private volatile String chatPicker = "";
    /**
     * Mention and direct-message counts from the last unread poll, applied on the render thread.
     */
    private HudUnreadCounts hudUnread = new HudUnreadCounts(0, 0);
    /**
     * typingText is the "is typing" line drawn in the chat. lastTypedAt and typingSent let the
     * chat thread send the typing flag and clear it after 2 s without changes.
     */
    private volatile String typingText = "";
    private volatile long lastTypedAt;
    private volatile boolean typingSent;
    /**
     * The last accepted raw payloads. Equal payloads are skipped without parsing, and
     * areaChatSnapshot's revision number decides whether a newer history may replace the shown
     * one.
     */
    private String areaChatSnapshot = "";
    private String dmChatSnapshot = "";
    private String friendsSnapshot = "";
    private final List<MenuButton> menuButtons = new ArrayList<>();
    private final List<AnimatedEdge> animatedMenuEdges = new ArrayList<>();
    /**
     * Menu glow phase, kept in 0..1 and advanced 0.22 per second.
     */
    private float menuGlowPhase;
    private volatile boolean menuOpen;
    private String menuPage = "main";
    private String appearance;
    private int appearanceIndex;
    private int appearancePage;
    /**
     * Graphics preset index: 0 Low, 1 High, 2 Ultra, cycled by the quality button.
     */
    private int quality = 1;
    /**
     * Camera far-plane distance, cycled 20, 35, 50 by the distance button.
     */
    private int renderDistance = 35;
    private boolean sprinting;
    /**
     * Written each on-foot frame from the Forward/Back input. The mid-air ragdoll uses movingNow
     * to decide whether to push forward.
     */
    private volatile boolean movingNow;
    private volatile boolean movingBackwardNow;
    /**
     * "FORWARD", "BACK" or "" for the last movement direction. Changing it re-aims targetYaw from
     * the camera once rather than every frame.
     */
    private String movementIntent = "";
    /**
     * Set when a Jump press has been used and cleared only while Jump is not held, so one press
     * starts only one jump, ragdoll or stand-up.
     */
    private boolean jumpLatch;
    /**
     * Non-null while the local player is a ragdoll; updateWorld then hands the frame to
     * updateRagdoll.
     */
    private PlayerRagdoll ragdoll;
    private final Map<Node, PlayerRagdoll> remoteRagdolls = new HashMap<>();
    /**
     * HUD node for the recent-message list shown while chat is closed. minimisedLines maps each
     * shown line to its bubble.
     */
    private final Node minimisedMessages = new Node("Minimised messages");
    private final Map<ChatLine, Node> minimisedLines = new LinkedHashMap<>();
    private boolean wasCrouching;
    /**
     * Seconds left in the crouch clip started by playCrouchTransition. crouchTransitionMotion is
     * the network code sent meanwhile.
     */
    private float crouchTransitionRemaining;
    private volatile String crouchTransitionMotion = "";
    /**
     * Replaced as a whole each frame rather than mutated, and published through a volatile field,
     * so a reader always sees one consistent set of values. It starts at the origin, idle.
     */
    private volatile MovementSnapshot movementSnapshot =
            new MovementSnapshot(0f, 0f, 0f, 0f, false, "IDLE");
    /**
     * Set by applyState after each snapshot. stateNanos is the arrival time used to age remote
     * vehicle samples.
     */
    private volatile long stateSeq;
    private volatile long stateNanos;
    /**
     * Milliseconds between update-manifest checks.
     */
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
    /**
     * Height of the deck origin on the hull. BOAT_RIDE below works out to 0.62 - 0.50 = 0.12 above
     * the water surface.
     */
    private static final float BOAT_DECK_Y = 0.50f;
    /** Static boat-mesh draft relative to its deck origin. */
    private static final float BOAT_FREEBOARD = 0.62f;
    /** Lateral footprint used to resolve shoreline contact. */
    private static final float BOAT_HALF_BEAM = 1.08f;
    /** Stable floating height above the swimming baseline. */
    private static final float BOAT_RIDE = BOAT_FREEBOARD - BOAT_DECK_Y;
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
    /**
     * Car tuning in world units and seconds; CAR_MAX_STEER is the front-wheel angle in radians
     * before speed reduces it.
     */
    private static final float CAR_MAX_SPEED = 17f;
    private static final float CAR_REVERSE_SPEED = 6.5f;
    private static final float CAR_ACCEL = 13f;
    private static final float CAR_BRAKE = 26f;
    private static final float CAR_MAX_STEER = 0.62f;
    private static final float CAR_WHEELBASE = 3.4f;
    private static final float CAR_GRAVITY = 24f;
    /**
     * How far above the floor a player leaving the water must be before they fall instead of
     * standing at once.
     */
    private static final float SWIM_EXIT_FALL = 0.25f;
    /**
     * The ramp covers x from -8.5 to -1.5 and z from -19 (foot, height 0) to -29 (crest, height
     * 2.6), so its deck rises 0.26 per unit of z.
     */
    private static final float RAMP_X = -5f, RAMP_Z_FOOT = -19f, RAMP_Z_CREST = -29f, RAMP_HALF_WIDTH = 3.5f, RAMP_RISE = 2.6f;
    /**
     * PLAYER_STEP and CAR_STEP are the highest ledges walked or driven up without blocking.
     * RAMP_THICKNESS is the slab depth below the deck.
     */
    static final float PLAYER_STEP = 0.62f, CAR_STEP = 0.55f, RAMP_THICKNESS = 0.22f;
    /**
     * Half extents of the car's collision box and its full height, used for the ramp corner tests.
     */
    static final float CAR_HALF_WIDTH = 1.5f, CAR_HALF_LENGTH = 2.35f, CAR_BODY_HEIGHT = 1.62f;
    /**
     * Cap on the upward speed a car keeps when its floor drops away beneath it.
     */
    private static final float CAR_MAX_LAUNCH = 9f;
    // Solid boxes: centre x, centre z, half-width x, half-width z, top.
    private final List<float[]> obstacles = new ArrayList<>();
    /**
     * Starting positions. applyState's defaults for a missing car pose (-5, 0.06, 5) match the
     * car's.
     */
    private final Vehicle car = new Vehicle("CAR", -5f, 0.06f, 5f);
    private final Vehicle helicopter = new Vehicle("HELI", 7f, 0f, -6f);
    private final Vehicle boat = new Vehicle("BOAT", 20f, 4.12f, 12f);
    /** Seat of the local player: "DRIVER", "PASSENGER" or blank when on foot. */
    private volatile String vehicleSeat = "";
    private volatile String vehicleType = "CAR";
    /**
     * Order of the search in toggleVehicle and of the per-frame idle update.
     */
    private final Vehicle[] vehicles = {car, helicopter, boat};
    /**
     * Reused set of remote player keys seen in the current snapshot; cleared at the start of every
     * updateRemotePlayers call.
     */
    private final Set<String> presentKeys = new HashSet<>();
    private final Vector3f seatScratch = new Vector3f();
    private final Preferences preferences = Preferences.userNodeForPackage(AreaGame.class);
    private final Map<String, Integer> bindings = new HashMap<>();
    private String rebinding = "";
    /**
     * The custom camera slot awaiting the YES/NO confirmation page.
     */
    private int pendingCameraSlot = -1;
    /**
     * Preview modes come from system properties, which main sets from command-line flags. Any of
     * them shrinks the window and runs a scripted screenshot session.
     */
    private final boolean swimPreview = Boolean.getBoolean("uuo.swim.preview");
    private final boolean heliPreview = Boolean.getBoolean("uuo.heli.preview");
    private final boolean hudPreview = Boolean.getBoolean("uuo.hud.preview");
    private final boolean fishingPreview = Boolean.getBoolean("uuo.fishing.preview");
    private final boolean previewMode = swimPreview || heliPreview || hudPreview || fishingPreview;
    private ScreenshotAppState screenshotState;
    private float previewSeconds;
    private boolean previewCaptured;
    /**
     * Step counter for the scripted preview captures in updateWorld.
     */
    private int previewShots;

    /**
     * Valid skin names. The menu shows them six per page in this order, and the server's value is
     * only used when it appears here.
     */
    private static final String[] APPEARANCES = {
            "Tex_Human_A", "Tex_Human_A_Casual_A", "Tex_Human_A_Casual_B", "Tex_Human_A_Casual_C", "Tex_Human_A_Casual_D",
            "Tex_Human_A_Office_A", "Tex_Human_A_Office_B", "Tex_Human_A_Suit_A", "Tex_Human_A_Suit_B",
            "Tex_Human_A_Army", "Tex_Human_A_Doctor", "Tex_Human_A_Police", "Tex_Human_A_Pilot",
            "Tex_Human_A_Chef", "Tex_Human_A_Ninja_A", "Tex_Human_A_Thief", "Tex_Human_B", "Tex_Human_C"
    };
    private static final String CLIENT_VERSION = "0.9.148";

    // Third-person camera occlusion. Radius, minimum reach and fade distances are in world units.
    static final float CAMERA_RADIUS = 0.38f;
    /**
     * CAMERA_MIN_REACH is the closest the camera comes. Between CAMERA_FADE_GONE and
     * CAMERA_FADE_SOLID the local avatar fades linearly.
     */
    static final float CAMERA_MIN_REACH = 0.35f;
    static final float CAMERA_FADE_GONE = 1.3f;
    static final float CAMERA_FADE_SOLID = 2.9f;

    AreaGame(String area, String account, String appearance, Bridge bridge) {
        this.area = area;
        this.account = account;
        this.accountKey = account.toLowerCase(Locale.ROOT);
        // Only the exact admin name, ignoring case, gets the admin menu.
        this.gameAdmin = account.equalsIgnoreCase(GAME_ADMIN);
        this.bridge = bridge;
        // An unknown or null skin falls back to the casual default before appearanceIndex is
        // looked up.
        this.appearance = validAppearance(appearance) ? appearance : "Tex_Human_A_Casual_A";
        // Finds the index of the chosen skin. Because the value was just validated, a match always
        // exists.
        for (int index = 0; index < APPEARANCES.length; index++) {
            if (APPEARANCES[index].equals(this.appearance)) appearanceIndex = index;
        }
        // Full-screen mode uses the main screen's current mode; preview runs use a window sized by
        // uuo.preview.width and height, 1100 by 760 by default.
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        DisplayMode mode = device.getDisplayMode();
        AppSettings settings = new AppSettings(true);
        settings.setTitle("UUO-Cord • " + area);
        settings.setResolution(previewMode ? Integer.getInteger("uuo.preview.width", 1100) : mode.getWidth(),
                previewMode ? Integer.getInteger("uuo.preview.height", 760) : mode.getHeight());
        // Some displays report 0 or less for the refresh rate, so 60 Hz is used then.
        settings.setFrequency(mode.getRefreshRate() > 0 ? mode.getRefreshRate() : 60);
        settings.setFullscreen(!previewMode);
        settings.setVSync(true);
        settings.setSamples(4);
        settings.setGammaCorrection(true);
        settings.setRenderer("LWJGL-OpenGL33");
        setSettings(settings);
        // Skips the engine's settings dialog and debug overlays, and keeps updating when the
        // window loses focus.
        setShowSettings(false);
        setDisplayFps(false);
        setDisplayStatView(false);
        setPauseOnLostFocus(false);
    }

    /**
     * Stand-alone entry point that runs the area against an in-process Bridge stub, mostly for the
     * preview captures selected by flags.
     */
    public static void main(String[] args) {
        if (List.of(args).contains("--swim-preview")) {
            System.setProperty("uuo.swim.preview", "true");
        }
        if (List.of(args).contains("--heli-preview")) {
            System.setProperty("uuo.heli.preview", "true");
        }
        if (List.of(args).contains("--hud-preview")) {
            System.setProperty("uuo.hud.preview", "true");
        }

        // One-element array so the anonymous Bridge can reach the game once it is built.
        AreaGame[] game = new AreaGame[1];
        game[0] = new AreaGame("Plaza", "Admin", "Tex_Human_A", new Bridge() {
            public String updateArea(String area, float x, float z, float height, float yaw, boolean crouching,
                                     String motion, String vehicleSeat, String vehicleType,
                                     float carX, float carY, float carZ, float carYaw, float carPitch, float carRoll,
                                     float velX, float velY, float velZ, float yawRate, long stamp) {
                // Always reports one player, BOT. The body has no second '|', so applyState reads
                // the red-light phase as OFF and fills the missing columns with defaults.
                return "AREA_STATE|BOT\t3.5\t-2.0\t0.0\t90.0\tfalse";
            }
            public String setAppearance(String appearance) { return "APPEARANCE_OK|" + appearance; }
            // Messages sent in this run, as "id\tuser\tmillis\ttext" rows with user and text
            // Base64, the same layout parseChat reads.
            private final List<String> previewMessages = new ArrayList<>();
            private boolean previewDmRead;
            // Synchronized because the chat sender, the chat poller and other threads call command
            // concurrently and share previewMessages.
            public synchronized String command(String command) {
                if (command.startsWith("AREA_MESSAGE_SEND|")) {
                    if (Boolean.getBoolean("uuo.preview.failure")) return "FORBIDDEN";
                    // Splitting into four keeps parts[3], the Base64 text, intact.
                    String[] parts = command.split("\\|", 4);
                    long id = previewMessages.size() + 1;
                    previewMessages.add(id + "\t"
                    + Base64.getEncoder().encodeToString("Admin".getBytes(StandardCharsets.UTF_8))
                    + "\t" + System.currentTimeMillis() + "\t" + parts[3]);
                    return "AREA_MESSAGE_SENT|" + id;
                }
                if (command.startsWith("AREA_MESSAGES|")) {
                    // The message count doubles as the history revision, so each send produces a
                    // higher revision than the last.
                    return "AREA_MESSAGES_FULL|" + previewMessages.size()
                    + "|" + Base64.getEncoder().encodeToString(String.join("\n", previewMessages).getBytes(StandardCharsets.UTF_8));
                }
                if (command.startsWith("AREA_SPEAKERS|")) {
                    // With uuo.preview.speaking set, both names are reported only during the first
                    // 2.3 preview seconds, so the speaker icons must appear and then clear.
                    return "AREA_SPEAKERS|" + Base64.getEncoder().encodeToString((
                            Boolean.getBoolean("uuo.preview.speaking") && game[0].previewSeconds < 2.3f
                                    ? "Admin\nBOT" : "").getBytes(StandardCharsets.UTF_8));
                }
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
                // uuo.preview.unread is written with ';' between rows and ',' between fields, and
                // turned into newline and tab separators here.
                if (command.startsWith("UNREAD_STATE|")) {
                    return "UNREAD_STATE|" + Base64.getEncoder().encodeToString(
                            System.getProperty("uuo.preview.unread", "")
                                    .replace(";", "\n").replace(",", "\t").getBytes(StandardCharsets.UTF_8));
                }
                // FRIENDS gets an empty list, CALL_STATUS reports no call, typers are empty, and
                // any other command gets "OK".
                return command.startsWith("FRIENDS") ? "FRIENDS|"
                        : command.equals("CALL_STATUS") ? "CALL_NONE"
                        : command.startsWith("AREA_TYPERS|") ? "AREA_TYPERS|" : "OK";
            }
            public void activity() {}
            public void exitArea() { game[0].requestStop(); }
        });
        // The swim preview starts at x 22, z 18 with Forward held, so the avatar is already in
        // motion.
        if (Boolean.getBoolean("uuo.swim.preview")) {
            game[0].x = 22;
            game[0].groundZ = 18;
            game[0].held.add("Forward");
        }
        game[0].start();
    }

    /**
     * Runs the engine loop on a daemon thread, so this call returns at once.
     */
    void launch() {
        Thread thread = new Thread(this::start, "UUO-3D-" + area);
        thread.setDaemon(true);
        thread.start();
    }
  /**
   * One thread, so chat sends reach the Bridge one at a time in submit order.
   */
  private final ExecutorService chatSender = Executors.newSingleThreadExecutor(
      r -> { Thread t = new Thread(r, "UUO-Chat-Delivery"); t.setDaemon(true); return t; });

  private void map(String name, int key) { inputManager.addMapping(name, new KeyTrigger(key)); }
  /**
   * Each action's key comes from the preference "key.<Action>", falling back to the built-in
   * default.
   */
  private void loadBindings() {
    bindings.put("Forward", preferences.getInt("key.Forward", KeyInput.KEY_W));
    bindings.put("Back", preferences.getInt("key.Back", KeyInput.KEY_S));
    bindings.put("Left", preferences.getInt("key.Left", KeyInput.KEY_A));
    bindings.put("Right", preferences.getInt("key.Right", KeyInput.KEY_D));
    bindings.put("Jump", preferences.getInt("key.Jump", KeyInput.KEY_SPACE));
    bindings.put("Crouch", preferences.getInt("key.Crouch", KeyInput.KEY_C));
    bindings.put("Prone", preferences.getInt("key.Prone", KeyInput.KEY_Z));
    bindings.put("Sprint", preferences.getInt("key.Sprint", KeyInput.KEY_LSHIFT));
    bindings.put("Interact", preferences.getInt("key.Interact", KeyInput.KEY_E));
    bindings.put("Menu", preferences.getInt("key.Menu", KeyInput.KEY_ESCAPE));
  }

  /**
   * Stops the loops and executors, closes fishing, then stops the engine and waits for it to
   * finish.
   */
  void requestStop() { running = false; chatSender.shutdownNow(); gifDecoder.shutdownNow(); if (fishing != null) fishing.close(); stop(true); }

  @Override
  public void simpleInitApp() {
    // The default exit mapping is removed so Escape can drive the Menu action instead of closing
    // the application.
    flyCam.setEnabled(false); inputManager.deleteMapping(INPUT_MAPPING_EXIT); loadBindings();
    for (String action : List.of("Forward", "Back", "Left", "Right", "Jump", "Crouch", "Prone",
        "Sprint", "Interact", "Menu")) map(action, bindings.get(action));
    inputManager.addMapping("Inventory", new KeyTrigger(KeyInput.KEY_I));
    // Order matters in this listener: ragdoll, then fishing, then chat and menu, and only then
    // movement in applyControl. Each early return keeps the later stages from seeing the event.
    inputManager.addMapping("Chat", new KeyTrigger(KeyInput.KEY_RETURN)); inputManager.addMapping("Click", new MouseButtonTrigger(MouseInput.BUTTON_LEFT)); inputManager.addListener((ActionListener) (name, pressed, tpf) -> {
      // While ragdolling with no menu or chat open, only Jump, Menu and Chat get through; Jump
      // later stands the player back up.
      if (ragdoll != null && !menuOpen && !chatOpen && !List.of("Jump", "Menu", "Chat").contains(name)) return;
      if (fishing != null) {
        if ("Inventory".equals(name) && pressed && !chatOpen && !menuOpen) { held.clear(); fishing.toggleInventory(); return; }
        if ("Menu".equals(name) && pressed && (fishing.inventoryOpen() || fishing.active())) { fishing.dismiss(); held.clear(); return; }
        // With the inventory open, every action is swallowed and left clicks go to fishing at the
        // cursor.
        if (fishing.inventoryOpen()) { if (pressed && "Click".equals(name)) { Vector2f pos = inputManager.getCursorPosition(); fishing.click(pos.x, pos.y); } return; }
        // While a cast is active, Jump, Interact and Click strike, and every action except Chat
        // ends here.
        if (!chatOpen && !menuOpen && fishing.active()) { if (pressed && (name.equals("Jump") || name.equals("Interact") || name.equals("Click"))) fishing.strike(); if (!name.equals("Chat")) return; }
        // Opening chat cancels an active cast, then falls through to the chat handling below.
        if ("Chat".equals(name) && pressed && fishing.active()) fishing.cancel();
        // Interact goes to fishing first; when fishing.interact() accepts it, the stance is reset
        // and the vehicle toggle never runs.
        if (!chatOpen && !menuOpen && "Interact".equals(name) && pressed && fishing.interact()) { held.clear(); crouching = false; prone = false; return; }
        if (!chatOpen && !menuOpen && "Click".equals(name) && pressed) { Vector2f pos = inputManager.getCursorPosition(); fishing.click(pos.x, pos.y); }
      }
      // Enter opens chat or sends the draft, unless the menu is open.
      if ("Chat".equals(name) && pressed && !menuOpen) { submitOrToggleChat(); return; }
      if ("Menu".equals(name) && pressed) {
        // Escape closes chat, or its picker, before it toggles the menu.
        if (chatOpen) { closeChat(); return; }
        toggleMenu(); return;
      }
      // With the menu or chat open, movement keys are ignored and only clicks reach their
      // hit-tests.
      if (menuOpen) { if (pressed && "Click".equals(name)) handleMenuClick(); return; }
      if (chatOpen) { if (pressed && "Click".equals(name)) handleChatClick(); return; }
      applyControl(name, pressed);
    }, "Forward", "Back", "Left", "Right", "Jump", "Crouch", "Prone", "Sprint", "Interact", "Menu", "Chat", "Click", "Inventory");
    // Raw listener for camera dragging and key rebinding, which need mouse deltas and raw key
    // codes.
    inputManager.addRawInputListener(new RawInputListener() {
      @Override public void beginInput() {}
      @Override public void endInput() {}
      @Override public void onJoyAxisEvent(JoyAxisEvent e) {}
      @Override public void onJoyButtonEvent(JoyButtonEvent e) {}
      @Override public void onMouseMotionEvent(MouseMotionEvent e) {
        if (menuOpen || (fishing != null && fishing.inventoryOpen())) return;
        // Only while the right button is held: 100 px of horizontal motion turns the camera 0.6
        // rad, and wheel zoom also counts only while dragging.
        if (cameraDragging) { cameraYaw -= e.getDX() * .006f; cameraPitch = FastMath.clamp(cameraPitch + e.getDY() * .0045f, .12f, 1.35f); if (e.getDeltaWheel() != 0) cameraDistance = FastMath.clamp(cameraDistance - e.getDeltaWheel() * .012f, 3.5f, 24f); bridge.activity(); }
      }
      @Override public void onMouseButtonEvent(MouseButtonEvent e) { if (e.getButtonIndex() == MouseInput.BUTTON_RIGHT) cameraDragging = e.isPressed(); }
      @Override public void onTouchEvent(TouchEvent e) {}
      @Override public void onKeyEvent(KeyInputEvent e) {
        // While the menu waits on a binding, the next fresh key press becomes that action's key
        // and is consumed, so it does not also trigger its current action.
        if (menuOpen && !rebinding.isBlank() && e.isPressed() && !e.isRepeating()) {
          String action = rebinding; rebinding = ""; int code = e.getKeyCode();
          // Enqueued so the mapping is replaced on the update thread, after the current input
          // dispatch. Only the old key is removed (the mapping keeps its listener), so the action is not left on two keys.
          enqueue(() -> { inputManager.deleteTrigger(action, new KeyTrigger(bindings.get(action))); bindings.put(action, code); preferences.putInt("key." + action, code); map(action, code); renderMenu(); return null; });
          // Consuming the event stops the same key press from reaching other listeners.
          e.setConsumed();
        }
      }
    });
    // Raw listener for typing into chat, where each press becomes a character rather than an
    // action.
    inputManager.addRawInputListener(new RawInputListener() {
      @Override public void beginInput() {}
      @Override public void endInput() {}
      @Override public void onJoyAxisEvent(JoyAxisEvent e) {}
      @Override public void onJoyButtonEvent(JoyButtonEvent e) {}
      @Override public void onMouseMotionEvent(MouseMotionEvent e) {}
      @Override public void onMouseButtonEvent(MouseButtonEvent e) {}
      @Override public void onTouchEvent(TouchEvent e) {}
      @Override public void onKeyEvent(KeyInputEvent e) {
        if (!chatOpen || menuOpen || !e.isPressed() || e.isRepeating()) return;
        // With the GIF picker open, typed characters go to the search query, up to 100.
        if (chatPicker.equals("gif")) {
          // Enter and Escape pass through to the Chat and Menu actions, which run the search or
          // close the picker.
          if (e.getKeyCode() == KeyInput.KEY_RETURN || e.getKeyCode() == KeyInput.KEY_ESCAPE) return;
          if (e.getKeyCode() == KeyInput.KEY_BACK) { if (!gifQuery.isEmpty()) gifQuery = gifQuery.substring(0, gifQuery.length() - 1); }
          else if (e.getKeyChar() >= 32 && e.getKeyChar() != 127 && gifQuery.length() < 100) gifQuery += e.getKeyChar();
          renderChat(); e.setConsumed(); return;
        }
        // Backspace removes the last character of the draft.
        if (e.getKeyCode() == KeyInput.KEY_BACK) { if (!chatInput.isEmpty()) chatInput = chatInput.substring(0, chatInput.length() - 1); renderChat(); e.setConsumed(); return; }
        // Tab switches between the area and friends tabs.
        if (e.getKeyCode() == KeyInput.KEY_TAB) { cycleChatTab(); e.setConsumed(); return; }
        if (e.getKeyCode() == KeyInput.KEY_RETURN || e.getKeyCode() == KeyInput.KEY_ESCAPE) return;
        char c = e.getKeyChar();
        // Printable characters (code 32 and up, except DEL) are appended, up to 500.
        if (c >= 32 && c != 127 && chatInput.length() < 500) { chatInput += c; renderChat(); e.setConsumed(); }
      }
    });
    // Build order: fishing exists before createAvatar so the local avatar gets its equipment, the
    // HUD exists before any thread enqueues renderChat, and the four polling threads start last.
    viewPort.setBackgroundColor(new ColorRGBA(.018f, .038f, .075f, 1f)); createWorld(); createBlockCar(); createBlockHelicopter(); createBlockBoat(); createCharacterPreviewViewport(); fishing = new FishingGame(this, bridge, area); WorldLighting.lightSurfaces(this, rootNode); createRedLightDoll(); worldLighting = new WorldLighting(this); localPlayer = createAvatar(account, true, appearance); rootNode.attachChild(localPlayer); createHud(); startSync(); startChatSync(); startSpeakerSync(); startUpdateWatch();
    // The fishing preview places the player at x -22, z 10 on the 0.195 dock height, facing pi,
    // with a close camera.
    if (fishingPreview) { x = -22; groundZ = 10f; height = .195f; targetYaw = (float) Math.PI; visualYaw = (float) Math.PI; cameraYaw = targetYaw + .65f; cameraDistance = 7f; cameraPitch = .35f; }
    // The helicopter preview seats the player as driver, so updateWorld flies it from the scripted
    // keys.
    if (heliPreview) { x = helicopter.x; groundZ = helicopter.z + 3f; vehicleSeat = "DRIVER"; vehicleType = "HELI"; cameraDistance = 17f; cameraPitch = .42f; setAnimation(localPlayer, "Driving", true); }
    if (hudPreview && !System.getProperty("uuo.preview.menu", "").isEmpty()) { menuOpen = true; menuPage = System.getProperty("uuo.preview.menu"); renderMenu(); }
    // Preview runs save screenshots under TestArtifacts/<mode> in the working directory; any
    // failure stops start-up with a RuntimeException.
    if (previewMode) try {
      String folder = fishingPreview ? "fishing-preview" : hudPreview ? "hud-preview" : heliPreview ? "heli-preview" : "swim-preview";
      String name = fishingPreview ? "fishing" : hudPreview ? "chat-hud" : heliPreview ? "heli-flight" : "swim-rotation";
      Path output = Paths.get("TestArtifacts", folder).toAbsolutePath();
      Files.createDirectories(output); screenshotState = new ScreenshotAppState(output.toString() + File.separator, name); stateManager.attach(screenshotState);
      // The HUD preview opens chat unless uuo.preview.closed is set, switches to a DM tab for the
      // notification check, and sends the messages named by its properties.
      if (hudPreview) { chatOpen = !Boolean.getBoolean("uuo.preview.closed"); if (Boolean.getBoolean("uuo.preview.notifications")) { chatOpen = false; chatTab = "DM:Alice"; } chatPicker = System.getProperty("uuo.preview.picker", ""); if (chatPicker.equals("gif")) loadHudGifs(); renderChat(); if (!System.getProperty("uuo.preview.bubble", "").isEmpty()) sendChat(System.getProperty("uuo.preview.bubble")); if (Boolean.getBoolean("uuo.preview.failure")) { sendChat("Keep my failed message"); } if (Boolean.getBoolean("uuo.preview.delivery")) { sendChat("Hello from the HUD"); sendChat(":heart:"); sendChat("https://media.giphy.com/media/JIX9t2j0ZTN9S/giphy.gif"); } }
    } catch (Exception e) { throw new RuntimeException(e); }
  }

  private void applyControl(String name, boolean pressed) {
    // Interact boards or leaves a vehicle whatever the stance.
    if ("Interact".equals(name) && pressed) { toggleVehicle(); bridge.activity(); return; }
    // In a vehicle every key is just held or released; the drive methods read them, with Jump and
    // Crouch as the helicopter's up and down.
    if (!vehicleSeat.isBlank()) { if (pressed) held.add(name); else held.remove(name); if (pressed) bridge.activity(); return; }
    // While swimming, Crouch is held rather than toggled, and swimHeight reads it as a dive.
    if ("Crouch".equals(name) && swimming) { if (pressed) held.add(name); else held.remove(name); if (pressed) bridge.activity(); return; }
    // Crouch goes from prone to crouched, from crouched to standing, and from standing to
    // crouched. It is ignored while a posture leg is playing.
    if ("Crouch".equals(name) && pressed && postureTransitionRemaining <= 0) { startPostureTransition(prone ? 1 : (crouching ? 0 : 1)); bridge.activity(); return; }
    // Prone goes from prone to standing, otherwise to prone. It is not available in water.
    if ("Prone".equals(name) && pressed && postureTransitionRemaining <= 0 && !swimming) { startPostureTransition(prone ? 0 : 2); bridge.activity(); return; }
    if (pressed) held.add(name); else held.remove(name); if (pressed) bridge.activity();
  }

  /**
   * Maps the flags to the stance numbers used by the posture legs: 2 prone, 1 crouching, 0
   * standing.
   */
  private int postureState() { return prone ? 2 : crouching ? 1 : 0; }

  /**
   * Held keys are cleared so the player stops during the change; updateWorld also zeroes forward
   * input while a leg runs.
   */
  private void startPostureTransition(int target) {
    postureTarget = target; held.clear();
    startPostureLeg(postureState(), target);
  }

  private void startPostureLeg(int from, int finalTarget) {
    // Non-adjacent stance changes go through crouch as an intermediate leg.
    int to = Math.abs(finalTarget - from) > 1 ? 1 : finalTarget;
    // From standing (0) to prone (2) the difference is 2, so this leg stops at crouching (1). When
    // it ends, updateWorld calls startPostureLeg(1, 2) for the second leg.
    postureStepTarget = to;
    if (from == 0 && to == 1) {
      playCrouchTransition(true); postureTransitionMotion = "CROUCH_DOWN";
      // The 0.01 s floor keeps the leg alive for one frame even when the crouch clip is missing
      // and crouchTransitionRemaining stays 0.
      postureTransitionRemaining = Math.max(.01f, crouchTransitionRemaining);
    } else if (from == 1 && to == 0) {
      playCrouchTransition(false); postureTransitionMotion = "CROUCH_UP";
      postureTransitionRemaining = Math.max(.01f, crouchTransitionRemaining);
    } else if (from == 1 && to == 2) {
      // playProneTransition sets postureTransitionRemaining itself, to the clip length or to 0.01
      // s when the clip is missing.
      playProneTransition(true); postureTransitionMotion = "PRONE_DOWN";
    } else if (from == 2 && to == 1) {
      playProneTransition(false); postureTransitionMotion = "PRONE_UP";
    }
  }

  private void playProneTransition(boolean lowering) {
    AnimComposer composer = avatarComposers.get(localPlayer);
    // Without the clip the leg finishes on the next frame, and the stance still changes.
    if (composer == null || composer.getAnimClip("ProneToCrouch") == null) { postureTransitionRemaining = .01f; return; }
    animationTransitions.remove(localPlayer);
    double length = composer.getAnimClip("ProneToCrouch").getLength();
    // Lowering plays the prone-to-crouch clip backwards from its end.
    composer.setCurrentAction("ProneToCrouch", "Default", false).setSpeed(lowering ? -1 : 1);
    // Started just before the end with speed -1 when lowering, so the clip runs backwards from
    // crouch to prone.
    composer.setTime(lowering ? length - .001 : 0);
    // Played at speed 1, so the leg lasts the whole clip, unlike the crouch clip, which runs at
    // double speed.
    postureTransitionRemaining = (float) length;
    avatarAnimations.put(localPlayer, "ProneToCrouch");
  }
    private void createWorld() {
        // 200 cells of 0.5 units per side cover -50..50, giving a 201 by 201 vertex grid whose
        // heights come from WaterRegions.pondBed.
        int n = 200;
        float[] bedPositions = new float[(n + 1) * (n + 1) * 3];
        int[] triangles = new int[n * n * 6];
        int v = 0;
        int t = 0;
        for (int z = 0; z <= n; z++) {
            for (int x = 0; x <= n; x++) {
                float px = -50 + x * 0.5f;
                float pz = -50 + z * 0.5f;
                bedPositions[v++] = px;
                bedPositions[v++] = WaterRegions.pondBed(px, pz);
                bedPositions[v++] = pz;
            }
        }
        for (int z = 0; z < n; z++) {
            for (int x = 0; x < n; x++) {
                // b is a cell's lower-left vertex. Each cell adds two triangles, and the next row
                // starts n + 1 vertices later.
                int b = z * (n + 1) + x;
                triangles[t++] = b; triangles[t++] = b + (n + 1); triangles[t++] = b + 1;
                triangles[t++] = b + 1; triangles[t++] = b + (n + 1); triangles[t++] = b + n + 2;
            }
        }
        // Normals by central differences 0.25 either side: (h(x-0.25) - h(x+0.25), 0.5, h(z-0.25)
        // - h(z+0.25)), where 0.5 is the full sample spacing.
        float[] shadedNormals = new float[bedPositions.length];
        for (int i = 0; i < bedPositions.length; i += 3) {
            float ppx = bedPositions[i], ppz = bedPositions[i + 2];
            Vector3f normal = new Vector3f(
                    WaterRegions.pondBed(ppx - 0.25f, ppz) - WaterRegions.pondBed(ppx + 0.25f, ppz),
                    0.5f,
                    WaterRegions.pondBed(ppx, ppz - 0.25f) - WaterRegions.pondBed(ppx, ppz + 0.25f)).normalizeLocal();
            shadedNormals[i] = normal.x;
            shadedNormals[i + 1] = normal.y;
            shadedNormals[i + 2] = normal.z;
        }
        Mesh ground = new Mesh();
        ground.setBuffer(VertexBuffer.Type.Normal, 3, shadedNormals);
        ground.setBuffer(VertexBuffer.Type.Position, 3, bedPositions);
        ground.setBuffer(VertexBuffer.Type.Index, 3, triangles);
        ground.updateBound();
        rootNode.attachChild(geometry("Ground", ground, new ColorRGBA(0.035f, 0.15f, 0.17f, 1)));

        // Sized for the worst case: 21 line positions, times 100 segments, times 2 directions,
        // times 2 vertices, times 3 floats = 25200.
        float[] lines = new float[25200];
        int lineVertex = 0;
        for (int i = -50; i <= 50; i += 5) {
            for (int j = -50; j < 50; j++) {
                // Unit grid segments whose midpoint lies within 6.5 of the pond's radius function
                // are left out, so the grid stops at the water.
                if (WaterRegions.pondRadius(i, j + 0.5f) > 6.5f) {
                    lines[lineVertex++] = i; lines[lineVertex++] = 0.01f; lines[lineVertex++] = j;
                    lines[lineVertex++] = i; lines[lineVertex++] = 0.01f; lines[lineVertex++] = j + 1;
                }
                if (WaterRegions.pondRadius(j + 0.5f, i) > 6.5f) {
                    lines[lineVertex++] = j; lines[lineVertex++] = 0.01f; lines[lineVertex++] = i;
                    lines[lineVertex++] = j + 1; lines[lineVertex++] = 0.01f; lines[lineVertex++] = i;
                }
            }
        }
        Mesh grid = new Mesh();
        grid.setMode(Mesh.Mode.Lines);
        // Only the filled part of the buffer is uploaded.
        grid.setBuffer(VertexBuffer.Type.Position, 3, Arrays.copyOf(lines, lineVertex));
        grid.updateBound();
        rootNode.attachChild(geometry("Grid", grid, new ColorRGBA(0.08f, 0.34f, 0.36f, 1)));

        // addBlock takes centre x, centre z, width, height and depth. Each block also becomes a
        // solid obstacle for walking, driving and the camera.
        addBlock(-12, -10, 3, 3, 3, new ColorRGBA(0.07f, 0.58f, 0.72f, 1));
        addBlock(14, -6, 4, 2, 5, new ColorRGBA(0.66f, 0.16f, 0.77f, 1));
        addBlock(8, 16, 6, 1.5f, 3, new ColorRGBA(0.16f, 0.67f, 0.39f, 1));
        addBlock(-12, 24, 4, 5, 2, new ColorRGBA(0.75f, 0.23f, 0.30f, 1));
        // Half extents 12.5 by 13 around (25, 2, 18), with a half height of 2, so the water box
        // spans y 0 to 4.
        float waterHalfX = 25f - 12.5f, waterHalfZ = 31f - 18f;
        Geometry water = transparentGeometry("Water", new Box(waterHalfX, 2, waterHalfZ), new ColorRGBA(0.04f, 0.42f, 0.92f, 0.48f));
        water.setLocalTranslation(25, 2, 18);
        rootNode.attachChild(water);
        // The run is 10 and the rise 2.6, so the slab is tilted by atan2(2.6, 10) and is
        // sqrt(106.76) ≈ 10.33 long.
        float rampRun = RAMP_Z_FOOT - RAMP_Z_CREST, rampFall = RAMP_RISE;
        float rampAngle = FastMath.atan2(rampFall, rampRun);
        Geometry ramp = geometry("Ramp", new Box(RAMP_HALF_WIDTH, 0.10f, FastMath.sqrt(rampRun * rampRun + rampFall * rampFall) / 2), new ColorRGBA(0.10f, 0.44f, 0.48f, 1));
        ramp.setLocalRotation(new Quaternion().fromAngleAxis(rampAngle, Vector3f.UNIT_X));
        // Centred halfway up the rise and midway between the foot (z -19) and the crest (z -29).
        ramp.setLocalTranslation(RAMP_X, 1.3f, -24);
        rootNode.attachChild(ramp);
    }

    /** Highest walkable floor at a point: the base floor or the ramp deck. */
    static float groundHeightAt(float px, float pz) {
        // For example, at (-5, -24) the deck is 2.6 * 5 / 10 = 1.3, so 1.3 is returned wherever
        // the base floor there is lower.
        float ramp = rampHeightAt(px, pz);
        return ramp == Float.NEGATIVE_INFINITY ? baseHeightAt(px, pz) : Math.max(baseHeightAt(px, pz), ramp);
    }

    /**
     * Floor height without the ramp: the dock deck, the pond bed inside the
     * pond, and flat ground everywhere else.
     */
    static float baseHeightAt(float px, float pz) {
        // The dock deck height of 0.195 takes priority over the pond bed under it.
        if (WaterRegions.onDock(px, pz)) {
            return 0.195f;
        }
        // Inside pond radius 6.2 the floor follows the pond bed; beyond it the ground is flat at
        // 0.
        if (WaterRegions.pondRadius(px, pz) < 6.2f) {
            return WaterRegions.pondBed(px, pz);
        }
        return 0f;
    }

    /** Ramp deck height inside its 7-by-10 footprint; negative infinity elsewhere. */
    static float rampHeightAt(float px, float pz) {
        // At z -19 this is 0, at z -24 it is 1.3, and at z -29 it is 2.6. Any x outside -8.5..-1.5
        // or z outside -29..-19 gives negative infinity.
        return Math.abs(px - RAMP_X) > RAMP_HALF_WIDTH || pz > RAMP_Z_FOOT || pz < RAMP_Z_CREST ? Float.NEGATIVE_INFINITY
                : RAMP_RISE * (RAMP_Z_FOOT - pz) / (RAMP_Z_FOOT - RAMP_Z_CREST);
    }

    private boolean walkBlocked(float px, float pz) {
        // The walker is a 0.42-radius, 1.5-tall body that may step up PLAYER_STEP onto the ramp.
        return blocked(px, pz, height, 0.42f) || rampBlocks(px, pz, height, PLAYER_STEP, 1.5f);
    }

    /**
     * Whether the car's body, at this position and heading, runs into the
     * ramp: each corner and the centre are tested against the deck.
     */
    private static boolean vehicleHitsRamp(float px, float pz, float yaw, float feet, float tall) {
        // (fx, fz) is the car's forward direction and (rx, rz) the perpendicular axis along which
        // the corners are offset.
        float fx = -FastMath.sin(yaw), fz = -FastMath.cos(yaw);
        float rx = -FastMath.cos(yaw), rz = FastMath.sin(yaw);
        // a car overhanging the ramp's side still counts as on the slope
        float centreTop = rampHeightAt(px, pz);
        // How far the car extends sideways in x. At yaw 0 it is 1.5, so a centre up to 5 units
        // from the ramp's middle line still counts as on the slope.
        float lateralExtent = Math.abs(rx) * CAR_HALF_WIDTH + Math.abs(fx) * CAR_HALF_LENGTH;
        if (centreTop == Float.NEGATIVE_INFINITY && Math.abs(px - RAMP_X) <= RAMP_HALF_WIDTH + lateralExtent
                && pz <= RAMP_Z_FOOT && pz >= RAMP_Z_CREST) {
            centreTop = rampHeightAt(RAMP_X, pz);
        }
        // just past the ramp's low end the car sits at ground level on the slope
        if (centreTop == Float.NEGATIVE_INFINITY && Math.abs(px - RAMP_X) <= RAMP_HALF_WIDTH
                && pz >= RAMP_Z_FOOT && pz <= RAMP_Z_FOOT + CAR_HALF_LENGTH) {
            centreTop = 0f;
        }
        // Only a slope no higher than a car step above the wheels lets the corners ride up;
        // otherwise the deck is a wall.
        boolean onSlope = centreTop != Float.NEGATIVE_INFINITY && centreTop <= feet + CAR_STEP;
        // Corner i uses bit 0 for the side and bit 1 for the end: 0 is (-w, -l), 1 is (+w, -l), 2
        // is (-w, +l) and 3 is (+w, +l).
        for (int i = 0; i < 4; i++) {
            float across = (i & 1) == 0 ? -CAR_HALF_WIDTH : CAR_HALF_WIDTH;
            float along = (i & 2) == 0 ? -CAR_HALF_LENGTH : CAR_HALF_LENGTH;
            float cx = px + fx * along + rx * across, cz = pz + fz * along + rz * across;
            // a car on the slope rides it up: corners further up the ramp are
            // lifted by the slope
            float slopeLift = onSlope ? Math.max(0, (pz - cz) * RAMP_RISE / (RAMP_Z_FOOT - RAMP_Z_CREST)) : 0f;
            if (rampBlocks(cx, cz, feet + slopeLift, CAR_STEP, tall)) {
                return true;
            }
        }
        // The centre is tested as well as the four corners.
        return rampBlocks(px, pz, feet, CAR_STEP, tall);
    }

    /** Third-person spring-arm test for one camera sample point. */
    static boolean cameraSolid(float sx, float sy, float sz, float radius, List<float[]> obstacles) {
        // Below the floor plus the camera radius is solid.
        if (sy < baseHeightAt(sx, sz) + radius) {
            return true;
        }
        for (float[] o : obstacles) {
            // Each obstacle box is grown by the radius on every side and at its top.
            if (sy < o[4] + radius && Math.abs(sx - o[0]) < o[2] + radius && Math.abs(sz - o[1]) < o[3] + radius) {
                return true;
            }
        }
        float top = rampHeightAt(sx, sz);
        // The ramp is solid only within its slab, from deck top down through the 0.22 thickness,
        // each side widened by the radius, so the camera can sit under the deck.
        return top != Float.NEGATIVE_INFINITY && sy < top + radius && sy > top - RAMP_THICKNESS - radius;
    }

    /**
     * Distance the camera can pull back along a direction before hitting
     * terrain, a building or the ramp.
     */
    static float cameraReach(float px, float py, float pz, float dx, float dy, float dz,
            float wanted, float radius, List<float[]> obstacles) {
        // Steps out in 0.2 increments from 0.35 and returns the last clear sample. If wanted is
        // 8.5 and the sample at 2.35 hits, 2.15 is returned.
        float step = 0.20f, minimum = CAMERA_MIN_REACH, clear = minimum;
        for (float distance = minimum; distance < wanted; distance += step) {
            if (cameraSolid(px + dx * distance, py + dy * distance, pz + dz * distance, radius, obstacles)) {
                return clear;
            }
            clear = distance;
        }
        // The loop never samples exactly at wanted, so that point is tested last; if it is solid,
        // the last clear step is kept.
        return cameraSolid(px + dx * wanted, py + dy * wanted, pz + dz * wanted, radius, obstacles) ? clear : wanted;
    }

    /**
     * Fade of the local avatar for a camera reach: gone at 1.3 or closer,
     * fully visible from about 2.9 on.
     */
    static float avatarFadeFor(float reach) {
        // A reach of 2.1 gives (2.1 - 1.3) / 1.6 = 0.5, so the avatar is drawn half transparent.
        return FastMath.clamp((reach - CAMERA_FADE_GONE) / (CAMERA_FADE_SOLID - CAMERA_FADE_GONE), 0f, 1f);
    }

    private void fadeLocalAvatar(float reach) {
        float fade = avatarFadeFor(reach);
        // Changes under 0.004 are skipped, but exact 0 and 1 are always applied so the model
        // finishes fully hidden or fully opaque.
        if (Math.abs(fade - avatarFade) < 0.004f && fade != 0f && fade != 1f) {
            return;
        }
        avatarFade = fade;
        Spatial model = avatarModels.get(localPlayer);
        if (model == null) {
            return;
        }
        // At 0 the model is culled, not drawn transparent.
        model.setCullHint(fade <= 0f ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
        if (fade <= 0f) {
            return; // fully vanished: the model is culled, nothing to restyle
        }
        // Partly faded: alpha blending in the transparent bucket; fully visible
        // restores opaque rendering. The colour alpha follows the fade.
        boolean clear = fade >= 1f;
        // Every geometry under the model switches between the opaque bucket with blending off and
        // the transparent bucket with alpha blending. Each existing colour parameter keeps its RGB
        // and takes the fade as alpha.
        model.depthFirstTraversal(spatial -> {
            if (spatial instanceof Geometry g) {
                Material material = g.getMaterial();
                material.getAdditionalRenderState().setBlendMode(
                        clear ? RenderState.BlendMode.Off : RenderState.BlendMode.Alpha);
                g.setQueueBucket(clear ? RenderQueue.Bucket.Opaque : RenderQueue.Bucket.Transparent);
                for (String name : new String[] {"Diffuse", "Ambient", "Color", "BaseColor"}) {
                    MatParam param = material.getParam(name);
                    if (param != null && param.getValue() instanceof ColorRGBA was) {
                        material.setColor(name, new ColorRGBA(was.r, was.g, was.b, fade));
                    }
                }
            }
        });
    }

    /**
     * Snap in at once when the allowed reach shrinks; otherwise ease back out
     * towards it.
     */
    static float easeReach(float current, float allowed, float tpf) {
        // Snaps straight in when blocked. Otherwise it covers 2.5 * tpf of the gap: from 3 toward
        // 8 at tpf 0.016, the next reach is 3 + 5 * 0.04 = 3.2.
        return allowed < current ? allowed : current + (allowed - current) * Math.min(1f, tpf * 2.5f);
    }

    private float cameraPull(float pivotX, float pivotY, float pivotZ, float tpf) {
        // The pull-back direction is (sin yaw * cos pitch, sin pitch, cos yaw * cos pitch), the
        // same offset the callers use to place the camera.
        float flat = FastMath.cos(cameraPitch);
        float allowed = cameraReach(pivotX, pivotY, pivotZ, FastMath.sin(cameraYaw) * flat,
                FastMath.sin(cameraPitch), FastMath.cos(cameraYaw) * flat, cameraDistance, CAMERA_RADIUS, obstacles);
        cameraReachNow = easeReach(cameraReachNow, allowed, tpf);
        // Clamped again because the eased value can exceed a wanted distance that the wheel has
        // just shortened.
        cameraReachNow = FastMath.clamp(cameraReachNow, CAMERA_MIN_REACH, cameraDistance);
        fadeLocalAvatar(cameraReachNow);
        return cameraReachNow;
    }

    /** Whether the ramp deck is too high to step onto yet low enough to hit a body of this height. */
    static boolean rampBlocks(float px, float pz, float feet, float step, float tall) {
        // For feet at 0, step 0.62 and height 1.5: a deck at 1.3 blocks (1.3 > 0.62 and 1.08 <
        // 1.5); a deck at 0.5 does not, since it can be stepped onto.
        float top = rampHeightAt(px, pz);
        return top != Float.NEGATIVE_INFINITY && !(top <= feet + step) && top - RAMP_THICKNESS < feet + tall;
    }

    /**
     * A car move into the ramp is blocked, except a sideways move away from it
     * that starts beside the ramp while already touching it, so the car is
     * never trapped.
     */
    private static boolean carRampMoveBlocked(float fromX, float fromZ, float toX, float toZ,
            float yaw, float feet, float tall) {
        // A move whose destination does not hit the ramp is always allowed.
        if (!vehicleHitsRamp(toX, toZ, yaw, feet, tall)) {
            return false;
        }
        // An escape move goes farther from the ramp's middle line, starts at or beyond its side
        // edge, and already touches it there. It is allowed so a car pressed against the side can
        // back away.
        if (Math.abs(toX - RAMP_X) > Math.abs(fromX - RAMP_X) && Math.abs(fromX - RAMP_X) >= RAMP_HALF_WIDTH
                && vehicleHitsRamp(fromX, fromZ, yaw, feet, tall)) {
            return false;
        }
        return true;
    }

    /** Floor under a point for something at height from: the ramp counts only when it is within step. */
    static float supportHeightAt(float px, float pz, float from, float step) {
        // From 0 with step 0.62, a deck at 1.3 is out of reach and the base floor is returned.
        // Walking up the slope raises the deck only a little per frame, so it stays within step
        // and is followed.
        float base = baseHeightAt(px, pz);
        float ramp = rampHeightAt(px, pz);
        return ramp != Float.NEGATIVE_INFINITY && from + step >= ramp ? Math.max(base, ramp) : base;
    }

    private void addBlock(float px, float pz, float width, float tall, float depth, ColorRGBA color) {
        Geometry block = geometry("Building", new Box(width / 2, tall / 2, depth / 2), color);
        // Raised by half its height, so the block stands on y 0 and its top is the obstacle's top.
        block.setLocalTranslation(px, tall / 2, pz);
        rootNode.attachChild(block);
        // Half extents and top are stored to match the tuple layout blocked and cameraSolid read.
        obstacles.add(new float[] { px, pz, width / 2, depth / 2, tall });
    }

    // -- Block-Car and Red-Light Game ---------------------------------------

    /** Builds the drivable block car from boxes, glass panels and cylinder wheels. */
    private void createBlockCar() {
        // Built around the vehicle's origin with the nose toward -z. Vehicle.apply then places the
        // node at the car's pose.
        Node blockCar = new Node("Block-Car");
        Geometry chassis = geometry("Car-Chassis", new Box(1.42f, 0.28f, 2.25f), hex(0xC91F48));
        chassis.setLocalTranslation(0, 0.49f, 0);
        blockCar.attachChild(chassis);
        Geometry hood = geometry("Car-Hood", new Box(1.34f, 0.16f, 0.82f), hex(0xF02A5B));
        hood.setLocalTranslation(0, 0.82f, -1.36f);
        blockCar.attachChild(hood);
        Geometry cabin = geometry("Car-Cabin", new Box(1.16f, 0.46f, 0.92f), hex(0x16253B));
        cabin.setLocalTranslation(0, 1.1f, 0.2f);
        blockCar.attachChild(cabin);
        Geometry roof = geometry("Car-Roof", new Box(1.12f, 0.1f, 0.84f), hex(0xE62B58));
        roof.setLocalTranslation(0, 1.62f, 0.23f);
        blockCar.attachChild(roof);
        Geometry windscreen = transparentGeometry("Car-Windscreen", new Box(1.08f, 0.34f, 0.035f),
                new ColorRGBA(0.12f, 0.66f, 0.92f, 0.72f));
        windscreen.setLocalTranslation(0, 1.18f, -0.74f);
        blockCar.attachChild(windscreen);
        for (float side : new float[] { -1.17f, 1.17f }) {
            Geometry window = transparentGeometry("Car-Side-Window", new Box(0.035f, 0.31f, 0.72f),
                    new ColorRGBA(0.12f, 0.66f, 0.92f, 0.65f));
            window.setLocalTranslation(side, 1.19f, 0.24f);
            blockCar.attachChild(window);
        }
        Geometry front = geometry("Car-Front", new Box(1.3f, 0.15f, 0.15f), hex(0xFF3CAC));
        front.setLocalTranslation(0, 0.54f, -2.34f);
        blockCar.attachChild(front);
        for (float lx : new float[] { -0.92f, 0.92f }) {
            Geometry light = geometry("Car-Headlight", new Box(0.24f, 0.13f, 0.04f),
                    new ColorRGBA(1f, 0.92f, 0.55f, 1f));
            light.setLocalTranslation(lx, 0.72f, -2.51f);
            blockCar.attachChild(light);
        }
        for (float wx : new float[] { -1.46f, 1.46f }) {
            for (float wz : new float[] { -1.52f, 1.52f }) {
                Geometry wheel = geometry("Car-Wheel", new Cylinder(18, 24, 0.43f, 0.34f, true), hex(0x05070B));
                // Turned 90 degrees about y, so each cylinder's axis runs across the car.
                wheel.rotate(0, FastMath.HALF_PI, 0);
                wheel.setLocalTranslation(wx, 0.38f, wz);
                blockCar.attachChild(wheel);
            }
        }
        // The node must be set before apply, which does nothing while node is null.
        car.node = blockCar;
        car.apply();
        rootNode.attachChild(blockCar);
    }

    /** Builds the red-light doll: a block body on a plinth with a separate head node and lamp eyes. */
    private void createRedLightDoll() {
        // The doll faces -z, where its eyes and mouth sit; the head is a child of the body so it
        // can turn alone.
        Node doll = new Node("RLGL-Doll");
        Geometry plinth = geometry("Doll-Plinth", new Box(1.6f, 0.18f, 1.6f), hex(0x3B2F2A));
        plinth.setLocalTranslation(0, 0.18f, 0);
        doll.attachChild(plinth);
        Node body = new Node("Doll-Body");
        Geometry dress = geometry("Doll-Dress", new Box(0.92f, 1.3f, 0.62f), hex(0xE8A32C));
        dress.setLocalTranslation(0, 1.66f, 0);
        body.attachChild(dress);
        Geometry collar = geometry("Doll-Collar", new Box(0.62f, 0.16f, 0.44f), hex(0xF6F2E7));
        collar.setLocalTranslation(0, 3.06f, 0);
        body.attachChild(collar);
        for (float side : new float[] { -1.06f, 1.06f }) {
            Geometry arm = geometry("Doll-Arm", new Box(0.16f, 0.86f, 0.16f), hex(0xF1C89B));
            arm.setLocalTranslation(side, 2.1f, 0);
            body.attachChild(arm);
        }
        for (float side : new float[] { -0.36f, 0.36f }) {
            Geometry leg = geometry("Doll-Leg", new Box(0.24f, 0.2f, 0.24f), hex(0xF1C89B));
            leg.setLocalTranslation(side, 0.46f, 0);
            body.attachChild(leg);
        }
        // the head is its own node so it can turn on the body
        Node head = new Node("Doll-Head");
        Geometry skull = geometry("Doll-Head-Block", new Box(0.62f, 0.66f, 0.58f), hex(0xF1C89B));
        head.attachChild(skull);
        Geometry hair = geometry("Doll-Hair", new Box(0.66f, 0.24f, 0.62f), hex(0x21150F));
        hair.setLocalTranslation(0, 0.62f, 0);
        head.attachChild(hair);
        for (float side : new float[] { -0.86f, 0.86f }) {
            Geometry bunch = geometry("Doll-Bunch", new Box(0.22f, 0.34f, 0.22f), hex(0x21150F));
            bunch.setLocalTranslation(side, 0.18f, 0);
            head.attachChild(bunch);
        }
        for (float side : new float[] { -0.26f, 0.26f }) {
            Geometry eye = geometry("Doll-Eye", new Box(0.13f, 0.15f, 0.05f), ColorRGBA.White);
            eye.setLocalTranslation(side, 0.1f, -0.6f);
            head.attachChild(eye);
            // Kept so updateRedLight can recolour both eyes.
            rlglEyes.add(eye);
        }
        Geometry mouth = geometry("Doll-Mouth", new Box(0.16f, 0.06f, 0.04f), hex(0x8E2B2B));
        mouth.setLocalTranslation(0, -0.3f, -0.6f);
        head.attachChild(mouth);
        // The head sits on top of the body, 3.74 above the doll's origin.
        head.setLocalTranslation(0, 3.74f, 0);
        body.attachChild(head);
        doll.attachChild(body);
        doll.setLocalTranslation(RLGL_DOLL_X, 0, RLGL_DOLL_Z);
        doll.setUserData("head", 0);
        rlglDoll = doll;
        rlglDollHead = head;
        // The eye materials are set after lightSurfaces has processed the doll, so whatever that
        // call does, the eyes end with the unshaded lamp material.
        WorldLighting.lightSurfaces(this, doll);
        // The eyes get an unshaded lamp material, dark for now, and cast no shadows.
        for (Geometry eye : rlglEyes) {
            Material glare = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            // A separate ColorRGBA per eye, which updateRedLight changes in place.
            glare.setColor("Color", new ColorRGBA(0.14f, 0.14f, 0.16f, 1f));
            eye.setMaterial(glare);
            eye.setShadowMode(RenderQueue.ShadowMode.Off);
        }
        rootNode.attachChild(doll);
    }

    /** A low arcade motor boat. */
    private void createBlockBoat() {
        // The boat's origin is at deck level, with the bow toward -z and the outboard at +z.
        Node hull = new Node("Block-Boat");
        Geometry belly = geometry("Boat-Hull", new Box(1.12f, 0.34f, 2.45f),
                hex(0xF2F5F9));
        belly.setLocalTranslation(0f, 0.16f, 0f);
        hull.attachChild(belly);
        Geometry waterline = geometry("Boat-Stripe", new Box(1.15f, 0.10f, 2.42f),
                hex(0x1D6FE0));
        waterline.setLocalTranslation(0f, -0.13f, 0f);
        hull.attachChild(waterline);
        Geometry keel = geometry("Boat-Keel", new Box(0.36f, 0.22f, 2.30f),
                hex(0x14213A));
        keel.setLocalTranslation(0f, -0.32f, 0.05f);
        hull.attachChild(keel);
        Geometry bow = geometry("Boat-Bow", new Box(0.66f, 0.30f, 0.72f),
                hex(0xF2F5F9));
        bow.setLocalTranslation(0f, 0.28f, -2.72f);
        hull.attachChild(bow);
        Geometry deck = geometry("Boat-Deck", new Box(1.02f, 0.07f, 1.55f),
                hex(0xC79A5B));
        deck.setLocalTranslation(0f, 0.50f, 0.32f);
        hull.attachChild(deck);
        Geometry foredeck = geometry("Boat-Foredeck", new Box(1.02f, 0.07f, 0.78f),
                hex(0xE7ECF3));
        foredeck.setLocalTranslation(0f, 0.52f, -1.66f);
        hull.attachChild(foredeck);
        for (float side : new float[]{-1.08f, 1.08f}) {
            Geometry gunwale = geometry("Boat-Gunwale", new Box(0.10f, 0.20f, 2.42f),
                    hex(0xE7ECF3));
            gunwale.setLocalTranslation(side, 0.62f, 0f);
            hull.attachChild(gunwale);
        }
        Geometry transom = geometry("Boat-Transom", new Box(1.10f, 0.26f, 0.10f),
                hex(0xE7ECF3));
        transom.setLocalTranslation(0f, 0.62f, 2.44f);
        hull.attachChild(transom);
        Geometry console = geometry("Boat-Console", new Box(0.52f, 0.38f, 0.30f),
                hex(0x16253B));
        console.setLocalTranslation(-0.46f, 0.76f, -0.62f);
        hull.attachChild(console);
        Geometry screen = transparentGeometry("Boat-Windscreen", new Box(0.60f, 0.30f, 0.035f),
                new ColorRGBA(0.12f, 0.66f, 0.92f, 0.62f));
        screen.setLocalTranslation(-0.46f, 1.18f, -0.78f);
        hull.attachChild(screen);
        Geometry bench = geometry("Boat-Bench", new Box(0.96f, 0.14f, 0.44f),
                hex(0x9C6B36));
        bench.setLocalTranslation(0f, 0.78f, 0.86f);
        hull.attachChild(bench);
        for (float side : new float[]{-0.46f, 0.46f}) {
            Geometry seat = geometry("Boat-Seat", new Box(0.30f, 0.09f, 0.30f),
                    hex(0x9C6B36));
            seat.setLocalTranslation(side, 0.74f, -0.30f);
            hull.attachChild(seat);
            Geometry back = geometry("Boat-Seat-Back", new Box(0.30f, 0.26f, 0.08f),
                    hex(0x7E5529));
            back.setLocalTranslation(side, 1.00f, -0.02f);
            hull.attachChild(back);
        }
        Geometry outboard = geometry("Boat-Outboard", new Box(0.26f, 0.46f, 0.30f),
                hex(0x14213A));
        outboard.setLocalTranslation(0f, 0.60f, 2.72f);
        hull.attachChild(outboard);
        Geometry leg = geometry("Boat-Outboard-Leg", new Box(0.12f, 0.42f, 0.12f),
                hex(0x0B1220));
        leg.setLocalTranslation(0f, 0.05f, 2.74f);
        hull.attachChild(leg);
        // apply puts the hull at the boat's starting pose on the water.
        boat.node = hull;
        boat.apply();
        rootNode.attachChild(hull);
    }

    /** A block helicopter with separate main rotor and tail rotor nodes. */
    private void createBlockHelicopter() {
        // The rotor and tail rotor are separate nodes so Vehicle.apply can spin them from
        // rotorSpin.
        Node body = new Node("Block-Helicopter");
        // Two skids, each held by two struts.
        for (float sx : new float[]{-0.95f, 0.95f}) {
            Geometry skid = geometry("Heli-Skid", new Box(0.09f, 0.09f, 1.85f),
                    hex(0x0B1220));
            skid.setLocalTranslation(sx, 0.09f, 0.15f);
            body.attachChild(skid);
            for (float sz : new float[]{-1.05f, 0.95f}) {
                Geometry strut = geometry("Heli-Strut", new Box(0.07f, 0.34f, 0.09f),
                        hex(0x0B1220));
                strut.setLocalTranslation(sx, 0.48f, sz);
                body.attachChild(strut);
            }
        }
        Geometry hull = geometry("Heli-Hull", new Box(1.02f, 0.74f, 1.90f),
                hex(0x1B8FE0));
        hull.setLocalTranslation(0f, 1.24f, 0.20f);
        body.attachChild(hull);
        Geometry nose = geometry("Heli-Nose", new Box(0.80f, 0.52f, 0.60f),
                hex(0x1B8FE0));
        nose.setLocalTranslation(0f, 1.02f, -2.28f);
        body.attachChild(nose);
        Geometry canopy = transparentGeometry("Heli-Canopy", new Box(0.86f, 0.60f, 0.86f),
                new ColorRGBA(0.12f, 0.66f, 0.92f, 0.70f));
        canopy.setLocalTranslation(0f, 1.40f, -1.62f);
        body.attachChild(canopy);
        for (float side : new float[]{-1.04f, 1.04f}) {
            Geometry glass = transparentGeometry("Heli-Window", new Box(0.035f, 0.40f, 0.80f),
                    new ColorRGBA(0.12f, 0.66f, 0.92f, 0.62f));
            glass.setLocalTranslation(side, 1.40f, -0.40f);
            body.attachChild(glass);
        }
        Geometry stripe = geometry("Heli-Stripe", new Box(1.04f, 0.10f, 1.88f),
                hex(0xDE36E0));
        stripe.setLocalTranslation(0f, 1.86f, 0.20f);
        body.attachChild(stripe);
        Geometry boom = geometry("Heli-Boom", new Box(0.16f, 0.16f, 1.55f),
                hex(0x156FB4));
        boom.setLocalTranslation(0f, 1.62f, 3.60f);
        body.attachChild(boom);
        Geometry stabiliser = geometry("Heli-Stabiliser", new Box(0.72f, 0.05f, 0.24f),
                hex(0x156FB4));
        stabiliser.setLocalTranslation(0f, 1.62f, 4.35f);
        body.attachChild(stabiliser);
        Geometry fin = geometry("Heli-Fin", new Box(0.07f, 0.60f, 0.34f),
                hex(0xDE36E0));
        fin.setLocalTranslation(0f, 2.16f, 4.92f);
        body.attachChild(fin);
        Geometry mast = geometry("Heli-Mast", new Box(0.13f, 0.42f, 0.13f),
                hex(0x0B1220));
        mast.setLocalTranslation(0f, 2.32f, 0f);
        body.attachChild(mast);
        Node rotor = new Node("Heli-Rotor");
        for (float angle : new float[]{0f, FastMath.HALF_PI}) {
            Geometry blade = geometry("Heli-Blade", new Box(3.60f, 0.035f, 0.17f),
                    hex(0x05070B));
            blade.setLocalRotation(new Quaternion().fromAngleAxis(angle, Vector3f.UNIT_Y));
            rotor.attachChild(blade);
        }
        rotor.setLocalTranslation(0f, 2.74f, 0f);
        body.attachChild(rotor);
        Node tailRotor = new Node("Heli-Tail-Rotor");
        for (float angle : new float[]{0f, FastMath.HALF_PI}) {
            Geometry blade = geometry("Heli-Tail-Blade", new Box(0.04f, 0.62f, 0.12f),
                    hex(0x05070B));
            blade.setLocalRotation(new Quaternion().fromAngleAxis(angle, Vector3f.UNIT_X));
            tailRotor.attachChild(blade);
        }
        tailRotor.setLocalTranslation(0.24f, 1.98f, 4.92f);
        body.attachChild(tailRotor);
        helicopter.node = body;
        // Stored on the vehicle so apply turns the main rotor about y and the tail rotor about x.
        helicopter.rotor = rotor;
        helicopter.tailRotor = tailRotor;
        helicopter.apply();
        rootNode.attachChild(body);
    }

    private Vehicle vehicle(String type) {
        // Any type other than HELI or BOAT, including null, maps to the car.
        return "HELI".equals(type) ? helicopter : "BOAT".equals(type) ? boat : car;
    }

    /** The vehicle this player occupies, or null when on foot. */
    private Vehicle occupied() {
        // A blank seat means on foot; vehicleType keeps its last value then and is ignored.
        if (vehicleSeat.isBlank()) {
            return null;
        }
        return vehicle(vehicleType);
    }

    private boolean seatTaken(Vehicle v, String seat) {
        // Checks the latest server snapshot only, skipping our own row, so the answer can lag by
        // one sync tick.
        return serverPlayers.values().stream().anyMatch(a -> !a.user().equalsIgnoreCase(account)
                && seat.equals(a.vehicleSeat()) && v.type.equals(a.vehicleType()));
    }

    private boolean remotelyDriven(Vehicle v) {
        return seatTaken(v, "DRIVER");
    }

    /** Axis-aligned solid test against the obstacles (centre, half-widths, top). */
    private boolean blocked(float px, float pz, float py, float radius) {
        // A point is blocked when it is below a box's top and inside the box grown by radius in x
        // and z.
        for (float[] o : obstacles) {
            if (py < o[4] && Math.abs(px - o[0]) < o[2] + radius && Math.abs(pz - o[1]) < o[3] + radius) {
                return true;
            }
        }
        return false;
    }

    private void toggleVehicle() {
        Vehicle riding = occupied();
        if (riding != null) {
            leaveVehicle(riding);
            return;
        }
        Vehicle target = null;
        float best = Float.MAX_VALUE;
        // Distances are squared and compared with squared ranges: the car's range 3.5 becomes
        // 12.25. The nearest vehicle in range wins.
        for (Vehicle candidate : vehicles) {
            float dx = x - candidate.x;
            float dz = groundZ - candidate.z;
            float distance = dx * dx + dz * dz;
            if (distance <= candidate.boardRange() && distance < best) {
                best = distance;
                target = candidate;
            }
        }
        if (target == null) {
            return;
        }
        // Vehicles that do not float can only be boarded close to the ground.
        if (!target.floats() && target.y > target.groundY() + 1.6f) {
            return;
        }
        // The driver's seat is taken first and the passenger's next; when both are taken by
        // others, nothing happens.
        if (!seatTaken(target, "DRIVER")) {
            vehicleSeat = "DRIVER";
        } else if (!seatTaken(target, "PASSENGER")) {
            vehicleSeat = "PASSENGER";
        } else {
            return;
        }
        vehicleType = target.type;
        prone = false;
        crouching = false;
        // The stance is reset. updateOccupiedVehicle moves the player onto the seat on the next
        // frame.
        height = 0f;
        held.clear();
        setAnimation(localPlayer, "DRIVER".equals(vehicleSeat) ? "Driving" : "Sit", true);
    }

    private void leaveVehicle(Vehicle v) {
        boolean wasDriver = "DRIVER".equals(vehicleSeat);
        // The seat's world point is 0.5 above the feet, matching how avatar nodes are placed.
        float seatHeight = v.node == null ? height : v.seatWorld(wasDriver, seatScratch).y - 0.5f;
        vehicleSeat = "";
        held.clear();
        // Step out to the vehicle's left; if that is blocked, try the right side,
        // then fall back to the vehicle's own position.
        float leftX = -FastMath.cos(v.yaw);
        float leftZ = FastMath.sin(v.yaw);
        float reach = v.exitReach();
        float ex = v.x + leftX * reach;
        float ez = v.z + leftZ * reach;
        if (blocked(ex, ez, seatHeight, 0.5f)) {
            ex = v.x - leftX * reach;
            ez = v.z - leftZ * reach;
        }
        if (blocked(ex, ez, seatHeight, 0.5f)) {
            ex = v.x;
            ez = v.z;
        }
        // Exits are kept 2 units inside the map edge of ±50.
        x = FastMath.clamp(ex, -48f, 48f);
        groundZ = FastMath.clamp(ez, -48f, 48f);
        float terrain = groundHeightAt(x, groundZ);
        // Leaving from more than 0.35 above the ground, such as a hovering helicopter, starts a
        // fall.
        if (seatHeight > terrain + 0.35f) {
            height = seatHeight;
            verticalSpeed = 0f;
            airborne = true;
            jumpPhase = "fall";
            setAnimation(localPlayer, "Fall", true);
        } else {
            height = terrain;
            verticalSpeed = 0f;
            airborne = false;
            jumpPhase = "";
            setAnimation(localPlayer, "Idle", true);
        }
    }

    private void updateOccupiedVehicle(float tpf) {
        Vehicle v = occupied();
        if (v == null) {
            return;
        }
        // Passengers only follow the vehicle; the driver's own state is what gets sent.
        if ("DRIVER".equals(vehicleSeat)) {
            if ("HELI".equals(v.type)) {
                driveHelicopter(v, tpf);
            } else if ("BOAT".equals(v.type)) {
                driveBoat(v, tpf);
            } else {
                driveCar(v, tpf);
            }
        }
        v.apply();
        Vector3f seatWorld = v.seatWorld("DRIVER".equals(vehicleSeat), seatScratch);
        // The local player's state follows the occupied seat.
        x = seatWorld.x;
        groundZ = seatWorld.z;
        // Height is seat minus 0.5, the same convention updateWorld uses on foot, so the sent
        // position matches the seat.
        height = seatWorld.y - 0.5f;
        visualYaw = v.yaw;
        targetYaw = v.yaw;
        localPlayer.setLocalTranslation(seatWorld);
        localPlayer.setLocalRotation(new Quaternion().fromAngles(v.pitch, v.yaw, v.roll));
        // No restart, so calling it every frame keeps the seated clip running.
        setAnimation(localPlayer, "DRIVER".equals(vehicleSeat) ? "Driving" : "Sit");
    }

    /** A simple surface craft with speed-scaled steering, inertia and water drag. */
    private void driveBoat(Vehicle v, float tpf) {
        float rudderInput = (held.contains("Left") ? 1 : 0) - (held.contains("Right") ? 1 : 0);
        boolean ahead = held.contains("Forward");
        boolean astern = held.contains("Back");
        // Throttle adds 5.2 units/s per second ahead and 3.64 astern.
        if (ahead && !astern) v.speed += BOAT_ACCEL * tpf;
        else if (astern && !ahead) v.speed -= BOAT_ACCEL * 0.7f * tpf;
        // Drag grows with speed: at speed 10 and tpf 0.016 it is (0.62 + 1.1) * 0.016 ≈ 0.028.
        // Only 35 percent of that applies while throttle is held, and it never flips the sign of
        // speed.
        float drag = (BOAT_DRAG + Math.abs(v.speed) * 0.11f) * tpf;
        v.speed -= Math.signum(v.speed) * Math.min(Math.abs(v.speed), drag * ((ahead || astern) ? 0.35f : 1f));
        v.speed = FastMath.clamp(v.speed, -BOAT_REVERSE_SPEED, BOAT_MAX_SPEED);
        // Steering authority follows speed, reaching full authority at 7.15 units/s; going astern
        // reverses the turn.
        float way = FastMath.clamp(v.speed / 7.15f, -1f, 1f);
        float yawRate = rudderInput * BOAT_RUDDER * way;
        v.yaw = wrapAngle(v.yaw + yawRate * tpf);
        float headX = -FastMath.sin(v.yaw);
        float headZ = -FastMath.cos(v.yaw);
        // Velocity blends toward the heading at 1 - exp(-1.9 * tpf) per frame, so after a turn the
        // old sideways motion fades rather than stopping.
        float driftDecay = 1f - (float) Math.exp(-BOAT_DRIFT_DAMP * tpf);
        v.velX = FastMath.interpolateLinear(driftDecay, v.velX, headX * v.speed);
        v.velZ = FastMath.interpolateLinear(driftDecay, v.velZ, headZ * v.speed);
        float nextX = v.x + v.velX * tpf;
        float nextZ = v.z + v.velZ * tpf;
        // Only navigable water clear of the blocks is entered; otherwise speed and velocity are
        // cut to a quarter, so the boat stops at the shore.
        if (WaterRegions.navigable(nextX, nextZ, BOAT_SHORE_MARGIN) && !blocked(nextX, nextZ, v.y, 1.4f)) {
            v.x = nextX;
            v.z = nextZ;
        } else {
            v.speed *= 0.25f;
            v.velX *= 0.25f;
            v.velZ *= 0.25f;
        }
        v.y = floatHeight(v, tpf);
        v.velY = 0f;
        v.yawRate = yawRate;
        // The hull banks against the rudder and trims its nose by up to 0.1 rad at full speed.
        float heelTarget = -rudderInput * BOAT_HEEL * Math.abs(way);
        float trimTarget = -FastMath.clamp(v.speed / BOAT_MAX_SPEED, 0f, 1f) * BOAT_TRIM;
        v.roll = FastMath.interpolateLinear(Math.min(1f, tpf * 2.6f), v.roll, heelTarget);
        v.pitch = FastMath.interpolateLinear(Math.min(1f, tpf * 2.2f), v.pitch, trimTarget);
    }

    private float floatHeight(Vehicle v, float tpf) {
        float surface = WaterRegions.surface(v.x, v.z);
        // Off the water, as when beached, the boat falls under gravity 24 until it reaches the
        // ground.
        if (!Float.isFinite(surface)) {
            v.verticalSpeed -= 24f * tpf;
            return Math.max(groundHeightAt(v.x, v.z), v.y + v.verticalSpeed * tpf);
        }
        v.verticalSpeed = 0f;
        v.bobPhase += tpf * BOAT_BOB_RATE;
        // Bobbing is strongest at rest: 0.06 amplitude when idle and 0.021 at full speed.
        float calm = 1f - FastMath.clamp(Math.abs(v.speed) / BOAT_MAX_SPEED, 0f, 1f);
        float bob = FastMath.sin(v.bobPhase) * BOAT_BOB_HEIGHT * (0.35f + 0.65f * calm);
        // Eases at a rate of 6 per second to the surface plus BOAT_RIDE plus the bob.
        return FastMath.interpolateLinear(
                Math.min(1f, tpf * 6.0f), v.y, surface + BOAT_RIDE + bob);
    }

    private void driveCar(Vehicle v, float tpf) {
        float steerInput = ((held.contains("Left") ? 1 : 0) - (held.contains("Right") ? 1 : 0));
        boolean forwardKey = held.contains("Forward");
        boolean backKey = held.contains("Back");
        // The floor before the move, used below to turn a rising floor into upward speed.
        float groundBefore = supportHeightAt(v.x, v.z, v.y - v.groundY(), CAR_STEP);
        // Steering shrinks with speed. At 17 units/s grip is 0.45, so the largest wheel angle is
        // 0.62 * 0.45 ≈ 0.28 rad.
        float grip = 1f - 0.55f * Math.min(1f, Math.abs(v.speed) / CAR_MAX_SPEED);
        v.steerAngle = FastMath.interpolateLinear(Math.min(1f, tpf * 7f), v.steerAngle,
                steerInput * CAR_MAX_STEER * grip);
        if (forwardKey && !backKey) {
            // Forward while rolling backward brakes at 26 instead of accelerating at 13.
            v.speed += (v.speed < -0.1f ? CAR_BRAKE : CAR_ACCEL) * tpf;
        } else if (backKey && !forwardKey) {
            // Back while rolling forward brakes; otherwise it reverses at 8.06 units/s per second.
            v.speed -= (v.speed > 0.1f ? CAR_BRAKE : 8.06f) * tpf;
        } else {
            // Coasting slows the car by 2.4 plus 65 percent of its speed per second, never past
            // zero.
            float coast = Math.min(Math.abs(v.speed), (2.4f + Math.abs(v.speed) * 0.65f) * tpf);
            v.speed -= Math.signum(v.speed) * coast;
        }
        v.speed = FastMath.clamp(v.speed, -CAR_REVERSE_SPEED, CAR_MAX_SPEED);
        // Bicycle model, yaw rate = speed * tan(angle) / wheelbase. At 17 units/s and 0.28 rad
        // that is 17 * 0.287 / 3.4 ≈ 1.43 rad/s.
        float yawRate = v.speed * FastMath.tan(v.steerAngle) / CAR_WHEELBASE;
        v.yaw = wrapAngle(v.yaw + yawRate * tpf);
        float nextX = v.x - FastMath.sin(v.yaw) * v.speed * tpf;
        float nextZ = v.z - FastMath.cos(v.yaw) * v.speed * tpf;
        // A blocked move is cancelled and speed becomes -0.22 of itself, a small bounce back.
        if (!blocked(nextX, nextZ, v.y, 1.55f)
                && !carRampMoveBlocked(v.x, v.z, nextX, nextZ, v.yaw,
                v.y - v.groundY(), CAR_BODY_HEIGHT)) {
            v.x = nextX;
            v.z = nextZ;
        } else {
            v.speed *= -0.22f;
        }
        // The car is kept 4 units inside the map edge of ±50.
        v.x = FastMath.clamp(v.x, -46f, 46f);
        v.z = FastMath.clamp(v.z, -46f, 46f);

        v.verticalSpeed -= CAR_GRAVITY * tpf;
        v.y += v.verticalSpeed * tpf;
        float groundHere = supportHeightAt(v.x, v.z, v.y - v.groundY(), CAR_STEP)
                + v.groundY();
        if (v.y <= groundHere) {
            v.y = groundHere;
            // The floor's rise over the frame becomes upward speed, capped at 9 and never
            // negative. Driving up the ramp at 17 gives 17 * 0.26 ≈ 4.4, which carries the car off
            // the crest.
            float climb = (supportHeightAt(v.x, v.z, v.y - v.groundY(), CAR_STEP)
                    - groundBefore) / Math.max(tpf, 0.0001f);
            v.verticalSpeed = FastMath.clamp(climb, 0f, CAR_MAX_LAUNCH);
        }
        v.velX = -FastMath.sin(v.yaw) * v.speed;
        v.velZ = -FastMath.cos(v.yaw) * v.speed;
        v.velY = v.verticalSpeed;
        v.yawRate = yawRate;
        v.roll = 0f;
        // The nose pitches with the climb angle against at least 6 units/s of forward speed,
        // limited to ±0.45 rad.
        v.pitch = FastMath.interpolateLinear(Math.min(1f, tpf * 6f), v.pitch,
                FastMath.clamp(FastMath.atan2(v.verticalSpeed, Math.max(6f, Math.abs(v.speed))), -0.45f, 0.45f));
    }

    private void driveHelicopter(Vehicle v, float tpf) {
        float pitchInput = (held.contains("Forward") ? 1f : 0f) - (held.contains("Back") ? 1f : 0f);
        float rollInput = (held.contains("Left") ? 1f : 0f) - (held.contains("Right") ? 1f : 0f);
        // Jump raises and Crouch lowers; without either, vertical speed eases back to 0, so the
        // helicopter hovers.
        float collective = (held.contains("Jump") ? 1f : 0f) - (held.contains("Crouch") ? 1f : 0f);
        float groundY = v.groundY() + supportHeightAt(v.x, v.z, v.y - v.groundY(), 0.55f);
        // Within 0.05 of the floor the helicopter counts as landed, and neither tilts nor turns.
        boolean airborne = v.y > groundY + 0.05f;
        // The rotor idles at 19 rad/s on the ground and spins at 34 while climbing or flying.
        v.rotorSpin += (!airborne && !(collective > 0f) ? 19f : 34f) * tpf;
        // Vertical speed eases toward ±7.5 at a rate of 3.2 per second, so climbs ramp up
        // smoothly.
        v.verticalSpeed = FastMath.interpolateLinear(Math.min(1f, tpf * 3.2f), v.verticalSpeed, collective * 7.5f);
        v.y += v.verticalSpeed * tpf;
        if (v.y < groundY) {
            v.y = groundY;
            v.verticalSpeed = Math.max(0f, v.verticalSpeed);
        }
        if (v.y > HELI_CEILING) {
            v.y = HELI_CEILING;
            v.verticalSpeed = Math.min(0f, v.verticalSpeed);
        }
        float responsiveness = Math.min(1f, tpf * 3.4f);
        // Tilt eases toward the input while airborne and back to level on the ground. Forward
        // input gives a negative pitch, which the speed line reads as forward thrust.
        v.pitch = FastMath.interpolateLinear(responsiveness, v.pitch, airborne ? -pitchInput * HELI_MAX_TILT : 0f);
        v.roll = FastMath.interpolateLinear(responsiveness, v.roll, airborne ? rollInput * HELI_MAX_BANK : 0f);
        if (airborne) {
            // Dividing by the 0.4 maximum roll turns the tilt back into a -1..1 input, so full
            // roll turns at 1.35 rad/s. The speed line does the same with the 0.34 maximum pitch,
            // giving a speed change of 15 per second.
            v.yaw = wrapAngle(v.yaw + ((v.roll / HELI_MAX_BANK) * HELI_YAW_RATE * tpf));
            v.speed += (-v.pitch / HELI_MAX_TILT) * 15f * tpf;
            v.strafeSpeed += (v.roll / HELI_MAX_BANK) * 5.5f * tpf;
        }
        // Without thrust, speed keeps 0.3 of itself per second, so an untouched helicopter drifts
        // to a stop.
        v.speed *= FastMath.pow(0.3f, tpf);
        v.strafeSpeed *= FastMath.pow(0.3f, tpf);
        v.speed = FastMath.clamp(v.speed, -9f, 17f);
        v.strafeSpeed = FastMath.clamp(v.strafeSpeed, -11f, 11f);
        float forwardX = -FastMath.sin(v.yaw);
        float forwardZ = -FastMath.cos(v.yaw);
        float leftX = -FastMath.cos(v.yaw);
        float leftZ = FastMath.sin(v.yaw);
        float nextX = v.x + (forwardX * v.speed + leftX * v.strafeSpeed) * tpf;
        float nextZ = v.z + (forwardZ * v.speed + leftZ * v.strafeSpeed) * tpf;
        // Hitting a block reverses both speeds at 30 percent instead of stopping dead.
        if (blocked(nextX, nextZ, v.y, 1.5f)) {
            v.speed *= -0.3f;
            v.strafeSpeed *= -0.3f;
        } else {
            v.x = nextX;
            v.z = nextZ;
        }
        v.velX = forwardX * v.speed + leftX * v.strafeSpeed;
        v.velZ = forwardZ * v.speed + leftZ * v.strafeSpeed;
        v.velY = v.verticalSpeed;
        v.yawRate = airborne ? (v.roll / HELI_MAX_BANK) * HELI_YAW_RATE : 0f;
        v.x = FastMath.clamp(v.x, -46f, 46f);
        v.z = FastMath.clamp(v.z, -46f, 46f);
    }

    private void updateIdleVehicles(float tpf) {
        Vehicle driven = occupied();
        for (Vehicle v : vehicles) {
            // Vehicles we drive or someone else drives are skipped, and their release timer
            // resets.
            if (v == driven || remotelyDriven(v)) { v.releasedNanos = 0L; continue; }
            // A vehicle a remote player just left stays where it was for one second. Then its
            // network history is cleared, so the next remote driver's first sample is adopted
            // outright.
            if (v.netInit) {
                if (v.releasedNanos == 0L) v.releasedNanos = System.nanoTime();
                if (System.nanoTime() - v.releasedNanos < 1_000_000_000L) continue;
                v.resetHistory(); v.releasedNanos = 0L;
            }
            // Leftover speed keeps 0.12 of itself per second.
            v.speed *= FastMath.pow(0.12f, tpf);
            v.strafeSpeed *= FastMath.pow(0.12f, tpf);
            // The boat keeps floating and levels out while nobody drives it.
            if (v.floats()) {
                v.velX *= FastMath.pow(0.12f, tpf); v.velZ *= FastMath.pow(0.12f, tpf);
                v.y = floatHeight(v, tpf);
                v.velY = 0f; v.yawRate = 0f;
                v.roll = FastMath.interpolateLinear(Math.min(1f, tpf * 2.4f), v.roll, 0f);
                v.pitch = FastMath.interpolateLinear(Math.min(1f, tpf * 2.4f), v.pitch, 0f);
                v.apply(); continue;
            }
            float groundY = v.groundY() + supportHeightAt(v.x, v.z, v.y - v.groundY(), 0.55f);
            if ("HELI".equals(v.type)) {
                if (v.y > groundY + 0.05f) {
                    v.rotorSpin += 12f * tpf;
                }
                // A riderless helicopter above its floor sinks at 2.6 units/s, and its rotor keeps
                // turning until it lands.
                v.verticalSpeed = FastMath.interpolateLinear(Math.min(1f, tpf * 2f), v.verticalSpeed, v.y > groundY ? -2.6f : 0f);
            } else {
                // The car simply falls under gravity until it meets its support height.
                v.verticalSpeed -= CAR_GRAVITY * tpf;
            }
            v.y += v.verticalSpeed * tpf;
            if (v.y <= groundY) {
                v.y = groundY;
                v.verticalSpeed = 0f;
            }
            v.velX = 0f; v.velY = v.verticalSpeed; v.velZ = 0f; v.yawRate = 0f;
            v.rollVelocity *= FastMath.pow(0.12f, tpf);
            v.roll = FastMath.interpolateLinear(Math.min(1f, tpf * 3f), v.roll, 0f);
            v.pitch = FastMath.interpolateLinear(Math.min(1f, tpf * 3f), v.pitch, 0f);
            v.apply();
        }
    }


    private Node createAvatar(String session, boolean local, String initialAppearance) {
        Node node = new Node("Player-" + session);
        // Every avatar loads the same model asset. The model is scaled to 0.72 and lowered 0.5, so
        // the node's origin is 0.5 above the feet, and turned by pi so it faces -z.
        Spatial model = assetManager.loadModel("models/player.glb");
        WorldLighting.lightAvatar(this, model);
        avatarModels.put(node, model);
        model.setLocalScale(0.72f);
        model.setLocalTranslation(0f, -0.5f, 0f);
        model.rotate(0f, (float) Math.PI, 0f);
        node.attachChild(model);
        // The skin name is stored on the node so updateRemotePlayers retextures only when it
        // changes.
        node.setUserData("appearance", initialAppearance);
        applyAppearance(model, initialAppearance);
        addDirectionMarkers(node);
        addFaintCapsule(node);
        applyMarkerVisibility(node);
        // The composer can sit anywhere under the model, so it is searched for depth-first.
        AnimComposer composer = findControl(model, AnimComposer.class);
        if (composer != null) {
            avatarComposers.put(node, composer);
            setAnimation(node, "Idle");
            // Fishing equipment is installed only once FishingGame exists, which simpleInitApp
            // arranges before the local avatar is made.
            if (fishing != null) fishing.install(node, model, composer);
        }
        return node;
    }

    private static boolean validAppearance(String value) {
        // A null, or any name not in APPEARANCES, is rejected.
        if (value == null) return false;
        for (String item : APPEARANCES) if (item.equals(value)) return true;
        return false;
    }

    private void applyAppearance(Spatial spatial, String value) {
        if (!validAppearance(value)) value = "Tex_Human_A";
        // Loaded without a vertical flip.
        TextureKey key = new TextureKey("textures/human/" + value + ".png", false);
        Texture texture = assetManager.loadTexture(key);
        applyTexture(spatial, texture);
    }

    private void applyTexture(Spatial spatial, Texture texture) {
        // The whole fishing equipment subtree keeps its own materials.
        if ("Fishing equipment".equals(spatial.getName())) return;
        // Marker cubes and capsule parts keep their flat colours; everything else is retextured.
        if (spatial instanceof Geometry geometry
                && !geometry.getName().startsWith("Direction-") && !geometry.getName().startsWith("Capsule-")) {
            // Each geometry gets a cloned material, so setting the texture does not touch the
            // material it had before. The first parameter the definition has, BaseColorMap, then
            // DiffuseMap, then ColorMap, is set.
            Material material = geometry.getMaterial().clone();
            if (material.getMaterialDef().getMaterialParam("BaseColorMap") != null) {
                material.setTexture("BaseColorMap", texture);
            } else if (material.getMaterialDef().getMaterialParam("DiffuseMap") != null) {
                material.setTexture("DiffuseMap", texture);
            } else if (material.getMaterialDef().getMaterialParam("ColorMap") != null) {
                material.setTexture("ColorMap", texture);
            }
            geometry.setMaterial(material);
        }
        if (spatial instanceof Node node) {
            for (Spatial child : node.getChildren()) applyTexture(child, texture);
        }
    }

    // Debug markers (each avatar's capsule and coloured direction cubes) are hidden
    // unless enabled in the client's Java Preferences.
    // Off by default; the admin's choice is remembered in the preferences.
    private volatile boolean markersVisible = preferences.getBoolean("admin.markers", false);
    /**
     * One-shot flags for the scripted HUD checks in updateWorld.
     */
    private boolean hudInputChecked;
    private boolean hudDeliveryChecked;

    private void applyMarkerVisibility(Node node) {
        // Markers are culled when hidden, so they cost nothing to draw.
        Spatial.CullHint hint = markersVisible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always;
        Node capsule = avatarCapsules.get(node);
        if (capsule != null) capsule.setCullHint(hint);
        for (Spatial child : node.getChildren()) {
            // Only the direct Direction- children are switched; the capsule is handled through
            // avatarCapsules.
            if (child.getName() != null && child.getName().startsWith("Direction-")) child.setCullHint(hint);
        }
    }

    private void applyMarkerVisibilityToAll() {
        if (localPlayer != null) applyMarkerVisibility(localPlayer);
        for (Node avatar : avatarNodes.values()) applyMarkerVisibility(avatar);
    }


    private void addDirectionMarkers(Node node) {
        // Four 0.24-unit cubes ring the avatar 0.43 from its centre: green at the front (-z), blue
        // at the right, red at the back and yellow at the left.
        float y = 0.48f;
        float distance = 0.43f;
        float size = 0.12f;
        Geometry front = geometry("Direction-Front", new Box(size, size, size), new ColorRGBA(0.08f, 0.92f, 0.28f, 1f));
        front.setLocalTranslation(0f, y, -distance);
        node.attachChild(front);
        Geometry right = geometry("Direction-Right", new Box(size, size, size), new ColorRGBA(0.08f, 0.35f, 1.0f, 1f));
        right.setLocalTranslation(distance, y, 0f);
        node.attachChild(right);
        Geometry back = geometry("Direction-Back", new Box(size, size, size), new ColorRGBA(1.0f, 0.1f, 0.13f, 1f));
        back.setLocalTranslation(0f, y, distance);
        node.attachChild(back);
        Geometry left = geometry("Direction-Left", new Box(size, size, size), new ColorRGBA(1.0f, 0.86f, 0.08f, 1f));
        left.setLocalTranslation(-distance, y, 0f);
        node.attachChild(left);
    }

    private void addFaintCapsule(Node node) {
        Node capsuleVisual = new Node("Capsule-Visual");
        node.attachChild(capsuleVisual);
        avatarCapsules.put(node, capsuleVisual);
        ColorRGBA faintCyan = new ColorRGBA(0.2f, 0.9f, 1f, 0.10f);
        // The cylinder is turned upright; its 1.1 length centred at 0.45 spans -0.10 to 1.0, where
        // the two end spheres sit.
        Geometry middle = transparentGeometry("Capsule-Body", new Cylinder(16, 24, 0.34f, 1.1f, true), faintCyan);
        middle.rotate(FastMath.HALF_PI, 0f, 0f);
        middle.setLocalTranslation(0f, 0.45f, 0f);
        capsuleVisual.attachChild(middle);
        Geometry bottom = transparentGeometry("Capsule-Bottom", new Sphere(16, 24, 0.34f), faintCyan);
        bottom.setLocalTranslation(0f, -0.10f, 0f);
        capsuleVisual.attachChild(bottom);
        Geometry top = transparentGeometry("Capsule-Top", new Sphere(16, 24, 0.34f), faintCyan);
        top.setLocalTranslation(0f, 1.0f, 0f);
        capsuleVisual.attachChild(top);
    }

    private Geometry transparentGeometry(String name, Mesh mesh, ColorRGBA color) {
        Geometry geometry = geometry(name, mesh, color);
        // Alpha blending in the transparent bucket with depth writes off, so objects behind the
        // glass still draw.
        geometry.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geometry.getMaterial().getAdditionalRenderState().setDepthWrite(false);
        geometry.setQueueBucket(RenderQueue.Bucket.Transparent);
        return geometry;
    }

    private <T extends Control> T findControl(Spatial spatial, Class<T> type) {
        // Depth-first; the first control of the type found is returned.
        T control = spatial.getControl(type);
        if (control != null) return control;
        if (spatial instanceof Node node) {
            for (Spatial child : node.getChildren()) {
                control = findControl(child, type);
                if (control != null) return control;
            }
        }
        return null;
    }

    private void setAnimation(Node node, String name) { setAnimation(node, name, false); }

    private void setAnimation(Node node, String name, boolean restart) {
        String previous = avatarAnimations.get(node);
        boolean jumpName = name.equals("JumpUp") || name.equals("Fall") || name.equals("JumpLand");
        // A request for the clip already playing is ignored unless restart is set. For the jump
        // clips even restart is ignored, so holding a phase does not restart it.
        if (name.equals(previous) && (!restart || jumpName)) return;
        AnimComposer composer = avatarComposers.get(node);
        // A missing composer or clip leaves everything unchanged, including the recorded clip
        // name.
        if (composer == null || composer.getAnimClip(name) == null) return;
        // Jump-up, landing and casting play once; every other clip loops.
        boolean loops = !name.equals("JumpUp") && !name.equals("JumpLand") && !name.equals("FishingCast");
        // True whenever the new clip or the previous one is a jump phase.
        boolean sameJumpPhase = jumpName || previous != null && (previous.equals("JumpUp") || previous.equals("Fall") || previous.equals("JumpLand"));
        if (sameJumpPhase) {
            // Jump phases switch clips immediately instead of blending between them.
            animationTransitions.remove(node);
            composer.setCurrentAction(name, "Default", loops).setSpeed(1);
            composer.setTime(0);
        } else if (previous != null && !previous.equals(name)
                && composer.getAnimClip(previous) != null) {
            // Weight 0 shows the previous clip and 1 the new one. advanceAnimationTransitions
            // sweeps between them over 0.2 s.
            LinearBlendSpace space = new LinearBlendSpace(0f, 1f);
            String transition = "transition-" + transitionSequence++;
            composer.actionBlended(transition, space, previous, name);
            composer.setCurrentAction(transition, "Default", false);
            animationTransitions.put(node, new AnimationTransition(space, name, 0f, 0.20f, loops));
        } else {
            // Without a previous clip to blend from, the new clip starts directly; running plays
            // 20 percent faster.
            composer.setCurrentAction(name, "Default", loops).setSpeed(name.equals("Run") ? 1.2 : 1.0);
            if (restart) composer.setTime(0);
        }
        avatarAnimations.put(node, name);
    }

    private void playCrouchTransition(boolean down) {
        AnimComposer composer = avatarComposers.get(localPlayer);
        if (composer == null || composer.getAnimClip("CrouchToStand") == null) return;
        animationTransitions.remove(localPlayer);
        // Played at twice normal speed, backwards from the end when going down, so a transition
        // takes half the clip's length.
        composer.setCurrentAction("CrouchToStand", "Default", false).setSpeed(down ? -2 : 2);
        double length = composer.getAnimClip("CrouchToStand").getLength();
        composer.setTime(down ? length - 0.001 : 0);
        // Half the clip length, matching the doubled speed.
        crouchTransitionRemaining = (float)length / 2f;
        crouchTransitionMotion = down ? "CROUCH_DOWN" : "CROUCH_UP";
        avatarAnimations.put(localPlayer, "CrouchToStand");
    }

    private void setRemoteAnimation(Node node, String motion) {
        if (motion.equals("CROUCH_DOWN") || motion.equals("CROUCH_UP")) {
            // Repeated crouch or prone updates with the same motion do not restart the clip. Any
            // other motion clears the stored motion below.
            if (motion.equals(node.getUserData("crouchTransitionMotion"))) return;
            AnimComposer composer = avatarComposers.get(node);
            if (composer == null || composer.getAnimClip("CrouchToStand") == null) return;
            animationTransitions.remove(node);
            boolean down = motion.equals("CROUCH_DOWN");
            composer.setCurrentAction("CrouchToStand", "Default", false).setSpeed(down ? -2 : 2);
            double length = composer.getAnimClip("CrouchToStand").getLength();
            composer.setTime(down ? length - 0.001 : 0);
            avatarAnimations.put(node, "CrouchToStand");
            node.setUserData("crouchTransitionMotion", motion);
            return;
        }
        if (motion.equals("PRONE_DOWN") || motion.equals("PRONE_UP")) {
            if (motion.equals(node.getUserData("crouchTransitionMotion"))) return;
            AnimComposer composer = avatarComposers.get(node);
            if (composer == null || composer.getAnimClip("ProneToCrouch") == null) return;
            animationTransitions.remove(node);
            boolean down = motion.equals("PRONE_DOWN");
            double length = composer.getAnimClip("ProneToCrouch").getLength();
            composer.setCurrentAction("ProneToCrouch", "Default", false).setSpeed(down ? -1 : 1);
            composer.setTime(down ? length - 0.001 : 0);
            avatarAnimations.put(node, "ProneToCrouch");
            node.setUserData("crouchTransitionMotion", motion);
            return;
        }
        // Any other motion clears the marker, so the next crouch or prone change starts its clip
        // again.
        node.setUserData("crouchTransitionMotion", "");
        // Unknown codes, including IDLE, fall back to the idle clip.
        String name = switch (motion) {
            case "RUN" -> "Run";
            case "WALK", "BACK_WALK" -> "Walk";
            case "CROUCH_WALK", "BACK_CROUCH_WALK" -> "CrouchWalk";
            case "CROUCH" -> "Crouch";
            case "PRONE_WALK" -> "ProneWalk";
            case "PRONE" -> "ProneIdle";
            case "SWIM" -> "Swimming";
            case "SWIM_IDLE" -> "SwimIdle";
            case "JUMP_UP" -> "JumpUp";
            case "FALL" -> "Fall";
            case "LAND" -> "JumpLand";
            case "DRIVER" -> "Driving";
            case "PASSENGER" -> "Sit";
            case "FISH_CAST" -> "FishingCast";
            case "FISH_REEL" -> "FishingReel";
            case "FISH_IDLE" -> "FishingIdle";
            default -> "Idle";
        };
        setAnimation(node, name);
    }

    private void advanceAnimationTransitions(float tpf) {
        Iterator<Map.Entry<Node, AnimationTransition>> iterator = animationTransitions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Node, AnimationTransition> entry = iterator.next();
            AnimationTransition transition = entry.getValue();
            transition.elapsed += tpf;
            float linear = FastMath.clamp(transition.elapsed / transition.duration, 0f, 1f);
            // Smoothstep eases the blend in and out so a transition has no linear pose seam.
            transition.space.setValue(linear * linear * (3f - 2f * linear));
            if (linear >= 1f) {
                AnimComposer composer = avatarComposers.get(entry.getKey());
                if (composer != null) {
                    composer.setCurrentAction(transition.target, "Default", transition.loop)
                            .setSpeed(transition.target.equals("Run") ? 1.2 : 1.0);
                    double len = composer.getAnimClip(transition.target).getLength();
                    // The target starts at the elapsed time rather than 0, so it carries on from
                    // where the blend left it.
                    composer.setTime(Math.min(len - 0.001, transition.elapsed));
                }
                iterator.remove();
            }
        }
    }

    private Geometry geometry(String name, Mesh mesh, ColorRGBA color) {
        Geometry geometry = new Geometry(name, mesh);
        Material material = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        // The colour is cloned, so shared constants such as ColorRGBA.White are not changed when a
        // material's colour is edited later.
        material.setColor("Color", color.clone());
        geometry.setMaterial(material);
        return geometry;
    }

    private void createHud() {
        // The banner and connection text start culled; runUpdateCountdown and showConnectionNotice
        // reveal them.
        updateBanner = new Picture("Mandatory update warning");
        connectionText = new BitmapText(guiFont);
        connectionText.setColor(new ColorRGBA(1.0f, 0.72f, 0.25f, 1f));
        connectionText.setSize(20f);
        connectionText.setCullHint(Spatial.CullHint.Always);
        guiNode.attachChild(connectionText);
        updateBanner.setCullHint(Spatial.CullHint.Always);
        guiNode.attachChild(updateBanner);
        // The pause menu is hidden until opened and drawn in front of the other HUD parts.
        menuGui.setCullHint(Spatial.CullHint.Always);
        // z 50 keeps the menu in front of the other GUI nodes.
        menuGui.setLocalTranslation(0f, 0f, 50f);
        guiNode.attachChild(menuGui);
        guiNode.attachChild(chatBubbleGui);
        guiNode.attachChild(speakerGui);
        createRedLightGlow();
        // Group both sized chat parts against one uniform node scale so the window,
        // text and their relative placement always move as a single unit.
        Node hudRoot = new Node("ResponsiveChatHud");
        // Only the chat window and player card are scaled; bubbles and speaker icons use their own
        // scale.
        hudRoot.setLocalScale(hudScale());
        hudRoot.attachChild(chatWindowGui);
        hudRoot.attachChild(chatGui);
        guiNode.attachChild(hudRoot);
        renderChat();
    }

    private void clickPreviewButton(String id) {
        MenuButton button = chatButtons.stream().filter(b -> b.id.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing button: " + id));
        // The button's centre in window-local coordinates, divided by the same depth the
        // perspective warp applies, so the synthetic click lands where the button is drawn.
        float lx = button.x + button.w/2 - chatWindowOriginX;
        float ly = button.y + button.h/2 - chatWindowOriginY;
        float depth = 1f + lx * 0.00015f;
        Vector3f screen = chatWindowGui.localToWorld(new Vector3f(
                lx / depth,
                chatPanelHeight / 2 + (ly - chatPanelHeight / 2) / depth, 0), null);
        // Goes through the normal click path, so the preview tests what a real click does.
        handleChatClickAt(screen);
    }

    private void verifyHudInput() {
        // Each step clicks a button and throws if the resulting state is wrong; the preview run
        // then fails.
        chatPicker = "";
        renderChat();
        clickPreviewButton("emoji");
        if (!chatPicker.equals("emoji")) throw new IllegalStateException("Emoji picker did not open");
        clickPreviewButton("pick-emoji:heart");
        if (!chatInput.equals(":heart:") || !chatPicker.isEmpty()) {
            throw new IllegalStateException("Emoji selection failed");
        }
        clickPreviewButton("gif");
        if (!chatPicker.equals("gif")) throw new IllegalStateException("GIF picker did not open");
        clickPreviewButton("picker-close");
        if (!chatPicker.isEmpty()) throw new IllegalStateException("Picker close failed");
        chatInput = "Hello from clicked Send";
        renderChat();
        clickPreviewButton("send");
        clickPreviewButton("emoji");
        clickPreviewButton("pick-emoji:heart");
        clickPreviewButton("send");
        chatPicker = "gif";
        // A fixed result list makes the pick-gif:0 click send a known URL.
        gifResults = List.of("https://media.giphy.com/media/JIX9t2j0ZTN9S/giphy.gif");
        gifStatus = "";
        renderChat();
        clickPreviewButton("pick-gif:0");
        System.out.println("HUD INPUT PASS: scaled perspective clicks, emoji selection, GIF open, picker close");
    }

    private float hudScale() {
        // Keep the HUD a usable size on very large monitors or very small windows.
        return Math.max(0.70f, Math.min(settings.getHeight() / 760f,
                settings.getWidth() / 1100f));
    }

    private void submitOrToggleChat() {
        // With the GIF picker open, Enter runs a search instead of sending.
        if (chatOpen && chatPicker.equals("gif")) {
            loadHudGifs();
            return;
        }
        // The first press only opens chat; held movement keys are cleared so the player stops.
        if (!chatOpen) {
            chatOpen = true;
            held.clear();
            inputManager.setCursorVisible(true);
            renderChat();
            return;
        }
        String value = chatInput.trim();
        // Enter on an empty draft closes chat.
        if (value.isEmpty()) {
            closeChat();
            return;
        }
        chatInput = "";
        sendChat(value);
        renderChat();
    }

    private void closeChat() {
        // Escape with a picker open closes just the picker.
        if (!chatPicker.isEmpty()) {
            chatPicker = "";
            renderChat();
            return;
        }
        chatOpen = false;
        chatInput = "";
        chatPicker = "";
        inputManager.setCursorVisible(true);
        held.clear();
    }

    private void cycleChatTab() {
        // Tab alternates between AREA and FRIENDS; any DM or profile view also goes to AREA.
        chatTab = chatTab.equals("AREA") ? "FRIENDS" : "AREA";
        // Clearing the snapshot makes the next DM payload count as new.
        dmChatSnapshot = "";
        renderChat();
    }

    private String chatSendStatus = "";

    private void sendChat(String text) {
        // Chat text starting with /rlgl is a red-light command and is never sent as a message.
        if (text.toLowerCase(Locale.ROOT).startsWith("/rlgl")) {
            runRedLightCommand(text);
            return;
        }

        // The tab is captured now, so switching tabs before the reply arrives does not redirect
        // the message.
        final String destination = chatTab;
        chatSendStatus = "Sending…";
        final String encoded = Base64.getEncoder()
                .encodeToString(text.getBytes(StandardCharsets.UTF_8));

        // Send, then reload the history of the destination so the new message shows up.
        Thread worker = new Thread(() -> {
            try {
                // DM tabs send to the peer named after "DM:"; other tabs post to the area.
                final String response = bridge.command(destination.startsWith("DM:")
                        ? "DM_SEND|" + destination.substring(3) + "|" + encoded
                        : "AREA_MESSAGE_SEND|UUO|" + area + "|" + encoded);
                // Any reply other than a sent acknowledgement, including null, is raised as an
                // error for the catch below to show.
                if (response == null || (!response.startsWith("AREA_MESSAGE_SENT|")
                        && !response.startsWith("DM_SENT|"))) {
                    throw new IOException(response == null ? "No response" : response);
                }

                final String history = bridge.command(destination.startsWith("DM:")
                        ? "DM_MESSAGES|" + destination.substring(3)
                        : "AREA_MESSAGES|UUO|" + area);
                // null means the history reply was not recognised; the send still counts as
                // delivered.
                final List<ChatLine> received = history != null && (history.startsWith("AREA_MESSAGES_FULL|")
                        || history.startsWith("DM_MESSAGES|")) ? parseChat(history) : null;
                enqueue(() -> {
                    chatSendStatus = "";
                    if (received != null) {
                        if (destination.startsWith("DM:")) {
                            // A DM history is shown only if that conversation is still open.
                            if (chatTab.equals(destination)) {
                                dmChat = received;
                                dmChatSnapshot = history;
                            }
                        } else if (historyRevision(history) >= historyRevision(areaChatSnapshot)) {
                            areaChat = received;
                            areaChatSnapshot = history;
                        }
                    } else {
                        chatSendStatus = "Sent. Waiting for chat history…";
                    }
                    renderChat();
                    return null;
                });
            } catch (Exception error) {
                enqueue(() -> {
                    chatSendStatus = "Not sent: " + (error.getMessage() == null
                            ? "Connection lost" : error.getMessage());
                    // The failed text goes back into the draft only if the user has not started
                    // typing something else.
                    if (chatInput.isBlank()) chatInput = text;
                    renderChat();
                    return null;
                });
            }
        }, "UUO-HUD-Send");
        // The Thread object only serves as a Runnable here; it runs on chatSender, so sends go out
        // one at a time in order.
        chatSender.execute(worker);
    }

    private void handleChatClick() {
        handleChatClickAt(new Vector3f(inputManager.getCursorPosition().x, inputManager.getCursorPosition().y, 0));
    }

    private void handleChatClickAt(Vector3f cursor) {
        // Hits are evaluated on a view-aligned local plane, but the HUD is drawn
        // in perspective. Project the returned world point back through the same
        // subtle perspective used during rendering so left/right sides stay aligned.
        Vector3f local = chatWindowGui.worldToLocal(cursor, null);
        // Casts the cursor along the node's local z onto the drawing plane before undoing the
        // warp.
        Vector3f ray = chatWindowGui.getWorldRotation().inverse().mult(Vector3f.UNIT_Z);
        local.subtractLocal(ray.mult(local.z / ray.z));
        // Inverse of the render-time depth: at local x 300, 1 / (1 - 0.045) ≈ 1.047 expands the
        // point back to the unwarped layout.
        float perspective = 1f / (1f - local.x * 0.00015f);
        float mx = local.x * perspective + chatWindowOriginX;
        float my = (local.y - chatPanelHeight / 2) * perspective + chatPanelHeight / 2
                + chatWindowOriginY;
        for (MenuButton b : chatButtons) {
            // Disabled buttons and misses are skipped; only the first hit is handled, thanks to
            // the break below.
            if (!b.enabled || !(mx >= b.x) || !(mx <= b.x + b.w) || !(my >= b.y) || !(my <= b.y + b.h)) continue;
            if (b.id.equals("area")) chatTab = "AREA";
            else if (b.id.equals("friends") || b.id.equals("back-friends")) chatTab = "FRIENDS";
            else if (b.id.startsWith("friend:")) { chatTab = "DM:" + b.id.substring(7); dmChatSnapshot = ""; }
            else if (b.id.startsWith("profile:")) { showHudProfile(b.id.substring(8)); }
            else if (b.id.equals("send")) submitOrToggleChat();
            else if (b.id.equals("emoji")) { chatPicker = "emoji"; }
            else if (b.id.equals("gif")) { chatPicker = "gif"; loadHudGifs(); }
            else if (b.id.equals("picker-close")) { chatPicker = ""; }
            else if (b.id.equals("gif-search")) { loadHudGifs(); }
            else if (b.id.equals("gif-next")) { gifPage = 1; }
            else if (b.id.equals("gif-prev")) { gifPage = 0; }
            else if (b.id.startsWith("pick-emoji:")) {
                chatInput += ":" + b.id.substring(11) + ":";
                chatPicker = "";
            }
            else if (b.id.startsWith("pick-gif:")) {
                int index = Integer.parseInt(b.id.substring(9));
                // An index past the current results does nothing.
                if (index < gifResults.size()) { sendChat(gifResults.get(index)); chatPicker = ""; }
            }
            else if (b.id.equals("call") && chatTab.startsWith("DM:")) runChatCommand("CALL_USER|" + chatTab.substring(3));
            else if (b.id.equals("answer")) runChatCommand("ANSWER_CALL");
            else if (b.id.equals("decline")) runChatCommand("DECLINE_CALL");
            else if (b.id.equals("hangup")) runChatCommand("HANGUP_CALL");
            // Every handled hit clicks and redraws, even when the id matched no branch.
            ClientMain.playSound("/sounds/click.wav", false);
            renderChat();
            break;
        }
    }

    private void runChatCommand(String command) {
        // Fire-and-forget on its own thread; any reply or failure is dropped, and the next poll
        // shows the call state.
        new Thread(() -> { try { bridge.command(command); } catch (Exception ignored) { } }, "UUO-HUD-Command").start();
    }

    private String gifQuery = "", gifStatus = "";
    private List<String> gifResults = List.of();
    /**
     * gifRequest numbers searches, so replies to older searches are ignored.
     */
    private int gifPage, gifRequest;

    private void loadHudGifs() {
        // Results and paging reset at once, so the picker shows the loading text until the reply
        // arrives.
        final int request = ++gifRequest;
        final String query = gifQuery;
        gifStatus = "Loading GIFs…";
        gifResults = List.of();
        gifPage = 0;
        Thread worker = new Thread(() -> {
            try {
                final List<String> results = ChatMediaCatalog.gifs(query);
                enqueue(() -> {
                    // Only the newest search may update the picker.
                    if (request == gifRequest) {
                        gifResults = results;
                        gifStatus = results.isEmpty() ? "No GIFs found. Try another search." : "";
                        renderChat();
                    }
                    return null;
                });
            } catch (Exception ignored) {
                enqueue(() -> {
                    if (request == gifRequest) {
                        gifStatus = "Could not load GIFs. Check connection / API key.";
                        renderChat();
                    }
                    return null;
                });
            }
        }, "HUD-Giphy-Search");
        worker.setDaemon(true);
        worker.start();
    }

    private void renderChatPicker(float x, float y, float w) {
        if (chatPicker.isEmpty()) return;
        // Opening a picker replaces the window's buttons, so clicks hit only the picker.
        chatButtons.clear();
        // Children added from here on belong to the picker and are lifted forward at the end.
        int firstChild = chatWindowGui.getQuantity();
        float px = x + 20, py = y + 120, pw = w - 40, ph = chatPicker.equals("emoji") ? 290 : 400;
        addGlassSlab(px, py, pw, ph);
        addChatText(chatPicker.equals("emoji") ? "Choose an emoji" : "Choose a GIF", px + 16, py + ph - 20, 19, themeColor(AppTheme.TEXT));
        addChatButton("picker-close", "X", px + pw - 44, py + ph - 43, 30, 30, false);
        if (chatPicker.equals("emoji")) {
            int i = 0;
            for (String[] emoji : ChatMediaCatalog.CHAT_EMOJIS) {
                // Emoji sit 8 per row, 44 apart across and 48 apart down.
                float bx = px + 16 + (i % 8) * 44, by = py + ph - 98 - (i / 8) * 48;
                addChatPanel(bx, by, 38, 38, themeColor(AppTheme.INPUT));
                addChatEmoji(":" + emoji[0] + ":", bx + 3, by + 3);
                chatButtons.add(new MenuButton("pick-emoji:" + emoji[0], bx, by, 38, 38, true));
                i++;
            }
            addChatText("Select to insert into your message", px + 16, py + 28, 13, themeColor(AppTheme.MUTED));
        } else {
            addChatPanel(px + 14, py + ph - 94, pw - 106, 36, themeColor(AppTheme.INPUT));
            addChatText(gifQuery.isBlank() ? "Search GIPHY…" : shorten(gifQuery, 25) + "|", px + 24, py + ph - 68, 15, themeColor(AppTheme.TEXT));
            addChatButton("gif-search", "SEARCH", px + pw - 86, py + ph - 94, 72, 36, true);
            if (!gifStatus.isEmpty()) {
                addChatText(gifStatus, px + 14, py + ph - 122, 13, themeColor(AppTheme.MUTED));
            }
            // Six GIFs per page in two columns of 184 and rows of 82; pick ids carry the index
            // into the full result list.
            for (int i = gifPage * 6; i < Math.min(gifResults.size(), gifPage * 6 + 6); i++) {
                int slot = i % 6;
                float bx = px + 12 + (slot % 2) * 184, by = py + ph - 184 - (slot / 2) * 82;
                addChatPanel(bx, by, 180, 72, themeColor(AppTheme.INPUT));
                addChatGif(gifResults.get(i), bx, by);
                chatButtons.add(new MenuButton("pick-gif:" + i, bx, by, 180, 72, true));
            }
            addChatText("Powered by GIPHY", px + 14, py + 23, 12, themeColor(AppTheme.MUTED));
            if (gifResults.size() > 6) {
                // Only two pages are reachable: NEXT from the first page, BACK from the second.
                addChatButton(gifPage == 0 ? "gif-next" : "gif-prev", gifPage == 0 ? "NEXT" : "BACK", px + pw - 78, py + 10, 64, 28, false);
            }
        }
        // Lift the picker's nodes in front of the chat window.
        for (int i = firstChild; i < chatWindowGui.getQuantity(); i++) {
            // Lifted 12 in z so the picker draws over the chat window.
            chatWindowGui.getChild(i).move(0, 0, 12);
        }
    }

    private float chatPanelHeight;

    private void renderChat() {
        // Nothing is drawn before the window has a size.
        if (settings.getWidth() <= 0 || settings.getHeight() <= 0) return;
        // A new revision tells updateWorld to warp and tint the freshly drawn nodes.
        chatRevision++;
        chatGui.detachAllChildren();
        chatGui.setUserData("perspectiveApplied", false);
        // While the window is closing, its old contents stay so they can fade out; they are
        // cleared only when open again or fully collapsed.
        if (chatOpen || chatProgress < 0.001f) {
            chatWindowGui.detachAllChildren();
            chatWindowGui.setUserData("perspectiveApplied", false);
            chatButtons.clear();
        }

        // The player card is always drawn, at the bottom left, with the same width as the window:
        // at most 430, or 40 percent of the scaled screen width.
        final float x = 26, playerY = 22, playerW = Math.min(430f,
                settings.getWidth() / hudScale() * .40f), playerH = 88;
        chatDrawTarget = chatGui;
        addGlassSlab(x, playerY, playerW, playerH);
        addChatAvatar(x + 16, playerY + 15, 56);
        addChatText(shorten(account, 12), x + 86, playerY + 64, 20, themeColor(AppTheme.TEXT));
        addChatText("●  ONLINE", x + 86, playerY + 41, 13, themeColor(AppTheme.GREEN));
        addChatText("LEVEL 1    •    HP 100", x + 86, playerY + 19, 13, themeColor(AppTheme.MUTED));
        addChatText("ENTER  OPEN CHAT", x + 242, playerY + 19, 11, themeColor(AppTheme.MUTED));
        addUnreadBadge("@", hudUnread.mentions(), x + playerW - 184, playerY + 43, 78);
        addUnreadBadge("DM", hudUnread.directMessages(), x + playerW - 98, playerY + 43, 82);

        chatDrawTarget = chatWindowGui;
        // A closed window leaves just the player card.
        if (!chatOpen) return;
        // The window sits 14 above the card and is up to 850 tall, leaving 175 of screen height
        // for the rest.
        final float y = playerY + playerH + 14, w = Math.min(430f,
                settings.getWidth() / hudScale() * .40f),
                h = Math.min(850f, settings.getHeight() / hudScale() - 175);
        final float top = y + h - 48;
        chatPanelHeight = h;
        chatWindowOriginX = x;
        chatWindowOriginY = y;
        chatWindowGui.setLocalTranslation(x, y, 0);
        addGlassSlab(x, y, w, h);

        addChatText(chatTab.startsWith("DM:") ? "DIRECT MESSAGE  •  " + chatTab.substring(3)
                : chatTab.equals("FRIENDS") ? "FRIENDS" : "#" + area.toLowerCase(Locale.ROOT), x + 24, top + 14, 22, themeColor(AppTheme.TEXT));
        addChatText("Press ESC to close", x + 24, top - 10, 14, themeColor(AppTheme.MUTED));
        addChatButton("area", "AREA", x + 20, top - 67, 112, 38, chatTab.equals("AREA"));
        addChatButton("friends", "FRIENDS", x + 140, top - 67, 128, 38, !chatTab.equals("AREA"));

        // The friends tab lists one 48-tall button per friend, 58 apart.
        if (chatTab.equals("FRIENDS")) {
            float fy = top - 108;
            for (String friend : chatFriends) {
                addChatButton("friend:" + friend, friend, x + 26, fy, w - 52, 48, false);
                fy -= 58;
            }
            if (chatFriends.isEmpty()) {
                addChatText("No friends are available.", x + 28, fy, 17, themeColor(AppTheme.MUTED));
            }
            return;
        }

        // PROFILE:<user> shows a small card with a CLOSE button that goes back to friends.
        if (chatTab.startsWith("PROFILE:")) {
            String user = chatTab.substring(8);
            addGlassSlab(x + 52, y + 150, w - 104, 250);
            addChatAvatar(x + 78, y + 316, 70);
            addChatText(user, x + 164, y + 362, 25, themeColor(AppTheme.TEXT));
            addChatText("PLAYER PROFILE", x + 164, y + 330, 14, new ColorRGBA(.16f, .84f, 1, 1));
            addChatText("Online in " + area, x + 164, y + 296, 16, new ColorRGBA(.68f, .78f, .9f, 1));
            addChatButton("back-friends", "CLOSE", x + w - 166, y + 174, 94, 42, false);
            return;
        }

        if (chatTab.startsWith("DM:")) {
            addChatButton("back-friends", "‹ FRIENDS", x + w - 236, top - 67, 104, 38, false);
            addChatButton(callState.startsWith("CALL_ACTIVE") ? "hangup" : "call",
                    callState.startsWith("CALL_ACTIVE") ? "HANG UP" : "CALL", x + w - 124, top - 67, 104, 38, false);
        }

        // DM tabs show the DM history; AREA shows the area history.
        List<ChatLine> lines = chatTab.startsWith("DM:") ? dmChat : areaChat;
        float lineY = top - 108;
        int first = lines.size();
        float available = lineY - (y + 176);
        // Walk back from the newest line to find how many lines fit.
        for (; first > 0; first--) {
            float rowHeight = lines.get(first - 1).text.matches("(?i)https?://.*\\.gif.*") ? 110 : 54;
            if (available < rowHeight) break;
            available -= rowHeight;
        }
        if (lines.isEmpty()) {
            addChatText("You’re in #" + area.toLowerCase(Locale.ROOT), x + 28, y + h / 2 + 12,
                    20, new ColorRGBA(.85f, .86f, .89f, 1));
            addChatText("Start a conversation with people nearby.", x + 28, y + h / 2 - 18, 15, themeColor(AppTheme.MUTED));
        }
        for (int i = first; i < lines.size(); i++) {
            ChatLine line = lines.get(i);
            // Extra stop in case the layout above is exceeded.
            if (lineY < y + 176) break;
            addChatAvatar(x + 24, lineY - 34, 32);
            addChatText(line.user + "  " + line.time, x + 66, lineY, 14, themeColor(AppTheme.MUTED));
            addInlineChatText(shorten(line.text, 38), x + 66, lineY - 23, 16, themeColor(AppTheme.TEXT));
            // Each line's avatar and text area opens that user's profile.
            chatButtons.add(new MenuButton("profile:" + line.user, x + 22, lineY - 39, Math.min(w - 44, 360), 44, true));
            lineY -= line.text.matches("(?i)https?://.*\\.gif.*") ? 110 : 54;
        }

        if (!typingText.isBlank()) {
            addChatText(typingText, x + 28, y + 142, 13, new ColorRGBA(.68f, .74f, .92f, 1));
        }

        // Empty drafts show a muted placeholder; otherwise the draft's tail with a bar for the
        // caret.
        float inputY = y + 22;
        addChatPanel(x + 20, inputY, w - 40, 48, themeColor(AppTheme.INPUT));
        addInlineChatText(chatInput.isEmpty() ? "Message " + (chatTab.equals("AREA") ? area : chatTab.substring(3))
                : shorten(chatInput, 23) + "|", x + 34, inputY + 32, 16,
                chatInput.isEmpty() ? themeColor(AppTheme.MUTED) : themeColor(AppTheme.TEXT));
        addChatButton("emoji", "EMOJI", x + 20, inputY + 58, 72, 32, false);
        addChatButton("gif", "GIF", x + 100, inputY + 58, 52, 32, false);
        addChatButton("send", "SEND", x + w - 90, inputY + 6, 64, 36, true);
        if (!chatSendStatus.isBlank()) {
            addChatText(shorten(chatSendStatus, 48), x + 24, y + 140, 13, themeColor(AppTheme.CYAN));
        }
        // Drawn last, so the picker covers the window and takes over the buttons.
        renderChatPicker(x, y, w);

        // substring(14) drops the 13-letter "CALL_INCOMING" prefix and the character after it,
        // leaving the caller's name.
        if (callState.startsWith("CALL_INCOMING")) {
            addChatText(callState.substring(14) + " is calling", x + 286, top - 30, 15, new ColorRGBA(.96f, .34f, .8f, 1));
            addChatButton("answer", "ANSWER", x + w - 228, top, 100, 36, true);
            addChatButton("decline", "DECLINE", x + w - 120, top, 100, 36, false);
        }
    }

    /** A label + count badge for the nav, highlighted when unread, muted when clear. */
    private void addUnreadBadge(String label, int count, float x, float y, float width) {
        addRoundedSurface(x, y, width, 32f, 16f,
                count > 0 ? hex(0xEB374E) : themeColor(AppTheme.INPUT), false, 2f);
        // Text width is measured at the bubble font size and scaled to 17, so the label is centred
        // in the badge.
        String text = label + " " + HudUnreadCounts.badge(count);
        float textWidth = ChatBubbleLayout.measure(text) * 17f / ChatBubbleLayout.FONT_SIZE;
        addChatText(text, x + (width - textWidth) / 2f, y + 25f, 17f,
                themeColor(count > 0 ? AppTheme.TEXT : AppTheme.MUTED));
    }

    /** GIFs keep their URL intact so they read as an animated image. */
    private static String shorten(String value, int max) {
        // keep the whole URL so the .gif can animate
        if (value.matches("(?i)https?://.*\\.gif(?:\\?.*)?")) return value;
        // "Hello world" with max 5 becomes "Hell…". The ellipsis takes the last slot.
        return value.length() <= max ? value : value.substring(0, max - 1) + "…";
    }

    /** Pristine meshes so the vertex warp never compounds frame to frame. */
    private final Map<Geometry, Mesh> chatOriginalMeshes = new WeakHashMap<>();

    /**
     * Warps the already drawn geometry of a node in perspective around
     * {@code originX}, always starting from the original meshes. The chat
     * window node is warped only once.
     */
    private void applyChatPerspective(Node node, float originX, float centerY, float amount) {
        // The chat window is warped once per redraw; renderChat clears the flag. chatGui is warped
        // again whenever the open amount changes.
        if (node == chatWindowGui && Boolean.TRUE.equals(node.getUserData("perspectiveApplied"))) {
            return;
        }
        for (Spatial child : node.getChildren()) {
            if (child instanceof Geometry geometry) {
                // The first warp stores an untouched copy of the mesh, and every later warp reads
                // from that copy, so results never compound.
                Mesh original = chatOriginalMeshes.computeIfAbsent(geometry,
                        g -> g.getMesh().deepClone());
                Mesh mesh = geometry.getMesh();
                var source = original.getFloatBuffer(VertexBuffer.Type.Position);
                var vertices = mesh.getFloatBuffer(VertexBuffer.Type.Position);
                var position = geometry.getLocalTranslation();
                var scale = geometry.getLocalScale();
                for (int i = 0; i < vertices.limit(); i += 3) {
                    // Vertices are taken into node space with the geometry's scale and
                    // translation, warped, and mapped back.
                    float x = source.get(i) * scale.x + position.x - originX;
                    float y = source.get(i + 1) * scale.y + position.y;
                    // Points farther from originX shrink toward it and toward centerY,
                    // as if they recede from the viewer.
                    float depth = 1f + x * 0.00015f * amount;
                    vertices.put(i, (originX + x / depth - position.x) / scale.x);
                    vertices.put(i + 1, (centerY + (y - centerY) / depth - position.y) / scale.y);
                }
                mesh.getBuffer(VertexBuffer.Type.Position).setUpdateNeeded();
                mesh.updateBound();
                geometry.setMesh(mesh);
            }
        }
        node.setUserData("perspectiveApplied", true);
    }

    /** Soft rounded panels are texture-backed, cached by size, radius, colour and shadow. */
    private final Map<String, Texture2D> chatSurfaces = new HashMap<>();
    static final String GAME_ADMIN = "Admin";

    /** Draws or replays one anti-aliased rounded surface, optionally with its shadow. */
    private void addRoundedSurface(float x, float y, float w, float h, float radius,
                                   ColorRGBA color, boolean shadow, float z) {
        // Textures are cached by rounded size, radius, colour and shadow, so repeated redraws
        // reuse them.
        int iw = Math.max(1, Math.round(w)), ih = Math.max(1, Math.round(h));
        // Shadows get 42 px of margin for their blur; plain surfaces get 2 px for the anti-aliased
        // edge.
        int pad = shadow ? 42 : 2;
        String key = iw + ":" + ih + ":" + radius + ":" + color + ":" + shadow;
        Texture2D texture = chatSurfaces.get(key);
        if (texture == null) {
            BufferedImage image = new BufferedImage(iw + pad * 2, ih + pad * 2,
                    BufferedImage.TYPE_INT_ARGB);
            for (int py = 0; py < image.getHeight(); py++) {
                for (int px = 0; px < image.getWidth(); px++) {
                    // Rounded-rectangle distance: d is negative inside, 0 on the edge and positive
                    // outside.
                    float qx = Math.abs(px - pad - iw * 0.5f) - (iw * 0.5f - radius);
                    float qy = Math.abs(py - pad - ih * 0.5f) - (ih * 0.5f - radius);
                    float d = (float) Math.hypot(Math.max(qx, 0), Math.max(qy, 0))
                            + Math.min(Math.max(qx, qy), 0) - radius;
                    // A surface is opaque inside and fades over one pixel at the edge (d = 0 gives
                    // half alpha). A shadow falls off as a Gaussian of 16 px: at d = 16 it is 0.32
                    // * exp(-0.5) ≈ 0.19.
                    float alpha = shadow
                            ? 0.32f * (float) Math.exp(-Math.pow(Math.max(0, d) / 16f, 2) / 2)
                            : FastMath.clamp(0.5f - d, 0, 1) * color.a;
                    // The fill darkens by up to 12 percent from the first image row to the last,
                    // and the outer 1.4 px get an 18 percent rim highlight.
                    float light = shadow ? 0f : 1f - 0.12f * py / image.getHeight();
                    if (!shadow && d > -1.4f) light += 0.18f;
                    int r = (int) (255f * FastMath.clamp(color.r * light, 0, 1));
                    int g = (int) (255f * FastMath.clamp(color.g * light, 0, 1));
                    int b = (int) (255f * FastMath.clamp(color.b * light, 0, 1));
                    // Packs alpha, red, green and blue into the ARGB int the image expects.
                    image.setRGB(px, py, (int) (alpha * 255f) << 24 | r << 16 | g << 8 | b);
                }
            }
            texture = new Texture2D(new AWTLoader().load(image, true));
            texture.setMagFilter(Texture.MagFilter.Bilinear);
            texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
            chatSurfaces.put(key, texture);
        }
        Picture picture = new Picture("ChatSurface");
        picture.setTexture(assetManager, texture, true);
        picture.setWidth(iw + pad * 2);
        picture.setHeight(ih + pad * 2);
        // Offset by the padding so the surface itself lands at x, y.
        picture.setLocalTranslation(chatX(x) - pad, chatY(y) - pad, z);
        chatDrawTarget.attachChild(picture);
    }

    private void addGlassSlab(float x, float y, float w, float h) {
        // Two black shadows (a wide offset one and a tight one) behind the themed surface, at
        // decreasing depth.
        addRoundedSurface(x + 12, y - 16, w, h, 12, ColorRGBA.Black, true, -2);
        addRoundedSurface(x + 3, y - 4, w, h, 12, ColorRGBA.Black, true, -1);
        addRoundedSurface(x, y, w, h, 12, themeColor(AppTheme.MAIN), false, 0);
    }

    private float chatX(float x) {
        // The window node is translated to its origin, so absolute HUD coordinates are made
        // relative to it when drawing there.
        return chatDrawTarget == chatWindowGui ? x - chatWindowOriginX : x;
    }

    private float chatY(float y) {
        return chatDrawTarget == chatWindowGui ? y - chatWindowOriginY : y;
    }

    /** {@code topInset} is how far the top edge leans in from the bottom one. */
    private void addChatSkewPanel(float x, float y, float w, float h, float topInset,
            ColorRGBA color, float z) {
        Mesh mesh = new Mesh();
        // Four corners: bottom edge 0..w, top edge from topInset to w - topInset, so the top is
        // narrower by topInset on each side.
        mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(
                0, 0, 0, w, 0, 0, w - topInset, h, 0, topInset, h, 0));
        mesh.setBuffer(VertexBuffer.Type.Index, 3,
                BufferUtils.createIntBuffer(0, 1, 2, 0, 2, 3));
        mesh.updateBound();
        Geometry g = geometry("ChatGlass", mesh, color);
        g.setLocalTranslation(chatX(x), chatY(y), z);
        chatDrawTarget.attachChild(g);
    }

    /**
     * A white alpha mask, opaque at the edges and clear in the middle,
     * stretched over the screen.
     */
    private Texture2D vignetteTexture() {
        int size = 128;
        ByteBuffer pixels = BufferUtils.createByteBuffer(size * size * 4);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Normalised distance to the nearest edge, about 1 at the centre and 0 at the
                // border.
                float nx = Math.min(x, size - 1 - x) / (size * 0.5f);
                float ny = Math.min(y, size - 1 - y) / (size * 0.5f);
                float inward = Math.min(nx, ny);
                // Fully opaque at the border, clear from 66 percent of the way in. At inward 0.33,
                // remaining is 0.5 and smoothstep gives alpha 0.5.
                float remaining = FastMath.clamp(1f - inward / 0.66f, 0f, 1f);
                float alpha = remaining * remaining * (3f - 2f * remaining);
                pixels.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF)
                        .put((byte) (alpha * 255f));
            }
        }
        pixels.flip();
        Image image = new Image(Image.Format.RGBA8, size, size, pixels, ColorSpace.sRGB);
        Texture2D texture = new Texture2D(image);
        texture.setMagFilter(Texture.MagFilter.Bilinear);
        texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        texture.setWrap(Texture.WrapMode.EdgeClamp);
        return texture;
    }

    /** Builds the full-screen red-light vignette. */
    private void createRedLightGlow() {
        rlglGlow = new Node("RLGL-Glow");
        float w = settings.getWidth(), h = settings.getHeight();
        Geometry glow = new Geometry("RLGL-Vignette", new Quad(w, h));
        Material material = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        material.setTexture("ColorMap", vignetteTexture());
        // The same object is kept in rlglGlowTint and changed in place by updateRedLight; alpha 0
        // starts it invisible.
        rlglGlowTint = new ColorRGBA(1, 1, 1, 0);
        material.setColor("Color", rlglGlowTint);
        material.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        material.getAdditionalRenderState().setDepthWrite(false);
        material.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        glow.setMaterial(material);
        // The GUI bucket draws the quad over the screen, sized to the window at creation.
        glow.setQueueBucket(RenderQueue.Bucket.Gui);
        this.rlglGlowMesh = glow;
        rlglGlow.attachChild(glow);
        // Hidden until you are racing in a running game.
        rlglGlow.setCullHint(Spatial.CullHint.Always);
        guiNode.attachChild(rlglGlow);
    }

    /** Pulses the warning, lights the eyes, turns the doll and plays eliminations. */
    private void updateRedLight(float tpf) {
        boolean running = !rlglPhase.equals("OFF");
        // Anyone not OUT or HOME is still racing, including players with no status.
        boolean racing = !rlglStatus.equals("OUT") && !rlglStatus.equals("HOME");
        // The warning shows only to players still racing.
        boolean callingYou = running && racing;
        if (rlglGlow != null) {
            rlglGlow.setCullHint(callingYou ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        }
        // Eyes glow red or green with the phase and stay dim grey while the game is off.
        float eyePulse = 0.72f + 0.28f * FastMath.sin(rlglGlowPulse * 1.4f);
        for (Geometry eye : rlglEyes) {
            ColorRGBA lamp = (ColorRGBA) eye.getMaterial().getParam("Color").getValue();
            if (!running) {
                lamp.set(0.14f, 0.14f, 0.16f, 1f);
            } else if (rlglPhase.equals("RED")) {
                lamp.set(1f, 0.10f * eyePulse, 0.12f * eyePulse, 1f);
            } else {
                lamp.set(0.16f * eyePulse, 1f, 0.34f * eyePulse, 1f);
            }
        }
        // A phase change is heard only by players still racing.
        if (!rlglPhase.equals(rlglShownPhase)) {
            if (callingYou) {
                ClientMain.playSound(rlglPhase.equals("RED")
                        ? "/sounds/rlgl-red.wav" : "/sounds/rlgl-green.wav", false);
            }
            rlglShownPhase = rlglPhase;
        }
        // Our own result: reacts when our status leaves ALIVE.
        if (!rlglStatus.equals(rlglShownStatus)) {
            // Only a change from ALIVE counts, so joining a game already OUT or HOME triggers
            // nothing.
            boolean wasRacing = rlglShownStatus.equals("ALIVE");
            if (rlglStatus.equals("OUT") && wasRacing) {
                explode(x, 0.9f + height, groundZ, false);
                burstPlayer(localPlayer);
                rlglRespawnIn = RLGL_RESPAWN_DELAY;
                addChatSystemLine("You moved on red. Eliminated.");
            } else if (rlglStatus.equals("HOME") && wasRacing) {
                explode(x, 0.9f + height, groundZ, true);
                addChatSystemLine("You reached the doll. Safe.");
            }
            rlglShownStatus = rlglStatus;
        }
        // Once the delay runs out, any ragdoll is restored and the player reappears on the start
        // line.
        if (rlglRespawnIn > 0f) {
            rlglRespawnIn -= tpf;
            if (rlglRespawnIn <= 0f) {
                if (ragdoll != null) {
                    ragdoll.restore();
                    ragdoll = null;
                }
                // Random x within 3 of the doll's x, on the ground at the start line.
                x = RLGL_DOLL_X + (FastMath.nextRandomFloat() - 0.5f) * 6f;
                groundZ = RLGL_LINE_Z;
                height = groundHeightAt(x, groundZ);
                airborne = false;
                verticalSpeed = 0f;
                localPlayer.setLocalTranslation(x, height + 0.5f, groundZ);
            }
        }
        // The others' results show too: an explosion wherever anyone is out or home.
        for (Avatar avatar : serverPlayers.values()) {
            // Our own row is handled through rlglStatus above.
            String key = avatar.user.toLowerCase(Locale.ROOT);
            if (key.equals(accountKey)) continue;
            String was = rlglShownOthers.get(key);
            String now = avatar.rlgl();
            if (now.equals(was)) continue;
            rlglShownOthers.put(key, now);
            // Only a change away from ALIVE is shown.
            if (!"ALIVE".equals(was)) continue;
            Node node = avatarNodes.get(key);
            // The drawn node's position is used when there is one, so the blast appears where the
            // player is seen.
            float ax = node == null ? avatar.x : node.getLocalTranslation().x;
            float ay = (node == null ? avatar.height : node.getLocalTranslation().y) + 0.9f;
            float az = node == null ? avatar.z : node.getLocalTranslation().z;
            if (now.equals("OUT")) {
                // Without a node there is no body to burst, only the blast.
                if (node != null) burstPlayer(node);
                explode(ax, ay, az, false);
                addChatSystemLine(avatar.user + " was eliminated.");
            } else if (now.equals("HOME")) {
                explode(ax, ay, az, true);
                addChatSystemLine(avatar.user + " reached the doll.");
            }
        }
        // When the game stops, per-player memory is dropped, so a new game starts from a clean
        // slate.
        if (!running && !rlglShownOthers.isEmpty()) rlglShownOthers.clear();
        // The doll's head turns half around on RED.
        float wanted = rlglPhase.equals("RED") ? (float) Math.PI : 0f;
        // The head turns toward its target at a rate of 9 per second, along the shorter way round.
        rlglDollTurn = wrapAngle(smoothAngle(rlglDollTurn, wanted,
                Math.min(1f, tpf * 9f)));
        if (rlglDollHead != null) {
            rlglDollHead.setLocalRotation(bodyScratch.fromAngleAxis(rlglDollTurn, Vector3f.UNIT_Y));
        }
        // RED pulses at 3.6 rad/s with alpha 0.80 ± 0.15; GREEN at 1.9 rad/s with 0.52 ± 0.10.
        if (rlglGlowMesh != null && running) {
            boolean red = rlglPhase.equals("RED");
            rlglGlowPulse += tpf * (red ? 3.6f : 1.9f);
            rlglGlowTint.set(red ? 1f : 0.20f, red ? 0.10f : 0.95f, red ? 0.16f : 0.42f,
                    (red ? 0.80f : 0.52f) + (red ? 0.15f : 0.10f)
                            * FastMath.sin(rlglGlowPulse));
        }
        advanceDebris(tpf);
        // The burst keeps playing after the game, landing parts on the ground height.
        if (bodyBurst != null) bodyBurst.update(tpf, (px, pz) -> groundHeightAt((float) px, (float) pz));
    }

    /** Bursts a player's body apart, creating the burst effect on first use. */
    private void burstPlayer(Node player) {
        // One burst object is created on first use and reused for every later elimination.
        if (bodyBurst == null) bodyBurst = new BoneBurst(rootNode);
        bodyBurst.explode(player, avatarModels.get(player), 1.5f);
    }

    /** Throws a spray of coloured shards that fly, fall, and vanish.
     *  {@code safe} uses a smaller burst in a different palette. */
    private void explode(float px, float py, float pz, boolean safe) {
        // Eliminations throw 26 shards in three reds; reaching home throws 20 in two greens.
        for (int i = 0; i < (safe ? 20 : 26); i++) {
            Geometry shard = geometry("Blast", new Box(0.13f, 0.13f, 0.13f),
                    safe
                            ? (i % 2 == 0 ? hex(0x35E06A) : hex(0xC9F7D8))
                            : (i % 3 == 0 ? hex(0xFF3D4B) : i % 3 == 1 ? hex(0xFF9E2C) : hex(0x9B1622)));
            shard.setLocalTranslation(px, py, pz);
            rootNode.attachChild(shard);
            // Each shard leaves in a random horizontal direction. A safe burst goes 5.5 to 9.5 up
            // and 1.2 to 3.2 out; an elimination 2.5 to 8 up and 3 to 9 out.
            float yaw = FastMath.nextRandomFloat() * FastMath.TWO_PI;
            // A safe burst rises higher and spreads less.
            float lift = safe ? 5.5f + FastMath.nextRandomFloat() * 4f
                              : 2.5f + FastMath.nextRandomFloat() * 5.5f;
            float out = safe ? 1.2f + FastMath.nextRandomFloat() * 2f
                             : 3f + FastMath.nextRandomFloat() * 6f;
            blastDebris.add(new Debris(shard, new Vector3f(
                    FastMath.cos(yaw) * out, lift, FastMath.sin(yaw) * out)));
        }
    }

    /** Shards arc up and fall, then shrink to nothing and are gone. */
    private void advanceDebris(float tpf) {
        Iterator<Debris> it = blastDebris.iterator();
        while (it.hasNext()) {
            Debris piece = it.next();
            piece.life += tpf;
            if (piece.life > RLGL_DEBRIS_LIFE) {
                piece.shard.removeFromParent();
                it.remove();
                continue;
            }
            // Gravity 17 pulls shards down. They rest at y 0.08 rather than passing through the
            // floor, and shrink linearly to 5 percent of their size.
            piece.velocity.y -= 17f * tpf;
            Vector3f at = piece.shard.getLocalTranslation();
            piece.shard.setLocalTranslation(
                    at.x + piece.velocity.x * tpf,
                    Math.max(0.08f, at.y + piece.velocity.y * tpf),
                    at.z + piece.velocity.z * tpf);
            piece.shard.setLocalScale(Math.max(0.05f, 1f - piece.life / RLGL_DEBRIS_LIFE));
        }
    }

    /** Fails if a shared colour constant had its alpha changed in place. */
    private static void assertSharedColoursIntact() {
        // Checks that the shared Black and White constants still have alpha 1; the HUD preview
        // calls it after closing chat, where tints are changed in place.
        if (ColorRGBA.Black.a == 1f && ColorRGBA.White.a == 1f) return;
        throw new IllegalStateException("A shared colour constant was tinted in place: Black.a="
                + ColorRGBA.Black.a + " White.a=" + ColorRGBA.White.a);
    }

    private static ColorRGBA themeColor(Color color) {
        // Converts AWT 0..255 channels to the engine's 0..1 range.
        return new ColorRGBA(color.getRed() / 255f, color.getGreen() / 255f,
                color.getBlue() / 255f, color.getAlpha() / 255f);
    }

    /** Draws the default profile picture, cached per pixel size. */
    private void addChatAvatar(float x, float y, float size) {
        // The default avatar image is cached per whole-pixel size.
        int pixels = Math.max(1, Math.round(size));
        String key = "default-avatar:" + pixels;
        Texture2D texture = chatSurfaces.get(key);
        if (texture == null) {
            texture = new Texture2D(new AWTLoader().load(AppTheme.defaultAvatarImage(pixels), true));
            texture.setMagFilter(Texture.MagFilter.Bilinear);
            texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
            chatSurfaces.put(key, texture);
        }
        Picture avatar = new Picture("DefaultProfileAvatar");
        avatar.setTexture(assetManager, texture, true);
        avatar.setWidth(size);
        avatar.setHeight(size);
        avatar.setLocalTranslation(chatX(x), chatY(y), 3f);
        chatDrawTarget.attachChild(avatar);
    }

    private void showHudProfile(String user) {
        chatTab = "PROFILE:" + user;
        renderChat();
    }

    private void addChatPanel(float x, float y, float w, float h, ColorRGBA color) {
        // Corner radius is 9, or half the smaller side for small panels.
        addRoundedSurface(x, y, w, h, Math.min(9f, Math.min(w, h) / 2f), color, false, 1f);
    }

    /** Draws text with known :name: tokens replaced by emoji images. */
    private void addInlineChatText(String value, float x, float y, float size, ColorRGBA color) {
        // Lower-case :name: tokens known to the catalogue become 32-px images, and unknown tokens
        // stay text. Plain text advances by its measured width at the same size.
        Matcher matcher = Pattern.compile(":[a-z_]+:").matcher(value);
        int end = 0;
        float cursor = x;
        Font font = new Font("Segoe UI", Font.PLAIN, Math.round(size));
        FontRenderContext context = new FontRenderContext(null, true, true);
        while (matcher.find()) {
            String plain = value.substring(end, matcher.start());
            if (!plain.isEmpty()) {
                addChatText(plain, cursor, y, size, color);
                cursor += (float) font.getStringBounds(plain, context).getWidth();
            }
            String token = matcher.group();
            boolean known = false;
            for (String[] emoji : ChatMediaCatalog.CHAT_EMOJIS) {
                if (token.equals(":" + emoji[0] + ":")) {
                    known = true;
                    break;
                }
            }
            if (known) {
                // The emoji is placed 24 below the text line so it lines up with the text around
                // it.
                addChatEmoji(token, cursor, y - 24f);
                cursor += 32f;
            } else {
                addChatText(token, cursor, y, size, color);
                cursor += (float) font.getStringBounds(token, context).getWidth();
            }
            end = matcher.end();
        }
        if (end < value.length()) {
            addChatText(value.substring(end), cursor, y, size, color);
        }
    }

  private void addChatText(String text, float x, float y, float sp, ColorRGBA color) {
    // Text that is just an emoji token, ignoring surrounding spaces, is drawn as the emoji image.
    if (addChatEmoji(text, x, y - sp + 4f)) return;
    // A bare GIF link is shown as the animated image, 70 below the line.
    if (text.matches("(?i)https?://.*\\.gif(?:\\?.*)?")) {
      addChatGif(text, x, y - 70f);
      return;
    }
    // Text is at least 11 px. Textures are cached by text, size and colour.
    int size = Math.max(11, Math.round(sp));
    String surfaceKey = "text:" + text + ":" + size + ":" + color;
    Texture2D texture = chatSurfaces.get(surfaceKey);
    if (texture == null) {
      Font font = new Font("Segoe UI", Font.PLAIN, size);
      // A 1 by 1 image serves only to read font metrics for sizing the real image.
      BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      Graphics2D pg = probe.createGraphics();
      pg.setFont(font);
      FontMetrics pm = pg.getFontMetrics();
      int w = Math.max(2, pm.stringWidth(text) + 6), h = pm.getHeight() + 4, asc = pm.getAscent();
      pg.dispose();
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setFont(font);
      g.setColor(new Color(color.r, color.g, color.b, color.a));
      g.drawString(text, 2, asc + 1);
      g.dispose();
      texture = new Texture2D(new AWTLoader().load(image, true));
      texture.setMagFilter(Texture.MagFilter.Bilinear);
      texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
      // The whole cache, rounded surfaces and avatars included, is emptied once it holds more than
      // 512 textures, so it cannot grow forever.
      if (chatSurfaces.size() > 512) chatSurfaces.clear();
      chatSurfaces.put(surfaceKey, texture);
    }
    Picture label = new Picture("ChatText");
    label.setTexture(assetManager, texture, true);
    label.setWidth(texture.getImage().getWidth());
    label.setHeight(texture.getImage().getHeight());
    // y is the top of the line: the label hangs below it, with a 2-px margin left and 4 px up.
    label.setLocalTranslation(chatX(x) - 2f, chatY(y) - texture.getImage().getHeight() + 4f, 3f);
    chatDrawTarget.attachChild(label);
  }

  private void collectGifUrls(Spatial spatial, Set<String> urls) {
    // Culled subtrees are skipped, so hidden GIFs do not animate.
    if (spatial.getCullHint() == Spatial.CullHint.Always) return;
    String gifUrl = spatial.getUserData("gifUrl"); if (gifUrl != null) urls.add(gifUrl);
    if (spatial instanceof Node node) for (Spatial child : node.getChildren()) collectGifUrls(child, urls);
  }

  private Set<String> visibleGifUrls() {
    Set<String> urls = new HashSet<>();
    // Nothing animates while the menu is open.
    if (menuOpen) return urls;
    for (Node root : List.of(chatWindowGui, chatBubbleGui)) {
      // The collapsed chat window is skipped; bubbles always count.
      if (root == chatWindowGui && chatProgress < 0.001f) continue;
      collectGifUrls(root, urls);
    }
    return urls;
  }

  /**
   * Only GIFs drawn this frame advance; others hold their frame.
   */
  private void updateChatGifs() { long now = System.nanoTime(); for (String url : visibleGifUrls()) { HudGif gif = chatMedia.get(url); if (gif != null) gif.update(now); } }

  private void addChatGif(String url, float x, float y) { addChatGif(url, x, y, 180f, 72f); }
  private void addChatGif(String url, float x, float y, float width, float height) {
    HudGif gif = chatMedia.get(url);
    if (gif != null) {
      Picture image = new Picture("ChatGif"); image.setTexture(assetManager, gif.texture, true); image.setUserData("gifUrl", url);
      // The GIF is scaled to fit inside the box, keeping its aspect ratio, and centred.
      float scale = Math.min(width / gif.texture.getImage().getWidth(), height / gif.texture.getImage().getHeight());
      float shown = gif.texture.getImage().getWidth() * scale, shownHeight = gif.texture.getImage().getHeight() * scale;
      image.setWidth(shown); image.setHeight(shownHeight); image.setLocalTranslation(chatX(x) + (width - shown) / 2f, chatY(y) + (height - shownHeight) / 2f, 4f);
      chatDrawTarget.attachChild(image);
      return;
    }
    // A failed URL shows "GIF unavailable" until its 30-second retry time passes.
    Long retryAt = chatMediaFailed.get(url);
    if (retryAt != null && retryAt > System.currentTimeMillis()) {
      addChatText("GIF unavailable", x + 8f, y + height / 2f + 7f, 13f, themeColor(AppTheme.MUTED));
      return;
    }
    addChatText("Loading GIF…", x + 8f, y + height / 2f + 7f, 13f, themeColor(AppTheme.MUTED));
    // The placeholder is drawn every time, but only the first request for a URL starts a download.
    if (!chatMediaLoading.add(url)) return;
    gifDecoder.execute(() -> {
      try {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("User-Agent", "UUO-Cord/1.0");
        byte[] bytes;
        // Reads one byte past 16 MiB, so anything larger is detected and rejected.
        try (InputStream input = connection.getInputStream()) { bytes = input.readNBytes((16 << 20) + 1); }
        if (bytes.length > (16 << 20)) throw new IOException("GIF is too large");
        GifAnimation animation = GifAnimation.read(new java.io.ByteArrayInputStream(bytes));
        HudGif built = new HudGif(animation);
        enqueue(() -> {
          // Results that arrive after shutdown are dropped.
          if (!running) return null;
          Set<String> visible = visibleGifUrls();
          // At 12 cached GIFs, entries not on screen are dropped oldest first; when all are on
          // screen the cache grows instead.
          while (chatMedia.size() >= 12) {
            String evict = null; for (String candidate : chatMedia.keySet()) if (!visible.contains(candidate)) { evict = candidate; break; }
            if (evict == null) break; chatMedia.remove(evict);
          }
          chatMedia.put(url, built);
          chatMediaLoading.remove(url);
          chatMediaFailed.remove(url);
          // A redraw replaces the placeholder with the animation.
          renderChat();
          return null;
        });
      } catch (Exception failure) {
        enqueue(() -> {
          chatMediaLoading.remove(url);
          // A failure is remembered for 30 s and the placeholder switches to the unavailable text.
          chatMediaFailed.put(url, System.currentTimeMillis() + 30_000);
          renderChat();
          return null;
        });
      }
    });
  }

  private boolean addChatEmoji(String text, float x, float y) {
    String emoji = "";
    // The token must match a catalogue entry exactly after trimming; the entry's second field
    // names the image file.
    for (String[] item : ChatMediaCatalog.CHAT_EMOJIS) if (text.trim().equals(":" + item[0] + ":")) { emoji = item[1]; break; }
    if (emoji.isEmpty()) return false;
    try {
      Picture image = new Picture("ChatEmoji");
      Texture2D texture = (Texture2D) assetManager.loadTexture(new TextureKey("emoji/" + emoji + ".png", true));
      image.setTexture(assetManager, texture, true);
      image.setWidth(32);
      image.setHeight(32);
      image.setPosition(chatX(x), chatY(y));
      image.setLocalTranslation(chatX(x), chatY(y), 4f);
      chatDrawTarget.attachChild(image);
      return true;
    } catch (Exception ignored) { return false; }
  }


  private void addChatButton(String id, String label, float x, float y, float w, float h, boolean active) {
    addChatPanel(x, y, w, h, active ? themeColor(AppTheme.INPUT) : themeColor(AppTheme.NAV));
    addChatText(label, x + 12f, y + h / 2f + 7f, 14f, themeColor(active ? AppTheme.CYAN : AppTheme.TEXT));
    // Every chat button is clickable; active only changes its colours.
    chatButtons.add(new MenuButton(id, x, y, w, h, true));
  }

  private void runRedLightCommand(String command) {
    String[] parts = command.trim().split("\\s+");
    // "/rlgl start" and "/rlgl stop", in any letter case, are accepted; anything else prints the
    // usage line.
    String action = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
    if (!action.equals("START") && !action.equals("STOP")) {
      addChatSystemLine("Usage: /rlgl start | /rlgl stop");
      return;
    }
    new Thread(() -> {
      String result;
      try { result = bridge.command("RLGL|UUO|" + area + "|" + action); }
      catch (Exception failure) { result = null; }
      // Known replies become friendly lines; anything else, including a failed call, reports the
      // raw reply when there was one.
      String message = "RLGL_STARTED".equals(result) ? "Red Light Green Light has begun. Reach the doll."
          : "RLGL_STOPPED".equals(result) ? "Red Light Green Light stopped."
          : "RLGL_DENIED".equals(result) ? "Only the world owner can run Red Light Green Light."
          : "Red Light Green Light could not be changed" + (result == null ? "" : " (" + result + ")") + ".";
      enqueue(() -> { addChatSystemLine(message); return null; });
    }, "UUO-RLGL").start();
  }

  private void addChatSystemLine(String text) {
    // The line is added only to the local list under the name "Red Light", so the next accepted
    // server history replaces it.
    List<ChatLine> grown = new ArrayList<>(areaChat);
    grown.add(new ChatLine("Red Light", new SimpleDateFormat("HH:mm").format(new Date()), text, System.currentTimeMillis()));
    areaChat = List.copyOf(grown);
    renderChat();
  }

  private void startSpeakerSync() {
    Thread poller = new Thread(() -> {
      while (running) {
        try {
          // Polls every 40 ms. Names are lower-cased to match avatar keys.
          String raw = bridge.command("AREA_SPEAKERS|UUO|" + area);
          Set<String> next = new HashSet<>();
          if (raw != null && raw.startsWith("AREA_SPEAKERS|")) {
            String speakers = new String(Base64.getDecoder().decode(raw.substring("AREA_SPEAKERS|".length())), StandardCharsets.UTF_8);
            for (String item : speakers.split("\n")) if (!item.isBlank()) next.add(item.toLowerCase(Locale.ROOT));
          }
          speakingPlayers = Set.copyOf(next);
          speakersReceivedAt = System.currentTimeMillis();
          Thread.sleep(40);
        } catch (InterruptedException stopped) {
          Thread.currentThread().interrupt();
          return;
        } catch (Exception ignored) {
          // On failure no one is shown speaking, and the poll waits 500 ms before retrying.
          speakingPlayers = Set.of();
          try { Thread.sleep(500); } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); return; }
        }
      }
    }, "UUO-Speaking-Players");
    poller.setDaemon(true);
    poller.start();
  }

  private Vector3f headAnchor(Node player, float yOffset) {
    // A direct child of rootNode uses its local translation as its position; other nodes use their
    // world translation.
    Vector3f position = player.getParent() == rootNode ? player.getLocalTranslation() : player.getWorldTranslation();
    return anchorScratch.set(position.x, position.y + yOffset, position.z);
  }

  private float overlayScale(float distance) {
    // Full size up to 14 units away, then 14 / distance: at 28 units it is 0.5, and beyond about
    // 41 it stays at 0.34.
    return FastMath.clamp(OVERLAY_FULL_DISTANCE / Math.max(0.001f, distance), OVERLAY_MIN_SCALE, 1f);
  }

  private float overlayFade(float distance) {
    // Opaque to 26 units, then linear to 0 at 46: at 36 units alpha is 0.5.
    if (distance <= OVERLAY_FADE_START) return 1f;
    return FastMath.clamp((OVERLAY_GONE_DISTANCE - distance) / (OVERLAY_GONE_DISTANCE - OVERLAY_FADE_START), 0f, 1f);
  }

  private void applyOverlayFade(Spatial spatial, float alpha) {
    if (spatial instanceof Geometry geometry) {
      // Each geometry's first colour is remembered, so repeated fades scale the original alpha
      // rather than compounding.
      ColorRGBA base = geometry.getUserData("overlayBaseColor");
      if (base == null) { base = geometry.getMaterial().getParam("Color") == null ? ColorRGBA.White.clone() : ((ColorRGBA) geometry.getMaterial().getParam("Color").getValue()).clone(); geometry.setUserData("overlayBaseColor", base); }
      Float last = geometry.getUserData("overlayFade");
      // Material updates are skipped for changes under 0.004.
      if (last == null || Math.abs(last - alpha) > 0.004f) {
        ColorRGBA color = base.clone(); color.a *= alpha;
        geometry.getMaterial().setColor("Color", color);
        geometry.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geometry.setUserData("overlayFade", alpha);
      }
    }
    if (spatial instanceof Node node) for (Spatial child : node.getChildren()) applyOverlayFade(child, alpha);
  }

  private void renderSpeakingPlayers() {
    // A poll older than 600 ms counts as nobody speaking, so icons clear when polling stalls.
    Set<String> active = System.currentTimeMillis() - speakersReceivedAt <= 600 ? speakingPlayers : Set.of();
    speakingIcons.entrySet().removeIf(entry -> {
      if (active.contains(entry.getKey())) return false;
      entry.getValue().removeFromParent();
      return true;
    });
    // The speaker layer is scaled by at least 1, so screen coordinates are divided by uiScale when
    // positioning.
    float uiScale = Math.max(1f, hudScale() * 0.85f);
    speakerGui.setLocalScale(uiScale);
    for (String key : active) {
      Node player = key.equals(accountKey) ? localPlayer : avatarNodes.get(key);
      if (player == null) continue;
      Node icon = speakingIcons.get(key);
      // Each speaker's icon is built once, as a small glass slab and speaker image, and reused
      // while they keep talking.
      if (icon == null) {
        icon = new Node("Speaking-" + key);
        Node previous = chatDrawTarget;
        chatDrawTarget = icon;
        addGlassSlab(0f, 0f, 44f, 44f);
        chatDrawTarget = previous;
        Picture emoji = new Picture("SpeakingEmoji");
        emoji.setTexture(assetManager, (Texture2D) assetManager.loadTexture(new TextureKey("emoji/1f50a.png", true)), true);
        emoji.setWidth(32);
        emoji.setHeight(32);
        emoji.setLocalTranslation(6f, 6f, 4f);
        icon.attachChild(emoji);
        speakerGui.attachChild(icon);
        speakingIcons.put(key, icon);
      }
      Vector3f anchor = headAnchor(player, 2.25f);
      Vector3f screen = cam.getScreenCoordinates(anchor, screenScratch);
      float distance = cam.getLocation().distance(anchor);
      float scale = overlayScale(distance);
      float alpha = overlayFade(distance);
      // Shown only if the anchor is in front of the camera, on screen and not faded out.
      boolean visible = alpha > 0.02f && screen.z >= 0f && screen.z <= 1f && screen.x >= 0f && screen.x <= settings.getWidth() && screen.y >= 0f && screen.y <= settings.getHeight();
      icon.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
      if (!visible) continue;
      icon.setLocalScale(scale);
      applyOverlayFade(icon, alpha);
      float iconSize = 44f * scale;
      // Centred above the head and clamped 8 units inside the screen edges.
      icon.setLocalTranslation(
          FastMath.clamp(screen.x / uiScale - iconSize / 2f, 8f, settings.getWidth() / uiScale - iconSize - 8f),
          FastMath.clamp(screen.y / uiScale - 36f * scale, 8f, settings.getHeight() / uiScale - iconSize - 8f), 0f);
    }
  }

  private void renderWorldChatBubbles() {
    float uiScale = Math.max(1f, hudScale() * 0.85f);
    chatBubbleGui.setLocalScale(uiScale);
    // Only lines from the last 6.5 s get bubbles, and for each user the newest such line wins.
    long cutoff = System.currentTimeMillis() - 6_500;
    Map<String, ChatLine> latest = bubbleLatest;
    latest.clear();
    for (ChatLine line : areaChat) {
      if (line.timestamp < cutoff) continue;
      String key = line.user.toLowerCase(Locale.ROOT);
      latest.put(key, line);
    }

    // Users with no recent line lose their bubble.
    chatBubbles.entrySet().removeIf(entry -> {
      if (latest.containsKey(entry.getKey())) return false;
      entry.getValue().removeFromParent();
      chatBubbleKeys.remove(entry.getKey());
      return true;
    });

    for (Map.Entry<String, ChatLine> ownerEntry : latest.entrySet()) {
      String owner = ownerEntry.getKey();
      Node player = owner.equals(accountKey) ? localPlayer : avatarNodes.get(owner);
      // Users without an avatar in the scene get no bubble.
      if (player == null) {
        Node stale = chatBubbles.remove(owner);
        if (stale != null) stale.removeFromParent();
        chatBubbleKeys.remove(owner);
        continue;
      }

      ChatLine line = ownerEntry.getValue();
      // The key includes a ready marker for a loaded GIF, so the bubble is rebuilt once the
      // animation can replace its placeholder.
      String lineKey = line.timestamp + "\0" + line.text + (chatMedia.get(line.text) != null ? "\0ready" : "");
      Node bubble = chatBubbles.get(owner);
      if (bubble == null || !lineKey.equals(chatBubbleKeys.get(owner))) {
        if (bubble != null) bubble.removeFromParent();
        bubble = buildChatBubble(line);
        chatBubbles.put(owner, bubble);
        chatBubbleKeys.put(owner, lineKey);
        chatBubbleGui.attachChild(bubble);
      }
      Vector3f anchor = headAnchor(player, 2.65f);
      Vector3f screen = cam.getScreenCoordinates(anchor, screenScratch);
      float distance = cam.getLocation().distance(anchor);
      float scale = overlayScale(distance);
      float alpha = overlayFade(distance);
      boolean visible = alpha > 0.02f && screen.z >= 0f && screen.z <= 1f && screen.x >= 0f && screen.x <= settings.getWidth() && screen.y >= 0f && screen.y <= settings.getHeight();
      bubble.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
      if (!visible) continue;
      bubble.setLocalScale(scale);
      applyOverlayFade(bubble, alpha);
      // The stored unscaled size, times the distance scale, keeps the bubble inside the screen.
      float width = (Float) bubble.getUserData("bw") * scale;
      float height = (Float) bubble.getUserData("bh") * scale;
      bubble.setLocalTranslation(
          FastMath.clamp(screen.x / uiScale - width / 2f, 12f, settings.getWidth() / uiScale - width - 12f),
          FastMath.clamp(screen.y / uiScale + 10f * scale, 12f, settings.getHeight() / uiScale - height - 12f), 0f);
    }
  }

  private Node buildChatBubble(ChatLine line) {
    return buildChatBubble(line, 0f);
  }

    private Node buildChatBubble(ChatLine line, float fixedWidth) {
        Node bubble = new Node("ChatBubble-" + line.user);
        // A message consisting only of a .gif link is shown as an animated image.
        boolean gif = line.text.matches("(?i)https?://.*\\.gif(?:\\?.*)?");
        ChatBubbleLayout.Layout layout = gif ? null
                : ChatBubbleLayout.layout(line.text, fixedWidth > 0 ? (int) fixedWidth - 28 : 256f, 4);
        String name = shorten(line.user, 24);
        // The bubble is at least 136 wide and wide enough for the name at 13 px.
        float contentWidth = gif ? 240 : Math.max(136, Math.max(layout.width(), ChatBubbleLayout.measure(name) * 13f / ChatBubbleLayout.FONT_SIZE));
        if (fixedWidth > 0) contentWidth = fixedWidth - 28;
        float contentHeight = gif ? 120 : layout.height();
        // 14 px of padding each side, and 56 extra height for the name row and padding.
        float bw = contentWidth + 28, bh = contentHeight + 56;
        // Draw into the bubble node instead of the chat GUI, then restore.
        Node old = chatDrawTarget;
        chatDrawTarget = bubble;
        addGlassSlab(0, 0, bw, bh);
        addChatText(name, 14, bh - 14, 13, themeColor(AppTheme.CYAN));
        if (gif) {
            addChatGif(line.text, 14, 14, contentWidth, contentHeight);
        } else {
            for (ChatBubbleLayout.Run run : layout.runs()) {
                float rx = 14 + run.x(), top = bh - 42 - run.row() * ChatBubbleLayout.LINE_HEIGHT;
                if (run.emoji()) { addChatEmoji(run.text(), rx, top - ChatBubbleLayout.EMOJI_SIZE); continue; }
                addChatText(run.text(), rx, top - 7, ChatBubbleLayout.FONT_SIZE, themeColor(AppTheme.TEXT));
            }
        }
        chatDrawTarget = old;
        // The size is stored on the node for placement and for stacking the minimised list.
        bubble.setUserData("bw", bw);
        bubble.setUserData("bh", bh);
        return bubble;
    }

    private void toggleMenu() {
        menuOpen = !menuOpen;
        // Opening or closing always starts on the main page; closing also cancels any pending
        // rebind.
        menuPage = "main";
        if (menuOpen) ClientMain.playSound("/sounds/menu-open.wav", false);
        else { menuPage = "main"; rebinding = ""; ClientMain.playSound("/sounds/menu-close.wav", false); }
        inputManager.setCursorVisible(true);
        held.clear();
        renderMenu();
    }

    private void renderMenu() {
        // The whole menu is rebuilt on each call, and the buttons list is refilled to match.
        menuGui.detachAllChildren();
        menuButtons.clear();
        animatedMenuEdges.clear();
        menuGui.setCullHint(menuOpen ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        if (!menuOpen) { return; }
        // Layout is authored for a 1600x1000 screen and scaled to fit.
        float menuScale = Math.min(settings.getHeight() / 1000f, settings.getWidth() / 1600f);
        menuGui.setLocalScale(menuScale);
        float sw = settings.getWidth() / menuScale, sh = settings.getHeight() / menuScale; addMenuBackdrop(sw, sh);
        float x = sw * .065f, y = sh * .075f, w = sw * .87f, h = sh * .85f, rail = Math.max(330f, sw * .16f), cx = x + rail, contentW = w - rail;
        addMenuSurface(x + 10, y - 14, w, h, 20, ColorRGBA.Black, true, -2);
        addMenuSurface(x, y, w, h, 20, themeColor(AppTheme.MAIN), false, -1);
        addPanel(x, y, rail, h, hex(0x030811)); addPanel(cx, y, 2, h, hex(0x0A121E));
        addText("UUO—CORD", x + 36, y + h - 62, 32, ColorRGBA.White);
        addText(area.toUpperCase(Locale.ROOT) + "  •  LIVE AREA", x + 36, y + h - 102, 18, new ColorRGBA(0.10f,0.88f,1f,1f));
        addPanel(x + 22, y + h - 194, rail - 44, 42, hex(0x0A121E));
        addText("SETTINGS MENU", x + 36, y + h - 163, 17, new ColorRGBA(.72f,.80f,.91f,1f));
        float navTop = y + h - 286, navFloor = y + 226, navH = 68, navStep = 80;
        List<String[]> nav = new ArrayList<>();
        nav.add(new String[]{"character","CHARACTER"});
        nav.add(new String[]{"camera","CAMERA OPTIONS"});
        nav.add(new String[]{"graphics","GRAPHICS"});
        nav.add(new String[]{"controls","CONTROLS"});
        nav.add(new String[]{"sounds","SOUNDS  •  COMING SOON"});
        if (gameAdmin) nav.add(new String[]{"admin","ADMIN"});
        // Squeeze the nav buttons when they would overlap the bottom buttons.
        if (nav.size() > 1 && navTop - navStep * (nav.size() - 1) < navFloor) {
            navStep = (navTop - navFloor) / (nav.size() - 1);
            navH = Math.min(navH, navStep - 12);
        }
        for (int i = 0; i < nav.size(); i++) {
            String navId = nav.get(i)[0];
            // The camera entry stays lit on its confirm page; the sounds entry never lights.
            boolean on = !navId.equals("sounds") && (navId.equals(menuPage) || (navId.equals("camera") && "camera-confirm".equals(menuPage)));
            addNavButton(navId, nav.get(i)[1], x + 22, navTop - navStep * i, rail - 44, navH, on);
        }
        addPremiumButton("resume","RETURN TO GAME","Close settings",x+22,y+126,rail-44,78,true);
        addPremiumButton("exit","EXIT AREA","Return to UUO-Cord",x+22,y+30,rail-44,78,true);

        float px = cx + 58, py = y + 42, pw = contentW - 116, ph = h - 84;
        String title = "main".equals(menuPage) ? "SETTINGS" : friendlyPage(menuPage).toUpperCase(Locale.ROOT);
        addText(title, px, py + ph - 54, 52, ColorRGBA.White);
        addText("main".equals(menuPage) ? "Adjust your experience — changes save automatically." : "Changes apply instantly and are saved automatically.", px, py + ph - 108, 23, new ColorRGBA(.66f,.76f,.91f,1f));
        addPanel(px, py + ph - 138, pw * .55f, 3, new ColorRGBA(.05f,.86f,1f,1f));
        addPanel(px + pw * .55f, py + ph - 138, pw * .45f, 3, new ColorRGBA(.93f,.08f,.82f,1f));
        if ("main".equals(menuPage)) {
            float cardY = py + ph - 390;
            addPanel(px, cardY, pw, 205, hex(0x0E1726)); addAnimatedBorder(px, cardY, pw, 205, 4);
            addText("CONNECTED TO", px + 38, cardY + 154, 19, new ColorRGBA(.14f,.87f,1f,1f));
            addText(area.toUpperCase(Locale.ROOT), px + 38, cardY + 105, 40, ColorRGBA.White);
            addText("PROXIMITY VOICE ACTIVE", px + 38, cardY + 55, 18, new ColorRGBA(.61f,.93f,.83f,1f));
            addText("ESC", px + pw - 165, cardY + 118, 24, new ColorRGBA(.96f,.30f,.83f,1f));
            addText("RESUME", px + pw - 200, cardY + 78, 18, new ColorRGBA(.66f,.76f,.91f,1f));
            addText("Choose Character, Graphics, or Controls from the left.", px, cardY - 70, 22, new ColorRGBA(.70f,.79f,.91f,1f));
        } else if ("character".equals(menuPage)) {
            // Six skins per page: page 0 shows 0..5 and page 2 shows 12..17.
            int start = appearancePage * 6;
            float gap = 20, cw = (pw - 2*gap) / 3, ch = (ph - 265 - gap) / 2, top = py + ph - 176;
            for (int i = 0; i < 6; i++) {
                float bx = px + (i % 3) * (cw + gap), by = top - ch - (i / 3) * (ch + gap);
                if (start + i < APPEARANCES.length) addCharacterCard(i, start + i, bx, by, cw, ch);
                else addPanel(bx, by, cw, ch, hex(0x0A121E));
            }
            rebuildCharacterPreviews(start, px, py, pw, ph);
            addButton("prev","‹  PREVIOUS",px,py,190,54,appearancePage>0);
            // Page count rounds up: (18 + 5) / 6 = 3.
            addText("PAGE " + (appearancePage+1) + " / " + ((APPEARANCES.length+5)/6), px+pw/2-64, py+38, 18, new ColorRGBA(.55f,.70f,.84f,1));
            addButton("next","NEXT  ›",px+pw-190,py,190,54,(appearancePage+1)*6 < APPEARANCES.length);
        } else if ("graphics".equals(menuPage)) {
            // Each click cycles the preset and saves it.
            addPremiumButton("quality","VISUAL QUALITY","Current preset: " + (quality == 0 ? "Low" : quality == 1 ? "High" : "Ultra"), px, py+ph-245, pw, 112, true);
            addPremiumButton("distance","WORLD DRAW DISTANCE","Current range: " + renderDistance + " metres", px, py+ph-382, pw, 112, true);
        } else if ("admin".equals(menuPage) && gameAdmin) {
            addPremiumButton("markers","PLAYER DEBUG MARKERS",
                    (markersVisible ? "Showing" : "Hidden")
                    + " - the capsule and facing cubes on every player",
                    px, py+ph-270, pw, 112, true);
            // The admin page is drawn only for the admin account.
            addText("These are building aids. Players never see them, whichever way this is set.",
                    px + 4, py+ph-310, 17, new ColorRGBA(.45f,.54f,.66f,1f));
        } else if ("camera".equals(menuPage)) {
            addText("PRESETS", px, py+ph-185, 18, new ColorRGBA(.62f,.74f,.86f,1f));
            addPremiumButton("camera:normal","NORMAL","Classic UUO camera",px,py+ph-310,(pw-24)/3,100,true);
            addPremiumButton("camera:third","THIRD PERSON","Closer over-the-shoulder view",px+(pw-24)/3+12,py+ph-310,(pw-24)/3,100,true);
            addPremiumButton("camera:top","TOP DOWN","High angled tactical view",px+2*((pw-24)/3+12),py+ph-310,(pw-24)/3,100,true);
            addText("CUSTOM CAMERA SLOTS", px, py+ph-385, 18, new ColorRGBA(.62f,.74f,.86f,1f));
            // Each slot's subtitle says whether it already holds a saved view.
            for (int i = 0; i < 3; i++) addPremiumButton("camera:save:"+(i+1),"CUSTOM "+(i+1),
                preferences.getBoolean("camera.custom."+(i+1)+".saved",false) ? "Click to overwrite current saved view" : "Save the current camera view", px, py+ph-505-i*120,pw,96,true);
        } else if ("camera-confirm".equals(menuPage)) {
            addPanel(px,py+ph-370,pw,190,hex(0x0A121E)); addAnimatedBorder(px,py+ph-370,pw,190,4);
            addText("SAVE CURRENT VIEW TO CUSTOM " + pendingCameraSlot + "?", px + 34, py+ph-235, 28, ColorRGBA.White);
            addText("This replaces the camera stored in that slot.", px + 34, py+ph-280, 19, new ColorRGBA(.62f,.74f,.86f,1f));
            addButton("camera:confirm:no","NO — CANCEL",px+34,py+ph-345,210,50,true);
            addButton("camera:confirm:yes","YES — SAVE",px+pw-244,py+ph-345,210,50,true);
        } else if ("controls".equals(menuPage)) {
            // While rebinding, the header names the action waiting for a key.
            addText(rebinding.isBlank() ? "Select a binding, then press its replacement key." : "PRESS A KEY FOR " + rebinding.toUpperCase(Locale.ROOT), px, py+ph-180, 18, rebinding.isBlank() ? new ColorRGBA(.62f,.74f,.86f,1f) : new ColorRGBA(.15f,.88f,1f,1));
            int i = 0;
            for (String action : List.of("Forward","Back","Left","Right","Jump","Crouch","Prone","Sprint","Interact","Menu")) {
                float rowY = py+ph-240-(i++)*57;
                addPanel(px,rowY,pw,47,hex(0x0A121E));
                addText(action.equals("Menu") ? "SETTINGS MENU" : action.toUpperCase(Locale.ROOT), px+24,rowY+31,16,ColorRGBA.White);
                addButton("bind:"+action,keyName(bindings.get(action)),px+pw-190,rowY+3,170,40,true);
            }
        }
    }

    /**
     * "Tex_Human_A_Casual_A" becomes "A Casual A".
     */
    private String friendlyStyle(String s) { return s.replace("Tex_Human_", "").replace('_', ' '); }

    private void createCharacterPreviewViewport() {}

    private void rebuildCharacterPreviews(int start, float x, float y, float w, float h) {
        // Uses the same card geometry as renderMenu, so previews sit inside their cards.
        float gap = 20, cw = (w-2*gap)/3, ch = (h-265-gap)/2, top = y+h-176;
        for (int i = 0; i < 6 && start+i < APPEARANCES.length; i++) {
            float bx = x + (i%3)*(cw+gap), by = top - ch - (i/3)*(ch+gap);
            addSkinPreview(APPEARANCES[start+i], bx+16, by+48, cw-32, ch-62);
        }
    }

    private void addSkinPreview(String style, float x, float y, float w, float h) {
        Picture picture = new Picture("Skin-" + style);
        Texture2D texture = (Texture2D) assetManager.loadTexture(new TextureKey("ui/skins/" + style + ".png", true));
        picture.setTexture(assetManager, texture, true);
        picture.setWidth(w); picture.setHeight(h); picture.setPosition(x, y);
        picture.setLocalTranslation(x,y,4);
        menuGui.attachChild(picture);
    }

    private void addCharacterCard(int slot, int index, float x, float y, float w, float h) {
        // The selected card gets a border and a SELECTED tag; clicking any card sets the skin.
        boolean selected = index == appearanceIndex;
        addPanel(x, y, w, h, hex(0x0E1726)); addPanel(x+3,y+3,w-6,39,hex(0x030811));
        if (selected) { addAnimatedBorder(x,y,w,h,4); addText("SELECTED", x+w-112,y+30,14,new ColorRGBA(.18f,.88f,1f,1f)); }
        addText(friendlyStyle(APPEARANCES[index]), x+18,y+30,18,ColorRGBA.White);
        menuButtons.add(new MenuButton("look:"+index,x,y,w,h,true));
    }

    /**
     * "camera" becomes "Camera" for the page title.
     */
    private String friendlyPage(String page) { return page.substring(0,1).toUpperCase(Locale.ROOT)+page.substring(1).toLowerCase(Locale.ROOT); }

    private void addMenuBackdrop(float w, float h) {
        Picture p = new Picture("PauseBackdrop");
        Texture2D t = (Texture2D) assetManager.loadTexture(new TextureKey("ui/menu/esc-background.png", true));
        p.setTexture(assetManager, t, true); p.setWidth(w); p.setHeight(h); p.setPosition(0,0);
        p.setLocalTranslation(0,0,-4); menuGui.attachChild(p);
    }

    private void addChangingRoom(float x, float y, float w, float h) {
        Picture p = new Picture("ChangingRoom");
        Texture2D t = (Texture2D) assetManager.loadTexture(new TextureKey("ui/menu/changing-room.png", true));
        p.setTexture(assetManager, t, true); p.setWidth(w); p.setHeight(h); p.setPosition(x,y);
        p.setLocalTranslation(x,y,1); menuGui.attachChild(p);
    }

    /**
     * Splits 0xRRGGBB into 0..1 channels with full alpha.
     */
    private static ColorRGBA hex(int rgb) { return new ColorRGBA(((rgb>>16)&255)/255f,((rgb>>8)&255)/255f,(rgb&255)/255f,1); }

    private Geometry addPanelGeometry(float x, float y, float w, float h, ColorRGBA color) {
        Geometry g = geometry("MenuPanel", new Quad(w, h), color); g.setLocalTranslation(x,y,0); menuGui.attachChild(g); return g;
    }

    private void addMenuSurface(float x, float y, float w, float h, float radius, ColorRGBA color, boolean shadow, float z) {
        // Reuse the rounded-surface drawing by temporarily redirecting it to the menu node.
        Node old = chatDrawTarget; chatDrawTarget = menuGui; addRoundedSurface(x, y, w, h, radius, color, shadow, z); chatDrawTarget = old;
    }

    private void addPanel(float x, float y, float w, float h, ColorRGBA color) {
        // Only panels over 50 by 40 get a drop shadow.
        if (w > 50 && h > 40) addMenuSurface(x + 3, y - 4, w, h, 12, ColorRGBA.Black, true, -0.5f);
        addMenuSurface(x,y,w,h,Math.min(12,Math.min(w,h)/2),color,false,0);
    }

    private void addAnimatedBorder(float x, float y, float w, float h, float t) {
        addMenuSurface(x + 12, y + 10, 3, h - 20, 1.5f, themeColor(AppTheme.CYAN), false, 2);
    }

    private static ColorRGBA glowColor(float position) {
        // Five palette stops. The position's fractional part picks a stop and blends toward the
        // next: 0.3 gives scaled 1.5, halfway between the second and third colours.
        ColorRGBA[] c = {hex(0x276FFF), hex(0xF441D6), hex(0xFF3D4B), hex(0x1DE2F4), hex(0xFF3D4B)};
        float scaled = (position - FastMath.floor(position)) * c.length;
        int i = (int)scaled % c.length;
        return c[i].clone().interpolateLocal(c[(i+1)%c.length], scaled-(int)scaled);
    }

    private void updateMenuGlow(float tpf) {
        if (!menuOpen) return;
        // The phase wraps at 1 and goes round about every 4.5 s.
        menuGlowPhase = (menuGlowPhase + tpf * .22f) % 1f;
        for (AnimatedEdge edge : animatedMenuEdges) edge.geometry.getMaterial().setColor("Color", glowColor(menuGlowPhase + edge.offset));
    }

    private void addText(String value, float x, float y, float size, ColorRGBA color) {
        // Rasterise the text with AWT at the requested size into a texture.
        int fontSize = Math.max(12, Math.round(size));
        Font font = new Font("Segoe UI", Font.PLAIN, fontSize);
        BufferedImage measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D mg = measure.createGraphics();
        mg.setFont(font);
        FontMetrics fm = mg.getFontMetrics();
        double advance = font.getStringBounds(value, new FontRenderContext(null, true, true)).getWidth();
        // Width from the exact string advance plus 12 of padding; height from the font's line
        // height plus 8.
        int tw = Math.max(2, (int) Math.ceil(advance) + 12);
        int th = Math.max(2, fm.getHeight() + 8);
        int ascent = fm.getAscent();
        mg.dispose();
        BufferedImage image = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setFont(font);
        int baseline = ascent + 3;
        g.setColor(new Color(color.r, color.g, color.b, color.a));
        g.drawString(value, 4, baseline);
        g.dispose();
        Texture2D texture = new Texture2D(new AWTLoader().load(image, true));
        texture.setMagFilter(Texture.MagFilter.Bilinear);
        texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        Picture p = new Picture("MenuText");
        p.setTexture(assetManager, texture, true);
        p.setWidth(tw);
        p.setHeight(th);
        // y is the top of the text line, with the image hanging below.
        p.setPosition(x, y - th + 7);
        p.setLocalTranslation(x, y - th + 7, 6);
        menuGui.attachChild(p);
    }

    private void addButton(String id, String label, float x, float y, float w, float h, boolean enabled) {
        addPanel(x, y, w, h, enabled ? hex(0x0e1726) : hex(0x0a121e));
        if (enabled) {
            addAnimatedBorder(x, y, w, h, 3);
        }
        addText(label, x + 20, y + h / 2 + 9, 20, enabled ? ColorRGBA.White : new ColorRGBA(0.35f, 0.4f, 0.47f, 1));
        // Disabled buttons are still drawn and recorded, but handleMenuClick skips them.
        menuButtons.add(new MenuButton(id, x, y, w, h, enabled));
    }

    private void addPremiumButton(String id, String title, String detail, float x, float y, float w, float h, boolean enabled) {
        addPanel(x, y, w, h, enabled ? hex(0x0e1726) : hex(0x0a121e));
        if (enabled) {
            addAnimatedBorder(x, y, w, h, 3);
        }
        addText(title, x + 28, y + h - 20, 21, enabled ? ColorRGBA.White : new ColorRGBA(0.38f, 0.44f, 0.52f, 1));
        addText(detail, x + 28, y + 29, 16, enabled ? new ColorRGBA(0.64f, 0.76f, 0.91f, 1) : new ColorRGBA(0.30f, 0.35f, 0.42f, 1));
        menuButtons.add(new MenuButton(id, x, y, w, h, enabled));
    }

    private void addNavButton(String id, String label, float x, float y, float w, float h, boolean selected) {
        addPanel(x, y, w, h, selected ? hex(0x0e1726) : hex(0x0a121e));
        if (selected) {
            addAnimatedBorder(x, y, w, h, 4);
        }
        addText(label, x + 28, y + h / 2 + 10, 20, selected ? ColorRGBA.White : new ColorRGBA(0.59f, 0.67f, 0.76f, 1));
        // Nav buttons are enabled except the sounds entry.
        menuButtons.add(new MenuButton(id, x, y, w, h, !id.equals("sounds")));
    }

    private void handleMenuClick() {
        // worldToLocal undoes the menu scale, so the cursor is compared with buttons in layout
        // units.
        Vector3f cursor = menuGui.worldToLocal(new Vector3f(inputManager.getCursorPosition().x, inputManager.getCursorPosition().y, 0), null);
        float mx = cursor.x;
        float my = cursor.y;
        for (MenuButton b : menuButtons) {
            if (b.enabled && mx >= b.x && mx <= b.x + b.w && my >= b.y && my <= b.y + b.h) {
                ClientMain.playSound("/sounds/click.wav", false);
                handleMenuAction(b.id);
                break;
            }
        }
    }

    private void handleMenuAction(String id) {
        // Any menu action counts as activity for the Bridge.
        bridge.activity();
        if (id.equals("back")) {
            menuPage = "main";
            rebinding = "";
        } else if (id.equals("resume")) {
            menuOpen = false;
            inputManager.setCursorVisible(true);
            ClientMain.playSound("/sounds/menu-close.wav", false);
            held.clear();
            renderMenu();
            return;
        } else if (id.equals("character") || id.equals("camera") || id.equals("graphics") || id.equals("controls")) {
            menuPage = id;
        } else if (id.equals("admin") && gameAdmin) {
            menuPage = id;
        } else if (id.equals("markers") && gameAdmin) {
            // Flip the admin marker setting and remember it.
            markersVisible = !markersVisible;
            preferences.putBoolean("admin.markers", markersVisible);
            applyMarkerVisibilityToAll();
        } else if (id.equals("exit") && exiting.compareAndSet(false, true)) {
            ClientMain.playSound("/sounds/hangup.wav", false);
            new Thread(() -> {
                try { Thread.sleep(550); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                if (updateCountdown) {
                    launchUpdaterAndExit();
                } else {
                    bridge.exitArea();
                }
            }, "UUO-Area-Exit").start();
            return;
        } else if (id.equals("camera:normal")) {
            cameraPitch = 0.20f;
            cameraDistance = 8.5f;
        } else if (id.equals("camera:third")) {
            cameraPitch = 0.30f;
            cameraDistance = 6.7f;
        } else if (id.equals("camera:top")) {
            cameraPitch = 1.08f;
            cameraDistance = 18.0f;
        } else if (id.startsWith("camera:save:")) {
            // The slot number follows "camera:save:", for example 2 from "camera:save:2".
            pendingCameraSlot = Integer.parseInt(id.substring(12));
            menuPage = "camera-confirm";
        } else if (id.equals("camera:confirm:no")) {
            menuPage = "camera";
        } else if (id.equals("camera:confirm:yes")) {
            // A saved view stores yaw, pitch and distance under camera.custom.<slot>., plus a flag
            // that marks the slot as used.
            String p = "camera.custom." + pendingCameraSlot + ".";
            preferences.putFloat(p + "yaw", cameraYaw);
            preferences.putFloat(p + "pitch", cameraPitch);
            preferences.putFloat(p + "distance", cameraDistance);
            preferences.putBoolean(p + "saved", true);
            menuPage = "camera";
        } else if (id.equals("prev")) {
            appearancePage--;
        } else if (id.equals("next")) {
            appearancePage++;
        } else if (id.startsWith("look:")) {
            // The new skin shows locally at once, and is reported to the server on its own thread.
            appearanceIndex = Integer.parseInt(id.substring(5));
            appearance = APPEARANCES[appearanceIndex];
            applyAppearance(localPlayer, appearance);
            new Thread(() -> {
                try { bridge.setAppearance(appearance); } catch (Exception ignored) {}
            }, "UUO-Appearance").start();
        } else if (id.equals("quality")) {
            quality = (quality + 1) % 3;
            preferences.putInt("graphics.quality", quality);
        } else if (id.equals("distance")) {
            // Cycles 20, 35, 50; the far plane follows at once.
            renderDistance = renderDistance == 20 ? 35 : (renderDistance == 35 ? 50 : 20);
            cam.setFrustumFar(renderDistance);
            preferences.putInt("graphics.distance", renderDistance);
        } else if (id.startsWith("bind:")) {
            // The next fresh key press, caught by the raw listener, becomes this action's binding.
            rebinding = id.substring(5);
        }
        renderMenu();
    }

    private static String keyName(int key) {
        return switch (key) {
            case KeyInput.KEY_SPACE -> "SPACE";
            case KeyInput.KEY_LCONTROL -> "LEFT CTRL";
            case KeyInput.KEY_RCONTROL -> "RIGHT CTRL";
            case KeyInput.KEY_LSHIFT -> "LEFT SHIFT";
            case KeyInput.KEY_RSHIFT -> "RIGHT SHIFT";
            case KeyInput.KEY_TAB -> "TAB";
            case KeyInput.KEY_RETURN -> "ENTER";
            case KeyInput.KEY_ESCAPE -> "ESC";
            case KeyInput.KEY_UP -> "UP ARROW";
            case KeyInput.KEY_DOWN -> "DOWN ARROW";
            case KeyInput.KEY_LEFT -> "LEFT ARROW";
            case KeyInput.KEY_RIGHT -> "RIGHT ARROW";
            // Other keys are looked up in codes; a match gives the letter at the same index of
            // names, and no match gives "KEY <code>".
            default -> {
                String names = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                int[] codes = {30,48,46,32,18,33,34,35,23,36,37,38,50,49,24,25,16,19,31,20,22,47,17,45,21,44};
                String found = null;
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i] == key) {
                        found = String.valueOf(names.charAt(i));
                        break;
                    }
                }
                yield found == null ? "KEY " + key : found;
            }
        };
    }

    @Override
    public void gainFocus() {
        // On focus, cached textures and stored meshes are dropped and the chat redrawn on the
        // render thread; NaN forces the warp and tint pass to run again.
        super.gainFocus();
        enqueue(() -> {
            chatSurfaces.clear();
            chatOriginalMeshes.clear();
            chatOverlayEased = Float.NaN;
            renderChat();
            return null;
        });
    }

    /**
     * Runs world logic first, so the overlays use this frame's positions.
     */
    @Override
    public void simpleUpdate(float tpf) {
        updateWorld(tpf);
        renderMinimisedMessages();
        renderSpeakingPlayers();
        renderWorldChatBubbles();
    }

    private void renderMinimisedMessages() {
        // Attached lazily, on the first frame.
        if (minimisedMessages.getParent() == null) {
            guiNode.attachChild(minimisedMessages);
        }
        minimisedMessages.setCullHint(!chatOpen && !menuOpen ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        long now = System.currentTimeMillis();
        // Only the last three lines from the past nine seconds are shown.
        List<ChatLine> recent = areaChat.stream().filter(line -> line.timestamp > now - 9000).toList();
        if (recent.size() > 3) {
            recent = recent.subList(recent.size() - 3, recent.size());
        }
        List<ChatLine> visible = recent;
        // Lines that dropped out of the set lose their nodes; ChatLine equality keeps nodes for
        // lines that are still shown.
        minimisedLines.entrySet().removeIf(e -> {
            if (visible.contains(e.getKey())) {
                return false;
            }
            e.getValue().removeFromParent();
            return true;
        });
        float scale = Math.max(0.8f, hudScale() * 0.72f);
        float y = 95 * hudScale();
        // Newest first from the bottom, so older lines stack upward.
        for (int i = recent.size() - 1; i >= 0; i--) {
            ChatLine line = recent.get(i);
            Node node = minimisedLines.get(line);
            if (node == null) {
                // Bubbles use a fixed width, 58 percent of the chat width, so the list lines up.
                node = buildChatBubble(line, Math.min(430, settings.getWidth() / hudScale() * 0.4f) * 0.58f * hudScale() / scale);
                minimisedLines.put(line, node);
                minimisedMessages.attachChild(node);
            }
            // Fade out over the last 2.5 seconds and while the chat opens.
            float alpha = Math.min(1, (9000 - (now - line.timestamp)) / 2500f) * (1 - chatProgress);
            node.depthFirstTraversal(s -> {
                if (s instanceof Geometry g) {
                    // The colour is replaced with white plus alpha, and glass surfaces are kept at
                    // 32 percent of it, so the colour comes from the textures.
                    g.getMaterial().setColor("Color",
                            new ColorRGBA(1, 1, 1, alpha * (g.getName().equals("ChatSurface") ? 0.32f : 1)));
                }
            });
            node.setLocalScale(scale);
            node.setLocalTranslation(26 * hudScale(), y, 8);
            y += ((Number) node.getUserData("bh")).floatValue() * scale + 8;
        }
    }

    private void updateRagdoll(float tpf) {
        // Releasing Jump re-arms it, so standing up needs a fresh press.
        if (!held.contains("Jump")) {
            jumpLatch = false;
        }
        // Support is sampled with no step, so the body rests on whatever floor is under it.
        ragdoll.update(tpf, (px, pz, py) -> supportHeightAt(px, pz, py, 0));
        Vector3f centre = ragdoll.centre();
        x = FastMath.clamp(centre.x, -45, 45);
        groundZ = FastMath.clamp(centre.z, -45, 45);
        height = centre.y - 0.5f;
        localPlayer.setLocalTranslation(x, centre.y, groundZ);
        // A second update with zero time runs after the player node has moved to the ragdoll's
        // centre.
        ragdoll.update(0, (px, pz, py) -> supportHeightAt(px, pz, py, 0));
        // The ragdoll is sent as its own motion, so other clients ragdoll this player too.
        movementSnapshot = new MovementSnapshot(x, groundZ, height, visualYaw * FastMath.RAD_TO_DEG, false, "RAGDOLL");
        float ragdollReach = cameraPull(x, centre.y + 1, groundZ, tpf);
        float horizontal = FastMath.cos(cameraPitch) * ragdollReach;
        cam.setLocation(cam.getLocation().interpolateLocal(cameraTarget.set(
                x + FastMath.sin(cameraYaw) * horizontal,
                centre.y + 1 + FastMath.sin(cameraPitch) * ragdollReach,
                groundZ + FastMath.cos(cameraYaw) * horizontal), Math.min(1, tpf * 7)));
        cam.lookAt(lookTarget.set(x, centre.y + 0.5f, groundZ), Vector3f.UNIT_Y);
        // A fresh jump press stands the player back up once the ragdoll allows it.
        if (ragdoll.canStand() && held.contains("Jump") && !jumpLatch && !menuOpen && !chatOpen) {
            ragdoll.restore();
            ragdoll = null;
            held.clear();
            jumpLatch = true;
            airborne = false;
            verticalSpeed = 0;
            jumpPhase = "";
            crouching = false;
            prone = false;
            height = supportHeightAt(x, groundZ, centre.y, PLAYER_STEP);
            localPlayer.setLocalTranslation(x, 0.5f + height, groundZ);
            setAnimation(localPlayer, "Idle", true);
        } else if (held.contains("Jump")) {
            jumpLatch = true;
        }
    }

    private void updateWorld(float tpf) {
        if (worldLighting != null) {
            // Lighting advances every frame, before any early return below.
            worldLighting.update(tpf);
        }
        // Optional repeatable capture run for HUD UI changes.
        if (previewMode && !previewCaptured && !fishingPreview) {
            previewSeconds += Math.min(tpf, 0.1f); // a long frame (the first one holds all of start-up) must not skip the script
            if (hudPreview && Boolean.getBoolean("uuo.preview.verify")
                    && !hudInputChecked && previewSeconds >= 1f) {
                hudInputChecked = true;
                verifyHudInput();
            }
            if (hudPreview && Boolean.getBoolean("uuo.preview.verify")
                    && hudInputChecked && !hudDeliveryChecked && previewSeconds >= 1.8f) {
                // After the verify script, three messages must be in the history (the text, the
                // emoji and the GIF) and the status must be clear.
                if (areaChat.size() != 3 || !chatSendStatus.isEmpty()) {
                    throw new IllegalStateException("Chat delivery failed: "
                            + areaChat.size() + " / " + chatSendStatus);
                }
                hudDeliveryChecked = true;
                System.out.println("HUD DELIVERY PASS: clicked Send, emoji and GIF all returned in history");
            }
            if (hudPreview && Boolean.getBoolean("uuo.preview.failure")
                    && !hudDeliveryChecked && previewSeconds >= 1.8f) {
                // The forced failure must show "Not sent:" and keep the draft.
                if (!chatInput.equals("Keep my failed message") || !chatSendStatus.startsWith("Not sent:")) {
                    throw new IllegalStateException("Send failure was swallowed");
                }
                hudDeliveryChecked = true;
                System.out.println("HUD FAILURE PASS: rejection visible and draft preserved");
            }
            if (hudPreview && Boolean.getBoolean("uuo.preview.speaking")) {
                // Icons must show by 2 s, and be gone by 3.3 s once the stub stops reporting
                // speakers.
                if (previewSeconds >= 2f && previewShots == 0) {
                    if (speakerGui.getQuantity() == 0) {
                        throw new IllegalStateException("Speaker indicator missing");
                    }
                    screenshotState.takeScreenshot();
                    previewShots = 1;
                } else if (previewSeconds >= 3.3f && previewShots == 1) {
                    if (speakerGui.getQuantity() != 0) {
                        throw new IllegalStateException("Stale speaking icon");
                    }
                    screenshotState.takeScreenshot();
                    System.out.println("SPEAKER HUD PASS: icons appear for active players and clear after speech stops");
                    previewCaptured = true;
                }
            } else if (hudPreview && Boolean.getBoolean("uuo.preview.notifications")) {
                if (previewSeconds >= 2f && previewShots == 0) {
                    // With the DM tab closed, the unread counts must stay at 2 mentions and 3 DMs;
                    // after opening, the DM count must clear while mentions stay.
                    if (!hudUnread.equals(new HudUnreadCounts(2, 3))) {
                        throw new IllegalStateException("Closed DM was marked read: " + hudUnread);
                    }
                    chatOpen = true;
                    renderChat();
                    previewShots = 1;
                } else if (previewSeconds >= 4f && previewShots == 1) {
                    if (!hudUnread.equals(new HudUnreadCounts(2, 0))) {
                        throw new IllegalStateException("Visible DM count did not clear: " + hudUnread);
                    }
                    System.out.println("UNREAD SYNC PASS: closed selected DM remains unread; opening clears DMs and preserves mentions");
                    previewCaptured = true;
                }
            } else if (hudPreview && Boolean.getBoolean("uuo.preview.animation")) {
                // Waits for a multi-frame GIF to change frames 5 and then 15 times, failing after
                // 20 s.
                HudGif animation = chatMedia.values().stream()
                        .filter(gif -> gif.frames.size() > 1)
                        .findFirst()
                        .orElse(null);
                if (animation != null && animation.updates >= 5 && previewShots == 0) {
                    screenshotState.takeScreenshot();
                    previewShots = 1;
                } else if (animation != null && animation.updates >= 15 && previewShots == 1) {
                    screenshotState.takeScreenshot();
                    previewCaptured = true;
                    System.out.println("GIF PLAYBACK PASS: " + animation.frames.size()
                            + " frames decoded, " + animation.updates + " displayed texture changes");
                }
                if (previewSeconds > 20f && !previewCaptured) {
                    throw new IllegalStateException("GIF playback did not advance");
                }
            } else if (heliPreview) {
                // Scripted input: climb, fly forward, then turn left.
                held.remove("Jump"); held.remove("Forward"); held.remove("Left");
                // Climb until 2.4 s, fly forward until 4.6 s, then turn left.
                if (previewSeconds < 2.4f) held.add("Jump");
                else if (previewSeconds < 4.6f) held.add("Forward");
                else held.add("Left");
                if (previewShots == 0 && previewSeconds >= 4.4f) { screenshotState.takeScreenshot(); previewShots = 1; }
                if (previewSeconds >= 7.2f) { screenshotState.takeScreenshot(); previewCaptured = true; }
            } else if (hudPreview) {
                // Captures the chat before closing, after closing and after toggling it again.
                if (previewShots == 0 && previewSeconds >= 2f) {
                    screenshotState.takeScreenshot(); previewShots = 1;
                } else if (previewShots == 1 && previewSeconds >= 2.2f) {
                    closeChat(); previewShots = 2;
                } else if (previewShots == 2 && previewSeconds >= 2.28f) {
                    assertSharedColoursIntact();
                    screenshotState.takeScreenshot(); previewShots = 3;
                } else if (previewShots == 3 && previewSeconds >= 2.9f) {
                    submitOrToggleChat(); previewShots = 4;
                } else if (previewShots == 4 && previewSeconds >= 3.8f) {
                    screenshotState.takeScreenshot(); previewCaptured = true;
                }
            } else if (previewSeconds >= 2f) {
                screenshotState.takeScreenshot();
                previewCaptured = true;
            }

            if (previewCaptured) {
                new Thread(() -> {
                    try { Thread.sleep(800); } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    requestStop();
                }, "Preview-Stop").start();
            }
        }

        // The connection notice stays up as long as the sync thread reports no reply.
        if (networkFrozen) {
            showConnectionNotice();
        } else {
            connectionText.setCullHint(Spatial.CullHint.Always);
        }
        // Red light, GIFs, blends and the menu glow advance whatever the player is doing.
        updateRedLight(tpf);
        updateChatGifs();
        advanceAnimationTransitions(tpf);
        updateMenuGlow(tpf);
        // Warps the window only once per redraw; the flag stops repeats.
        applyChatPerspective(chatWindowGui, 0f, chatPanelHeight / 2f, 1f);
        float target = chatOpen ? 1f : 0f;
        // Eases at a rate of 13 per second: about 0.195 of the remaining gap per frame at 60 fps.
        chatProgress += (target - chatProgress)
                * (1f - (float) Math.exp(-tpf * 13f));
        // Smoothstep of the progress, so the fade starts and ends gently.
        float eased = chatProgress * chatProgress * (3f - 2f * chatProgress);
        // The chat profile shrinks while collapsed.
        float profileScale = 0.58f + 0.42f * eased;
        chatGui.setLocalScale(profileScale);
        // Shifts by (1 - scale) times the card's corner, so the corner at (26, 22) stays put while
        // the card shrinks.
        chatGui.setLocalTranslation(26f * (1f - profileScale),
                22f * (1f - profileScale), 0f);
        // The warp and tint are redone only when the content or the open amount changed.
        boolean chatOverlayChanged = chatRevision != chatOverlayRevision
                || eased != chatOverlayEased;
        if (chatOverlayChanged) {
            chatOverlayRevision = chatRevision;
            chatOverlayEased = eased;
            applyChatPerspective(chatGui, 26f,
                    124f + Math.min(850f,
                            settings.getHeight() / hudScale() - 175f) / 2f, eased);
            // Each window geometry's colour is copied to user data once and set as its material
            // colour; afterwards only that object's alpha is changed.
            for (Spatial child : chatWindowGui.getChildren()) {
                if (child instanceof Geometry g) {
                    ColorRGBA tint = g.getUserData("chatTint");
                    if (tint == null) {
                        MatParam param = g.getMaterial().getParam("Color");
                        tint = param == null
                                ? new ColorRGBA(1f, 1f, 1f, 1f)
                                : ((ColorRGBA) param.getValue()).clone();
                        g.setUserData("chatTint", tint);
                        g.getMaterial().setColor("Color", tint);
                    }
                    tint.a = eased;
                }
            }
        }
        // The window grows from 96 percent and slides in from 18 left and 12 down as it opens.
        chatWindowGui.setLocalScale(0.96f + 0.04f * eased,
                0.96f + 0.04f * eased, 1f);
        chatWindowGui.setLocalTranslation(
                chatWindowOriginX - 18f * (1f - eased),
                chatWindowOriginY - 12f * (1f - eased), 0f);
        // Culled once fully faded, so it costs nothing while closed.
        chatWindowGui.setCullHint(eased < 0.001f
                ? Spatial.CullHint.Always : Spatial.CullHint.Never);
        runUpdateCountdown(tpf);

        // While ragdolling, normal movement is skipped, but others and idle vehicles still update.
        if (ragdoll != null) {
            updateRagdoll(tpf);
            updateRemotePlayers(tpf);
            updateIdleVehicles(tpf);
            return;
        }

        // Pressing jump again in mid-air switches the player to the ragdoll.
        if (airborne && !swimming && vehicleSeat.isBlank() && !jumpLatch
                && held.contains("Jump") && !menuOpen && !chatOpen
                && (fishing == null || !fishing.active())) {
            jumpLatch = true;
            // Dropping the transition lets the ragdoll start from the current composer pose.
            animationTransitions.remove(localPlayer);
            // The ragdoll starts with the current fall speed, plus 4 units/s forward if the player
            // was moving.
            ragdoll = new PlayerRagdoll(avatarModels.get(localPlayer), avatarComposers.get(localPlayer),
                    new Vector3f(movingNow ? -FastMath.sin(visualYaw) * 4f : 0f,
                            verticalSpeed,
                            movingNow ? -FastMath.cos(visualYaw) * 4f : 0f));
            return;
        }

        // Fishing sees the position, whether the player is seated or swimming, and whether input
        // is blocked, before movement is read.
        if (fishing != null) {
            fishing.update(tpf, x, groundZ, height, !vehicleSeat.isBlank(),
                    swimming || WaterRegions.swimming(x, groundZ, height),
                    menuOpen || chatOpen, localPlayer);
            fishing.equipment(localPlayer, fishing.equipped() && vehicleSeat.isBlank()
                    && !WaterRegions.swimming(x, groundZ, height), fishing.motion());
            // An active cast freezes movement and turns the body toward the cast.
            if (fishing.active()) {
                held.clear();
                targetYaw = fishing.castingYaw();
            }
            if (fishing.inventoryOpen()) {
                held.clear();
                setAnimation(localPlayer, "Idle");
                movementSnapshot = new MovementSnapshot(x, groundZ, height,
                        visualYaw * FastMath.RAD_TO_DEG, false, "IDLE");
            }
        }
        // With the menu or inventory open, the local player stands still but the world keeps
        // running.
        if (menuOpen || (fishing != null && fishing.inventoryOpen())) {
            updateRemotePlayers(tpf);
            updateIdleVehicles(tpf);
            return;
        }
        // Seated players skip on-foot movement; the vehicle sets the position, and the camera
        // follows the vehicle.
        if (!vehicleSeat.isBlank()) {
            updateRemotePlayers(tpf);
            updateOccupiedVehicle(tpf);
            updateIdleVehicles(tpf);
            Vehicle ride = occupied();
            movementSnapshot = new MovementSnapshot(x, groundZ, height,
                    ride.yaw * FastMath.RAD_TO_DEG, false,
                    "DRIVER".equals(vehicleSeat) ? "DRIVER" : "PASSENGER");
            // The camera eases behind the vehicle unless the player is dragging it.
            if (!cameraDragging) {
                // The camera eases behind the vehicle at a rate of 2.5 per second unless the
                // player is dragging it.
                cameraYaw = smoothAngle(cameraYaw, ride.yaw,
                        Math.min(1f, tpf * 2.5f));
            }
            float rideReach = cameraPull(ride.x, ride.y + ride.cameraLift(),
                    ride.z, tpf);
            float horizontal = FastMath.cos(cameraPitch) * rideReach;
            Vector3f cameraPosition = cameraTarget.set(
                    ride.x + FastMath.sin(cameraYaw) * horizontal,
                    ride.y + ride.cameraLift()
                            + FastMath.sin(cameraPitch) * rideReach,
                    ride.z + FastMath.cos(cameraYaw) * horizontal);
            cam.setLocation(cam.getLocation().interpolateLocal(
                    cameraPosition, Math.min(1f, tpf * 7f)));
            // Fixed side view for the first helicopter preview screenshot.
            if (heliPreview && previewShots == 0) {
                // The first helicopter shot uses a fixed side view.
                cam.setLocation(new Vector3f(ride.x + 16f, ride.y + 4.5f, ride.z - 2f));
            }
            cam.lookAt(lookTarget.set(ride.x,
                    ride.y + ride.cameraLift() * 0.6f, ride.z), Vector3f.UNIT_Y);
            return;
        }
        updateIdleVehicles(tpf);
        // When a posture leg finishes, either start the next leg or settle into the final pose.
        if (postureTransitionRemaining > 0f) {
            postureTransitionRemaining = Math.max(0f, postureTransitionRemaining - tpf);
            if (postureTransitionRemaining <= 0f) {
                prone = postureStepTarget == 2;
                crouching = postureStepTarget == 1;
                wasCrouching = crouching;
                crouchTransitionRemaining = 0f;
                crouchTransitionMotion = "";
                postureTransitionMotion = "";
                if (postureStepTarget != postureTarget) {
                    startPostureLeg(postureStepTarget, postureTarget);
                } else if (prone) setAnimation(localPlayer, "ProneIdle");
                else if (crouching) setAnimation(localPlayer, "Crouch");
                else setAnimation(localPlayer, "Idle");
            }
        }
        // Water takes priority: swimming clears crouch, prone and any transition in progress.
        swimming = WaterRegions.swimming(x, groundZ, height);
        if (swimming) { crouching = false; prone = false; postureTransitionRemaining = 0; crouchTransitionRemaining = 0; crouchTransitionMotion = ""; postureTransitionMotion = ""; }
        // Sprint works only when standing on land.
        sprinting = held.contains("Sprint") && !crouching && !prone && !swimming;
        // No forward or backward movement while a posture change plays.
        boolean crouchTransitionActive = crouchTransitionRemaining > 0f
                || postureTransitionRemaining > 0f;
        // No forward or back input while a crouch or posture clip plays.
        float forward = crouchTransitionActive ? 0f
                : (held.contains("Forward") ? 1f : 0f)
                - (held.contains("Back") ? 1f : 0f);
        float turn = (held.contains("Left") ? 1f : 0f)
                - (held.contains("Right") ? 1f : 0f);
        boolean moving = forward != 0f;
        movingNow = moving;
        movingBackwardNow = forward < 0f;
        String intent = forward > 0f ? "FORWARD" : forward < 0f ? "BACK" : "";
        // When the direction changes, the heading is re-aimed away from the camera, or toward it
        // for Back, so movement follows the view.
        if (moving && !intent.equals(movementIntent)) {
            targetYaw = cameraYaw
                    + (forward < 0f ? FastMath.PI : 0f);
            movementIntent = intent;
        }

        if (moving) {
            // Left and right steer the heading at 2.15 rad/s while moving; the camera follows
            // forward moves at a rate of 2.8 per second.
            targetYaw += turn * 2.15f * tpf;
            // Moving forward swings the camera behind the player.
            if (forward > 0f) {
                cameraYaw = smoothAngle(cameraYaw, targetYaw,
                        Math.min(1f, tpf * 2.8f));
            }
        } else {
            movementIntent = "";
            // Standing still, left/right turns the camera.
            cameraYaw += turn * 1.85f * tpf;
        }

        if (moving) {
            // Move along the displayed heading, slowed until the avatar faces the target yaw.
            float difference = Math.abs(FastMath.atan2(
                    FastMath.sin(targetYaw - visualYaw),
                    FastMath.cos(targetYaw - visualYaw)));
            // Speed falls off with misalignment: 0.4 rad off gives half speed, and 0.8 or more
            // gives none, so the body turns before it moves.
            float aligned = FastMath.clamp(1f - difference / 0.80f, 0f, 1f);
            // Base speeds: swim 1.8, prone 1.25, crouch 2.2, sprint 8.2, walk 4.1.
            float speed = (swimming ? 1.8f : prone ? 1.25f
                    : crouching ? 2.2f : sprinting ? 8.2f : 4.1f) * aligned;
            float dx = -FastMath.sin(visualYaw);
            float dz = -FastMath.cos(visualYaw);
            float wantX = FastMath.clamp(x + dx * speed * tpf, -45f, 45f);
            float wantZ = FastMath.clamp(groundZ + dz * speed * tpf, -45f, 45f);
            // A blocked move slides along the wall, trying x only and then z only.
            if (!walkBlocked(wantX, wantZ)) {
                x = wantX;
                groundZ = wantZ;
            } else if (!walkBlocked(wantX, groundZ)) {
                x = wantX;
            } else if (!walkBlocked(x, wantZ)) {
                groundZ = wantZ;
            }
        }
        // Keeps targetYaw in -pi..pi, so it cannot grow without bound.
        targetYaw = FastMath.atan2(FastMath.sin(targetYaw), FastMath.cos(targetYaw));
        visualYaw = smoothAngle(visualYaw, targetYaw,
                Math.min(1f, tpf * (moving ? 10f : 10f)));
        localPlayer.setLocalRotation(localPlayer.getLocalRotation()
                .fromAngleAxis(visualYaw, Vector3f.UNIT_Y));
        Node localCapsule = avatarCapsules.get(localPlayer);
        if (localCapsule != null) {
            // Prone and swimming avatars lie flat.
            localCapsule.setLocalRotation(prone || (swimming && moving)
                    ? capsuleScratch.fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_X)
                    : Quaternion.IDENTITY);
        }
        Spatial localModel = avatarModels.get(localPlayer);
        if (localModel != null) {
            // Swimming forward uses its own model rotation.
            localModel.setLocalRotation(swimming && moving
                    ? swimmingForwardRotation(modelScratch)
                    : modelScratch.fromAngleAxis(FastMath.PI, Vector3f.UNIT_Y));
        }
        // Leaving the water above the floor by more than SWIM_EXIT_FALL starts a fall.
        if (swimming && !WaterRegions.swimming(x, groundZ, height)) {
            swimming = false;
            float exitGround = supportHeightAt(x, groundZ, height, PLAYER_STEP);
            if (height > exitGround + SWIM_EXIT_FALL) {
                airborne = true;
                verticalSpeed = 0f;
                jumpPhase = "fall";
                setAnimation(localPlayer, "Fall", true);
            }
        }
        if (swimming) {
            airborne = false;
            verticalSpeed = 0f;
            jumpPhase = "";
            // swimHeight gets +1 for Jump, -1 for Crouch and 0 otherwise as the vertical input.
            height = WaterRegions.swimHeight(x, groundZ, height,
                    held.contains("Jump") ? 1f
                            : held.contains("Crouch") ? -1f : 0f, tpf);
        } else {
            if (!held.contains("Jump")) jumpLatch = false;
            // A jump needs a fresh press, standing stance, no transition, and feet on the support.
            // Launch speed 6 against gravity 15 peaks 1.2 up after 0.4 s.
            if (!crouchTransitionActive && !crouching && !prone && held.contains("Jump") && !jumpLatch
                    && height <= supportHeightAt(x,groundZ,height,PLAYER_STEP)+0.001f && !airborne) {
                jumpLatch = true;
                airborne = true;
                verticalSpeed = 6f;
                jumpPhase = "up";
                setAnimation(localPlayer, "JumpUp", true);
            }
            if (airborne) {
                height += verticalSpeed * tpf;
                verticalSpeed -= 15f * tpf;
                float overhead = rampHeightAt(x, groundZ);
                // Rising into the ramp's underside stops the head there: the feet are pinned 1.5
                // below the slab and vertical speed drops to 0.
                if (overhead != Float.NEGATIVE_INFINITY && verticalSpeed > 0f
                        && height + 1.5f > overhead - RAMP_THICKNESS && height + PLAYER_STEP < overhead) {
                    height = overhead - RAMP_THICKNESS - 1.5f;
                    verticalSpeed = 0f;
                }
                // The fall clip starts as the jump peaks.
                if (verticalSpeed <= 0f && !"fall".equals(jumpPhase)) {
                    jumpPhase = "fall";
                    setAnimation(localPlayer, "Fall", true);
                }
                float landing = supportHeightAt(x, groundZ, height, PLAYER_STEP);
                if (height <= landing) {
                    height = landing;
                    verticalSpeed = 0f;
                    airborne = false;
                    jumpPhase = "land";
                    setAnimation(localPlayer, "JumpLand", true);
                }
            } else {
                // On the ground, a rise within step is climbed at once, and a drop is followed at
                // up to 4 units/s, so stepping off the dock takes about 0.05 s.
                height = Math.max(supportHeightAt(x, groundZ, height, PLAYER_STEP), height - 4f * tpf);
            }
        }
        // The node sits 0.5 above the feet, matching the model's -0.5 offset.
        localPlayer.setLocalTranslation(x, 0.50f + height, groundZ);
        if (crouchTransitionRemaining > 0f) {
            crouchTransitionRemaining = Math.max(0f, crouchTransitionRemaining - tpf);
            if (crouchTransitionRemaining <= 0f) crouchTransitionMotion = "";
        }
        // Pose clips are chosen only on the ground with no posture clip running.
        if (!airborne && postureTransitionRemaining <= 0f) {
            if ("land".equals(jumpPhase)) {
                // Leave the landing phase once the JumpLand clip has nearly finished.
                AnimComposer c = avatarComposers.get(localPlayer);
                // The landing phase ends 0.03 s before the JumpLand clip's end, or once the composer
                // has finished the clip (it then drops its action), after 0.25 s when there is no
                // clip, or at once without a composer.
                if (c == null || c.getCurrentAction() == null || c.getTime() >= (c.getAnimClip("JumpLand") == null ? 0.25
                        : c.getAnimClip("JumpLand").getLength() - 0.03)) jumpPhase = "";
            }
            // Swimming, then prone, then crouching, then moving decide the clip, unless a jump
            // phase, crouch clip or cast is playing.
            if (jumpPhase.isBlank() && crouchTransitionRemaining <= 0f
                    && (fishing == null || !fishing.active())) setAnimation(localPlayer, swimming
                    ? (moving ? "Swimming" : "SwimIdle")
                    : prone ? (moving ? "ProneWalk" : "ProneIdle")
                    : crouching ? (moving ? "CrouchWalk" : "Crouch")
                    : moving ? (sprinting ? "Run" : "Walk") : "Idle");
        }
        // What others see, in priority order: a posture change, then a crouch clip, then swimming,
        // jumping, landing, then stance and movement.
        String netMotion = postureTransitionRemaining > 0f ? postureTransitionMotion
                : !crouchTransitionMotion.isBlank() ? crouchTransitionMotion
                : swimming ? (moving ? "SWIM" : "SWIM_IDLE")
                : airborne ? (verticalSpeed > 0f ? "JUMP_UP" : "FALL")
                : "land".equals(jumpPhase) ? "LAND"
                : prone ? (moving ? "PRONE_WALK" : "PRONE")
                : crouching ? (moving ? (movingBackwardNow
                ? "BACK_CROUCH_WALK" : "CROUCH_WALK") : "CROUCH")
                : moving ? (movingBackwardNow ? "BACK_WALK"
                : (sprinting ? "RUN" : "WALK")) : "IDLE";

        // An active cast overrides both the motion and the clip with the fishing state.
        if (fishing != null && fishing.active()) {
            netMotion = fishing.motion();
            setAnimation(localPlayer, netMotion.equals("FISH_CAST") ? "FishingCast"
                    : netMotion.equals("FISH_REEL") ? "FishingReel" : "FishingIdle");
        }

        // Published as one object, so the sync thread never sees a half-updated state.
        movementSnapshot = new MovementSnapshot(x, groundZ, height,
                (fishing != null && fishing.active() ? fishing.castingYaw() : visualYaw) * FastMath.RAD_TO_DEG,
                crouching, netMotion);
        updateRemotePlayers(tpf);

        // The camera pivot is 1.10 above the feet, and the camera eases toward its spot at a rate
        // of 7 per second.
        float reach = cameraPull(x, 1.10f + height, groundZ, tpf);
        float horizontal = FastMath.cos(cameraPitch) * reach;
        float behindX = FastMath.sin(cameraYaw) * horizontal;
        float behindZ = FastMath.cos(cameraYaw) * horizontal;
        float vertical = FastMath.sin(cameraPitch) * reach;
        Vector3f cameraPosition = cameraTarget.set(
                x + behindX, 1.10f + height + vertical, groundZ + behindZ);
        cam.setLocation(cam.getLocation().interpolateLocal(cameraPosition,
                Math.min(1f, tpf * 7f)));
        cam.lookAt(lookTarget.set(x, 1.10f + height, groundZ), Vector3f.UNIT_Y);
        // The swim preview uses a fixed side camera.
        if (swimPreview) {
            cam.setLocation(new Vector3f(x + 6f, 2.10f + height, groundZ));
            cam.lookAt(new Vector3f(x, 0.90f + height, groundZ), Vector3f.UNIT_Y);
        }
    }

    private void runUpdateCountdown(float tpf) {
        if (!updateCountdown) return;
        updateSeconds = Math.max(0, updateSeconds - tpf);
        // The countdown shows whole seconds rounded up, so 119.4 shows as 120; the banner texture
        // is rebuilt only when that number changes.
        int seconds = (int) Math.ceil(updateSeconds);
        if (seconds != updateBannerSecond) {
            updateBannerSecond = seconds;
            var texture = new Texture2D(new AWTLoader().load(UpdateBanner.render(seconds), true));
            texture.setMagFilter(Texture.MagFilter.Bilinear);
            texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
            updateBanner.setTexture(assetManager, texture, true);
        }
        // The banner is 52 percent of the screen width, at least 640 and at most the screen minus
        // 24, with a height of width times 146/800.
        float width = Math.min(cam.getWidth() - 24f, Math.max(640f, cam.getWidth() * 0.52f));
        float height = width * 146f / 800f;
        updateBanner.setWidth(width);
        updateBanner.setHeight(height);
        updateBanner.setLocalTranslation((cam.getWidth() - width) / 2f, cam.getHeight() - height - 12f, 100);
        updateBanner.setCullHint(Spatial.CullHint.Never);
        // At zero the updater handoff starts once; the exiting flag blocks repeats.
        if (updateSeconds <= 0 && exiting.compareAndSet(false, true)) launchUpdaterAndExit();
    }

    private void showConnectionNotice() {
        // Counts down 30 s from the start of the outage: 12.3 s in shows 18.
        int seconds = (int) Math.ceil(Math.max(0L, 30000L - ClientMain.outageMillis()) / 1000f);
        connectionText.setText("CONNECTION LOST — RECONNECTING" + (seconds > 0 ? "  (" + seconds + "s)" : ""));
        connectionText.setLocalTranslation((settings.getWidth() - connectionText.getLineWidth()) / 2f,
                settings.getHeight() - 72, 0);
        connectionText.setCullHint(Spatial.CullHint.Never);
    }

    private static float smoothAngle(float current, float target, float amount) {
        // The shortest signed arc: from 3.0 to -3.0 is about +0.28, not -6.0, so angles never spin
        // the long way round.
        float difference = FastMath.atan2(FastMath.sin(target - current), FastMath.cos(target - current));
        return current + difference * amount;
    }

    private static float wrapAngle(float angle) {
        // Wraps any angle into -pi..pi.
        return FastMath.atan2(FastMath.sin(angle), FastMath.cos(angle));
    }

    private static Quaternion swimmingForwardRotation(Quaternion store) {
        return store.fromAngleAxis(FastMath.PI, Vector3f.UNIT_Y);
    }

    /** Age in seconds of a server-stamped sample, measured against the slowly rising lowest trip time seen. */
    static float sampleAge(Vehicle v, long stamp, long arrivalNanos) {
        // Without a stamp, a sample is assumed just one lead time old.
        if (stamp <= 0) return REMOTE_VEHICLE_LEAD;
        // The trip time mixes network delay and clock offset. The smallest trip seen serves as the
        // baseline, rising by 0.0005 ms per sample so it can follow drift.
        long trip = arrivalNanos / 1_000_000 - stamp;
        if (!v.tripInit || trip < v.tripFloor) {
            v.tripInit = true;
            v.tripFloor = trip;
        } else v.tripFloor += TRIP_FLOOR_RELAX;
        // First trip 40 ms: age 0.033. A later trip of 90 ms: about 0.05 + 0.033 = 0.083 s,
        // clamped at 0.3.
        return FastMath.clamp((trip - v.tripFloor) / 1000f + REMOTE_VEHICLE_LEAD, 0f, REMOTE_VEHICLE_AGE_MAX);
    }

    /** Parses a stamp; anything that is not a number gives 0. */
    private static long parseStamp(String value) {
        try {
            // Stray whitespace is allowed; anything unparseable gives 0, which sampleAge treats as
            // unstamped.
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Advance a remote vehicle one frame of snapshot interpolation: dead
     * reckoning on the peer's own velocities plus exponential error decay
     * toward the latest server sample.
     */
    static void advanceRemoteVehicle(Vehicle v, boolean fresh,
            float tx, float ty, float tz, float tyaw,
            float tpf, float age) {
        // The error is measured against where the sample would be now, given the sender's velocity
        // and the sample's age.
        if (fresh) {
            float ex = tx + v.netVX * age - v.x;
            float ey = ty + v.netVY * age - v.y;
            float ez = tz + v.netVZ * age - v.z;
            float eyaw = wrapAngle(tyaw + v.netYawRate * age - v.yaw);
            // More than 9 units off jumps straight to the sample and clears the error.
            if (ex * ex + ey * ey + ez * ez > 9f * 9f) {
                // Too far off to blend: snap to the sample.
                v.x = tx;
                v.y = ty;
                v.z = tz;
                v.yaw = tyaw;
                v.errX = v.errY = v.errZ = v.errYaw = 0;
            } else {
                v.errX = ex;
                v.errY = ey;
                v.errZ = ez;
                v.errYaw = eyaw;
            }
        }
        // Motion between samples follows the sender's velocities, with each step capped at 0.1 s
        // so a stall cannot fling the vehicle.
        float dt = Math.min(tpf, REMOTE_VEHICLE_STEP_MAX);
        v.x += v.netVX * dt;
        v.y += v.netVY * dt;
        v.z += v.netVZ * dt;
        v.yaw = wrapAngle(v.yaw + v.netYawRate * dt);
        // The error drains at a rate of 7 per second: about 11 percent per frame at 60 fps.
        float a = 1f - (float) Math.exp(-REMOTE_VEHICLE_CORRECT * tpf);
        v.x += v.errX * a;
        v.errX -= v.errX * a;
        v.y += v.errY * a;
        v.errY -= v.errY * a;
        v.z += v.errZ * a;
        v.errZ -= v.errZ * a;
        v.yaw = wrapAngle(v.yaw + v.errYaw * a);
        v.errYaw -= v.errYaw * a;
    }

    private void updateRemotePlayers(float tpf) {
        var visible = presentKeys;
        visible.clear();
        // correction and placement both ease at a rate of 10 per second.
        float correction = 1f - (float) Math.exp(-10f * tpf);
        float placement = 1f - (float) Math.exp(-10f * tpf);
        long receivedNanos = System.nanoTime();
        for (var entry : serverPlayers.values()) {
            // Only remote drivers move their vehicles.
            if (entry.user.equalsIgnoreCase(account) || !"DRIVER".equals(entry.vehicleSeat)) continue;
            var v = vehicle(entry.vehicleType);
            // A vehicle we are driving ignores remote data.
            if ("DRIVER".equals(vehicleSeat) && v == occupied()) continue;
            float tp = entry.carPitch * FastMath.DEG_TO_RAD;
            float tr = entry.carRoll * FastMath.DEG_TO_RAD;
            float ty = entry.carY;
            float tyaw = entry.carYaw * FastMath.DEG_TO_RAD;
            // A changed pose is a new server sample.
            boolean fresh = !v.netInit || entry.carX != v.netX || ty != v.netY
                    || entry.carZ != v.netZ || tyaw != v.netYaw || tp != v.netPitch || tr != v.netRoll;
            // On first sight the pose is adopted outright, with no error to blend.
            if (!v.netInit) {
                // First sight: adopt the pose outright so it cannot slide in.
                v.netInit = true;
                v.x = entry.carX;
                v.y = ty;
                v.z = entry.carZ;
                v.yaw = tyaw;
                v.pitch = tp;
                v.roll = tr;
                v.errX = v.errY = v.errZ = v.errYaw = 0;
            }
            if (fresh) {
                v.netNanos = stateNanos;
                v.netX = entry.carX;
                v.netY = ty;
                v.netZ = entry.carZ;
                v.netYaw = tyaw;
                v.netPitch = tp;
                v.netRoll = tr;
            }
            v.netVX = entry.velX;
            v.netVY = entry.velY;
            v.netVZ = entry.velZ;
            v.netYawRate = entry.yawRate * FastMath.DEG_TO_RAD;
            // Only fresh samples get a measured age; repeats use the lead time.
            float age = fresh ? sampleAge(v, entry.stamp, stateNanos) : REMOTE_VEHICLE_LEAD;
            advanceRemoteVehicle(v, fresh, entry.carX, ty, entry.carZ, tyaw, tpf, age);
            v.pitch = smoothAngle(v.pitch, v.netPitch, correction);
            v.roll = smoothAngle(v.roll, v.netRoll, correction);
            // A remote helicopter's rotor spins at flight speed.
            if ("HELI".equals(v.type)) v.rotorSpin += 34f * tpf;
            v.apply();
        }
        for (var entry : serverPlayers.entrySet()) {
            var player = entry.getValue();
            if (player.user.equalsIgnoreCase(account)) continue;
            String key = entry.getKey();
            visible.add(key);
            var avatar = avatarNodes.get(key);
            var occupiedVehicle = player.vehicleSeat.isBlank() ? null : vehicle(player.vehicleType);
            // Smoothing state is created at the first position seen for that player.
            var state = remoteSmoothing.computeIfAbsent(key,
                    ignored -> new RemoteSmoothing(player.x, player.z, player.height, receivedNanos));
            // A new position gives a velocity estimate over the elapsed time, clamped to 0.02..0.2
            // s. 0.5 units in 0.1 s is 5 units/s, blended 55 percent into the estimate.
            if (player.x != state.x || player.z != state.z || player.height != state.height) {
                float seconds = FastMath.clamp((receivedNanos - state.packetNanos) / 1_000_000_000f,
                        0.02f, 0.2f);
                float velocityX = (player.x - state.x) / seconds;
                float velocityZ = (player.z - state.z) / seconds;
                float velocityHeight = (player.height - state.height) / seconds;
                state.vx = FastMath.interpolateLinear(0.55f, state.vx, velocityX);
                state.vz = FastMath.interpolateLinear(0.55f, state.vz, velocityZ);
                state.vh = FastMath.interpolateLinear(0.55f, state.vh, velocityHeight);
                state.x = player.x;
                state.z = player.z;
                state.height = player.height;
                state.packetNanos = receivedNanos;
            }
            // Velocities are kept only while walking, swimming, jumping or falling.
            boolean horizontalPlayback = player.motion.equals("WALK") || player.motion.equals("BACK_WALK")
                    || player.motion.equals("RUN") || player.motion.equals("CROUCH_WALK")
                    || player.motion.equals("BACK_CROUCH_WALK") || player.motion.equals("PRONE_WALK") || player.motion.equals("SWIM");
            // Velocity is dropped unless walking, swimming, jumping or falling, so idle avatars do
            // not drift.
            if (!horizontalPlayback && !player.motion.equals("JUMP_UP")
                    && !player.motion.equals("FALL")) { state.vx = 0f; state.vz = 0f; state.vh = 0f; }
            // The avatar is drawn ahead of the last position by up to 0.1 s of estimated velocity.
            float lead = FastMath.clamp((receivedNanos - state.packetNanos) / 1_000_000_000f + 0.033f, 0f, 0.1f);
            var position = remoteTarget.set(player.x + state.vx * lead, 0.5f + player.height + state.vh * lead,
                    player.z + state.vz * lead);
            // New players get an avatar placed at the position at once.
            if (avatar == null) {
                avatar = createAvatar(player.user, false, player.appearance);
                avatar.setLocalTranslation(position);
                avatar.setUserData("serverX", player.x);
                avatar.setUserData("serverZ", player.z);
                avatar.setUserData("facingYaw", player.yaw * FastMath.DEG_TO_RAD);
                avatarNodes.put(key, avatar);
                rootNode.attachChild(avatar);
            } else if (occupiedVehicle == null) {
                // Players on foot glide toward the position at a rate of 10 per second.
                avatar.getLocalTranslation().interpolateLocal(position, placement);
            }
            // Seated players snap to their seat, and their estimates reset so leaving does not
            // throw them forward.
            if (occupiedVehicle != null && occupiedVehicle.node != null) {
                avatar.setLocalTranslation(occupiedVehicle.seatWorld(
                        "DRIVER".equals(player.vehicleSeat), seatScratch));
                state.vx = 0f;
                state.vz = 0f;
                state.vh = 0f;
                state.x = player.x;
                state.z = player.z;
                state.height = player.height;
            }
            String currentAppearance = avatar.getUserData("appearance");
            // Textures change only when the skin differs from the one on the node.
            if (!player.appearance.equals(currentAppearance)) { applyAppearance(avatar, player.appearance); avatar.setUserData("appearance", player.appearance); }
            // Leaving RAGDOLL restores any remote ragdoll before the new clip plays.
            if (!player.motion.equals("RAGDOLL")) {
                PlayerRagdoll existing = remoteRagdolls.remove(avatar);
                if (existing != null) existing.restore();
                setRemoteAnimation(avatar, player.motion);
            }
            if (fishing != null) fishing.equipment(avatar, player.rod && player.vehicleSeat.isBlank() && !player.motion.startsWith("SWIM")
                    && !player.motion.equals("RAGDOLL"), player.motion);
            // Prone and swimming players get a flat capsule.
            boolean flatAnimation = player.motion.startsWith("PRONE") || player.motion.equals("SWIM");
            var capsule = avatarCapsules.get(avatar);
            if (capsule != null) capsule.setLocalRotation(flatAnimation
                    ? capsuleScratch.fromAngleAxis(FastMath.HALF_PI, Vector3f.UNIT_X) : Quaternion.IDENTITY);
            var model = avatarModels.get(avatar);
            if (model != null) model.setLocalRotation(player.motion.equals("SWIM")
                    ? swimmingForwardRotation(modelScratch)
                    : modelScratch.fromAngleAxis(FastMath.PI, Vector3f.UNIT_Y));
            // While moving, face the direction of travel; otherwise the reported yaw.
            float yaw = player.yaw * FastMath.DEG_TO_RAD;
            // While moving, the avatar faces its travel direction; atan2(-dx, -dz) matches the
            // forward (-sin, -cos) convention.
            if (horizontalPlayback && state.facingInit) {
                float dx = player.x - state.lastX;
                float dz = player.z - state.lastZ;
                if (dx * dx + dz * dz > 1e-6f) yaw = FastMath.atan2(-dx, -dz);
                else yaw = state.facingYaw;
            }
            state.lastX = player.x;
            state.lastZ = player.z;
            state.facingYaw = yaw;
            // Facing eases at the placement rate, starting from the last shown facing.
            yaw = smoothAngle(state.facingInit ? state.visualYaw : yaw, yaw, placement);
            state.visualYaw = yaw;
            state.facingInit = true;
            avatar.setLocalRotation(occupiedVehicle == null ? bodyScratch.fromAngleAxis(yaw, Vector3f.UNIT_Y)
                    : bodyScratch.fromAngles(occupiedVehicle.pitch, occupiedVehicle.yaw, occupiedVehicle.roll));
            if (fishing != null) fishing.remoteCast(avatar, player.rod && player.motion.startsWith("FISH_")
                    && occupiedVehicle == null, player.motion, player.x, player.z,
                    player.yaw * FastMath.DEG_TO_RAD, tpf);
            // A remote ragdoll is created once, then pulled horizontally toward the server's
            // centre at a rate of 10 per second.
            if (player.motion.equals("RAGDOLL")) {
                var ragdoll = remoteRagdolls.get(avatar);
                if (ragdoll == null) {
                    animationTransitions.remove(avatar);
                    ragdoll = new PlayerRagdoll(avatarModels.get(avatar), avatarComposers.get(avatar),
                            new Vector3f(0, -1, 0));
                    remoteRagdolls.put(avatar, ragdoll);
                }
                // Softly track the server's centre.
                var centre = ragdoll.centre();
                ragdoll.shift(new Vector3f(player.x - centre.x, 0, player.z - centre.z).multLocal(Math.min(1f, tpf * 10f)));
                ragdoll.update(tpf, (x, z, current) -> supportHeightAt(x, z, current, 0f));
            }
        }
        // Players missing from this snapshot lose their avatar, ragdoll, smoothing and fishing
        // state.
        List<String> removedAvatars = new ArrayList<>();
        for (String key : avatarNodes.keySet()) if (!visible.contains(key)) removedAvatars.add(key);
        for (String key : removedAvatars) {
            Node avatar = avatarNodes.remove(key);
            PlayerRagdoll ragdoll = remoteRagdolls.remove(avatar);
            if (ragdoll != null) ragdoll.restore();
            remoteSmoothing.remove(key);
            if (avatar != null) {
                avatar.removeFromParent();
                if (fishing != null) fishing.remove(avatar);
                avatarComposers.remove(avatar);
                avatarAnimations.remove(avatar);
            }
        }
    }

    private void startChatSync() {
        // One loop about every 750 ms fetches area chat, friends, the open DM, unread counts,
        // typing and call state, handing changes to the render thread.
        Thread chatThread = new Thread(() -> {
            String lastInputSeen = "";
            while (running) {
                try {
                    // Guarded newest-wins refresh: the UI only accepts a payload whose
                    // server revision is not older than the one shown.
                    String areaPayload = bridge.command("AREA_MESSAGES|UUO|" + area);
                    // Unchanged payloads are skipped without parsing.
                    if (areaPayload != null && areaPayload.startsWith("AREA_MESSAGES_FULL|") && !areaPayload.equals(areaChatSnapshot)) {
                        List<ChatLine> parsed = parseChat(areaPayload);
                        enqueue(() -> {
                            // The revision check runs on the render thread against the shown
                            // snapshot, so a sent-message refresh and this poll cannot roll each
                            // other back.
                            if (historyRevision(areaPayload) >= historyRevision(areaChatSnapshot)) {
                                areaChatSnapshot = areaPayload;
                                areaChat = parsed;
                                renderChat();
                            }
                            return null;
                        });
                    }
                    String friendsPayload = bridge.command("FRIENDS");
                    // Rows are "Base64 name\trelation"; only friend relations are listed.
                    if (friendsPayload != null && friendsPayload.startsWith("FRIENDS|") && !friendsPayload.equals(friendsSnapshot)) {
                        friendsSnapshot = friendsPayload;
                        List<String> names = new ArrayList<>();
                        String encoded = friendsPayload.substring(8);
                        if (!encoded.isBlank()) {
                            String blob = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
                            for (String line : blob.split("\\n")) {
                                String[] parts = line.split("\\t", 3);
                                if (parts.length >= 2 && parts[1].equals("friend")) names.add(new String(
                                        Base64.getDecoder().decode(parts[0]), StandardCharsets.UTF_8));
                            }
                        }
                        chatFriends = List.copyOf(names);
                        enqueue(() -> { renderChat(); return null; });
                    }
                    // The open DM conversation is polled too, and applied only if still open when
                    // the render thread runs.
                    if (chatTab.startsWith("DM:")) {
                        String peer = chatTab.substring(3);
                        String payload = bridge.command("DM_MESSAGES|" + peer);
                        if (payload != null && payload.startsWith("DM_MESSAGES|")) {
                            if (!payload.equals(dmChatSnapshot)) {
                                List<ChatLine> parsed = parseChat(payload);
                                enqueue(() -> {
                                    if (chatTab.equals("DM:" + peer)) {
                                        dmChatSnapshot = payload;
                                        dmChat = parsed;
                                        renderChat();
                                    }
                                    return null;
                                });
                            }
                            // Mark the conversation read while it is open on screen.
                            if (chatOpen && !menuOpen && chatTab.equals("DM:" + peer)) bridge.command("MARK_DM_READ|" + peer);
                        }
                    }

                    // Unread counters for the HUD.
                    String unread = bridge.command("UNREAD_STATE|UUO");
                    if (unread != null && unread.startsWith("UNREAD_STATE|")) {
                        HudUnreadCounts counts = HudUnreadCounts.parse(unread);
                        enqueue(() -> {
                            if (!counts.equals(hudUnread)) {
                                hudUnread = counts;
                                renderChat();
                            }
                            return null;
                        });
                    }

                    // A changed draft in the area tab reports typing; the flag is sent again as
                    // false after 2 s without change or when the draft is empty.
                    String input = chatInput;
                    if (!input.equals(lastInputSeen)) {
                        lastInputSeen = input;
                        lastTypedAt = System.currentTimeMillis();
                        if (chatTab.equals("AREA") && !input.isBlank()) { bridge.command("AREA_TYPING|UUO|" + area + "|true"); typingSent = true; }
                    }
                    if (typingSent && (chatInput.isBlank() || System.currentTimeMillis() - lastTypedAt > 2000)) {
                        bridge.command("AREA_TYPING|UUO|" + area + "|false"); typingSent = false;
                    }
                    String typingPayload = bridge.command("AREA_TYPERS|UUO|" + area);
                    if (typingPayload != null && typingPayload.startsWith("AREA_TYPERS|")) {
                        // Typers come as Base64 lines and are joined with commas for the "is
                        // typing" line.
                        String list = new String(Base64.getDecoder().decode(typingPayload.substring(12)), StandardCharsets.UTF_8).trim();
                        String text = list.isBlank() ? "" : list.replace("\n", ", ") + " is typing…";
                        if (!text.equals(typingText)) { typingText = text; enqueue(() -> { renderChat(); return null; }); }
                    }
                    String call = bridge.command("CALL_STATUS");
                    // The call state is replaced only when it changes.
                    if (call != null && !call.equals(callState)) { callState = call; enqueue(() -> { renderChat(); return null; }); }
                    Thread.sleep(750);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception ignored) {
                    // After a failure, the next round waits 1.25 s.
                    try { Thread.sleep(1250); } catch (InterruptedException lost) { Thread.currentThread().interrupt(); return; }
                }
            }
        }, "UUO-Area-Chat");
        chatThread.setDaemon(true);
        chatThread.start();
    }

    private static long historyRevision(String payload) {
        // "AREA_MESSAGES_FULL|5|..." gives 5. The empty starting snapshot and unparseable values
        // give -1, so any real history beats the initial state.
        try { return Long.parseLong(payload.split("\\|", 3)[1]); } catch (Exception ignored) { return -1; }
    }
    /**
     * Seconds from detecting a new version to the forced updater handoff.
     */
    static final float UPDATE_COUNTDOWN_SECONDS = 120f;

    // The payload is Base64; in each tab-separated row the user and the text are Base64 too.
    private List<ChatLine> parseChat(String response) {
        // A row that fails to parse stops the loop; rows parsed before it are still returned.
        List<ChatLine> lines = new ArrayList<>();
        try {
            String[] parts = response.split("\\|", 3);
            if (parts.length < 3 || parts[2].isBlank()) return lines;
            String payload = new String(Base64.getDecoder().decode(parts[2]), StandardCharsets.UTF_8);
            for (String row : payload.split("\\n")) {
                // Rows are id, Base64 user, epoch millis and Base64 text; the id is not used.
                String[] p = row.split("\\t", 4);
                if (p.length >= 4) {
                    long timestamp = Long.parseLong(p[2]);
                    String user = new String(Base64.getDecoder().decode(p[1]), StandardCharsets.UTF_8);
                    String text = new String(Base64.getDecoder().decode(p[3]), StandardCharsets.UTF_8);
                    String time = new SimpleDateFormat("HH:mm").format(new Date(timestamp));
                    lines.add(new ChatLine(user, time, text, timestamp));
                }
            }
        } catch (Exception ignored) { }
        return List.copyOf(lines);
    }

    /**
     * One vehicle's pose, physics and network smoothing. The drive methods or remote smoothing
     * write its fields, and apply copies the pose onto its node.
     */
    static final class Vehicle {
        final String type; // CAR | HELI | BOAT
        Node node, rotor, tailRotor;
        /**
         * The pose is volatile because the sync thread reads it to send the vehicle's state.
         */
        volatile float x, y, z, yaw, pitch, roll;
        float speed, strafeSpeed, verticalSpeed, rollVelocity, rotorSpin, steerAngle, bobPhase;
        float velX, velY, velZ, yawRate;
        /**
         * net* holds the latest remote sample and velocities, and err* the remaining smoothing
         * error.
         */
        float netX, netY, netZ, netYaw, netPitch, netRoll, netVX, netVY, netVZ, netYawRate;
        long netNanos, sampleSeq;
        /**
         * When the vehicle was released by a remote driver; 0 means not waiting.
         */
        long releasedNanos;
        boolean netInit;
        float errX, errY, errZ, errYaw;
        /**
         * Lowest trip time seen in ms, the baseline for sample ages.
         */
        float tripFloor;
        boolean tripInit;

        /**
         * Called after a vehicle has sat idle for 1 s, so the next remote driver starts clean.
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
        /**
         * Only the boat floats. The car rides 0.06 above its floor. Boarding range is stored
         * squared (3.5, 4.5 or 4 units), and exit reach and camera lift vary by type.
         */
        boolean floats() { return "BOAT".equals(type); }
        float groundY() { return "CAR".equals(type) ? 0.06f : 0f; }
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
        /**
         * Nothing happens before a node is attached. The tail rotor turns 1.7 times as fast as the
         * main rotor.
         */
        void apply() {
            if (node == null) return;
            node.setLocalTranslation(x, y, z);
            node.setLocalRotation(bodyRotation.fromAngles(pitch, yaw, roll));
            if (rotor != null)
                rotor.setLocalRotation(spin.fromAngleAxis(rotorSpin, Vector3f.UNIT_Y));
            if (tailRotor != null)
                tailRotor.setLocalRotation(spin.fromAngleAxis(rotorSpin * 1.7f, Vector3f.UNIT_X));
        }
        /**
         * Needs the node. The driver sits on the -x side (for the car, x -0.58) and the passenger
         * is mirrored.
         */
        Vector3f seatWorld(boolean left, Vector3f store) {
            seat.set(left ? seatX() : -seatX(), seatY(), seatZ());
            return node.localToWorld(seat, store);
        }
        private float seatX() { return "CAR".equals(type) ? -.58f : -.46f; }
        private float seatY() { return "CAR".equals(type) ? 1.02f : "BOAT".equals(type) ? 0.92f : 0.86f; }
        private float seatZ() { return "CAR".equals(type) ? .25f : "BOAT".equals(type) ? -.30f : -1.42f; }
    }

    private void startSync() {
        Thread sync = new Thread(() -> {
            // Sends about every 16 ms.
            final long hopNanos = 16_000_000L;
            long next = System.nanoTime();
            while (running) {
                try {
                    // Read once, so all the sent fields come from the same frame.
                    MovementSnapshot snapshot = movementSnapshot;
                    // While riding, send the ridden vehicle's state; on foot, the parked car's.
                    Vehicle ride = occupied();
                    // On foot, the parked car's pose is sent.
                    Vehicle sent = ride != null ? ride : car;
                    String response = bridge.updateArea(area, snapshot.x, snapshot.z, snapshot.height,
                            snapshot.yaw, snapshot.crouching, snapshot.motion,
                            vehicleSeat, vehicleType,
                            sent.x, sent.y, sent.z,
                            sent.yaw * FastMath.RAD_TO_DEG, sent.pitch * FastMath.RAD_TO_DEG, sent.roll * FastMath.RAD_TO_DEG,
                            sent.velX, sent.velY, sent.velZ, sent.yawRate * FastMath.RAD_TO_DEG,
                            System.nanoTime() / 1_000_000);
                    if (response != null && response.startsWith("AREA_STATE|")) applyState(response);
                    networkFrozen = response == null;
                    // A reply restarts the schedule from now; after a stall, the next send waits a
                    // full interval instead of firing at once.
                    if (response != null) next = System.nanoTime();
                    next += hopNanos;
                    long wait = next - System.nanoTime();
                    if (wait > 0) {
                        // Sleeps the remaining time to the next tick; a late tick re-bases the
                        // schedule rather than bunching sends.
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } else next = System.nanoTime();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt(); return;
                } catch (Exception ignored) {
                    // An exception marks the network frozen and retries after 250 ms.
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
        // Polls until an update is found; after that it stops.
        while (running && !updateCountdown) {
            try {
                URLConnection connection = new URL("http", "update-host.example",
                        ClientMain.updatePort(), "/manifest").openConnection();
                connection.setConnectTimeout(2500); connection.setReadTimeout(2500);
                Properties manifest = new Properties();
                try (InputStream input = connection.getInputStream()) { manifest.load(input); }
                // Any client.version different from this build's starts the countdown, including a
                // missing one.
                if (!CLIENT_VERSION.equals(manifest.getProperty("client.version"))) {
                    enqueue(() -> {
                        updateCountdown = true; updateSeconds = UPDATE_COUNTDOWN_SECONDS;
                        updateBannerSecond = -1;
                        ClientMain.playSound("/sounds/update-notification.wav", false);
                        return null;
                    });
                }
                if (!updateCountdown) Thread.sleep(UPDATE_WATCH_INTERVAL);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt(); return;
            } catch (Exception ignored) {
                try { Thread.sleep(UPDATE_WATCH_INTERVAL); } catch (InterruptedException stopped) {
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
            // The app directory is uuo.app.dir if set, otherwise the folder holding this class's
            // code.
            Path app = configured.isBlank()
                    ? Paths.get(AreaGame.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                            .toAbsolutePath().getParent()
                    : Path.of(configured).toAbsolutePath();
            // The launcher exe sits one directory above the app directory.
            Path launcherExe = app.resolve("..").resolve("UUO-Cord.exe").normalize();
            // The launcher executable must exist one directory above the app.
            if (!Files.isRegularFile(launcherExe))
                throw new FileNotFoundException("Launcher not found: " + launcherExe);
            Process process = new ProcessBuilder(launcherExe.toString(), "--post-update-visible")
                    .directory(launcherExe.getParent().toFile()).start();
            // Exits only if the launcher is still running 700 ms after starting.
            Thread.sleep(700);
            if (!process.isAlive()) throw new IOException("Launcher exited during update handoff.");
            System.exit(0);
        } catch (Exception failure) {
            // On failure the exit flag is cleared, so the exit button or countdown can try again.
            exiting.set(false);
        }
    }

    private void applyState(String response) {
        try {
            String body = response.substring("AREA_STATE|".length());
            // The body is "<light>|<rows>", or rows alone with the phase taken as OFF; a light
            // starting with GREEN or RED sets the phase.
            int header = body.indexOf('|');
            String light = header < 0 ? "OFF" : body.substring(0, header);
            String payload = header < 0 ? body : body.substring(header + 1);
            rlglPhase = light.startsWith("GREEN") ? "GREEN"
                    : light.startsWith("RED") ? "RED" : "OFF";
            Map<String, Avatar> next = new HashMap<>();
            // Rows are split by ';' and columns by tab. Missing trailing columns get defaults,
            // including the car's parking pose and IDLE, and an unknown vehicle type becomes CAR.
            if (!payload.isBlank()) for (String line : payload.split(";")) {
                String[] p = line.split("\\t");
                String user = p[0];
                // Keys are lower-cased, so two names differing only in case end as one entry, the
                // later row winning.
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
            // With no row for us, the status is cleared only while the game is off; during a game
            // it keeps its last value.
            if (mine != null) rlglStatus = mine.rlgl;
            else if (rlglPhase.equals("OFF")) rlglStatus = "NONE";
            // The finished map is published in one volatile write, so the render thread sees the
            // whole snapshot or none.
            serverPlayers = next;
            stateNanos = System.nanoTime();
            stateSeq++;
        } catch (Exception ignored) { /* ignore one malformed snapshot */ }
    }

}
