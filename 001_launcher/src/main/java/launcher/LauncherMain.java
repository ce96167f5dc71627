/*
 * Runs a desktop launcher that checks the game server, signs the user in, starts the game client,
 * and updates the launcher and client when the server requires it. main may hand off to a
 * just-replaced executable; otherwise show builds an undecorated Swing window and calls
 * checkServer, which picks a live port slot, does a version handshake over a line-based socket
 * protocol, and then either enables sign-in or starts installUpdate. authenticate sends LOGIN or
 * RESUME (with a remembered device token), and on success launchClient starts the client process
 * and exits. Updates come over HTTP from the port one above the chosen game port; a successful
 * install restarts the launcher and calls System.exit. Network work runs on SwingWorker background
 * threads, results and progress reach the UI on the event thread through done() and invokeLater,
 * and PORT/UPDATE_PORT are shared static state that findLiveSlot sets before the other network
 * calls read them.
 */
package launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

public final class LauncherMain {
    /**
     * Server host name, which can be overridden at startup with -Duuo.host=...; it is used for the
     * socket protocol and for every HTTP update URL.
     */
    private static final String HOST = System.getProperty("uuo.host", "play.example");
    /**
     * Two candidate game-port slots; the update HTTP server for a slot is always slot + 1. For
     * example, if slot 25565 is chosen, the update URLs go to port 25566. SLOT_B_BASE is the same
     * value as PORT_BASE, so before probing, the defaults point at slot B.
     */
    static final int PORT_BASE = 25575, SLOT_A_BASE = 25565,
                     SLOT_B_BASE = PORT_BASE;
    // PORT/UPDATE_PORT start at PORT_BASE until findLiveSlot() picks a slot.
    private static int PORT = PORT_BASE, UPDATE_PORT = PORT_BASE + 1;
    /**
     * Sent to the server in VERSIONS, LOGIN and RESUME messages and compared with the HELLO
     * greeting in chooseSlot; both must match the server for the login button to be enabled
     * without an update.
     */
    private static final String LAUNCHER_VERSION = "0.9.148", CLIENT_VERSION = "0.9.148";
    /**
     * Fixed text of twelve bullet characters put into the password field when a device token is
     * remembered; authenticate treats this exact text like an empty field and signs in with the
     * token instead.
     */
    private static final String SAVED_PASSWORD = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

    private static final Color BG = new Color(0x04, 0x09, 0x12), CARD = new Color(0x0c, 0x14, 0x22);
    private static final Color CYAN = new Color(0x19, 0xcf, 0xef), MAGENTA = new Color(0xde, 0x36, 0xe0);
    private static final Color MUTED = new Color(0xa4, 0xb2, 0xc7);
    /**
     * Per-user preference store. Keys used here are "account", "deviceToken" and
     * "installed.launcher.version".
     */
    private static final java.util.prefs.Preferences PREFS =
            java.util.prefs.Preferences.userNodeForPackage(LauncherMain.class);

    /**
     * Widgets are kept in static fields so that the SwingWorker done() callbacks and invokeLater
     * tasks can update them; they are only written on the event thread.
     */
    private static JFrame frame; private static JLabel status, updateDetails;
    private static JProgressBar updateProgress; private static JTextField username;
    private static JPasswordField password; private static JCheckBox remember;
    private static JButton login;
    /**
     * Set by show() when this start appears to follow an update; checkServer reads it to sign in
     * automatically once, using the remembered token.
     */
    private static boolean resumeAfterUpdate;

    /**
     * The Direct3D and DirectDraw properties must be set before any AWT class starts up, so they
     * come before the window is created.
     */
    public static void main(String[] args) {
        System.setProperty("sun.java2d.d3d", "false");
        System.setProperty("sun.java2d.noddraw", "true");
        // If this process just handed off to the freshly replaced executable, it returns without
        // ever showing a window.
        if (ensureVisibleAfterVersionChange(args)) return;
        SwingUtilities.invokeLater(LauncherMain::show);
    }

