package dev.selvevel.web;

import dev.selvevel.bake.TileChunks;
import dev.selvevel.bake.TileKey;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.jspecify.annotations.Nullable;

/**
 * A web tile's chunk file: for 128 columns across 512 rows, the chunk each pixel's ground falls
 * in, as a byte relative to the row's base chunk around {@link #ZERO}, stored as a gray PNG.
 * Zero is {@link #NONE}: no ground, or a chunk too far from the base to fit.
 */
final class WebChunks {

    /**
     * Each byte covers four columns of a 512-wide ground row.
     */
    static final int COLUMNS = 128;
    static final int ROWS = 512;

    static final int NONE = 0;

    /**
     * The stored byte is the chunk offset plus 128, so offsets -127 to 127 map to 1 to 255 and 0
     * stays free for NONE.
     */
    private static final int ZERO = 128;

    private WebChunks() {
    }

    static Path file(Path dimension, int zoom, int u, int v) {
        return dimension.resolve(Integer.toString(zoom)).resolve(u + "_" + v + ".png");
    }

    /** A tile's chunk bytes, read off the middle of every four ground columns. */
    static byte[] fromGround(TileKey key, int[] ground) {
        byte[] out = new byte[COLUMNS * ROWS];
        int perColumn = 4;
        for (int py = 0; py < ROWS; py++) {
            int base = TileChunks.base(key, py);
            for (int column = 0; column < COLUMNS; column++) {
                // The third of each four columns. Integer.MIN_VALUE means no ground. floorDiv
                // gives the chunk for negative blocks too: -1 is chunk -1, -17 is chunk -2.
                int z = ground[py * 512 + column * perColumn + perColumn / 2];
                out[py * COLUMNS + column] = z == Integer.MIN_VALUE ? (byte) NONE : relative(Math.floorDiv(z, 16), base);
            }
        }
        return out;
    }

    private static byte relative(int chunkZ, int base) {
        int d = chunkZ - base;
        // a chunk too far off is marked as none rather than wrapping around
        return d >= -127 && d <= 127 ? (byte) (d + ZERO) : (byte) NONE;
    }

    /**
     * Shrinks four child tiles into their parent at the next zoom out. {@code children} is
     * indexed {@code dx + 2 * dy}; a missing child leaves its quarter as none. Each parent pixel
     * takes the child pixel at the odd row and column of its two by two block, rebased to the
     * parent's row.
     */
    static byte @Nullable [] shrink(TileKey key, byte @Nullable [][] children) {
        // Stays null when all four children are missing.
        byte[] out = null;
        for (int i = 0; i < 4; i++) {
            if (children[i] == null) continue;
            if (out == null) out = new byte[COLUMNS * ROWS];
            int dx = i & 1, dy = i >> 1;
            TileKey childKey = new TileKey(key.layer(), key.tileU() * 2 + dx, key.tileV() * 2 + dy, key.lod() - 1);
            for (int y = 0; y < ROWS / 2; y++) {
                int childRow = y * 2 + 1;
                int childBase = TileChunks.base(childKey, childRow);
                int row = dy * ROWS / 2 + y;
                int base = TileChunks.base(key, row);
                for (int x = 0; x < COLUMNS / 2; x++) {
                    // & 0xff because Java bytes are signed: a stored 200 reads as -56.
                    int value = children[i][childRow * COLUMNS + x * 2 + 1] & 0xff;
                    // The value is decoded against the child row's base and encoded again against
                    // the parent row's, and it becomes NONE if that falls out of range.
                    out[row * COLUMNS + dx * COLUMNS / 2 + x] = value == NONE ? (byte) NONE
                            : relative(childBase + value - ZERO, base);
                }
            }
        }
        return out;
    }

    /** Writes the file, which deletes instead when every byte in it is none. */
    static void write(Path file, byte[] values) throws IOException {
        boolean any = false;
        for (byte value : values) {
            if (value != NONE) { any = true; break; }
        }
        // An absent file reads back as null, so an all-NONE tile needs no file.
        if (!any) {
            Files.deleteIfExists(file);
            return;
        }
        BufferedImage image = new BufferedImage(COLUMNS, ROWS, BufferedImage.TYPE_BYTE_GRAY);
        // A TYPE_BYTE_GRAY raster holds one byte per pixel, row by row, so the values copy
        // straight in.
        System.arraycopy(values, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, values.length);
        Files.createDirectories(file.getParent());
        Path part = file.resolveSibling(file.getFileName() + ".part");
        try {
            try (OutputStream out = Files.newOutputStream(part)) {
                if (!ImageIO.write(image, "png", out)) throw new IOException("this Java has no PNG writer");
            }
            // written beside the file first, so a reader never sees half of it
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            try {
                Files.deleteIfExists(part);
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    /** The tile's bytes, or none when it was not written or isn't a chunk tile. */
    static byte @Nullable [] read(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        BufferedImage image = ImageIO.read(file.toFile());
        // Anything but a 128 by 512 gray image is treated as no tile.
        if (image == null || image.getWidth() != COLUMNS || image.getHeight() != ROWS || image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            return null;
        }
        // A copy, so the result doesn't share the image's buffer.
        return ((DataBufferByte) image.getRaster().getDataBuffer()).getData().clone();
    }
}
