/*
 * Decodes a GIF through ImageIO into full-canvas ARGB snapshots with per-frame delays and a play
 * count, and maps elapsed time to a frame index. read draws the frames in order onto one shared
 * canvas. Each frame is placed at its offset, the canvas is copied as that frame's snapshot, and
 * then the frame's disposal is applied before the next frame is drawn. frameAt is static, so a
 * caller passes in the delays, repetitions and duration fields.
 */
package client;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Every frame of a GIF composed to full size, with its timing, for chat media playback. */
final class GifAnimation {
    /**
     * Native metadata tree names of ImageIO's GIF plugin; child, text and number walk nodes in
     * these trees.
     */
    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";
    private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";

    /**
     * Each element is its own copy of the canvas, so drawing later frames leaves earlier ones
     * unchanged.
     */
    final List<BufferedImage> frames;
    /** Display time of each frame in milliseconds. */
    final int[] delays;
    /** How many times the animation plays; 0 plays it forever. */
    final int repetitions;
    /** One pass through all frames in milliseconds. */
    final long duration;

    private GifAnimation(List<BufferedImage> frames, int[] delays, int repetitions) {
        this.frames = frames;
        this.delays = delays;
        this.repetitions = repetitions;
        // Summed as a long; for example, delays 100, 50 and 100 give 250.
        long total = 0;
        for (int delay : delays) total += delay;
        this.duration = total;
    }

