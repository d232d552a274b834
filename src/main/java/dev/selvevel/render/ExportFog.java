package dev.selvevel.render;

import dev.selvevel.MapStyle;
import dev.selvevel.data.ImageExport;
import dev.selvevel.data.TileStore;

/**
 * The fog over unexplored areas of an exported top-down image — layered heights, sun shadow casting and rolling
 * banks — computed on the CPU at the image's own resolution.
 */
public final class ExportFog implements ImageExport.Finish {

    // Tuning.
    private static final int NOISE = FogTextures.NOISE_SIZE;
    private static final float NOISE_PERIOD = 512f; // world units per noise repeat
    private static final float COS_PITCH = 0.643f;  // layered fog layers step up and back, down the iso view
    private static final int LAYERS = 8;
    private static final float NO_FOG_KNOWN = 0.95f; // known coverage above which there is no fog
    private static final float FOG_SHADOW = 0.7f;    // how fully an occluding bank shades its shadow patch
    private static final int MAX_MASK = 2048;        // longest known-map edge, in mask texels (bounds memory)

    /**
     * Filled once by loadNoise and shared by every instance; a non-null noiseR marks all three
     * planes as loaded.
     */
    private static float[] noiseR, noiseG, noiseB; // linear 0..1 planes of the shared noise tile

    public enum Look { FOG, SMOKE, CAVE }

    private final float fogHeight;
    private final float blurUnits;
    private final boolean cave;
    private final int lod;
    private final double unitsPerPixel;

    /** The known/unknown mask, at texel resolution (1.0 explored … 0.0 fully unexplored). */
    private final float[] known;
    /** Per texel: 1 everything in reach explored, 2 nothing in reach explored, 0 otherwise. */
    private final byte[] flags;
    private final int maskW;
    private final int maskH;
    private final double originU;
    private final double originV;
    private final float texel;

    private final float fogScale;
    private final int scaleSteps;
    private final float scaleFraction;
    private final float[] lit;
    private final float[] shade;
    /** The background under the fog. */
    private final int background;
    private final float[] moonlit;

    private ExportFog(int lod, float[] known, int maskW, int maskH, double originU, double originV,
            float texel, int steps, float fraction, Look look, float night) {
        boolean smoke = look == Look.SMOKE;
        this.cave = look == Look.CAVE;
        this.fogHeight = cave ? 4f : 10f; // shallow caverns, tall open sky
        this.blurUnits = cave ? 2.5f : 7f;
        this.lod = lod;
        // The reciprocal of build's local of the same name. At lod 3 an image pixel spans 8 / 4 =
        // 2 mask units, the space originU, originV and texel are in.
        this.unitsPerPixel = (1 << lod) / 4.0;
        this.known = known;
        this.flags = new byte[known.length];
        this.maskW = maskW;
        this.maskH = maskH;
        this.originU = originU;
        this.originV = originV;
        this.texel = texel;
        this.scaleSteps = steps;
        this.scaleFraction = fraction;
        // Example: steps 3 and fraction 0.5 give 2^3.5 ≈ 11.3, which scales the sun probe offset
        // in paint.
        this.fogScale = (float) Math.pow(2, steps + fraction);

        // Three looks: white cloud, smoke, and dark cave fog.
        this.lit = cave ? new float[] {0.24f, 0.26f, 0.33f}
                : smoke ? new float[] {0.26f, 0.22f, 0.21f} : new float[] {0.97f, 0.97f, 0.99f};
        this.shade = cave ? new float[] {0.035f, 0.04f, 0.055f}
                : smoke ? new float[] {0.07f, 0.055f, 0.055f} : new float[] {0.48f, 0.55f, 0.67f};
        // The background under the fog, in each look's own tint.
        this.background = NightLook.darken(cave ? -15987182 : smoke ? -14081761 : -7562837, night) & 0xFFFFFF;
        // The night grade applied to lit cloud.
        this.moonlit = NightLook.darken(new float[] {1f, 1f, 1f}, night);
    }

    /** Fog for an image area, reading the known map from {@code store}. */
    public static ExportFog build(TileStore store, ImageExport.Area area, boolean smoke, float night) {
        return build(ImageExport.Tiles.of(store), area, smoke ? Look.SMOKE : Look.FOG, night);
    }

