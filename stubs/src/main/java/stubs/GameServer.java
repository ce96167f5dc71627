// Stand-in for the UUO-Cord game server, which this project does not hold. It answers the line protocol of
// ../shared/protocol.md on 127.0.0.1 (sign-in, sessions, area sync, chat, DMs, calls, fishing, Red Light
// Green Light) from what it is sent and its own in-memory state (sign-ins are kept in DIR/sessions.properties so a
// restarted server still knows them), and starts the update server on port + 1.
// Start: java -cp stubs/target/UUOCord-Stubs.jar stubs.GameServer --publish DIR [--port 25565]
//        [--owner NAME] [--accounts stubs/accounts.properties]
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringJoiner;
import java.util.TreeMap;

public final class GameServer {
    private static final List<String> LOOKS = List.of("Tex_Human_A", "Tex_Human_A_Casual_A", "Tex_Human_A_Casual_B",
            "Tex_Human_A_Casual_C", "Tex_Human_A_Casual_D", "Tex_Human_A_Office_A", "Tex_Human_A_Office_B", "Tex_Human_A_Suit_A",
            "Tex_Human_A_Suit_B", "Tex_Human_A_Army", "Tex_Human_A_Doctor", "Tex_Human_A_Police", "Tex_Human_A_Pilot",
            "Tex_Human_A_Chef", "Tex_Human_A_Ninja_A", "Tex_Human_A_Thief", "Tex_Human_B", "Tex_Human_C");
    private static final long SEEN_MS = 5_000, TYPING_MS = 5_000, RING_MS = 30_000, RED_GRACE_MS = 500;
    private static final float DOLL_X = 6, DOLL_Z = -34, HOME_RADIUS = 4.5f, RED_TOLERANCE = .3f;
    private static final int AREA_HISTORY = 200;

    private static final class Account {
        final String name, password; String appearance; final Fishing fishing = new Fishing();
        String call = "NONE", callPeer = ""; long callSince;              // NONE, OUTGOING, INCOMING, ACTIVE
        final Map<String, Integer> unreadFrom = new TreeMap<>();        // peer key -> unread DMs
        final Map<String, Long> lastWroteId = new HashMap<>();          // area -> id of my latest message there
        Account(String name, String password, String appearance) { this.name = name; this.password = password; this.appearance = appearance; }
    }
    private record Message(long id, String user, long at, String text) {}
    private static final class Chat { final List<Message> messages = new ArrayList<>(); long revision; }
    private static final class Player {
        String motion, seat, vehicle; boolean crouching; long stamp, seen; final float[] f = new float[14];
    }
    private static final class Area {
        final Map<String, Player> players = new LinkedHashMap<>(); final Chat chat = new Chat();
        final Map<String, Long> typing = new HashMap<>();
        boolean rlgl, red; long lightUntil, redSince;
        final Map<String, String> status = new HashMap<>(); final Map<String, float[]> redSpot = new HashMap<>();
    }

    private final Path publish; private final String owner;
    private final Map<String, Account> accounts = new TreeMap<>();   // lower-case name -> account
    private final Map<String, String> sessions = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, Area> areas = new HashMap<>();
    private final Map<String, Chat> dms = new HashMap<>();           // "a\nb" (sorted keys) -> conversation
    private final SecureRandom secure = new SecureRandom(); private final Random random = new Random();
    private long nextId;

    private final Path stateFile;                                   // sessions and tokens, kept across restarts

