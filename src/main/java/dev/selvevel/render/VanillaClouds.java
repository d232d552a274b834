package dev.selvevel.render;

import com.mojang.blaze3d.platform.NativeImage;

import dev.selvevel.Selvevel;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/** Minecraft's own clouds, read from its cloud texture. */
public final class VanillaClouds {
    public static final double CELL = 12.8;
    /**
     * Layer bits that code ORs into its result, so a value of 7 means deck, middle and top all
     * cover the cell.
     */
    public static final int DECK = 1;
    public static final int MIDDLE = 2;
    public static final int TOP = 4;
    /**
     * Side of the square cloud texture in texels; level L works on a window of REPEAT >> L, so
     * level 4 uses 16 by 16.
     */
    private static final int REPEAT = 256;
    public static final double RAMP = 112;
    /**
     * Deepest ranking level; size steps past it reuse level 4 with reoriented tiles.
     */
    private static final int LARGEST = 4;
    /**
     * Texel offsets where the middle and top layers read their windows; texel wraps them back into
     * the texture.
     */
    private static final int MIDDLE_U = 37, MIDDLE_V = 151;
    private static final int TOP_U = 97, TOP_V = 41;

    /**
     * Null until prepare first runs and again after reload.
     */
    private static volatile @Nullable Pattern current;
    private static long version;
    /**
     * Neighbourhood radius for level-0 scoring; it must stay 3 to match the 7 by 7 NEAR_WEIGHTS
     * table and its index arithmetic.
     */
    private static final int NEAR_REACH = 3;

    public static final class Pattern {
        private final boolean[] texture;
        private float[][] middle;
        private float[][] top;

        private Pattern(boolean[] texture) {
            this.texture = texture;
        }

        /**
         * Builds every level's rankings once, each coarser level from the one before; middle is
         * assigned last because it is the guard checked on entry.
         */
        private synchronized void orders() {
            if (middle != null) return;
            float[][] middle = new float[LARGEST + 1][];
            float[][] top = new float[LARGEST + 1][];
            for (int level = 0; level <= LARGEST; level++) {
                middle[level] = order(texture, level, level == 0 ? null : middle[level - 1], MIDDLE_U, MIDDLE_V);
                top[level] = order(texture, level, level == 0 ? null : top[level - 1], TOP_U, TOP_V);
            }
            this.top = top;
            this.middle = middle;
        }
    }

    private VanillaClouds() {
    }

    /**
     * Which of the cloud's layers (any mix of {@link #DECK}, {@link #MIDDLE}, {@link #TOP}) are
     * over cell ({@code u}, {@code v}) at size step {@code k}, for the coverage {@code s}.
     */
    public static int code(Pattern pattern, double s, long u, long v, int k) {
        // The rankings are built lazily, so they must exist before the lookups below.
        pattern.orders();
        // With k = 2, size is 51.2 and level 2 gives a period of 64; u = -1 wraps to i = 63.
        double size = CELL * (1 << k);
        int level = Math.min(k, LARGEST);
        int period = REPEAT >> level;
        int i = (int) Math.floorMod(u, (long) period);
        int j = (int) Math.floorMod(v, (long) period);
        // Beyond LARGEST each block of period cells gets three hashed bits that mirror i, mirror j
        // and swap them, picking one of eight orientations of the level-4 tile.
        if (k > LARGEST) {
            int way = (int) (hash(Math.floorDiv(u, period) * 12.9898 + Math.floorDiv(v, period)
                    * 78.233 + k * 37.719) * 8);
            if ((way & 1) != 0) i = period - 1 - i;
            if ((way & 2) != 0) j = period - 1 - j;
            if ((way & 4) != 0) { int swap = i; i = j; j = swap; }
        }
        // r is 2^k; for k = 3, size is 102.4, so far = s + 0.6 * 102.4 * 0.25 = s + 15.36, while k
        // = 0 adds 7.68.
        double r = size / CELL;
        double far = s + 0.6 * size * Math.min(1.0, 2.0 / r);
        // The fade width shrinks with the square root of r: k = 2 gives 56.
        double ramp = RAMP * Math.min(1.0, 1.0 / Math.sqrt(r));
        double big = bigNoise((double) i / period, (double) j / period);
        int code = 0;
        if (far > 2) code |= DECK;
        // Runs from 0 at far = -ramp to 1 at far = 0.
        double toward = Math.max(0.0, Math.min(1.0, (far + ramp) / ramp));
        // Ranks are fractions in (0, 1), so a threshold t lights roughly the cloudiest fraction t
        // of texels: 0.2 to 0.8 with the deck, else 0.15 rising to 0.7.
        double middle = far > 2 ? 0.5 * (0.4 + 1.2 * big) : 0.15 + 0.55 * Math.pow(toward, 1.5);
        if (far > -ramp && pattern.middle[level][j * period + i] <= middle) code |= MIDDLE;
        // For k = 0 the top layer's reach saturates once far reaches 48.
        double inner = Math.max(0.0, Math.min(1.0, far / (48 * Math.sqrt(r))));
        if (far > 10 && pattern.top[level][j * period + i] <= 0.4 * inner * (0.25 + 1.5 * big)) code |= TOP;
        return code;
    }