    /** Decodes every frame, applying frame offsets and disposal. Throws when there is no frame. */
    static GifAnimation read(InputStream input) throws IOException {
        try (ImageInputStream stream = ImageIO.createImageInputStream(input)) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (stream == null || !readers.hasNext()) throw new IOException("No GIF reader available");
            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, false);
                // Without a logical screen descriptor the size stays 0 and the canvas takes the
                // first frame's extent; without a NETSCAPE block the animation plays once.
                int width = 0, height = 0, repetitions = 1;
                IIOMetadata streamData = reader.getStreamMetadata();
                if (streamData != null) {
                    Node root = streamData.getAsTree(STREAM_FORMAT);
                    Node screen = child(root, "LogicalScreenDescriptor");
                    if (screen != null) {
                        width = number(screen, "logicalScreenWidth", 0);
                        height = number(screen, "logicalScreenHeight", 0);
                    }
                }
                List<BufferedImage> frames = new ArrayList<>();
                List<Integer> delays = new ArrayList<>();
                BufferedImage canvas = null;
                // There is no upper bound here: reading past the last image throws
                // IndexOutOfBoundsException, which ends the loop.
                for (int index = 0; ; index++) {
                    BufferedImage raw;
                    try {
                        raw = reader.read(index);
                    } catch (IndexOutOfBoundsException end) {
                        break;
                    }
                    Node frame = reader.getImageMetadata(index).getAsTree(IMAGE_FORMAT);
                    Node descriptor = child(frame, "ImageDescriptor");
                    Node control = child(frame, "GraphicControlExtension");
                    int left = descriptor == null ? 0 : number(descriptor, "imageLeftPosition", 0);
                    int top = descriptor == null ? 0 : number(descriptor, "imageTopPosition", 0);
                    // The canvas is sized once, from the screen size or the first frame at its
                    // offset, whichever is larger; for example, screen 0×0 and a 40×30 frame at
                    // (5,5) give 45×35.
                    if (canvas == null) {
                        canvas = new BufferedImage(Math.max(width, left + raw.getWidth()),
                                Math.max(height, top + raw.getHeight()), BufferedImage.TYPE_INT_ARGB);
                    }
                    String disposal = control == null ? "none" : text(control, "disposalMethod", "none");
                    // Browsers show delays of 10 ms or less as 100 ms; so does this.
                    int delay = control == null ? 0 : number(control, "delayTime", 0) * 10;
                    delays.add(delay <= 10 ? 100 : delay);
                    // Each frame may carry the loop block; the last one found wins, and otherwise
                    // the earlier value is kept.
                    repetitions = loops(frame, repetitions);

                    // The copy is taken before drawing, so the canvas can go back to how it was
                    // before this frame.
                    BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                    Graphics2D g = canvas.createGraphics();
                    g.drawImage(raw, left, top, null);
                    g.dispose();
                    // The snapshot is taken before disposal, so disposal only affects what the
                    // next frame is drawn over.
                    frames.add(copy(canvas));
                    // The frame's rectangle is cleared to transparent rather than filled with a
                    // background colour.
                    if (disposal.equals("restoreToBackgroundColor")) {
                        g = canvas.createGraphics();
                        g.setComposite(AlphaComposite.Clear);
                        g.fillRect(left, top, raw.getWidth(), raw.getHeight());
                        g.dispose();
                    } else if (previous != null) {
                        canvas = previous;
                    }
                }
                if (frames.isEmpty()) throw new IOException("GIF has no frames");
                return new GifAnimation(frames, delays.stream().mapToInt(Integer::intValue).toArray(), repetitions);
            } finally {
                // The reader is released here; the stream is closed by the outer
                // try-with-resources.
                reader.dispose();
            }
        }
    }

    /**
     * The frame to show after elapsedMs. Once all repetitions have played, the last frame stays.
     */
    static int frameAt(long elapsedMs, int[] delays, int repetitions, long duration) {
        // A single frame or a zero total duration means there is nothing to step through.
        if (delays.length <= 1 || duration <= 0) return 0;
        // For delays {100, 50, 100}, duration 250 and 2 repetitions, an elapsed time of 500 or
        // more holds index 2.
        if (repetitions > 0 && elapsedMs >= duration * repetitions) return delays.length - 1;
        // Delays are subtracted until the time goes negative: 130 → 30 → -20 gives index 1; 260
        // wraps to 10 and gives index 0. A negative elapsed time counts as 0.
        long time = Math.max(0L, elapsedMs) % duration;
        for (int index = 0; index < delays.length; index++) {
            time -= delays[index];
            if (time < 0) return index;
        }
        return delays.length - 1;
    }

    /** The NETSCAPE2.0 loop count (0 = forever) plays one more time than it repeats. */
    private static int loops(Node frame, int fallback) {
        Node extensions = child(frame, "ApplicationExtensions");
        if (extensions == null) return fallback;
        for (Node node = extensions.getFirstChild(); node != null; node = node.getNextSibling()) {
            NamedNodeMap attributes = node.getAttributes();
            Node id = attributes == null ? null : attributes.getNamedItem("applicationID");
            if (id == null || !id.getNodeValue().equals("NETSCAPE")) continue;
            if (((javax.imageio.metadata.IIOMetadataNode) node).getUserObject() instanceof byte[] data && data.length >= 3) {
                // The loop count is little-endian in bytes 1 and 2; for example, {1, 3, 0} gives 3
                // and returns 4 plays, while 0 stays 0 for forever.
                int count = (data[1] & 0xff) | (data[2] & 0xff) << 8;
                return count == 0 ? 0 : count + 1;
            }
        }
        return fallback;
    }

    /**
     * Returns only the first direct child with that name, or null; deeper nodes are not searched.
     */
    private static Node child(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) return node;
        }
        return null;
    }

    private static String text(Node node, String attribute, String fallback) {
        Node value = node.getAttributes().getNamedItem(attribute);
        return value == null ? fallback : value.getNodeValue();
    }

    /**
     * A missing attribute parses the fallback's own text back, and non-numeric text also yields
     * the fallback.
     */
    private static int number(Node node, String attribute, int fallback) {
        try {
            return Integer.parseInt(text(node, attribute, String.valueOf(fallback)));
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }

    /**
     * Always produces an ARGB image of the same size, used both for frame snapshots and for the
     * restoreToPrevious copy.
     */
    private static BufferedImage copy(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return copy;
    }
}
