package dev.selvevel.bake;

import dev.selvevel.MapStyle;
import dev.selvevel.Projection;

import org.jspecify.annotations.Nullable;

/**
 * Renders a craft's blocks as one orthographic, supersampled image: a {@link GridRay voxel} traversal
 * finds the hits, {@link Lighting} shades each of them, and translucent and cutout blocks let the ray
 * continue so that what lies behind them shows through. The result carries the mipmap chain, the depth
 * of every pixel and a second colour image without direct sunlight.
 */
public final class CraftBaker {
    /** The largest width or height, in pixels, that a bake will produce. */
    public static final int MAX_PIXELS = 2048;

    // Fixed tint colours for tinted blocks.
    private static final int GRASS = 0x91bd59;
    private static final int FOLIAGE = 0x77ab2f;
    private static final int DRY_FOLIAGE = 0xa5864d;
    private static final int WATER = 0x3f76e4;

    private final CraftBlocks blocks;
    private final BlockLooks looks;
    private final MapStyle style;
    private final double[] l; // the linear part of the pose this bake renders
    // The inverse of l, taking world positions and directions back into grid space.
    private final double[] inv;
    /** Sine and cosine of the projection's pitch. */
    private final double sin;
    private final double cos;
    private final Lighting lighting;
    // Scratch for Lighting's multi-output query, reused across every hit.
    private final float[] light = new float[4];
    private final double originY;

    // The contribution the current trace hands back.
    private float outR;
    private float outG;
    private float outB;
    private float outA;
    private float outDepth;

    // The albedo of the surface last shaded.
    private float albedoR;
    private float albedoG;
    private float albedoB;

    // Both walkers are allocated once and reused for every ray.
    private final GridRay ray;
    private final GridRay sunRay;
    private final double[] o = new double[3]; // the camera ray's origin and direction, kept while
    private final double[] r = new double[3]; // the walker's own state moves on
    private final float[] corners = new float[4]; // AO's bilinear corners for the face being shaded

    private float shadedR;

    private float shadedG;
    private float shadedB;

    private float sunlessR;

    private float sunlessG;
    private float sunlessB;

    private float outSunlessR;
    private float outSunlessG;
    private float outSunlessB;

    /** One baked image: its mipmaps, per-pixel depth, the pose it was rendered with and the sunless colours. */
    public record Image(
            int edge,
            int width,
            int height,
            double offsetU,
            double offsetV,
            int[][] mips,
            float[] depth,
            double[] linear,
            double pitchSin,
            int[] sunless) {
    }

    private CraftBaker(
            CraftBlocks blocks, double[] linear, double[] inv, double originY, BlockLooks looks, MapStyle style) {
        this.blocks = blocks;
        this.looks = looks;
        this.style = style;
        this.l = linear;
        this.inv = inv;
        this.ray = new GridRay(blocks);
        this.sunRay = new GridRay(blocks);
        this.sin = Projection.sin();
        this.cos = Projection.cos();
        this.lighting = new Lighting(style);
        this.originY = originY;
    }

    /**
     * Bakes {@code blocks} under {@code linear}, or {@code null} when the pose does not invert or the
     * image would be larger than {@link #MAX_PIXELS}. The pose is copied.
     */
    public static @Nullable Image bake(
            CraftBlocks blocks, double[] linear, double originY, BlockLooks looks, MapStyle style, boolean fast) {
        // A pose that does not invert makes the whole bake return null. The pose is cloned because
        // the returned Image keeps this array as its linear pose.
        double[] inv = GridRay.invert(linear);
        return inv == null
                ? null
                : new CraftBaker(blocks, linear.clone(), inv, originY, looks, style).image(fast);
    }

