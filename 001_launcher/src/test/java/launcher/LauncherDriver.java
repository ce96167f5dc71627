/*
 * Drives the launcher from inside its own JVM. LauncherMain.main runs first. The driver then polls
 * for the window and collects its widgets once on the event thread. After that it runs each
 * command in order, and every widget access goes through invokeAndWait. Status texts reach the
 * main thread through a listener on the status label, which prints each text and queues it for
 * waitFor. Driver and launcher share one JVM, so every quit call also ends the launcher, and the
 * exit code tells the parent process how the run went.
 */
package launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test driver, run in a JVM of its own: starts {@link LauncherMain} as the player does, finds its window and works it
 * by the commands given as arguments, printing "STATUS text" for every status change and "STATE ..." on request.
 * Commands: "wait A|B" (until a status contains A or B), "fill [user [password]]", "remember", "click
 * signin|min|max|close", "drag dx dy", "dblclick" (on the title bar), "state", "await-exit" (the launcher must end the
 * JVM itself). After the last command the driver prints "DRIVER END" and exits with 0; a timeout exits with 3 or 4.
 */
public final class LauncherDriver {
    /**
     * Every status text lands here in the order seen, so a status that arrives before its wait
     * command still counts. Each poll consumes one entry, so a text matched by one wait cannot
     * satisfy the next.
     */
    private static final BlockingQueue<String> STATUSES = new LinkedBlockingQueue<>();
    /**
     * Set once by the polling loop in run. The widget fields below are filled on the event thread
     * inside invokeAndWait, and its return makes them visible to the main thread.
     */
    private static Frame frame;
    private static JLabel status;
    private static JTextField user;
    private static JPasswordField password;
    private static JCheckBox remember;
    private static final List<JButton> buttons = new ArrayList<>();

    public static void main(String[] commands) {
        // Any failure, such as a NullPointerException from a widget the window lacks, prints its
        // stack trace to stdout, which the parent captures in the run log, and exits with 5.
        try { run(commands); }
        catch (Throwable failure) { failure.printStackTrace(System.out); quit("DRIVER FAILED " + failure, 5); }
    }