    /** Fog for any render, reading the known map through {@code tiles}. */
    public static ExportFog build(ImageExport.Tiles tiles, ImageExport.Area area, Look look, float night) {
        loadNoise();

        int lod = area.lod();
        double unitsPerPixel = 4.0 / (1 << lod);
        double zoom = unitsPerPixel / 2;
        // 0.5 / zoom is 2^lod / 4, so scale is lod - 2 from lod 2 up and 0 below. The 7.99 cap
        // keeps steps at most 7. margin repeats this formula and must stay in step with it.
        double scale = Math.min(7.99, Math.log(Math.max(1, 0.5 / zoom)) / Math.log(2));
        int steps = (int) Math.floor(scale);
        // Rounded down to sixteenths: 0.99 becomes 15/16.
        float fraction = (float) Math.floor((scale - steps) * 16) / 16f;

        // The known map at image resolution could run to many megapixels over a large area, so the mask
        // texel grows until the mask fits within MAX_MASK texels.
        float texel = Math.max(2, 1 << lod);
        int tilePixels = 512;
        double overlap = margin(lod);
        double imageSize = Math.max(area.width(), area.height()) / unitsPerPixel;
        double reach = imageSize + 2 * overlap;
        // Example: a reach of 10,000 at texel 2 is 5000 texels, so texel goes to 4 (2500), then 8
        // (1250).
        while (reach / texel > MAX_MASK) {
            texel *= 2;
        }

        // The known map padded by a margin around the area, so the fog at the image's edges sees its surroundings.
        double minU = area.x() / unitsPerPixel - overlap;
        double minV = area.y() / unitsPerPixel - overlap;
        double maxU = (area.x() + area.width()) / unitsPerPixel + overlap;
        double maxV = (area.y() + area.height()) / unitsPerPixel + overlap;
        // The mask sits on a texel-aligned grid.
        double originU = Math.floor(minU / texel) * texel;
        double originV = Math.floor(minV / texel) * texel;
        // Ceil so the last texel still covers maxU.
        int maskW = (int) Math.ceil((maxU - originU) / texel);
        int maskH = (int) Math.ceil((maxV - originV) / texel);

        float[] counts = new float[maskW * maskH];
        // At least 4, because texel starts at no less than 2^lod. For example, lod 3 with texel 8
        // gives 8 * 4 / 8 = 4. The divisions below therefore never see zero.
        int perTexel = (int) Math.round(texel * unitsPerPixel); // known-map pixels along one texel edge
        long mapMinX = Math.round(originU * unitsPerPixel);
        long mapMinY = Math.round(originV * unitsPerPixel);
        long mapMaxX = mapMinX + (long) maskW * perTexel;
        long mapMaxY = mapMinY + (long) maskH * perTexel;
        // floorDiv rounds negative coordinates downwards, so tiles above or left of the origin are
        // found. The - 1 makes the last tile inclusive.
        for (long ty = Math.floorDiv(mapMinY, tilePixels); ty <= Math.floorDiv(mapMaxY - 1, tilePixels); ty++) {
            for (long tx = Math.floorDiv(mapMinX, tilePixels); tx <= Math.floorDiv(mapMaxX - 1, tilePixels); tx++) {
                TileStore.Saved tile = tiles.tile((int) tx, (int) ty, lod);
                // A missing tile leaves its texels at zero coverage, which reads as unexplored.
                if (tile == null) {
                    continue;
                }
                int[] pixels = tile.pixels();
                for (int y = 0; y < tilePixels; y++) {
                    long mapY = ty * tilePixels + y;
                    if (mapY < mapMinY || mapY >= mapMaxY) {
                        continue;
                    }
                    // mapY is at least mapMinY here, so the division never sees a negative value.
                    int texelRow = (int) ((mapY - mapMinY) / perTexel);
                    for (int x = 0; x < tilePixels; x++) {
                        long mapX = tx * tilePixels + x;
                        if (mapX < mapMinX || mapX >= mapMaxX) {
                            continue;
                        }
                        // The known texture's alpha is the coverage.
                        counts[texelRow * maskW + (int) ((mapX - mapMinX) / perTexel)]
                                += (pixels[y * tilePixels + x] >>> 24) / 255f;
                    }
                }
            }
        }
        // Example: perTexel 4 with 8 of 16 pixels fully opaque gives 0.5, stored as 128/255.
        for (int i = 0; i < counts.length; i++) {
            // Average coverage per texel, in whole 8-bit steps.
            counts[i] = Math.round(Math.min(1, counts[i] / (perTexel * perTexel)) * 255) / 255f;
        }

        ExportFog fog = new ExportFog(lod, counts, maskW, maskH, originU, originV, texel, steps, fraction, look, night);
        // Finely explored fields have square, blocky borders; a small rounding blur turns the known
        // mask into smooth shapes (skipped for coarse texels).
        if (look != Look.CAVE && MapStyle.get().roundedFog() && texel < 16) {
            // A radius of about 10 mask units, in texels: texel 2 gives 5, texel 8 gives 1.
            fog.roundOff(Math.max(1, Math.round(10f / texel)));
        }
        // Must come after roundOff, since the flags are taken from the final mask.
        fog.markReach();
        return fog;
    }

