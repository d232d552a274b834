package dev.selvevel.bake;

import dev.selvevel.MapStyle;
import dev.selvevel.Projection;

import org.jspecify.annotations.Nullable;

/**
 * Sun shadows cast by crafts. A silhouette records, in a plane perpendicular to the sun, how far
 * along the sun each ray travels before leaving the craft's last visible block; {@link #cast}
 * projects that silhouette onto the ground under the craft.
 */
public final class CraftShadow {
    /**
     * Texels per block along each silhouette plane axis, so one texel spans 0.125 blocks.
     */
    private static final int SILHOUETTE_TEXELS = 8;
    /** Texel density used when the silhouette would be too large at the normal density. */
    private static final int BIG_SILHOUETTE_TEXELS = 4;
    /**
     * Caps the height that widens the reach bounds, so a craft far above the ground does not
     * stretch them without limit.
     */
    private static final int MAX_REACH = 192;
    /**
     * In blocks; at the normal density this equals one silhouette texel (1 / 8).
     */
    private static final double STALE = 0.125;
    /**
     * With 2 per axis each ground pixel takes 4 samples.
     */
    private static final int SAMPLES = 2; // per axis
    public record Silhouette(double[] linear, double[] s, double[] e1, double[] e2,
                             double a0, double b0, int texels, int width, int height, float[] reach) {
        /** Sun reach at a silhouette plane point (NaN off the footprint). */
        float at(double a, double b) {
            // Floor rather than a cast, so points just below a0 or b0 land on index -1 and fall
            // off the footprint instead of folding onto texel 0.
            int i = (int) Math.floor((a - a0) * texels);
            int j = (int) Math.floor((b - b0) * texels);
            return i < 0 || j < 0 || i >= width || j >= height
                    ? Float.NaN : reach[j * width + i];
        }
    }

    public record Image(int edge, int width, int height, int pu0, int pv0, int @Nullable [][] mips,
                        double[] pose, @Nullable Silhouette silhouette, SurfaceArea ground, double pitchSin) {}

    private CraftShadow() {}

    public static double[] sun(MapStyle style) {
        double alt = Math.toRadians(style.sunElevation());
        // The horizontal pair has length about 1 (0.878² + 0.479² ≈ 1), so the vector is unit
        // length at every elevation.
        return new double[]{Math.cos(alt) * -0.878, Math.sin(alt), Math.cos(alt) * 0.479};
    }

    /** Horizontal bounds of the craft's box for a pose, widened by the shadow its top can throw
     * along the sun down to {@code groundY} (capped at {@link #MAX_REACH} blocks of height). */
    public static int[] reach(CraftBlocks blocks, double[] pose, int groundY, MapStyle style) {
        double[] box = blocks.box(pose);
        double alt = Math.toRadians(style.sunElevation());
        // Horizontal run of the shadow is height / tan(elevation); for example, 10 blocks of
        // height at 45° gives 10 blocks. Height is clamped to 0..MAX_REACH first.
        double maxReach = Math.min(MAX_REACH, Math.max(0, box[4] - groundY)) / Math.tan(alt);
        double wx = maxReach * 0.878, wz = -maxReach * 0.479;
        // The shadow runs opposite the sun's horizontal direction; the extra block on each side
        // covers rounding at the edges.
        return new int[]{
                (int) Math.floor(Math.min(box[0], box[0] + wx)) - 1,
                (int) Math.floor(Math.min(box[2], box[2] + wz)) - 1,
                (int) Math.ceil(Math.max(box[3], box[3] + wx)) + 1,
                (int) Math.ceil(Math.max(box[5], box[5] + wz)) + 1};
    }

    /**
     * Whether the craft's transform has moved any corner of its block box more than
     * {@link #STALE} blocks away from where it was when the silhouette was baked.
     */
    public static boolean stale(Silhouette silhouette, double[] linear, CraftBlocks blocks) {
        double[] l = silhouette.linear;
        // Corner 0 is the local origin, which every linear part maps to the origin, so it can
        // never move and is skipped.
        for (int c = 1; c < 8; c++) {
            double x = (c & 1) * blocks.sizeX, y = ((c >> 1) & 1) * blocks.sizeY, z = ((c >> 2) & 1) * blocks.sizeZ;
            // Only the linear parts are compared; translation is carried by the pose, not the
            // silhouette.
            double dx = (l[0] - linear[0]) * x + (l[3] - linear[3]) * y + (l[6] - linear[6]) * z;
            double dy = (l[1] - linear[1]) * x + (l[4] - linear[4]) * y + (l[7] - linear[7]) * z;
            double dz = (l[2] - linear[2]) * x + (l[5] - linear[5]) * y + (l[8] - linear[8]) * z;
            if (dx * dx + dy * dy + dz * dz > STALE * STALE) return true;
        }
        return false;
    }