    /**
     * Fits a 2x2 linear map from the projection under {@code from} onto the projection under {@code to},
     * by least squares over the craft's eight corners, writes it into {@code out} and returns the largest
     * residual in projected units. When the fit is degenerate, {@code out} is the identity and the result
     * is {@link Double#MAX_VALUE}.
     */
    public static double warp(double[] from, double[] to, int sizeX, int sizeY, int sizeZ, double[] out) {
        double sin = Projection.sin();
        double cos = Projection.cos();
        // Solve for tu = a0*u + a1*v, tv = a2*u + a3*v minimizing squared error over the corners.
        double uu = 0, uv = 0, vv = 0, xu = 0, xv = 0, yu = 0, yv = 0;
        // Each corner's projections are kept for the residual pass after the fit.
        final double[][] corners = new double[8][4];
        for (int c = 0; c < 8; c++) {
            // Corners are centred on the craft's middle, so the fit needs no translation term and
            // agrees with Image offsets, which are measured from the middle.
            double x = ((c & 1) - 0.5) * sizeX;
            double y = (((c >> 1) & 1) - 0.5) * sizeY;
            double z = (((c >> 2) & 1) - 0.5) * sizeZ;
            double u = from[0] * x + from[3] * y + from[6] * z;
            // The same vertical projection that image() and trace() use: v = wz * sin - wy * cos.
            double v = (from[2] * x + from[5] * y + from[8] * z) * sin - (from[1] * x + from[4] * y + from[7] * z)
                    * cos;
            double tu = to[0] * x + to[3] * y + to[6] * z;
            double tv = (to[2] * x + to[5] * y + to[8] * z) * sin - (to[1] * x + to[4] * y + to[7] * z) * cos;
            corners[c] = new double[] { u, v, tu, tv };
            uu += u * u;
            uv += u * v;
            vv += v * v;
            xu += tu * u;
            xv += tu * v;
            yu += tv * u;
            yv += tv * v;
        }
        // This is the determinant of the 2x2 normal equations. It vanishes when every projected
        // corner lies on one line through the middle, for instance when a size is zero.
        double det = uu * vv - uv * uv;
        if (Math.abs(det) < 1e-6) {
            out[0] = 1;
            out[1] = 0;
            out[2] = 0;
            out[3] = 1;
            return Double.MAX_VALUE;
        }
        // Cramer's rule on the normal equations, once for tu and once for tv.
        out[0] = (xu * vv - xv * uv) / det;
        out[1] = (xv * uu - xu * uv) / det;
        out[2] = (yu * vv - yv * uv) / det;
        out[3] = (yv * uu - yu * uv) / det;
        double most = 0;
        for (double[] c : corners) {
            most = Math.max(
                    most,
                    Math.max(
                            Math.abs(out[0] * c[0] + out[1] * c[1] - c[2]),
                            Math.abs(out[2] * c[0] + out[3] * c[1] - c[3])));
        }
        return most;
    }