    /** The world-unit margin of known map read around an area at this level. */
    public static double margin(int lod) {
        double unitsPerPixel = 4.0 / (1 << lod);
        double zoom = unitsPerPixel / 2;
        int steps = (int) Math.floor(Math.min(7.99, Math.log(Math.max(1, 0.5 / zoom)) / Math.log(2)));
        // Uses the same steps as build. Steps 0 gives 64 + 24 * 2 = 112 units and steps 7 gives
        // 6208, growing with the sun probe's reach.
        return 64 + 24 * Math.pow(2, steps + 1);
    }

    private static synchronized void loadNoise() {
        // Checked under the lock, so the planes are built only once.
        if (noiseR != null) {
            return;
        }
        // The shared noise tile, split into linear channel planes.
        int[] px = FogTextures.noisePixels();
        float[] r = new float[px.length];
        float[] g = new float[px.length];
        float[] b = new float[px.length];
        for (int i = 0; i < px.length; i++) {
            // The low byte is red in the ABGR packing. The alpha octave is not loaded.
            r[i] = (px[i] & 0xFF) / 255f;
            g[i] = (px[i] >> 8 & 0xFF) / 255f;
            b[i] = (px[i] >> 16 & 0xFF) / 255f;
        }
        noiseR = r;
        noiseG = g;
        noiseB = b;
    }

    /** Rounds the known mask's corners: repeated box blurs through a smoothstep. */
    private void roundOff(int radius) {
        // Blurs a copy, so the min below compares against the unblurred coverage. Two
        // horizontal-then-vertical passes ping-pong between a and b, end in a, and approximate a
        // tent kernel.
        float[] a = known.clone();
        float[] b = new float[a.length];
        boxBlur(a, b, radius, true);
        boxBlur(b, a, radius, false);
        boxBlur(a, b, radius, true);
        boxBlur(b, a, radius, false);
        for (int i = 0; i < a.length; i++) {
            // Blurred coverage of 0.5 or less becomes 0 and 0.85 or more becomes 1. For example,
            // 0.675 gives t = 0.5 and a result of 0.5.
            float t = Math.max(0, Math.min(1, (a[i] - 0.5f) / 0.35f));
            float rounded = t * t * (3f - 2f * t);
            known[i] = Math.min(known[i], Math.round(rounded * 255) / 255f); // fog only ever grows
        }
    }