    private static void run(String[] commands) throws Exception {
        LauncherMain.main(new String[0]);
        // Polls every 10 ms for up to 20 s. String.valueOf turns a null title into "null" instead
        // of throwing, and when several frames match, the last one in the array wins.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); frame == null; Thread.sleep(10)) {
            for (Frame candidate : Frame.getFrames()) if (String.valueOf(candidate.getTitle()).contains("Secure Launcher")) frame = candidate;
            if (System.nanoTime() > end) quit("TIMEOUT no launcher window", 3);
        }
        SwingUtilities.invokeAndWait(() -> {           // runs after LauncherMain.show() has built the window
            for (Component component : components(frame, new ArrayList<>())) {
                // JPasswordField is tested before JTextField because it is a subclass; in the
                // other order the password field would land in user. The status label is the first
                // JLabel met after the sign-in button has been added, so labels before it in the
                // tree are skipped.
                if (component instanceof JPasswordField field) password = field;
                else if (component instanceof JTextField field) user = field;
                else if (component instanceof JCheckBox box) remember = box;
                else if (component instanceof JButton button) buttons.add(button);
                else if (component instanceof JLabel label && status == null && button("signin") != null) status = label;
            }
            // JLabel fires the text property only when the value changes, so a status set twice in
            // a row is reported once. The direct call records the text already shown before the
            // listener was added.
            status.addPropertyChangeListener("text", event -> seen((String) event.getNewValue()));
            seen(status.getText());
        });
        for (String command : commands) {
            System.out.println("> " + command);
            String[] words = command.split(" ");
            switch (words[0]) {
                // Skips "wait " and splits the rest on '|', so "wait A|B" returns at the first
                // status that contains A or B.
                case "wait" -> waitFor(command.substring(5).split("\\|"));
                // Missing words become empty text, so a bare "fill" clears both fields.
                case "fill" -> edt(() -> { user.setText(words.length > 1 ? words[1] : "");
                    password.setText(words.length > 2 ? words[2] : ""); });
                // Clicks only when the box is unticked, so repeating the command keeps it ticked
                // instead of toggling it.
                case "remember" -> edt(() -> { if (!remember.isSelected()) remember.doClick(); });
                // An unknown name makes button() return null and ends the run with 5. A disabled
                // button is still clicked after the DISABLED line, so the log shows the attempt.
                case "click" -> edt(() -> { JButton button = button(words[1]);
                    if (!button.isEnabled()) System.out.println("DISABLED " + words[1]);
                    button.doClick(); });
                case "drag" -> edt(() -> drag(Integer.parseInt(words[1]), Integer.parseInt(words[2])));
                // Sends one MOUSE_CLICKED event with click count 2 at (30, 20) in the bar, without
                // the press and release events that would come before it.
                case "dblclick" -> edt(() -> bar().dispatchEvent(new MouseEvent(bar(), MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, 30, 20, 2, false, MouseEvent.BUTTON1)));
                // The pause and the sync let window-manager changes to bounds and extended state
                // settle before they are read.
                case "state" -> { Thread.sleep(300); Toolkit.getDefaultToolkit().sync(); edt(LauncherDriver::state); }
                // The launcher must call System.exit within 30 s, which also cuts this sleep
                // short; otherwise the driver exits with 4.
                case "await-exit" -> { Thread.sleep(30_000); quit("NO EXIT", 4); }
                default -> quit("UNKNOWN COMMAND " + command, 2);
            }
        }
        quit("DRIVER END", 0);
    }

    private static void seen(String text) {
        System.out.println("STATUS " + text);
        STATUSES.add(text);
    }

    private static void waitFor(String... wanted) throws InterruptedException {
        // The 20 s deadline covers the whole wait, not each status. Every poll waits only the time
        // left, at least 1 ns, and statuses that match none of the parts are dropped.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); ; ) {
            String text = STATUSES.poll(Math.max(1, end - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (text == null) quit("TIMEOUT waiting for " + String.join("|", wanted), 3);
            for (String part : wanted) if (text.contains(part)) return;
        }
    }

    private static void state() {
        // Prints space-separated key=value pairs, so a user name containing a space would break
        // the parser on the other side. Only the password's length is printed. frame holds
        // getExtendedState, for example 0 NORMAL, 1 ICONIFIED or 6 MAXIMIZED_BOTH.
        Rectangle bounds = frame.getBounds();
        System.out.println("STATE signin=" + button("signin").isEnabled() + " user=" + user.getText()
                + " password=" + password.getPassword().length + " remember=" + remember.isSelected()
                + " x=" + bounds.x + " y=" + bounds.y + " frame=" + frame.getExtendedState()
                + " maxSupported=" + Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH));
    }

    /** Presses on the title bar and drags by (dx, dy), as a mouse does. */
    private static void drag(int dx, int dy) {
        // drag runs inside edt, so each event is dispatched right away on the event thread. It
        // presses at (30, 20) in the bar, drags with BUTTON1_DOWN_MASK and NOBUTTON as AWT reports
        // drags, then releases. Screen coordinates add the bar's origin: origin (100, 50) with
        // "drag 40 30" releases at (170, 100).
        Component bar = bar(); Point screen = bar.getLocationOnScreen(); long now = System.currentTimeMillis();
        int x = 30, y = 20;
        bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
                x, y, screen.x + x, screen.y + y, 1, false, MouseEvent.BUTTON1));
        bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, now + 20, InputEvent.BUTTON1_DOWN_MASK,
                x + dx, y + dy, screen.x + x + dx, screen.y + y + dy, 0, false, MouseEvent.NOBUTTON));
        bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, now + 40, 0,
                x + dx, y + dy, screen.x + x + dx, screen.y + y + dy, 1, false, MouseEvent.BUTTON1));
    }

    /** The title bar: the panel holding the panel of the window buttons. */
    private static Component bar() { return button("min").getParent().getParent(); }

    private static JButton button(String name) {
        // Any name other than min, max or close, signin included, maps to the sign-in text.
        // startsWith lets the button text go on past that prefix.
        String text = switch (name) { case "min" -> "\u2014"; case "max" -> "\u25a1"; case "close" -> "\u00d7"; default -> "SIGN IN"; };
        for (JButton button : buttons) if (button.getText().startsWith(text)) return button;
        // Stays null until the sign-in button is collected, which run relies on to find the status
        // label.
        return null;
    }

    private static List<Component> components(Container container, List<Component> all) {
        // Pre-order: each child is added before its own children. Everything goes into the
        // caller's list, which is returned.
        for (Component child : container.getComponents()) {
            all.add(child);
            if (child instanceof Container inner) components(inner, all);
        }
        return all;
    }

    /**
     * Blocks until the action has run. An exception thrown there comes back wrapped in
     * InvocationTargetException and ends the run through main.
     */
    private static void edt(Runnable action) throws Exception { SwingUtilities.invokeAndWait(action); }

    private static void quit(String message, int code) {
        System.out.println(message);
        System.exit(code);
    }
}