    /**
     * Returns true only when a relaunch process was started. It always records the running version
     * first. A start with --post-update-visible never relaunches again, which stops a relaunch
     * loop. Otherwise it relaunches only if the launcher file changed in the last 180 seconds and
     * the executable exists one directory above. Any exception means a normal start.
     */
    private static boolean ensureVisibleAfterVersionChange(String[] args) {
        boolean visibleStart = false;
        for (String argument : args) if ("--post-update-visible".equals(argument)) visibleStart = true;
        PREFS.put("installed.launcher.version", LAUNCHER_VERSION);
        if (visibleStart) return false;
        try {
            Path launcherFile = currentLauncher();
            // 180_000 ms is three minutes. A launcher file newer than that is treated as having
            // just been replaced by an update.
            boolean recentReplacement = System.currentTimeMillis() - Files.getLastModifiedTime(launcherFile).toMillis() < 180_000;
            if (!recentReplacement) return false;
            Path exe = launcherFile.getParent().resolve("..").resolve("UUO-Cord.exe").normalize();
            if (!Files.isRegularFile(exe)) return false;
            // Each embedded path is wrapped in single quotes, so any single quote inside a path is
            // doubled to stay literal in the PowerShell command string.
            String command = "Start-Process -FilePath '" + exe.toString().replace("'", "''") +
                    "' -ArgumentList '--post-update-visible' -WorkingDirectory '" + exe.getParent().toString().replace("'", "''") +
                    "' -WindowStyle Normal";
            // PowerShell starts the executable detached with a normal window; this process then
            // returns true and main ends.
            new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-Command", command).start();
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Must run on the event thread. It builds the whole window before calling checkServer, because
     * that worker's done() writes to status and login.
     */
    private static void show() {
        try {
            Path launcherFile = currentLauncher();
            Path marker = launcherFile.getParent().resolve(".resume-after-update");
            // Short-circuit order matters. deleteIfExists both consumes the marker file and, if it
            // existed, skips the timestamp check; without a marker, a launcher file modified under
            // three minutes ago also counts as a resume.
            resumeAfterUpdate = Files.deleteIfExists(marker) ||
                    System.currentTimeMillis() - Files.getLastModifiedTime(launcherFile).toMillis() < 180_000;
        } catch (Exception ignored) { }
        frame = new JFrame("UUO-Cord \u2022 Secure Launcher"); frame.setUndecorated(true);
        frame.setIconImage(image("/branding/uuo-cord-icon.png", 64, 64).getImage());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); frame.setSize(780, 650);
        frame.setMinimumSize(new Dimension(680, 590)); frame.setLocationRelativeTo(null);
        JPanel content = new GradientPanel(new GridBagLayout()); JPanel card = new JPanel();
        card.setOpaque(true); card.setBackground(CARD);
        card.setBorder(new CompoundBorder(BorderFactory.createLineBorder(new Color(0x1f, 0x3c, 0x58)), new EmptyBorder(30, 50, 30, 50)));
        card.setPreferredSize(new Dimension(590, 510)); card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        JLabel titleLabel = new JLabel(image("/branding/uuo-cord-title.png", 470, 89)); titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        JLabel subtitleLabel = label("SECURE ACCOUNT LOGIN", 12, Font.BOLD, CYAN); subtitleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        username = field("Username"); password = new JPasswordField(); styleField(password); password.setToolTipText("Password");
        remember = new JCheckBox("Remember username and password"); remember.setBackground(CARD);
        remember.setForeground(MUTED); remember.setFocusPainted(false); remember.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The remembered state is restored only when both an account and a device token are
        // stored; the password field then shows the marker text, not a real password.
        String savedAccount = PREFS.get("account", ""); String savedToken = PREFS.get("deviceToken", "");
        if (!savedAccount.isEmpty() && !savedToken.isEmpty()) { username.setText(savedAccount);
            password.setText(SAVED_PASSWORD); remember.setSelected(true); }
        // Unchecking forgets the stored account and token at once and clears the marker text, so
        // the next sign-in needs a typed password.
        remember.addActionListener(event -> {
            if (!remember.isSelected()) { PREFS.remove("account"); PREFS.remove("deviceToken");
                if (new String(password.getPassword()).equals(SAVED_PASSWORD)) password.setText(""); }
        });
        // Stays disabled until checkServer gets VERSIONS_OK; fail() and the update path leave it
        // disabled.
        login = new GradientButton("SIGN IN & PLAY"); login.setEnabled(false); login.setAlignmentX(Component.CENTER_ALIGNMENT); login.setMaximumSize(new Dimension(490, 46));
        status = label("Connecting to " + HOST + " (attempt 1 of 3)...", 13, Font.PLAIN, MUTED); status.setAlignmentX(Component.CENTER_ALIGNMENT);
        updateProgress = new UpdateProgressBar(); updateProgress.setAlignmentX(Component.CENTER_ALIGNMENT);
        updateProgress.setMaximumSize(new Dimension(490, 18)); updateProgress.setPreferredSize(new Dimension(490, 18)); updateProgress.setVisible(false);
        updateDetails = label("0.00 MB / 0.00 MB", 12, Font.PLAIN, MUTED); updateDetails.setAlignmentX(Component.CENTER_ALIGNMENT);
        updateDetails.setVisible(false); card.add(titleLabel); card.add(Box.createVerticalStrut(3)); card.add(subtitleLabel);
        card.add(Box.createVerticalStrut(20)); card.add(username); card.add(Box.createVerticalStrut(10)); card.add(password);
        card.add(Box.createVerticalStrut(8)); card.add(remember); card.add(Box.createVerticalStrut(14)); card.add(login); card.add(Box.createVerticalStrut(14));
        card.add(status); card.add(Box.createVerticalStrut(10)); card.add(updateProgress); card.add(Box.createVerticalStrut(5)); card.add(updateDetails);
        content.add(card); JPanel window = new JPanel(new BorderLayout()); window.setBackground(BG); window.setBorder(new LineBorder(new Color(0x1f, 0x3c, 0x58)));
        window.add(windowTitleBar(), BorderLayout.NORTH); window.add(content); frame.setContentPane(window); frame.setVisible(true);
        // Listeners are attached after the UI is fully built. Pressing Enter in the password field
        // also signs in.
        login.addActionListener(event -> authenticate());
        password.addActionListener(event -> authenticate());
        checkServer();
    }

    /**
     * The background step picks a slot, reads and discards the server's greeting line, sends
     * VERSIONS, and maps the reply to a result code; done() then acts on that code on the event
     * thread.
     */
    private static void checkServer() {
        new SwingWorker<String, Void>() { protected String doInBackground() throws Exception {
            findLiveSlot();
            try(Connection connection = connectThree()){ connection.in.readLine();
                connection.out.println("VERSIONS|" + LAUNCHER_VERSION + "|" + CLIENT_VERSION);
                String response = connection.in.readLine();
                // The reply UPDATE_REQUIRED|launcherVersion|clientVersion is checked against the
                // update server's manifest. If the two servers disagree, no download starts,
                // because it would fetch the wrong build.
                if(response != null && response.startsWith("UPDATE_REQUIRED|")) { String[] parts = response.split("\\|");
                    Properties remote = remoteManifest(); if(parts.length < 3 || !parts[1].equals(remote.getProperty("launcher.version")) ||
                            !parts[2].equals(remote.getProperty("client.version"))) return "UPDATE_SERVER_MISMATCH"; }
                // Even when the versions match, local files are checked against the published
                // hashes, so damaged or changed files lead to a repair update.
                if("VERSIONS_OK".equals(response) && !publishedFilesMatch()) return "FILES_MISMATCH";
                // A closed connection gives a null reply, which is mapped to an empty string so
                // done() reports it as an unexpected response.
                return response == null ? "" : response; } }
            protected void done() { try { String response = get();
                if(response.equals("UPDATE_SERVER_MISMATCH")) fail("The game server and update server have different versions. Please try again after the server update completes.");
                else if(response.startsWith("UPDATE_REQUIRED") || response.equals("FILES_MISMATCH")) { status.setText("Mandatory update found. Repairing files...");
                    installUpdate(); }
                else if(response.equals("VERSIONS_OK")) { status.setText(PREFS.get("deviceToken","").isEmpty() ?
                        "Connected securely \u2022 " + HOST : "Details remembered \u2022 click Sign In");
                    login.setEnabled(true);
                    // Auto sign-in happens once only: the flag is cleared first, so a later
                    // VERSIONS_OK in this process does not sign in again.
                    if(resumeAfterUpdate && !PREFS.get("deviceToken","").isEmpty()){ resumeAfterUpdate = false;
                        authenticate(); } }
                else fail("Unexpected server response."); }
                catch(Exception exception) { fail("ERROR: Server unavailable after 3 attempts."); } } }.execute(); }

    /**
     * Fetches the manifest from the update port. Format "2" delegates the check to
     * PackageUpdater.matches; otherwise it compares the hashes of the active client jar and the
     * running launcher. Any failure returns false, which checkServer treats as files needing
     * repair.
     */
    private static boolean publishedFilesMatch() {
        try { Properties manifest = new Properties(); URL url = new URL("http", HOST, UPDATE_PORT, "/manifest");
            URLConnection connection = url.openConnection(); connection.setConnectTimeout(4000); connection.setReadTimeout(15000);
            try(InputStream input = connection.getInputStream()) { manifest.load(input); }
            if ("2".equals(manifest.getProperty("update.format")))
                return PackageUpdater.matches(appDir(), manifest);
            return manifest.getProperty("client.sha256", "").equalsIgnoreCase(sha256(findClient()))
                    && manifest.getProperty("launcher.sha256", "").equalsIgnoreCase(sha256(currentLauncher())); }
        catch(Exception exception) { return false; } }

    private static String sha256(Path file) throws Exception { return PackageUpdater.hash(file); }

    /**
     * Runs on the event thread: it checks the input, disables the button, and sends one request on
     * a background thread.
     */
    private static void authenticate() {
        String user = username.getText().trim(); String pass = new String(password.getPassword());
        String rememberedToken = PREFS.get("deviceToken", "");
        // The token path needs all of the following: remember is checked, a token is stored, the
        // typed name equals the stored account ignoring case, and the password field is empty or
        // holds the marker text. For example, typing the stored name in upper case with the marker
        // still shown sends RESUME.
        boolean useToken = remember.isSelected() && !rememberedToken.isEmpty() &&
                user.equalsIgnoreCase(PREFS.get("account", "")) && (pass.isEmpty() || pass.equals(SAVED_PASSWORD));
        // A username is always required; a password is required only when the token path is not
        // taken.
        if(user.isEmpty() || (!useToken && pass.isEmpty())) { status.setText("Enter your username and password."); return; }
        login.setEnabled(false); status.setText("Signing in...");
        new SwingWorker<String, Void>() { protected String doInBackground() throws Exception {
            // The greeting line is read and discarded before the request is sent, the same as in
            // checkServer.
            try(Connection connection = connectThree()) { connection.in.readLine();
                // Fields are joined with "|". The password is sent as Base64 of its UTF-8 bytes,
                // and the last LOGIN field is the remember flag, "true" or "false".
                if(useToken) connection.out.println("RESUME|" + rememberedToken + "|" + LAUNCHER_VERSION + "|" + CLIENT_VERSION);
                else connection.out.println("LOGIN|" + user + "|" + Base64.getEncoder().encodeToString(pass.getBytes(StandardCharsets.UTF_8))
                        + "|" + LAUNCHER_VERSION + "|" + CLIENT_VERSION + "|" + remember.isSelected());
                return connection.in.readLine(); } }
            protected void done() { try { String response = get();
                // The reply is LOGIN_OK|session|token. The limit -1 keeps trailing empty fields,
                // so an empty token arrives as "" and is not saved.
                if(response.startsWith("LOGIN_OK|")) { String[] parts = response.split("\\|", -1);
                    if(remember.isSelected() && parts.length > 2 && !parts[2].isEmpty()) {
                        // After a token is saved, the field shows the marker text instead of the
                        // typed password.
                        PREFS.put("account", user); PREFS.put("deviceToken", parts[2]); password.setText(SAVED_PASSWORD); }
                    else if(!remember.isSelected()) { PREFS.remove("account"); PREFS.remove("deviceToken"); }
                    // parts[1] is the session value passed to the client on its command line.
                    launchClient(parts[1]); }
                else if(response.startsWith("UPDATE_REQUIRED")) { status.setText("Mandatory update required."); installUpdate(); }
                else { if(useToken) { PREFS.remove("deviceToken"); password.setText(""); status.setText("Remembered login expired \u2014 enter password."); }
                    else status.setText("Incorrect username or password.");
                    // A null reply makes startsWith throw inside the try, which ends in the catch
                    // below and its server-unavailable message.
                    login.setEnabled(true); } }
                catch(Exception exception) { fail("ERROR: Server unavailable after 3 attempts."); } } }.execute(); }

    private static void findLiveSlot() {
        // Probe both slots: take the first whose versions match this build,
        // otherwise the first one that answered the handshake.
        int live = chooseSlot(HOST, SLOT_B_BASE, SLOT_A_BASE, LAUNCHER_VERSION, CLIENT_VERSION);
        // If neither slot answered, PORT and UPDATE_PORT keep their current values.
        if(live != 0){ PORT = live; UPDATE_PORT = live + 1; }
    }

    /**
     * Probes firstSlot, then secondSlot. It returns the first slot whose
     * HELLO|<tag>|launcherVersion|clientVersion greeting matches both versions, else the first
     * slot that gave a valid greeting, else 0. For example, if slot A greets with an older version
     * and slot B matches, slot B is returned; if only slot A answers, slot A is returned. Any
     * connect or read error skips that slot.
     */
    static int chooseSlot(String host, int firstSlot, int secondSlot, String launcherVersion, String clientVersion) {
        int reachable = 0;
        for(int slot : new int[]{firstSlot, secondSlot}) {
            try(Connection connection = new Connection(host, slot)) {
                String hello = connection.in.readLine();
                if(hello == null || !hello.startsWith("HELLO|UUO-Cord|")) continue;
                if(reachable == 0) reachable = slot;
                String[] parts = hello.split("\\|");
                if(parts.length >= 4 && parts[2].equals(launcherVersion) && parts[3].equals(clientVersion)) return slot;
            } catch(Exception ignored) { }
        }
        return reachable;
    }

    /**
     * Tries up to three times, waiting 450 ms between attempts, and posts the attempt number to
     * the status label on the event thread. The last exception is rethrown if all three fail.
     */
    private static Connection connectThree() throws Exception { Exception last = null;
        for(int attempt=1; attempt<=3; attempt++) { final int current = attempt;
            SwingUtilities.invokeLater(() -> status.setText("Connecting to " + HOST + " (attempt " + current + " of 3)..."));
            try { return new Connection(HOST, PORT); } catch(Exception exception) { last = exception;
                if(attempt < 3) Thread.sleep(450); } }
        throw last; }

    /**
     * One connection per request. It has a 4 s connect timeout and an 8 s read timeout, so
     * readLine throws instead of blocking forever. out auto-flushes on println, so each request
     * line is sent at once.
     */
    private static final class Connection implements AutoCloseable { final Socket socket = new Socket();
        final BufferedReader in; final PrintWriter out;
        Connection(String host, int port) throws IOException { socket.connect(new InetSocketAddress(host, port), 4000);
            socket.setSoTimeout(8000); in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true); }
        public void close() throws IOException { socket.close(); } }