    /** Forgets the pattern and moves the version on. */
    public static synchronized void reload() {
        current = null;
        version++;
    }

    /** The pattern to draw with, built on first use from Minecraft's own texture. */
    public static synchronized Pattern prepare() {
        Pattern pattern = current;
        if (pattern == null) current = pattern = new Pattern(texture());
        return pattern;
    }

    public static synchronized long version() {
        return version;
    }

    /**
     * Every texel of a layer at this level ranked from most to least cloudy, as a fraction of
     * the texel count; coarser levels rank by the sum of the four finer ranks beneath.
     */
    private static float[] order(boolean[] tex, int level, float @Nullable [] finer, int ou, int ov) {
        // Scores sort ascending, so the lowest score gets the smallest rank and turns on first.
        int period = REPEAT >> level;
        double[] score = new double[period * period];
        if (finer == null) {
            for (int j = 0; j < period; j++) {
                for (int i = 0; i < period; i++) {
                    double near = 0;
                    for (int dj = -NEAR_REACH; dj <= NEAR_REACH; dj++) {
                        for (int di = -NEAR_REACH; di <= NEAR_REACH; di++) {
                            // Neighbours wrap within the level's window before the layer offset is
                            // added.
                            if (tex[texel(Math.floorMod(i + di, period) + ou, Math.floorMod(j + dj, period) + ov)]) {
                                near += NEAR_WEIGHTS[(dj + 3) * 7 + di + 3];
                            }
                        }
                    }
                    // NEAR_WEIGHTS already sums to one, so near is the weighted share of cloud
                    // around the texel.
                    double total = 1.0;
                    double h = hash(i * 127.1 + j * 311.7 + ou * 74.7);
                    // Cloud texels score about -1 with slight jitter and sort near the front;
                    // clear texels rank by how much cloud surrounds them, with jitter of up to
                    // 0.125 either way.
                    score[j * period + i] = tex[texel(i + ou, j + ov)]
                            ? -1.0 + 0.01 * h : -near / total + 0.25 * (h - 0.5);
                }
            }
        } else {
            // Each coarse texel sums the 2 by 2 block beneath it in the finer grid, whose width is
            // fp.
            int fp = period * 2;
            for (int j = 0; j < period; j++) {
                for (int i = 0; i < period; i++) {
                    score[j * period + i] = finer[2 * j * fp + 2 * i] + finer[2 * j * fp + 2 * i + 1]
                            + finer[(2 * j + 1) * fp + 2 * i] + finer[(2 * j + 1) * fp + 2 * i + 1];
                }
            }
        }
        Integer[] index = new Integer[score.length];
        for (int n = 0; n < index.length; n++) index[n] = n;
        // Sorting boxed indices by score keeps equal scores in index order, since object sorts are
        // stable.
        Arrays.sort(index, (a, b) -> Double.compare(score[a], score[b]));
        float[] ranked = new float[score.length];
        // With 256 texels the first ranks 0.5 / 256 and the last 255.5 / 256.
        for (int n = 0; n < index.length; n++) ranked[index[n]] = (n + 0.5f) / index.length;
        return ranked;
    }

