package client;

import com.jme3.anim.AnimComposer;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.input.controls.Trigger;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.scene.Node;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

final class AreaGame extends SimpleApplication {
  private final String area;
  private final String account;
  private final Bridge bridge;
  private final Set<String> held = ConcurrentHashMap.newKeySet();
  private final Map<Node, AnimComposer> avatarComposers = new HashMap<>();
  private final Map<Node, String> avatarAnimations = new HashMap<>();
  private final Map<Node, AnimationTransition> animationTransitions = new HashMap<>();
  private Node localPlayer;
  private FishingGame fishing;
  private WorldLighting worldLighting;
  private volatile boolean running = true;
  private volatile float x;
  private volatile float groundZ;
  private volatile float height;
  private volatile float visualYaw;
  private float targetYaw;
  private float cameraYaw;
  private float cameraPitch = .2f;
  private float cameraDistance = 8.5f;
  private boolean cameraDragging;
  private boolean crouching;
  private boolean prone;
  private boolean swimming;
  private float postureTransitionRemaining;
  private int postureTarget;
  private int postureStepTarget;
  private String postureTransitionMotion = "";
  /**
   * Daemon threads, so pending GIF decodes do not keep the JVM alive.
   */
  private final ExecutorService gifDecoder = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "UUO-Gif-Decode"); t.setDaemon(true); return t; });
  private volatile boolean chatOpen;
  private volatile String chatInput = "";
  private volatile String chatTab = "AREA";

  private volatile String chatPicker = "";
  private volatile boolean menuOpen;
  private String menuPage = "main";
  private String appearance;


  private PlayerRagdoll ragdoll;

  private float crouchTransitionRemaining;

  private final Vehicle helicopter = new Vehicle("HELI", 7, 0, -6);
  private volatile String vehicleSeat = "";
  private volatile String vehicleType = "CAR";
  private final Preferences preferences = Preferences.userNodeForPackage(AreaGame.class);
  private final Map<String, Integer> bindings = new HashMap<>();
  private String rebinding = "";
  private final boolean heliPreview = Boolean.getBoolean("uuo.heli.preview");
  private final boolean hudPreview = Boolean.getBoolean("uuo.hud.preview");
  private final boolean fishingPreview = Boolean.getBoolean("uuo.fishing.preview");
  private final boolean previewMode = swimPreview || heliPreview || hudPreview || fishingPreview;
  private ScreenshotAppState screenshotState;
  private final ExecutorService chatSender = Executors.newSingleThreadExecutor(
      r -> { Thread t = new Thread(r, "UUO-Chat-Delivery"); t.setDaemon(true); return t; });

  private String gifQuery = "";

  private void map(String name, int key) { inputManager.addMapping(name, new Trigger[] { new KeyTrigger(key) }); }
  /**
   * Each key is stored under "key." plus the action name, with the listed key as the default.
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
   * Stops both worker pools and the fishing game before stopping the application.
   */
  void requestStop() { running = false; chatSender.shutdownNow(); gifDecoder.shutdownNow(); if (fishing != null) fishing.close(); stop(true); }

  @Override
  public void simpleInitApp() {
    // Removing the default exit mapping keeps Escape, the default Menu key, from quitting the
    // application.
    flyCam.setEnabled(false); inputManager.deleteMapping(INPUT_MAPPING_EXIT); loadBindings();
    for (String action : List.of("Forward", "Back", "Left", "Right", "Jump", "Crouch", "Prone",
        "Sprint", "Interact", "Menu")) map(action, bindings.get(action));
    inputManager.addMapping("Inventory", new Trigger[] { new KeyTrigger(KeyInput.KEY_I) });
    inputManager.addMapping("Chat", new Trigger[] { new KeyTrigger(KeyInput.KEY_RETURN) }); inputManager.addMapping("Click", new Trigger[] { new MouseButtonTrigger(MouseInput.BUTTON_LEFT) }); inputManager.addListener((ActionListener) (name, pressed, tpf) -> {
      // While a ragdoll exists, only Jump, Menu and Chat get through, unless the menu or chat is
      // open.
      if (ragdoll != null && !menuOpen && !chatOpen && !List.of("Jump", "Menu", "Chat").contains(name)) return;
      if (fishing != null) {
        if ("Inventory".equals(name) && pressed && !chatOpen && !menuOpen) { held.clear(); fishing.toggleInventory(); return; }
        if ("Menu".equals(name) && pressed && (fishing.inventoryOpen() || fishing.active())) { fishing.dismiss(); held.clear(); return; }
        // An open inventory swallows every action. Only a click is passed on, with the cursor
        // position.
        if (fishing.inventoryOpen()) { if (pressed && "Click".equals(name)) { Vector2f pos = inputManager.getCursorPosition(); fishing.click(pos.x, pos.y); } return; }
        // An active catch takes every action but Chat. Jump, Interact and Click strike. Chat falls
        // through to cancel the catch and open chat.
        if (!chatOpen && !menuOpen && fishing.active()) { if (pressed && (name.equals("Jump") || name.equals("Interact") || name.equals("Click"))) fishing.strike(); if (!name.equals("Chat")) return; }
        if ("Chat".equals(name) && pressed && fishing.active()) fishing.cancel();
        if (!chatOpen && !menuOpen && "Interact".equals(name) && pressed && fishing.interact()) { held.clear(); crouching = false; prone = false; return; }
        if (!chatOpen && !menuOpen && "Click".equals(name) && pressed) { Vector2f pos = inputManager.getCursorPosition(); fishing.click(pos.x, pos.y); }
      }
      if ("Chat".equals(name) && pressed && !menuOpen) { submitOrToggleChat(); return; }
      if ("Menu".equals(name) && pressed) {
        // Escape closes chat before it can toggle the menu.
        if (chatOpen) { closeChat(); return; }
        toggleMenu(); return;
      }
      if (menuOpen) { if (pressed && "Click".equals(name)) handleMenuClick(); return; }
      if (chatOpen) { if (pressed && "Click".equals(name)) handleChatClick(); return; }
      applyControl(name, pressed);
    }, "Forward", "Back", "Left", "Right", "Jump", "Crouch", "Prone", "Sprint", "Interact", "Menu", "Chat", "Click", "Inventory");
    inputManager.addRawInputListener(new RawInputListener() {
      @Override public void beginInput() {}
      @Override public void endInput() {}
      @Override public void onJoyAxisEvent(JoyAxisEvent e) {}
      @Override public void onJoyButtonEvent(JoyButtonEvent e) {}
      @Override public void onMouseMotionEvent(MouseMotionEvent e) {
        if (menuOpen || (fishing != null && fishing.inventoryOpen())) return;
        // Worked example: a 100-pixel drag turns the camera .6 radians. Pitch stays within .12 to
        // 1.35 and zoom within 3.5 to 24, and zoom only changes while dragging.
        if (cameraDragging) { cameraYaw -= e.getDX() * .006f; cameraPitch = FastMath.clamp(cameraPitch + e.getDY() * .0045f, .12f, 1.35f); if (e.getDeltaWheel() != 0) cameraDistance = FastMath.clamp(cameraDistance - e.getDeltaWheel() * .012f, 3.5f, 24f); bridge.activity(); }
      }
      // The camera only turns while the right mouse button is held.
      @Override public void onMouseButtonEvent(MouseButtonEvent e) { if (e.getButtonIndex() == MouseInput.BUTTON_RIGHT) cameraDragging = e.isPressed(); }
      @Override public void onTouchEvent(TouchEvent e) {}
      @Override public void onKeyEvent(KeyInputEvent e) {
        // Only the first non-repeating press after a rebind request is taken as the new key.
        if (menuOpen && !rebinding.isBlank() && e.isPressed() && !e.isRepeating()) {
          String action = rebinding; rebinding = ""; int code = e.getKeyCode();
          // Enqueued so the mapping is replaced on the update thread, after the current input
          // dispatch. The old mapping is deleted first so the action is not left on two keys.
          enqueue(() -> { inputManager.deleteMapping(action); bindings.put(action, code); preferences.putInt("key." + action, code); map(action, code); renderMenu(); return null; });
          // Consumed so the chosen key does not also fire its current action.
          e.setConsumed();
        }
      }
    });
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
        if (chatPicker.equals("gif")) {
          // Return and Escape are left unconsumed so the Chat and Menu mappings still handle them.
          if (e.getKeyCode() == KeyInput.KEY_RETURN || e.getKeyCode() == KeyInput.KEY_ESCAPE) return;
          if (e.getKeyCode() == KeyInput.KEY_BACK) { if (!gifQuery.isEmpty()) gifQuery = gifQuery.substring(0, gifQuery.length() - 1); }
          else if (e.getKeyChar() >= 32 && e.getKeyChar() != 127 && gifQuery.length() < 100) gifQuery += e.getKeyChar();
          renderChat(); e.setConsumed(); return;
        }
        if (e.getKeyCode() == KeyInput.KEY_BACK) { if (!chatInput.isEmpty()) chatInput = chatInput.substring(0, chatInput.length() - 1); renderChat(); e.setConsumed(); return; }
        if (e.getKeyCode() == KeyInput.KEY_TAB) { cycleChatTab(); e.setConsumed(); return; }
        if (e.getKeyCode() == KeyInput.KEY_RETURN || e.getKeyCode() == KeyInput.KEY_ESCAPE) return;
        char c = e.getKeyChar();
        // Chat input holds at most 500 printable characters.
        if (c >= 32 && c != 127 && chatInput.length() < 500) { chatInput += c; renderChat(); e.setConsumed(); }
      }
    });
    viewPort.setBackgroundColor(new ColorRGBA(.018f, .038f, .075f, 1f)); createWorld(); createBlockCar(); createBlockHelicopter(); createBlockBoat(); createCharacterPreviewViewport(); fishing = new FishingGame(this, bridge, area); WorldLighting.lightSurfaces(this, rootNode); createRedLightDoll(); worldLighting = new WorldLighting(this); localPlayer = createAvatar(account, true, appearance); rootNode.attachChild(localPlayer); createHud(); startSync(); startChatSync(); startSpeakerSync(); startUpdateWatch();
    if (fishingPreview) { x = -22; groundZ = 10f; height = .195f; targetYaw = (float) Math.PI; visualYaw = (float) Math.PI; cameraYaw = targetYaw + .65f; cameraDistance = 7f; cameraPitch = .35f; }
    if (heliPreview) { x = helicopter.x; groundZ = helicopter.z + 3f; vehicleSeat = "DRIVER"; vehicleType = "HELI"; cameraDistance = 17f; cameraPitch = .42f; setAnimation(localPlayer, "Driving", true); }
    if (hudPreview && !System.getProperty("uuo.preview.menu", "").isEmpty()) { menuOpen = true; menuPage = System.getProperty("uuo.preview.menu"); renderMenu(); }
    // Screenshots go to TestArtifacts/<folder>. A failure here is rethrown and ends
    // initialization.
    if (previewMode) try {
      String folder = fishingPreview ? "fishing-preview" : hudPreview ? "hud-preview" : heliPreview ? "heli-preview" : "swim-preview";
      String name = fishingPreview ? "fishing" : hudPreview ? "chat-hud" : heliPreview ? "heli-flight" : "swim-rotation";
      Path output = Paths.get("TestArtifacts", folder).toAbsolutePath();
      Files.createDirectories(output); screenshotState = new ScreenshotAppState(output.toString() + File.separator, name); stateManager.attach(screenshotState);
      if (hudPreview) { chatOpen = !Boolean.getBoolean("uuo.preview.closed"); if (Boolean.getBoolean("uuo.preview.notifications")) { chatOpen = false; chatTab = "DM:Alice"; } chatPicker = System.getProperty("uuo.preview.picker", ""); if (chatPicker.equals("gif")) loadHudGifs(); renderChat(); if (!System.getProperty("uuo.preview.bubble", "").isEmpty()) sendChat(System.getProperty("uuo.preview.bubble")); if (Boolean.getBoolean("uuo.preview.failure")) { sendChat("Keep my failed message"); } if (Boolean.getBoolean("uuo.preview.delivery")) { sendChat("Hello from the HUD"); sendChat(":heart:"); sendChat("https://media.giphy.com/media/JIX9t2j0ZTN9S/giphy.gif"); } }
    } catch (Exception e) { throw new RuntimeException(e); }
  }

  private void applyControl(String name, boolean pressed) {
    if ("Interact".equals(name) && pressed) { toggleVehicle(); bridge.activity(); return; }
    // In a vehicle, every control except Interact is only tracked as held, so no stance change
    // happens.
    if (!vehicleSeat.isBlank()) { if (pressed) held.add(name); else held.remove(name); if (pressed) bridge.activity(); return; }
    // While swimming, Crouch is held like a movement key rather than starting a stance change.
    if ("Crouch".equals(name) && swimming) { if (pressed) held.add(name); else held.remove(name); if (pressed) bridge.activity(); return; }
    // Crouch toggles: prone goes to crouch, crouching goes to standing, standing goes to crouch.
    // Presses during a running transition are ignored.
    if ("Crouch".equals(name) && pressed && postureTransitionRemaining <= 0) { startPostureTransition(prone ? 1 : (crouching ? 0 : 1)); bridge.activity(); return; }
    // Prone toggles between prone and standing. From standing this passes through a crouch leg.
    if ("Prone".equals(name) && pressed && postureTransitionRemaining <= 0 && !swimming) { startPostureTransition(prone ? 0 : 2); bridge.activity(); return; }
    if (pressed) held.add(name); else held.remove(name); if (pressed) bridge.activity();
  }

  /**
   * Stance codes are 0 standing, 1 crouching and 2 prone. Prone wins if both flags are set.
   */
  private int postureState() { return prone ? 2 : crouching ? 1 : 0; }

  private void startPostureTransition(int target) {
    // Held movement keys are dropped, so a key down at the start of a stance change does not keep
    // moving the player.
    postureTarget = target; held.clear();
    startPostureLeg(postureState(), target);
  }

  private void startPostureLeg(int from, int finalTarget) {
    // Non-adjacent stance changes go through crouch as an intermediate leg.
    int to = Math.abs(finalTarget - from) > 1 ? 1 : finalTarget;
    postureStepTarget = to;
    if (from == 0 && to == 1) {
      playCrouchTransition(true); postureTransitionMotion = "CROUCH_DOWN";
      // Never less than .01 s, so applyControl sees a transition in progress (it only starts a new
      // one at remaining <= 0) even when the crouch clip gives no time.
      postureTransitionRemaining = Math.max(.01f, crouchTransitionRemaining);
    } else if (from == 1 && to == 0) {
      playCrouchTransition(false); postureTransitionMotion = "CROUCH_UP";
      postureTransitionRemaining = Math.max(.01f, crouchTransitionRemaining);
    } else if (from == 1 && to == 2) {
      // The prone legs get their duration from playProneTransition, not here.
      playProneTransition(true); postureTransitionMotion = "PRONE_DOWN";
    } else if (from == 2 && to == 1) {
      playProneTransition(false); postureTransitionMotion = "PRONE_UP";
    }
  }

  private void playProneTransition(boolean lowering) {
    AnimComposer composer = avatarComposers.get(localPlayer);
    // Without the clip the leg still finishes after .01 s, so stance changes keep working on
    // avatars that lack it.
    if (composer == null || composer.getAnimClip("ProneToCrouch") == null) { postureTransitionRemaining = .01f; return; }
    // Drops any pending blend for the local player, so it cannot replace the transition clip just
    // set.
    animationTransitions.remove(localPlayer);
    double length = composer.getAnimClip("ProneToCrouch").getLength();
    // Lowering plays the prone-to-crouch clip backwards from its end.
    composer.setCurrentAction("ProneToCrouch", "Default", false).setSpeed(lowering ? -1 : 1);
    // Starts .001 s before the end, so the reversed clip runs from just inside its end; for a 1.2
    // s clip it starts at 1.199.
    composer.setTime(lowering ? length - .001 : 0);
    // Both directions play at speed 1, so the leg always lasts the full clip length.
    postureTransitionRemaining = (float) length;
    avatarAnimations.put(localPlayer, "ProneToCrouch");
  }
}
