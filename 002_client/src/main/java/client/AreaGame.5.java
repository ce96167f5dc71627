package client;

import com.jme3.anim.AnimComposer;
import com.jme3.anim.tween.action.LinearBlendSpace;
import com.jme3.app.SimpleApplication;
import com.jme3.asset.TextureKey;
import com.jme3.font.BitmapText;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.Control;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Cylinder;
import com.jme3.scene.shape.Sphere;
import com.jme3.texture.Texture;
import com.jme3.ui.Picture;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

final class AreaGame extends SimpleApplication {
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    private final Map<String, Node> avatarNodes = new HashMap<>();
    private final Map<Node, AnimComposer> avatarComposers = new HashMap<>();
    private final Map<Node, Node> avatarCapsules = new HashMap<>();
    private final Map<Node, Spatial> avatarModels = new HashMap<>();
    private final Map<Node, String> avatarAnimations = new HashMap<>();
    private final Map<Node, AnimationTransition> animationTransitions = new HashMap<>();
    private long transitionSequence;
    private Node localPlayer;
    private FishingGame fishing;
    private String jumpPhase = "";
    private BitmapText connectionText;
    private Picture updateBanner;
    private final Node menuGui = new Node("Pause-Menu");
    private final Node speakerGui = new Node("Speaking-Players");
    private final Node chatGui = new Node("Area-Chat-HUD");
    private final Node chatWindowGui = new Node("Area-Chat-Window");
    private final Node chatBubbleGui = new Node("Area-Chat-Bubbles");
    private float crouchTransitionRemaining;
    private volatile String crouchTransitionMotion = "";
    private final Vehicle[] vehicles = {car, helicopter, boat};
    private final Preferences preferences = Preferences.userNodeForPackage(AreaGame.class);

    private void driveHelicopter(Vehicle v, float tpf) {
        float pitchInput = (held.contains("Forward") ? 1f : 0f) - (held.contains("Back") ? 1f : 0f);
        float rollInput = (held.contains("Left") ? 1f : 0f) - (held.contains("Right") ? 1f : 0f);
        float collective = (held.contains("Jump") ? 1f : 0f) - (held.contains("Crouch") ? 1f : 0f);
        float groundY = v.groundY() + supportHeightAt(v.x, v.z, v.y - v.groundY(), 0.55f);
        // The 0.05 margin keeps a helicopter resting on the ground from counting as airborne.
        boolean airborne = v.y > groundY + 0.05f;
        v.rotorSpin += (!airborne && !(collective > 0f) ? 19f : 34f) * tpf;
        // The blend weight is capped at 1 so a long frame cannot overshoot the target rise rate of
        // collective * 7.5. At tpf 0.0167 the weight is about 0.053 per frame.
        v.verticalSpeed = FastMath.interpolateLinear(Math.min(1f, tpf * 3.2f), v.verticalSpeed, collective * 7.5f);
        v.y += v.verticalSpeed * tpf;
        // Landing zeroes only downward speed, so a rising helicopter can still lift off from the
        // ground.
        if (v.y < groundY) {
            v.y = groundY;
            v.verticalSpeed = Math.max(0f, v.verticalSpeed);
        }
        if (v.y > 58f) {
            v.y = 58f;
            v.verticalSpeed = Math.min(0f, v.verticalSpeed);
        }
        float responsiveness = Math.min(1f, tpf * 3.4f);
        v.pitch = FastMath.interpolateLinear(responsiveness, v.pitch, airborne ? -pitchInput * 0.34f : 0f);
        v.roll = FastMath.interpolateLinear(responsiveness, v.roll, airborne ? rollInput * 0.4f : 0f);
        if (airborne) {
            // Dividing by the 0.4 maximum roll turns the tilt back into a -1..1 input, so full
            // roll turns at 1.35 rad/s. Line 77 does the same with the 0.34 maximum pitch, giving
            // a speed change of 15 per second.
            v.yaw = wrapAngle(v.yaw + ((v.roll / 0.4f) * 1.35f * tpf));
            v.speed += (-v.pitch / 0.34f) * 15f * tpf;
            v.strafeSpeed += (v.roll / 0.4f) * 5.5f * tpf;
        }
        // Multiplying by pow(0.3, tpf) keeps 30% of the speed per second whatever the frame rate:
        // two 0.5 s frames each multiply by about 0.548, which together is 0.3.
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
        // Blocked moves leave the position unchanged and reverse 30% of the speed, which gives a
        // small bounce. The test uses radius 1.5 at the current height.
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
        v.yawRate = airborne ? (v.roll / 0.4f) * 1.35f : 0f;
        // The ±46 bound is applied after the blocked test, so clamping never undoes a collision.
        v.x = FastMath.clamp(v.x, -46f, 46f);
        v.z = FastMath.clamp(v.z, -46f, 46f);
    }

