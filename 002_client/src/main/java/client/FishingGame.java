/*
 * Runs a fishing minigame at a fixed pond in the jME scene. It also holds the shared visuals: rods
 * on player hands, floats and lines for remote players, swimming fish, rippling water, and a
 * Swing-drawn HUD or inventory panel. A single daemon thread sends each player action or poll to
 * the bridge as a "FISHING|UUO|area|operation" command. Replies are parsed back on the render
 * thread into phase, counts and reel timing. `update`, called each frame, drives polling, redraws,
 * the reel bar, the float and the fish from that state. The render thread owns all fields, and
 * `close` stops new requests.
 */
package client;

import com.jme3.anim.AnimClip;
import com.jme3.anim.AnimComposer;
import com.jme3.anim.AnimTrack;
import com.jme3.anim.Joint;
import com.jme3.anim.SkinningControl;
import com.jme3.anim.TransformTrack;
import com.jme3.app.SimpleApplication;
import com.jme3.font.BitmapText;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.control.AbstractControl;
import com.jme3.scene.control.BillboardControl;
import com.jme3.scene.control.Control;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Cylinder;
import com.jme3.scene.shape.Line;
import com.jme3.scene.shape.Quad;
import com.jme3.scene.shape.Sphere;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.ui.Picture;
import com.jme3.util.TangentBinormalGenerator;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

final class FishingGame implements AutoCloseable {
    /**
     * One stored fish as sent in a FISH_ITEMS row: id, species, grams and catch time in epoch
     * milliseconds. A catch time of 0 is shown as "Earlier catch".
     */
    private record CatchItem(String id, String species, int grams, long caughtAt) {}
    private final SimpleApplication app; private final AreaGame.Bridge bridge; private final String area;
    /**
     * A single daemon worker means at most one bridge call runs at a time, and the thread does not
     * keep the JVM alive on exit.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "UUO-Fishing"); t.setDaemon(true); return t; });
    private final Picture panel = new Picture("Fishing interface");
    private final Geometry reelTarget = new Geometry("Reel target", new Quad(1, 1));
    private final Geometry reelMarker = new Geometry("Reel marker", new Quad(1, 1));
    /**
     * Reel tuning that each FISH_STATE reply overwrites. The initial values only apply before the
     * first reply arrives.
     */
    private int requiredPoints = 3, markerSweepMillis = 1000;
    private long reelDuration = 15_000; private double reelClock, targetWidth = .12, targetBase = .5, targetPhase; private boolean movingTarget;
    private final Texture2D texture = new Texture2D();
    private final Map<String, BufferedImage> icons = new HashMap<>();
    /**
     * Keyed by player node. `rods` holds the hand anchor that gets shown or hidden; `rodModels`
     * holds the loaded rod whose tip the fishing lines start from.
     */
    private final Map<Node, Node> rods = new HashMap<>();
    private final Map<Node, Spatial> rodModels = new HashMap<>();
    private final Map<String, AnimClip> clips = new HashMap<>();
    private final ArrayList<Spatial> pondFish = new ArrayList<>();
    private final Node floatNode = new Node("Fishing float");
    private Geometry line; private Node linePlayer;
    /**
     * The pond disk has 65 vertices: index 0 is the centre and 1..64 are the rim. Hence 64*3+3
     * position floats and 64*2+2 UV floats.
     */
    private Mesh waterMesh; private final float[] waterPositions = new float[64 * 3 + 3], waterNormals = new float[64 * 3 + 3], waterUV = new float[64 * 2 + 2];
    /**
     * `speciesView` is empty while the main inventory page is shown. Otherwise it names the
     * species whose paged catch list is open.
     */
    private String speciesView = ""; private int itemPage, itemTotal; private boolean itemsLoading; private List<CatchItem> items = List.of();
    /**
     * `busy` is true while a bridge call is in flight. `pending` holds the last non-STATE
     * operation asked for meanwhile, or is empty.
     */
    private boolean open, busy, near, equipped, closed; private String pending = "";
    private String phase = "READY", message = "", error = "";
    /**
     * `elapsed` is the server's phase clock in milliseconds, corrected for latency.
     * `receivedNanos` marks when it arrived, so later code can add local time since then.
     */
    private int trout, perch, bestTrout, bestPerch, hits, misses, grams; private long biteWindow = 6_500, receivedNanos; private double elapsed, target = .5;
    /**
     * `redraw` is a seconds accumulator: setting it to 1 forces a repaint on the next frame,
     * because both redraw thresholds in `update` are below 1.
     */
    private float poll, redraw, age, castAge; private float playerX, playerZ, castDX, castDZ = 1, panelX, panelY;
    /**
     * Turns the cast direction into a yaw. `remoteCast` inverts this through -sin and -cos, so a
     * remote float flies the same way as the local one.
     */
    float castingYaw() { return FastMath.atan2(-castDX, -castDZ); }
    /**
     * `scale`, `panelX` and `panelY` come from the last `draw` and are reused by `update` and
     * `click` to map canvas pixels to the screen.
     */
    private float scale = 1; private int canvasWidth = 540, canvasHeight = 190;

    private static final Color BG = new Color(14, 23, 38), CARD = new Color(22, 35, 53), TEXT = new Color(240, 247, 255),
        MUTED = new Color(151, 170, 194), CYAN = new Color(25, 207, 239), GREEN = new Color(58, 211, 151);

