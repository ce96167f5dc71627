package client;
import com.jme3.app.SimpleApplication;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.ui.Picture;
import com.jme3.util.BufferUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AreaGame extends SimpleApplication {

    /** The latest player snapshot, read by the render loop. */
    private volatile Map<String, Avatar> serverPlayers = Map.of();
    /** Remote players' scene nodes, keyed by lower-case user name. */
    private final Map<String, Node> avatarNodes = new HashMap<>();
    /** The live phase and your standing, updated from the network thread. */
    private volatile String rlglPhase = "OFF";
    private volatile String rlglStatus = "NONE";
    /** What we last reacted to; elimination fires when the status leaves ALIVE. */
    private String rlglShownPhase = "OFF";
    private String rlglShownStatus = "NONE";
    private Node rlglDollHead;
    /** The full-screen warning, shown only while you are still racing. */
    private Node rlglGlow;
    private Geometry rlglGlowMesh;
    private ColorRGBA rlglGlowTint;
    private float rlglDollTurn;
    private float rlglGlowPulse;
    private float rlglRespawnIn;
    private final java.util.List<Debris> blastDebris = new java.util.ArrayList<>();
    /** Flying limbs for whoever was just eliminated, ours or anyone's. */
    private BoneBurst bodyBurst;
    private final java.util.List<Geometry> rlglEyes = new java.util.ArrayList<>();
    /** What we last rendered of each other player's status, for elimination fx. */
    private final java.util.Map<String, String> rlglShownOthers = new java.util.HashMap<>();
    private final com.jme3.math.Quaternion bodyScratch = new com.jme3.math.Quaternion();
    private String accountKey = "";
    /** Character models, by their avatar node. */
    private final Map<Node, Spatial> avatarModels = new HashMap<>();
    private Node localPlayer;
    private volatile float x;
    private volatile float groundZ;
    private volatile float height;
    private float verticalSpeed;
    private boolean airborne;
    private final Node chatWindowGui = new Node("Area-Chat-Window");
    private Node chatDrawTarget = chatGui;
    private float chatWindowOriginX;
    private float chatWindowOriginY;
    private volatile String chatTab = "AREA";
    private PlayerRagdoll ragdoll;

    private record Avatar(String user, float x, float z, float height, float yaw,
                          boolean crouching, String appearance,
                          String motion, String vehicleSeat,
                          float carX, float carY, float carZ, float carYaw,
                          float carPitch, float carRoll,
                          String vehicleType, float velX, float velY, float velZ, float yawRate,
                          boolean rod, long stamp, String rlgl) {
    }

    /** A label + count badge for the nav, highlighted when unread, muted when clear. */
    private void addUnreadBadge(String label, int count, float x, float y, float width) {
        // A height of 32 with radius 16 gives fully round ends.
        addRoundedSurface(x, y, width, 32f, 16f,
                count > 0 ? hex(0xEB374E) : themeColor(AppTheme.INPUT), false, 2f);
        String text = label + " " + HudUnreadCounts.badge(count);
        // The factor scales a width measured at 15 px to the 17 px text drawn here.
        float textWidth = ChatBubbleLayout.measure(text) * 17f / 15f;
        addChatText(text, x + (width - textWidth) / 2f, y + 25f, 17f,
                themeColor(count > 0 ? AppTheme.TEXT : AppTheme.MUTED));
    }

    /** GIFs keep their URL intact so they read as an animated image. */
    private static String shorten(String value, int max) {
        // keep the whole URL so the .gif can animate
        if (value.matches("(?i)https?://.*\\.gif(?:\\?.*)?")) return value;
        // The result is at most max characters, ellipsis included. For example, max 10 keeps 9
        // characters plus "…". When value is longer, max must be at least 1.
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
        // Other nodes are re-warped from their originals on each call, but the chat window is
        // warped only once.
        if (node == chatWindowGui && Boolean.TRUE.equals(node.getUserData("perspectiveApplied"))) {
            return;
        }
        for (com.jme3.scene.Spatial child : node.getChildren()) {
            if (child instanceof Geometry geometry) {
                // The first time a geometry is seen, its mesh is cloned before any warp. Later
                // calls read from that clone, so repeated warps never stack. Weak keys let the
                // originals go with their geometries.
                Mesh original = chatOriginalMeshes.computeIfAbsent(geometry,
                        g -> g.getMesh().deepClone());
                Mesh mesh = geometry.getMesh();
                var source = original.getFloatBuffer(com.jme3.scene.VertexBuffer.Type.Position);
                var vertices = mesh.getFloatBuffer(com.jme3.scene.VertexBuffer.Type.Position);
                var position = geometry.getLocalTranslation();
                var scale = geometry.getLocalScale();
                // Positions are read as x, y, z triples, and z is left untouched.
                for (int i = 0; i < vertices.limit(); i += 3) {
                    float x = source.get(i) * scale.x + position.x - originX;
                    float y = source.get(i + 1) * scale.y + position.y;
                    // Points farther from originX shrink toward it and toward centerY,
                    // as if they recede from the viewer.
                    float depth = 1f + x * 0.00015f * amount;
                    vertices.put(i, (originX + x / depth - position.x) / scale.x);
                    vertices.put(i + 1, (centerY + (y - centerY) / depth - position.y) / scale.y);
                }
                // Without this flag the GPU keeps drawing the old positions.
                mesh.getBuffer(com.jme3.scene.VertexBuffer.Type.Position).setUpdateNeeded();
                mesh.updateBound();
                geometry.setMesh(mesh);
            }
        }
        node.setUserData("perspectiveApplied", true);
    }

    /** Soft rounded panels are texture-backed, cached by size, radius, colour and shadow. */
    private final Map<String, Texture2D> chatSurfaces = new HashMap<>();
    static final String GAME_ADMIN = "Admin";
    private boolean gameAdmin;

    /** Draws or replays one anti-aliased rounded surface, optionally with its shadow. */
    private void addRoundedSurface(float x, float y, float w, float h, float radius,
                                   ColorRGBA color, boolean shadow, float z) {
        int iw = Math.max(1, Math.round(w)), ih = Math.max(1, Math.round(h));
        int pad = shadow ? 42 : 2;
        // The key uses the rounded size, so sizes that round the same share one texture.
        String key = iw + ":" + ih + ":" + radius + ":" + color + ":" + shadow;
        Texture2D texture = chatSurfaces.get(key);
        if (texture == null) {
            BufferedImage image = new BufferedImage(iw + pad * 2, ih + pad * 2,
                    BufferedImage.TYPE_INT_ARGB);
            for (int py = 0; py < image.getHeight(); py++) {
                for (int px = 0; px < image.getWidth(); px++) {
                    float qx = Math.abs(px - pad - iw * 0.5f) - (iw * 0.5f - radius);
                    float qy = Math.abs(py - pad - ih * 0.5f) - (ih * 0.5f - radius);
                    // This is the signed distance to a rounded box: negative inside, zero on the
                    // edge, positive outside.
                    float d = (float) Math.hypot(Math.max(qx, 0), Math.max(qy, 0))
                            + Math.min(Math.max(qx, qy), 0) - radius;
                    float alpha = shadow
                            ? 0.32f * (float) Math.exp(-Math.pow(Math.max(0, d) / 16f, 2) / 2)
                            : com.jme3.math.FastMath.clamp(0.5f - d, 0, 1) * color.a;
                    // Rows darken by up to 12% from top to bottom. Shadows get light 0, so they
                    // are always black whatever the colour.
                    float light = shadow ? 0f : 1f - 0.12f * py / image.getHeight();
                    // Pixels within about 1.4 px of the edge get an extra rim highlight.
                    if (!shadow && d > -1.4f) light += 0.18f;
                    int r = (int) (255f * com.jme3.math.FastMath.clamp(color.r * light, 0, 1));
                    int g = (int) (255f * com.jme3.math.FastMath.clamp(color.g * light, 0, 1));
                    int b = (int) (255f * com.jme3.math.FastMath.clamp(color.b * light, 0, 1));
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
        // Two black shadows, a wide far one and a tight near one, sit behind the slab at lower z.
        addRoundedSurface(x + 12, y - 16, w, h, 12, ColorRGBA.Black, true, -2);
        addRoundedSurface(x + 3, y - 4, w, h, 12, ColorRGBA.Black, true, -1);
        addRoundedSurface(x, y, w, h, 12, themeColor(AppTheme.MAIN), false, 0);
    }

    private float chatX(float x) {
        // Callers always pass screen coordinates. Inside the chat window they become relative to
        // the window origin.
        return chatDrawTarget == chatWindowGui ? x - chatWindowOriginX : x;
    }

    private float chatY(float y) {
        return chatDrawTarget == chatWindowGui ? y - chatWindowOriginY : y;
    }

    /** {@code topInset} is how far the top edge leans in from the bottom one. */
    private void addChatSkewPanel(float x, float y, float w, float h, float topInset,
            ColorRGBA color, float z) {
        Mesh mesh = new Mesh();
        mesh.setBuffer(com.jme3.scene.VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(
                0, 0, 0, w, 0, 0, w - topInset, h, 0, topInset, h, 0));
        mesh.setBuffer(com.jme3.scene.VertexBuffer.Type.Index, 3,
                com.jme3.util.BufferUtils.createIntBuffer(0, 1, 2, 0, 2, 3));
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
                // This is 0 at the nearest edge and close to 1 at the centre.
                float nx = Math.min(x, size - 1 - x) / (size * 0.5f);
                float ny = Math.min(y, size - 1 - y) / (size * 0.5f);
                float inward = Math.min(nx, ny);
                float remaining = com.jme3.math.FastMath.clamp(1f - inward / 0.66f, 0f, 1f);
                // Smoothstep of the remaining distance. For example, x = 21 gives nx 0.328,
                // remaining 0.503 and alpha about 0.505. Alpha is 0 once 66% of the way in.
                float alpha = remaining * remaining * (3f - 2f * remaining);
                // Texels are pure white, so the glow colour comes entirely from the material tint.
                pixels.put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF)
                        .put((byte) (int) (alpha * 255f));
            }
        }
        // Flipping resets the position so the image reads from the first byte.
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
        // The quad is sized to the window at creation and is not resized afterwards.
        Geometry glow = new Geometry("RLGL-Vignette", new Quad(w, h));
        Material material = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        material.setTexture("ColorMap", vignetteTexture());
        rlglGlowTint = new ColorRGBA(1, 1, 1, 0);
        // The material keeps this same instance, so later set() calls on rlglGlowTint recolour the
        // vignette without another setColor.
        material.setColor("Color", rlglGlowTint);
        material.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        material.getAdditionalRenderState().setDepthWrite(false);
        material.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        glow.setMaterial(material);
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
        // Any status other than OUT or HOME, including NONE, counts as racing.
        boolean racing = !rlglStatus.equals("OUT") && !rlglStatus.equals("HOME");
        // The warning shows only to players still racing.
        boolean callingYou = running && racing;
        if (rlglGlow != null) {
            rlglGlow.setCullHint(callingYou ? Spatial.CullHint.Never : Spatial.CullHint.Always);
        }
        // Eyes glow red or green with the phase and stay dim grey while the game is off.
        float eyePulse = 0.72f + 0.28f * com.jme3.math.FastMath.sin(rlglGlowPulse * 1.4f);
        for (Geometry eye : rlglEyes) {
            // This mutates the material's own Color value instead of setting a new one. It needs
            // every eye material to have a Color parameter, and that value must not be a shared
            // constant.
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
            // Only a change away from ALIVE plays an effect. Coming from NONE, for example when
            // joining mid-game, changes the status silently.
            boolean wasRacing = rlglShownStatus.equals("ALIVE");
            if (rlglStatus.equals("OUT") && wasRacing) {
                explode(x, 0.9f + height, groundZ, false);
                burstPlayer(localPlayer);
                // Respawn waits as long as the body burst runs (1.5 s).
                rlglRespawnIn = 1.5f;
                addChatSystemLine("You moved on red. Eliminated.");
            } else if (rlglStatus.equals("HOME") && wasRacing) {
                explode(x, 0.9f + height, groundZ, true);
                addChatSystemLine("You reached the doll. Safe.");
            }
            rlglShownStatus = rlglStatus;
        }
        if (rlglRespawnIn > 0f) {
            rlglRespawnIn -= tpf;
            if (rlglRespawnIn <= 0f) {
                if (ragdoll != null) {
                    ragdoll.restore();
                    ragdoll = null;
                }
                // The respawn x is random in [3, 9), always at z 4 on the ground.
                x = 6f + (com.jme3.math.FastMath.nextRandomFloat() - 0.5f) * 6f;
                groundZ = 4f;
                height = groundHeightAt(x, groundZ);
                airborne = false;
                verticalSpeed = 0f;
                localPlayer.setLocalTranslation(x, height + 0.5f, groundZ);
            }
        }
        // The others' results show too: an explosion wherever anyone is out or home.
        for (Avatar avatar : serverPlayers.values()) {
            // This is lower-cased to match the keys of avatarNodes and rlglShownOthers.
            String key = avatar.user.toLowerCase(java.util.Locale.ROOT);
            if (key.equals(accountKey)) continue;
            String was = rlglShownOthers.get(key);
            String now = avatar.rlgl();
            if (now.equals(was)) continue;
            // The status is recorded before the ALIVE check, so the first status seen for a player
            // never plays an effect.
            rlglShownOthers.put(key, now);
            // Only a change away from ALIVE is shown.
            if (!"ALIVE".equals(was)) continue;
            Node node = avatarNodes.get(key);
            // The node's drawn position is used when there is one, and the snapshot only as a
            // fallback.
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
        // Clearing when the game is off means the next game starts with no known statuses. A
        // player must be seen ALIVE before their result shows.
        if (!running && !rlglShownOthers.isEmpty()) rlglShownOthers.clear();
        // The doll's head turns half around on RED.
        float wanted = rlglPhase.equals("RED") ? (float) Math.PI : 0f;
        rlglDollTurn = wrapAngle(smoothAngle(rlglDollTurn, wanted,
                Math.min(1f, tpf * 9f)));
        if (rlglDollHead != null) {
            rlglDollHead.setLocalRotation(bodyScratch.fromAngleAxis(rlglDollTurn, Vector3f.UNIT_Y));
        }
        if (rlglGlowMesh != null && running) {
            boolean red = rlglPhase.equals("RED");
            // The pulse runs faster on RED. Tint alpha swings 0.80±0.15 on RED and 0.52±0.10 on
            // GREEN.
            rlglGlowPulse += tpf * (red ? 3.6f : 1.9f);
            rlglGlowTint.set(red ? 1f : 0.20f, red ? 0.10f : 0.95f, red ? 0.16f : 0.42f,
                    (red ? 0.80f : 0.52f) + (red ? 0.15f : 0.10f)
                            * com.jme3.math.FastMath.sin(rlglGlowPulse));
        }
        advanceDebris(tpf);
        if (bodyBurst != null) bodyBurst.update(tpf, (px, pz) -> groundHeightAt((float) px, (float) pz));
    }

    /** Bursts a player's body apart, creating the burst effect on first use. */
    private void burstPlayer(Node player) {
        // The effect is created on the first burst and reused afterwards.
        if (bodyBurst == null) bodyBurst = new BoneBurst(rootNode);
        bodyBurst.explode(player, avatarModels.get(player), 1.5f);
    }

    /** Throws a spray of coloured shards that fly, fall, and vanish.
     *  {@code safe} uses a smaller burst in a different palette. */
    private void explode(float px, float py, float pz, boolean safe) {
        // A safe burst throws 20 shards and an elimination throws 26.
        for (int i = 0; i < (safe ? 20 : 26); i++) {
            Geometry shard = geometry("Blast", new Box(0.13f, 0.13f, 0.13f),
                    safe
                            ? (i % 2 == 0 ? hex(0x35E06A) : hex(0xC9F7D8))
                            : (i % 3 == 0 ? hex(0xFF3D4B) : i % 3 == 1 ? hex(0xFF9E2C) : hex(0x9B1622)));
            shard.setLocalTranslation(px, py, pz);
            rootNode.attachChild(shard);
            // This is a random heading over a full turn (2π).
            float yaw = FastMath.nextRandomFloat() * 6.2831855f;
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
        java.util.Iterator<Debris> it = blastDebris.iterator();
        while (it.hasNext()) {
            Debris piece = it.next();
            piece.life += tpf;
            if (piece.life > 2.1f) {
                piece.shard.removeFromParent();
                it.remove();
                continue;
            }
            // Gravity is 17 units/s². Shards stop at y 0.08 instead of the ground height.
            piece.velocity.y -= 17f * tpf;
            Vector3f at = piece.shard.getLocalTranslation();
            piece.shard.setLocalTranslation(
                    at.x + piece.velocity.x * tpf,
                    Math.max(0.08f, at.y + piece.velocity.y * tpf),
                    at.z + piece.velocity.z * tpf);
            // Scale shrinks linearly over 2.1 s, for example 0.5 at 1.05 s, but never below 0.05.
            piece.shard.setLocalScale(Math.max(0.05f, 1f - piece.life / 2.1f));
        }
    }

    /** One flying piece of a blast. */
    private static final class Debris {
        final Geometry shard;
        final Vector3f velocity;
        float life;

        Debris(Geometry shard, Vector3f velocity) {
            this.shard = shard;
            this.velocity = velocity;
        }
    }

    /** Fails if a shared colour constant had its alpha changed in place. */
    private static void assertSharedColoursIntact() {
        // Eye lamps and the glow tint are changed in place through their materials, so a shared
        // constant such as ColorRGBA.Black handed to a material would be recoloured for every
        // user. This check catches that by its alpha.
        if (ColorRGBA.Black.a == 1f && ColorRGBA.White.a == 1f) return;
        throw new IllegalStateException("A shared colour constant was tinted in place: Black.a="
                + ColorRGBA.Black.a + " White.a=" + ColorRGBA.White.a);
    }

    private static ColorRGBA themeColor(Color color) {
        // Converts 0–255 channels, alpha included, to 0–1.
        return new ColorRGBA(color.getRed() / 255f, color.getGreen() / 255f,
                color.getBlue() / 255f, color.getAlpha() / 255f);
    }

    /** Draws the default profile picture, cached per pixel size. */
    private void addChatAvatar(float x, float y, float size) {
        int pixels = Math.max(1, Math.round(size));
        // The prefix keeps these keys apart from surface keys, which start with a digit.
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
        // The radius is capped at half the smaller side so corners never overlap. For example, h =
        // 12 gives radius 6.
        addRoundedSurface(x, y, w, h, Math.min(9f, Math.min(w, h) / 2f), color, false, 1f);
    }

    /** Draws text with known :name: tokens replaced by emoji images. */
    private void addInlineChatText(String value, float x, float y, float size, ColorRGBA color) {
        // Only lower-case letters and underscores form a token. Tokens not in the catalogue are
        // drawn as plain text.
        Matcher matcher = Pattern.compile(":[a-z_]+:").matcher(value);
        int end = 0;
        float cursor = x;
        Font font = new Font("Segoe UI", Font.PLAIN, Math.round(size));
        // This is an identity transform with anti-aliasing and fractional metrics, used only to
        // measure widths.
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
                // Emoji are drawn 24 above the text baseline and always advance the cursor by 32.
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

}
