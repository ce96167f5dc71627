/*
 * Draws the countdown banner into a fixed 800×146 image for a given number of seconds left. It
 * paints a translucent rounded panel, a heading and a sentence with the count, then a bar. The
 * bar's filled length is the count's share of AreaGame.UPDATE_COUNTDOWN_SECONDS. All colours come
 * from AppTheme.
 */
package client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** The banner shown while a mandatory client update counts down to the launcher hand-over. */
final class UpdateBanner {
    static final int WIDTH = 800, HEIGHT = 146;

    private UpdateBanner() { }

    static BufferedImage render(int seconds) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Alpha 235 of 255 keeps the panel slightly see-through while reusing the two theme
        // colours' RGB.
        g.setPaint(new GradientPaint(0, 0, new Color(AppTheme.NAV.getRed(), AppTheme.NAV.getGreen(), AppTheme.NAV.getBlue(), 235),
                WIDTH, HEIGHT, new Color(AppTheme.MAIN.getRed(), AppTheme.MAIN.getGreen(), AppTheme.MAIN.getBlue(), 235)));
        // Inset by 2 on each side so the 3-pixel outline drawn over the same shape is not clipped
        // at the image edge.
        g.fillRoundRect(2, 2, WIDTH - 4, HEIGHT - 4, 28, 28);
        g.setStroke(new BasicStroke(3f));
        g.setColor(AppTheme.MAGENTA);
        g.drawRoundRect(2, 2, WIDTH - 4, HEIGHT - 4, 28, 28);
        g.setColor(AppTheme.CYAN);
        g.setFont(new Font("Segoe UI", Font.BOLD, 30));
        g.drawString("MANDATORY UPDATE", 36, 56);
        g.setColor(AppTheme.TEXT);
        g.setFont(new Font("Segoe UI", Font.PLAIN, 24));
        // A negative count shows as 0, so the text never reads a negative number and the bar width
        // never goes below zero.
        int shown = Math.max(0, seconds);
        g.drawString("Restarting in " + shown + (shown == 1 ? " second" : " seconds")
                + " to install the new version.", 36, 102);
        // A bar that empties as the countdown runs out.
        g.setColor(AppTheme.INPUT);
        g.fillRoundRect(36, 118, WIDTH - 72, 10, 10, 10);
        g.setColor(AppTheme.CYAN);
        // The track is 800 − 72 = 728 wide. At half the countdown left the fill is 364, and
        // Math.min caps it at 728 when seconds exceed the countdown length.
        g.fillRoundRect(36, 118, (int) ((WIDTH - 72) * Math.min(1f, shown / AreaGame.UPDATE_COUNTDOWN_SECONDS)), 10, 10, 10);
        // Releases the graphics context; the finished image is returned to the caller.
        g.dispose();
        return image;
    }
}