    /**
     * Fails fast with IllegalStateException if any icon or the animation library cannot be found.
     * It then builds the pond and sends UNEQUIP, so the first reply sets the rod state and
     * counters.
     */
    FishingGame(SimpleApplication app, AreaGame.Bridge bridge, String area) {
        this.app = app; this.bridge = bridge; this.area = area;
        // Each icon stream is closed by try-with-resources. A missing resource makes
        // `ImageIO.read` fail, and that failure is rethrown with the icon id.
        for (String id : new String[]{"rod", "trout", "perch"}) try (java.io.InputStream input = FishingGame.class.getResourceAsStream("/models/fishing/" + id + ".png")) {
            icons.put(id, ImageIO.read(input));
        } catch (Exception e) { throw new IllegalStateException("Missing fishing art: " + id, e); }
        Spatial library = app.getAssetManager().loadModel("models/fishing/animations.glb");
        AnimComposer composer = find(library, AnimComposer.class);
        if (composer == null) throw new IllegalStateException("Missing original fishing animations");
        // Keeps the source clips by name. `install` later copies their tracks onto each player's
        // own armature.
        for (String name : new String[]{"FishingCast", "FishingIdle", "FishingReel"}) clips.put(name, composer.getAnimClip(name));
        // The panel starts hidden and sits at z 70 in the GUI node. The reel bars use z 72 and 73,
        // so they draw in front of it.
        panel.setCullHint(Spatial.CullHint.Always); panel.setTexture(app.getAssetManager(), texture, true);
        panel.setLocalTranslation(0, 0, 70); app.getGuiNode().attachChild(panel);
        // Both reel bars are unit quads. `update` gives them pixel size through local scale, and
        // they stay hidden until the REEL phase.
        for (Geometry bar : new Geometry[]{reelTarget, reelMarker}) {
            Material material = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            material.setColor("Color", bar == reelTarget ? new ColorRGBA(58 / 255f, 211 / 255f, 151 / 255f, 1) : new ColorRGBA(240 / 255f, 247 / 255f, 1, 1));
            bar.setMaterial(material); bar.setCullHint(Spatial.CullHint.Always); app.getGuiNode().attachChild(bar);
        }
        createPond(); request("UNEQUIP");
    }

    /**
     * Depth-first search that checks the spatial itself before its children. It returns the first
     * match found, or null if the subtree has none.
     */
    static <T extends Control> T find(Spatial s, Class<T> type) {
        T c = s.getControl(type); if (c != null) return c;
        if (s instanceof Node n) for (Spatial child : n.getChildren()) { c = find(child, type); if (c != null) return c; }
        return null;
    }

    /**
     * Copies the three fishing clips onto this model's skeleton by joint name. Tracks whose joints
     * the armature lacks are dropped. It then hangs a hidden rod anchor under the "hand.R"
     * attachment node. Nothing is done without both a skinning control and a composer.
     */
    void install(Node player, Spatial model, AnimComposer composer) {
        SkinningControl skin = find(model, SkinningControl.class);
        if (skin == null || composer == null) return;
        for (Map.Entry<String, AnimClip> entry : clips.entrySet()) {
            ArrayList<AnimTrack<?>> tracks = new ArrayList<>();
            for (AnimTrack<?> track : entry.getValue().getTracks())
                if (track instanceof TransformTrack t && t.getTarget() instanceof Joint source) {
                    Joint dest = skin.getArmature().getJoint(source.getName());
                    if (dest != null) tracks.add(new TransformTrack(dest, t.getTimes(), t.getTranslations(),
                        t.getRotations(), t.getScales()));
                }
            AnimClip clip = new AnimClip(entry.getKey()); clip.setTracks(tracks.toArray(AnimTrack[]::new));
            composer.addAnimClip(clip);
        }
        Node hand = skin.getAttachmentsNode("hand.R");
        // The anchor sits between the hand and the rod, so `equipment` can show or hide the rod
        // without touching the model.
        Node anchor = new Node("Fishing equipment"); hand.attachChild(anchor); rods.put(player, anchor);
        Spatial rod = app.getAssetManager().loadModel("models/fishing/rod.glb");
        prepareModel(rod); rod.setLocalScale(0.8f); anchor.attachChild(rod); rodModels.put(player, rod);
        anchor.setCullHint(Spatial.CullHint.Always);
    }

    private final Map<Node, RemoteCast> remoteCasts = new HashMap<>();
    private static final class RemoteCast { Node bobber; Geometry line; float elapsed; String motion; }
    /**
     * Shows another player's cast, built on first use from a clone of the local float plus its own
     * line. Passing active=false removes both from the scene. Position comes from the player's x,
     * z and yaw, replaying the local throw arc from `elapsed`.
     */
    void remoteCast(Node player, boolean active, String motion, float x, float z, float yaw, float dt) {
        if (!active) { RemoteCast old = remoteCasts.remove(player); if (old != null) { old.bobber.removeFromParent(); old.line.removeFromParent(); } return; }
        RemoteCast cast = remoteCasts.get(player);
        if (cast == null) {
            cast = new RemoteCast();
            // A shallow clone (false) copies the spatials but shares their meshes and materials
            // with the local float.
            cast.bobber = floatNode.clone(false); cast.bobber.setName("Remote fishing float");
            cast.bobber.setCullHint(Spatial.CullHint.Never);
            cast.line = new Geometry("Remote fishing line", new Line(Vector3f.ZERO, Vector3f.UNIT_Y));
            Material thread = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
            thread.setColor("Color", new ColorRGBA(.8f, .9f, .88f, 1)); cast.line.setMaterial(thread);
            cast.line.setCullHint(Spatial.CullHint.Never);
            app.getRootNode().attachChild(cast.bobber); app.getRootNode().attachChild(cast.line);
            remoteCasts.put(player, cast); RemoteCast visual = cast;
            cast.line.addControl(new AbstractControl() {
                protected void controlUpdate(float tpf) {}
                // The line mesh is rebuilt at render time, after all transforms for the frame are
                // final. It runs from the rod's local point (0, 2.35, 0) to the float. No rod
                // registered for this player means the old mesh stays.
                protected void controlRender(RenderManager rm, ViewPort vp) {
                    Spatial rod = rodModels.get(player);
                    if (rod != null) visual.line.setMesh(new Line(rod.localToWorld(new Vector3f(0, 2.35f, 0), null), visual.bobber.getWorldTranslation()));
                }
            });
            // A cast first seen mid-flight starts at 1.4 s, past the 1.2 s throw. For example,
            // progress = min(1, 1.4 / 1.2) = 1, so the float appears already landed rather than
            // replaying the throw.
            cast.elapsed = motion.equals("FISH_CAST") ? 0 : 1.4f;
        } else if (motion.equals("FISH_CAST") && !motion.equals(cast.motion)) cast.elapsed = 0;
        cast.motion = motion; cast.elapsed += dt; float progress = Math.min(1, cast.elapsed / 1.2f);
        // With yaw from `castingYaw`, -sin(yaw) and -cos(yaw) give the cast direction. The float
        // travels 4.2 units, with an arc of height 1.7·sin(progress·π) that peaks at progress 0.5,
        // plus a small idle sway.
        cast.bobber.setLocalTranslation(x - FastMath.sin(yaw) * progress * 4.2f + (float) Math.sin(age) * .035f,
            .2f + .025f * (float) Math.sin(age * 4) + 1.7f * (float) Math.sin(progress * Math.PI), z - FastMath.cos(yaw) * progress * 4.2f);
    }

