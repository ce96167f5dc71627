package client;
import com.jme3.app.SimpleApplication;
import com.jme3.asset.TextureKey;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture2D;
import com.jme3.ui.Picture;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

final class AreaGame extends SimpleApplication {
    private record ChatLine(String user, String time, String text, long timestamp) { }
    /**
     * Hit rectangles are in unscaled menu-layout units, the same units as menuGui before
     * setLocalScale.
     */
    private record MenuButton(String id, float x, float y, float w, float h, boolean enabled) { }
    private record AnimatedEdge(Geometry geometry, float offset) { }

    private final String area;
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    private final Node menuGui = new Node("Pause-Menu");
    /**
     * Draw helpers attach to this node. Callers that redirect it must put the previous node back
     * afterwards.
     */
    private Node chatDrawTarget = chatGui;
    private final List<MenuButton> menuButtons = new ArrayList<>();
    private final List<AnimatedEdge> animatedMenuEdges = new ArrayList<>();
    private float menuGlowPhase;
    private volatile boolean menuOpen;
    private String menuPage = "main";
    private int appearanceIndex;
    private int appearancePage;
    private int quality = 1, renderDistance = 35;
    private final Preferences preferences = Preferences.userNodeForPackage(AreaGame.class);
    private final Map<String,Integer> bindings = new HashMap<>();
    /**
     * An empty value means no key is being rebound.
     */
    private String rebinding = "";
    /**
     * Stays -1 until a custom camera slot (1 to 3) is chosen.
     */
    private int pendingCameraSlot = -1;

    private volatile boolean markersVisible = preferences.getBoolean("admin.markers", false);
    private boolean gameAdmin;

