package dev.selvevel.bake;

import dev.selvevel.Projection;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * Per-pixel chunk coordinates of a pick tile: {@link #chunkX} per pixel column, and per pixel a z byte
 * relative to the row's {@link #base} ({@link #fromSpots}, or {@link #shrink} downscaled from four
 * children), z being {@code base + byte}. Bytes are {@code NONE} (-128) where the pixel has no pick.
 */
public final class TileChunks {
    /**
     * Reserved marker, so a real offset byte is only ever -127 to 127.
     */
    public static final byte NONE = (byte) -128;

    /** Height the row bases are projected at. */
    private static final int REFERENCE_Y = 64;

    /** Side of the per-pixel byte grid. */
    private static final int SIZE = 512;

    private TileChunks() {}

    public static int chunkX(TileKey key, int px) {
        // Pixel-center u. At lod 0 a tile spans 128 blocks over 512 pixels, so pixel 0 samples
        // minU + 0.125.
        double u = key.minU() + (px + 0.5) * key.units() / SIZE;
        // Floor before the cast and use floorDiv so negative u rounds down. For example, u = -0.5
        // floors to -1, giving chunk -1 rather than 0.
        return Math.floorDiv((int) Math.floor(u), 16);
    }

    public static int chunkZ(TileKey key, int py, byte value) {
        return base(key, py) + value;
    }

    /**
     * The chunk-row base for pick row {@code py}: the chunk of the row center's projected z at the
     * reference height. The row's bytes are relative to it.
     */
    public static int base(TileKey key, int py) {
        // TileSpots.ROWS equals SIZE, so a pick row and a pixel row are the same row.
        double noon = key.minV() + (py + 0.5) * key.units() / TileSpots.ROWS;
        return Math.floorDiv((int) Math.floor(Projection.zAt(noon, REFERENCE_Y)), 16);
    }

    /** The byte for chunk row {@code z} against {@code base}, {@link #NONE} if outside the byte's range. */
    private static byte relative(int z, int base) {
        int delta = z - base;
        // -128 is excluded so that no real offset can be read back as NONE.
        return delta <= Byte.MAX_VALUE && delta > Byte.MIN_VALUE ? (byte) delta : NONE;
    }

    /** The per-pixel byte array over the tile's pick grid, {@link #NONE} where there is no pick. */
    public static byte @Nullable [] fromSpots(TileKey key, int @Nullable [] spots) {
        if (spots == null) {
            return null;
        }
        // This is 128 × 512 × 4 = SIZE × SIZE. Each pick covers 4 pixels of its row.
        byte[] bytes = new byte[TileSpots.COLUMNS * TileSpots.ROWS * 4];
        // each pick column covers this many pixels of a row
        int perColumn = SIZE / TileSpots.COLUMNS;
        for (int py = 0; py < TileSpots.ROWS; py++) {
            int base = base(key, py);
            for (int column = 0; column < TileSpots.COLUMNS; column++) {
                int z = TileSpots.z(key, spots, column, py);
                // Integer.MIN_VALUE from TileSpots.z means no stored pick.
                byte value = z == Integer.MIN_VALUE ? NONE : relative(Math.floorDiv(z, 16), base);
                int at = py * SIZE + column * perColumn;
                Arrays.fill(bytes, at, at + perColumn, value);
            }
        }
        return bytes;
    }

    /**
     * Downscales four children (quadrant order, null where absent) to the parent's grid; null when
     * every child is absent.
     */
    public static byte @Nullable [] shrink(TileKey key, byte @Nullable [][] children) {
        int halfColumns = SIZE / 2;
        int halfRows = SIZE / 2;
        byte[] bytes = null;
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            // Quadrant 0 is low u and low v, 1 steps u, 2 steps v, and 3 steps both.
            int dx = quadrant % 2;
            int dy = quadrant / 2;
            byte[] child = children[quadrant];
            if (child == null) {
                continue;
            }
            // Allocated on the first present child, so all-absent children return null and absent
            // quadrants stay NONE.
            if (bytes == null) {
                bytes = new byte[SIZE * SIZE];
                Arrays.fill(bytes, NONE);
            }
            TileKey childKey = new TileKey(key.layer(), key.tileU() * 2 + dx, key.tileV() * 2 + dy, key.lod() - 1);
            for (int py = 0; py < halfRows; py++) {
                // One sample per 2×2 child block is taken, the odd row and column, with no
                // averaging.
                int childRow = 2 * py + 1;
                int childBase = base(childKey, childRow);
                int parentRow = dy * halfRows + py;
                int parentBase = base(key, parentRow);
                for (int px = 0; px < halfColumns; px++) {
                    byte value = child[childRow * SIZE + 2 * px + 1];
                    // Child and parent rows have different bases, so the offset is rebased. It
                    // becomes NONE if the new offset leaves -127 to 127.
                    bytes[parentRow * SIZE + dx * halfColumns + px] = value == NONE ? NONE
                            : relative(childBase + value, parentBase);
                }
            }
        }
        return bytes;
    }
}