    /**
     * Drops every per-player visual: the remote float and line, the rod anchor, and the rod model
     * entry.
     */
    void remove(Node player) { remoteCast(player, false, "", 0, 0, 0, 0); Node rod = rods.remove(player); if (rod != null) rod.removeFromParent(); rodModels.remove(player); }

    /**
     * Shows or hides a player's rod and tilts it for the current motion. The time the motion
     * started is kept in the player's user data, so the swing restarts whenever the motion string
     * changes.
     */
    void equipment(Node player, boolean visible, String motion) {
        Node anchor = rods.get(player); if (anchor == null) return;
        anchor.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        if (!motion.equals(player.getUserData("fishingMotion"))) { player.setUserData("fishingMotion", motion); player.setUserData("fishingStart", age); }
        Float started = player.getUserData("fishingStart"); float animationAge = started == null ? 0 : age - started;
        if (visible) {
            // Over 1.4 s the cast swings through one full sine cycle around -0.8 rad and returns
            // there. Reeling wobbles ±0.08 rad; anything else holds at -0.8.
            float angle = motion.equals("FISH_CAST") ? -0.8f + 0.65f * (float) Math.sin(Math.min(1, animationAge / 1.4f) * Math.PI * 2)
                : motion.equals("FISH_REEL") ? -0.85f + 0.08f * (float) Math.sin(age * 7) : -0.8f;
            // Cancels the hand bone's world rotation and applies the player's, so the rod tilts
            // about X relative to the body whatever pose the hand is in.
            Spatial rod = rodModels.get(player); rod.setLocalRotation(anchor.getWorldRotation().inverse().mult(player.getWorldRotation())
                .mult(new Quaternion().fromAngleAxis(angle, Vector3f.UNIT_X)));
        }
    }
    boolean inventoryOpen() { return open; }
    boolean equipped() { return equipped; }
    /**
     * The four server phases in which a line is out. READY and any other phase count as inactive.
     */
    boolean active() { return phase.equals("WAIT") || phase.equals("NIBBLE") || phase.equals("BITE") || phase.equals("REEL"); }
    /**
     * FISH_CAST covers the first 1.4 s after a cast, the same span the rod swing uses. After that
     * the motion is FISH_REEL in REEL, or FISH_IDLE.
     */
    String motion() { return active() ? castAge < 1.4f ? "FISH_CAST" : phase.equals("REEL") ? "FISH_REEL" : "FISH_IDLE" : "IDLE"; }

    /**
     * Opening the inventory cancels a cast in progress and returns to the main page. It also asks
     * for fresh counts.
     */
    void toggleInventory() {
        if (active()) cancel();
        open = !open; speciesView = ""; redraw = 1; if (open) request("STATE");
    }
    void dismiss() { open = false; if (active()) cancel(); redraw = 1; }
    /**
     * Sets READY locally without waiting for the reply, so `active()` turns false at once.
     */
    void cancel() { request("CANCEL"); phase = "READY"; redraw = 1; }
    /**
     * Returns true when the key press was used. While a line is out it strikes. Near the pond it
     * either opens the inventory with a hint (no rod equipped) or casts.
     */
    boolean interact() {
        if (active()) { strike(); return true; }
        if (near) {
            if (!equipped) {
                open = true; error = "Equip your starter rod, then cast near or inside the pond.";
            } else {
                castAge = 0;
                // Casts toward the pond centre (-22, 19). For example, a player at (-22, 15) gives
                // dx = 0, dz = 4, d = 4, so the cast direction is (0, 1).
                float dx = -22 - playerX, dz = 19 - playerZ, d = (float) Math.hypot(dx, dz);
                if (d >= 1) { castDX = dx / d; castDZ = dz / d; }
                else {
                    Vector3f forward = linePlayer == null ? new Vector3f(0, 0, 1) :
                        linePlayer.getLocalRotation().mult(new Vector3f(0, 0, -1));
                    castDX = forward.x; castDZ = forward.z;
                }
                request("CAST");
            }
            redraw = 1; return true;
        }
        return false;
    }
    /**
     * Strikes are only sent in BITE or REEL. In other phases the press does nothing.
     */
    void strike() { if (phase.equals("BITE") || phase.equals("REEL")) request("STRIKE"); }

