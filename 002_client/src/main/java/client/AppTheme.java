/*
 * Holds the client's shared colour constants and draws a default avatar, which is a gradient disc
 * with a dark head circle and a rounded body block, each placed and sized as a fraction of the
 * requested square side.
 */
package client;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class AppTheme {
    static final Color RAIL = rgb(3, 8, 17), NAV = rgb(10, 18, 30), MAIN = rgb(14, 23, 38),
            INPUT = rgb(22, 35, 53), TEXT = rgb(240, 247, 255), MUTED = rgb(151, 170, 194),
            CYAN = rgb(25, 207, 239), MAGENTA = rgb(222, 54, 224), GREEN = rgb(58, 211, 151),
            ORANGE = rgb(245, 158, 50), RED = rgb(239, 68, 85);

    private AppTheme() {}

    private static Color rgb(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    static BufferedImage defaultAvatarImage(int size) {
        // An ARGB image keeps the corners outside the disc transparent.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setPaint(new GradientPaint(0, 0, CYAN, size, size, MAGENTA));
        graphics.fillOval(0, 0, size, size);
        graphics.setColor(new Color(8, 16, 29));
        // Integer percentages of the side: with size 100 the head is a 30×30 oval at (35, 19), and
        // the body is a 56×32 block at (22, 53) with corner arcs of 25.
        graphics.fillOval(size * 35 / 100, size * 19 / 100, size * 30 / 100, size * 30 / 100);
        graphics.fillRoundRect(size * 22 / 100, size * 53 / 100, size * 56 / 100, size * 32 / 100, size / 4, size / 4);
        // Disposing releases the graphics context only after all three shapes are drawn.
        graphics.dispose();
        return image;
    }
}