    private void updateIdleVehicles(float tpf) {
        Vehicle driven = occupied();
        for (Vehicle v : vehicles) {
            // Clearing the release time makes the one-second grace period start fresh each time a
            // driver leaves.
            if (v == driven || remotelyDriven(v)) { v.releasedNanos = 0L; continue; }
            // A networked vehicle keeps its last state for one second after release before local
            // idle physics take over. A value of 0 means the timer has not started.
            if (v.netInit) {
                if (v.releasedNanos == 0L) v.releasedNanos = System.nanoTime();
                if (System.nanoTime() - v.releasedNanos < 1_000_000_000L) continue;
                v.resetHistory(); v.releasedNanos = 0L;
            }
            v.speed *= FastMath.pow(0.12f, tpf);
            v.strafeSpeed *= FastMath.pow(0.12f, tpf);
            if (v.floats()) {
                v.velX *= FastMath.pow(0.12f, tpf); v.velZ *= FastMath.pow(0.12f, tpf);
                v.y = floatHeight(v, tpf);
                v.velY = 0f; v.yawRate = 0f;
                v.roll = FastMath.interpolateLinear(Math.min(1f, tpf * 2.4f), v.roll, 0f);
                v.pitch = FastMath.interpolateLinear(Math.min(1f, tpf * 2.4f), v.pitch, 0f);
                v.apply(); continue;
            }
            float groundY = v.groundY() + supportHeightAt(v.x, v.z, v.y - v.groundY(), 0.55f);
            // An idle helicopter sinks at 2.6 per second while above ground. Other vehicles fall
            // under a gravity of 24.
            if ("HELI".equals(v.type)) {
                if (v.y > groundY + 0.05f) {
                    v.rotorSpin += 12f * tpf;
                }
                v.verticalSpeed = FastMath.interpolateLinear(Math.min(1f, tpf * 2f), v.verticalSpeed, v.y > groundY ? -2.6f : 0f);
            } else {
                v.verticalSpeed -= 24f * tpf;
            }
            v.y += v.verticalSpeed * tpf;
            if (v.y <= groundY) {
                v.y = groundY;
                v.verticalSpeed = 0f;
            }
            // Only vertical velocity is kept for idle vehicles, so they report no horizontal drift
            // while their speed decays.
            v.velX = 0f; v.velY = v.verticalSpeed; v.velZ = 0f; v.yawRate = 0f;
            v.rollVelocity *= FastMath.pow(0.12f, tpf);
            v.roll = FastMath.interpolateLinear(Math.min(1f, tpf * 3f), v.roll, 0f);
            v.pitch = FastMath.interpolateLinear(Math.min(1f, tpf * 3f), v.pitch, 0f);
            v.apply();
        }
    }


    private Node createAvatar(String session, boolean local, String initialAppearance) {
        Node node = new Node("Player-" + session);
        Spatial model = assetManager.loadModel("models/player.glb");
        WorldLighting.lightAvatar(this, model);
        avatarModels.put(node, model);
        model.setLocalScale(0.72f);
        model.setLocalTranslation(0f, -0.5f, 0f);
        // The model is turned half a turn about Y. The node's front is -Z, where Direction-Front
        // sits.
        model.rotate(0f, (float) Math.PI, 0f);
        node.attachChild(model);
        // The raw requested value is stored even if invalid. applyAppearance alone falls back to
        // Tex_Human_A.
        node.setUserData("appearance", initialAppearance);
        applyAppearance(model, initialAppearance);
        // The capsule must be registered by addFaintCapsule before applyMarkerVisibility can hide
        // it.
        addDirectionMarkers(node);
        addFaintCapsule(node);
        applyMarkerVisibility(node);
        AnimComposer composer = findControl(model, AnimComposer.class);
        // Avatars without an AnimComposer get no composer entry, so setAnimation does nothing for
        // them, and fishing is not installed.
        if (composer != null) {
            avatarComposers.put(node, composer);
            setAnimation(node, "Idle");
            if (fishing != null) fishing.install(node, model, composer);
        }
        return node;
    }

    private static boolean validAppearance(String value) {
        if (value == null) return false;
        for (String item : APPEARANCES) if (item.equals(value)) return true;
        return false;
    }