    /**
     * Allows one call in flight. While busy, a STATE poll is dropped and any other operation
     * replaces `pending`, so only the latest one is sent after the reply. Replies are handled on
     * the render thread through `app.enqueue`.
     */
    private void request(String operation) {
        if (closed) return;
        if (busy) { if (!operation.equals("STATE")) pending = operation; return; }
        busy = true;
        long sent = System.nanoTime();
        network.submit(() -> {
            String reply;
            // A thrown exception becomes a FISH_ERROR reply, so the handler below always runs and
            // always clears `busy`.
            try { reply = bridge.command("FISHING|UUO|" + area + "|" + operation); }
            catch (Exception e) { reply = "FISH_ERROR|Connection interrupted. Try again."; }
            String response = reply;
            app.enqueue(() -> {
                // `busy` is cleared before the closed check, so after close nothing further is
                // parsed or sent.
                busy = false; if (closed) return;
                if (response != null && response.startsWith("FISH_ITEMS|")) {
                    try {
                        // Limit -1 keeps trailing empty fields. Layout: species | page | total |
                        // Base64 of newline-separated "id,species,grams,caughtAt" rows.
                        String[] p = response.split("\\|", -1);
                        // A reply for a species the player has already left is ignored. This keeps
                        // a late page from replacing the list now shown.
                        if (speciesView.equals(p[1])) {
                            List<CatchItem> next = new ArrayList<>();
                            String data = new String(Base64.getDecoder().decode(p[4]), StandardCharsets.UTF_8);
                            for (String row : data.split("\\n")) if (!row.isEmpty()) {
                                String[] fields = row.split(",");
                                next.add(new CatchItem(fields[0], fields[1], Integer.parseInt(fields[2]),
                                    Long.parseLong(fields[3])));
                            }
                            // `List.copyOf` leaves `items` unmodifiable; `drawItems` only reads
                            // it.
                            items = List.copyOf(next); itemPage = Integer.parseInt(p[2]);
                            itemTotal = Integer.parseInt(p[3]); itemsLoading = false; error = "";
                        }
                    } catch (RuntimeException e) { itemsLoading = false; error = "Could not read your fish. Please reopen this list."; }
                } else if (response != null && response.startsWith("FISH_STATE|")) try {
                    // Fields 1–13 are always read; 14–19 are optional extras. When they are
                    // missing, a fixed target of width 0.24, 3 points, a 30 s reel and a 1 s sweep
                    // are used.
                    String[] p = response.split("\\|", -1);
                    equipped = Boolean.parseBoolean(p[1]); trout = Integer.parseInt(p[2]); perch = Integer.parseInt(p[3]);
                    bestTrout = Integer.parseInt(p[4]); bestPerch = Integer.parseInt(p[5]);
                    String previous = phase; phase = p[6];
                    // server time plus half the round trip, in milliseconds
                    elapsed = Double.parseDouble(p[7]) + (System.nanoTime() - sent) / 2_000_000d; receivedNanos = System.nanoTime();
                    // Fields 14–16 are only present in a reply with more than 16 parts. Otherwise
                    // the green zone stays fixed at `target`.
                    target = Double.parseDouble(p[8]); movingTarget = p.length > 16;
                    targetWidth = movingTarget ? Double.parseDouble(p[14]) : .24;
                    targetBase = movingTarget ? Double.parseDouble(p[15]) : target;
                    targetPhase = movingTarget ? Double.parseDouble(p[16]) : 0;
                    requiredPoints = p.length > 17 ? Integer.parseInt(p[17]) : 3;
                    reelDuration = p.length > 18 ? Long.parseLong(p[18]) : 30_000;
                    markerSweepMillis = p.length > 19 ? Integer.parseInt(p[19]) : 1_000;
                    // On entering REEL the local reel clock jumps to the server estimate. After
                    // that, `update` only nudges it toward the server.
                    if (phase.equals("REEL") && !previous.equals("REEL")) reelClock = elapsed;
                    hits = Integer.parseInt(p[9]); misses = Integer.parseInt(p[10]);
                    message = p[11]; grams = Integer.parseInt(p[12]); biteWindow = p.length > 13 ? Long.parseLong(p[13]) : 2_200; error = "";
                    // The throw animation restarts only when a CAST actually changed the phase,
                    // not when the cast was refused.
                    if (operation.equals("CAST") && !previous.equals(phase)) castAge = 0;
                } catch (RuntimeException e) { error = "Invalid fishing response. Please reconnect."; phase = "READY"; }
                else {
                    itemsLoading = false;
                    error = response != null && response.startsWith("FISH_ERROR|") ? response.substring(11)
                        : "Fishing requires the updated server.";
                    if (active()) phase = "READY"; if (!operation.equals("STATE") && !operation.equals("UNEQUIP")) open = true;
                }
                redraw = 1;
                // A queued operation is sent only after this reply is applied, so it sees the
                // updated state.
                if (!pending.isEmpty()) { String next = pending; pending = ""; request(next); }
            });
        });
    }

