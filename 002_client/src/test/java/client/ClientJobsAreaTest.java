/*
 * Drives one joined client through jobs 10 to 21 in a fixed order, set by @Order, against a server
 * started once in join(). All tests share static state: alice's harness, a windowless bridge for
 * bob, and an Admin harness created on first use. Later tests rely on what earlier ones leave
 * behind, such as who is in the area and bob's bridge being replaced in job 13. Each test acts
 * through key taps, holds and clicks, polls game fields by name with await until a condition holds
 * or its limit runs out, and checks everything at the end in one assertAll.
 */
package client;

import static client.AreaHarness.*;
import static com.jme3.input.KeyInput.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.light.Light;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.shadow.DirectionalLightShadowRenderer;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Client jobs 10-21 of jobs.md: the client as ClientMain joins it (a ClientMain bridge signed in
 * with a launcher session, a running AreaGame with its real assets) against the stand-in server, one
 * test per job. alice plays throughout; bob is a second player without a window; Admin joins for
 * the owner's jobs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsAreaTest {
    private static int port;
    /**
     * alice joins once before all tests. admin stays null until admin() is first called, which
     * happens in the owner's jobs that run last.
     */
    private static AreaHarness alice, admin;
    /**
     * Bob's bridge has no window and is driven only by commands. Job 13 replaces it because a
     * bridge that has exited the area stays silent.
     */
    private static ClientMain bob;

    /**
     * The order matters: the look must be saved through a bridge before alice's harness joins. Bob
     * signs in only after alice is already in.
     */
    @BeforeAll
    static void join() throws Exception {
        port = server();
        // A saved appearance other than the account's first one, so joining must use what SESSION_OK says.
        player(port, "alice", "alice123").setAppearance("Tex_Human_A_Chef");
        alice = AreaHarness.join(port, "alice", "alice123");
        bob = player(port, "bob", "bob123");
    }

    @AfterAll
    static void leave() throws Exception {
        // admin is null if neither owner job ran, which is why the null check is there. Bob's
        // bridge is not closed here.
        for (AreaHarness area : new AreaHarness[]{alice, admin}) if (area != null) area.close();
    }

    /**
     * Lazy join. Admin's avatar only shows up in alice's world from job 18 on, and every later
     * call reuses the same harness.
     */
    private static AreaHarness admin() throws Exception {
        if (admin == null) admin = AreaHarness.join(port, "Admin", "admin123");
        return admin;
    }

    /** What the server tells another player about user (its AREA_STATE row), or null; the other player leaves again. */
    private static String[] row(ClientMain other, String user) throws Exception {
        // Moving the other player into the area returns the server's AREA_STATE reply, which lists
        // every player in the area. The numeric arguments are passed positionally.
        String state = other.updateArea(AREA, 40, -40, 0, 0, false, "IDLE", "", "CAR", -5, .06f, 5, 0, 0, 0, 0, 0, 0, 0, System.currentTimeMillis());
        // The helper player leaves again right away. Its own row would otherwise stay in alice's
        // area between checks.
        other.command("AREA_EXIT|" + AREA);
        // The limit of 3 keeps everything after the second '|' as one field. Rows are split on ';'
        // and fields on tabs, with the user name first. The match ignores case, so "Admin" finds
        // an "admin" row.
        for (String row : state.split("\\|", 3)[2].split(";"))
            if (row.split("\t")[0].equalsIgnoreCase(user)) return row.split("\t");
        // Callers such as jobs 19 and 21 index into the result directly, so a missing row fails
        // there with an exception.
        return null;
    }

    /**
     * The motion name alice's client reports to the others, such as IDLE, CROUCH, SWIM_IDLE or
     * RAGDOLL.
     */
    private static String motion(AreaHarness area) throws Exception { return read(area.get("movementSnapshot"), "motion"); }

    @Test
    @Order(10)
    void job10JoinsWithTheSavedAppearanceInALitWorld() throws Exception {
        // The names of every spatial under the root are collected once and checked against the
        // expected world objects in the assertions.
        Node root = alice.game.getRootNode();
        List<String> names = alice.render(() -> {
            List<String> all = new ArrayList<>();
            root.depthFirstTraversal(spatial -> all.add(spatial.getName()));
            return all;
        });
        // bob is only asked for the server's view once alice's own entry exists. Otherwise row()
        // could return null just because the state has not arrived yet.
        await("alice in her own area state", () -> alice.<Map<String, ?>>get("serverPlayers").containsKey("alice"), 10);
        // Column 6 of the returned row holds the appearance name; it must match the look saved
        // before joining.
        String[] seen = row(bob, "alice");
        Geometry sky = (Geometry) root.getChild("Colour sky");
        List<Class<?>> lights = new ArrayList<>();
        for (Light light : root.getLocalLightList()) lights.add(light.getClass());
        // assertAll runs every check and reports all failures together instead of stopping at the
        // first one.
        assertAll(
                () -> assertEquals("Tex_Human_A_Chef", alice.look),
                () -> assertEquals("textures/human/Tex_Human_A_Chef.png", texture(alice.get("localPlayer"))),
                () -> assertNotNull(seen, "the server lists alice in the area"),
                () -> assertEquals("Tex_Human_A_Chef", seen[6]),
                () -> assertFalse(alice.<Boolean>get("networkFrozen")),
                () -> assertTrue(names.containsAll(List.of("Ground", "Grid", "Water", "Ramp", "Building", "Block-Car", "Block-Boat",
                        "Block-Helicopter", "RLGL-Doll", "Willow Pond water", "Timber dock plank", "Player-alice")), names.toString()),
                () -> assertNotNull(sky.getMesh().getBuffer(VertexBuffer.Type.Color), "the sky is coloured for the time of day"),
                () -> assertTrue(lights.containsAll(List.of(AmbientLight.class, DirectionalLight.class)), lights.toString()),
                () -> assertTrue(alice.game.getViewPort().getProcessors().stream().anyMatch(DirectionalLightShadowRenderer.class::isInstance)));
    }

    @Test
    @Order(11)
    void job11WalksRunsJumpsChangesPostureStandsOnTheDockAndSwims() throws Exception {
        // Both speed runs start from the origin, so the walking and sprinting distances are
        // measured over the same ground.
        alice.place(0, 0);
        // The sprint factor is the ratio of two measurements. For example, 6.3 units per second
        // with shift against 3.6 walking gives 1.75, which passes the check of more than 1.5.
        float walk = speed(), sprintFactor = speed(KEY_LSHIFT) / walk;
        alice.place(0, 0);
        // Kept in an array so the polling lambda can update it. The lambda records the highest
        // height seen, because by the time landing is detected the height is back to 0.
        float[] top = {0};
        alice.key(KEY_SPACE, true);
        Thread.sleep(100);
        alice.key(KEY_SPACE, false);
        // The condition needs both a height above 0 and airborne being false. This keeps the wait
        // from passing before take-off has registered.
        await("the jump to land", () -> {
            top[0] = Math.max(top[0], alice.<Float>get("height"));
            return top[0] > 0 && !alice.<Boolean>get("airborne");
        }, 5);
        // Landing on flat ground at the origin should leave the height at 0 within 0.001.
        float landed = alice.get("height");
        // At 4 frames a second the JumpLand clip (0.4 s) ends between two frames; standing still after
        // that landing must not keep telling the others LAND.
        alice.frameRate(4);
        // Read straight after the key goes down, to check that the jump starts even when only 4
        // frames a second run.
        boolean slowTakeOff;
        try {
            alice.key(KEY_SPACE, true);
            slowTakeOff = alice.get("airborne");
            alice.key(KEY_SPACE, false);
            await("the slow jump to land", () -> !alice.<Boolean>get("airborne"), 5);
            await("the slow landing to end in IDLE", () -> motion(alice).equals("IDLE"), 3);
        } finally {
            alice.frameRate(60);
        }
        // C crouches. The await also checks that the reported motion changed, not just the local
        // flag.
        alice.tap(KEY_C);
        await("crouching, and telling the others so", () -> is("crouching") && motion(alice).equals("CROUCH"), 5);
        // Z from a crouch goes prone and clears crouching. A second Z stands up, and the wait
        // lasts until postureTransitionRemaining reaches 0.
        alice.tap(KEY_Z);
        await("prone", () -> is("prone") && !is("crouching"), 6);
        alice.tap(KEY_Z);
        await("standing again", () -> !is("prone") && !is("crouching") && alice.<Float>get("postureTransitionRemaining") <= 0, 8);
        // At (-22, 10) the feet rest on the dock deck, which the assertion expects at height
        // 0.195.
        alice.place(-22, 10);
        await("feet on the dock deck", () -> alice.<Float>get("height") > 0.19f, 3);
        float dock = alice.get("height");
        // At (-22, 16) the pond bed is below -0.9 but shallow enough to wade; swimming must stay
        // false there.
        alice.place(-22, 16);
        await("feet on the pond bed", () -> alice.<Float>get("height") < -0.9f, 5);
        boolean wadingSwims = is("swimming");
        // At (-22, 19) the water is deep enough to swim, and the reported motion must be
        // SWIM_IDLE.
        alice.place(-22, 19);
        await("swimming in the deep middle", () -> is("swimming"), 5);
        String swimMotion = motion(alice);
        assertAll(
                () -> assertTrue(walk > 2.5f && walk < 5f, "walking speed " + walk),
                () -> assertTrue(sprintFactor > 1.5f, "sprint is " + sprintFactor + " times walking"),
                () -> assertTrue(top[0] > 0.8f, "jump height " + top[0]),
                () -> assertEquals(0f, landed, 0.001f),
                () -> assertTrue(slowTakeOff, "the jump at 4 frames a second"),
                () -> assertEquals(0.195f, dock, 0.001f, "standing on the dock deck"),
                () -> assertFalse(wadingSwims, "the shallow pond bed is waded"),
                () -> assertEquals("SWIM_IDLE", swimMotion));
    }

    /** Units per second walked forward (W) for a second, with extra keys held. */
    private static float speed(int... extra) throws Exception {
        // Position is read from x and groundZ, so the speed is measured in the ground plane and
        // jumps or slopes in height do not count.
        float x0 = alice.get("x"), z0 = alice.get("groundZ");
        for (int key : extra) alice.key(key, true);
        long start = System.nanoTime();
        // W is held for 1000 ms while any extra keys, such as shift, are already down.
        alice.hold(1000, KEY_W);
        // The real elapsed time is used instead of exactly one second. For example, 3.6 units over
        // 1.02 s gives about 3.53, inside the walking range of 2.5 to 5.
        float seconds = (System.nanoTime() - start) / 1e9f, x1 = alice.get("x"), z1 = alice.get("groundZ");
        // The extra keys are released so shift is not left held for the next measurement.
        for (int key : extra) alice.key(key, false);
        return (float) Math.hypot(x1 - x0, z1 - z0) / seconds;
    }

    private static boolean is(String flag) throws Exception { return alice.<Boolean>get(flag); }

    @Test
    @Order(12)
    void job12BoardsDrivesAndLeavesTheCarHelicopterAndBoat() throws Exception {
        // The same Vehicle objects are read again after driving. Their x, y and z fields then give
        // the moved position.
        AreaGame.Vehicle car = alice.get("car"), heli = alice.get("helicopter"), boat = alice.get("boat");
        // Boarding starts 2.5 units from the car's centre along z. The seat string must become
        // "DRIVER CAR".
        float driven = boardAndDrive(car, car.x, car.z - 2.5f, "DRIVER CAR", "the driver's seat of the car");
        // Column 8 is the seat and column 15 the vehicle type in the server's row, so both sides
        // agree that alice drives the car.
        await("alice driving in the server's state", () -> {
            String[] row = row(bob, "alice");
            return row != null && row[8].equals("DRIVER") && row[15].equals("CAR");
        }, 5);
        alice.tap(KEY_E);
        // seat() starts with a space only when vehicleSeat is empty. vehicleType may still be set
        // after leaving, so only the seat part is tested.
        await("out of the car", () -> seat().startsWith(" "), 5);
        // Distance in the ground plane from the car; it must be under 3, meaning alice gets out
        // beside the car.
        float besideCar = (float) Math.hypot(alice.<Float>get("x") - car.x, alice.<Float>get("groundZ") - car.z);

        alice.place(heli.x, heli.z + 3);
        alice.tap(KEY_E);
        await("the pilot's seat", () -> seat().equals("DRIVER HELI"), 5);
        // Holding space for 1.2 s in the pilot's seat must lift the helicopter above height 1.
        alice.hold(1200, KEY_SPACE);
        float lifted = heli.y;
        alice.tap(KEY_E);
        await("out of the helicopter", () -> seat().startsWith(" "), 5);

        float sailed = boardAndDrive(boat, boat.x, boat.z - 3.5f, "DRIVER BOAT", "at the boat's helm");
        alice.tap(KEY_E);
        await("off the boat", () -> seat().startsWith(" "), 5);
        assertAll(
                () -> assertTrue(driven > 2, "the car moved " + driven),
                () -> assertTrue(besideCar < 3, "left the car beside it, " + besideCar + " away"),
                () -> assertTrue(lifted > 1, "the helicopter climbed to " + lifted),
                () -> assertTrue(sailed > 0.5f, "the boat moved " + sailed));
    }

    /**
     * The seat and vehicle type joined with a space, for example "DRIVER HELI" while flying and "
     * HELI" after getting out.
     */
    private static String seat() throws Exception { return alice.get("vehicleSeat") + " " + alice.get("vehicleType"); }

    /** Boards the vehicle from (x, z), waits for the seat, holds W for 1.2 s and returns how far the vehicle moved. */
    private static float boardAndDrive(AreaGame.Vehicle vehicle, float x, float z, String seat, String where) throws Exception {
        alice.place(x, z);
        alice.tap(KEY_E);
        await(where, () -> seat().equals(seat), 5);
        float fromX = vehicle.x, fromZ = vehicle.z;
        alice.hold(1200, KEY_W);
        return (float) Math.hypot(vehicle.x - fromX, vehicle.z - fromZ);
    }

    @Test
    @Order(13)
    void job13ShowsAnotherPlayerWalkingDrivingAndLeaving() throws Exception {
        // signIn returns bob's saved look, which his avatar's texture path in alice's world must
        // match.
        String bobLook = bob.signIn();
        // 31 updates 50 ms apart walk bob along x from 3 to 3 + 30 × 0.1 = 6 at z -2. The avatar
        // is expected within 0.8 of x 6.
        for (int i = 0; i <= 30; i++) {
            bob.updateArea(AREA, 3 + i * .1f, -2, 0, 270, false, "WALK", "", "CAR", -5, .06f, 5, 0, 0, 0, 0, 0, 0, 0, System.currentTimeMillis());
            Thread.sleep(50);
        }
        Node avatar = alice.render(() -> alice.<Map<String, Node>>get("avatarNodes").get("bob"));
        assertNotNull(avatar, "bob's avatar is in alice's area");
        float walkedTo = avatar.getLocalTranslation().x;
        String walking = alice.render(() -> alice.<Map<Node, String>>get("avatarAnimations").get(avatar));
        AreaGame.Vehicle car = alice.get("car");
        // The car's x goes from -5 to -5 + 30 × 0.15 = -0.5, with bob 0.58 to its left. Alice's
        // copy of the car must end near -0.5.
        for (int i = 0; i <= 30; i++) {
            float carX = -5 + i * .15f;
            bob.updateArea(AREA, carX - .58f, 5, 0, 0, false, "DRIVER", "DRIVER", "CAR", carX, .06f, 5, 0, 0, 0, 3, 0, 0, 0, System.currentTimeMillis());
            Thread.sleep(50);
        }
        float carX = car.x;
        String driving = alice.render(() -> alice.<Map<Node, String>>get("avatarAnimations").get(avatar));
        // A gap under 2 between bob's avatar and the car node shows he is drawn seated in it.
        float seatGap = avatar.getLocalTranslation().distance(car.node.getLocalTranslation());
        // Timing runs from the explicit exit to the avatar's removal. Under 2 s shows an immediate
        // leave rather than a timeout.
        long left = System.nanoTime();
        bob.exitArea();
        await("bob's avatar to go", () -> !alice.<Map<String, Node>>get("avatarNodes").containsKey("bob"), 5);
        float goneAfter = (System.nanoTime() - left) / 1e9f;
        bob = player(port, "bob", "bob123"); // a bridge that has left the area sends nothing more
        assertAll(
                () -> assertEquals("textures/human/" + bobLook + ".png", texture(avatar)),
                () -> assertEquals(6f, walkedTo, 0.8f),
                () -> assertEquals("Walk", walking),
                () -> assertEquals(-.5f, carX, 0.8f, "alice's world shows bob's car where he drives it"),
                () -> assertEquals("Driving", driving),
                () -> assertTrue(seatGap < 2, "bob sits in the car"),
                () -> assertTrue(goneAfter < 2, "bob left cleanly at once, not by timing out: " + goneAfter + " s"));
    }

    private static void openChat(AreaHarness area) throws Exception {
        // Return is only tapped when the chat is closed. In an open chat Return sends the input,
        // as job 14 relies on.
        if (!area.<Boolean>get("chatOpen")) area.tap(KEY_RETURN);
        await("the chat to open", () -> area.<Boolean>get("chatOpen"), 3);
    }

    private static void closeChat(AreaHarness area) throws Exception {
        for (int i = 0; i < 2 && area.<Boolean>get("chatOpen"); i++) area.tap(KEY_ESCAPE); // the first Esc may close a picker
        // Two Esc taps must be enough. If the chat is still open after them, the helper fails
        // here.
        assertFalse(area.<Boolean>get("chatOpen"));
    }

    /**
     * Reads a chat list field of alice by name and turns its entries into their texts.
     */
    private static List<String> chat(String list) throws Exception { return texts(alice.get(list)); }

    @Test
    @Order(14)
    void job14SendsAreaChatShowsHistoryBubblesTypingAndKeepsARefusedDraft() throws Exception {
        alice.place(0, 0);
        closeChat(alice);
        // bob's typing flag is set before alice opens the chat, so the open window can show "bob
        // is typing…".
        bob.command("AREA_TYPING|UUO|" + AREA + "|true");
        openChat(alice);
        await("bob shown typing", () -> alice.get("typingText").equals("bob is typing…"), 5);
        alice.type("hello plaza");
        // substring(12) drops the "AREA_TYPERS|" prefix, which is 12 characters, before the rest
        // of the reply is decoded and searched for alice.
        await("alice's typing told to the others", () -> unb64(bob.command("AREA_TYPERS|UUO|" + AREA).substring(12)).contains("alice"), 5);
        alice.tap(KEY_RETURN);
        await("the message in the history", () -> chat("areaChat").contains("hello plaza"), 5);
        // Both are read right after a successful send. An empty status and an empty input show the
        // message went through and the draft was cleared.
        String status = alice.get("chatSendStatus"), draft = alice.get("chatInput");
        await("a bubble over alice's head", () -> alice.<Map<String, ?>>get("chatBubbles").containsKey("alice"), 3);
        // While refuseChat is set the harness refuses the send. The status must start with "Not
        // sent" and the text must stay in the input.
        alice.refuseChat = true;
        alice.type("keep me");
        alice.tap(KEY_RETURN);
        await("the refusal", () -> alice.<String>get("chatSendStatus").startsWith("Not sent"), 5);
        String kept = alice.get("chatInput");
        alice.refuseChat = false;
        // Return alone resends the kept draft without retyping, once refusing is switched off.
        alice.tap(KEY_RETURN);
        await("the kept draft sent on the next try", () -> chat("areaChat").contains("keep me"), 5);
        closeChat(alice);
        // The keys are copied inside render and converted to texts afterwards. Both sent lines
        // must show while the chat is minimised.
        await("the minimised recent lines", () -> texts(alice.render(() -> List.copyOf(alice.<Map<?, ?>>get("minimisedLines").keySet())))
                .containsAll(List.of("hello plaza", "keep me")), 3);
        assertAll(
                () -> assertEquals("", status),
                () -> assertEquals("", draft),
                () -> assertEquals("keep me", kept),
                () -> assertFalse(alice.<Boolean>get("chatOpen")));
    }

    @Test
    @Order(15)
    void job15ListsFriendsSendsDirectMessagesAndClearsTheUnreadBadge() throws Exception {
        // The chat is closed first so the unread counts are shown on the HUD badges.
        closeChat(alice);
        bob.command("DM_SEND|alice|" + b64("psst alice"));
        bob.command("AREA_MESSAGE_SEND|UUO|" + AREA + "|" + b64("@alice look here"));
        // After the DM is read the counts become (1, 0), so the second number counts unread DMs
        // and the first counts the @ mention.
        await("the DM and @ badges", () -> alice.get("hudUnread").equals(new HudUnreadCounts(1, 1)), 5);
        openChat(alice);
        // Tab is pressed from the AREA tab, which must lead to FRIENDS; the click makes sure that
        // is the starting tab.
        if (!alice.get("chatTab").equals("AREA")) alice.chatClick("area");
        alice.tap(KEY_TAB);
        await("the FRIENDS tab listing the others", () -> alice.get("chatTab").equals("FRIENDS")
                && alice.ids("chatButtons").containsAll(List.of("friend:Admin", "friend:bob", "friend:carol")), 5);
        List<String> friends = alice.get("chatFriends");
        alice.chatClick("friend:bob");
        await("bob's message in the DM", () -> chat("dmChat").contains("psst alice"), 5);
        await("the DM marked read", () -> alice.sent.contains("MARK_DM_READ|bob") && alice.get("hudUnread").equals(new HudUnreadCounts(1, 0)), 5);
        alice.type("hi bob");
        alice.tap(KEY_RETURN);
        await("the sent DM in the conversation", () -> chat("dmChat").contains("hi bob"), 5);
        // Bob's copy of the conversation is the third '|' field of the reply. Once decoded, it
        // contains the message still in its own encoded form.
        String bobsCopy = unb64(bob.command("DM_MESSAGES|alice").split("\\|")[2]);
        closeChat(alice);
        assertAll(
                () -> assertEquals(List.of("Admin", "bob", "carol"), friends),
                () -> assertTrue(alice.sent.contains("DM_SEND|bob|" + b64("hi bob"))),
                () -> assertTrue(bobsCopy.contains(b64("hi bob")), "bob's side has the DM"));
    }

    @Test
    @Order(16)
    void job16PicksAnEmojiAndShowsAGifLinkAsAnAnimatedGif() throws Exception {
        // The GIF is served from loopback on a port the system picks, since 0 is passed. The chat
        // can then fetch it without the outside network.
        byte[] dance = Files.readAllBytes(ROOT.resolve("stubs/gifs/dance.gif"));
        HttpServer media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media.createContext("/dance.gif", exchange -> {
            exchange.sendResponseHeaders(200, dance.length);
            // try-with-resources closes the exchange after the body is written, which ends the
            // response.
            try (exchange) { exchange.getResponseBody().write(dance); }
        });
        media.start();
        // The URL uses the port actually bound, read back from the server address.
        String url = "http://127.0.0.1:" + media.getAddress().getPort() + "/dance.gif";
        try {
            openChat(alice);
            if (!alice.get("chatTab").equals("AREA")) alice.chatClick("area");
            alice.chatClick("emoji");
            String picker = alice.get("chatPicker");
            alice.chatClick("pick-emoji:heart");
            String picked = alice.get("chatInput");
            alice.tap(KEY_RETURN);
            await("the emoji message drawn as an emoji", () -> chat("areaChat").contains(":heart:") && drawn(alice, "ChatEmoji") > 0, 5);
            alice.type(url);
            alice.tap(KEY_RETURN);
            await("the GIF decoded into chat media", () -> alice.<Map<String, ?>>get("chatMedia").containsKey(url), 10);
            Object gif = alice.render(() -> alice.<Map<String, ?>>get("chatMedia").get(url));
            // An updates count of at least 3 shows the GIF advanced frames and is not just a still
            // picture.
            await("the GIF shown and animating", () -> drawn(alice, "ChatGif") > 0 && alice.render(() -> read(gif, "updates")) instanceof Long n && n >= 3, 5);
            assertAll(
                    () -> assertEquals("emoji", picker),
                    () -> assertEquals(":heart:", picked),
                    () -> assertTrue(chat("areaChat").contains(url)),
                    () -> assertEquals(4, AreaHarness.<List<?>>read(gif, "frames").size()));
        } finally {
            // The media server is stopped and the chat closed even when a check fails, so later
            // jobs start with the chat closed.
            media.stop(0);
            closeChat(alice);
        }
    }

    /** How many pictures of this name the open chat window draws. */
    private static int drawn(AreaHarness area, String name) throws Exception {
        // The count is taken inside render over the chat window's GUI node, matching spatial names
        // exactly.
        return area.render(() -> {
            int[] count = {0};
            area.<Node>get("chatWindowGui").depthFirstTraversal(spatial -> { if (name.equals(spatial.getName())) count[0]++; });
            return count[0];
        });
    }

    @Test
    @Order(17)
    void job17CallsFromADmAnswersHangsUpAndDeclines() throws Exception {
        // The call buttons live in bob's DM conversation, which is reached through the friends
        // list.
        openChat(alice);
        alice.chatClick("friends");
        await("the friend list", () -> alice.ids("chatButtons").contains("friend:bob"), 5);
        alice.chatClick("friend:bob");
        // Three rounds in turn: bob calls and alice answers then hangs up; alice calls and bob
        // declines; bob calls and alice declines. Each step waits for both sides to agree before
        // the next.
        bob.command("CALL_USER|alice");
        await("bob's incoming call shown", () -> alice.get("callState").equals("CALL_INCOMING|bob") && alice.ids("chatButtons").contains("answer"), 5);
        alice.chatClick("answer");
        await("the call active on both sides", () -> bob.command("CALL_STATUS").equals("CALL_ACTIVE|alice")
                && alice.get("callState").equals("CALL_ACTIVE|bob") && alice.ids("chatButtons").contains("hangup"), 5);
        await("alice shown speaking", () -> alice.<Map<String, ?>>get("speakingIcons").containsKey("alice"), 5);
        alice.chatClick("hangup");
        await("the call over for bob", () -> bob.command("CALL_STATUS").equals("CALL_NONE"), 5);
        await("the call over for alice", () -> alice.get("callState").equals("CALL_NONE") && alice.ids("chatButtons").contains("call"), 5);
        alice.chatClick("call");
        await("alice's call ringing at bob", () -> bob.command("CALL_STATUS").equals("CALL_INCOMING|alice"), 5);
        await("alice shown calling", () -> alice.get("callState").equals("CALL_OUTGOING|bob"), 5);
        bob.command("DECLINE_CALL");
        await("bob's decline shown", () -> alice.get("callState").equals("CALL_NONE"), 5);
        bob.command("CALL_USER|alice");
        await("bob calling again", () -> alice.ids("chatButtons").contains("decline"), 5);
        alice.chatClick("decline");
        await("declined for bob", () -> bob.command("CALL_STATUS").equals("CALL_NONE"), 5);
        await("the incoming call gone for alice", () -> alice.get("callState").equals("CALL_NONE") && !alice.ids("chatButtons").contains("answer"), 5);
        closeChat(alice);
        // Only what alice's own client sent is checked. bob's commands go from his bridge and are
        // not in this list.
        assertTrue(alice.sent.containsAll(List.of("CALL_USER|bob", "ANSWER_CALL", "HANGUP_CALL", "DECLINE_CALL")), "what alice's client sent");
    }

    @Test
    @Order(19)
    void job19EquipsCastsHooksReelsInAFishAndListsItsSpecies() throws Exception {
        closeChat(alice);
        alice.place(-22, 10);
        FishingGame fishing = alice.get("fishing");
        alice.tap(KEY_I);
        // The wait also needs canvasHeight to be 510, the height fishingClick uses when converting
        // the click.
        await("the inventory", () -> (boolean) fish(fishing, "open") && fish(fishing, "canvasHeight").equals(510), 5);
        fishingClick(fishing, 500, 190); // EQUIP
        await("the rod equipped", () -> fish(fishing, "equipped"), 5);
        alice.tap(KEY_I);
        String outcome = "";
        // Up to three casts, stopping at the first message that starts "You caught". A lost fish
        // leads to another cast.
        for (int attempt = 0; attempt < 3 && !outcome.startsWith("You caught"); attempt++) {
            alice.tap(KEY_E);
            await("the line cast", () -> alice.render(fishing::active), 5);
            await("others shown the rod and the cast", () -> {
                String[] row = row(bob, "alice");
                return row[20].equals("true") && row[7].startsWith("FISH_");
            }, 3);
            // The bite wait has the longest limit, 15, because the bite comes only after a wait
            // the test does not control.
            await("a bite", () -> fish(fishing, "phase").equals("BITE"), 15);
            alice.tap(KEY_SPACE);
            await("the fish hooked", () -> !fish(fishing, "phase").equals("BITE"), 3);
            while (fish(fishing, "phase").equals("REEL")) {
                // Strikes counted before this press. The wait below passes once the sum grows or
                // the reel phase ends.
                int tries = (int) fish(fishing, "hits") + (int) fish(fishing, "misses");
                // Strike while the sweeping marker is over the middle of the green target, as a player aims.
                if (alice.pressWhen(KEY_SPACE, () -> {
                    // The marker moves back and forth. For example, with a sweep of 1000 and ms
                    // 1500, phase is 1.5 and the marker is 2 - 1.5 = 0.5.
                    double ms = Math.max(0, (double) read(fishing, "reelClock")), sweep = (int) read(fishing, "markerSweepMillis");
                    double phase = (ms % (2 * sweep)) / sweep, marker = phase <= 1 ? phase : 2 - phase;
                    // The green target drifts around targetBase by up to 0.045. Pressing within a
                    // quarter of targetWidth of its centre aims at the target's middle half.
                    double green = (double) read(fishing, "targetBase") + .045 * Math.sin(ms / 900 + (double) read(fishing, "targetPhase"));
                    return Math.abs(marker - green) < (double) read(fishing, "targetWidth") / 4;
                })) {
                    // Space is released after the press that pressWhen reported, so the next
                    // strike is a fresh key-down.
                    alice.key(KEY_SPACE, false);
                    await("the strike scored", () -> !fish(fishing, "phase").equals("REEL")
                            || (int) fish(fishing, "hits") + (int) fish(fishing, "misses") > tries, 3);
                }
            }
            outcome = fish(fishing, "message");
        }
        String caught = outcome;
        // The species is taken from the catch message: trout if it says so, otherwise perch.
        String species = caught.contains("trout") ? "trout" : "perch";
        // The first catch of the run, so that species' count must be exactly 1.
        int count = fish(fishing, species);
        alice.tap(KEY_I);
        await("the inventory", () -> (boolean) fish(fishing, "open") && fish(fishing, "canvasHeight").equals(510), 5);
        // Each species row has its own canvas y: 290 for trout and 400 for perch, both at x 300.
        fishingClick(fishing, 300, species.equals("trout") ? 290 : 400);
        await("the species page with the catch", () -> fish(fishing, "speciesView").equals(species)
                && !(boolean) fish(fishing, "itemsLoading") && !((List<?>) fish(fishing, "items")).isEmpty(), 5);
        // The first item on the species page must name the species just caught.
        String listed = read(alice.render(() -> AreaHarness.<List<?>>read(fishing, "items").get(0)), "species");
        alice.tap(KEY_I);
        assertAll(
                () -> assertTrue(caught.startsWith("You caught a "), caught),
                () -> assertEquals(1, count),
                () -> assertEquals(species, listed));
    }

    private static <T> T fish(FishingGame fishing, String name) throws Exception { return alice.render(() -> read(fishing, name)); }

    /** Clicks a point of the fishing panel, given in its canvas pixels (y down). */
    private static void fishingClick(FishingGame fishing, float x, float y) throws Exception {
        // Canvas y grows downward and the screen upward. For example, y 190 on a 510-high canvas
        // at scale 1 is clicked 320 above the panel's bottom.
        float left = fish(fishing, "panelX"), bottom = fish(fishing, "panelY"), scale = fish(fishing, "scale");
        int height = fish(fishing, "canvasHeight");
        alice.click(left + x * scale, bottom + (height - y) * scale);
    }

    @Test
    @Order(21)
    void job21DropsLimpOnASecondJumpInTheAirAndStandsUpAgain() throws Exception {
        // A 120 ms hold starts a normal jump. A second press while still airborne must turn alice
        // into a ragdoll.
        closeChat(alice);
        alice.place(0, 0);
        alice.hold(120, KEY_SPACE);
        await("in the air", () -> alice.get("airborne"), 2);
        alice.key(KEY_SPACE, true);
        await("the ragdoll", () -> alice.get("ragdoll") != null, 2);
        alice.key(KEY_SPACE, false);
        // Column 7 is the reported motion, which others must see as RAGDOLL.
        await("the others told", () -> row(bob, "alice")[7].equals("RAGDOLL"), 3);
        PlayerRagdoll ragdoll = alice.get("ragdoll");
        // Pressing jump only stands alice up once canStand allows it, so the test waits for that
        // first.
        await("the ragdoll to allow standing", () -> alice.render(ragdoll::canStand), 10);
        alice.hold(120, KEY_SPACE);
        await("standing again", () -> alice.get("ragdoll") == null && !motion(alice).equals("RAGDOLL"), 3);
        assertAll(
                () -> assertFalse(alice.<Boolean>get("airborne")),
                () -> assertEquals(0f, alice.<Float>get("height"), 0.01f));
    }

    // Admin's jobs (18, 20) run last, once Admin has joined.

    private static void openMenu(AreaHarness area) throws Exception {
        // The chat is closed first, so Esc opens the pause menu instead of closing the chat or one
        // of its pickers.
        closeChat(area);
        if (!area.<Boolean>get("menuOpen")) area.tap(KEY_ESCAPE);
        await("the pause menu", () -> area.get("menuOpen"), 3);
    }

    @Test
    @Order(22)
    void job18PauseMenuPicksACharacterRebindsAKeyAndShowsAdminOnlyToAdmin() throws Exception {
        // Admin joins here for the first time. The later checks in alice's world can then find an
        // "admin" avatar.
        AreaHarness owner = admin();
        // alice's menu is read first; it must not offer an admin button.
        openMenu(alice);
        List<String> aliceMenu = alice.ids("menuButtons");
        alice.menuClick("resume");
        boolean aliceResumed = !alice.<Boolean>get("menuOpen");

        openMenu(owner);
        owner.menuClick("character");
        // Choosing look 5 must send SET_APPEARANCE with the Office_A texture, and alice must see
        // it on Admin's avatar.
        owner.menuClick("look:5");
        await("Admin's new look in alice's world", () -> texture(alice.render(() -> alice.<Map<String, Node>>get("avatarNodes").get("admin")))
                .equals("textures/human/Tex_Human_A_Office_A.png"), 5);
        owner.menuClick("controls");
        owner.menuClick("bind:Jump");
        // While a key is awaited, rebinding holds the action's name. J must then be saved under
        // key.Jump in the preferences.
        String waiting = owner.get("rebinding");
        owner.tap(KEY_J);
        await("the new key saved", () -> owner.preferences().getInt("key.Jump", -1) == KEY_J, 3);
        owner.menuClick("admin");
        owner.menuClick("markers");
        boolean markers = owner.get("markersVisible");
        owner.menuClick("camera");
        owner.menuClick("camera:top");
        owner.menuClick("graphics");
        owner.menuClick("distance");
        // Read after choosing the top camera preset and the next draw distance, which the
        // assertions expect to be 1.08 and 50.
        float pitch = owner.get("cameraPitch"), far = owner.render(() -> owner.game.getCamera().getFrustumFar());
        owner.menuClick("resume");
        // Jumping on J after resuming shows the new binding works in play, not just in the
        // preferences.
        owner.place(6, 10);
        owner.hold(120, KEY_J);
        await("a jump on the new key", () -> owner.<Float>get("height") > 0.2f, 3);
        assertAll(
                () -> assertFalse(aliceMenu.contains("admin"), aliceMenu.toString()),
                () -> assertTrue(aliceResumed),
                () -> assertTrue(owner.sent.contains("SET_APPEARANCE|Tex_Human_A_Office_A")),
                () -> assertEquals("textures/human/Tex_Human_A_Office_A.png", texture(owner.get("localPlayer"))),
                () -> assertEquals("Jump", waiting),
                () -> assertTrue(markers),
                () -> assertTrue(owner.preferences().getBoolean("admin.markers", false)),
                () -> assertEquals(1.08f, pitch, 1e-4f, "the top-down camera preset"),
                () -> assertEquals(50f, far, "the next draw distance"),
                () -> assertEquals(50, owner.preferences().getInt("graphics.distance", 0)),
                () -> assertFalse(owner.<Boolean>get("menuOpen")));
    }

    /**
     * Opens the chat on the AREA tab, types the text and sends it with Return. The chat stays open
     * afterwards.
     */
    private static void say(AreaHarness area, String text) throws Exception {
        openChat(area);
        if (!area.get("chatTab").equals("AREA")) area.chatClick("area");
        area.type(text);
        area.tap(KEY_RETURN);
    }

    private static boolean told(AreaHarness area, String line) throws Exception { return texts(area.get("areaChat")).contains(line); }

    @Test
    @Order(23)
    void job20RunsRedLightGreenLightForTheOwnerOnly() throws Exception {
        AreaHarness owner = admin();
        // alice is not the owner, so her start must be refused with a chat line.
        say(alice, "/rlgl start");
        await("alice told she is not the owner", () -> told(alice, "Only the world owner can run Red Light Green Light."), 5);
        closeChat(alice);
        // Admin waits at (6, 10) before starting, where the game expects its players.
        owner.place(6, 10);
        say(owner, "/rlgl start");
        closeChat(owner);
        await("the game started on green", () -> told(owner, "Red Light Green Light has begun. Reach the doll.")
                && owner.get("rlglPhase").equals("GREEN") && owner.get("rlglStatus").equals("ALIVE"), 5);
        float dollTurn = 0;
        // Up to three red lights. Each round Admin walks once the doll has turned, and stops once
        // eliminated.
        for (int round = 0; round < 3 && !owner.get("rlglStatus").equals("OUT"); round++) {
            await("a red light", () -> owner.get("rlglPhase").equals("RED"), 10);
            await("the doll turning round", () -> Math.abs(owner.<Float>get("rlglDollTurn")) > 2.5f, 2);
            dollTurn = owner.get("rlglDollTurn");
            Thread.sleep(650); // past the server's grace time to react to the red
            owner.key(KEY_W, true);
            // The wait also ends when the light changes, so a missed elimination moves on to the
            // next round.
            await("out, or the light changed", () -> !owner.get("rlglPhase").equals("RED") || owner.get("rlglStatus").equals("OUT"), 4);
            owner.key(KEY_W, false);
        }
        await("Admin eliminated", () -> told(owner, "You moved on red. Eliminated.") && told(alice, "Admin was eliminated."), 5);
        // Eliminated players are put back on the start line at exactly groundZ 4.
        await("Admin back at the start line", () -> owner.<Float>get("groundZ") == 4f, 4);
        say(owner, "/rlgl stop");
        await("stopped", () -> told(owner, "Red Light Green Light stopped."), 5);
        say(owner, "/rlgl start");
        closeChat(owner);
        await("racing again", () -> owner.get("rlglStatus").equals("ALIVE"), 5);
        // Moving Admin next to the doll at (6, -31) must mark him HOME and tell him he is safe.
        owner.place(6, -31);
        await("safe at the doll", () -> owner.get("rlglStatus").equals("HOME") && told(owner, "You reached the doll. Safe."), 5);
        say(owner, "/rlgl stop");
        closeChat(owner);
        await("the light off", () -> owner.get("rlglPhase").equals("OFF"), 5);
        // dollTurn is reassigned in the loop, so its last value is copied into a variable the
        // assertion lambda can capture.
        float turned = dollTurn;
        assertAll(
                () -> assertTrue(owner.sent.containsAll(List.of("RLGL|UUO|Plaza|START", "RLGL|UUO|Plaza|STOP"))),
                () -> assertTrue(Math.abs(turned) > 2.5f, "the doll faces the players on red"),
                () -> assertNotNull(owner.get("bodyBurst"), "the body burst apart"));
    }
}
