package client;

import com.jme3.app.SimpleApplication;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AreaGame extends SimpleApplication {
    private final String area, account;
    private final Bridge bridge;
    private final Set<String> held = ConcurrentHashMap.newKeySet();
    private long chatRevision;
    private volatile float x;
    private final Node chatGui = new Node("Area-Chat-HUD");
    private final Node chatWindowGui = new Node("Area-Chat-Window");
    private Node chatDrawTarget = chatGui;
    private float chatWindowOriginX, chatWindowOriginY;
    private final List<MenuButton> chatButtons = new ArrayList<>();
    private volatile List<ChatLine> areaChat = List.of();
    private volatile List<ChatLine> dmChat = List.of();
    private volatile List<String> chatFriends = List.of();
    private volatile String callState = "CALL_NONE";
    private volatile boolean chatOpen;
    private float chatProgress;
    private volatile String chatInput = "";
    private volatile String chatTab = "AREA";
    private volatile String chatPicker = "";
    private HudUnreadCounts hudUnread = new HudUnreadCounts(0, 0);
    private volatile String typingText = "";
    private String areaChatSnapshot = "", dmChatSnapshot = "";

    private record ChatLine(String user, String time, String text, long timestamp) {}

    private record MenuButton(String id, float x, float y, float w, float h, boolean enabled) {}

    private void clickPreviewButton(String id) {
        MenuButton button = chatButtons.stream().filter(b -> b.id.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing button: " + id));
        float lx = button.x + button.w/2 - chatWindowOriginX;
        float ly = button.y + button.h/2 - chatWindowOriginY;
        // Inverse of the perspective in handleChatClickAt: with k = 0.00015, dividing by 1 + lx*k
        // there is undone by multiplying by 1/(1 - local.x*k). For lx = 200, depth is 1.03, local
        // x is about 194.17, and the hit test maps it back to exactly 200, so the click lands on
        // the button centre.
        float depth = 1f + lx * 0.00015f;
        Vector3f screen = chatWindowGui.localToWorld(new Vector3f(
                lx / depth,
                chatPanelHeight / 2 + (ly - chatPanelHeight / 2) / depth, 0), null);
        handleChatClickAt(screen);
    }

    private void verifyHudInput() {
        // Self-test that drives clicks through the same perspective mapping as real input and
        // throws at the first step whose state is wrong.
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
        // A fixed result lets pick-gif:0 be clicked without waiting for a search.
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

    /**
     * Enter runs a GIF search when the GIF picker is open, opens the chat when it is closed,
     * closes it on empty input and otherwise sends.
     */
    private void submitOrToggleChat() {
        if (chatOpen && chatPicker.equals("gif")) {
            loadHudGifs();
            return;
        }
        if (!chatOpen) {
            chatOpen = true;
            // Clearing held keys stops a key pressed before opening the chat from staying recorded
            // as held while typing.
            held.clear();
            inputManager.setCursorVisible(true);
            renderChat();
            return;
        }
        String value = chatInput.trim();
        if (value.isEmpty()) {
            closeChat();
            return;
        }
        chatInput = "";
        sendChat(value);
        renderChat();
    }

    private void closeChat() {
        // A first close only dismisses an open picker; the next one closes the chat.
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
        // Toggles between AREA and FRIENDS only; from a DM or profile it returns to AREA.
        chatTab = chatTab.equals("AREA") ? "FRIENDS" : "AREA";
        dmChatSnapshot = "";
        renderChat();
    }

    private String chatSendStatus = "";
    private final ExecutorService chatSender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "UUO-Chat-Delivery");
        t.setDaemon(true);
        return t;
    });

    private void sendChat(String text) {
        // Commands starting with /rlgl are handled locally and never sent as chat.
        if (text.toLowerCase(Locale.ROOT).startsWith("/rlgl")) {
            runRedLightCommand(text);
            return;
        }

        // The tab is captured now because the user may switch tabs before delivery; replies are
        // applied to this destination, not to the tab open at that time.
        final String destination = chatTab;
        chatSendStatus = "Sending…";
        // Base64 keeps any '|' or newline in the message from breaking the pipe-separated command.
        final String encoded = Base64.getEncoder()
                .encodeToString(text.getBytes(StandardCharsets.UTF_8));

        // Send, then reload the history of the destination so the new message shows up.
        Thread worker = new Thread(() -> {
            try {
                final String response = bridge.command(destination.startsWith("DM:")
                        ? "DM_SEND|" + destination.substring(3) + "|" + encoded
                        : "AREA_MESSAGE_SEND|UUO|" + area + "|" + encoded);
                if (response == null || (!response.startsWith("AREA_MESSAGE_SENT|")
                        && !response.startsWith("DM_SENT|"))) {
                    throw new IOException(response == null ? "No response" : response);
                }

                final String history = bridge.command(destination.startsWith("DM:")
                        ? "DM_MESSAGES|" + destination.substring(3)
                        : "AREA_MESSAGES|UUO|" + area);
                final List<ChatLine> received = history != null && (history.startsWith("AREA_MESSAGES_FULL|")
                        || history.startsWith("DM_MESSAGES|")) ? parseChat(history) : null;
                enqueue(() -> {
                    chatSendStatus = "";
                    if (received != null) {
                        if (destination.startsWith("DM:")) {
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
                    // The failed text is put back only into an empty input, so new typing is never
                    // overwritten.
                    if (chatInput.isBlank()) chatInput = text;
                    renderChat();
                    return null;
                });
            }
        }, "UUO-HUD-Send");
        // The Thread object is never started; the single-thread executor runs its body on the
        // daemon "UUO-Chat-Delivery" thread, so sends are delivered one at a time in submission
        // order.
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
        // The view direction expressed in the window's local space; sliding the point along it to
        // z = 0 puts the cursor on the window plane before the perspective is undone.
        Vector3f ray = chatWindowGui.getWorldRotation().inverse().mult(Vector3f.UNIT_Z);
        local.subtractLocal(ray.mult(local.z / ray.z));
        float perspective = 1f / (1f - local.x * 0.00015f);
        float mx = local.x * perspective + chatWindowOriginX;
        float my = (local.y - chatPanelHeight / 2) * perspective + chatPanelHeight / 2
                + chatWindowOriginY;
        for (MenuButton b : chatButtons) {
            // The negated comparisons also skip a button when mx or my is NaN. Buttons are tested
            // in list order, and only the first hit acts, plays the click sound and re-renders.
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
                // The index may point past the current results after a new search cleared them, so
                // it is checked before the GIF URL is sent as the message.
                if (index < gifResults.size()) { sendChat(gifResults.get(index)); chatPicker = ""; }
            }
            else if (b.id.equals("call") && chatTab.startsWith("DM:")) runChatCommand("CALL_USER|" + chatTab.substring(3));
            else if (b.id.equals("answer")) runChatCommand("ANSWER_CALL");
            else if (b.id.equals("decline")) runChatCommand("DECLINE_CALL");
            else if (b.id.equals("hangup")) runChatCommand("HANGUP_CALL");
            ClientMain.playSound("/sounds/click.wav", false);
            renderChat();
            break;
        }
    }

    private void runChatCommand(String command) {
        // Fire-and-forget: the reply is ignored and any failure is discarded.
        new Thread(() -> { try { bridge.command(command); } catch (Exception ignored) { } }, "UUO-HUD-Command").start();
    }

    private String gifQuery = "", gifStatus = "";
    private List<String> gifResults = List.of();
    private int gifPage, gifRequest;

    private void loadHudGifs() {
        // Each search takes a new request number; results or errors from an older search are
        // ignored once a newer one has started.
        final int request = ++gifRequest;
        final String query = gifQuery;
        gifStatus = "Loading GIFs…";
        // Old results and the page are reset at once, so stale GIFs are not shown or picked while
        // loading.
        gifResults = List.of();
        gifPage = 0;
        Thread worker = new Thread(() -> {
            try {
                final List<String> results = ChatMediaCatalog.gifs(query);
                enqueue(() -> {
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
        // Discards the hit regions registered earlier in this render, so while a picker is open
        // only its own buttons respond.
        chatButtons.clear();
        // The child count is recorded so only nodes added by the picker get lifted below.
        int firstChild = chatWindowGui.getQuantity();
        float px = x + 20, py = y + 120, pw = w - 40, ph = chatPicker.equals("emoji") ? 290 : 400;
        addGlassSlab(px, py, pw, ph);
        addChatText(chatPicker.equals("emoji") ? "Choose an emoji" : "Choose a GIF", px + 16, py + ph - 20, 19, themeColor(AppTheme.TEXT));
        addChatButton("picker-close", "X", px + pw - 44, py + ph - 43, 30, 30, false);
        if (chatPicker.equals("emoji")) {
            int i = 0;
            for (String[] emoji : ChatMediaCatalog.CHAT_EMOJIS) {
                // Eight emoji per row, 44 px apart across and 48 px apart down. Index 9 is column
                // 1, row 1, at px+60, py+ph-146.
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
            // Six GIFs per page in two columns of three. The id keeps the absolute index into
            // gifResults: index 7 on page 1 is slot 1, the right column of the top row.
            for (int i = gifPage * 6; i < Math.min(gifResults.size(), gifPage * 6 + 6); i++) {
                int slot = i % 6;
                float bx = px + 12 + (slot % 2) * 184, by = py + ph - 184 - (slot / 2) * 82;
                addChatPanel(bx, by, 180, 72, themeColor(AppTheme.INPUT));
                addChatGif(gifResults.get(i), bx, by);
                chatButtons.add(new MenuButton("pick-gif:" + i, bx, by, 180, 72, true));
            }
            addChatText("Powered by GIPHY", px + 14, py + 23, 12, themeColor(AppTheme.MUTED));
            if (gifResults.size() > 6) {
                addChatButton(gifPage == 0 ? "gif-next" : "gif-prev", gifPage == 0 ? "NEXT" : "BACK", px + pw - 78, py + 10, 64, 28, false);
            }
        }
        // Lift the picker's nodes in front of the chat window.
        for (int i = firstChild; i < chatWindowGui.getQuantity(); i++) {
            chatWindowGui.getChild(i).move(0, 0, 12);
        }
    }

    private float chatPanelHeight;

    private void renderChat() {
        if (settings.getWidth() <= 0 || settings.getHeight() <= 0) return;
        chatRevision++;
        chatGui.detachAllChildren();
        chatGui.setUserData("perspectiveApplied", false);
        // While the window is closing (chatProgress above 0.001), its previous nodes and buttons
        // are kept so it still shows its last content.
        if (chatOpen || chatProgress < 0.001f) {
            chatWindowGui.detachAllChildren();
            chatWindowGui.setUserData("perspectiveApplied", false);
            chatButtons.clear();
        }

        // At 1920x1080 the scale is 1080/760, so the panel width is min(430, 540) = 430 and the
        // window height further down is min(850, 760 - 175) = 585.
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
        if (!chatOpen) return;
        final float y = playerY + playerH + 14, w = Math.min(430f,
                settings.getWidth() / hudScale() * .40f),
                h = Math.min(850f, settings.getHeight() / hudScale() - 175);
        final float top = y + h - 48;
        // Hit testing and clickPreviewButton read this height and origin, so they must be set
        // before any click is handled.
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

        List<ChatLine> lines = chatTab.startsWith("DM:") ? dmChat : areaChat;
        float lineY = top - 108;
        // Walks back from the newest line until the space above the input area runs out. For
        // example, 300 px of plain lines at 54 px each fits five. The row heights must match those
        // used in the drawing loop below.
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
            if (lineY < y + 176) break;
            addChatAvatar(x + 24, lineY - 34, 32);
            addChatText(line.user + "  " + line.time, x + 66, lineY, 14, themeColor(AppTheme.MUTED));
            addInlineChatText(shorten(line.text, 38), x + 66, lineY - 23, 16, themeColor(AppTheme.TEXT));
            // Each message row is also a button that opens the sender's profile.
            chatButtons.add(new MenuButton("profile:" + line.user, x + 22, lineY - 39, Math.min(w - 44, 360), 44, true));
            lineY -= line.text.matches("(?i)https?://.*\\.gif.*") ? 110 : 54;
        }

        if (!typingText.isBlank()) {
            addChatText(typingText, x + 28, y + 142, 13, new ColorRGBA(.68f, .74f, .92f, 1));
        }

        float inputY = y + 22;
        addChatPanel(x + 20, inputY, w - 40, 48, themeColor(AppTheme.INPUT));
        // Only AREA or DM tabs reach this point, because FRIENDS and PROFILE return earlier, so
        // substring(3) yields the DM partner.
        addInlineChatText(chatInput.isEmpty() ? "Message " + (chatTab.equals("AREA") ? area : chatTab.substring(3))
                : shorten(chatInput, 23) + "|", x + 34, inputY + 32, 16,
                chatInput.isEmpty() ? themeColor(AppTheme.MUTED) : themeColor(AppTheme.TEXT));
        addChatButton("emoji", "EMOJI", x + 20, inputY + 58, 72, 32, false);
        addChatButton("gif", "GIF", x + 100, inputY + 58, 52, 32, false);
        addChatButton("send", "SEND", x + w - 90, inputY + 6, 64, 36, true);
        if (!chatSendStatus.isBlank()) {
            addChatText(shorten(chatSendStatus, 48), x + 24, y + 140, 13, themeColor(AppTheme.CYAN));
        }
        renderChatPicker(x, y, w);

        if (callState.startsWith("CALL_INCOMING")) {
            // Skips the 13-character CALL_INCOMING prefix and one separator; the rest is shown as
            // the caller.
            addChatText(callState.substring(14) + " is calling", x + 286, top - 30, 15, new ColorRGBA(.96f, .34f, .8f, 1));
            addChatButton("answer", "ANSWER", x + w - 228, top, 100, 36, true);
            addChatButton("decline", "DECLINE", x + w - 120, top, 100, 36, false);
        }
    }

}
