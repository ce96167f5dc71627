package client;

import com.jme3.anim.AnimComposer;
import com.jme3.app.SimpleApplication;
import com.jme3.font.BitmapText;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.ui.Picture;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class AreaGame extends SimpleApplication {

    private record ChatLine(String user, String time, String text, long timestamp) {}

    private record Avatar(String user, float x, float z, float height, float yaw, boolean crouching,
                          String appearance, String motion, String vehicleSeat, float carX,
                          float carY, float carZ, float carYaw, float carPitch, float carRoll,
                          String vehicleType,
                          float velX, float velY, float velZ, float yawRate, boolean rod, long stamp,
                          String rlgl) {}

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
    private final Bridge bridge;

    private volatile Map<String, Avatar> serverPlayers = Map.of();
    private final Map<String, Node> avatarNodes = new HashMap<>();
    private final Map<String, RemoteSmoothing> remoteSmoothing = new HashMap<>();
    private final Vector3f remoteTarget = new Vector3f();

    private final Quaternion bodyScratch = new Quaternion();
    private final Quaternion capsuleScratch = new Quaternion();
    private final Quaternion modelScratch = new Quaternion();
    private final Map<Node, AnimComposer> avatarComposers = new HashMap<>();
    private final Map<Node, Node> avatarCapsules = new HashMap<>();
    private final Map<Node, Spatial> avatarModels = new HashMap<>();
    private final Map<Node, String> avatarAnimations = new HashMap<>();
    private final Map<Node, AnimationTransition> animationTransitions = new HashMap<>();
    private final AtomicBoolean exiting = new AtomicBoolean();
    private FishingGame fishing;
    private volatile boolean running = true;
    private volatile boolean updateCountdown;
    private float updateSeconds = 120f;
    private BitmapText connectionText;
    private Picture updateBanner;
    private int updateBannerSecond = -1;
    private volatile List<ChatLine> areaChat = List.of();
    private volatile List<ChatLine> dmChat = List.of();
    private volatile List<String> chatFriends = List.of();
    private volatile String callState = "CALL_NONE";
    private volatile boolean chatOpen;
    private volatile String chatInput = "";
    private volatile String chatTab = "AREA"; // AREA, or DM:<username>
    private HudUnreadCounts hudUnread = new HudUnreadCounts(0, 0);
    private volatile String typingText = "";
    private volatile long lastTypedAt;
    private volatile boolean typingSent;
    private String areaChatSnapshot = "";
    private String dmChatSnapshot = "";
    private String friendsSnapshot = "";
    private volatile boolean menuOpen;
    private final Map<Node, PlayerRagdoll> remoteRagdolls = new HashMap<>();
    private volatile long stateNanos;
    private volatile String vehicleSeat = "";
    private final Set<String> presentKeys = new HashSet<>();
    private final Vector3f seatScratch = new Vector3f();

    private void runUpdateCountdown(float tpf) {
        if (!updateCountdown) return;
        updateSeconds = Math.max(0, updateSeconds - tpf);
        int seconds = (int) Math.ceil(updateSeconds);
        // The banner texture is rebuilt only when the displayed whole second changes, not every
        // frame.
        if (seconds != updateBannerSecond) {
            updateBannerSecond = seconds;
            var texture = new Texture2D(new AWTLoader().load(UpdateBanner.render(seconds), true));
            texture.setMagFilter(Texture.MagFilter.Bilinear);
            texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
            updateBanner.setTexture(assetManager, texture, true);
        }
        // The banner is at least 640 px or 52% of the screen, but never wider than the screen
        // minus 24 px. At 1920, that gives 998.4 px wide and 998.4 × 146 / 800 ≈ 182 px high.
        float width = Math.min(cam.getWidth() - 24f, Math.max(640f, cam.getWidth() * 0.52f));
        float height = width * 146f / 800f;
        updateBanner.setWidth(width);
        updateBanner.setHeight(height);
        updateBanner.setLocalTranslation((cam.getWidth() - width) / 2f, cam.getHeight() - height - 12f, 100);
        updateBanner.setCullHint(Spatial.CullHint.Never);
        // compareAndSet ensures the updater is launched only once, even if this runs again before
        // exit.
        if (updateSeconds <= 0 && exiting.compareAndSet(false, true)) launchUpdaterAndExit();
    }

    private void showConnectionNotice() {
        // This counts down from 30 s of outage. For example, 12 500 ms gives 17.5 s, shown as 18
        // s. At zero, the suffix is dropped.
        int seconds = (int) Math.ceil(Math.max(0L, 30000L - ClientMain.outageMillis()) / 1000f);
        connectionText.setText("CONNECTION LOST — RECONNECTING" + (seconds > 0 ? "  (" + seconds + "s)" : ""));
        connectionText.setLocalTranslation((settings.getWidth() - connectionText.getLineWidth()) / 2f,
                settings.getHeight() - 72, 0);
        connectionText.setCullHint(Spatial.CullHint.Never);
    }

    private static float smoothAngle(float current, float target, float amount) {
        // atan2 of sin and cos gives the signed shortest difference in (-π, π], so the blend never
        // turns the long way round.
        float difference = FastMath.atan2(FastMath.sin(target - current), FastMath.cos(target - current));
        return current + difference * amount;
    }

    private static float wrapAngle(float angle) {
        return FastMath.atan2(FastMath.sin(angle), FastMath.cos(angle));
    }

    private static Quaternion swimmingForwardRotation(Quaternion store) {
        return store.fromAngleAxis(FastMath.PI, Vector3f.UNIT_Y);
    }

    /** Age in seconds of a server-stamped sample, measured against the slowly rising lowest trip time seen. */
    static float sampleAge(Vehicle v, long stamp, long arrivalNanos) {
        if (stamp <= 0) return 0.033f;
        long trip = arrivalNanos / 1_000_000 - stamp;
        if (!v.tripInit || trip < v.tripFloor) {
            v.tripInit = true;
            v.tripFloor = trip;
        } else v.tripFloor += 0.0005f;
        return FastMath.clamp((trip - v.tripFloor) / 1000f + 0.033f, 0f, 0.3f);
    }

    /** Parses a stamp; anything that is not a number gives 0. */
    private static long parseStamp(String value) {
        try {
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
        // The error is measured against the sample projected forward by its age, so a late packet
        // is not mistaken for the vehicle lagging behind. It is stored and decayed below instead
        // of applied at once.
        if (fresh) {
            float ex = tx + v.netVX * age - v.x;
            float ey = ty + v.netVY * age - v.y;
            float ez = tz + v.netVZ * age - v.z;
            float eyaw = wrapAngle(tyaw + v.netYawRate * age - v.yaw);
            // This compares squared distances, so the threshold is 9 units (81 squared).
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
        // Dead reckoning caps the step at 0.1 s so a long stall cannot fling the vehicle. Error
        // decay uses the full tpf.
        float dt = Math.min(tpf, 0.1f);
        v.x += v.netVX * dt;
        v.y += v.netVY * dt;
        v.z += v.netVZ * dt;
        v.yaw = wrapAngle(v.yaw + v.netYawRate * dt);
        // This is the fraction of the remaining error removed this frame. At 60 fps, a = 1 -
        // e^(-7/60) ≈ 0.11. Each amount added to the pose is subtracted from the error, so the
        // total correction never exceeds the error measured.
        float a = 1f - (float) Math.exp(-7f * tpf);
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
        // The set is reused each frame to avoid allocation. It must be cleared first, or avatars
        // that have left would be kept.
        var visible = presentKeys;
        visible.clear();
        // Both factors are the same exponential blend, about 0.154 of the gap per frame at 60 fps,
        // independent of frame rate.
        float correction = 1f - (float) Math.exp(-10f * tpf);
        float placement = 1f - (float) Math.exp(-10f * tpf);
        long receivedNanos = System.nanoTime();
        for (var entry : serverPlayers.values()) {
            // Only remote drivers move their vehicles.
            if (entry.user.equalsIgnoreCase(account) || !"DRIVER".equals(entry.vehicleSeat)) continue;
            var v = vehicle(entry.vehicleType);
            // The vehicle the local player is driving is skipped. Its pose is not taken from the
            // server copy.
            if ("DRIVER".equals(vehicleSeat) && v == occupied()) continue;
            float tp = entry.carPitch * FastMath.DEG_TO_RAD;
            float tr = entry.carRoll * FastMath.DEG_TO_RAD;
            float ty = entry.carY;
            float tyaw = entry.carYaw * FastMath.DEG_TO_RAD;
            // A changed pose is a new server sample.
            boolean fresh = !v.netInit || entry.carX != v.netX || ty != v.netY
                    || entry.carZ != v.netZ || tyaw != v.netYaw || tp != v.netPitch || tr != v.netRoll;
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
            float age = fresh ? sampleAge(v, entry.stamp, stateNanos) : 0.033f;
            advanceRemoteVehicle(v, fresh, entry.carX, ty, entry.carZ, tyaw, tpf, age);
            v.pitch = smoothAngle(v.pitch, v.netPitch, correction);
            v.roll = smoothAngle(v.roll, v.netRoll, correction);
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
            var state = remoteSmoothing.computeIfAbsent(key,
                    ignored -> new RemoteSmoothing(player.x, player.z, player.height, receivedNanos));
            if (player.x != state.x || player.z != state.z || player.height != state.height) {
                // The gap between changed samples is clamped to 0.02–0.2 s, so a burst or a stall
                // cannot produce an extreme speed. Example: 1 unit in 0.1 s gives 10 units/s, and
                // the stored velocity moves 55% of the way toward it.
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
            // Any other motion zeroes the velocities, so an idle or seated avatar is not
            // extrapolated forward.
            if (!horizontalPlayback && !player.motion.equals("JUMP_UP")
                    && !player.motion.equals("FALL")) { state.vx = 0f; state.vz = 0f; state.vh = 0f; }
            // packetNanos was just reset on a change, so the lead is about 0.033 s right after a
            // packet. It never exceeds 0.1 s ahead of the reported position.
            float lead = FastMath.clamp((receivedNanos - state.packetNanos) / 1_000_000_000f + 0.033f, 0f, 0.1f);
            var position = remoteTarget.set(player.x + state.vx * lead, 0.5f + player.height + state.vh * lead,
                    player.z + state.vz * lead);
            // A new avatar is placed at the target directly, so it does not slide in from the
            // origin.
            if (avatar == null) {
                avatar = createAvatar(player.user, false, player.appearance);
                avatar.setLocalTranslation(position);
                avatar.setUserData("serverX", player.x);
                avatar.setUserData("serverZ", player.z);
                avatar.setUserData("facingYaw", player.yaw * FastMath.DEG_TO_RAD);
                avatarNodes.put(key, avatar);
                rootNode.attachChild(avatar);
            } else if (occupiedVehicle == null) {
                avatar.getLocalTranslation().interpolateLocal(position, placement);
            }
            // A seated avatar is pinned to its seat. The smoothing state is synced to the server
            // position and its velocity zeroed, so leaving the vehicle does not extrapolate from
            // stale motion.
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
            // The appearance is rebuilt only when it differs from the value stored on the node.
            if (!player.appearance.equals(currentAppearance)) { applyAppearance(avatar, player.appearance); avatar.setUserData("appearance", player.appearance); }
            // Leaving ragdoll restores the pose before a normal animation is set again.
            if (!player.motion.equals("RAGDOLL")) {
                PlayerRagdoll existing = remoteRagdolls.remove(avatar);
                if (existing != null) existing.restore();
                setRemoteAnimation(avatar, player.motion);
            }
            if (fishing != null) fishing.equipment(avatar, player.rod && player.vehicleSeat.isBlank() && !player.motion.startsWith("SWIM")
                    && !player.motion.equals("RAGDOLL"), player.motion);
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
            // Travel direction needs the previous position, which exists only once facingInit is
            // set. Movements under 0.001 units keep the last facing, so jitter does not spin the
            // avatar.
            if (horizontalPlayback && state.facingInit) {
                float dx = player.x - state.lastX;
                float dz = player.z - state.lastZ;
                if (dx * dx + dz * dz > 1e-6f) yaw = FastMath.atan2(-dx, -dz);
                else yaw = state.facingYaw;
            }
            state.lastX = player.x;
            state.lastZ = player.z;
            state.facingYaw = yaw;
            // On the first frame the blend starts from the target itself, so the avatar does not
            // turn in from yaw 0.
            yaw = smoothAngle(state.facingInit ? state.visualYaw : yaw, yaw, placement);
            state.visualYaw = yaw;
            state.facingInit = true;
            avatar.setLocalRotation(occupiedVehicle == null ? bodyScratch.fromAngleAxis(yaw, Vector3f.UNIT_Y)
                    : bodyScratch.fromAngles(occupiedVehicle.pitch, occupiedVehicle.yaw, occupiedVehicle.roll));
            if (fishing != null) fishing.remoteCast(avatar, player.rod && player.motion.startsWith("FISH_")
                    && occupiedVehicle == null, player.motion, player.x, player.z,
                    player.yaw * FastMath.DEG_TO_RAD, tpf);
            if (player.motion.equals("RAGDOLL")) {
                var ragdoll = remoteRagdolls.get(avatar);
                if (ragdoll == null) {
                    // Any pending animation blend is dropped before the ragdoll takes over the
                    // model.
                    animationTransitions.remove(avatar);
                    ragdoll = new PlayerRagdoll(avatarModels.get(avatar), avatarComposers.get(avatar),
                            new Vector3f(0, -1, 0));
                    remoteRagdolls.put(avatar, ragdoll);
                }
                // Softly track the server's centre.
                var centre = ragdoll.centre();
                // Only a fraction min(1, 10·tpf) of the offset is applied each frame, so the
                // ragdoll drifts toward the server position instead of jumping.
                ragdoll.shift(new Vector3f(player.x - centre.x, 0, player.z - centre.z).multLocal(Math.min(1f, tpf * 10f)));
                ragdoll.update(tpf, (x, z, current) -> supportHeightAt(x, z, current, 0f));
            }
        }
        // Keys are collected first because removing from avatarNodes while iterating its key set
        // would throw ConcurrentModificationException.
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
        // The thread polls the bridge off the render thread. Scene and chat state are changed only
        // inside enqueue, which runs on the render thread.
        Thread chatThread = new Thread(() -> {
            String lastInputSeen = "";
            while (running) {
                try {
                    // Guarded newest-wins refresh: the UI only accepts a payload whose
                    // server revision is not older than the one shown.
                    String areaPayload = bridge.command("AREA_MESSAGES|UUO|" + area);
                    if (areaPayload != null && areaPayload.startsWith("AREA_MESSAGES_FULL|") && !areaPayload.equals(areaChatSnapshot)) {
                        List<ChatLine> parsed = parseChat(areaPayload);
                        enqueue(() -> {
                            // A payload without a numeric revision ranks -1, below any parsed
                            // revision. A reply that arrives late cannot overwrite newer history.
                            if (historyRevision(areaPayload) >= historyRevision(areaChatSnapshot)) {
                                areaChatSnapshot = areaPayload;
                                areaChat = parsed;
                                renderChat();
                            }
                            return null;
                        });
                    }
                    String friendsPayload = bridge.command("FRIENDS");
                    if (friendsPayload != null && friendsPayload.startsWith("FRIENDS|") && !friendsPayload.equals(friendsSnapshot)) {
                        friendsSnapshot = friendsPayload;
                        List<String> names = new ArrayList<>();
                        // This skips the 8-character "FRIENDS|" prefix. Each decoded line is
                        // tab-separated: a Base64 name, then a relation. Only "friend" entries are
                        // kept.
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
                    if (chatTab.startsWith("DM:")) {
                        String peer = chatTab.substring(3);
                        String payload = bridge.command("DM_MESSAGES|" + peer);
                        if (payload != null && payload.startsWith("DM_MESSAGES|")) {
                            if (!payload.equals(dmChatSnapshot)) {
                                List<ChatLine> parsed = parseChat(payload);
                                enqueue(() -> {
                                    // The tab may have changed while the request was in flight. A
                                    // reply for another peer is dropped.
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

                    String input = chatInput;
                    if (!input.equals(lastInputSeen)) {
                        lastInputSeen = input;
                        lastTypedAt = System.currentTimeMillis();
                        // "Typing" is announced only when the input has changed and is non-blank
                        // in the area tab.
                        if (chatTab.equals("AREA") && !input.isBlank()) { bridge.command("AREA_TYPING|UUO|" + area + "|true"); typingSent = true; }
                    }
                    // The "stopped" state is sent once, when the input is cleared or unchanged for
                    // more than 2 s.
                    if (typingSent && (chatInput.isBlank() || System.currentTimeMillis() - lastTypedAt > 2000)) {
                        bridge.command("AREA_TYPING|UUO|" + area + "|false"); typingSent = false;
                    }
                    String typingPayload = bridge.command("AREA_TYPERS|UUO|" + area);
                    if (typingPayload != null && typingPayload.startsWith("AREA_TYPERS|")) {
                        // This skips the 12-character "AREA_TYPERS|" prefix.
                        String list = new String(Base64.getDecoder().decode(typingPayload.substring(12)), StandardCharsets.UTF_8).trim();
                        String text = list.isBlank() ? "" : list.replace("\\n", ", ") + " is typing…";
                        if (!text.equals(typingText)) { typingText = text; enqueue(() -> { renderChat(); return null; }); }
                    }
                    String call = bridge.command("CALL_STATUS");
                    if (call != null && !call.equals(callState)) { callState = call; enqueue(() -> { renderChat(); return null; }); }
                    Thread.sleep(750);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception ignored) {
                    try { Thread.sleep(1250); } catch (InterruptedException lost) { Thread.currentThread().interrupt(); return; }
                }
            }
        }, "UUO-Area-Chat");
        // As a daemon, the thread does not keep the JVM alive after the game exits.
        chatThread.setDaemon(true);
        chatThread.start();
    }

    private static long historyRevision(String payload) {
        try { return Long.parseLong(payload.split("\\|", 3)[1]); } catch (Exception ignored) { return -1; }
    }

}