    /** Bake the sun-reach silhouette; null when the transform can't be inverted or the footprint
     * is too big even at the reduced texel density. */
    public static @Nullable Silhouette silhouette(CraftBlocks blocks, double[] linear, BlockLooks looks, MapStyle style) {
        double[] inv = GridRay.invert(linear);
        if (inv == null) return null;
        double[] s = sun(style);
        // e1 is horizontal and perpendicular to the sun. e2 = e1 × s completes a basis of the
        // plane perpendicular to the sun.
        double[] e1 = normalize(new double[]{-s[2], 0, s[0]});
        double[] e2 = new double[]{e1[1] * s[2] - e1[2] * s[1], e1[2] * s[0] - e1[0] * s[2],
                e1[0] * s[1] - e1[1] * s[0]};
        double a0 = Double.MAX_VALUE, a1 = -Double.MAX_VALUE, b0 = Double.MAX_VALUE, b1 = -Double.MAX_VALUE;
        // Bounding rectangle, in plane coordinates, of the box's 8 corners after the craft's
        // linear transform.
        for (int c = 0; c < 8; c++) {
            double x = (c & 1) * blocks.sizeX, y = ((c >> 1) & 1) * blocks.sizeY, z = ((c >> 2) & 1) * blocks.sizeZ;
            double wx = linear[0] * x + linear[3] * y + linear[6] * z;
            double wy = linear[1] * x + linear[4] * y + linear[7] * z;
            double wz = linear[2] * x + linear[5] * y + linear[8] * z;
            double a = wx * e1[0] + wy * e1[1] + wz * e1[2];
            double b = wx * e2[0] + wy * e2[1] + wz * e2[2];
            a0 = Math.min(a0, a); a1 = Math.max(a1, a); b0 = Math.min(b0, b); b1 = Math.max(b1, b);
        }
        int texels = SILHOUETTE_TEXELS;
        // The +1 keeps at least one texel on a zero span. For example, a 10-block span at 8 texels
        // gives 81.
        int width = (int) Math.ceil((a1 - a0) * texels) + 1;
        int height = (int) Math.ceil((b1 - b0) * texels) + 1;
        // Cap of 2048 × 2048 texels; the product is taken as long so that huge spans cannot
        // overflow int.
        if ((long) width * height > 4_194_304L) {
            texels = BIG_SILHOUETTE_TEXELS;
            width = (int) Math.ceil((a1 - a0) * texels) + 1;
            height = (int) Math.ceil((b1 - b0) * texels) + 1;
            if ((long) width * height > 4_194_304L) return null;
        }

        float[] reach = new float[width * height];
        Walker walker = new Walker(blocks, looks, inv, s);
        for (int j = 0; j < height; j++) for (int i = 0; i < width; i++) {
            // Sample at texel centres.
            double a = a0 + (i + 0.5) / texels, b = b0 + (j + 0.5) / texels;
            reach[j * width + i] = walker.reach(a * e1[0] + b * e2[0], a * e1[1] + b * e2[1], a * e1[2] + b * e2[2]);
        }
        // The transform is copied so that stale() compares against the one this bake used.
        return new Silhouette(linear.clone(), s, e1, e2, a0, b0, texels, width, height, reach);
    }