    /** Gaussian weights for the texels within three of a cell, summing to one. */
    private static final double[] NEAR_WEIGHTS = nearWeights();

    private static double[] nearWeights() {
        int side = 3 * 2 + 1;
        double[] weights = new double[side * side];
        double total = 0;
        for (int dj = -3; dj <= 3; dj++)
            for (int di = -3; di <= 3; di++) {
                // Dividing by 2.88 gives a Gaussian with a standard deviation of 1.2 texels.
                double w = Math.exp(-(di * di + dj * dj) / 2.88);
                weights[(dj + 3) * side + di + 3] = w;
                total += w;
            }
        for (int k = 0; k < weights.length; k++) weights[k] /= total;
        return weights;
    }

    private static int texel(int u, int v) {
        // Both coordinates wrap into the texture, stored row by row.
        return Math.floorMod(v, REPEAT) * REPEAT + Math.floorMod(u, REPEAT);
    }

    /** Which texels of Minecraft's cloud texture hold cloud, or a hashed stand-in when it can't be read. */
    private static boolean[] texture() {
        boolean[] cells = new boolean[REPEAT * REPEAT];
        boolean read = false;
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
                    .getResource(Identifier.withDefaultNamespace(
                            "textures/environment/clouds.png"));
            if (resource.isPresent()) {
                try (InputStream in = resource.get().open();
                     NativeImage image = NativeImage.read(in)) {
                    for (int y = 0; y < REPEAT; y++)
                        for (int x = 0; x < REPEAT; x++)
                            cells[y * REPEAT + x] = WaypointIcons.argb(image,
                                    sample(x, image.getWidth()), sample(y, image.getHeight())) >>> 24 > 0;
                    // Only set after every texel is read, so a failure partway leaves read false
                    // and the loop below overwrites every cell.
                    read = true;
                }
            }
        } catch (Exception e) {
            Selvevel.LOGGER.warn("Can't read Minecraft's clouds.png for the map's clouds", e);
        }
        if (!read) for (int k = 0; k < cells.length; k++) cells[k] = hash(k * 0.731) < 0.27;
        return cells;
    }

    /** The texture's texel feeding this cloud texel, taken from the middle of its span. */
    private static int sample(int k, int size) {
        // A 512-wide image maps k to 2k + 1; a 128-wide one repeats, so k = 200 reads 72.
        return size >= REPEAT ? k * size / REPEAT + size / REPEAT / 2 : k % size;
    }

    /** Smooth value noise over a 10 by 10 lattice that wraps. */
    private static double bigNoise(double u, double v) {
        // Inputs in [0, 1) cover ten lattice cells, and smoothstep weights blend the four corners
        // bilinearly.
        double gu = u * 10, gv = v * 10;
        int i = (int) Math.floor(gu), j = (int) Math.floor(gv);
        double fu = gu - i, fv = gv - j;
        fu = fu * fu * (3 - 2 * fu);
        fv = fv * fv * (3 - 2 * fv);
        double a = lattice(i, j), b = lattice(i + 1, j), c = lattice(i, j + 1), d = lattice(i + 1, j + 1);
        return (a + (b - a) * fu) * (1 - fv) + (c + (d - c) * fu) * fv;
    }

    private static double lattice(int i, int j) {
        // Wrapping modulo 10 makes the noise tile once per period.
        return hash(Math.floorMod(i, 10) * 17.3 + Math.floorMod(j, 10) * 91.1);
    }

    private static double hash(double v) {
        // Keeps the fractional part of a scaled sine, giving a value in [0, 1).
        double s = Math.sin(v) * 43758.5453;
        return s - Math.floor(s);
    }
}