    /**
     * A sliding-window blur of width 2 * radius + 1 along rows, or along columns through index.
     * Indices past either end clamp, so edge values repeat.
     */
    private void boxBlur(float[] src, float[] dest, int radius, boolean horizontal) {
        int rows = horizontal ? maskH : maskW;
        int cols = horizontal ? maskW : maskH;
        float inv = 1f / (2 * radius + 1);
        for (int row = 0; row < rows; row++) {
            float sum = 0;
            for (int c = -radius; c <= radius; c++) {
                sum += src[index(row, Math.max(0, Math.min(cols - 1, c)), horizontal)];
            }
            for (int c = 0; c < cols; c++) {
                dest[index(row, c, horizontal)] = sum * inv;
                int add = Math.min(cols - 1, c + radius + 1);
                int drop = Math.max(0, c - radius);
                // Slides the window from [c - radius, c + radius] one step. Both ends clamp alike,
                // which keeps the sum consistent at the edges.
                sum += src[index(row, add, horizontal)] - src[index(row, drop, horizontal)];
            }
        }
    }

    private int index(int row, int c, boolean horizontal) {
        // Vertical passes swap roles: row is the x column and c runs down y.
        return horizontal ? row * maskW + c : c * maskW + row;
    }

    /** Flags the mask texels whose whole reach is fully explored, or has nothing explored at all. */
    private void markReach() {
        // Reach extents in texels, matching paint's widest reads. 1.9 is knownBlur's diagonal tap
        // and 2.4 its wider open-sky radius. Like knownBlur, it never goes below one texel.
        double softR = 1.9 * Math.max((cave ? 1.0 : 2.4) * blurUnits / texel, 1);
        double shade = fogHeight * COS_PITCH / texel;
        // Covers sunX = -9 * fogScale, since 2^(steps+1) is at least 2^(steps+fraction).
        double eastWest = 9.0 * (1 << (scaleSteps + 1)) / texel; // the sun probe's offset
        double pad = 1.5;
        // West and north take the sun probe, with 0.40 = 3.6 / 9. South takes the layer shift h *
        // COS_PITCH. pad allows for bilinear taps.
        int west = (int) Math.ceil(Math.max(softR, eastWest) + pad);
        int east = (int) Math.ceil(softR + pad);
        int north = (int) Math.ceil(Math.max(softR, eastWest * 0.40) + pad);
        int south = (int) Math.ceil(softR + shade + pad);

        int padW = maskW + 1;
        // One padding row and column of zeros, so each window sum is S[a] - S[b] - S[c] + S[d]
        // with no edge checks.
        int[] unknownSum = new int[padW * (maskH + 1)]; // texels not fully explored, as a prefix sum
        int[] knownSum = new int[padW * (maskH + 1)];   // texels with anything explored, as a prefix sum
        for (int y = 0; y < maskH; y++) {
            int u = 0;
            int k = 0;
            for (int x = 0; x < maskW; x++) {
                float cell = known[y * maskW + x];
                u += cell < 1f ? 1 : 0;
                k += cell > 0f ? 1 : 0;
                unknownSum[(y + 1) * padW + x + 1] = unknownSum[y * padW + x + 1] + u;
                knownSum[(y + 1) * padW + x + 1] = knownSum[y * padW + x + 1] + k;
            }
        }
        for (int y = 0; y < maskH; y++) {
            int fromY = Math.max(0, y - north);
            int toY = Math.min(maskH - 1, y + south) + 1;
            for (int x = 0; x < maskW; x++) {
                int fromX = Math.max(0, x - west);
                int toX = Math.min(maskW - 1, x + east) + 1;
                int a = toY * padW + toX;
                int b = fromY * padW + toX;
                int c = toY * padW + fromX;
                int d = fromY * padW + fromX;
                // No texel below 1 in the window means everything in reach is explored. This is
                // checked first, so a texel never gets both flags.
                if (unknownSum[a] - unknownSum[b] - unknownSum[c] + unknownSum[d] == 0) {
                    flags[y * maskW + x] = 1; // nothing in reach is dark
                } else if (knownSum[a] - knownSum[b] - knownSum[c] + knownSum[d] == 0) {
                    flags[y * maskW + x] = 2; // nothing in reach is explored
                }
            }
        }
    }

    @Override
    public void row(int[] row, long y, long fromX) {
        Pixel into = new Pixel(); // one scratch sample for the whole row
        for (int i = 0; i < row.length; i++) {
            row[i] = paint(row[i], fromX + i, y, into);
        }
    }

    /** The reach flags of the pixel being painted (scratch for {@link #paint}). */
    private static final class Pixel {
        boolean clear;
        boolean deep;
    }