    /**
     * Renders the pose as one image: projected, supersampled, mipmapped, with each pixel's average depth
     * kept. Returns {@code null} when the image would exceed {@link #MAX_PIXELS} on either side.
     */
    private @Nullable Image image(boolean fast) {
        var b = this.blocks;
        double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
        for (int c = 0; c < 8; c++) {
            double x = (c & 1) * b.sizeX;
            double y = ((c >> 1) & 1) * b.sizeY;
            double z = ((c >> 2) & 1) * b.sizeZ;
            double wx = l[0] * x + l[3] * y + l[6] * z;
            double wy = l[1] * x + l[4] * y + l[7] * z;
            double wz = l[2] * x + l[5] * y + l[8] * z;
            double v = wz * sin - wy * cos;
            minU = Math.min(minU, wx);
            maxU = Math.max(maxU, wx);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }
        // Offsets and depth are measured from the craft's middle.
        double hx = b.sizeX / 2.0, hy = b.sizeY / 2.0, hz = b.sizeZ / 2.0;
        double middleU = l[0] * hx + l[3] * hy + l[6] * hz;
        double middleY = l[1] * hx + l[4] * hy + l[7] * hz;
        double middleZ = l[2] * hx + l[5] * hy + l[8] * hz;
        double middleV = middleZ * sin - middleY * cos;
        // The pixel grid is aligned relative to the middle, with a one-pixel pad.
        int ppu = 4;
        // The offset snaps to a quarter-unit step measured from the middle, then steps out one
        // more pixel. For example, minU - middleU = -3.1 gives floor(-12.4) - 1 = -14, so offsetU
        // = middleU - 3.5.
        double offsetU = middleU + (Math.floor((minU - middleU) * ppu) - 1) / ppu;
        double offsetV = middleV + (Math.floor((minV - middleV) * ppu) - 1) / ppu;
        // For example, maxU - offsetU = 6.6 gives ceil(26.4) + 1 = 27 + 1 = 28 pixels.
        int width = (int) Math.ceil((maxU - offsetU) * ppu) + 1;
        int height = (int) Math.ceil((maxV - offsetV) * ppu) + 1;
        if (width > MAX_PIXELS || height > MAX_PIXELS) {
            return null;
        }
        // The square edge is the larger dimension rounded up to a multiple of the step.
        int step = 32;
        // For example, width 70 and height 40 give (70 + 31) / 32 * 32 = 96.
        int edge = ((Math.max(width, height) + step - 1) / step) * step;

        // The colour image is edge by edge, with row stride edge. Depth and sunless are width by
        // height, with row stride width. Pixels past width or height stay 0.
        int[] pixels = new int[edge * edge];
        float[] depth = new float[width * height];
        int[] sunless = new int[width * height];

        double[][] samples = fast ? TileBaker.FAST_SAMPLES : TileBaker.SAMPLES;
        double unitsPerPixel = 1.0 / ppu;
        for (int py = 0; py < height; py++) {
            for (int px = 0; px < width; px++) {
                float r = 0;
                float g = 0;
                float bl = 0;
                float a = 0;
                float d = 0;
                float nr = 0;
                float ng = 0;
                float nb = 0;
                int opaque = 0;
                for (int s = 0; s < samples.length; s++) {
                    double u = offsetU + (px + samples[s][0]) * unitsPerPixel;
                    double v = offsetV + (py + samples[s][1]) * unitsPerPixel;
                    trace(u, v, s);
                    // The color is already weighted by the opacity it accumulated, which is exactly a
                    // premultiplied pixel.
                    r += outR;
                    g += outG;
                    bl += outB;
                    a += outA;
                    nr += outSunlessR;
                    ng += outSunlessG;
                    nb += outSunlessB;
                    if (!Float.isNaN(outDepth)) {
                        d += outDepth;
                        opaque++;
                    }
                }
                // A pixel where no sample hit anything records no depth.
                depth[py * width + px] = opaque > 0 ? d / opaque : Float.NaN;
                if (a > 0) {
                    // Alpha is the mean coverage. If the samples' weights sum to half their count,
                    // the result is round(127.5) = 128.
                    int alpha = Math.min(255, Math.round(a / samples.length * 255));
                    // Dividing by a undoes the premultiplication. The sunless sums share the same
                    // a because they were weighted the same way.
                    pixels[py * edge + px] = TileBaker.abgr(style, r / a, g / a, bl / a, alpha);
                    sunless[py * width + px] = TileBaker.abgr(style, nr / a, ng / a, nb / a, alpha);
                }
            }
        }
        outline(pixels, sunless, depth, width, height, edge);

        // Depth is made relative to the craft's middle.
        float middleDepth = (float) -(sin * middleY + cos * middleZ);
        for (int i = 0; i < depth.length; i++) {
            depth[i] -= middleDepth;
        }
        return new Image(
                edge, width, height, offsetU - middleU, offsetV - middleV,
                Mipmaps.build(pixels, edge), depth, l, sin, sunless);
    }

