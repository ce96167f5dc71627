package client;
import com.jme3.app.SimpleApplication;
import com.jme3.asset.TextureKey;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.ui.Picture;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class AreaGame extends SimpleApplication {
  private record MenuButton(String id, float x, float y, float w, float h, boolean enabled) {}

  private final String area;
  private final Bridge bridge;
  private final Map<String, Node> avatarNodes = new HashMap<>();
  private final Node speakerGui = new Node("Speaking-Players");
  private volatile Set<String> speakingPlayers = Set.of();
  private final Map<String, Node> speakingIcons = new HashMap<>();
  private volatile long speakersReceivedAt;
  private final Node chatWindowGui = new Node("Area-Chat-Window");
  private final Node chatBubbleGui = new Node("Area-Chat-Bubbles");
  private final List<MenuButton> chatButtons = new ArrayList<>();
  private final Map<String, HudGif> chatMedia = new LinkedHashMap<>();
  // URL -> time (ms) until which a failed GIF is not retried
  private final Map<String, Long> chatMediaFailed = new HashMap<>();
  private final Set<String> chatMediaLoading = ConcurrentHashMap.newKeySet();
  private volatile List<ChatLine> areaChat = List.of();
  private float chatProgress;
  private final Map<String, Node> chatBubbles = new HashMap<>();
  private final Map<String, String> chatBubbleKeys = new HashMap<>();
  private volatile boolean menuOpen;
  private final Map<String, Texture2D> chatSurfaces = new HashMap<>();

  private void addChatText(String text, float x, float y, float sp, ColorRGBA color) {
    if (addChatEmoji(text, x, y - sp + 4f)) return;
    if (text.matches("(?i)https?://.*\\.gif(?:\\?.*)?")) {
      addChatGif(text, x, y - 70f);
      return;
    }
    int size = Math.max(11, Math.round(sp));
    String surfaceKey = "text:" + text + ":" + size + ":" + color;
    Texture2D texture = chatSurfaces.get(surfaceKey);
    if (texture == null) {
      java.awt.Font font = new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, size);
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
      if (chatSurfaces.size() > 512) chatSurfaces.clear();
      chatSurfaces.put(surfaceKey, texture);
    }
    Picture label = new Picture("ChatText");
    label.setTexture(assetManager, texture, true);
    label.setWidth(texture.getImage().getWidth());
    label.setHeight(texture.getImage().getHeight());
    label.setLocalTranslation(chatX(x) - 2f, chatY(y) - texture.getImage().getHeight() + 4f, 3f);
    chatDrawTarget.attachChild(label);
  }

  private static final class HudGif {
    final java.util.List<Image> frames = new java.util.ArrayList<>();
    final Texture2D texture; final int[] delays; final int repetitions; final long duration; final long started = System.nanoTime();
    int frame; long updates;
    HudGif(GifAnimation animation) { delays = animation.delays; repetitions = animation.repetitions; duration = animation.duration;
      AWTLoader loader = new AWTLoader(); for (BufferedImage image : animation.frames) frames.add(loader.load(image, true));
      texture = new Texture2D(frames.get(0)); texture.setMagFilter(Texture.MagFilter.Bilinear); texture.setMinFilter(Texture.MinFilter.BilinearNoMipMaps); }
    void update(long now) { int next = GifAnimation.frameAt((now - started) / 1_000_000L, delays, repetitions, duration); if (next != frame) { frame = next; texture.setImage(frames.get(frame)); updates++; } }
  }

  private final java.util.concurrent.ExecutorService gifDecoder = java.util.concurrent.Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "UUO-Gif-Decode"); t.setDaemon(true); return t; });

  private void collectGifUrls(Spatial spatial, Set<String> urls) {
    if (spatial.getCullHint() == Spatial.CullHint.Always) return;
    String gifUrl = spatial.getUserData("gifUrl"); if (gifUrl != null) urls.add(gifUrl);
    if (spatial instanceof Node node) for (Spatial child : node.getChildren()) collectGifUrls(child, urls);
  }

  private Set<String> visibleGifUrls() {
    Set<String> urls = new HashSet<>();
    if (menuOpen) return urls;
    for (Node root : List.of(chatWindowGui, chatBubbleGui)) {
      if (root == chatWindowGui && chatProgress < 0.001f) continue;
      collectGifUrls(root, urls);
    }
    return urls;
  }

  private void updateChatGifs() { long now = System.nanoTime(); for (String url : visibleGifUrls()) { HudGif gif = chatMedia.get(url); if (gif != null) gif.update(now); } }

  private void addChatGif(String url, float x, float y) { addChatGif(url, x, y, 180f, 72f); }
  private void addChatGif(String url, float x, float y, float width, float height) {
    HudGif gif = chatMedia.get(url);
    if (gif != null) {
      Picture image = new Picture("ChatGif"); image.setTexture(assetManager, gif.texture, true); image.setUserData("gifUrl", url);
      float scale = Math.min(width / gif.texture.getImage().getWidth(), height / gif.texture.getImage().getHeight());
      float shown = gif.texture.getImage().getWidth() * scale, shownHeight = gif.texture.getImage().getHeight() * scale;
      image.setWidth(shown); image.setHeight(shownHeight); image.setLocalTranslation(chatX(x) + (width - shown) / 2f, chatY(y) + (height - shownHeight) / 2f, 4f);
      chatDrawTarget.attachChild(image);
      return;
    }
    Long retryAt = chatMediaFailed.get(url);
    if (retryAt != null && retryAt > System.currentTimeMillis()) {
      addChatText("GIF unavailable", x + 8f, y + height / 2f + 7f, 13f, themeColor(AppTheme.MUTED));
      return;
    }
    addChatText("Loading GIF…", x + 8f, y + height / 2f + 7f, 13f, themeColor(AppTheme.MUTED));
    if (!chatMediaLoading.add(url)) return;
    gifDecoder.execute(() -> {
      try {
        java.net.URLConnection connection = new java.net.URL(url).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("User-Agent", "UUO-Cord/1.0");
        byte[] bytes;
        try (java.io.InputStream input = connection.getInputStream()) { bytes = input.readNBytes((16 << 20) + 1); }
        if (bytes.length > (16 << 20)) throw new java.io.IOException("GIF is too large");
        GifAnimation animation = GifAnimation.read(new java.io.ByteArrayInputStream(bytes));
        HudGif built = new HudGif(animation);
        enqueue(() -> {
          if (!running) return null;
          Set<String> visible = visibleGifUrls();
          while (chatMedia.size() >= 12) {
            String evict = null; for (String candidate : chatMedia.keySet()) if (!visible.contains(candidate)) { evict = candidate; break; }
            if (evict == null) break; chatMedia.remove(evict);
          }
          chatMedia.put(url, built);
          chatMediaLoading.remove(url);
          chatMediaFailed.remove(url);
          renderChat();
          return null;
        });
      } catch (Exception failure) {
        enqueue(() -> {
          chatMediaLoading.remove(url);
          chatMediaFailed.put(url, System.currentTimeMillis() + 30_000);
          renderChat();
          return null;
        });
      }
    });
  }

  private boolean addChatEmoji(String text, float x, float y) {
    String emoji = "";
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
    chatButtons.add(new MenuButton(id, x, y, w, h, true));
  }

  private void runRedLightCommand(String command) {
    String[] parts = command.trim().split("\\s+");
    String action = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
    if (!action.equals("START") && !action.equals("STOP")) {
      addChatSystemLine("Usage: /rlgl start | /rlgl stop");
      return;
    }
    new Thread(() -> {
      String result;
      try { result = bridge.command("RLGL|UUO|" + area + "|" + action); }
      catch (Exception failure) { result = null; }
      String message = "RLGL_STARTED".equals(result) ? "Red Light Green Light has begun. Reach the doll."
          : "RLGL_STOPPED".equals(result) ? "Red Light Green Light stopped."
          : "RLGL_DENIED".equals(result) ? "Only the world owner can run Red Light Green Light."
          : "Red Light Green Light could not be changed" + (result == null ? "" : " (" + result + ")") + ".";
      enqueue(() -> { addChatSystemLine(message); return null; });
    }, "UUO-RLGL").start();
  }

  private void addChatSystemLine(String text) {
    List<ChatLine> grown = new java.util.ArrayList<>(areaChat);
    grown.add(new ChatLine("Red Light", new SimpleDateFormat("HH:mm").format(new Date()), text, System.currentTimeMillis()));
    areaChat = java.util.List.copyOf(grown);
    renderChat();
  }

  private record ChatLine(String user, String time, String text, long timestamp) {}

  private Node localPlayer;
  private String accountKey = "";
  private final Vector3f anchorScratch = new Vector3f(), screenScratch = new Vector3f();
  private final Map<String, ChatLine> bubbleLatest = new HashMap<>();
  private volatile boolean running = true;
  private volatile float height;

  private Node chatDrawTarget = chatGui;

  private void startSpeakerSync() {
    Thread poller = new Thread(() -> {
      while (running) {
        try {
          String raw = bridge.command("AREA_SPEAKERS|UUO|" + area);
          Set<String> next = new HashSet<>();
          if (raw != null && raw.startsWith("AREA_SPEAKERS|")) {
            String speakers = new String(java.util.Base64.getDecoder().decode(raw.substring("AREA_SPEAKERS|".length())), java.nio.charset.StandardCharsets.UTF_8);
            for (String item : speakers.split("\n")) if (!item.isBlank()) next.add(item.toLowerCase(Locale.ROOT));
          }
          speakingPlayers = Set.copyOf(next);
          speakersReceivedAt = System.currentTimeMillis();
          Thread.sleep(40);
        } catch (InterruptedException stopped) {
          Thread.currentThread().interrupt();
          return;
        } catch (Exception ignored) {
          speakingPlayers = Set.of();
          try { Thread.sleep(500); } catch (InterruptedException stopped) { Thread.currentThread().interrupt(); return; }
        }
      }
    }, "UUO-Speaking-Players");
    poller.setDaemon(true);
    poller.start();
  }

  private Vector3f headAnchor(Node player, float yOffset) {
    Vector3f position = player.getParent() == rootNode ? player.getLocalTranslation() : player.getWorldTranslation();
    return anchorScratch.set(position.x, position.y + yOffset, position.z);
  }

  private float overlayScale(float distance) {
    return FastMath.clamp(14f / Math.max(0.001f, distance), 0.34f, 1f);
  }

  private float overlayFade(float distance) {
    if (distance <= 26f) return 1f;
    return FastMath.clamp((46f - distance) / 20f, 0f, 1f);
  }

  private void applyOverlayFade(Spatial spatial, float alpha) {
    if (spatial instanceof Geometry geometry) {
      ColorRGBA base = geometry.getUserData("overlayBaseColor");
      if (base == null) { base = geometry.getMaterial().getParam("Color") == null ? ColorRGBA.White.clone() : ((ColorRGBA) geometry.getMaterial().getParam("Color").getValue()).clone(); geometry.setUserData("overlayBaseColor", base); }
      Float last = geometry.getUserData("overlayFade");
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
    Set<String> active = System.currentTimeMillis() - speakersReceivedAt <= 600 ? speakingPlayers : Set.of();
    speakingIcons.entrySet().removeIf(entry -> {
      if (active.contains(entry.getKey())) return false;
      entry.getValue().removeFromParent();
      return true;
    });
    float uiScale = Math.max(1f, hudScale() * 0.85f);
    speakerGui.setLocalScale(uiScale);
    for (String key : active) {
      Node player = key.equals(accountKey) ? localPlayer : avatarNodes.get(key);
      if (player == null) continue;
      Node icon = speakingIcons.get(key);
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
      boolean visible = alpha > 0.02f && screen.z >= 0f && screen.z <= 1f && screen.x >= 0f && screen.x <= settings.getWidth() && screen.y >= 0f && screen.y <= settings.getHeight();
      icon.setCullHint(visible ? Spatial.CullHint.Never : Spatial.CullHint.Always);
      if (!visible) continue;
      icon.setLocalScale(scale);
      applyOverlayFade(icon, alpha);
      float iconSize = 44f * scale;
      icon.setLocalTranslation(
          FastMath.clamp(screen.x / uiScale - iconSize / 2f, 8f, settings.getWidth() / uiScale - iconSize - 8f),
          FastMath.clamp(screen.y / uiScale - 36f * scale, 8f, settings.getHeight() / uiScale - iconSize - 8f), 0f);
    }
  }

  private void renderWorldChatBubbles() {
    float uiScale = Math.max(1f, hudScale() * 0.85f);
    chatBubbleGui.setLocalScale(uiScale);
    long cutoff = System.currentTimeMillis() - 6_500;
    Map<String, ChatLine> latest = bubbleLatest;
    latest.clear();
    for (ChatLine line : areaChat) {
      if (line.timestamp < cutoff) continue;
      String key = line.user.toLowerCase(Locale.ROOT);
      latest.put(key, line);
    }

    chatBubbles.entrySet().removeIf(entry -> {
      if (latest.containsKey(entry.getKey())) return false;
      entry.getValue().removeFromParent();
      chatBubbleKeys.remove(entry.getKey());
      return true;
    });

    for (Map.Entry<String, ChatLine> ownerEntry : latest.entrySet()) {
      String owner = ownerEntry.getKey();
      Node player = owner.equals(accountKey) ? localPlayer : avatarNodes.get(owner);
      if (player == null) {
        Node stale = chatBubbles.remove(owner);
        if (stale != null) stale.removeFromParent();
        chatBubbleKeys.remove(owner);
        continue;
      }

      ChatLine line = ownerEntry.getValue();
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
}