    private GameServer(Path publish, String owner, Path accountsFile) throws IOException {
        this.publish = publish; this.owner = owner; this.stateFile = publish.resolve("sessions.properties");
        if (Files.isRegularFile(stateFile)) {
            Properties state = new Properties();
            try (Reader reader = Files.newBufferedReader(stateFile, StandardCharsets.UTF_8)) { state.load(reader); }
            for (String name : state.stringPropertyNames())
                (name.startsWith("token.") ? tokens : sessions).put(name.substring(name.indexOf('.') + 1), state.getProperty(name));
        }
        Properties file = new Properties();
        try (Reader reader = Files.newBufferedReader(accountsFile, StandardCharsets.UTF_8)) { file.load(reader); }
        for (String name : new java.util.TreeSet<>(file.stringPropertyNames()))
            accounts.put(key(name), new Account(name, file.getProperty(name), LOOKS.get(1 + accounts.size() % (LOOKS.size() - 1))));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--port", "25575", "--publish", "stubs/publish",
                "--owner", "Admin", "--accounts", "stubs/accounts.properties"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!options.containsKey(args[i])) throw new IllegalArgumentException("Unknown option " + args[i]);
            options.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(options.get("--port"));
        Path publish = Path.of(options.get("--publish")).toAbsolutePath();
        GameServer server = new GameServer(publish, options.get("--owner"), Path.of(options.get("--accounts")));
        UpdateServer.start(publish, port + 1);
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("UUO-Cord stand-in server listening on 127.0.0.1:" + port + " (updates on " + (port + 1)
                + ", publishing " + publish + ", owner " + options.get("--owner") + ")");
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> server.serve(socket), "stub-connection").start();
        }
    }

    private void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            Properties versions = UpdateServer.settings(publish);
            out.println("HELLO|UUO-Cord|" + versions.getProperty("launcher.version") + "|" + versions.getProperty("client.version"));
            String[] account = {null};                                  // set by SESSION for this connection
            for (String line; (line = in.readLine()) != null; ) {
                String reply;
                try { synchronized (this) { reply = handle(line, account); } }
                catch (RuntimeException bad) { reply = "ERROR|Malformed request"; }
                out.println(reply);
            }
        } catch (IOException closed) { /* the peer went away */ }
    }

    private String handle(String line, String[] connection) {
        String[] a = line.split("\\|", -1);
        long now = System.currentTimeMillis();
        String lv = "", cv = "", update = "";
        if (a[0].matches("VERSIONS|LOGIN|RESUME")) {
            Properties published = UpdateServer.settings(publish);
            lv = published.getProperty("launcher.version"); cv = published.getProperty("client.version");
            update = "UPDATE_REQUIRED|" + lv + "|" + cv;
        }
        switch (a[0]) {
            case "VERSIONS": return a.length == 3 && a[1].equals(lv) && a[2].equals(cv) ? "VERSIONS_OK" : update;
            case "LOGIN": {
                if (a.length != 6) return "LOGIN_FAILED";
                if (!a[3].equals(lv) || !a[4].equals(cv)) return update;
                Account user = accounts.get(key(a[1]));
                String password;
                try { password = new String(Base64.getDecoder().decode(a[2]), StandardCharsets.UTF_8); }
                catch (IllegalArgumentException bad) { return "LOGIN_FAILED"; }
                if (user == null || !user.password.equals(password)) return "LOGIN_FAILED";
                String token = "";
                if (Boolean.parseBoolean(a[5])) { token = random(24); tokens.put(token, key(user.name)); }
                return "LOGIN_OK|" + newSession(user) + "|" + token;
            }
            case "RESUME": {
                if (a.length != 4 || !tokens.containsKey(a[1])) return "RESUME_FAILED";
                if (!a[2].equals(lv) || !a[3].equals(cv)) return update;
                return "LOGIN_OK|" + newSession(accounts.get(tokens.get(a[1]))) + "|" + a[1];
            }
            case "SESSION": {
                String user = a.length == 2 ? sessions.get(a[1]) : null;
                if (user == null) return "SESSION_INVALID";
                connection[0] = user;
                return "SESSION_OK|" + accounts.get(user).appearance;
            }
            default: break;
        }
        if (connection[0] == null) return "ERROR|Not signed in";
        String me = connection[0]; Account self = accounts.get(me);
        switch (a[0]) {
            case "ACTIVITY": return "OK";
            case "SET_APPEARANCE":
                if (a.length != 2 || !LOOKS.contains(a[1])) return "ERROR|Unknown appearance";
                self.appearance = a[1];
                return "APPEARANCE_OK|" + a[1];
            case "AREA_UPDATE": return areaUpdate(me, a, now);
            case "AREA_EXIT": if (a.length == 2) area(a[1]).players.remove(me); return "OK";
            case "AREA_MESSAGE_SEND": {
                String text = text(a, 4, 3);
                if (text == null) return "ERROR|Message refused";
                Area area = area(a[2]);
                long id = post(area.chat, self.name, text, now);
                self.lastWroteId.put(a[2], id);
                return "AREA_MESSAGE_SENT|" + id;
            }
            case "AREA_MESSAGES": return a.length == 3 ? history("AREA_MESSAGES_FULL", area(a[2]).chat) : "ERROR|Bad request";
            case "DM_SEND": {
                Account peer = a.length == 3 ? accounts.get(key(a[1])) : null;
                String text = text(a, 3, 2);
                if (peer == null || peer == self || text == null) return "ERROR|Message refused";
                long id = post(dm(me, key(peer.name)), self.name, text, now);
                peer.unreadFrom.merge(me, 1, Integer::sum);
                return "DM_SENT|" + id;
            }
            case "DM_MESSAGES": {
                Account peer = a.length == 2 ? accounts.get(key(a[1])) : null;
                return peer == null ? "ERROR|Unknown account" : history("DM_MESSAGES", dm(me, key(peer.name)));
            }
            case "MARK_DM_READ": if (a.length == 2) self.unreadFrom.remove(key(a[1])); return "OK";
            case "UNREAD_STATE": return "UNREAD_STATE|" + b64(unread(self));
            case "FRIENDS": {
                StringJoiner rows = new StringJoiner("\n");
                for (Account other : accounts.values()) if (other != self) rows.add(b64(other.name) + "\tfriend");
                return "FRIENDS|" + b64(rows.toString());
            }
            case "AREA_TYPING": {
                if (a.length != 4) return "ERROR|Bad request";
                if (Boolean.parseBoolean(a[3])) area(a[2]).typing.put(me, now + TYPING_MS); else area(a[2]).typing.remove(me);
                return "OK";
            }
            case "AREA_TYPERS": {
                if (a.length != 3) return "ERROR|Bad request";
                List<String> names = new ArrayList<>();
                area(a[2]).typing.entrySet().removeIf(entry -> entry.getValue() < now);
                for (String typer : area(a[2]).typing.keySet()) if (!typer.equals(me)) names.add(accounts.get(typer).name);
                return "AREA_TYPERS|" + b64(String.join("\n", names));
            }
            case "AREA_SPEAKERS": {
                if (a.length != 3) return "ERROR|Bad request";
                List<String> names = new ArrayList<>();
                for (String player : present(area(a[2]), now)) {
                    expireRing(accounts.get(player), now);
                    if (accounts.get(player).call.equals("ACTIVE")) names.add(accounts.get(player).name);
                }
                return "AREA_SPEAKERS|" + b64(String.join("\n", names));
            }
            case "CALL_STATUS": {
                expireRing(self, now);
                return self.call.equals("NONE") ? "CALL_NONE" : "CALL_" + self.call + "|" + accounts.get(self.callPeer).name;
            }
            case "CALL_USER": {
                Account peer = a.length == 2 ? accounts.get(key(a[1])) : null;
                if (peer != null) { expireRing(self, now); expireRing(peer, now); }
                if (peer != null && peer != self && self.call.equals("NONE") && peer.call.equals("NONE")) {
                    self.call = "OUTGOING"; self.callPeer = key(peer.name); peer.call = "INCOMING"; peer.callPeer = me;
                    self.callSince = peer.callSince = now;
                }
                return "OK";
            }
            case "ANSWER_CALL":
                expireRing(self, now);
                if (self.call.equals("INCOMING")) { self.call = "ACTIVE"; accounts.get(self.callPeer).call = "ACTIVE"; }
                return "OK";
            case "DECLINE_CALL": if (self.call.equals("INCOMING")) endCall(self); return "OK";
            case "HANGUP_CALL": endCall(self); return "OK";
            case "RLGL": {
                if (a.length != 4 || !a[3].matches("START|STOP")) return "ERROR|Bad request";
                if (!me.equals(key(owner))) return "RLGL_DENIED";
                Area area = area(a[2]);
                area.status.clear(); area.redSpot.clear();
                area.rlgl = a[3].equals("START");
                if (!area.rlgl) return "RLGL_STOPPED";
                area.red = false; area.lightUntil = now + 3_000 + random.nextInt(3_000);
                for (String player : present(area, now)) area.status.put(player, "ALIVE");
                return "RLGL_STARTED";
            }
            case "FISHING": return a.length == 4 ? self.fishing.handle(a[3], now) : "FISH_ERROR|Bad fishing request.";
            default: return "ERROR|Unknown command";
        }
    }

    /** Keeps the sender's latest state in the area and answers every player seen there lately. */
    private String areaUpdate(String me, String[] a, long now) {
        if (a.length != 21 || a[1].isBlank()) return "ERROR|Bad area update";
        Player player = new Player();
        for (int i = 0; i < 4; i++) player.f[i] = number(a[2 + i]);            // x z height yaw
        for (int i = 0; i < 10; i++) player.f[4 + i] = number(a[10 + i]);      // car x y z yaw pitch roll, vel x y z, yaw rate
        player.crouching = Boolean.parseBoolean(a[6]); player.motion = clean(a[7]); player.seat = clean(a[8]);
        player.vehicle = clean(a[9]); player.stamp = Long.parseLong(a[20].trim()); player.seen = now;
        for (Map.Entry<String, Area> other : areas.entrySet()) if (!other.getKey().equals(a[1])) other.getValue().players.remove(me);
        Area area = area(a[1]);
        area.players.put(me, player);
        if (area.rlgl) referee(area, me, player, now);
        StringJoiner rows = new StringJoiner(";");
        for (String name : present(area, now)) {
            Player p = area.players.get(name); Account account = accounts.get(name); float[] f = p.f;
            rows.add(String.join("\t", account.name, "" + f[0], "" + f[1], "" + f[2], "" + f[3], "" + p.crouching,
                    account.appearance, p.motion, p.seat, "" + f[4], "" + f[5], "" + f[6], "" + f[7], "" + f[8], "" + f[9],
                    p.vehicle, "" + f[10], "" + f[11], "" + f[12], "" + f[13], "" + account.fishing.equipped, "" + p.stamp,
                    area.rlgl ? area.status.getOrDefault(name, "NONE") : "NONE"));
        }
        return "AREA_STATE|" + (area.rlgl ? area.red ? "RED" : "GREEN" : "OFF") + "|" + rows;
    }

    /** Red Light Green Light: switches the light on this clock, then judges the player who just moved. */
    private void referee(Area area, String me, Player player, long now) {
        while (now >= area.lightUntil) {
            area.red = !area.red;
            if (area.red) { area.redSince = area.lightUntil; area.redSpot.clear(); }
            area.lightUntil += area.red ? 2_000 + random.nextInt(2_000) : 3_000 + random.nextInt(3_000);
        }
        if (!"ALIVE".equals(area.status.get(me))) return;
        float[] here = {player.f[0], player.f[1], player.f[2]};
        if (Math.hypot(here[0] - DOLL_X, here[1] - DOLL_Z) <= HOME_RADIUS) { area.status.put(me, "HOME"); return; }
        if (!area.red) return;
        float[] spot = area.redSpot.get(me);
        if (spot == null || now - area.redSince < RED_GRACE_MS) area.redSpot.put(me, here); // time to react to the red
        else if (Math.sqrt(Math.pow(here[0] - spot[0], 2) + Math.pow(here[1] - spot[1], 2) + Math.pow(here[2] - spot[2], 2)) > RED_TOLERANCE)
            area.status.put(me, "OUT");
    }

    /** Keys of the players seen in the area within the last few seconds; older ones are dropped. */
    private static List<String> present(Area area, long now) {
        area.players.values().removeIf(player -> now - player.seen > SEEN_MS);
        return new ArrayList<>(area.players.keySet());
    }

    private String unread(Account self) {
        StringJoiner rows = new StringJoiner("\n");
        String mention = "@" + key(self.name);
        for (Map.Entry<String, Area> entry : new TreeMap<>(areas).entrySet()) {
            long since = self.lastWroteId.getOrDefault(entry.getKey(), 0L); int count = 0;
            for (Message message : entry.getValue().chat.messages) {
                if (message.id <= since || message.user.equals(self.name)) continue;
                String text = message.text.toLowerCase(Locale.ROOT);
                for (int at = text.indexOf(mention); at >= 0; at = text.indexOf(mention, at + 1)) {
                    int end = at + mention.length();
                    if (end == text.length() || !(Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) { count++; break; }
                }
            }
            if (count > 0) rows.add("W\t" + entry.getKey() + "\t" + count);
        }
        for (Map.Entry<String, Integer> entry : self.unreadFrom.entrySet())
            rows.add("D\t" + b64(accounts.get(entry.getKey()).name) + "\t" + entry.getValue());
        return rows.toString();
    }

    private void expireRing(Account account, long now) {
        if ((account.call.equals("OUTGOING") || account.call.equals("INCOMING")) && now - account.callSince > RING_MS) endCall(account);
    }

    private void endCall(Account account) {
        Account peer = accounts.get(account.callPeer);
        if (peer != null && peer.callPeer.equals(key(account.name))) { peer.call = "NONE"; peer.callPeer = ""; }
        account.call = "NONE"; account.callPeer = "";
    }

    private long post(Chat chat, String user, String text, long now) {
        chat.messages.add(new Message(++nextId, user, now, text)); chat.revision++;
        if (chat.messages.size() > AREA_HISTORY) chat.messages.remove(0);
        return nextId;
    }

    private static String history(String head, Chat chat) {
        StringJoiner rows = new StringJoiner("\n");
        for (Message m : chat.messages) rows.add(m.id + "\t" + b64(m.user) + "\t" + m.at + "\t" + b64(m.text));
        return head + "|" + chat.revision + "|" + b64(rows.toString());
    }

    /** The decoded message text of a request with {@code fields} fields, or null when it is unusable. */
    private static String text(String[] a, int fields, int index) {
        if (a.length != fields) return null;
        try {
            String text = new String(Base64.getDecoder().decode(a[index]), StandardCharsets.UTF_8);
            return text.isBlank() || text.length() > 2_000 ? null : text;
        } catch (IllegalArgumentException bad) { return null; }
    }

    private String newSession(Account account) {
        String session = random(18); sessions.put(session, key(account.name));
        Properties state = new Properties();
        sessions.forEach((id, user) -> state.setProperty("session." + id, user));
        tokens.forEach((id, user) -> state.setProperty("token." + id, user));
        try (java.io.Writer writer = Files.newBufferedWriter(stateFile, StandardCharsets.UTF_8)) { state.store(writer, "stand-in sign-ins"); }
        catch (IOException unsaved) { System.err.println("Sign-ins not saved: " + unsaved.getMessage()); }
        return session;
    }
    private Chat dm(String one, String two) { return dms.computeIfAbsent(one.compareTo(two) < 0 ? one + "\n" + two : two + "\n" + one, k -> new Chat()); }
    private Area area(String name) { return areas.computeIfAbsent(clean(name), k -> new Area()); }
    private String random(int bytes) { byte[] data = new byte[bytes]; secure.nextBytes(data); return HexFormat.of().formatHex(data); }
    private static String key(String name) { return name.trim().toLowerCase(Locale.ROOT); }
    private static String clean(String value) { return value.replaceAll("[\\t;|\\r\\n]", ""); }
    private static String b64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }
    private static float number(String value) {
        float number = Float.parseFloat(value.trim());
        if (!Float.isFinite(number)) throw new NumberFormatException(value);
        return number;
    }
}
