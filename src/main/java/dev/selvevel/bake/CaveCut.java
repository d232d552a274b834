package dev.selvevel.bake;

/**
 * The height of the underground cut at every block column: the base level by default, raised
 * where the floor connected to the cut level climbs above it.
 *
 * <p>Connectivity spreads from the columns whose floor is at or below the cut level: a column
 * joins while its floor is at most one block above a reached neighbour's.
 *
 * <p>The map covers the footprint plus a margin of {@link #REACH} blocks on every side.
 */
public final class CaveCut {
    /// How far above and below the level under the clearance the floor is searched for.
    public static final int LIFT = 8;

    /// Margin around the footprint, and the number of spreading sweeps.
    private static final int REACH = 14;

    /// Head room kept between a reached floor and the cut.
    private static final int CLEARANCE = 4;

    /**
     * NONE marks a column with no floor in range. It never reaches a cut and never seeds.
     */
    private static final int NONE = Integer.MIN_VALUE;

    private final int base;
    private final int x0;
    private final int z0;
    private final int width;
    private final int depth;
    private final int[] cut;

    CaveCut(VoxelReader reader, int base, int x0, int z0, int x1, int z1) {
        this.base = base;
        this.x0 = x0 - REACH;
        this.z0 = z0 - REACH;
        // For example, a footprint with x0 = 0 and x1 = 15 gives width 16 + 28 = 44.
        this.width = (x1 - x0 + 1) + REACH * 2;
        this.depth = (z1 - z0 + 1) + REACH * 2;
        int n = width * depth;

        // The floor: the highest cell in range with solid under it and two air cells from it up;
        // NONE where there is none.
        int[] ground = new int[n];
        // For example, with base 64 the floor is searched from y = 68 down to 53. Lowest itself is
        // excluded, and columns with a floor at or below 60 seed.
        int lowest = base - CLEARANCE - LIFT;
        int highest = base - CLEARANCE + LIFT;
        for (int j = 0; j < depth; j++) {
            for (int i = 0; i < width; i++) {
                int x = this.x0 + i;
                int z = this.z0 + j;
                int g = NONE;
                for (int y = highest; y > lowest && g == NONE; y--) {
                    if (reader.solid(x, y - 1, z) > 0 && reader.solid(x, y, z) == 0 && reader.solid(x, y + 1, z) == 0) {
                        g = y;
                    }
                }
                ground[j * width + i] = g;
            }
        }

        // Seeded on the columns whose floor is at or below the cut level, spread one step per sweep.
        boolean[] reached = new boolean[n];
        for (int c = 0; c < n; c++) {
            // Only these seed columns start reached. All others must be reached by spreading.
            reached[c] = ground[c] != NONE && ground[c] <= base - CLEARANCE;
        }
        boolean[] next = new boolean[n];
        // 14 sweeps match the margin, so a seed at the outer edge can still spread as far as the
        // footprint.
        for (int step = 0; step < REACH; step++) {
            for (int j = 0; j < depth; j++) {
                for (int i = 0; i < width; i++) {
                    int c = j * width + i;
                    int g = ground[c];
                    // Reads only reached and writes next, so each sweep moves exactly one column.
                    // Writing in place would let a single sweep run across a whole row.
                    next[c] = reached[c]
                            || g != NONE && ((i > 0 && climbs(reached, ground, c - 1, g))
                            || (i < width - 1 && climbs(reached, ground, c + 1, g))
                            || (j > 0 && climbs(reached, ground, c - width, g))
                            || (j < depth - 1 && climbs(reached, ground, c + width, g)));
                }
            }
            boolean[] t = reached;
            reached = next;
            next = t;
        }

        // A reached column gets its floor plus the clearance, but never below base; everything
        // else stays at base.
        this.cut = new int[n];
        for (int c = 0; c < n; c++) {
            // For example, with base 64, a reached floor at 63 cuts at 67 and one at 58 stays at
            // 64.
            cut[c] = reached[c] ? Math.max(base, ground[c] + CLEARANCE) : base;
        }
    }

    /// Whether any column inside the footprint (the margin left out) is cut above base.
    boolean raises() {
        for (int j = REACH; j < depth - REACH; j++) {
            for (int i = REACH; i < width - REACH; i++) {
                if (cut[j * width + i] != base) return true;
            }
        }
        return false;
    }

    private static boolean climbs(boolean[] reached, int[] ground, int from, int g) {
        // The floor may climb at most one block toward the new column, but it may drop by any
        // amount. A neighbour at 60 lets floors up to 61 join.
        return reached[from] && ground[from] != NONE && ground[from] >= g - 1;
    }

    /// The cut height of a column, {@link #base} outside the map.
    int at(int x, int z) {
        int i = x - x0;
        int j = z - z0;
        // Columns outside the footprint and margin never raise the cut.
        if (i < 0 || j < 0 || i >= width || j >= depth) return base;
        return cut[j * width + i];
    }
}
