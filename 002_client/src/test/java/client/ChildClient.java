package client;

import static com.jme3.input.KeyInput.KEY_ESCAPE;

import com.jme3.ui.Picture;

/**
 * A client in a child JVM, for the jobs that end the process. Arguments: mode port account session [appDir].
 * "update" (job 22): joins while a newer client version is published, reports the countdown, shortens
 * it, and must be ended by the hand-over. "exit" (job 24): joins, waits for a line on stdin, clicks
 * EXIT AREA in the pause menu and returns; the client must then end the process by itself.
 */
public final class ChildClient {
    public static void main(String[] args) throws Exception {
        if (args.length > 4) System.setProperty("uuo.app.dir", args[4]);
        AreaHarness area = new AreaHarness(Integer.parseInt(args[1]), args[2], args[3]);
        if (args[0].equals("exit")) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("ENDED, AREA_EXIT sent: " + area.sent.contains("AREA_EXIT"))));
            System.out.println("JOINED");
            System.in.read();
            area.tap(KEY_ESCAPE);
            AreaHarness.await("the pause menu", () -> area.get("menuOpen"), 5);
            area.menuClick("exit");
            return;
        }
        AreaHarness.await("the update countdown", () -> area.get("updateCountdown"), 30);
        area.nextFrame(); // the banner is drawn in the frame after the watch's task
        Picture banner = area.get("updateBanner");
        System.out.println("COUNTDOWN " + area.get("updateSeconds") + " banner " + area.render(banner::getCullHint));
        area.set("updateSeconds", 1f); // the rest of the two minutes
        Thread.sleep(20_000);
        System.out.println("NO HANDOVER");
        System.exit(3);
    }
}