    /** The fogged image pixel at map pixel (x, y), blended over the map. */
    private int paint(int dest, long x, long y, Pixel skip) {
        // Pixel centres, mapped into mask units.
        double u = (x + 0.5) * unitsPerPixel;
        double v = (y + 0.5) * unitsPerPixel;

        int tx = (int) Math.floor((u - originU) / texel);
        int ty = (int) Math.floor((v - originV) / texel);
        // Outside the mask, flag 0 sends the pixel down the full path.
        byte flag = (tx < 0 || ty < 0 || tx >= maskW || ty >= maskH) ? 0 : flags[ty * maskW + tx];
        skip.clear = flag == 1;
        skip.deep = flag == 2;

        // A value in [-0.5, 0.5) that jitters each slice height by up to 0.3 of a layer.
        float dither = hash(x, y) - 0.5f; // breaks up the layer banding

        // Each horizontal slice of the layer stack is drawn front to back, shaded by the fog toward the sun.
        float r = 0;
        float g = 0;
        float b = 0;
        float alpha = 0; // accumulated like a volume renderer
        float sunX = -9.0f * fogScale;
        float sunY = -3.6f * fogScale;
        for (int i = 0; i < LAYERS; i++) {
            // i = 0 is the top slice, so higher fog is composited first.
            float h = fogHeight * (1f - (i + 0.5f + dither * 0.6f) / LAYERS);
            // Higher slices read the thickness further along v.
            double gv = v + h * COS_PITCH;
            float th = thickness(u, gv, skip);
            // The slice is present where the column's thickness reaches its height, ramping over
            // ±1.4 units.
            float density = smoothstep(h - 1.4f, h + 1.4f, th);
            if (density <= 0.002f) {
                continue;
            }
            // Caps each slice at 45% opacity, so lower slices still show.
            density *= 0.45f;

            // Shadow cast from the sun: how much thicker the fog is toward it than here.
            double shadeU = u + sunX;
            double shadeV = gv + sunY;
            float toward = thicknessAt(shadeU, shadeV, skip.clear ? 1f : knownAt(shadeU, shadeV, skip), skip);
            // Only fog that is thicker toward the sun shades. Thinner fog gives a negative value,
            // which clamps to 0.
            float occlusion = clamp((toward - th) / fogHeight * 2.2f);

            // 0.2 + 0.3 is a base of 0.5, so the top slices are fully lit unless occluded.
            float light = clamp(0.2f + 0.7f * (h / fogHeight) + 0.3f - occlusion * FOG_SHADOW);
            // Premultiplied front-to-back: each slice adds only what the slices above leave
            // uncovered.
            r += (1 - alpha) * density * mix(shade[0], lit[0], light);
            g += (1 - alpha) * density * mix(shade[1], lit[1], light);
            b += (1 - alpha) * density * mix(shade[2], lit[2], light);
            alpha += (1 - alpha) * density;
            if (alpha > 0.985f) {
                break; // nothing further shows through an opaque fog bank
            }
        }

        // Ground fog under the layer stack.
        float soft = knownSoft(u, v, skip);
        float floorFog = smoothstep(0.5f, 2.5f, thicknessAt(u, v, soft, skip));
        r += (1 - alpha) * floorFog * shade[0];
        g += (1 - alpha) * floorFog * shade[1];
        b += (1 - alpha) * floorFog * shade[2];
        alpha += (1 - alpha) * floorFog;

        // The fog fades out over known land; the cave uses the unblurred coverage.
        float knownHere = knownAt(u, v, skip);
        float fade = 1f - 0.85f * smoothstep(0.45f, 0.95f, cave ? knownHere : soft);
        r *= fade;
        g *= fade;
        b *= fade;
        alpha *= fade;

        // Unexplored areas are covered fully, in the fog's own colour where there is any, else the look's.
        float empty = 1f - smoothstep(0.30f, 0.85f, knownHere);
        float coverR;
        float coverG;
        float coverB;
        // Un-premultiplies the fog colour. The 0.02 threshold avoids dividing by a near-zero
        // alpha.
        if (alpha > 0.02f) {
            coverR = r / alpha;
            coverG = g / alpha;
            coverB = b / alpha;
        } else {
            coverR = mix(shade[0], lit[0], 0.7f);
            coverG = mix(shade[1], lit[1], 0.7f);
            coverB = mix(shade[2], lit[2], 0.7f);
        }
        r += (1 - alpha) * empty * coverR;
        g += (1 - alpha) * empty * coverG;
        b += (1 - alpha) * empty * coverB;
        alpha += (1 - alpha) * empty;

        // The night grade.
        r *= moonlit[0];
        g *= moonlit[1];
        b *= moonlit[2];

        // The image pixel composited over the background.
        float ta = (dest >>> 24) / 255f;
        float outR = (dest & 0xFF) / 255f * ta + (background >> 16 & 0xFF) / 255f * (1 - ta);
        float outG = (dest >> 8 & 0xFF) / 255f * ta + (background >> 8 & 0xFF) / 255f * (1 - ta);
        float outB = (dest >> 16 & 0xFF) / 255f * ta + (background & 0xFF) / 255f * (1 - ta);

        // With no visible fog, returns the composited map, always opaque.
        if (alpha <= 0.002f) {
            return 0xFF000000 | channel(outB) << 16 | channel(outG) << 8 | channel(outR);
        }
        // One byte of dither on the premultiplied fog colour, against banding.
        float noise = (hash(y, x) - 0.5f) / 255f;
        // Un-premultiply, clamp and re-multiply, so the dither can't push a channel past alpha.
        float fogR = clamp((r + noise) / alpha) * alpha;
        float fogG = clamp((g + noise) / alpha) * alpha;
        float fogB = clamp((b + noise) / alpha) * alpha;
        outR = fogR + outR * (1 - alpha);
        outG = fogG + outG * (1 - alpha);
        outB = fogB + outB * (1 - alpha);
        return 0xFF000000 | channel(outB) << 16 | channel(outG) << 8 | channel(outR);
    }