    private void applyAppearance(Spatial spatial, String value) {
        if (!validAppearance(value)) value = "Tex_Human_A";
        TextureKey key = new TextureKey("textures/human/" + value + ".png", false);
        Texture texture = assetManager.loadTexture(key);
        applyTexture(spatial, texture);
    }

    private void applyTexture(Spatial spatial, Texture texture) {
        // The fishing equipment subtree and the marker geometries keep their own materials.
        if ("Fishing equipment".equals(spatial.getName())) return;
        if (spatial instanceof Geometry geometry
                && !geometry.getName().startsWith("Direction-") && !geometry.getName().startsWith("Capsule-")) {
            // A copy is textured so the material object the geometry had before is left untouched.
            Material material = geometry.getMaterial().clone();
            // The first map parameter the material defines wins. If it defines none, the copy is
            // set back unchanged.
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
    private volatile boolean markersVisible = preferences.getBoolean("admin.markers", false);
    private boolean hudInputChecked;
    private boolean hudDeliveryChecked;

    private void applyMarkerVisibility(Node node) {
        Spatial.CullHint hint = markersVisible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always;
        Node capsule = avatarCapsules.get(node);
        if (capsule != null) capsule.setCullHint(hint);
        for (Spatial child : node.getChildren()) {
            // Only direct children named Direction- are affected. The capsule is reached through
            // avatarCapsules.
            if (child.getName() != null && child.getName().startsWith("Direction-")) child.setCullHint(hint);
        }
    }

    private void applyMarkerVisibilityToAll() {
        if (localPlayer != null) applyMarkerVisibility(localPlayer);
        for (Node avatar : avatarNodes.values()) applyMarkerVisibility(avatar);
    }


    private void addDirectionMarkers(Node node) {
        float y = 0.48f;
        float distance = 0.43f;
        // Box sizes are half extents, so each marker is a 0.24 cube. Front is -Z green, right +X
        // blue, back +Z red, left -X yellow.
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
        // The cylinder's axis is turned upright. Centred at 0.45 with height 1.1, it spans -0.10
        // to 1.00, where the two end spheres sit.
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
        geometry.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // Depth writes are off so overlapping capsule parts do not hide one another.
        geometry.getMaterial().getAdditionalRenderState().setDepthWrite(false);
        geometry.setQueueBucket(RenderQueue.Bucket.Transparent);
        return geometry;
    }

    /**
     * The search is depth-first and returns the first match, or null.
     */
    private <T extends Control> T findControl(Spatial spatial, Class<T> type) {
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
        String current = avatarAnimations.get(node);
        boolean jumpName = name.equals("JumpUp") || name.equals("Fall") || name.equals("JumpLand");
        // A repeat of the current clip is ignored unless a restart is asked for. Jump clips are
        // never restarted this way.
        if (name.equals(current) && (!restart || jumpName)) return;
        AnimComposer composer = avatarComposers.get(node);
        // A missing composer or clip leaves the recorded animation unchanged.
        if (composer == null || composer.getAnimClip(name) == null) return;
        String previous = current;
        // JumpUp, JumpLand and FishingCast play once. Every other clip loops.
        boolean loops = !name.equals("JumpUp") && !name.equals("JumpLand") && !name.equals("FishingCast");
        // && binds tighter than ||, so this is true when the new name is a jump clip, or when the
        // previous clip was one.
        boolean sameJumpPhase = jumpName || previous != null && (previous.equals("JumpUp") || previous.equals("Fall") || previous.equals("JumpLand"));
        if (sameJumpPhase) {
            // Jump phases switch clips immediately instead of blending between them.
            animationTransitions.remove(node);
            composer.setCurrentAction(name, "Default", loops).setSpeed(1);
            composer.setTime(0);
        } else if (previous != null && !previous.equals(name)
                && composer.getAnimClip(previous) != null) {
            LinearBlendSpace space = new LinearBlendSpace(0f, 1f);
            String transition = "transition-" + transitionSequence++;
            composer.actionBlended(transition, space, new String[] {previous, name});
            composer.setCurrentAction(transition, "Default", false);
            // The target name is stored right away, so repeated calls for the same clip during the
            // 0.20 s blend return early instead of starting another blend.
            animationTransitions.put(node, new AnimationTransition(space, name, 0f, 0.20f, loops));
        } else {
            composer.setCurrentAction(name, "Default", loops).setSpeed(name.equals("Run") ? 1.2 : 1.0);
            if (restart) composer.setTime(0);
        }
        avatarAnimations.put(node, name);
    }

    private void playCrouchTransition(boolean down) {
        AnimComposer composer = avatarComposers.get(localPlayer);
        if (composer == null || composer.getAnimClip("CrouchToStand") == null) return;
        animationTransitions.remove(localPlayer);
        composer.setCurrentAction("CrouchToStand", "Default", false).setSpeed(down ? -2 : 2);
        double length = composer.getAnimClip("CrouchToStand").getLength();
        // Going down plays the clip backwards from just before its end. Starting exactly at the
        // length would leave no time to run.
        composer.setTime(down ? length - 0.001 : 0);
        // The clip plays at speed 2, so it lasts half its length: a 1.0 s clip gives 0.5 s.
        crouchTransitionRemaining = (float)length / 2f;
        crouchTransitionMotion = down ? "CROUCH_DOWN" : "CROUCH_UP";
        avatarAnimations.put(localPlayer, "CrouchToStand");
    }

    private void setRemoteAnimation(Node node, String motion) {
        if (motion.equals("CROUCH_DOWN") || motion.equals("CROUCH_UP")) {
            // Repeated crouch or prone updates with the same motion do not restart the clip. Any
            // other motion clears the stored motion at line 347.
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
            // Prone changes run at normal speed, unlike the double-speed crouch change.
            composer.setCurrentAction("ProneToCrouch", "Default", false).setSpeed(down ? -1 : 1);
            composer.setTime(down ? length - 0.001 : 0);
            avatarAnimations.put(node, "ProneToCrouch");
            node.setUserData("crouchTransitionMotion", motion);
            return;
        }
        node.setUserData("crouchTransitionMotion", "");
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
            // Unknown motions show Idle.
            default -> "Idle";
        };
        setAnimation(node, name);
    }

    private void advanceAnimationTransitions(float tpf) {
        // The explicit iterator allows finished transitions to be removed during the loop.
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
                    // The target starts at the time already spent blending, not at zero, so it
                    // carries on from the blended pose. It stays just under the clip length so a
                    // non-looping clip is not at its end.
                    composer.setTime(Math.min(len - 0.001, transition.elapsed));
                }
                iterator.remove();
            }
        }
    }


    interface Bridge { String updateArea(String sessionId, float x, float y, float z, float yaw,
            boolean crouching, String appearance, String motion, String vehicle,
            float vehicleX, float vehicleY, float vehicleZ, float vehicleYaw, float vehiclePitch,
            float vehicleRoll, float velocityX, float velocityY, float velocityZ, float yawRate,
            long requestId)
            throws Exception; String setAppearance(String appearance) throws Exception;
        String command(String command) throws Exception; void activity(); void exitArea(); }

    private static final class AnimationTransition {
        final LinearBlendSpace space;
        final String target;
        final float duration;
        final boolean loop;
        float elapsed;

        /**
         * Elapsed comes before duration in the parameter order.
         */
        AnimationTransition(LinearBlendSpace space, String target, float elapsed, float duration,
                boolean loop) {
            this.space = space;
            this.target = target;
            this.elapsed = elapsed;
            this.duration = duration;
            this.loop = loop;
        }
    }

    private Geometry geometry(String name, Mesh mesh, ColorRGBA color) {
        Geometry geometry = new Geometry(name, mesh);
        Material material = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        // The colour is copied so later changes to the caller's instance do not reach the
        // material.
        material.setColor("Color", color.clone());
        geometry.setMaterial(material);
        return geometry;
    }

    private void createHud() {
        updateBanner = new Picture("Mandatory update warning");
        connectionText = new BitmapText(guiFont);
        connectionText.setColor(new ColorRGBA(1.0f, 0.72f, 0.25f, 1f));
        connectionText.setSize(20f);
        // The connection text and update banner start hidden.
        connectionText.setCullHint(Spatial.CullHint.Always);
        guiNode.attachChild(connectionText);
        updateBanner.setCullHint(Spatial.CullHint.Always);
        guiNode.attachChild(updateBanner);
        // The pause menu is hidden until opened and drawn in front of the other HUD parts.
        menuGui.setCullHint(Spatial.CullHint.Always);
        menuGui.setLocalTranslation(0f, 0f, 50f);
        guiNode.attachChild(menuGui);
        guiNode.attachChild(chatBubbleGui);
        guiNode.attachChild(speakerGui);
        createRedLightGlow();
        // Group both sized chat parts against one uniform node scale so the window,
        // text and their relative placement always move as a single unit.
        Node hudRoot = new Node("ResponsiveChatHud");
        hudRoot.setLocalScale(hudScale());
        hudRoot.attachChild(chatWindowGui);
        hudRoot.attachChild(chatGui);
        guiNode.attachChild(hudRoot);
        renderChat();
    }

}