    /**
     * The background step never returns normally on success: it restarts the launcher and calls
     * System.exit, so done() only runs when the update failed.
     */
    private static void installUpdate(){
        login.setEnabled(false); updateProgress.setValue(0); updateProgress.setVisible(true);
        updateDetails.setVisible(true); new SwingWorker<Void,Void>(){ protected Void doInBackground() throws Exception {
            Properties manifest = remoteManifest();
            // Format "2" hands the install, the progress reporting and the base URL to
            // PackageUpdater, then restarts through the executable one directory above the app
            // directory.
            if ("2".equals(manifest.getProperty("update.format"))) {
                PackageUpdater.install(appDir(), manifest, new URI("http", null, HOST, UPDATE_PORT, "/", null, null),
                        LauncherMain::showProgress);
                restartAfterExit(appDir().resolve("..").resolve("UUO-Cord.exe").normalize());
                System.exit(0); return null;
            }
            String launcherVersion=manifest.getProperty("launcher.version"), clientVersion=manifest.getProperty("client.version");
            Path directory=appDir(), versions=directory.resolve("versions"); Files.createDirectories(versions);
            // Jars are stored under versions/ with the manifest version in the name, so the old
            // jars stay untouched until current.properties points at the new ones.
            Path launcher=versions.resolve("UUOCord-Launcher-"+launcherVersion+".jar"), client=versions.resolve("UUOCord-Client-"+clientVersion+".jar");
            // Downloads go to ".download" siblings first, so a broken transfer never replaces a
            // usable jar.
            Path launcherPart=launcher.resolveSibling(launcher.getFileName()+".download"), clientPart=client.resolveSibling(client.getFileName()+".download");
            // Math.max(1, …) keeps the total above zero for showProgress when both reported sizes
            // are 0.
            long total=Math.max(1,remoteSize("UUOCord-Launcher.jar")+remoteSize("UUOCord-Client.jar")); showProgress(0,total);
            // The launcher's byte count becomes the offset for the client, so one bar covers both
            // files. For example, with a 2 MB launcher and a 6 MB client, the bar reads 25% when
            // the client download starts.
            long done=download("UUOCord-Launcher.jar",launcherPart,0,total); download("UUOCord-Client.jar",clientPart,done,total);
            // Both hashes are checked before anything is moved into place. A hash missing from the
            // manifest makes getProperty return null, which throws and also ends in the failure
            // path.
            if(!manifest.getProperty("launcher.sha256").equalsIgnoreCase(sha256(launcherPart)) || !manifest.getProperty("client.sha256").equalsIgnoreCase(sha256(clientPart))) throw new IOException("Downloaded update failed integrity verification.");
            moveAtomic(launcherPart, launcher); moveAtomic(clientPart, client); Properties current=new Properties(); current.setProperty("launcher.jar", "versions/"+launcher.getFileName()); current.setProperty("client.jar", "versions/"+client.getFileName());
            Path next=directory.resolve("current.properties.new"), active=directory.resolve("current.properties"), previous=directory.resolve("previous.properties");
            // The current pointer file is copied to previous.properties before the new pointer is
            // written to a temporary file.
            if(Files.isRegularFile(active)) Files.copy(active, previous, StandardCopyOption.REPLACE_EXISTING); try(OutputStream output=Files.newOutputStream(next)) { current.store(output,"UUO-Cord active version"); }
            // The active pointer is switched with one move, so current.properties names either the
            // old pair or the new pair, never a half-written file.
            moveAtomic(next, active); showProgress(total,total); restartAfterExit(directory.resolve("..").resolve("UUO-Cord.exe").normalize()); System.exit(0); return null; }
            // A SwingWorker failure arrives wrapped in an ExecutionException, so its cause is
            // logged and shown when there is one.
            protected void done(){try{get();}catch(Exception exception){ Throwable cause = exception.getCause()==null?exception:exception.getCause();
                writeUpdateError(cause);
                fail("Update failed: "+cause.getClass().getSimpleName()+": "+cause.getMessage()+"  (details written to UUO-Cord-update-error.log in your TEMP folder)"); } } }.execute(); }
    /**
     * Without the executable, it starts the jar named in current.properties directly with this
     * Java runtime, only if that path stays inside the app directory and exists. With the
     * executable, PowerShell waits for this process to exit, pauses 400 ms and then starts it,
     * because the caller runs System.exit right after this.
     */
    private static void restartAfterExit(Path exe) throws IOException {
        if(!Files.isRegularFile(exe)) {
            Properties active = new Properties(); try(InputStream input = Files.newInputStream(appDir().resolve("current.properties"))) { active.load(input); }
            Path launcherJar = appDir().resolve(active.getProperty("launcher.jar")).normalize();
            if(launcherJar.startsWith(appDir()) && Files.isRegularFile(launcherJar)) { new ProcessBuilder(javaExe(), "-Duuo.app.dir="+appDir(), "-jar", launcherJar.toString(), "--post-update-visible").start(); return; }
            throw new IOException("Updated launcher missing");
        }
        String exeText = exe.toString().replace("'", "''"), directory = exe.getParent().toString().replace("'", "''");
        String command = "Wait-Process -Id " + ProcessHandle.current().pid() + " -ErrorAction SilentlyContinue; Start-Sleep -Milliseconds 400; "
                + "Start-Process -FilePath '" + exeText + "' -ArgumentList '--post-update-visible' -WorkingDirectory '" + directory + "' -WindowStyle Normal";
        new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-WindowStyle", "Hidden", "-Command", command).start(); }
    /**
     * Shared by checkServer and installUpdate. It uses a 5 s connect timeout and a 15 s read
     * timeout, and any HTTP or parse error reaches the caller as an IOException.
     */
    private static Properties remoteManifest() throws IOException {
        Properties manifest=new Properties(); URLConnection connection=new URL("http",HOST,UPDATE_PORT,"/manifest").openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(15000); try(InputStream input=connection.getInputStream()){manifest.load(input);} return manifest; }
    /**
     * Tries an atomic replace, falling back to a plain replace where atomic moves are unsupported.
     * It makes up to 12 tries 250 ms apart, about three seconds, then falls back to a copy. An
     * interrupt during the wait skips straight to the copy and keeps the interrupt flag set.
     */
    private static void moveAtomic(Path source, Path target) throws IOException {
        // Retry a few times; the target may be briefly locked, e.g. by an antivirus scan.
        for(int attempt=0; attempt<12; attempt++) {
            try {
                try { Files.move(source,target,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE); }
                catch(AtomicMoveNotSupportedException atomicUnsupported) { Files.move(source,target,StandardCopyOption.REPLACE_EXISTING); }
                return;
            } catch(IOException exception) { }
            try { Thread.sleep(250); }
            catch(InterruptedException interrupted) { Thread.currentThread().interrupt(); break; }
        }
        try {
            // Fall back to a direct copy. Keep the source until the copy
            // succeeds, then remove it.
            Files.copy(source,target,StandardCopyOption.REPLACE_EXISTING);
            Files.deleteIfExists(source);
            return;
        } catch(IOException copyFailure) {
            String reason = copyFailure == null ? "unknown" : copyFailure.getClass().getSimpleName() + ": " + copyFailure.getMessage();
            // The original exception is kept as the cause, so writeUpdateError logs its stack
            // trace.
            throw new IOException("Could not replace " + target + " (" + reason + "). Close UUO-Cord and any antivirus scan of that folder, then retry.", copyFailure);
        }
    }
    /**
     * The size comes from the Content-Length of a GET whose body is opened and closed at once. An
     * unknown length (-1) aborts the update, because progress needs a real total.
     */
    private static long remoteSize(String resource)throws IOException{URLConnection connection=new URL("http",HOST,UPDATE_PORT,"/files/"+resource).openConnection();connection.setConnectTimeout(5000);connection.setReadTimeout(15000);long size=connection.getContentLengthLong();InputStream input=connection.getInputStream();if(input!=null)input.close();if(size<0)throw new IOException("Server did not provide update size.");return size;}
    /**
     * TRUNCATE_EXISTING overwrites any leftover ".download" file from an earlier failed run.
     * Progress is posted after every chunk of up to 64 KiB, and the return value is the number of
     * bytes copied for this file alone.
     */
    private static long download(String resource,Path target,long offset,long total) throws IOException { URLConnection connection=new URL("http",HOST,UPDATE_PORT,"/files/"+resource).openConnection();connection.setConnectTimeout(5000);connection.setReadTimeout(30000); long copied=0; try(InputStream input=new BufferedInputStream(connection.getInputStream());OutputStream output=new BufferedOutputStream(Files.newOutputStream(target,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING))) { byte[] buffer=new byte[65536];int read; while((read=input.read(buffer))!=-1) { output.write(buffer,0,read); copied+=read; showProgress(offset+copied,total); } } return copied; }
    /**
     * Called from worker threads; it computes the values there and applies them on the event
     * thread. For example, 3,145,728 of 8,388,608 bytes is 37.5%, rounded to 38, shown as "3.00 MB
     * / 8.00 MB". The percentage is capped at 100, and a total of 0 counts as complete.
     */
    private static void showProgress(long done,long total){int percent=total==0?100:(int)Math.min(100,Math.round(done*100.0/Math.max(1,total)));double doneMb=done/1_048_576.0,totalMb=total/1_048_576.0;SwingUtilities.invokeLater(()->{updateProgress.setValue(percent);updateDetails.setText(String.format("%.2f MB / %.2f MB",doneMb,totalMb));status.setText(percent<100?"Downloading mandatory update...":"Update downloaded \u2022 installing...");});}

    /**
     * findClient runs first either way, so a missing or invalid client jar throws even when the
     * client executable exists.
     */
    private static void launchClient(String session) throws IOException { Path jar = findClient(); Path clientExe = appDir().resolve("..").resolve("UUO-Cord-Client.exe").normalize();
        // The executable one directory up is preferred; otherwise the jar runs on this Java
        // runtime with the same Java2D flags and app directory. Either way the client gets the
        // session, the host, the port chosen by findLiveSlot and the trimmed account name.
        ProcessBuilder builder = Files.isRegularFile(clientExe)
                ? new ProcessBuilder(clientExe.toString(), "--session", session, "--host", HOST, "--port", String.valueOf(PORT), "--account", username.getText().trim())
                : new ProcessBuilder(javaExe(), "-Dsun.java2d.d3d=false", "-Dsun.java2d.noddraw=true",
                "-Duuo.app.dir=" + appDir(), "-jar", jar.toString(), "--session", session, "--host", HOST, "--port", String.valueOf(PORT), "--account", username.getText().trim());
        builder.directory(Files.isRegularFile(clientExe) ? clientExe.getParent().toFile() : jar.getParent().toFile()).start();
        // The launcher exits right after starting the client process.
        frame.dispose(); System.exit(0); }
    /**
     * Reads client.jar from current.properties relative to the app directory. A path that leaves
     * that directory, or a file that is not there, throws IllegalStateException, and I/O errors
     * are wrapped the same way.
     */
    private static Path findClient(){ try { Path directory=appDir(); Properties active=new Properties(); try(InputStream input=Files.newInputStream(directory.resolve("current.properties"))) { active.load(input); }
        Path jar=directory.resolve(active.getProperty("client.jar")).normalize(); if(!jar.startsWith(directory)||!Files.isRegularFile(jar)) throw new IllegalStateException("Client file is missing."); return jar; } catch(IOException exception){ throw new IllegalStateException(exception); } }
    /**
     * A non-blank uuo.app.dir property wins; otherwise it is the directory holding the launcher
     * this class was loaded from.
     */
    private static Path appDir() { String configured = System.getProperty("uuo.app.dir", ""); return configured.isBlank() ? currentLauncher().getParent() : Path.of(configured).toAbsolutePath(); }
    /**
     * The code-source location of this class: the jar file when it runs from a jar, and the class
     * directory otherwise.
     */
    private static Path currentLauncher(){ try{ return Path.of(LauncherMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath(); }
        catch(Exception exception){ throw new IllegalStateException(exception); } }
    /**
     * Builds the Windows java.exe path under the running runtime's java.home.
     */
    private static String javaExe() { return new File(System.getProperty("java.home"), "bin/java.exe").getAbsolutePath(); }
    /**
     * Appends a timestamped entry with the app directory and the full stack trace to a log in the
     * temp directory, so repeated failures are all kept.
     */
    private static void writeUpdateError(Throwable error) {
        try { Path log = Path.of(System.getProperty("java.io.tmpdir"), "UUO-Cord-update-error.log");
            try(PrintWriter out = new PrintWriter(Files.newBufferedWriter(log, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND))) {
                out.println("==== " + new java.util.Date() + " ====");
                out.println("app dir: " + appDir());
                error.printStackTrace(out); } }
        catch(Exception ignored) { /* logging must never mask the real error */ }
    }
    /**
     * The HTML body width makes long messages wrap inside the card, and "<" is escaped so message
     * text is not read as markup. The login button stays disabled afterwards.
     */
    private static void fail(String message) { status.setText("<html><body style='width:520px'>" + message.replace("<", "&lt;") + "</body></html>"); login.setEnabled(false); }
    /**
     * The frame is undecorated, so this bar supplies dragging, double-click maximize and the
     * minimize, maximize and close buttons. The close button exits the whole process.
     */
    private static JPanel windowTitleBar() {
        JPanel bar = new JPanel(new BorderLayout()); bar.setBackground(new Color(6, 12, 22)); bar.setPreferredSize(new Dimension(0, 42));
        bar.setBorder(new MatteBorder(0, 0, 1, 0, new Color(25, 47, 66)));
        JPanel identity = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 7)); identity.setOpaque(false);
        identity.add(new JLabel(image("/branding/uuo-cord-icon.png", 27, 27)));
        identity.add(label("UUO-Cord  \u2022  Secure Launcher", 13, Font.BOLD, Color.WHITE)); bar.add(identity, BorderLayout.WEST);
        JPanel buttons = new JPanel(new GridLayout(1, 3)); buttons.setOpaque(false);
        JButton minimize = windowButton("\u2014"), maximize = windowButton("\u25a1"), close = windowButton("\u00d7");
        minimize.addActionListener(event -> frame.setState(Frame.ICONIFIED)); maximize.addActionListener(event -> toggleMaximize());
        close.addActionListener(event -> System.exit(0)); buttons.add(minimize); buttons.add(maximize); buttons.add(close);
        bar.add(buttons, BorderLayout.EAST);
        // A one-element array lets the press and drag listeners share the press offset, since a
        // captured local cannot be reassigned.
        Point[] dragPoint = new Point[1];
        bar.addMouseListener(new MouseAdapter(){ public void mousePressed(MouseEvent event){dragPoint[0]=event.getPoint();} public void mouseClicked(MouseEvent event){if(event.getClickCount()==2)toggleMaximize();}});
        // Drags are ignored while maximized. Otherwise the window is placed so the grab point
        // stays under the cursor.
        bar.addMouseMotionListener(new MouseMotionAdapter(){ public void mouseDragged(MouseEvent event){ if(dragPoint[0]!=null && frame.getExtendedState()!=Frame.MAXIMIZED_BOTH){frame.setLocation(event.getXOnScreen()-dragPoint[0].x,event.getYOnScreen()-dragPoint[0].y);} }});
        return bar;
    }
    private static JButton windowButton(String text) { JButton button = new JButton(text); button.setPreferredSize(new Dimension(48, 42)); button.setForeground(Color.WHITE);
        button.setBackground(new Color(6, 12, 22)); button.setFont(new Font("Segoe UI", Font.PLAIN, 17)); button.setFocusable(false); button.setBorderPainted(false); button.setFocusPainted(false);
        // On hover, the close button, identified by its text, turns red and the others a lighter
        // blue; leaving restores the bar colour.
        button.addMouseListener(new MouseAdapter(){ public void mouseEntered(MouseEvent event){ button.setBackground(text.equals("\u00d7") ? new Color(185,42,55) : new Color(24,40,58)); } public void mouseExited(MouseEvent event){ button.setBackground(new Color(6,12,22)); } });
        return button; }
    private static void toggleMaximize(){ frame.setExtendedState(frame.getExtendedState()==Frame.MAXIMIZED_BOTH ? Frame.NORMAL : Frame.MAXIMIZED_BOTH); }
    private static JTextField field(String hint){ JTextField field=new JTextField(); field.setToolTipText(hint); styleField(field); return field; }
    /**
     * The maximum size matters under BoxLayout, which would otherwise stretch the field to the
     * card's full width and height.
     */
    private static void styleField(JTextField field){ field.setMaximumSize(new Dimension(490,44)); field.setPreferredSize(new Dimension(490,44)); field.setBackground(new Color(0x14, 0x20, 0x31)); field.setForeground(Color.WHITE); field.setCaretColor(CYAN); field.setBorder(new CompoundBorder(new LineBorder(new Color(0x26,0x3e,0x56)),new EmptyBorder(10,12,10,12))); field.setFont(new Font("Segoe UI",Font.PLAIN,14)); }
    /**
     * A missing resource gives an empty icon instead of failing. Found images are scaled to the
     * requested size.
     */
    private static ImageIcon image(String path, int width, int height){ URL url=LauncherMain.class.getResource(path); return url==null ? new ImageIcon() : new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(width,height,Image.SCALE_SMOOTH)); }
    private static JLabel label(String text,int size,int style,Color color){ JLabel label=new JLabel(text); label.setFont(new Font("Segoe UI",style,size)); label.setForeground(color); return label; }
    /**
     * Fills the whole panel with a diagonal gradient from the top-left corner to the bottom-right
     * instead of the default background.
     */
    private static final class GradientPanel extends JPanel{ GradientPanel(LayoutManager manager){super(manager);} protected void paintComponent(Graphics graphics){ Graphics2D graphics2d=(Graphics2D)graphics.create(); graphics2d.setPaint(new GradientPaint(0,0,BG,getWidth(),getHeight(),new Color(0x14,0x09,0x23))); graphics2d.fillRect(0,0,getWidth(),getHeight()); graphics2d.dispose(); } }
    /**
     * Paints a rounded horizontal gradient, grey tones when disabled, then lets the superclass
     * draw the text on top; the content area is not filled, so the gradient shows through.
     */
    private static final class GradientButton extends JButton{ GradientButton(String text){ super(text); setContentAreaFilled(false); setOpaque(false); setForeground(Color.WHITE); setFont(new Font("Segoe UI",Font.BOLD,14)); setFocusPainted(false); setBorder(new EmptyBorder(12,20,12,20)); } protected void paintComponent(Graphics graphics){ Graphics2D graphics2d=(Graphics2D)graphics.create(); graphics2d.setPaint(new GradientPaint(0,0,isEnabled()?CYAN:new Color(0x28,0x39,0x48),getWidth(),0,isEnabled()?MAGENTA:new Color(0x37,0x2b,0x40))); graphics2d.fillRoundRect(0,0,getWidth(),getHeight(),10,10); graphics2d.dispose(); super.paintComponent(graphics); } }
    /**
     * setValue also refreshes the percent text. Painting draws a rounded track, fills width ×
     * percent complete with the gradient, and centres the text using the font ascent; for example,
     * at 50% of 490 px the fill is 245 px wide.
     */
    private static final class UpdateProgressBar extends JProgressBar{ UpdateProgressBar(){ super(0,100); setOpaque(false); setBorderPainted(false); setStringPainted(true); setString("0%"); setForeground(Color.WHITE); setFont(new Font("Segoe UI",Font.BOLD,11)); } public void setValue(int value){ super.setValue(value); setString(value+"%"); } protected void paintComponent(Graphics graphics){ Graphics2D graphics2d=(Graphics2D)graphics.create(); graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); graphics2d.setColor(new Color(0x16,0x23,0x35)); graphics2d.fillRoundRect(0,0,getWidth(),getHeight(),12,12); int fill=(int)(getWidth()*getPercentComplete()); if(fill>0){ graphics2d.setPaint(new GradientPaint(0,0,CYAN,getWidth(),0,MAGENTA)); graphics2d.fillRoundRect(0,0,fill,getHeight(),12,12); } String text=getString(); FontMetrics metrics=graphics2d.getFontMetrics(getFont()); graphics2d.setFont(getFont()); graphics2d.setColor(Color.WHITE); graphics2d.drawString(text,(getWidth()-metrics.stringWidth(text))/2,(getHeight()-metrics.getHeight())/2+metrics.getAscent()); graphics2d.dispose(); } }
}
