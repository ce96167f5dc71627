/*
 * Checks three pieces of chat media. Unread-state replies are parsed into two counts, and large
 * counts are capped on the badge. GIF bytes are decoded into composed frames with delays and a
 * play count, and the frame shown at a given time is picked from them. Bubble text is split into
 * text and emoji runs that wrap and clip within a size. The GIF input is built in memory by gif()
 * with ImageIO's writer, so each frame's offset, delay and disposal are set exactly.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import org.junit.jupiter.api.Test;

/** Job 15 (unread badges), job 16 (emoji in bubbles, a .gif message plays as an animation). */
class ChatMediaTest {
    /**
     * Opaque ARGB values; getRGB also returns ARGB, so pixels compare directly against these.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    @Test
    void unreadStateCountsMentionsAndDirectMessages() {
        // The rows the preview bridge in AreaGame.main answers before and after the DM is read.
        assertEquals(new HudUnreadCounts(2, 3), HudUnreadCounts.parse(unread("W\tgeneral\t2\nD\tQWxpY2U=\t3")));
        assertEquals(new HudUnreadCounts(2, 0), HudUnreadCounts.parse(unread("W\tgeneral\t2")));
        // Malformed, unknown and negative rows are skipped; the good ones still count.
        assertEquals(new HudUnreadCounts(1, 4), HudUnreadCounts.parse(
                unread("W\tgeneral\tmany\nD\tQWxpY2U=\nX\tz\t9\nW\tgeneral\t-4\nW\tgeneral\t1\nD\tQm9i\t4")));
        // An empty payload after the separator yields zero for both.
        assertEquals(new HudUnreadCounts(0, 0), HudUnreadCounts.parse("UNREAD_STATE|"));
        assertEquals("99+", HudUnreadCounts.badge(150));
    }

    @Test
    void gifFramesAreComposedWithOffsetsDisposalDelaysAndLoopCount() throws IOException {
        // 8x8 red (50 ms); 4x4 blue at (4, 4) cleared after showing (120 ms); 2x2 green (no delay
        // given: 100 ms). NETSCAPE loop count 2: three plays.
        byte[] bytes = gif(2, frame(8, RED, 0, 5, "none"), frame(4, BLUE, 4, 12, "restoreToBackgroundColor"),
                frame(2, GREEN, 0, 0, "none"));
        GifAnimation animation = GifAnimation.read(new ByteArrayInputStream(bytes));
        assertEquals(3, animation.frames.size());
        assertArrayEquals(new int[] {50, 120, 100}, animation.delays);
        assertEquals(3, animation.repetitions);
        assertEquals(270, animation.duration);
        BufferedImage first = animation.frames.get(0), second = animation.frames.get(1), third = animation.frames.get(2);
        // The 2×2 third frame is composed onto the full 8×8 canvas set by the first frame.
        assertEquals(8, third.getWidth());
        assertEquals(RED, first.getRGB(5, 5));
        assertEquals(BLUE, second.getRGB(5, 5));
        // The blue patch covers only 4..7, so the red of the first frame still shows at (1, 1).
        assertEquals(RED, second.getRGB(1, 1));
        assertEquals(GREEN, third.getRGB(1, 1));
        assertEquals(RED, third.getRGB(3, 3));
        // Disposal of the second frame clears its patch after it is shown, and
        // transparentColorFlag is off. So the alpha of 0 can only come from that disposal.
        assertEquals(0, third.getRGB(5, 5) >>> 24, "the blue patch was disposed to transparent");

        // Bytes that are not a GIF must fail with IOException rather than yield an empty
        // animation.
        assertThrows(IOException.class, () -> GifAnimation.read(new ByteArrayInputStream("<html>".getBytes())));
    }

    @Test
    void gifFrameFollowsTheClockAndHoldsTheLastFrameAfterItsPlays() {
        int[] delays = {50, 120, 100};
        // Frame boundaries are cumulative: 0..49 → 0, 50..169 → 1, 170..269 → 2. For 809, 809 mod
        // 270 = 269, the last millisecond of the third play.
        int[] expected = {0, 0, 1, 1, 2, 2, 0, 2};
        long[] times = {0, 49, 50, 169, 170, 269, 270, 809};
        for (int i = 0; i < times.length; i++)
            assertEquals(expected[i], GifAnimation.frameAt(times[i], delays, 3, 270), "at " + times[i]);
        // After three plays (810 ms) the last frame stays; with 0 it plays forever.
        assertEquals(2, GifAnimation.frameAt(870, delays, 3, 270));
        assertEquals(2, GifAnimation.frameAt(1_000_000, delays, 3, 270));
        // With repetitions 0 the clock wraps: 870 mod 270 = 60, which falls in 50..169, frame 1.
        assertEquals(1, GifAnimation.frameAt(870, delays, 0, 270));
        assertEquals(0, GifAnimation.frameAt(870, new int[] {100}, 0, 100));
    }

    @Test
    void bubbleShowsCatalogEmojiAsImagesAndClipsLongText() {
        // Width 256 and at most 4 rows. A colon-wrapped word becomes one emoji run only if it is
        // in the catalog; "a:b" splits into three text runs.
        ChatBubbleLayout.Layout layout = ChatBubbleLayout.layout(":heart: hi :nope: a:b", 256, 4);
        List<String> texts = layout.runs().stream().map(ChatBubbleLayout.Run::text).toList();
        assertEquals(List.of(":heart:", "hi", ":nope:", "a", ":", "b"), texts);
        assertTrue(layout.runs().get(0).emoji());
        assertEquals(ChatBubbleLayout.EMOJI_SIZE, layout.runs().get(0).width());
        assertFalse(layout.runs().get(2).emoji(), "not in the catalog: shown as text");
        // Everything fits on one row, so the height is a single line.
        assertEquals(ChatBubbleLayout.LINE_HEIGHT, layout.height());

        // Forty emoji wrap into rows no wider than the bubble, four at most, ending in an ellipsis.
        ChatBubbleLayout.Layout full = ChatBubbleLayout.layout(":fire: ".repeat(40), 256, 4);
        assertTrue(full.runs().stream().allMatch(run -> run.x() + run.width() <= 256 && run.row() < 4));
        ChatBubbleLayout.Run last = full.runs().get(full.runs().size() - 1);
        assertEquals("…", last.text());
        assertEquals(3, last.row());
        assertEquals(4 * ChatBubbleLayout.LINE_HEIGHT, full.height());
    }

    /**
     * Builds a reply the way the server's rows would arrive: the prefix, then the whole body in
     * Base64.
     */
    private static String unread(String rows) {
        return "UNREAD_STATE|" + Base64.getEncoder().encodeToString(rows.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * delayCs is in hundredths of a second; offset is used for both the left and top position.
     */
    private record Frame(BufferedImage image, int offset, int delayCs, String disposal) {}

    private static Frame frame(int size, int argb, int offset, int delayCs, String disposal) {
        // TYPE_INT_RGB makes every frame fully opaque, so transparency in the decoded result comes
        // only from disposal.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(new Color(argb));
        g.fillRect(0, 0, size, size);
        g.dispose();
        return new Frame(image, offset, delayCs, disposal);
    }

    /** Writes the frames with ImageIO's GIF writer, timing, position and disposal in each frame's metadata. */
    private static byte[] gif(int loops, Frame... frames) throws IOException {
        // The native GIF metadata format, whose tree carries GraphicControlExtension and
        // ImageDescriptor nodes.
        String format = "javax_imageio_gif_image_1.0";
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // Sequence mode lets several frames be written into one GIF stream.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.length; i++) {
                Frame f = frames[i];
                IIOMetadata metadata = writer.getDefaultImageMetadata(
                        ImageTypeSpecifier.createFromRenderedImage(f.image), writer.getDefaultWriteParam());
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                // node() edits the writer's existing default child if present rather than adding a
                // duplicate.
                IIOMetadataNode control = node(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", f.disposal);
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", String.valueOf(f.delayCs));
                control.setAttribute("transparentColorIndex", "0");
                IIOMetadataNode descriptor = node(root, "ImageDescriptor");
                descriptor.setAttribute("imageLeftPosition", String.valueOf(f.offset));
                descriptor.setAttribute("imageTopPosition", String.valueOf(f.offset));
                // The NETSCAPE loop extension is written once, on the first frame. Its bytes are
                // sub-block id 1, then the loop count low byte and high byte: loops 2 gives {1, 2,
                // 0}.
                if (i == 0) {
                    IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                    loop.setAttribute("applicationID", "NETSCAPE");
                    loop.setAttribute("authenticationCode", "2.0");
                    loop.setUserObject(new byte[] {1, (byte) loops, (byte) (loops >> 8)});
                    node(root, "ApplicationExtensions").appendChild(loop);
                }
                // Writes the edited tree back into the metadata used for this frame.
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(f.image, null, metadata), null);
            }
            // Finishes the stream (GIF trailer) before the bytes are read out.
            writer.endWriteSequence();
        } finally {
            // The writer is released even when writing fails.
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /**
     * Scans only direct children by name; when none matches, a new empty child is appended and
     * returned.
     */
    private static IIOMetadataNode node(IIOMetadataNode parent, String name) {
        for (int i = 0; i < parent.getLength(); i++)
            if (parent.item(i).getNodeName().equals(name)) return (IIOMetadataNode) parent.item(i);
        IIOMetadataNode child = new IIOMetadataNode(name);
        parent.appendChild(child);
        return child;
    }
}