    /** The known mask at this position — zero where nothing in reach is explored. */
    private float knownAt(double u, double v, Pixel skip) {
        // Deep texels skip the lookup. Callers handle clear texels themselves.
        return skip.deep ? 0f : sample(u, v);
    }

    /** The known mask at this world position, bilinearly filtered at the mask's texel resolution. */
    private float sample(double u, double v) {
        // The -0.5 puts texel centres at whole coordinates. The indices clamp, so outside the mask
        // the edge texel repeats.
        double x = (u - originU) / texel - 0.5;
        double y = (v - originV) / texel - 0.5;
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float fx = (float) (x - x0);
        float fy = (float) (y - y0);
        int ax = Math.max(0, Math.min(maskW - 1, x0));
        int bx = Math.max(0, Math.min(maskW - 1, x0 + 1));
        int ay = Math.max(0, Math.min(maskH - 1, y0));
        int by = Math.max(0, Math.min(maskH - 1, y0 + 1));
        float top = mix(known[ay * maskW + ax], known[ay * maskW + bx], fx);
        float bottom = mix(known[by * maskW + ax], known[by * maskW + bx], fx);
        return mix(top, bottom, fy);
    }

    /** A nine-tap blur of the known mask over a world-unit radius, so the fogged borders are smooth curves. */
    private float knownBlur(double u, double v, float units) {
        float r = Math.max(units, texel); // never finer than one texel
        // The weights are 0.2 plus eight taps of 0.1, which sum to 1.
        float c = sample(u, v) * 0.2f;
        c += sample(u + r, v) * 0.1f;
        c += sample(u - r, v) * 0.1f;
        c += sample(u, v + r) * 0.1f;
        c += sample(u, v - r) * 0.1f;
        float d = r * 1.9f;
        c += sample(u + d, v + d) * 0.1f;
        c += sample(u - d, v + d) * 0.1f;
        c += sample(u + d, v - d) * 0.1f;
        c += sample(u - d, v - d) * 0.1f;
        return c;
    }

