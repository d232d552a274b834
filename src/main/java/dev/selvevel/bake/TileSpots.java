package dev.selvevel.bake;

import dev.selvevel.Projection;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * What every point of a tile stands on: one int per column and row, holding
 * the block found there, open air, or no answer.
 */
public final class TileSpots {
    /** Columns across u; a point's index is row * COLUMNS + column. */
    public static final int COLUMNS = 128;

    /** Rows across v, four to a block. */
    public static final int ROWS = 512;

    /** No answer for this point. */
    public static final int UNKNOWN = 0;

    /** Open air all the way down. */
    public static final int NOTHING = 1 << 24;

    /*
     * Tag of a found block: how far its z lies back from the ray's in bits
     * 16-23, its y as a short in bits 0-15.
     */
    private static final int SPOT = 1 << 25;

    /** A point the mesh never answered; {@link #fromMesh} gives it the saved value. */
    static final int MISSING = 3 << 24;

    /** Columns a patch covers. */
    public static final int PATCH_COLUMNS = 8;

    private TileSpots() {}

    /**
     * Picks the spots of a full image, or of its patches only; points without
     * an answer keep {@code saved}'s value. Null where nothing is known.
     */
    public static int @Nullable [] pick(TileImage image, ChunkSource source,
            BlockLooks looks, boolean fogOfWar, int @Nullable [] saved) {
        // Neither a full image nor any patches: nothing to pick.
        if (!image.isFull() && image.patches().isEmpty()) return null;
        TileKey key = image.key();
        MapPick pick = new MapPick(source, looks, key, fogOfWar).passWhereSaved(saved);
        int[] spots = new int[COLUMNS * ROWS];
        boolean known = false;
        if (image.isFull()) {
            known = pick(key, pick, spots, saved, 0, 0, COLUMNS, ROWS);
        } else {
            for (TileImage.Patch patch : image.patches()) {
                // A patch is 8 columns by 32 rows, which is eight blocks of v.
                known |= pick(key, pick, spots, saved, patchColumn(patch), patch.blockY() * 32, PATCH_COLUMNS, 32);
            }
        }
        return known ? spots : null;
    }

    /**
     * Finishes spots read from a mesh: {@value #MISSING} points take
     * {@code saved}'s value. Null where nothing is known.
     */
    public static int @Nullable [] fromMesh(int[] spots, int @Nullable [] saved) {
        boolean known = false;
        for (int i = 0; i < spots.length; i++) {
            if (spots[i] == MISSING) spots[i] = saved == null ? UNKNOWN : saved[i];
            known |= spots[i] != UNKNOWN;
        }
        return known ? spots : null;
    }

    /** Picks a block of columns and rows; returns whether any point is known. */
    private static boolean pick(TileKey key, MapPick pick, int[] spots, int @Nullable [] saved,
            int column0, int row0, int columns, int rows) {
        boolean known = false;
        for (int row = row0; row < row0 + rows; row++) {
            double v = v(key, row);
            for (int column = column0; column < column0 + columns; column++) {
                int i = row * COLUMNS + column;
                // The pick gives 0 for a block found, 1 for open air, and anything else for no
                // answer, which keeps the saved value.
                spots[i] = switch (pick.pick(key.minU() + column + 0.5, v)) {
                    // encode gives 0 (UNKNOWN) for a block whose y or depth does not fit.
                    case 0 -> encode(pick.y, pick.z, v);
                    case 1 -> NOTHING;
                    default -> saved == null ? UNKNOWN : saved[i];
                };
                known |= spots[i] != UNKNOWN;
            }
        }
        return known;
    }

    /** The first column a patch covers; its rows start at {@code blockY * 32}. */
    public static int patchColumn(TileImage.Patch patch) {
        return patch.blockX() * PATCH_COLUMNS;
    }

    /** The block standing at u/v: null where nothing was found. */
    public static @Nullable BlockPos spot(TileKey key, int @Nullable [] spots, double u, double v) {
        if (spots == null) return null;
        int i = index(key, u, v);
        int value = spots[i];
        // The tag sits in the top byte: 0 unknown, 1 nothing, 2 a block, 3 missing.
        if ((value & (0xFF << 24)) != SPOT) return null;
        int column = i % COLUMNS;
        int row = i / COLUMNS;
        int y = (short) value;
        // Undoes encode: the ray's z at the row middle, less the stored distance back.
        int z = (int) Math.floor(Projection.zAt(v(key, row), y)) - (value >>> 16 & 0xFF);
        return new BlockPos((int) Math.floor(key.minU()) + column, y, z);
    }