    /**
     * Per-frame driver. It advances the clocks and water, polls the server, cancels if the player
     * left the fishing area, and repaints the panel within its throttle. It then places the reel
     * bars, the pond fish and the local float.
     */
    void update(float dt, float x, float z, float height, boolean seated, boolean swimming, boolean hidden, Node local) {
        linePlayer = local;
        age += dt; updateWater(); castAge += dt; playerX = x; playerZ = z;
        near = WaterRegions.canFish(x, z, height, seated, swimming);
        // Polls every 0.22 s with a line out, 2 s with the inventory open, and 5 s otherwise. An
        // open species list polls its current page instead of STATE.
        poll += dt; if (poll > (active() ? .22f : open ? 2f : 5f)) { poll = 0; request(open && !speciesView.isEmpty() ? "ITEMS:" + speciesView + ":" + itemPage : "STATE"); }
        // Cancels only when no call is in flight.
        if (active() && !near && !busy) cancel();
        boolean show = !hidden && (open || active());
        panel.setCullHint(show ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        // Repaints at most every 0.05 s with a line out and every 0.5 s otherwise, since each
        // repaint redraws the whole Swing image.
        redraw += dt; if (show && redraw > (active() ? .05f : .5f)) { redraw = 0; draw(); }
        boolean showReel = show && !open && phase.equals("REEL"); reelTarget.setCullHint(showReel ? Spatial.CullHint.Never : Spatial.CullHint.Always); reelMarker.setCullHint(showReel ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        if (showReel) {
            // Advances the clock by local frame time, then corrects it toward the server estimate
            // by at most 60 ms per second of frame time. This keeps the marker smooth instead of
            // jumping on each reply.
            reelClock += dt * 1_000; double serverClock = elapsed + (System.nanoTime() - receivedNanos) / 1_000_000d;
            reelClock += Math.max(-dt * 60, Math.min(dt * 60, serverClock - reelClock));
            // Triangle wave from 0 to 1 and back, period 2·sweep. For example, with sweep 1000, ms
            // 1500 gives p = 1.5 and marker 0.5 (falling); ms 2500 gives p = 0.5 and marker 0.5
            // (rising).
            double ms = Math.max(0, reelClock), p = (ms % (2d * markerSweepMillis)) / markerSweepMillis, marker = p <= 1 ? p : 2 - p;
            // A moving zone drifts ±0.045 around `targetBase` on a sine of ms/900 shifted by
            // `targetPhase`.
            double green = movingTarget ? targetBase + .045 * Math.sin(ms / 900 + targetPhase) : target;
            // The track spans canvas x 32 to 507 (475 px). GUI y counts from the bottom, so the
            // track's image bottom edge at 104 + 25 = 129 becomes canvasHeight − 129. For example,
            // green 0.5 and width 0.12 give a left edge at 32 + 0.44·475 = 241 px and a width of
            // 57 px.
            reelTarget.setLocalTranslation(panelX + (float) (32 + (green - targetWidth / 2) * 475) * scale, panelY + (canvasHeight - 129) * scale, 72);
            reelTarget.setLocalScale((float) (475 * targetWidth) * scale, 25 * scale, 1);
            // The 6 px marker is offset 3 px left, so it is centred on 32 + marker·475. It is 35
            // px tall, reaching 5 px past the track at top and bottom.
            reelMarker.setLocalTranslation(panelX + (float) (29 + marker * 475) * scale, panelY + (canvasHeight - 134) * scale, 73);
            reelMarker.setLocalScale(6 * scale, 35 * scale, 1);
        }
        // Each fish swims an ellipse around the pond centre, with x radius 2 + i and z radius 2,
        // and a 2.8 rad phase offset per fish. Its yaw −t + π/2 keeps it facing along the path.
        for (int i = 0; i < pondFish.size(); i++) {
            Spatial fish = pondFish.get(i); float t = age * .32f + i * 2.8f;
            fish.setLocalTranslation(-22 + (float) Math.cos(t) * (2 + i), -.12f + .025f * (float) Math.sin(age * .9f + i), 19 + (float) Math.sin(t) * 2);
            fish.setLocalRotation(new Quaternion().fromAngleAxis(-t + FastMath.HALF_PI, Vector3f.UNIT_Y));
        }
        boolean cast = active(); floatNode.setCullHint(cast ? Spatial.CullHint.Never : Spatial.CullHint.Always); line.setCullHint(cast ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        if (cast) {
            // Same throw as `remoteCast`: 4.2 units over 1.2 s with a 1.7-unit arc. A BITE sinks
            // the float 0.13 and shakes it fast, NIBBLE twitches it, and waiting only bobs it.
            float throwProgress = Math.min(1, castAge / 1.2f);
            floatNode.setLocalTranslation(x + castDX * throwProgress * 4.2f + (float) Math.sin(age) * .035f,
                .2f + (phase.equals("BITE") ? -.13f + .045f * (float) Math.sin(age * 13)
                    : phase.equals("NIBBLE") ? -.045f * (float) Math.sin(age * 8) : .025f * (float) Math.sin(age * 4))
                    + 1.7f * (float) Math.sin(throwProgress * Math.PI), z + castDZ * throwProgress * 4.2f);
        }
    }

    /**
     * Maps a screen click to image pixels, with y flipped because AWT y runs downward, then
     * dispatches on fixed regions of the current layout. Clicks outside the panel, or while it is
     * hidden, are ignored.
     */
    void click(float screenX, float screenY) {
        if ((!open && !active()) || panel.getCullHint() == Spatial.CullHint.Always) return;
        float px = (screenX - panelX) / scale, py = canvasHeight - (screenY - panelY) / scale;
        if (px < 0 || py < 0 || px > canvasWidth || py > canvasHeight) return;
        if (open) {
            // The top-right area (y < 75, within 155 px of the right edge) closes the inventory.
            if (py < 75 && px > canvasWidth - 155) { toggleInventory(); return; }
            if (!speciesView.isEmpty()) {
                if (py >= 82 && py <= 122 && px < 180) { speciesView = ""; redraw = 1; return; }
                if (py >= 425 && py <= 465) {
                    if (px < 180 && itemPage > 0) showItems(speciesView, itemPage - 1);
                    else if (px > 460 && (itemPage + 1) * 6 < itemTotal) showItems(speciesView, itemPage + 1);
                }
                return; }
            if (py >= 170 && py <= 215 && px >= 410) { request(equipped ? "UNEQUIP" : "EQUIP"); return; }
            if (px >= 30 && px <= 620) {
                if (py >= 241 && py <= 340) showItems("trout", 0);
                else if (py >= 350 && py <= 449) showItems("perch", 0);
            }
        } else if (py > 110) {
            if (active()) strike(); else if (near) interact(); else toggleInventory();
        }
    }
    private void showItems(String species, int page) {
        speciesView = species; itemPage = page; items = List.of(); itemsLoading = true; redraw = 1;
        request("ITEMS:" + species + ":" + page);
    }

    /**
     * Repaints the whole panel into a new image each time. Size, scale and position are recomputed
     * from the camera, and the result is uploaded as the panel's texture. The inventory is 650×510
     * centred on screen; the HUD is 540×240 near the bottom-right corner.
     */
    private void draw() {
        canvasWidth = open ? 650 : 540; canvasHeight = open ? 510 : 240;
        // The scale fits the screen against 1150×800 with a floor of 0.65. For example, a
        // 1920×1080 camera gives min(1.67, 1.35) = 1.35.
        scale = Math.max(.65f, Math.min(app.getCamera().getWidth() / 1_150f, app.getCamera().getHeight() / 800f));
        panelX = open ? (app.getCamera().getWidth() - canvasWidth * scale) / 2
            : app.getCamera().getWidth() - canvasWidth * scale - 20;
        panelY = open ? (app.getCamera().getHeight() - canvasHeight * scale) / 2 : 24; panel.setPosition(panelX, panelY);
        panel.setWidth(canvasWidth * scale); panel.setHeight(canvasHeight * scale);
        BufferedImage image = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Twelve offset rounded rectangles at alpha 5 build up a soft drop shadow behind the card.
        for (int i = 12; i > 0; i--) { g.setColor(new Color(0, 0, 0, 5)); g.fillRoundRect(12 - i / 2, 12 + i / 2, canvasWidth - 24 + i, canvasHeight - 26, 24, 24); }
        g.setPaint(new GradientPaint(0, 0, CARD, canvasWidth, canvasHeight, BG));
        g.fillRoundRect(12, 8, canvasWidth - 24, canvasHeight - 26, 22, 22); g.setColor(new Color(53, 75, 98));
        g.drawRoundRect(12, 8, canvasWidth - 25, canvasHeight - 27, 22, 22);
        if (open && !speciesView.isEmpty()) drawItems(g);
        else if (open) {
            text(g, "INVENTORY", 34, 49, 24, TEXT); text(g, "I / ESC  close", 505, 47, 14, MUTED);
            text(g, "Equipment & catches  /  saved to your account", 34, 79, 15, MUTED);
            card(g, 30, 101, 590, 123); icon(g, "rod", 36, 110, 160, 106);
            text(g, "Willow fishing rod", 210, 136, 20, TEXT); text(g, "Carbon blank • cork grip • spinning reel", 210, 161, 14, MUTED);
            text(g, "Starter equipment  /  1 owned", 210, 191, 14, MUTED); button(g, equipped ? "UNEQUIP" : "EQUIP", 440, 173, 154, 36, equipped);
            item(g, "trout", "Rainbow trout", trout, bestTrout, 241); item(g, "perch", "Golden perch", perch, bestPerch, 350);
            text(g, error.isEmpty() ? "Willow Pond: west side of the plaza. Equip, then press E near or inside the pond." : error, 34, 483, 13, error.isEmpty() ? MUTED : CYAN);
        } else if (active()) {
            text(g, "WILLOW POND", 32, 44, 19, TEXT); text(g, "I  inventory", 407, 44, 14, MUTED);
            String title = phase.equals("REEL") ? "Catch the fish" : phase.equals("BITE") ? "BITE! Press to hook your fish"
                : phase.equals("NIBBLE") ? "A fish is nibbling… get ready" : "Line cast. Waiting for a fish…";
            text(g, title, 32, 82, 21, phase.equals("BITE") ? CYAN : TEXT);
            if (phase.equals("REEL")) {
                g.setColor(new Color(5, 13, 24)); g.fillRoundRect(32, 104, 475, 25, 12, 12);
                // The shown misses left is 2 − misses, floored at 0.
                text(g, hits + " / " + requiredPoints + " points    •    " + Math.max(0, 2 - misses) + " misses left", 32, 154, 15, MUTED);
                double remaining = Math.max(0, reelDuration - reelClock);
                text(g, String.format(Locale.ROOT, "%.1fs", remaining / 1_000), 412, 82, 21, remaining <= 3_000 ? AppTheme.RED : CYAN);
            } else if (phase.equals("BITE")) {
                // The bite countdown subtracts the server's elapsed time and the local time since
                // receipt from the bite window. The cyan bar shrinks in proportion.
                double remaining = Math.max(0, biteWindow - elapsed - (System.nanoTime() - receivedNanos) / 1_000_000d);
                g.setColor(new Color(5, 13, 24)); g.fillRoundRect(32, 108, 475, 14, 8, 8); g.setColor(CYAN); g.fillRoundRect(32, 108, (int) (475 * Math.min(1, remaining / biteWindow)), 14, 8, 8);
                text(g, String.format(Locale.ROOT, "%.1f seconds to hook  •  SPACE / CLICK / E", remaining / 1_000), 32, 149, 15, TEXT);
            } else text(g, phase.equals("NIBBLE") ? "Wait for BITE — then press Space, click or E." : "The float will twitch before the bite. No rush.", 32, 120, 15, MUTED);
            button(g, phase.equals("WAIT") || phase.equals("NIBBLE") ? "WAIT FOR THE BITE" : "SPACE / CLICK / E   " + (phase.equals("BITE") ? "HOOK" : "REEL"), 32, 170, 475, 39, phase.equals("BITE"));
        }
        // The `AWTLoader` flip flag turns the top-down AWT image into the bottom-up texture row
        // order.
        g.dispose(); texture.setImage(new AWTLoader().load(image, true));
    }
    /**
     * One species card on the main inventory page. Weights arrive in grams and are shown as
     * kilograms with three decimals, using the root locale.
     */
    private void item(Graphics2D g, String id, String name, int count, int best, int y) {
        card(g, 30, y, 590, 99); icon(g, id, 42, y + 1, 155, 94); text(g, name, 210, y + 32, 20, TEXT);
        text(g, count == 0 ? "Not caught yet" : count + " fish  •  Best " + String.format(Locale.ROOT, "%.3f kg", best / 1_000d), 210, y + 60, 15, MUTED);
        text(g, "× " + count, 534, y + 48, 24, count > 0 ? CYAN : MUTED); text(g, "View individual weights >", 210, y + 83, 12, CYAN);
    }

    /**
     * The paged list of single catches. Rows are 46 px apart from y 135, so six rows end at 405,
     * above the paging buttons at 427.
     */
    private void drawItems(Graphics2D g) {
        String name = speciesView.equals("trout") ? "Rainbow trout" : "Golden perch";
        text(g, name.toUpperCase(Locale.ROOT), 34, 49, 24, TEXT); text(g, "I / ESC close", 505, 47, 14, MUTED);
        button(g, "< INVENTORY", 32, 84, 145, 34, false);
        text(g, itemTotal + " individual fish  •  weights saved per catch", 194, 107, 14, MUTED);
        if (itemsLoading) text(g, "Loading your catches…", 34, 164, 18, MUTED);
        else if (items.isEmpty()) text(g, "No fish here yet. Your next catch will appear here.", 34, 170, 17, MUTED);
        else for (int i = 0; i < items.size(); i++) {
            CatchItem fish = items.get(i); int y = 135 + i * 46;
            card(g, 30, y, 590, 40); icon(g, fish.species(), 34, y + 1, 68, 38);
            text(g, fish.species().equals("trout") ? "Rainbow trout" : "Golden perch", 113, y + 16, 14, TEXT);
            String date = fish.caughtAt() == 0 ? "Earlier catch" : Instant.ofEpochMilli(fish.caughtAt())
                .atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM yyyy  HH:mm"));
            text(g, date, 113, y + 33, 12, MUTED);
            text(g, fish.grams() > 0 ? String.format(Locale.ROOT, "%.3f kg  /  %,d g", fish.grams() / 1_000d, fish.grams()) : "Weight not recorded", 373, y + 25, 17, fish.grams() > 0 ? CYAN : MUTED);
        }
        button(g, "< PREVIOUS", 32, 427, 145, 35, itemPage > 0); button(g, "NEXT >", 473, 427, 145, 35, (itemPage + 1) * 6 < itemTotal);
        // Page count is the ceiling of total/6, at least 1. For example, 13 fish give (13 + 5) / 6
        // = 3 pages.
        text(g, "Page " + (itemPage + 1) + " / " + Math.max(1, (itemTotal + 5) / 6), 265, 450, 15, MUTED);
        text(g, error.isEmpty() ? "Each row is one stored fish, with its own weight and catch time." : error, 34, 483, 13, MUTED);
    }

    /**
     * Fits the icon inside the box, keeping its aspect ratio, and centres it. For example, a
     * 200×100 image in a 160×106 box scales by 0.8 to 160×80, offset 13 px down. Unknown names
     * draw nothing.
     */
    private void icon(Graphics2D g, String name, int x, int y, int w, int h) {
        BufferedImage img = icons.get(name);
        if (img != null) {
            double s = Math.min(w / (double) img.getWidth(), h / (double) img.getHeight());
            int iw = (int) (img.getWidth() * s), ih = (int) (img.getHeight() * s);
            g.drawImage(img, x + (w - iw) / 2, y + (h - ih) / 2, iw, ih, null);
        }
    }
    private static void card(Graphics2D g, int x, int y, int w, int h) { g.setColor(CARD); g.fillRoundRect(x, y, w, h, 14, 14); }
    /**
     * Text of size 19 and up is bold. The y value is the text baseline, not its top.
     */
    private static void text(Graphics2D g, String value, int x, int y, int size, Color color) {
        g.setFont(new Font("Segoe UI", size >= 19 ? Font.BOLD : Font.PLAIN, size)); g.setColor(color); g.drawString(value, x, y);
    }
    private static void button(Graphics2D g, String value, int x, int y, int w, int h, boolean selected) {
        g.setColor(selected ? new Color(17, 63, 76) : new Color(9, 19, 32)); g.fillRoundRect(x, y, w, h, 11, 11);
        text(g, value, x + 15, y + h / 2 + 6, 15, selected ? CYAN : TEXT);
    }

    /**
     * Replaces every geometry's material in the subtree with a Lighting material. It keeps the old
     * "BaseColor" parameter (white if absent) and turns on vertex colours when the mesh has a
     * colour buffer.
     */
    private void prepareModel(Spatial model) {
        if (model instanceof Geometry g) {
            Material old = g.getMaterial();
            ColorRGBA color = old.getParam("BaseColor") != null ? ((ColorRGBA) old.getParam("BaseColor").getValue()).clone() : ColorRGBA.White.clone();
            Material lit = new Material(app.getAssetManager(), "Common/MatDefs/Light/Lighting.j3md");
            lit.setBoolean("UseMaterialColors", true); lit.setColor("Diffuse", color);
            lit.setColor("Ambient", color.mult(.7f)); lit.setColor("Specular", ColorRGBA.White.mult(.3f));
            lit.setFloat("Shininess", 40);
            if (g.getMesh().getBuffer(VertexBuffer.Type.Color) != null) lit.setBoolean("UseVertexColor", true);
            g.setMaterial(lit);
        }
        if (model instanceof Node n) for (Spatial child : n.getChildren()) prepareModel(child);
    }

    /**
     * Creates a lit, coloured geometry and attaches it straight to the root node. Callers that
     * need another parent must detach it.
     */
    private Geometry shape(String name, Mesh mesh, ColorRGBA color, Vector3f pos) {
        Geometry g = new Geometry(name, mesh); Material m = new Material(app.getAssetManager(), "Common/MatDefs/Light/Lighting.j3md");
        m.setBoolean("UseMaterialColors", true); m.setColor("Diffuse", color); m.setColor("Ambient", color.mult(.65f));
        m.setColor("Specular", ColorRGBA.White.mult(.18f)); m.setFloat("Shininess", 24); g.setMaterial(m);
        g.setLocalTranslation(pos); app.getRootNode().attachChild(g); return g;
    }
    /**
     * Builds the pond at (-22, 19): a 64-segment water disk of radius 6.2, then a stone ring, dock
     * planks and posts, reeds, a sign, two fish models, the local float and its line. Everything
     * is attached to the root node.
     */
    private void createPond() {
        waterMesh = new Mesh(); int vertices = 64; int[] triangles = new int[vertices * 3];
        for (int i = 1; i <= vertices; i++) {
            float angle = (i - 1) * FastMath.TWO_PI / vertices;
            waterPositions[i * 3] = FastMath.cos(angle) * 6.2f; waterPositions[i * 3 + 2] = FastMath.sin(angle) * 6.2f;
            // Triangle fan around centre vertex 0 (its position stays at the array's default
            // zero). The last triangle wraps back to rim vertex 1 to close the disk.
            triangles[(i - 1) * 3] = 0; triangles[(i - 1) * 3 + 1] = i == vertices ? 1 : i + 1; triangles[(i - 1) * 3 + 2] = i;
        }
        for (int i = 0; i <= vertices; i++) { waterNormals[i * 3 + 1] = 1; waterUV[i * 2] = waterPositions[i * 3] * .33f; waterUV[i * 2 + 1] = waterPositions[i * 3 + 2] * .33f; }
        waterMesh.setBuffer(VertexBuffer.Type.Position, 3, waterPositions); waterMesh.setBuffer(VertexBuffer.Type.Normal, 3, waterNormals);
        waterMesh.setBuffer(VertexBuffer.Type.Index, 3, triangles); waterMesh.setBuffer(VertexBuffer.Type.TexCoord, 2, waterUV);
        // Tangents are needed for the normal map applied below.
        TangentBinormalGenerator.generate(waterMesh);
        waterMesh.setDynamic(); waterMesh.updateBound();
        Geometry water = shape("Willow Pond water", waterMesh, new ColorRGBA(.035f, .33f, .4f, .32f), new Vector3f(-22, .075f, 19));
        BufferedImage normals = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        // Procedural 128×128 wave normal map. |dx| ≤ 0.32 and |dy| ≤ 0.26, so 1 − dx² − dy² stays
        // at or above 0.83 and the square root is defined. Each component in [−1, 1] is packed
        // into 0–255 by 127.5·(d + 1).
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
            double u = x * Math.PI * 2 / 128, v = y * Math.PI * 2 / 128;
            double dx = .22 * Math.cos(u * 3 + Math.sin(v * 2)) + .1 * Math.cos(u * 7 + v * 3);
            double dy = .18 * Math.sin(v * 4 + Math.cos(u * 2)) + .08 * Math.sin(v * 9 - u * 3);
            double dz = Math.sqrt(1 - dx * dx - dy * dy);
            normals.setRGB(x, y, ((int) (127.5 * (dx + 1)) << 16) | ((int) (127.5 * (dy + 1)) << 8) | (int) (127.5 * (dz + 1)));
        }
        Texture2D normalMap = new Texture2D(new AWTLoader().load(normals, false)); normalMap.setWrap(Texture.WrapMode.Repeat);
        water.getMaterial().setTexture("NormalMap", normalMap); water.getMaterial().setColor("Specular", new ColorRGBA(.65f, .8f, .9f, 1));
        // Blended, with no depth writes and both faces drawn. The transparent bucket renders it
        // after opaque geometry, so the fish below show through the 0.32 alpha.
        water.getMaterial().setFloat("Shininess", 80); water.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        water.getMaterial().getAdditionalRenderState().setDepthWrite(false); water.getMaterial().getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        water.setQueueBucket(RenderQueue.Bucket.Transparent);
        // Stones sit on radius 6.4. Angles between 4.4 and 5.05 rad are skipped, leaving a gap on
        // the low-z side where the dock planks run.
        for (int i = 0; i < 27; i++) { float a = i * FastMath.TWO_PI / 27; if (a > 4.4f && a < 5.05f) continue; Geometry rock = shape("Pond stone", new Sphere(8, 10, .4f), new ColorRGBA(.23f, .29f, .29f, 1), new Vector3f(-22 + FastMath.cos(a) * 6.4f, .17f, 19 + FastMath.sin(a) * 6.4f)); rock.setLocalScale(1.1f, .7f, .8f); }
        for (int i = 0; i < 19; i++) shape("Timber dock plank", new Box(1.5f, .075f, .14f), new ColorRGBA(.32f + i % 3 * .018f, .2f, .11f, 1), new Vector3f(-22, .12f, 8 + i * .3f));
        // Cylinders are built along Z; the π/2 rotation about X stands the posts upright.
        for (float xx : new float[]{-23.45f, -20.55f}) for (float zz : new float[]{8, 11, 13.4f}) shape("Dock post", new Cylinder(2, 10, .09f, .65f, true), new ColorRGBA(.2f, .12f, .06f, 1), new Vector3f(xx, .18f, zz)).rotate(FastMath.HALF_PI, 0, 0);
        // The fixed seed gives the reeds the same random heights on every run.
        Random r = new Random(15);
        for (int i = 0; i < 40; i++) { float a = i * FastMath.TWO_PI / 40; if (a > 4.2f && a < 5.2f) continue; float xx = -22 + FastMath.cos(a) * 6.8f, zz = 19 + FastMath.sin(a) * 6.8f; shape("Waterside reed", new Box(.027f, .3f + r.nextFloat() * .28f, .027f), new ColorRGBA(.22f, .36f, .12f, 1), new Vector3f(xx, .35f, zz)); }
        BitmapText sign = new BitmapText(app.getAssetManager().loadFont("Interface/Fonts/Default.fnt")); sign.setText("WILLOW POND\nE to fish  /  I inventory"); sign.setSize(.13f); sign.setColor(new ColorRGBA(.65f, .95f, .88f, 1));
        Node label = new Node("Pond sign"); label.attachChild(sign); label.addControl(new BillboardControl()); label.setLocalTranslation(-25.5f, 1.35f, 12); app.getRootNode().attachChild(label);
        for (String species : new String[]{"trout", "perch"}) { Spatial fish = app.getAssetManager().loadModel("models/fishing/" + species + ".glb"); prepareModel(fish); fish.setLocalScale(.7f); app.getRootNode().attachChild(fish); pondFish.add(fish); }
        Geometry bobber = shape("Float", new Sphere(12, 16, .065f), new ColorRGBA(1, .26f, .12f, 1), Vector3f.ZERO); bobber.removeFromParent(); floatNode.attachChild(bobber); app.getRootNode().attachChild(floatNode);
        line = shape("Fishing line", new Line(Vector3f.ZERO, Vector3f.UNIT_Y), new ColorRGBA(.72f, .84f, .82f, 1), Vector3f.ZERO);
        line.addControl(new AbstractControl() { protected void controlUpdate(float dt) {} protected void controlRender(RenderManager rm, ViewPort vp) {
            Spatial rod = rodModels.get(linePlayer);
            // Redrawn at render time from the local player's rod tip to the float, and only while
            // a line is out. Otherwise the last mesh stays but is hidden.
            if (active() && rod != null) line.setMesh(new Line(rod.localToWorld(new Vector3f(0, 2.35f, 0), null), floatNode.getWorldTranslation()));
        }});
        line.setCullHint(Spatial.CullHint.Always); floatNode.setCullHint(Spatial.CullHint.Always);
    }
    /**
     * Moves every disk vertex, centre included, on a slow travelling sine and scrolls the UVs so
     * the normal map drifts. Both buffers are set again each frame so the changes reach the GPU.
     */
    private void updateWater() {
        if (waterMesh == null) return;
        for (int i = 0; i <= 64; i++) {
            float x = waterPositions[i * 3], z = waterPositions[i * 3 + 2];
            waterPositions[i * 3 + 1] = .015f * (float) Math.sin(age * 1.2f + x * .7f + z * .4f);
            waterUV[i * 2] = x * .33f + age * .015f; waterUV[i * 2 + 1] = z * .33f + age * .009f;
        }
        waterMesh.setBuffer(VertexBuffer.Type.Position, 3, waterPositions); waterMesh.setBuffer(VertexBuffer.Type.TexCoord, 2, waterUV);
        waterMesh.updateBound();
    }

    /**
     * After `closed` is set, no new request starts and pending replies stop early. `shutdownNow`
     * interrupts the worker. GUI detaching is queued onto the render thread, which owns the scene
     * graph.
     */
    @Override public void close() {
        closed = true; network.shutdownNow();
        app.enqueue(() -> { panel.removeFromParent(); reelTarget.removeFromParent(); reelMarker.removeFromParent(); return null; });
    }
}
