package dev.selvevel.web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.jspecify.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes the map pyramid's JPEG tiles and builds the overview levels from the tiles below them.
 *
 * <p>Every file is written through a sibling {@code .part} and then moved into place atomically,
 * so a reader never sees a half-written tile.
 *
 * <p>The JPEGs are encoded by hand rather than with {@link ImageIO#write} so that every component
 * is written at 1x1 sampling, without chroma subsampling. JPEG has no alpha, so transparent pixels
 * are composited over the single {@link #BACKGROUND} colour.
 */
final class WebTiles {
    static final int BACKGROUND = 0x15171C;
    static final float QUALITY = 0.85f;
    static final int SIZE = 512;

    private WebTiles() {}

    /** The on-disk file behind a coordinate: {@code <dimension>/<zoom>/<u>_<v>.jpg}. */
    static Path file(Path dimension, int zoom, int u, int v) {
        return dimension.resolve(Integer.toString(zoom)).resolve(u + "_" + v + ".jpg");
    }

    /**
     * Publishes {@code abgr} to {@code file}, erasing any stale copy when nothing visible was
     * rendered.
     *
     * @return the size in bytes, or 0 when the tile is absent
     */
    static long write(Path file, int[] abgr) throws IOException {
        BufferedImage image = image(abgr);
        return image != null ? writeJpeg(file, image) : delete(file);
    }

    /**
     * The JPEG bytes of {@code abgr}, or {@code null} when nothing visible was rendered.
     */
    static byte @Nullable [] jpeg(int[] abgr) throws IOException {
        BufferedImage image = image(abgr);
        if (image == null) {
            return null;
        }
        // The 64 KiB capacity is only a starting size; the buffer grows as needed.
        var bytes = new ByteArrayOutputStream(64 * 1024);
        encode(bytes, image);
        return bytes.toByteArray();
    }

    /** A JPEG has no alpha, so transparency composites onto the shared background here. */
    private static @Nullable BufferedImage image(int[] abgr) {
        var image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        boolean any = false;
        var row = new int[SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // abgr must hold at least SIZE * SIZE pixels, row-major, with red in the low byte
                // and alpha in the top byte.
                int c = abgr[y * SIZE + x];
                int a = c >>> 24;
                any |= a != 0; // a tile with no coverage at all is not written
                row[x] = over(c & 0xFF, c >> 8 & 0xFF, c >> 16 & 0xFF, a);
            }
            image.setRGB(0, y, SIZE, 1, row, 0, SIZE);
        }
        return any ? image : null;
    }

    /** The colour ({@code r}, {@code g}, {@code b}) laid over {@link #BACKGROUND} at coverage {@code a}. */
    private static int over(int r, int g, int b, int a) {
        int br = 0x15;
        int bg = 0x17;
        int bb = 0x1C;
        // The three channel constants must stay equal to BACKGROUND's bytes, 0x15, 0x17 and 0x1C.
        // At a = 0 the result is the background and at a = 255 the colour itself. Division
        // truncates toward zero, so every channel stays within 0..255; for example r = 0 at a =
        // 128 gives 21 + (-2688 / 255) = 21 - 10 = 11.
        return (br + ((r - br) * a / 255)) << 16 | (bg + ((g - bg) * a / 255)) << 8 | (bb + ((b - bb) * a / 255));
    }

    /**
     * Publishes the overview tile at {@code out} from whichever of {@code children}, its
     * {@code [TL, TR, BL, BR]} quadrants, exist; missing quadrants stay background. Each quadrant
     * is shrunk by averaging 2x2 blocks. When no child could be read, the tile is deleted.
     *
     * @return the file size in bytes, or 0 when the tile is absent
     */
    static long shrink(Path out, Path @Nullable [] children) throws IOException {
        BufferedImage image = null;
        int half = SIZE / 2;
        var row = new int[SIZE * 2];
        var shrunk = new int[half];
        for (int i = 0; i < 4; i++) {
            Path child = children[i];
            if (child == null || !Files.exists(child)) {
                continue; // stays background
            }
            BufferedImage read = ImageIO.read(child.toFile()); // JPEG, so always opaque
            if (read == null) {
                continue; // unreadable; leave the quadrant background
            }
            // The canvas is created only once a child has been read, so null afterwards means
            // nothing was read and the tile is deleted.
            if (image == null) {
                image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
                var fill = new int[SIZE];
                Arrays.fill(fill, BACKGROUND);
                for (int y = 0; y < SIZE; y++) {
                    image.setRGB(0, y, SIZE, 1, fill, 0, SIZE);
                }
            }
            // The low bit picks the column and the high bit the row, so i = 3 (BR) lands at (256,
            // 256).
            int ox = (i & 1) * half;
            int oy = (i >> 1) * half;
            for (int y = 0; y < half; y++) {
                // Each child must be at least SIZE pixels wide and tall. This fetches source rows
                // 2y and 2y + 1 into one buffer, the second starting at offset SIZE.
                read.getRGB(0, 2 * y, SIZE, 2, row, 0, SIZE);
                for (int x = 0; x < half; x++) {
                    int a = row[2 * x];
                    int b = row[2 * x + 1];
                    int c = row[SIZE + 2 * x];
                    int d = row[SIZE + 2 * x + 1];
                    // Adding 2 before the shift rounds the four-pixel mean to nearest, halves
                    // upward: 1 + 1 + 2 + 2 = 6 gives (6 + 2) >> 2 = 2.
                    int r = ((a >> 16 & 0xFF) + (b >> 16 & 0xFF) + (c >> 16 & 0xFF) + (d >> 16 & 0xFF) + 2) >> 2;
                    int g = ((a >> 8 & 0xFF) + (b >> 8 & 0xFF) + (c >> 8 & 0xFF) + (d >> 8 & 0xFF) + 2) >> 2;
                    int bl = ((a & 0xFF) + (b & 0xFF) + (c & 0xFF) + (d & 0xFF) + 2) >> 2;
                    shrunk[x] = r << 16 | g << 8 | bl;
                }
                image.setRGB(ox, oy + y, half, 1, shrunk, 0, half);
            }
        }
        return image == null ? delete(out) : writeJpeg(out, image);
    }

    /** @return always 0; an absent tile has no size */
    private static long delete(Path file) throws IOException {
        Files.deleteIfExists(file);
        return 0;
    }

    private static long writeJpeg(Path file, BufferedImage image) throws IOException {
        // The zoom directory may not exist yet.
        Files.createDirectories(file.getParent());
        // The .part file shares the target's directory, so the move stays on one file system and
        // ATOMIC_MOVE can apply.
        Path part = file.resolveSibling(file.getFileName() + ".part");
        try (OutputStream raw = Files.newOutputStream(part)) {
            encode(raw, image);
        }
        // The size is taken from the finished .part before it replaces the target.
        long size = Files.size(part);
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return size;
    }

    private static void encode(OutputStream raw, BufferedImage image) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("this Java has no JPEG writer");
        }
        ImageWriter writer = writers.next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(raw)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(QUALITY);
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
            // Edits to this tree reach the metadata only through the setFromTree call below.
            Node tree = metadata.getAsTree("javax_imageio_jpeg_image_1.0");
            NodeList components = ((Element) tree).getElementsByTagName("componentSpec");
            for (int i = 0; i < components.getLength(); i++) {
                Element component = (Element) components.item(i);
                component.setAttribute("HsamplingFactor", "1");
                component.setAttribute("VsamplingFactor", "1");
            }
            metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);
            // No stream metadata is passed; the sampling factors travel in the image metadata.
            writer.write(null, new IIOImage(image, null, metadata), param);
        } finally {
            writer.dispose();
        }
    }
}