    /** Cast a craft's silhouette onto the ground pixels inside the given area. Each sunlit ground
     * pixel takes a grid of samples and darkens by the share of them that lie behind the craft
     * along the sun. The image carries no mips when nothing is shaded or the area is too big. */
    public static Image cast(@Nullable Silhouette silhouette, double[] pose, int pu0, int pv0, int width, int height,
                             SurfaceArea ground) {
        int step = 32;
        // Larger side rounded up to a multiple of 32; for example, 70 × 40 pixels gives edge 96.
        int edge = (Math.max(width, height) + step - 1) / step * step;
        Image none = new Image(edge, width, height, pu0, pv0, null, pose.clone(), silhouette, ground, Projection.sin());
        // An edge above 2048 yields the image without mips, as does a missing silhouette.
        if (silhouette == null || edge > 2048) return none;
        double sin = Projection.sin(), cos = Projection.cos();
        final int ppu = 4;
        int[] pixels = new int[edge * edge];
        boolean any = false;
        double[] s = silhouette.s, e1 = silhouette.e1, e2 = silhouette.e2;
            for (int py = 0; py < height; py++) for (int px = 0; px < width; px++) {
                int pu = pu0 + px, pv = pv0 + py;
                float y = ground.y(pu, pv);
                // A NaN ground height counts as unlit, so it is never shaded.
                float sun = Float.isNaN(y) ? 0 : ground.sun(pu, pv);
                if (sun <= 0) continue; // no sun here to block
                int dark = 0;
                for (int sy = 0; sy < SAMPLES; sy++) for (int sx = 0; sx < SAMPLES; sx++) {
                    double u = (pu + (sx + 0.5) / SAMPLES) / ppu;
                    double v = (pv + (sy + 0.5) / SAMPLES) / ppu;
                    double rx = u - pose[0], ry = y - pose[1];
                    // Inverts the map projection v = z·sin − y·cos at ground height y, the same
                    // relation MapPick uses. 4 map pixels span one block.
                    double rz = (v + y * cos) / sin - pose[2];
                    // at() gives NaN off the footprint, and NaN compares false, so those samples
                    // stay lit.
                    float reach = silhouette.at(rx * e1[0] + ry * e1[1] + rz * e1[2], rx * e2[0] + ry * e2[1] + rz * e2[2]);
                    // The sample is dark when the craft's last block lies further along the sun
                    // than the sample, i.e. the craft stands between it and the sun. The 0.05
                    // margin keeps surfaces from shading themselves.
                    if (reach > rx * s[0] + ry * s[1] + rz * s[2] + 0.05) dark++;
                }
                if (dark == 0) continue;
                // With SAMPLES at 2 this is 255 times the dark share; for example, 3 dark samples
                // give 191.
                int coverage = Math.round(255f * dark / SAMPLES / 2);
                int shaded = ground.shaded(pu, pv);
                if (shaded != 0) // ground supplies its own shaded colour
                    pixels[py * edge + px] = (coverage << 24) | (shaded & 0xFFFFFF);
                else { // plain darkening, scaled by how much sun the ground had
                    // Alpha grows with the ground's sun; for example, sun 1 gives 1, and sun 0.5
                    // gives about 0.27, before the dark share is applied.
                    float alpha = (float) (1 - Math.pow(1 - sun, 1 / 2.2)) * dark / (SAMPLES * SAMPLES);
                    pixels[py * edge + px] = Math.round(alpha * 255) << 24;
                }
                any = true;
            }
        // Mips are built only when at least one pixel was written.
        return any ? new Image(edge, width, height, pu0, pv0, Mipmaps.build(pixels, edge),
                none.pose(), silhouette, ground, none.pitchSin()) : none;
    }

    private static double[] normalize(double[] v) {
        double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new double[]{v[0] / length, v[1] / length, v[2] / length};
    }

    /** Walks sun rays through the craft's block grid and reports the distance at which a ray
     * leaves the last visible block it crosses. */
    private static final class Walker {
        private final CraftBlocks blocks;
        private final BlockLooks looks;
        private final double[] inv;
        private final double rx, ry, rz;
        /**
         * One GridRay is reused, so a Walker must not be used by two threads at once.
         */
        private final GridRay ray; // reused for every ray

        Walker(CraftBlocks blocks, BlockLooks looks, double[] inv, double[] s) {
            this.blocks = blocks; this.looks = looks; this.inv = inv;
            // sun direction in the craft's local space
            rx = inv[0] * s[0] + inv[1] * s[1] + inv[2] * s[2];
            ry = inv[3] * s[0] + inv[4] * s[1] + inv[5] * s[2];
            rz = inv[6] * s[0] + inv[7] * s[1] + inv[8] * s[2];
            this.ray = new GridRay(blocks);
        }

        float reach(double x, double y, double z) {
            double[] p = inv;
            GridRay ray = this.ray;
            // Starting from -MAX_VALUE walks the whole line through the box. Because the local
            // direction is inv·s, the ray parameter equals the world distance along the unit sun
            // vector from the plane point.
            if (!ray.start(p[0] * x + p[1] * y + p[2] * z,
                    p[3] * x + p[4] * y + p[5] * z, p[6] * x + p[7] * y + p[8] * z,
                    rx, ry, rz, -Double.MAX_VALUE)) return Float.NaN;

            CraftBlocks b = this.blocks;
            float reach = Float.NaN;
            do {
                int id = b.look(looks, CraftBlocks.index(b.sizeX, b.sizeZ, ray.cell[0], ray.cell[1], ray.cell[2]));
                // The walk runs in increasing distance, so the last visible cell with a non-empty
                // span wins; that is the furthest exit along the sun.
                if (id != 0 && id < looks.kind.length && looks.kind[id] != 0 && ray.enter < ray.exit()) reach = (float) ray.exit();
            } while (ray.next());
            return reach;
        }
    }
}
