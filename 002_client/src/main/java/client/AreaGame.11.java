package client;

import com.jme3.anim.AnimComposer;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.font.BitmapText;
import com.jme3.material.MatParam;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class AreaGame extends SimpleApplication {
    /**
     * Names of held input actions. A concurrent set, so other threads can add and remove names
     * while the update loop reads them.
     */
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    private volatile boolean networkFrozen;
    private final Vector3f cameraTarget = new Vector3f();
    private final Vector3f lookTarget = new Vector3f();
    private final Quaternion capsuleScratch = new Quaternion();
    private final Quaternion modelScratch = new Quaternion();

    private static final class HudGif {
        final List<Image> frames = new ArrayList<>();
        final int[] delays;
        final int repetitions;
        final long duration;
        final Texture2D texture;
        final long started = System.nanoTime();
        int frame;
        long updates;

        /**
         * Needs at least one decoded frame, since the texture starts on frames.get(0). An empty
         * GIF throws here.
         */
        HudGif(GifAnimation decoded) {
            this.delays = decoded.delays;
            this.repetitions = decoded.repetitions;
            this.duration = decoded.duration;
            AWTLoader loader = new AWTLoader();
            for (BufferedImage frame : decoded.frames) {
                // Frames are converted once, flipped vertically, so playback only swaps images.
                frames.add(loader.load(frame, true));
            }
            texture = new Texture2D(frames.get(0));
            texture.setMagFilter(Texture.MagFilter.Bilinear);
            texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps);
        }

        void update(long now) {
            // Playback time is the milliseconds since this object was built, so every HudGif
            // starts at its own first frame.
            int next = GifAnimation.frameAt((now - started) / 1_000_000L, delays, repetitions, duration);
            // The texture is touched only on a frame change. updates counts those changes, which
            // the animation preview checks.
            if (next != frame) {
                frame = next;
                texture.setImage(frames.get(frame));
                updates++;
            }
        }
    }

    private long chatRevision;
    /**
     * These sentinels make the first frame always count as a change: no revision equals
     * Long.MIN_VALUE at the start, and NaN never equals any eased value.
     */
    private long chatOverlayRevision = Long.MIN_VALUE;
    private float chatOverlayEased = Float.NaN;
    private final Map<Node, AnimComposer> avatarComposers = new HashMap<>();
    private final Map<Node, Node> avatarCapsules = new HashMap<>();
    private final Map<Node, Spatial> avatarModels = new HashMap<>();
    private final Map<Node, AnimationTransition> animationTransitions = new HashMap<>();
    private Node localPlayer;
    private FishingGame fishing;
    private WorldLighting worldLighting;
    private volatile float x;
    private volatile float groundZ;
    private volatile float height;
    private float verticalSpeed;
    private float targetYaw;
    private volatile float visualYaw;
    private float cameraYaw;
    private float cameraPitch = 0.20f;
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
    private BitmapText connectionText;
    private final Node speakerGui = new Node("Speaking-Players");
    private final Node chatGui = new Node("Area-Chat-HUD");
    private final Node chatWindowGui = new Node("Area-Chat-Window");
    private float chatWindowOriginX;
    private float chatWindowOriginY;
    private final Map<String, HudGif> chatMedia = new LinkedHashMap<>();
    private volatile List<ChatLine> areaChat = List.of();
    private volatile boolean chatOpen;
    private float chatProgress;
    private volatile String chatInput = "";
    private HudUnreadCounts hudUnread = new HudUnreadCounts(0, 0);
    private volatile boolean menuOpen;
    private boolean sprinting;
    private volatile boolean movingNow;
    private volatile boolean movingBackwardNow;
    private String movementIntent = "";
    private boolean jumpLatch;
    private PlayerRagdoll ragdoll;
    private boolean wasCrouching;
    private float crouchTransitionRemaining;
    private volatile String crouchTransitionMotion = "";
    private volatile MovementSnapshot movementSnapshot = new MovementSnapshot(0, 0, 0, 0, false, "IDLE");
    private volatile String vehicleSeat = "";
    private final boolean swimPreview = Boolean.getBoolean("uuo.swim.preview");
    private final boolean heliPreview = Boolean.getBoolean("uuo.heli.preview");
    private final boolean hudPreview = Boolean.getBoolean("uuo.hud.preview");
    private final boolean fishingPreview = Boolean.getBoolean("uuo.fishing.preview");
    private final boolean previewMode
            = swimPreview || heliPreview || hudPreview || fishingPreview;
    private ScreenshotAppState screenshotState;
    private float previewSeconds;

    private boolean previewCaptured;
    private int previewShots;
    private boolean hudInputChecked;
    private boolean hudDeliveryChecked;

    private String chatSendStatus = "";
    private float chatPanelHeight;

    private record MovementSnapshot(
            float x,
            float z,
            float height,
            float yaw,
            boolean crouching,
            String motion) {}

    private void updateWorld(float tpf) {
        if (worldLighting != null) {
            worldLighting.update(tpf);
        }
        // Optional repeatable capture run for HUD UI changes.
        if (previewMode && !previewCaptured && !fishingPreview) {
            previewSeconds += tpf;
            if (hudPreview && Boolean.getBoolean("uuo.preview.verify")
                    && !hudInputChecked && previewSeconds >= 1f) {
                hudInputChecked = true;
                verifyHudInput();
            }
            if (hudPreview && Boolean.getBoolean("uuo.preview.verify")
                    && hudInputChecked && !hudDeliveryChecked && previewSeconds >= 1.8f) {
                // Passing needs exactly three history lines and an empty send status.
                if (areaChat.size() != 3 || !chatSendStatus.isEmpty()) {
                    throw new IllegalStateException("Chat delivery failed: "
                            + areaChat.size() + " / " + chatSendStatus);
                }
                hudDeliveryChecked = true;
                System.out.println("HUD DELIVERY PASS: clicked Send, emoji and GIF all returned in history");
            }
            if (hudPreview && Boolean.getBoolean("uuo.preview.failure")
                    && !hudDeliveryChecked && previewSeconds >= 1.8f) {
                if (!chatInput.equals("Keep my failed message") || !chatSendStatus.startsWith("Not sent:")) {
                    throw new IllegalStateException("Send failure was swallowed");
                }
                hudDeliveryChecked = true;
                System.out.println("HUD FAILURE PASS: rejection visible and draft preserved");
            }
            if (hudPreview && Boolean.getBoolean("uuo.preview.speaking")) {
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
                // The scripted keys are cleared and re-added every frame, so only one key is held
                // in each phase.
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
                // The stop is delayed on a separate thread so frames keep rendering and the
                // screenshot requested this frame can still be taken. Once previewCaptured is true
                // this block never runs again, so only one such thread starts.
                new Thread(() -> {
                    // An interrupt cuts the delay short, but the stop is still requested.
                    try { Thread.sleep(800); } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                    requestStop();
                }, "Preview-Stop").start();
            }
        }

        if (networkFrozen) {
            showConnectionNotice();
        } else {
            connectionText.setCullHint(Spatial.CullHint.Always);
        }
        updateRedLight(tpf);
        updateChatGifs();
        advanceAnimationTransitions(tpf);
        updateMenuGlow(tpf);
        // The chat window always gets full perspective, 1f. The profile overlay below uses the
        // eased value instead.
        applyChatPerspective(chatWindowGui, 0f, chatPanelHeight / 2f, 1f);
        float target = chatOpen ? 1f : 0f;
        // Frame-rate independent easing. At 60 fps the gap shrinks by 1 - e^(-13/60), about 19.5%
        // per frame.
        chatProgress += (target - chatProgress)
                * (1f - (float) Math.exp(-tpf * 13f));
        // Smoothstep 3p² - 2p³. For example p = 0.25 gives 0.156 and p = 0.5 gives 0.5.
        float eased = chatProgress * chatProgress * (3f - 2f * chatProgress);
        // The chat profile shrinks while collapsed.
        float profileScale = 0.58f + 0.42f * eased;
        chatGui.setLocalScale(profileScale);
        // Scaling happens about the origin, so this offset keeps the point (26, 22) fixed. At
        // scale 0.58: 0.58·26 + 10.92 = 26.
        chatGui.setLocalTranslation(26f * (1f - profileScale),
                22f * (1f - profileScale), 0f);
        // The overlay is rebuilt only when the chat content or the easing has changed.
        boolean chatOverlayChanged = chatRevision != chatOverlayRevision
                || eased != chatOverlayEased;
        if (chatOverlayChanged) {
            chatOverlayRevision = chatRevision;
            chatOverlayEased = eased;
            applyChatPerspective(chatGui, 26f,
                    124f + Math.min(850f,
                            settings.getHeight() / hudScale() - 175f) / 2f, eased);
            for (Spatial child : chatWindowGui.getChildren()) {
                if (child instanceof Geometry g) {
                    // The per-geometry tint is created once and kept in user data. Later frames
                    // only change its alpha.
                    ColorRGBA tint = (ColorRGBA) g.getUserData("chatTint");
                    if (tint == null) {
                        MatParam param = g.getMaterial().getParam("Color");
                        // The clone keeps the alpha writes off the colour object the parameter
                        // held. Geometries without a Color parameter start from opaque white.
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
        chatWindowGui.setLocalScale(0.96f + 0.04f * eased,
                0.96f + 0.04f * eased, 1f);
        chatWindowGui.setLocalTranslation(
                chatWindowOriginX - 18f * (1f - eased),
                chatWindowOriginY - 12f * (1f - eased), 0f);
        // Below 0.001 the window counts as fully closed and is not drawn.
        chatWindowGui.setCullHint(eased < 0.001f
                ? Spatial.CullHint.Always : Spatial.CullHint.Never);
        runUpdateCountdown(tpf);

        // While the ragdoll runs, all local input, posture and camera handling is skipped.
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
            // Latching stops the same held press from re-triggering once the ragdoll ends.
            jumpLatch = true;
            // Dropping the transition lets the ragdoll start from the current composer pose.
            animationTransitions.remove(localPlayer);
            // The launch velocity is 4 units/s along the facing direction when moving, and it
            // keeps the current vertical speed.
            ragdoll = new PlayerRagdoll(avatarModels.get(localPlayer), avatarComposers.get(localPlayer),
                    new Vector3f(movingNow ? -FastMath.sin(visualYaw) * 4f : 0f,
                            verticalSpeed,
                            movingNow ? -FastMath.cos(visualYaw) * 4f : 0f));
            return;
        }

        if (fishing != null) {
            fishing.update(tpf, x, groundZ, height, !vehicleSeat.isBlank(),
                    swimming || WaterRegions.swimming(x, groundZ, height),
                    menuOpen || chatOpen, localPlayer);
            fishing.equipment(localPlayer, fishing.equipped() && vehicleSeat.isBlank()
                    && !WaterRegions.swimming(x, groundZ, height), fishing.motion());
            if (fishing.active()) {
                // Clearing held keys stops movement and turning for the rest of this frame.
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
        if (menuOpen || (fishing != null && fishing.inventoryOpen())) {
            updateRemotePlayers(tpf);
            updateIdleVehicles(tpf);
            return;
        }
        if (!vehicleSeat.isBlank()) {
            updateRemotePlayers(tpf);
            updateOccupiedVehicle(tpf);
            updateIdleVehicles(tpf);
            // While a seat is set, occupied() is expected to return the ride.
            Vehicle ride = occupied();
            movementSnapshot = new MovementSnapshot(x, groundZ, height,
                    ride.yaw * FastMath.RAD_TO_DEG, false,
                    "DRIVER".equals(vehicleSeat) ? "DRIVER" : "PASSENGER");
            // The camera eases behind the vehicle unless the player is dragging it.
            if (!cameraDragging) {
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
            // The camera moves toward its goal at 7·tpf, capped at 1, so it always stays between
            // its old and new position.
            cam.setLocation(cam.getLocation().interpolateLocal(
                    cameraPosition, Math.min(1f, tpf * 7f)));
            // Fixed side view for the first helicopter preview screenshot.
            if (heliPreview && previewShots == 0) {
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
        swimming = WaterRegions.swimming(x, groundZ, height);
        // Entering water cancels any posture and any transition at once.
        if (swimming) { crouching = false; prone = false; postureTransitionRemaining = 0; crouchTransitionRemaining = 0; crouchTransitionMotion = ""; postureTransitionMotion = ""; }
        sprinting = held.contains("Sprint") && !crouching && !prone && !swimming;
        // No forward or backward movement while a posture change plays.
        boolean crouchTransitionActive = crouchTransitionRemaining > 0f
                || postureTransitionRemaining > 0f;
        // Turning stays allowed during a posture change. Only forward and back input is zeroed.
        float forward = crouchTransitionActive ? 0f
                : (held.contains("Forward") ? 1f : 0f)
                - (held.contains("Back") ? 1f : 0f);
        float turn = (held.contains("Left") ? 1f : 0f)
                - (held.contains("Right") ? 1f : 0f);
        boolean moving = forward != 0f;
        movingNow = moving;
        movingBackwardNow = forward < 0f;
        String intent = forward > 0f ? "FORWARD" : forward < 0f ? "BACK" : "";
        // On a new movement direction the heading snaps to the camera, turned by π when moving
        // backward.
        if (moving && !intent.equals(movementIntent)) {
            targetYaw = cameraYaw
                    + (forward < 0f ? FastMath.PI : 0f);
            movementIntent = intent;
        }

        if (moving) {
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
            // Speed scales with alignment. A 0 rad offset gives full speed, 0.4 rad half speed,
            // and 0.8 rad or more stops the player.
            float aligned = FastMath.clamp(1f - difference / 0.80f, 0f, 1f);
            float speed = (swimming ? 1.8f : prone ? 1.25f
                    : crouching ? 2.2f : sprinting ? 8.2f : 4.1f) * aligned;
            float dx = -FastMath.sin(visualYaw);
            float dz = -FastMath.cos(visualYaw);
            // Positions stay inside the ±45 square.
            float wantX = FastMath.clamp(x + dx * speed * tpf, -45f, 45f);
            float wantZ = FastMath.clamp(groundZ + dz * speed * tpf, -45f, 45f);
            // If the diagonal step is blocked, the player slides along whichever single axis is
            // free.
            if (!walkBlocked(wantX, wantZ)) {
                x = wantX;
                groundZ = wantZ;
            } else if (!walkBlocked(wantX, groundZ)) {
                x = wantX;
            } else if (!walkBlocked(x, wantZ)) {
                groundZ = wantZ;
            }
        }
        // Wrapping keeps targetYaw in [-π, π] so repeated turning doesn't grow it without limit.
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
        // Leaving the water more than 0.25 above the support turns into a fall rather than a snap
        // down.
        if (swimming && !WaterRegions.swimming(x, groundZ, height)) {
            swimming = false;
            float exitGround = supportHeightAt(x, groundZ, height, 0.62f);
            if (height > exitGround + 0.25f) {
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
            height = WaterRegions.swimHeight(x, groundZ, height,
                    held.contains("Jump") ? 1f
                            : held.contains("Crouch") ? -1f : 0f, tpf);
        } else {
            if (!held.contains("Jump")) jumpLatch = false;
            // A jump needs a free latch, no posture or transition, and feet within 0.001 of the
            // support.
            if (!crouchTransitionActive && !crouching && !prone && held.contains("Jump") && !jumpLatch
                    && height <= supportHeightAt(x,groundZ,height,0.62f)+0.001f && !airborne) {
                jumpLatch = true;
                airborne = true;
                // With gravity at 15, a jump speed of 6 peaks after 0.4 s at 6²/(2·15) = 1.2
                // units.
                verticalSpeed = 6f;
                jumpPhase = "up";
                setAnimation(localPlayer, "JumpUp", true);
            }
            if (airborne) {
                height += verticalSpeed * tpf;
                verticalSpeed -= 15f * tpf;
                // NEGATIVE_INFINITY means no ramp overhead. The head, at height + 1.5, is stopped
                // 0.22 below a ramp only while rising and only if the feet are still under it.
                float overhead = rampHeightAt(x, groundZ);
                if (overhead != Float.NEGATIVE_INFINITY && verticalSpeed > 0f
                        && height + 1.5f > overhead - 0.22f && height + 0.62f < overhead) {
                    height = overhead - 0.22f - 1.5f;
                    verticalSpeed = 0f;
                }
                // The switch to the fall phase happens once, at the apex.
                if (verticalSpeed <= 0f && !"fall".equals(jumpPhase)) {
                    jumpPhase = "fall";
                    setAnimation(localPlayer, "Fall", true);
                }
                float landing = supportHeightAt(x, groundZ, height, 0.62f);
                if (height <= landing) {
                    height = landing;
                    verticalSpeed = 0f;
                    airborne = false;
                    jumpPhase = "land";
                    setAnimation(localPlayer, "JumpLand", true);
                }
            } else {
                // Steps up snap at once, while drops are followed at 4 units/s at most, about
                // 0.067 per frame at 60 fps.
                height = Math.max(supportHeightAt(x, groundZ, height, 0.62f), height - 4f * tpf);
            }
        }
        localPlayer.setLocalTranslation(x, 0.50f + height, groundZ);
        if (crouchTransitionRemaining > 0f) {
            crouchTransitionRemaining = Math.max(0f, crouchTransitionRemaining - tpf);
            if (crouchTransitionRemaining <= 0f) crouchTransitionMotion = "";
        }
        if (!airborne && postureTransitionRemaining <= 0f) {
            if ("land".equals(jumpPhase)) {
                // Leave the landing phase once the JumpLand clip has nearly finished.
                AnimComposer c = avatarComposers.get(localPlayer);
                // The landing phase ends 0.03 s before the JumpLand clip's end, after 0.25 s when
                // there is no clip, or at once without a composer.
                if (c == null || c.getTime() >= (c.getAnimClip("JumpLand") == null ? 0.25
                        : c.getAnimClip("JumpLand").getLength() - 0.03)) jumpPhase = "";
            }
            if (jumpPhase.isBlank() && crouchTransitionRemaining <= 0f
                    && (fishing == null || !fishing.active())) setAnimation(localPlayer, swimming
                    ? (moving ? "Swimming" : "SwimIdle")
                    : prone ? (moving ? "ProneWalk" : "ProneIdle")
                    : crouching ? (moving ? "CrouchWalk" : "Crouch")
                    : moving ? (sprinting ? "Run" : "Walk") : "Idle");
        }
        // Priority for the sent motion: posture leg, crouch transition, swimming, air, landing,
        // then the steady posture and gait.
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

        // Active fishing overrides both the sent motion and the local animation.
        if (fishing != null && fishing.active()) {
            netMotion = fishing.motion();
            setAnimation(localPlayer, netMotion.equals("FISH_CAST") ? "FishingCast"
                    : netMotion.equals("FISH_REEL") ? "FishingReel" : "FishingIdle");
        }

        // A new record is published each frame, so readers on other threads see x, z, height, yaw
        // and motion from the same frame. Yaw is sent in degrees.
        movementSnapshot = new MovementSnapshot(x, groundZ, height,
                (fishing != null && fishing.active() ? fishing.castingYaw() : visualYaw) * FastMath.RAD_TO_DEG,
                crouching, netMotion);
        updateRemotePlayers(tpf);

        // Orbit offset: at pitch 0.20 about 98% of the reach is horizontal and about 20% vertical.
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
        // The swim preview overrides the normal camera after it has been placed, with a fixed side
        // view.
        if (swimPreview) {
            cam.setLocation(new Vector3f(x + 6f, 2.10f + height, groundZ));
            cam.lookAt(new Vector3f(x, 0.90f + height, groundZ), Vector3f.UNIT_Y);
        }
    }

}