    /** The softened known coverage at this position. */
    private float knownSoft(double u, double v, Pixel skip) {
        if (skip.clear) {
            return 1;
        }
        if (skip.deep) {
            return 0;
        }
        // The cave uses one blur radius; the open sky averages a near and a wider one.
        return cave ? knownBlur(u, v, blurUnits)
                : 0.5f * knownBlur(u, v, blurUnits) + 0.5f * knownBlur(u, v, blurUnits * 2.4f);
    }

    /** The noise tile's three channels, weighted together. */
    private static float noiseLayer(double nu, double nv) {
        // The weights sum to 1, so the result stays in [0, 1).
        return noise(noiseR, nu, nv) * 0.55f + noise(noiseG, nu, nv) * 0.3f + noise(noiseB, nu, nv) * 0.15f;
    }

    /** One noise plane at the mapped coordinates, bilinearly filtered with wrapping. */
    private static float noise(float[] plane, double nu, double nv) {
        // The tile repeats once per unit of nu. floorMod wraps negative coordinates too.
        double x = nu * NOISE - 0.5;
        double y = nv * NOISE - 0.5;
        long x0 = (long) Math.floor(x);
        long y0 = (long) Math.floor(y);
        float fx = (float) (x - x0);
        float fy = (float) (y - y0);
        int ax = Math.floorMod(x0, NOISE);
        int bx = Math.floorMod(x0 + 1, NOISE);
        int ay = Math.floorMod(y0, NOISE);
        int by = Math.floorMod(y0 + 1, NOISE);
        float top = mix(plane[ay * NOISE + ax], plane[ay * NOISE + bx], fx);
        float bottom = mix(plane[by * NOISE + ax], plane[by * NOISE + bx], fx);
        return mix(top, bottom, fy);
    }

    /** The noise field at a world position, blended between two octaves by the zoom's fractional scale. */
    private float noiseAt(double u, double v) {
        // Example: steps 0 gives a coarse period of 1024 units, and the finer octave repeats every
        // 512.
        double period = NOISE_PERIOD * Math.pow(2, scaleSteps + 1);
        double nu = u / period;
        double nv = v / period;

        float a = noiseLayer(nu * 2, nv * 2); // the finer of the two octaves
        // Saves the second lookup when the zoom sits exactly on an octave.
        if (scaleFraction == 0f) {
            return a;
        }
        return mix(a, noiseLayer(nu, nv), scaleFraction);
    }

    /** The fog's vertical thickness from the known coverage and the noise value. */
    private float thicknessFrom(float known, float n) {
        // The noise only shapes the banks once away from fully known land.
        float unknown = 1 - known;
        // edge is 0 on fully known land, so the noise leaves the amount alone there.
        float edge = smoothstep(0, 0.35f, unknown);
        float amount = smoothstep(0.12f, 0.75f, unknown + (n - 0.5f) * 1.5f * edge);
        // With n below 1, the thickness stays below 1.2 * fogHeight.
        return fogHeight * amount * (0.45f + 0.75f * n);
    }

    private float thicknessAt(double u, double v, float known, Pixel skip) {
        // Well-known land has no fog at all.
        return known >= NO_FOG_KNOWN ? 0f : thicknessFrom(known, noiseAt(u, v));
    }

    /** The fog's vertical thickness at a world position. */
    private float thickness(double u, double v, Pixel skip) {
        return thicknessAt(u, v, knownSoft(u, v, skip), skip);
    }

    private static float hash(long x, long y) {
        // Wrapping to 4096 keeps the sine argument small. The pattern repeats every 4096 pixels,
        // and the result lies in [0, 1).
        double px = Math.floorMod(x, 4096) + 0.5;
        double py = Math.floorMod(y, 4096) + 0.5;
        double d = Math.sin(px * 12.9898 + py * 78.233) * 43758.5453;
        return (float) (d - Math.floor(d));
    }

    private static float smoothstep(float e0, float e1, float x) {
        // Needs e0 < e1. Every call here passes the bounds in that order.
        float t = clamp((x - e0) / (e1 - e0));
        return t * t * (3 - 2 * t);
    }

    private static float clamp(float x) {
        return Math.max(0, Math.min(1, x));
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static int channel(float c) {
        return Math.max(0, Math.min(255, Math.round(c * 255)));
    }
}