    /**
     * Darkens every pixel that has a nearer neighbor, in both the colour and the sunless image, by the
     * style's outline strength.
     */
    private void outline(int[] pixels, int[] sunless, float[] depth, int width, int height, int edge) {
        float outline = style.outline();
        if (outline <= 0f) {
            return;
        }
        float keep = 1f - outline;
        // Computed before anything darkens.
        boolean[] behind = new boolean[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float here = depth[i];
                behind[i] = !Float.isNaN(here) && (x > 0 && TileBaker.nearer(depth[i - 1], here)
                        || x + 1 < width && TileBaker.nearer(depth[i + 1], here)
                        || y > 0 && TileBaker.nearer(depth[i - width], here)
                        || y + 1 < height && TileBaker.nearer(depth[i + width], here));
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (behind[y * width + x]) {
                    // The colour image and the sunless image use different row strides here.
                    pixels[y * edge + x] = TileBaker.darken(pixels[y * edge + x], keep);
                    sunless[y * width + x] = TileBaker.darken(sunless[y * width + x], keep);
                }
            }
        }
    }

    /**
     * Casts one camera ray, front to back: translucent blocks tint what lies behind them, cutout blocks
     * take half of what is left, and the first other hit ends the ray. The result lands in {@code out*}.
     */
    private void trace(double u, double v, int sample) {
        outR = 0;
        outG = 0;
        outB = 0;
        outA = 0;
        outDepth = Float.NaN;
        outSunlessR = 0;
        outSunlessG = 0;
        outSunlessB = 0;
        // The ray's origin on the view plane and its direction, in world space.
        double px = u;
        double py = -v * cos;
        double pz = v * sin;
        double dx = 0.0;
        double dy = -sin;
        double dz = -cos;
        // Both origin and direction pass through the same linear inverse, so t along the
        // grid-space ray still measures world depth.
        var m = inv;
        double ox = m[0] * px + m[1] * py + m[2] * pz;
        double oy = m[3] * px + m[4] * py + m[5] * pz;
        double oz = m[6] * px + m[7] * py + m[8] * pz;
        double rx = m[0] * dx + m[1] * dy + m[2] * dz;
        double ry = m[3] * dx + m[4] * dy + m[5] * dz;
        double rz = m[6] * dx + m[7] * dy + m[8] * dz;

        var b = this.blocks;
        var ray = this.ray;
        // The view plane runs through the world origin, and the craft can lie on both sides of it.
        // For that reason the start bound is -Double.MAX_VALUE rather than the 0.0 the sun ray
        // uses.
        if (!ray.start(ox, oy, oz, rx, ry, rz, -Double.MAX_VALUE)) {
            return;
        }
        var o = this.o;
        var r = this.r;
        o[0] = ox;
        o[1] = oy;
        o[2] = oz;
        r[0] = rx;
        r[1] = ry;
        r[2] = rz;
        var cell = ray.cell;
        // Light surviving the translucent blocks in front of the current hit.
        float transR = 1f;
        float transG = 1f;
        float transB = 1f;
        // The share of this ray not yet spent on cutout hits.
        float left = 1f;
        do {
            int id = b.look(looks, CraftBlocks.index(b.sizeX, b.sizeZ, cell[0], cell[1], cell[2]));
            double tEnter = ray.enter;
            double tExit = ray.exit();
            int enteredAxis = ray.axis;
            // Kind 0 and ids beyond the kind table are passed over as empty. Kind 4 tints, kind 5
            // is cutout, and any other kind ends the ray.
            if (id != 0 && id < looks.kind.length && looks.kind[id] != 0) {
                final byte kind = looks.kind[id];
                double tHit = tEnter;
                int hitAxis = enteredAxis;
                // A shaped solid block is a union of boxes; the nearest box entry inside the cell is the hit.
                int shape = kind == 1 ? looks.shape[id] : 0;
                boolean hit = true;
                // Slab test for each box, clipped to the span in which the ray is inside this
                // cell.
                if (shape != 0) {
                    hit = false;
                    final float[] boxes = looks.shapes[shape];
                    double best = Double.MAX_VALUE;
                    // Each box is six floats: min x, y, z, then max x, y, z, as offsets within the
                    // cell.
                    for (int i = 0; i < boxes.length; i += 6) {
                        double enter = tEnter;
                        double exit = tExit;
                        int enterAxis = enteredAxis;
                        for (int a = 0; a < 3 && enter < exit; a++) {
                            double lo = cell[a] + boxes[i + a];
                            double hi = cell[a] + boxes[i + 3 + a];
                            // If the ray runs parallel to this slab, it misses the box when the
                            // origin lies outside the slab.
                            if (Math.abs(r[a]) < 1e-12) {
                                if (o[a] < lo || o[a] > hi) {
                                    enter = exit;
                                }
                                continue;
                            }
                            double ta = (lo - o[a]) / r[a];
                            double tb = (hi - o[a]) / r[a];
                            double near = Math.min(ta, tb);
                            // The axis whose slab sets the latest entry is the face the ray
                            // enters, which supplies the normal.
                            if (near > enter) {
                                enter = near;
                                enterAxis = a;
                            }
                            exit = Math.min(exit, Math.max(ta, tb));
                        }
                        if (enter < exit && enter < best) {
                            best = enter;
                            hitAxis = enterAxis;
                        }
                    }
                    // If no box is met, hit stays false and the ray walks on to the next cell.
                    if (best != Double.MAX_VALUE) {
                        hit = true;
                        tHit = best;
                    }
                }
                if (hit) {
                    double hx = o[0] + r[0] * tHit;
                    double hy = o[1] + r[1] * tHit;
                    double hz = o[2] + r[2] * tHit;
                    int sign = r[hitAxis] > 0.0 ? -1 : 1; // the entered face
                    shade(id, cell, hitAxis, sign, hx, hy, hz, sample);
                    if (kind == 4) {
                        // A translucent block adds no colour, alpha or depth and only filters what
                        // lies behind it. For example, an albedo of 0.2 passes 0.6 of that
                        // channel.
                        transR *= 0.5f + 0.5f * albedoR;
                        transG *= 0.5f + 0.5f * albedoG;
                        transB *= 0.5f + 0.5f * albedoB;
                    } else if (kind == 5) {
                        // A cutout hit takes half of what is left and lets the ray go on.
                        float w = 0.5f * left;
                        // Cutout weights halve each time: 0.5, then 0.25. An opaque hit after two
                        // cutouts takes the remaining 0.25, so outA reaches 1.
                        outR += shadedR * transR * w;
                        outG += shadedG * transG * w;
                        outB += shadedB * transB * w;
                        outSunlessR += sunlessR * transR * w;
                        outSunlessG += sunlessG * transG * w;
                        outSunlessB += sunlessB * transB * w;
                        outA += w;
                        left -= w;
                        if (Float.isNaN(outDepth)) { // the nearest surface wins depth
                            outDepth = (float) tHit;
                        }
                    } else {
                        // An opaque hit takes everything still left, which closes outA at 1 when
                        // no cutout came before.
                        outR += shadedR * transR * left;
                        outG += shadedG * transG * left;
                        outB += shadedB * transB * left;
                        outSunlessR += sunlessR * transR * left;
                        outSunlessG += sunlessG * transG * left;
                        outSunlessB += sunlessB * transB * left;
                        outA += left;
                        if (Float.isNaN(outDepth)) { // the nearest surface wins depth
                            outDepth = (float) tHit;
                        }
                        return;
                    }
                }
            }
        } while (ray.next());
    }

    /** Whether {@code (x, y, z)} lies in the grid and holds a solid block, the test both AO and shadows use. */
    private boolean solid(int x, int y, int z) {
        var b = this.blocks;
        if (x < 0 || y < 0 || z < 0 || x >= b.sizeX || y >= b.sizeY || z >= b.sizeZ) {
            return false;
        }
        int id = b.look(looks, CraftBlocks.index(b.sizeX, b.sizeZ, x, y, z));
        return id != 0
                && id < looks.kind.length
                && looks.kind[id] == 1;
    }

    /**
     * Shades the hit into {@code shaded*} and, without the direct sun, into {@code sunless*}; the hit's
     * albedo lands in {@code albedo*}.
     */
    private void shade(int id, int[] cell, int axis, int sign, double hx, double hy, double hz, int sample) {
        // "Top" means the grid's own y face, whatever the pose.
        boolean top = axis == 1;
        albedo(id, top);
        float variation = style.blockVariation();
        if (variation > 0f) {
            float nudge = 1f + variation * TileBaker.blockNoise(cell[0], cell[1], cell[2]);
            albedoR *= nudge;
            albedoG *= nudge;
            albedoB *= nudge;
        }
        // Row axis of the inverse equals the inverse transpose applied to the grid axis. This
        // keeps normals perpendicular to faces even under sheared or scaled poses.
        double nx = inv[axis * 3] * sign;
        double ny = inv[axis * 3 + 1] * sign;
        double nz = inv[axis * 3 + 2] * sign;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= length;
        ny /= length;
        nz /= length;

        float ao = ambientOcclusion(cell, axis, sign, hx, hy, hz);
        // The sun direction is jittered per sample, which softens shadow edges across the supersamples.
        var j = TileBaker.SUN_JITTER[sample];
        double sx = lighting.sunX + j[0];
        double sy = lighting.sunY + j[1];
        double sz = lighting.sunZ + j[2];
        // Dividing by sy gives a face pointing straight up exactly 1 at any sun height. Faces
        // turned toward a low sun are capped at 1.5.
        double lambert = Math.min(1.5, Math.max(0.0, (nx * sx + ny * sy + nz * sz)) / sy);
        // Nudges the shadow ray's start out of the surface toward the entered face's side, along
        // the grid axis.
        double e = 0.0001 * sign;
        // The shadow walk runs only for faces the sun reaches.
        boolean shadowed = lambert > 0.0
                && inShadow(hx + (axis == 0 ? e : 0), hy + (axis == 1 ? e : 0), hz + (axis == 2 ? e : 0), sx, sy,
                        sz);
        // This maps ny to a sky factor: a face pointing down gets 0, a sideways face gets 0.5, and
        // a face pointing up gets 1.
        float sky = (float) Math.max(0.0, Math.min(1.0, 0.5 + 0.5 * ny));
        // Sky light is scaled by how far the occlusion sits above 0.6.
        sky = sky * (ao - 0.6f) / 0.4f;
        // Sideways and downward faces get 0.82, rising to 1.0 for a face pointing straight up.
        float facing = (float) (0.82f + 0.18f * Math.max(0.0, ny));
        // The hit's world height. l carries no translation, so originY supplies it.
        double y = originY + l[1] * hx + l[4] * hy + l[7] * hz;
        // Emission is handed over as a fraction of 15.
        lighting.surface(lambert, shadowed, ao, sky, looks.emission[id] / 15f, facing, y, light);
        shadedR = albedoR * light[0];
        shadedG = albedoG * light[1];
        shadedB = albedoB * light[2];
        // The direct sun's share, in the sun tint's colour, is taken out for the sunless image, never
        // going below zero.
        var tint = style.sunTint();
        // For example, light[3] = 0.5, a lit luminance of 0.8 and a tint luminance of 1.0 give
        // direct = 0.4. That amount times the tint is removed from each channel.
        float direct = light[3] * Lighting.luminance(light[0], light[1], light[2])
                / Math.max(1e-6f, Lighting.luminance(tint[0], tint[1], tint[2]));
        sunlessR = albedoR * Math.max(0f, light[0] - direct * tint[0]);
        sunlessG = albedoG * Math.max(0f, light[1] - direct * tint[1]);
        sunlessB = albedoB * Math.max(0f, light[2] - direct * tint[2]);
    }

    /** Resolves the hit block's tinted albedo in linear light, as {@code albedo*}, from the captured look. */
    private void albedo(int id, boolean top) {
        var l = looks;
        int base = top ? l.top[id] : l.side[id];
        int tinted = top ? l.topTinted[id] : l.sideTinted[id];
        float w = top ? l.topTintWeight[id] : l.sideTintWeight[id];
        int tint;
        switch (l.tint[id]) {
            case 1 -> tint = GRASS;
            case 2 -> tint = FOLIAGE;
            case 3 -> tint = DRY_FOLIAGE;
            case 4 -> tint = WATER;
            // A negative constant tint means white.
            default -> tint = l.constantTint[id] < 0 ? 0xffffff : l.constantTint[id];
        }
        var lin = TileBaker.SRGB_TO_LINEAR;
        // The untinted colour and the tinted one are blended by the tint weight.
        float bw = 1f - w;
        // For each channel, w = 0 gives the base colour and w = 1 gives the tinted colour
        // multiplied by the tint, all after sRGB-to-linear lookup.
        albedoR = lin[(base >> 16) & 0xff] * bw + lin[(tinted >> 16) & 0xff] * lin[(tint >> 16) & 0xff] * w;
        albedoG = lin[(base >> 8) & 0xff] * bw + lin[(tinted >> 8) & 0xff] * lin[(tint >> 8) & 0xff] * w;
        albedoB = lin[base & 0xff] * bw + lin[tinted & 0xff] * lin[tint & 0xff] * w;
    }

    /**
     * Ambient occlusion for the point on the hit face: each of the face's four corners is darkened by its
     * two side neighbors and its diagonal neighbor in front of the face, and the result is interpolated
     * bilinearly at the hit point.
     */
    private float ambientOcclusion(int[] cell, int axis, int sign, double hx, double hy, double hz) {
        // The two axes that span the hit face.
        int a1 = (axis + 1) % 3, a2 = (axis + 2) % 3;
        double h1 = a1 == 0 ? hx : a1 == 1 ? hy : hz;
        double h2 = a2 == 0 ? hx : a2 == 1 ? hy : hz;
        // The hit's position across the face, clamped to the range 0 to 1 along each face axis.
        double f1 = Math.max(0.0, Math.min(1.0, h1 - cell[a1]));
        double f2 = Math.max(0.0, Math.min(1.0, h2 - cell[a2]));
        // The cell just in front of the face, where the neighbours are looked up.
        int fx = cell[0] + (axis == 0 ? sign : 0);
        int fy = cell[1] + (axis == 1 ? sign : 0);
        int fz = cell[2] + (axis == 2 ? sign : 0);
        var corners = this.corners;
        for (int c = 0; c < 4; c++) {
            // Bit 0 picks the side along a1 and bit 1 picks the side along a2. Corners 0 and 1
            // form the near edge and corners 2 and 3 the far edge in f2.
            int s1 = (c & 1) == 0 ? -1 : 1;
            int s2 = (c & 2) == 0 ? -1 : 1;
            int x1 = fx + (a1 == 0 ? s1 : 0), y1 = fy + (a1 == 1 ? s1 : 0), z1 = fz + (a1 == 2 ? s1 : 0);
            int x2 = fx + (a2 == 0 ? s2 : 0), y2 = fy + (a2 == 1 ? s2 : 0), z2 = fz + (a2 == 2 ? s2 : 0);
            // x1 + x2 - fx steps along both face axes at once, reaching the diagonal neighbour.
            corners[c] = TileBaker.corner(
                    solid(x1, y1, z1), solid(x2, y2, z2), solid(x1 + x2 - fx, y1 + y2 - fy, z1 + z2 - fz));
        }
        // Interpolate along f1 on both edges, then between them along f2.
        float near = (float) (corners[0] + (corners[1] - corners[0]) * f1);
        float far = (float) (corners[2] + (corners[3] - corners[2]) * f1);
        return (float) (near + (far - near) * f2);
    }

    /**
     * Whether a ray from {@code (x, y, z)} along {@code (rx, ry, rz)} meets one of the boxes of the block
     * in {@code cell}; an unshaped block always counts as met.
     */
    private boolean meetsShape(int[] cell, double x, double y, double z, double rx, double ry, double rz) {
        var b = this.blocks;
        int id = b.look(looks, CraftBlocks.index(b.sizeX, b.sizeZ, cell[0], cell[1], cell[2]));
        // The kind is not checked here. The only caller reaches this point after solid() has
        // confirmed kind 1.
        final int shape = looks.shape[id];
        if (shape == 0) {
            return true;
        }
        final float[] boxes = looks.shapes[shape];
        final double[] o = { x, y, z };
        final double[] r = { rx, ry, rz };
        for (int i = 0; i < boxes.length; i += 6) {
            // The span starts at the hit point and is not clipped to the cell, because the boxes
            // already lie inside it.
            double enter = 0.0;
            double exit = Double.MAX_VALUE;
            for (int a = 0; a < 3 && enter < exit; a++) {
                double lo = cell[a] + boxes[i + a];
                double hi = cell[a] + boxes[i + 3 + a];
                if (Math.abs(r[a]) < 1e-12) {
                    if (o[a] < lo || o[a] > hi) {
                        // Setting exit to 0 makes enter < exit false, since enter is never
                        // negative here.
                        exit = 0.0;
                    }
                    continue;
                }
                double ta = (lo - o[a]) / r[a];
                double tb = (hi - o[a]) / r[a];
                enter = Math.max(enter, Math.min(ta, tb));
                exit = Math.min(exit, Math.max(ta, tb));
            }
            if (enter < exit) {
                return true;
            }
        }
        return false;
    }

    /** The sun test alone: whether a solid cell is met along {@code (sx, sy, sz)} from the hit point. */
    private boolean inShadow(double x, double y, double z, double sx, double sy, double sz) {
        var m = inv;
        var ray = this.sunRay;
        // The sun direction is taken into grid space, just as the camera ray is.
        double rx = m[0] * sx + m[1] * sy + m[2] * sz;
        double ry = m[3] * sx + m[4] * sy + m[5] * sz;
        double rz = m[6] * sx + m[7] * sy + m[8] * sz;
        if (!ray.start(x, y, z, rx, ry, rz, 0.0)) {
            return false;
        }
        // Unlike trace's do-while, this loop calls next() before the first cell test.
        while (ray.next()) {
            // Only kind 1 casts shadows. Translucent and cutout blocks let the sun through.
            if (solid(ray.cell[0], ray.cell[1], ray.cell[2])
                    && meetsShape(ray.cell, x, y, z, rx, ry, rz)) {
                return true;
            }
        }
        return false;
    }
}