    private Node buildChatBubble(ChatLine line, float fixedWidth) {
        Node bubble = new Node("ChatBubble-" + line.user);
        // A message consisting only of a .gif link is shown as an animated image.
        boolean gif = line.text.matches("(?i)https?://.*\\.gif(?:\\?.*)?");
        ChatBubbleLayout.Layout layout = gif ? null
                : ChatBubbleLayout.layout(line.text, fixedWidth > 0 ? (int) fixedWidth - 28 : 256f, 4);
        String name = shorten(line.user, 24);
        // The 13/15 factor matches the name, drawn at size 13, against body runs drawn at 15.
        // Bubbles are never narrower than 136 unless fixedWidth is set.
        float contentWidth = gif ? 240 : Math.max(136, Math.max(layout.width(), ChatBubbleLayout.measure(name) * 13f / 15f));
        if (fixedWidth > 0) contentWidth = fixedWidth - 28;
        float contentHeight = gif ? 120 : layout.height();
        // Content is padded by 14 on each side, and 56 extra height holds the name row. For
        // example, content of 136x34 gives a bubble of 164x90.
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
                // Rows sit 34 units apart, starting 42 below the bubble top.
                float rx = 14 + run.x(), top = bh - 42 - run.row() * 34f;
                if (run.emoji()) { addChatEmoji(run.text(), rx, top - 32); continue; }
                addChatText(run.text(), rx, top - 7, 15, themeColor(AppTheme.TEXT));
            }
        }
        chatDrawTarget = old;
        // The final size is stored on the node so whoever places the bubble can read it back.
        bubble.setUserData("bw", bw);
        bubble.setUserData("bh", bh);
        return bubble;
    }

    private void toggleMenu() {
        menuOpen = !menuOpen;
        // Both opening and closing return to the main page.
        menuPage = "main";
        if (menuOpen) ClientMain.playSound("/sounds/menu-open.wav", false);
        else { menuPage = "main"; rebinding = ""; ClientMain.playSound("/sounds/menu-close.wav", false); }
        inputManager.setCursorVisible(true);
        // Clears held keys so input pressed before the toggle does not carry over.
        held.clear();
        renderMenu();
    }

    private void renderMenu() {
        // The whole menu is rebuilt on every call. Clearing menuButtons keeps hit testing in step
        // with what is drawn.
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
            // The sounds entry is never highlighted, and camera stays highlighted while its
            // confirm page is open.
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
            int start = appearancePage * 6;
            // Six cards per page in a 3x2 grid. rebuildCharacterPreviews repeats this exact
            // geometry and must stay in step with it.
            float gap = 20, cw = (pw - 2*gap) / 3, ch = (ph - 265 - gap) / 2, top = py + ph - 176;
            for (int i = 0; i < 6; i++) {
                float bx = px + (i % 3) * (cw + gap), by = top - ch - (i / 3) * (ch + gap);
                if (start + i < APPEARANCES.length) addCharacterCard(i, start + i, bx, by, cw, ch);
                else addPanel(bx, by, cw, ch, hex(0x0A121E));
            }
            rebuildCharacterPreviews(start, px, py, pw, ph);
            addButton("prev","‹  PREVIOUS",px,py,190,54,appearancePage>0);
            // Ceiling division, so 13 appearances give 3 pages.
            addText("PAGE " + (appearancePage+1) + " / " + ((APPEARANCES.length+5)/6), px+pw/2-64, py+38, 18, new ColorRGBA(.55f,.70f,.84f,1));
            addButton("next","NEXT  ›",px+pw-190,py,190,54,(appearancePage+1)*6 < APPEARANCES.length);
        } else if ("graphics".equals(menuPage)) {
            // Any quality other than 0 or 1 is labelled Ultra.
            addPremiumButton("quality","VISUAL QUALITY","Current preset: " + (quality == 0 ? "Low" : quality == 1 ? "High" : "Ultra"), px, py+ph-245, pw, 112, true);
            addPremiumButton("distance","WORLD DRAW DISTANCE","Current range: " + renderDistance + " metres", px, py+ph-382, pw, 112, true);
        } else if ("admin".equals(menuPage) && gameAdmin) {
            addPremiumButton("markers","PLAYER DEBUG MARKERS",
                    (markersVisible ? "Showing" : "Hidden")
                    + " - the capsule and facing cubes on every player",
                    px, py+ph-270, pw, 112, true);
            addText("These are building aids. Players never see them, whichever way this is set.",
                    px + 4, py+ph-310, 17, new ColorRGBA(.45f,.54f,.66f,1f));
        } else if ("camera".equals(menuPage)) {
            addText("PRESETS", px, py+ph-185, 18, new ColorRGBA(.62f,.74f,.86f,1f));
            addPremiumButton("camera:normal","NORMAL","Classic UUO camera",px,py+ph-310,(pw-24)/3,100,true);
            addPremiumButton("camera:third","THIRD PERSON","Closer over-the-shoulder view",px+(pw-24)/3+12,py+ph-310,(pw-24)/3,100,true);
            addPremiumButton("camera:top","TOP DOWN","High angled tactical view",px+2*((pw-24)/3+12),py+ph-310,(pw-24)/3,100,true);
            addText("CUSTOM CAMERA SLOTS", px, py+ph-385, 18, new ColorRGBA(.62f,.74f,.86f,1f));
            // Slots are numbered from 1, and the saved flag comes from the camera.custom.N.saved
            // preference.
            for (int i = 0; i < 3; i++) addPremiumButton("camera:save:"+(i+1),"CUSTOM "+(i+1),
                preferences.getBoolean("camera.custom."+(i+1)+".saved",false) ? "Click to overwrite current saved view" : "Save the current camera view", px, py+ph-505-i*120,pw,96,true);
        } else if ("camera-confirm".equals(menuPage)) {
            addPanel(px,py+ph-370,pw,190,hex(0x0A121E)); addAnimatedBorder(px,py+ph-370,pw,190,4);
            addText("SAVE CURRENT VIEW TO CUSTOM " + pendingCameraSlot + "?", px + 34, py+ph-235, 28, ColorRGBA.White);
            addText("This replaces the camera stored in that slot.", px + 34, py+ph-280, 19, new ColorRGBA(.62f,.74f,.86f,1f));
            addButton("camera:confirm:no","NO — CANCEL",px+34,py+ph-345,210,50,true);
            addButton("camera:confirm:yes","YES — SAVE",px+pw-244,py+ph-345,210,50,true);
        } else if ("controls".equals(menuPage)) {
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
     * For example, "Tex_Human_Red_Hair" becomes "Red Hair".
     */
    private String friendlyStyle(String s) { return s.replace("Tex_Human_", "").replace('_', ' '); }

    private void createCharacterPreviewViewport() {}

    private void rebuildCharacterPreviews(int start, float x, float y, float w, float h) {
        float gap = 20, cw = (w-2*gap)/3, ch = (h-265-gap)/2, top = y+h-176;
        for (int i = 0; i < 6 && start+i < APPEARANCES.length; i++) {
            float bx = x + (i%3)*(cw+gap), by = top - ch - (i/3)*(ch+gap);
            // A 16 inset on the sides and 48 from the bottom keeps the picture clear of the name
            // strip drawn by addCharacterCard.
            addSkinPreview(APPEARANCES[start+i], bx+16, by+48, cw-32, ch-62);
        }
    }

    private void addSkinPreview(String style, float x, float y, float w, float h) {
        Picture picture = new Picture("Skin-" + style);
        // The true argument flips the image vertically when loading.
        Texture2D texture = (Texture2D) assetManager.loadTexture(new TextureKey("ui/skins/" + style + ".png", true));
        picture.setTexture(assetManager, texture, true);
        picture.setWidth(w); picture.setHeight(h); picture.setPosition(x, y);
        // A z of 4 draws the preview above the card panels at z 0.
        picture.setLocalTranslation(x,y,4);
        menuGui.attachChild(picture);
    }

    private void addCharacterCard(int slot, int index, float x, float y, float w, float h) {
        boolean selected = index == appearanceIndex;
        addPanel(x, y, w, h, hex(0x0E1726)); addPanel(x+3,y+3,w-6,39,hex(0x030811));
        if (selected) { addAnimatedBorder(x,y,w,h,4); addText("SELECTED", x+w-112,y+30,14,new ColorRGBA(.18f,.88f,1f,1f)); }
        addText(friendlyStyle(APPEARANCES[index]), x+18,y+30,18,ColorRGBA.White);
        // The whole card is one click target, identified by its absolute appearance index.
        menuButtons.add(new MenuButton("look:"+index,x,y,w,h,true));
    }

    /**
     * The page must be non-empty, or substring throws.
     */
    private String friendlyPage(String page) { return page.substring(0,1).toUpperCase(Locale.ROOT)+page.substring(1).toLowerCase(Locale.ROOT); }

    private void addMenuBackdrop(float w, float h) {
        Picture p = new Picture("PauseBackdrop");
        Texture2D t = (Texture2D) assetManager.loadTexture(new TextureKey("ui/menu/esc-background.png", false));
        p.setTexture(assetManager, t, true); p.setWidth(w); p.setHeight(h); p.setPosition(0,0);
        // z -4 keeps the backdrop behind the menu surfaces at -2 and -1.
        p.setLocalTranslation(0,0,-4); menuGui.attachChild(p);
    }

    private void addChangingRoom(float x, float y, float w, float h) {
        Picture p = new Picture("ChangingRoom");
        Texture2D t = (Texture2D) assetManager.loadTexture(new TextureKey("ui/menu/changing-room.png", true));
        p.setTexture(assetManager, t, true); p.setWidth(w); p.setHeight(h); p.setPosition(x,y);
        p.setLocalTranslation(x,y,1); menuGui.attachChild(p);
    }

    /**
     * The top byte is ignored and alpha is always 1. For example, 0x0A121E gives about (.039,
     * .071, .118).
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
        // Only panels wider than 50 and taller than 40 get a drop shadow, offset 3 right and 4
        // down.
        if (w > 50 && h > 40) addMenuSurface(x + 3, y - 4, w, h, 12, ColorRGBA.Black, true, -0.5f);
        // The radius is capped at half the shorter side, so a 3-high rule gets radius 1.5.
        addMenuSurface(x,y,w,h,Math.min(12,Math.min(w,h)/2),color,false,0);
    }

    /**
     * Draws one 3-wide cyan bar inset 12 from the left edge and 10 from top and bottom.
     */
    private void addAnimatedBorder(float x, float y, float w, float h, float t) {
        addMenuSurface(x + 12, y + 10, 3, h - 20, 1.5f, themeColor(AppTheme.CYAN), false, 2);
    }

    /**
     * Cycles through five colours across one unit of position, blending into the next and wrapping
     * from the last to the first. For example, 1.3 wraps to .3 and scales to 1.5, giving halfway
     * from the second colour to the third. floor keeps negatives in range, so -0.2 acts as 0.8.
     */
    private static ColorRGBA glowColor(float position) {
        ColorRGBA[] c = {hex(0x276FFF), hex(0xF441D6), hex(0xFF3D4B), hex(0x1DE2F4), hex(0xFF3D4B)};
        float scaled = (position - FastMath.floor(position)) * c.length;
        int i = (int)scaled % c.length;
        return c[i].clone().interpolateLocal(c[(i+1)%c.length], scaled-(int)scaled);
    }

    private void updateMenuGlow(float tpf) {
        if (!menuOpen) return;
        // The phase stays in [0,1) and advances .22 per second, so one full colour cycle takes
        // about 4.5 seconds.
        menuGlowPhase = (menuGlowPhase + tpf * .22f) % 1f;
        for (AnimatedEdge edge : animatedMenuEdges) edge.geometry.getMaterial().setColor("Color", glowColor(menuGlowPhase + edge.offset));
    }

}