    /** Whether the point at u/v has an answer. */
    public static boolean known(TileKey key, int @Nullable [] spots, double u, double v) {
        return spots != null && spots[index(key, u, v)] != UNKNOWN;
    }

    /** The z of the block found at a column and row, or {@link Integer#MIN_VALUE} where none was. */
    public static int z(TileKey key, int[] spots, int column, int row) {
        int value = spots[row * COLUMNS + column];
        if ((value & (0xFF << 24)) != SPOT) return Integer.MIN_VALUE;
        return (int) Math.floor(Projection.zAt(v(key, row), (short) value)) - (value >>> 16 & 0xFF);
    }

    private static int index(TileKey key, double u, double v) {
        // A u or v outside the tile is clamped to the nearest edge point.
        int column = (int) Math.max(0, Math.min(COLUMNS - 1, Math.floor(u - key.minU())));
        int row = (int) Math.max(0, Math.min(ROWS - 1, Math.floor((v - key.minV()) * 4)));
        return row * COLUMNS + column;
    }

    /** The v through the middle of a row. */
    private static double v(TileKey key, int row) {
        return v(key.minV(), row);
    }

    /** {@link #v}, from the tile's minimum v. */
    static double v(double minV, int row) {
        // Row 0 of a tile at v 0 sits at 0.125; each row is a quarter block.
        return minV + (row + 0.5) / 4;
    }

    /** The middle of the row that v falls in. */
    public static double rowMiddle(double v) {
        // Example: v 1.3 is in row 5, whose middle is 5.5 / 4 = 1.375.
        return (Math.floor(v * 4) + 0.5) / 4;
    }

    /** Whether the saved spot at column x, on the row through v, was a block below y. */
    private static boolean passedWhenSaved(TileKey key, int @Nullable [] spots, int x, int y, double v) {
        if (spots == null) return false;
        // Worked out in longs so that far-off x or v cannot overflow before the range check.
        long column = (long) x - (long) Math.floor(key.minU());
        long row = (long) Math.floor((v - key.minV()) * 4);
        if (column < 0 || column >= COLUMNS || row < 0 || row >= ROWS) return false;
        int value = spots[(int) row * COLUMNS + (int) column];
        return (value & (0xFF << 24)) == SPOT && y > (short) value;
    }

    /** Whether every row of this tile that the block at x, y, z spans had its saved spot below y. */
    public static boolean passedWhenSaved(TileKey key, int @Nullable [] spots, int x, int y, int z) {
        if (spots == null) return false;
        double sin = Projection.sin();
        double cos = Projection.cos();
        // The block covers v from z*sin - (y+1)*cos to (z+1)*sin - y*cos, clipped to the tile's
        // 128 blocks of v.
        double from = Math.max(key.minV(), z * sin - (y + 1) * cos);
        double until = Math.min(key.minV() + COLUMNS, (z + 1) * sin - y * cos);
        if (from >= until) return false;
        // Walk the rows over the block's v range; at least one row middle must fall inside it.
        double step = 0.25;
        boolean crossed = false;
        // Starts at the middle of the row holding from, and also visits the row that until falls
        // into.
        for (double v = rowMiddle(from); v - step / 2 < until; v += step) {
            if (!passedWhenSaved(key, spots, x, y, v)) return false;
            crossed |= v >= from && v < until;
        }
        return crossed;
    }

    /**
     * A found block's spot: how far its z lies back from the ray's, 0-255,
     * and its y as a short. 0 where either does not fit.
     */
    static int encode(int y, int z, double v) {
        // Example: a ray z of 40.7 and a block at z 37 give back 3. A y of -5 is stored as 0xFFFB
        // and read back as -5 through the short cast.
        int back = (int) Math.floor(Projection.zAt(v, y)) - z;
        if (back < 0 || back > 255 || y != (short) y) return 0;
        return SPOT | back << 16 | y & 0xFFFF;
    }
}
