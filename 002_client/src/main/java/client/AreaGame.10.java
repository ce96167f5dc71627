package client;
import com.jme3.app.SimpleApplication;
import com.jme3.input.KeyInput;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.ui.Picture;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

final class AreaGame extends SimpleApplication {
    private final Bridge bridge;
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    private final Vector3f cameraTarget = new Vector3f();
    private final Vector3f lookTarget = new Vector3f();
    private float chatOverlayEased = Float.NaN;
    private final AtomicBoolean exiting = new AtomicBoolean();
    private Node localPlayer;
    private volatile float x;
    private volatile float groundZ;
    private volatile float height;
    private volatile float visualYaw;
    private float verticalSpeed;
    private float cameraYaw;
    private float cameraPitch = 0.20f;
    private float cameraDistance = 8.5f;
    private boolean airborne;
    private String jumpPhase = "";
    private boolean crouching;
    private boolean prone;
    private volatile boolean updateCountdown;
    private final Node menuGui = new Node("Pause-Menu");
    private volatile List<ChatLine> areaChat = List.of();
    private volatile boolean chatOpen;
    private float chatProgress;
    private final List<MenuButton> menuButtons = new ArrayList<>();
    private volatile boolean menuOpen;
    private String menuPage = "main";
    private String appearance;
    private int appearanceIndex;
    private int appearancePage;
    private int quality = 1;
    private int renderDistance = 35;
    private boolean jumpLatch;
    private PlayerRagdoll ragdoll;
    private final Node minimisedMessages = new Node("Minimised messages");
    private final Map<ChatLine, Node> minimisedLines = new LinkedHashMap<>();
    /**
     * Replaced as a whole each frame rather than mutated, so a reader always sees one consistent
     * set of values.
     */
    private volatile MovementSnapshot movementSnapshot = new MovementSnapshot(0, 0, 0, 0, false, "IDLE");
    private final Preferences preferences = Preferences.userNodeForPackage(AreaGame.class);
    private String rebinding = "";
    private int pendingCameraSlot = -1;
    // Off by default; the admin's choice is remembered in the preferences.
    private volatile boolean markersVisible =
            preferences.getBoolean("admin.markers", false);
    private final Map<Geometry, Mesh> chatOriginalMeshes = new WeakHashMap<>();
    private final Map<String, Texture2D> chatSurfaces = new HashMap<>();
    private boolean gameAdmin;

    /**
     * Used as a map key, so equality covers all four components.
     */
    private record ChatLine(String user, String time, String text, long timestamp) {}
    private record MovementSnapshot(float x, float z, float height, float yaw, boolean crouching, String motion) {}

