package client;

import com.jme3.ui.Picture;

/**
 * Job 22's client in a child JVM (its hand-over ends in System.exit): joins while a newer client
 * version is published, reports the countdown, shortens it, and must then be ended by the hand-over.
 * Arguments: port account session appDir.
 */
public final class UpdateHandover {
    public static void main(String[] args) throws Exception {
        System.setProperty("uuo.app.dir", args[3]);
        AreaHarness area = new AreaHarness(Integer.parseInt(args[0]), args[1], args[2]);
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
