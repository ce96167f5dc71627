/*
 * Turns a chat message into positioned text and emoji runs for a bubble with a maximum width and
 * row count. Text is split into emoji shortcodes, line breaks, whitespace, words and lone colons,
 * and each piece is measured with a fixed AWT font, except emoji, which take a fixed width. Words
 * wrap to the next row, words wider than the bubble are split per code point, and overflow past
 * the last row ends in an ellipsis that replaces runs that would not fit. The size reported is the
 * widest row, capped at the maximum width, by the row count times the line height.
 */
package client;

import java.util.ArrayList;
import java.util.List;

final class ChatBubbleLayout {
    static final float FONT_SIZE = 15f;
    static final float LINE_HEIGHT = 34f;
    static final float EMOJI_SIZE = 32f;
    private static final java.awt.Font FONT = new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 15);
    /**
     * Null transform with antialiasing and fractional metrics, so widths do not depend on any
     * screen.
     */
    private static final java.awt.font.FontRenderContext METRICS = new java.awt.font.FontRenderContext(null, true, true);
    /**
     * Shortcodes are matched before words, and words stop at colons, so "hi:fire:" splits into
     * "hi" and ":fire:".
     */
    private static final java.util.regex.Pattern TOKENS =
            java.util.regex.Pattern.compile(":[a-z_]+:|\\r?\\n|[ \\t]+|[^\\s:]+|:");

    record Run(String text, boolean emoji, float x, int row, float width) {}
    record Layout(List<Run> runs, float width, float height) {}

    static float measure(String text) {
        return (float) FONT.getStringBounds(text, METRICS).getWidth();
    }

    static boolean isEmoji(String token) {
        for (String[] emoji : ChatMediaCatalog.CHAT_EMOJIS)
            if (token.equals(":" + emoji[0] + ":")) return true;
        return false;
    }

    /**
     * Empty text yields no runs, width 1 and one row of height.
     */
    static Layout layout(String text, float maxWidth, int maxRows) {
        List<Run> runs = new ArrayList<>();
        java.util.regex.Matcher parts = TOKENS.matcher(text);
        float x = 0, widest = 0; int row = 0; boolean clipped = false;
        while (parts.find()) {
            String token = parts.group();
            if (token.contains("\n")) {
                x = 0; row++;
                // Only line breaks and spaces left after the last row cut nothing.
                if (row >= maxRows) { clipped = !text.substring(parts.end()).isBlank(); break; }
                continue;
            }
            boolean emoji = isEmoji(token);
            boolean space = token.isBlank();
            float tokenWidth = emoji ? EMOJI_SIZE : measure(token);
            if (space) {
                // Spaces only move x within a row; leading spaces on a new row are dropped, and
                // the cap makes the next word wrap.
                if (x > 0) x = Math.min(maxWidth, x + tokenWidth);
                continue;
            }
            // A token that would overflow starts a new row unless the current row is still empty.
            if (x > 0 && x + tokenWidth > maxWidth) { x = 0; row++; }
            if (row >= maxRows) { clipped = true; break; }
            if (tokenWidth <= maxWidth) {
                runs.add(new Run(token, emoji, x, row, tokenWidth));
                x += tokenWidth;
                widest = Math.max(widest, x);
                continue;
            }
            // Tokens wider than the bubble are broken up character by character
            for (int offset = 0; offset < token.length();) {
                int next = offset + Character.charCount(token.codePointAt(offset));
                String glyph = token.substring(offset, next);
                float glyphWidth = measure(glyph);
                // Each code point wraps on its own, so surrogate pairs are never split.
                if (x + glyphWidth > maxWidth) { x = 0; row++; }
                if (row >= maxRows) { clipped = true; break; }
                runs.add(new Run(glyph, false, x, row, glyphWidth));
                x += glyphWidth; widest = Math.max(widest, x); offset = next;
            }
            if (clipped) break;
        }
        // Removes trailing runs on the last row until the ellipsis fits after them: with maxWidth
        // 200, a run ending at 190 and a marker about 15 wide is removed. The ellipsis goes at x 0
        // if the last row is left empty.
        if (clipped) {
            float marker = measure("…");
            while (!runs.isEmpty()) {
                Run last = runs.get(runs.size() - 1);
                if (last.row < maxRows - 1 || last.x + last.width + marker <= maxWidth) break;
                runs.remove(runs.size() - 1);
            }
            Run last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            float markerX = last == null || last.row != maxRows - 1 ? 0 : last.x + last.width;
            runs.add(new Run("…", false, markerX, maxRows - 1, marker));
            widest = Math.max(widest, markerX + marker);
        }
        // The row count comes from the highest row used, or one row when there are no runs.
        int rows = runs.stream().mapToInt(Run::row).max().orElse(0) + 1;
        return new Layout(List.copyOf(runs), Math.min(maxWidth, Math.max(1f, widest)), rows * LINE_HEIGHT);
    }
}