    private void addText(String value, float x, float y, float size, ColorRGBA color) {
        // Rasterise the text with AWT at the requested size into a texture.
        int fontSize = Math.max(12, Math.round(size));
        Font font = new Font("Segoe UI", Font.PLAIN, fontSize);
        java.awt.image.BufferedImage measure = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D mg = measure.createGraphics();
        mg.setFont(font);
        FontMetrics fm = mg.getFontMetrics();
        // Width comes from antialiased fractional-metric bounds, plus 12 px of padding. The 2 px
        // minimum keeps an empty string a valid image.
        double advance = font.getStringBounds(value, new FontRenderContext(null, true, true)).getWidth();
        int tw = Math.max(2, (int) Math.ceil(advance) + 12);
        int th = Math.max(2, fm.getHeight() + 8);
        int ascent = fm.getAscent();
        mg.dispose();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(tw, th, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setFont(font);
        // The baseline sits 3 px below the ascent and the text starts 4 px in from the left.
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
        p.setPosition(x, y - th + 7);
        // The picture's bottom edge is th - 7 below y, and it sits at depth 6 in the GUI node.
        p.setLocalTranslation(x, y - th + 7, 6);
        menuGui.attachChild(p);
    }

    private void addButton(String id, String label, float x, float y, float w, float h, boolean enabled) {
        addPanel(x, y, w, h, enabled ? hex(0x0e1726) : hex(0x0a121e));
        if (enabled) {
            addAnimatedBorder(x, y, w, h, 3);
        }
        addText(label, x + 20, y + h / 2 + 9, 20, enabled ? ColorRGBA.White : new ColorRGBA(0.35f, 0.4f, 0.47f, 1));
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
        // The "sounds" entry never accepts clicks.
        menuButtons.add(new MenuButton(id, x, y, w, h, !id.equals("sounds")));
    }

    private void handleMenuClick() {
        // The cursor is mapped into the menu node's local space so that hit tests follow any
        // scaling or offset of the menu.
        Vector3f cursor = menuGui.worldToLocal(new Vector3f(inputManager.getCursorPosition().x, inputManager.getCursorPosition().y, 0), null);
        float mx = cursor.x;
        float my = cursor.y;
        for (MenuButton b : menuButtons) {
            // The first enabled button in insertion order that contains the cursor wins. Edges
            // count as inside.
            if (b.enabled && mx >= b.x && mx <= b.x + b.w && my >= b.y && my <= b.y + b.h) {
                ClientMain.playSound("/sounds/click.wav", false);
                handleMenuAction(b.id);
                break;
            }
        }
    }

    private void handleMenuAction(String id) {
        bridge.activity();
        if (id.equals("back")) {
            menuPage = "main";
            // Leaving a page cancels any pending key rebind.
            rebinding = "";
        } else if (id.equals("resume")) {
            menuOpen = false;
            inputManager.setCursorVisible(true);
            ClientMain.playSound("/sounds/menu-close.wav", false);
            // Keys pressed while the menu was open are released so that none stays stuck.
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
                // The wait and the exit or update run on their own thread, so the render loop
                // keeps going meanwhile.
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
            // Takes the slot number after the 12-character "camera:save:" prefix. A non-numeric
            // suffix throws NumberFormatException.
            pendingCameraSlot = Integer.parseInt(id.substring(12));
            menuPage = "camera-confirm";
        } else if (id.equals("camera:confirm:no")) {
            menuPage = "camera";
        } else if (id.equals("camera:confirm:yes")) {
            // Keys look like "camera.custom.2.yaw".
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
            // The index after "look:" must lie within APPEARANCES.
            appearanceIndex = Integer.parseInt(id.substring(5));
            appearance = APPEARANCES[appearanceIndex];
            applyAppearance(localPlayer, appearance);
            // The local model changes at once. The server call runs off the render thread and any
            // failure is ignored.
            new Thread(() -> {
                try { bridge.setAppearance(appearance); } catch (Exception ignored) {}
            }, "UUO-Appearance").start();
        } else if (id.equals("quality")) {
            // Cycles through 0, 1, 2.
            quality = (quality + 1) % 3;
            preferences.putInt("graphics.quality", quality);
        } else if (id.equals("distance")) {
            // Cycles 20 → 35 → 50 → 20. Any other stored value restarts at 20.
            renderDistance = renderDistance == 20 ? 35 : (renderDistance == 35 ? 50 : 20);
            cam.setFrustumFar(renderDistance);
            preferences.putInt("graphics.distance", renderDistance);
        } else if (id.startsWith("bind:")) {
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
            default -> {
                String names = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                // Each code pairs with the letter at the same position in names, so both must stay
                // 26 long and in step.
                int[] codes = {30,48,46,32,18,33,34,35,23,36,37,38,50,49,24,25,16,19,31,20,22,47,17,45,21,44};
                String found = null;
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i] == key) {
                        found = String.valueOf(names.charAt(i));
                        break;
                    }
                }
                // Unknown codes are shown as "KEY " followed by the number.
                yield found == null ? "KEY " + key : found;
            }
        };
    }

    private record MenuButton(String id, float x, float y, float w, float h, boolean enabled) {}
    private record AnimatedEdge(Geometry geometry, float offset) {}

    @Override
    public void gainFocus() {
        super.gainFocus();
        // Runs on the render thread. Cached chat textures and meshes are dropped so renderChat
        // rebuilds them, and NaN marks the eased overlay value as unset.
        enqueue(() -> {
            chatSurfaces.clear();
            chatOriginalMeshes.clear();
            chatOverlayEased = Float.NaN;
            renderChat();
            return null;
        });
    }

    @Override
    public void simpleUpdate(float tpf) {
        updateWorld(tpf);
        renderMinimisedMessages();
        renderSpeakingPlayers();
        renderWorldChatBubbles();
    }

    private void renderMinimisedMessages() {
        if (minimisedMessages.getParent() == null) {
            guiNode.attachChild(minimisedMessages);
        }
        // Minimised messages are hidden whenever the chat or the pause menu is open.
        minimisedMessages.setCullHint(!chatOpen && !menuOpen ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        long now = System.currentTimeMillis();
        // Only the last three lines from the past nine seconds are shown.
        List<ChatLine> recent = areaChat.stream().filter(line -> line.timestamp > now - 9000).toList();
        if (recent.size() > 3) {
            recent = recent.subList(recent.size() - 3, recent.size());
        }
        List<ChatLine> visible = recent;
        // Drops the nodes of lines that left the visible set. ChatLine is a record, so two lines
        // with equal user, time, text and timestamp share one node.
        minimisedLines.entrySet().removeIf(e -> {
            if (visible.contains(e.getKey())) {
                return false;
            }
            e.getValue().removeFromParent();
            return true;
        });
        float scale = Math.max(0.8f, hudScale() * 0.72f);
        float y = 95 * hudScale();
        // Bubbles are placed newest first from the bottom edge upwards, so the most recent line
        // sits lowest and older ones stack above it.
        for (int i = recent.size() - 1; i >= 0; i--) {
            ChatLine line = recent.get(i);
            Node node = minimisedLines.get(line);
            if (node == null) {
                // With a 1920 px window and hudScale 1, the width is min(430, 768) * 0.58 = 249.4;
                // dividing by the 0.8 scale gives 311.75, which the node's 0.8 scale brings back
                // to 249.4 on screen.
                node = buildChatBubble(line, Math.min(430, settings.getWidth() / hudScale() * 0.4f) * 0.58f * hudScale() / scale);
                minimisedLines.put(line, node);
                minimisedMessages.attachChild(node);
            }
            // Fade out over the last 2.5 seconds and while the chat opens.
            float alpha = Math.min(1, (9000 - (now - line.timestamp)) / 2500f) * (1 - chatProgress);
            node.depthFirstTraversal(s -> {
                if (s instanceof Geometry g) {
                    g.getMaterial().setColor("Color",
                            new ColorRGBA(1, 1, 1, alpha * (g.getName().equals("ChatSurface") ? 0.32f : 1)));
                }
            });
            node.setLocalScale(scale);
            node.setLocalTranslation(26 * hudScale(), y, 8);
            // Each bubble stores its unscaled height under "bh"; the next one starts that height
            // times the scale plus an 8 px gap higher.
            y += ((Number) node.getUserData("bh")).floatValue() * scale + 8;
        }
    }

    private void updateRagdoll(float tpf) {
        // The latch clears only on release, so a jump held since before the fall has to be
        // released and pressed again to stand up.
        if (!held.contains("Jump")) {
            jumpLatch = false;
        }
        ragdoll.update(tpf, (px, pz, py) -> supportHeightAt(px, pz, py, 0));
        Vector3f centre = ragdoll.centre();
        x = FastMath.clamp(centre.x, -45, 45);
        groundZ = FastMath.clamp(centre.z, -45, 45);
        // Height is kept 0.5 below the ragdoll centre; the standing pose adds that 0.5 back when
        // placing the node.
        height = centre.y - 0.5f;
        localPlayer.setLocalTranslation(x, centre.y, groundZ);
        // Runs again with a zero time step after the player node has moved, so no further
        // simulation time passes.
        ragdoll.update(0, (px, pz, py) -> supportHeightAt(px, pz, py, 0));
        // Converts radians to degrees for the snapshot; for example π/2 becomes 90.
        movementSnapshot = new MovementSnapshot(x, groundZ, height, visualYaw * 57.295776f, false, "RAGDOLL");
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
            // Clears keys held during the ragdoll so they do not carry into normal movement.
            held.clear();
            jumpLatch = true;
            airborne = false;
            verticalSpeed = 0;
            jumpPhase = "";
            crouching = false;
            prone = false;
            height = supportHeightAt(x, groundZ, centre.y, 0.62f);
            localPlayer.setLocalTranslation(x, 0.5f + height, groundZ);
            setAnimation(localPlayer, "Idle", true);
        } else if (held.contains("Jump")) {
            jumpLatch = true;
        }
    }
}
