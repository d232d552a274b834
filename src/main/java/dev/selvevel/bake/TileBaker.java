/*
 * Ray-marches the voxels beneath each sample of a 512-pixel map tile, walking down and north along
 * the projection's slanted view (per unit of ray, y falls by sin and z by cos), and shades the
 * first opaque hit with corner occlusion, sky exposure, sun shadows or stored block and sky light,
 * blending water and translucent blocks crossed on the way. The static entry points build a baker
 * for one tile key and chunk source, run bakePixels over the whole tile or over chosen 32-pixel
 * blocks, then merge saved pixels and build mipmaps and coverage; surface instead records where
 * rays land. trace, shade, albedo, fogBlend and mixWater hand back results through mutable fields
 * (outR/G/B, albedoR/G/B, hazeR/G/B, hit*, surface*), so a caller must read them before the next
 * call overwrites them, and one baker must not be shared between threads. Lids, fog colours, sky
 * exposure and slime verdicts are cached in maps for the baker's lifetime.
 */
package dev.selvevel.bake;

import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.MapStyle;
import dev.selvevel.Projection;
import dev.selvevel.data.ChunkSnapshot;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import org.jspecify.annotations.Nullable;

/**
 * Bakes map tiles by ray-marching the voxels under each pixel along the projection's view
 * direction. A baker is stateful and serves one thread at a time.
 */
public final class TileBaker {
    /** Sample offsets within a pixel, in pixel units. */
    static final double[][] SAMPLES = {{0.375, 0.125}, {0.875, 0.375}, {0.125, 0.625}, {0.625, 0.875}};

    /** Fast mode: one centre sample per pixel. */
    static final double[][] FAST_SAMPLES = {{0.5, 0.5}};
    /**
     * Read by bakePixels when it picks its sample set; volatile so a value set through setFast on
     * one thread is seen by bakes running on others.
     */
    private static volatile boolean fast;

    /** Ambient and key light strengths for lifted tiles. */
    public static final float LID_AMBIENT = 0.26F;
    /**
     * Strength of the direct sun on lifted tiles: an unshadowed top face gets LID_KEY × lambert ×
     * aoSun, so 0.52 at full corner light.
     */
    public static final float LID_KEY = 0.52F;
    /** Tint of the sun light on lifted tiles. */
    public static final float[] LID_KEY_TINT = {1.10F, 1.00F, 0.88F};

    /** Tint of the ambient light on lifted tiles. */
    public static final float[] LID_FILL_TINT = {1.00F, 0.86F, 0.84F};

    public static final float LID_GLOW = 0.70F;

    /**
     * Haze on lifted tiles: it starts this many blocks below the roof, deepens over
     * {@code HAZE_DEPTH} blocks and is capped at {@code HAZE_MAX}.
     */
    public static final int HAZE_START = 30;
    /**
     * Haze fraction is 1 - exp(-below / HAZE_DEPTH); 55 blocks below the haze start gives 1 - e^-1
     * ≈ 0.63.
     */
    public static final double HAZE_DEPTH = 55.0;
    /**
     * The cap is reached where 1 - exp(-below / 55) = 0.72, about 70 blocks below the haze start;
     * deeper hits all get 0.72.
     */
    public static final float HAZE_MAX = 0.72F;

    /** Scale on the haze colour. */
    public static final float HAZE_LIGHT = 1.6F;

    /** Luminance cap on the haze colour before scaling. */
    public static final float HAZE_MAX_LUMINANCE = 0.025F;

    /** Horizontal direction of the sun. */
    public static final double SUN_AZIMUTH_X = -0.878;
    /**
     * The pair has length about 1 (0.878² + 0.479² ≈ 1.0), so scaling it by the cosine of the
     * style's elevation gives the horizontal part of a unit sun vector; the positive z part is
     * what lets south faces see the sun.
     */
    public static final double SUN_AZIMUTH_Z = 0.479;

    /** Per-sample jitter of the sun direction. */
    public static final double[][] SUN_JITTER = {
        {0.03, 0.00, -0.02}, {-0.02, 0.00, 0.03}, {0.02, 0.00, 0.02}, {-0.03, 0.00, -0.03},
    };

    /**
     * Sky-exposure rays: 6 azimuths in each of 2 elevation bands plus the zenith, each
     * weighted in {@code SKY_WEIGHTS}.
     */
    public static final double[][] SKY_RAYS;
    /**
     * Weights are sin(25°) ≈ 0.42 for the six low rays, sin(55°) ≈ 0.82 for the six high ones and
     * 1.5 for the zenith, about 8.95 in all, so steep rays count for more of a corner's exposure.
     */
    public static final double[] SKY_WEIGHTS;

    /** How far sky rays reach, in blocks. */
    public static final int SKY_REACH = 12;

    /**
     * Indexed by corner(): 3 minus the number of occluding neighbours, so an open corner gets 1.0
     * and three occluders 0.60.
     */
    private static final float[] AO_LEVELS = {0.60f, 0.74f, 0.87f, 1.00f};

    /** Brightness factor of side faces. */
    static final float SIDE = 0.82f;

    /** Water depth over which outlines fade out. */
    private static final float OUTLINE_WATER_FADE = 6.0f;

    /** Depth step that draws an outline. */
    private static final float OUTLINE_DEPTH = 1.5f;
    /** Depth step that draws an outline in the depth look. */
    private static final float CAVE_OUTLINE_DEPTH = 3.0f;

    /** How far below the base a cave tile looks. */
    public static final int CAVE_DEPTH = 48;
    /** How far below the base rays skip rock in the depth look. */
    static final int CAVE_ROCK = 10;
    /**
     * Length scale of caveFade's exponential: every 12 blocks past the fade start multiplies
     * brightness by e^-1 ≈ 0.37.
     */
    static final float CAVE_FADE = 12.0f;
    /**
     * Depth below the base at which caveFade starts to drop below 1.
     */
    static final int CAVE_FADE_START = 6;
    /**
     * Side faces in the depth look also fade by exp(-wallDepth / 4); one solid block above gives ≈
     * 0.78.
     */
    static final float CAVE_WALL_FADE = 4.0f;
    /**
     * Caps wallDepth, so the wall fade bottoms out at exp(-16 / 4) ≈ 0.018.
     */
    private static final int CAVE_WALL_REACH = 16;

    /**
     * Upper bound on DDA steps per shadow ray; the walk also stops once its t passes
     * SHADOW_DISTANCE.
     */
    private static final int SHADOW_STEPS = 96;

    /**
     * Length of a sun-shadow ray in blocks; blocked returns false past it, and the static block
     * derives the SHADOW_REACH bounds from it.
     */
    public static final double SHADOW_DISTANCE = 40.0;

    /** How far, in blocks, a sun-shadow ray can reach along each axis. */
    public static final int SHADOW_REACH_X;
    /**
     * Set in the static block; localTop widens its chunk scan east by SHADOW_REACH_X and south by
     * SHADOW_REACH_Z.
     */
    public static final int SHADOW_REACH_Z;
    public static final int SHADOW_REACH_Y;

    /**
     * Decode table indexed by an 8-bit sRGB channel.
     */
    static final float[] SRGB_TO_LINEAR = new float[256];
    /**
     * Encode table indexed by a linear value scaled to 0..4095, giving an 8-bit sRGB channel.
     */
    private static final int[] LINEAR_TO_SRGB = new int[4096];

    static {
        // Two elevation bands for the sky rings, 25° and 55° above the horizon.
        double[] elevations = {Math.toRadians(25), Math.toRadians(55)};
        int ring = 6;
        // Two rings of six plus the zenith: 13 rays and weights.
        SKY_RAYS = new double[ring * 2 + 1][];
        SKY_WEIGHTS = new double[ring * 2 + 1];
        for (int r = 0; r < 2; r++) {
            for (int i = 0; i < ring; i++) {
                // Alternate rings half an azimuth step apart so the ring-1 rays sit between
                // the ring-0 rays.
                double azimuth = (i + r * 0.5) * 2.0 * Math.PI / ring;
                double e = elevations[r];
                // Unit direction (cos e · cos a, sin e, cos e · sin a); y points up.
                SKY_RAYS[r * ring + i] = new double[] {Math.cos(e) * Math.cos(azimuth), Math.sin(e), Math.cos(e) * Math.sin(azimuth)};
                SKY_WEIGHTS[r * ring + i] = Math.sin(e); // weighted by the elevation's sine
            }
        }
        // The straight-up ray carries 1.5 of the ≈ 8.95 total weight, so blocking only it leaves a
        // corner ≈ 0.83 open.
        SKY_RAYS[ring * 2] = new double[] {0, 1, 0};
        SKY_WEIGHTS[ring * 2] = 1.5;

        // Reach bounds from a 40-block ray at fixed angles: x = ceil(40 · cos 25° · 0.878) + 1 =
        // 33, z = ceil(40 · cos 25° · 0.479) + 1 = 19, y = ceil(40 · sin 60°) + 1 = 36.
        SHADOW_REACH_X = (int) Math.ceil(SHADOW_DISTANCE * Math.cos(Math.toRadians(25)) * 0.878) + 1;
        SHADOW_REACH_Z = (int) Math.ceil(SHADOW_DISTANCE * Math.cos(Math.toRadians(25)) * 0.479) + 1;
        SHADOW_REACH_Y = (int) Math.ceil(SHADOW_DISTANCE * Math.sin(Math.toRadians(60))) + 1;

        // Standard sRGB transfer decode; e.g. byte 128 gives v ≈ 0.502 and ((0.502 + 0.055) /
        // 1.055)^2.4 ≈ 0.216.
        for (int i = 0; i < 256; i++) {
            double v = i / 255.0;
            SRGB_TO_LINEAR[i] = (float) (v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
        }
        // Standard sRGB encode of 4096 evenly spaced linear values, clamped to 0..1 and rounded to
        // 0..255.
        for (int i = 0; i < 4096; i++) {
            double v = i / 4095.0;
            double s = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
            LINEAR_TO_SRGB[i] = (int) Math.round(Math.max(0, Math.min(1, s)) * 255);
        }
    }

    private final TileKey key;
    private final Looks looks;
    /**
     * Every voxel, light, lid and biome query of the baker goes through this reader.
     */
    final VoxelReader reader;
    final boolean cave;
    // A non-cave tile in a dimension with a roof.
    final boolean roofless;
    /**
     * Lit tiles start their rays inside rock and skip it, read stored light instead of using the
     * plain sun model, and have no TallChunks.
     */
    final boolean lit;
    /**
     * Height of the plane rays start from; bakePixels and surface return early when it is not
     * above limitY.
     */
    final int startY;
    /**
     * Cave tiles: their layer capped at source.maxY(); other tiles: Integer.MIN_VALUE.
     */
    final int base;
    final @Nullable CaveCut caveCut;
    /**
     * Integer.MIN_VALUE outside the depth look, so the loop bound in trace never ends a rock skip
     * there.
     */
    final int rockLimit;
    final boolean depthLook;
    /**
     * Lowest block row a view ray visits; the trace loop stops below it.
     */
    final int limitY;
    final int topY;
    /**
     * Blocks at or above this height never stop a shadow or sky ray in blocked.
     */
    final int rayTop;
    /** Per-column ray start heights; null for lit tiles. */
    private final @Nullable TallChunks tall;
    /**
     * Only set on lit tiles; under it trace drops samples whose block and entry neighbour are both
     * unseen.
     */
    final boolean fogOfWar;
    private final @Nullable Overlays overlays;
    /** Slime chunk verdicts, cached per chunk. */
    private final Map<Long, Boolean> slimeChunks = new HashMap<>();

    /**
     * Supplies roof and height bounds, seen-state for fog of war and chunk presence for debug
     * logging.
     */
    private final ChunkSource source;
    private final MapStyle style;
    private final Lighting lighting;

    /**
     * Light colour written by the Lighting calls and read right after them; surface swaps in a
     * 4-element array whose fourth slot it and withoutSun read as the direct-sun share.
     */
    private float[] light = new float[3];
    /**
     * Scratch buffer for the unlit-colour pass in bakePixels, reused across samples.
     */
    private final float[] unlit = new float[3];

    /**
     * Projection slope values: a ray point at parameter t is (y0 - t·sin, z0 - t·cos).
     */
    private final double sin;
    private final double cos;
    /**
     * Reciprocals used by enterShape to turn face distances into ray parameters.
     */
    private final double invSin;
    private final double invCos;
    /** Unit vector toward the sun, in world axes. */
    private final double sunX;
    /**
     * Sun vector components from the style's elevation; the per-sample jitter in SUN_JITTER is
     * added on top.
     */
    private final double sunY;
    private final double sunZ;

    /** A lit tile in a dimension with a roof. */
    final boolean lifted;
    /** Cached per-column lids. */
    private final Long2IntOpenHashMap lidAt = new Long2IntOpenHashMap();
    /**
     * Keyed by packed fog cell; the default -1 marks an absent entry since cached colours are
     * non-negative 24-bit values.
     */
    private final Long2IntOpenHashMap fogAt = new Long2IntOpenHashMap();

    /** Fraction of the sky rays that escape, cached per block corner. */
    private final Long2FloatOpenHashMap skyAtCorner = new Long2FloatOpenHashMap();

    /**
     * Colour, depth, water depth and block light of the last trace; bakePixels sums them per pixel
     * right after each successful trace.
     */
    private float outR;
    private float outG;
    private float outB;
    private float outDepth;
    private float outWater;
    private int outBlockLight;

    /**
     * True only when the last hit was a kind-1 block; bakePixels gates overlay bits on it.
     */
    private boolean hitSolid;

    /**
     * Details of the last hit, read by overlayBits for chunk borders, slime chunks and spawn
     * spots.
     */
    private boolean hitTop;
    private int hitId;
    private int hitX;
    private int hitY;
    private int hitZ;
    private double hitFx;
    private double hitFz;

    /** Depth of the ray start at the tile origin; sample depths are measured from it. */
    private final double depthOrigin;

    /** Forces all samples even in fast mode; set for reference bakes. */
    private boolean fourSamples;

    /** Spots saved with the tile, used where chunks are missing. */
    private int @Nullable [] savedSpots;
    /** Set by {@link #surface}: traces record where they land instead of shading pixels. */
    private boolean surfaceOnly;
    /**
     * NaN until a surface trace lands; surface checks it after each trace.
     */
    private float surfaceY;
    private boolean surfaceTop;
    /**
     * Packed cave light of the last hit or water, set by shade and waterLight; bakePixels primes
     * it to -1.
     */
    private int surfaceLight;
    /** Colour of the landing lit without the direct sun. */
    private int surfaceShaded;
    /** Traces record only the landing height. */
    private boolean surfaceDepthOnly;
    /** Linear haze colour from the last fog lookup. */
    float hazeR;

    float hazeG;
    float hazeB;
    /** Fog colour for nether wastes and unknown biomes. */
    private static final int NETHER_WASTES_FOG = 0x330808;

    /** Linear albedo from the last {@link #albedo} call. */
    float albedoR;

    float albedoG;
    float albedoB;
    /** Temporaries of the shape walk between enterShape and its caller. */
    private double shapeT;

    /**
     * Whether shapeT's entry was through a top face.
     */
    private boolean shapeTop;

    /**
     * Fields are set in dependency order: lit before fogOfWar, lifted before depthLook, base
     * before limitY, limitY and sin/cos before the cave cut, the cut before startY, and startY
     * before tall and depthOrigin.
     */
    private TileBaker(TileKey key, ChunkSource source, Looks looks, boolean fogOfWar, @Nullable Overlays overlays) {
        this.key = key;
        this.overlays = overlays;
        this.looks = looks;
        // All voxel reads go through this one reader, so its records of missing chunks cover the
        // whole bake.
        this.reader = new VoxelReader(source, looks, true);
        this.cave = key.isCave();
        // A roof of Integer.MIN_VALUE means the dimension has none.
        this.roofless = !cave && source.roof() != Integer.MIN_VALUE;
        this.lit = cave || roofless;
        this.source = source;
        // Fog of war is ignored on non-lit tiles.
        this.fogOfWar = lit && fogOfWar;
        this.style = MapStyle.get();
        this.lighting = new Lighting(style);

        // Sun vector from the style: cosine of the elevation scales the fixed azimuth, sine gives
        // the height.
        double elevation = Math.toRadians(style.sunElevation());
        this.sunX = Math.cos(elevation) * SUN_AZIMUTH_X;
        this.sunY = Math.sin(elevation);
        this.sunZ = Math.cos(elevation) * SUN_AZIMUTH_Z;

        this.sin = Projection.sin();
        this.cos = Projection.cos();
        this.invSin = 1.0 / sin;
        this.invCos = 1.0 / cos;
        // Top of the area with no northward widening, used as the start height of ordinary tiles.
        this.topY = localTop(key, source, 0);
        // Sky rays reach SKY_REACH blocks, so their top is taken over that much more to the north.
        this.rayTop = localTop(key, source, SKY_REACH);
        // Covers roofless tiles and cave tiles in roofed dimensions.
        this.lifted = lit && source.roof() != Integer.MIN_VALUE;
        // The depth look is only for cave tiles outside roofed dimensions, and only when the
        // source asks for it.
        this.depthLook = cave && !lifted && source.depthCaves();
        this.base = cave ? Math.min(key.layer(), source.maxY()) : Integer.MIN_VALUE;
        // Cave tiles look 48 blocks below their base but never under the world floor; e.g. base 40
        // and minY -64 give -8.
        this.limitY = cave ? Math.max(source.minY(), base - CAVE_DEPTH) : source.minY();
        // The cut spans the tile's x range plus a block each side, and the z range that the tile's
        // rays cover between limitY at its top edge and base + 8 at its bottom edge, padded by two
        // blocks.
        CaveCut cut = depthLook && key.lod() == 0 ? new CaveCut(reader, base,
                (int)Math.floor(key.minU()) - 1,
                (int)Math.floor((key.minV() + limitY * cos) / sin) - 2,
                (int)Math.ceil(key.minU() + key.units()) + 1,
                (int)Math.ceil((key.minV() + key.units() + (base + 8) * cos) / sin) + 2) : null;
        // Keep the cut only where it raises anything.
        this.caveCut = cut != null && cut.raises() ? cut : null;
        // Cave tiles start 8 blocks above the base when a cut raises the walk, else at the base;
        // roofless tiles start at the roof; the rest at the local top.
        this.startY = cave ? Math.min(base + (caveCut != null ? 8 : 0), source.maxY())
            : roofless ? Math.min(source.roof(), source.maxY()) : topY;
        // Column start heights are only needed for unlit tiles, whose rays come down from above
        // the world.
        this.tall = lit ? null : TallChunks.around(key, source, startY);
        // originZ is where the ray through the tile's top edge crosses startY; depthOrigin is that
        // point's depth, subtracted so depths are measured from the tile origin.
        double originZ = (key.minV() + startY * cos) / sin;
        depthOrigin = -(sin * startY + cos * originZ);
        // In the depth look, rays skipping rock give up this far below the base.
        this.rockLimit = depthLook ? base - CAVE_ROCK : Integer.MIN_VALUE;
        // Integer.MIN_VALUE marks absent lids; a lid that is itself Integer.MIN_VALUE is
        // recomputed on each call.
        this.lidAt.defaultReturnValue(Integer.MIN_VALUE);
        this.fogAt.defaultReturnValue(-1);
    }

    /** Top of the walk for a column: the cave cut's height, or startY without a cut. */
    int cutAt(int x, int z) {
        // With a cut, its per-column height; otherwise the flat startY.
        return caveCut == null ? startY : caveCut.at(x, z);
    }

    /**
     * Caches the reader's lid per column, walked from cutAt down to limitY; x goes in the high 32
     * bits and z in the low 32 bits of the key.
     */
    int lid(int x, int z) {
        long key = (long)x << 32 | z & 0xFFFFFFFFL;
        int lid = lidAt.get(key);
        if (lid == Integer.MIN_VALUE) {
            lid = reader.lid(x, z, cutAt(x, z), limitY);
            lidAt.put(key, lid);
        }
        return lid;
    }

    /** Whether chunks around the tile are built up past the ordinary world top. */
    boolean tallBuilds() {
        // False for lit tiles, which have no TallChunks.
        return tall != null && tall.any();
    }

    /** Whether an unknown block at y may be passed as air. */
    boolean passesMissing(int y) {
        return tall != null && y >= tall.missingTop;
    }

    /** Fog colour at a point, brightness capped and scaled. */
    private void hazeColor(double x, double y, double z) {
        // Sets hazeR/G/B to the blended fog colour, then rescales it.
        fogBlend(x, y, z);
        // The colour is dimmed to at most 0.025 luminance and then multiplied by 1.6; e.g. the
        // fallback fog has luminance ≈ 0.009, so it is only scaled by 1.6.
        float scale = HAZE_LIGHT * Math.min(1, HAZE_MAX_LUMINANCE / Math.max(1e-6f, luminance(hazeR, hazeG, hazeB)));
        hazeR *= scale;
        hazeG *= scale;
        hazeB *= scale;
    }

    /** Bilinear blend of the 4 nearest fog cells in linear light. */
    void fogBlend(double x, double y, double z) {
        // Shifting by half a cell puts cell centres at block 4k + 2; x = 10 gives qx = 2.0 and all
        // weight on cell 2, while x = 8 gives qx = 1.5 and half each on cells 1 and 2.
        double qx = x / 4.0 - 0.5;
        double qz = z / 4.0 - 0.5;
        int x0 = (int)Math.floor(qx);
        int z0 = (int)Math.floor(qz);
        int qy = (int)Math.floor(y) >> 2; // biome cells are 4 blocks tall
        double fx = qx - x0;
        double fz = qz - z0;
        float r = 0;
        float g = 0;
        float b = 0;
        // i walks the corners (x0, z0), (x0+1, z0), (x0, z0+1), (x0+1, z0+1); the four weights sum
        // to 1.
        for (int i = 0; i < 4; i++) {
            int cx = x0 + (i & 1);
            int cz = z0 + (i >> 1);
            double w = (i & 1) == 0 ? 1 - fx : fx;
            w *= (i >> 1) == 0 ? 1 - fz : fz;
            int c = fogCell(cx, qy, cz);
            // Blending happens in linear light, so the result goes to hazeR/G/B as linear values.
            r += (float)(w * SRGB_TO_LINEAR[c >> 16 & 0xFF]);
            g += (float)(w * SRGB_TO_LINEAR[c >> 8 & 0xFF]);
            b += (float)(w * SRGB_TO_LINEAR[c & 0xFF]);
        }
        hazeR = r;
        hazeG = g;
        hazeB = b;
    }

    /**
     * Looks up, and caches, the fog colour of one 4×4×4 biome cell.
     */
    private int fogCell(int qx, int qy, int qz) {
        // 26/26/12-bit packing of the cell coordinates.
        long key = (long) (qx & 0x3FFFFFF) << 38 | (long) (qz & 0x3FFFFFF) << 12 | (qy + 2048 & 0xFFF);
        int color = fogAt.get(key);
        if (color < 0) {
            // Cell coordinates times 4 give a block inside the cell's chunk.
            ChunkSnapshot snapshot = reader.snapshot(qx << 2, qz << 2);
            // A missing chunk falls back to the nether-wastes colour, and that is cached, so a
            // chunk that arrives later keeps it for this baker.
            color = snapshot == null ? NETHER_WASTES_FOG : fogColor(snapshot.noiseBiome(qx, qy, qz));
            fogAt.put(key, color);
        }
        return color;
    }

    /**
     * Maps the four named nether biomes to fixed fog colours; any other biome gets the
     * nether-wastes colour.
     */
    private static int fogColor(Holder<Biome> biome) {
        if (biome.is(Biomes.CRIMSON_FOREST)) {
            return 0x330303;
        }
        if (biome.is(Biomes.WARPED_FOREST)) {
            return 0x1A051A;
        }
        if (biome.is(Biomes.SOUL_SAND_VALLEY)) {
            return 0x1B4745;
        }
        if (biome.is(Biomes.BASALT_DELTAS)) {
            return 0x685F70;
        }
        return NETHER_WASTES_FOG;
    }

    /** A baker for meshing: it bakes no overlays. */
    static TileBaker forMeshing(TileKey key, ChunkSource source, BlockLooks looks, boolean fogOfWar, int @Nullable [] savedSpots) {
        // Passes null overlays, so overlayBits is never reached and no overlay mask is made.
        TileBaker baker = new TileBaker(key, source, looks, fogOfWar, null);
        baker.useSavedSpots(savedSpots);
        return baker;
    }

    /**
     * Saved spots only apply to unlit tiles at lod 0; otherwise they are dropped.
     */
    private void useSavedSpots(int @Nullable [] spots) {
        this.savedSpots = !lit && key.lod() == 0 ? spots : null;
    }

    /**
     * Whether the saved spots mark this block as passable when its chunk is unknown.
     */
    boolean passedWhenSaved(int x, int y, int z) {
        return TileSpots.passedWhenSaved(key, savedSpots, x, y, z);
    }

    /** Where each cell's ray lands, with its light and colour, for a rectangle of the tile. */
    public static TileSurface surface(TileKey key, int revision, ChunkSource source, BlockLooks looks, boolean fogOfWar, int x0, int y0, int width, int height) {
        // Overlays are null here, so no overlay bits are needed.
        TileBaker baker = new TileBaker(key, source, looks, fogOfWar, null);
        int count = width * height;
        // One slot per cell of the rectangle; y and near start as NaN so cells no ray reaches read
        // as NaN.
        TileSurface surface = new TileSurface(revision, x0, y0, width, height, new float[count], new float[count], new boolean[count], new byte[count], new int[count], new int[count], new float[count]);
        Arrays.fill(surface.y(), Float.NaN);
        Arrays.fill(surface.near(), Float.NaN);
        // Tiles with nothing to walk, and lifted tiles, return the all-NaN surface.
        if (baker.startY <= baker.limitY || baker.lifted) {
            return surface;
        }
        if (!baker.cave) {
            // One trace per cell at its centre, then a depth-only trace per sample for the
            // nearest depth in the cell.
            baker.surfaceOnly = true;
            // A 4-slot light array so the fourth slot, the direct-sun share, can be read back.
            baker.light = new float[4];
            // Four pixels per block: the tile's 512 pixels span 128 blocks.
            double unit = 1.0 / 4;
            for (int py = 0; py < height; py++) {
                for (int px = 0; px < width; px++) {
                    baker.surfaceY = Float.NaN;
                    // Centre trace: landed records height, face, light and unsunned colour.
                    if (baker.trace(key.minU() + (x0 + px + 0.5) * unit,
                            key.minV() + (y0 + py + 0.5) * unit, 0) && !Float.isNaN(baker.surfaceY)) {
                        int i = py * width + px;
                        surface.y()[i] = baker.surfaceY;
                        surface.top()[i] = baker.surfaceTop;
                        // Sun share clamped to 0..1 and scaled to a byte; 0.5 gives 128.
                        surface.sun()[i] = (byte)Math.round(Math.max(0, Math.min(1, baker.light[3])) * 255);
                        surface.albedo()[i] = baker.surfaceShaded;
                    }
                    int i = py * width + px;
                    float near = Float.NaN;
                    // Depth-only traces let landed and landedOnWater set surfaceY and return
                    // before shading.
                    baker.surfaceDepthOnly = true;
                    for (int s = 0; s < SAMPLES.length; s++) {
                        baker.surfaceY = Float.NaN;
                        double v = key.minV() + (y0 + py + SAMPLES[s][1]) * unit;
                        if (baker.trace(key.minU() + (x0 + px + SAMPLES[s][0]) * unit, v, s)
                                && !Float.isNaN(baker.surfaceY)) {
                            // z is where a ray through v crosses surfaceY; depth uses the same
                            // formula as outDepth without subtracting depthOrigin.
                            double z = (v + baker.surfaceY * baker.cos) / baker.sin;
                            float depth = (float)-(baker.sin * baker.surfaceY + baker.cos * z);
                            // Keeps the smallest, that is nearest, depth over the samples that
                            // landed.
                            near = Float.isNaN(near) ? depth : Math.min(near, depth);
                        }
                    }
                    baker.surfaceDepthOnly = false;
                    surface.near()[i] = near;
                }
            }
            return surface;
        }
        // Cave tiles bake the rectangle first so the pixel pass's colour, alpha and outline
        // strength can be reused per cell.
        int count2 = width * height;
        int[] pixels = new int[count2];
        float[] linear = new float[count2 * 4];
        baker.bakePixels(x0, y0, width, height, pixels, null, linear, null);
        double unitsPerPixel = 1.0 / 4;
        baker.surfaceOnly = true;
        // Cave cells trace the centre first and fall back to the samples until one lands.
        for (int py = 0; py < height; py++) {
            // The fill above sets each cell's y and near to NaN before this loop.
            for (int px = 0; px < width; px++) {
                int i = py * width + px;
                baker.surfaceY = Float.NaN;
                baker.surfaceLight = 0;
                // A pixel where no sample landed is transparent, so its cell is left as NaN.
                if (pixels[i] == 0) {
                    continue;
                }
                double u = key.minU() + (x0 + px + 0.5) * unitsPerPixel;
                double v = key.minV() + (y0 + py + 0.5) * unitsPerPixel;
                // Centre first; the loop then tries the samples in order until one lands.
                boolean hit = baker.trace(u, v, 0) && !Float.isNaN(baker.surfaceY);
                for (int s = 0; s < SAMPLES.length && !hit; s++) {
                    baker.surfaceY = Float.NaN;
                    baker.surfaceLight = 0;
                    hit = baker.trace(key.minU() + (x0 + px + SAMPLES[s][0]) * unitsPerPixel,
                        key.minV() + (y0 + py + SAMPLES[s][1]) * unitsPerPixel, s) && !Float.isNaN(baker.surfaceY);
                }
                if (hit) {
                    surface.y()[i] = baker.surfaceY;
                    // The near depth is recomputed from the landing height using the centre's v,
                    // also when a sample landed instead.
                    surface.near()[i] = (float)-(baker.sin * baker.surfaceY + baker.cos * ((v + baker.surfaceY * baker.cos) / baker.sin));
                    surface.top()[i] = baker.surfaceTop;
                    surface.light()[i] = baker.surfaceLight;
                    // Outline strength and unlit colour from the pixel pass.
                    surface.outline()[i] = linear[i * 4 + 3];
                    // Alpha from the baked pixel; colour from the unlit linear pass, packed by
                    // srgb with red in bits 16-23.
                    surface.albedo()[i] = pixels[i] & 0xFF000000 | srgb(linear[i * 4], linear[i * 4 + 1], linear[i * 4 + 2]);
                }
            }
        }

        return surface;
    }

    /** Records where a surface trace landed and shades it at sample 0. */
    private void landed(int id, int x, int by, int bz, double fx, double hitY, double hitZ, boolean top, boolean partial) {
        // Depth-only traces stop after the height.
        surfaceY = (float) hitY;
        if (surfaceDepthOnly) {
            return;
        }
        // A partial block covering under half the footprint, outside caves, reports the bottom of
        // its cell rather than the hit height.
        if (partial && !cave && smallFootprint(id)) {
            surfaceY = by;
        }
        shade(id, x, by, bz, fx, hitY, hitZ, top, partial, 0);
        // Cave landings store no unsunned colour.
        surfaceShaded = cave ? 0 : withoutSun();
        surfaceTop = top;
    }

    /** Whether a shape covers less than half of the block's footprint. */
    private boolean smallFootprint(int id) {
        // Boxes are six floats each: min x, y, z then max x, y, z.
        float[] boxes = looks.shapes[looks.shape[id]];
        float area = 0;
        for (int i = 0; i < boxes.length; i += 6) {
            // Sums x extent times z extent over boxes, so overlaps count twice; one box 0.25..0.75
            // on x and z gives 0.25, a small footprint.
            area += (boxes[i + 3] - boxes[i]) * (boxes[i + 5] - boxes[i + 2]);
        }
        return area < 0.5f;
    }

    /** A baker for sun checks over a pixel rectangle, keyed on its highest-reaching tile. */
    public static TileBaker forSunChecks(ChunkSource source, BlockLooks looks, int pu0, int pv0, int pu1, int pv1) {
        // Pixel coordinates are split into 512-pixel tiles; end coordinates are exclusive, hence
        // the -1, so pu0 = 0 and pu1 = 1024 cover tiles 0 and 1.
        int size = 512;
        int gridY0 = Math.floorDiv(pv0, size);
        int gridY1 = Math.floorDiv(pv1 - 1, size);
        int gridX0 = Math.floorDiv(pu0, size);
        int gridX1 = Math.floorDiv(pu1 - 1, size);
        TileKey tallest = null;
        int top = Integer.MIN_VALUE;
        for (int tv = gridY0; tv <= gridY1; tv++) {
            for (int tu = gridX0; tu <= gridX1; tu++) {
                // Probes each tile at lod 0 and keeps the one whose top, widened by SKY_REACH to
                // the north, is highest.
                TileKey key = new TileKey(Integer.MIN_VALUE, tu, tv, 0);
                int reach = localTop(key, source, SKY_REACH);
                if (reach > top) {
                    top = reach;
                    tallest = key;
                }
            }
        }
        return new TileBaker(tallest, source, looks, false, null);
    }

    /** Whether the unjittered sun ray from just above the point is blocked. */
    public boolean sunBlocked(double x, double y, double z) {
        // Moves the origin 0.06 along the sun so the ray starts just off the surface it was cast
        // from.
        return inShadow(x + sunX * 0.06, y + sunY * 0.06, z + sunZ * 0.06, sunX, sunY, sunZ);
    }

    /** The albedo lit by the last shaded light minus its direct sun share. */
    private int withoutSun() {
        // Takes the direct share of light as light[3] times the light's luminance over the sun
        // tint's, then removes it along the tint.
        float[] tint = style.sunTint();
        float direct = light[3] * luminance(light[0], light[1], light[2])
                / Math.max(1e-6f, luminance(tint[0], tint[1], tint[2]));
        // Each channel is clamped at 0; e.g. light (1,1,1), a tint of luminance 1 and light[3] =
        // 0.6 leave 0.4 per channel times the albedo.
        return abgr(albedoR * Math.max(0, light[0] - direct * tint[0]),
                albedoG * Math.max(0, light[1] - direct * tint[1]),
                albedoB * Math.max(0, light[2] - direct * tint[2]), 255);
    }

    /** Records a surface trace that landed on water. */
    private void landedOnWater(int waterId, int x, int by, int bz, double fx, double y, double z) {
        // Depth-only traces record the water height and stop.
        if (surfaceDepthOnly) {
            surfaceY = (float) y;
            return;
        }
        // Water uses its top-face albedo.
        albedo(waterId, x, bz, true);
        // Water stores no unsunned colour.
        surfaceShaded = 0;
        if (cave) {
            surfaceLight = waterLight(x, by, bz, y);
        } else {
            // One shadow test from just above the water point; light is then filled with full
            // occlusion, sky and face factors and no emission.
            boolean shadowed = inShadow(x + fx, y + 1e-4, z, sunX, sunY, sunZ);
            lighting.surface(1, shadowed, 1, 1, 0, 1, y, light);
        }
        surfaceY = (float) y;
        surfaceTop = true;
    }

    /** Packed cave light of a water surface. */
    private int waterLight(int x, int by, int bz, double y) {
        // Outside the depth look the fade drops 1/60 per block below startY and stops at 0.5,
        // reached 30 blocks down.
        float fade = depthLook ? caveFade(y) : 1 - Math.min(0.5f, (float) (startY - y) / 60.0f);
        // The cave light is read in the block above the water, and bit 0x10000000 marks it as
        // water light.
        return TileSurface.caveLight(reader.blockLight(x, by + 1, bz), reader.skyLight(x, by + 1, bz), 1, fade, 0) | 0x10000000;
    }

    /** Exponential fade of cave surfaces more than CAVE_FADE_START blocks below the base. */
    private float caveFade(double y) {
        // Equals 1 down to 6 blocks below the base; at base - 18 it is exp(-12/12) ≈ 0.37.
        return (float) Math.exp(Math.min(0, y - base + CAVE_FADE_START) / CAVE_FADE);
    }

    /** Consecutive solid blocks directly above a block, capped. */
    int wallDepth(int x, int y, int z) {
        // Walks up from the block above, stopping at 16 blocks, at the cut height, or at the first
        // non-solid or unknown block.
        int d = 0;
        while (d < CAVE_WALL_REACH && y + 1 + d < cutAt(x, z) && reader.solid(x, y + 1 + d, z) > 0) {
            d++;
        }

        return d;
    }

    /**
     * Packs linear RGB as 0xRRGGBB with no alpha; inputs are clamped to 0..1 and truncated to 12
     * bits before lookup.
     */
    private static int srgb(float r, float g, float b) {
        return LINEAR_TO_SRGB[Math.min(4095, Math.max(0, (int)(r * 4095)))] << 16
            | LINEAR_TO_SRGB[Math.min(4095, Math.max(0, (int)(g * 4095)))] << 8
            | LINEAR_TO_SRGB[Math.min(4095, Math.max(0, (int)(b * 4095)))];
    }

    /**
     * The highest block top over the chunks a tile's rays can cross, widened
     * {@code moreNorth} blocks to the north, capped at the source's top.
     */
    static int localTop(TileKey key, ChunkSource source, int moreNorth) {
        // Caps the ceiling at the lower of the source's max and top heights.
        return localTop(key, source, moreNorth, Math.min(source.maxY(), source.topY()));
    }

    static int localTop(TileKey key, ChunkSource source, int moreNorth, int ceiling) {
        double minU = key.minU();
        double minV = key.minV();
        // Chunk x range: the tile's 128 blocks padded one block west and SHADOW_REACH_X + 1 east.
        int x0 = Math.floorDiv((int)Math.floor(minU) - 1, 16);
        int x1 = Math.floorDiv((int)Math.ceil(minU + 128.0) + SHADOW_REACH_X + 1, 16);
        // Chunk z range from where the tile's top edge meets the world floor, widened moreNorth
        // blocks north, to where its bottom edge meets the ceiling plus SHADOW_REACH_Z + 1.
        int z0 = Math.floorDiv((int)Math.floor(Projection.zAt(minV, source.minY())) - 1 - moreNorth, 16);
        int z1 = Math.floorDiv((int)Math.ceil(Projection.zAt(minV + 128.0, ceiling)) + SHADOW_REACH_Z + 1, 16);
        int top = Integer.MIN_VALUE;
        // The scan goes two more chunks west and one more south than the computed range.
        for (int cx = x0 - 2; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1 + 1; cz++) {
                top = Math.max(top, source.topBelow(cx, cz, ceiling));
            }
        }
        // With no chunk reporting, the ceiling is the answer; otherwise the highest top, still
        // capped by it.
        return top == Integer.MIN_VALUE ? ceiling : Math.min(ceiling, top);
    }

    public static boolean fast() {
        return fast;
    }

    public static void setFast(boolean value) {
        fast = value;
    }

    public static TileImage bake(TileKey key, ChunkSource source, Looks looks, @Nullable BitSet blocks, boolean fogOfWar) {
        // Same as the full bake without saved pixels, block light, spots or overlays.
        return bake(key, source, looks, blocks, fogOfWar, null);
    }

    public static TileImage bake(TileKey key, ChunkSource source, Looks looks, @Nullable BitSet blocks, boolean fogOfWar, int @Nullable [] saved) {
        // Full bake with saved pixels but no saved light, saved spots or overlays.
        return bake(key, source, looks, blocks, fogOfWar, saved, null, null, null);
    }

    public static TileImage bake(TileKey key, ChunkSource source, BlockLooks looks, @Nullable BitSet blocks, boolean fogOfWar, int @Nullable [] saved, @Nullable Overlays overlays) {
        // Full bake with saved pixels and overlays but no saved light or spots.
        return bake(key, source, looks, blocks, fogOfWar, saved, null, null, overlays);
    }

    /** Bakes a whole tile, or only the 32-pixel blocks set in {@code blocks}. */
    public static TileImage bake(TileKey key, ChunkSource source, Looks looks, @Nullable BitSet blocks, boolean fogOfWar, int @Nullable [] saved, byte @Nullable [] savedLight, int @Nullable [] savedSpots, @Nullable Overlays overlays) {
        // One baker serves all blocks, so its caches carry over between patches.
        TileBaker baker = new TileBaker(key, source, looks, fogOfWar, overlays);
        baker.useSavedSpots(savedSpots);
        int size = 512;
        if (blocks == null) {
            int[] pixels = new int[size * size];
            // The overlay mask is made only when overlays are given.
            byte[] info = overlays == null ? null : new byte[size * size];
            // Per-pixel block light is collected only on unlit tiles.
            byte[] pixelLight = baker.lit ? null : new byte[size * size];
            baker.bakePixels(0, 0, size, size, pixels, info, null, pixelLight);
            // Block light is shrunk from the fresh pixels before merge can replace any of them
            // with saved ones.
            byte[] blockLight = pixelLight == null ? null : BlockLight.shrink(pixelLight, pixels, saved, savedLight, 0, 0, size);
            merge(pixels, saved, 0, 0, size);
            return TileImage.full(key, Mipmaps.build(pixels, size), coverage(pixels, size, size), info).withBlockLight(blockLight);
        }
        // 16 blocks per row: bit i is block (i % 16, i / 16); bit 35 covers pixels 96..127 across
        // and 64..95 down.
        int perRow = size / 32;
        List<TileImage.Patch> patches = new ArrayList<>();
        for (int i = blocks.nextSetBit(0); i >= 0; i = blocks.nextSetBit(i + 1)) {
            int bx = i % perRow;
            int by = i / perRow;
            int[] pixels = new int[1024];
            byte[] info = overlays == null ? null : new byte[1024];
            byte[] pixelLight = baker.lit ? null : new byte[1024];
            baker.bakePixels(bx * 32, by * 32, 32, 32, pixels, info, null, pixelLight);
            byte[] blockLight = pixelLight == null ? null : BlockLight.shrink(pixelLight, pixels, saved, savedLight, bx * 32, by * 32, 32);
            merge(pixels, saved, bx * 32, by * 32, 32);
            patches.add(new TileImage.Patch(bx, by, Mipmaps.build(pixels, 32), coverage(pixels, 32, 32), info, blockLight));
        }
        // With debugging on, logs chunks the reader found missing; each entry packs chunk x in the
        // high 32 bits and z in the low 32.
        if (VoxelReader.DEBUG && !baker.reader.missing.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (long m : baker.reader.missing) {
                int cx = (int) (m >> 32);
                int cz = (int) m;
                sb.append(' ').append(cx).append(',').append(cz)
                    .append(source.chunk(cx, cz) == null ? "(still missing)" : "(present now)");
            }
            Selvevel.LOGGER.info("Partial bake of {} ({} blocks) hit unknown chunks:{}", key, blocks.cardinality(), sb);
        }
        return TileImage.partial(key, patches);
    }

    /** Bakes a whole tile with all samples, without merging saved pixels. */
    public static int[] reference(TileKey key, ChunkSource source, BlockLooks looks, boolean fogOfWar, @Nullable Overlays overlays, byte @Nullable [] info) {
        // All samples are forced and no saved pixels, spots or block light are used.
        TileBaker baker = new TileBaker(key, source, looks, fogOfWar, overlays);
        baker.fourSamples = true;
        int size = 512;
        int[] pixels = new int[size * size];
        baker.bakePixels(0, 0, size, size, pixels, info, null, null);
        return pixels;
    }

    public static TileImage gpuImage(TileKey key, int[] pixels, int @Nullable [] saved, byte @Nullable [] info, byte @Nullable [] pixelLight, byte @Nullable [] savedLight) {
        int size = 512;
        // Finishes pixels baked elsewhere the same way as a full bake: block light shrink, then
        // merge, mipmaps and coverage.
        byte[] blockLight = pixelLight == null ? null : BlockLight.shrink(pixelLight, pixels, saved, savedLight, 0, 0, size);
        merge(pixels, saved, 0, 0, size);
        return TileImage.full(key, Mipmaps.build(pixels, size), coverage(pixels, size, size), info).withBlockLight(blockLight);
    }

    /** A tile image from finished pixels: mipmaps and coverage only. */
    public static TileImage image(TileKey key, int[] pixels) {
        // No saved pixels, overlays or block light are applied.
        int size = 512;
        return TileImage.full(key, Mipmaps.build(pixels, size), coverage(pixels, size, size));
    }

    /** Keeps saved pixels wherever they are more opaque than the fresh bake. */
    private static void merge(int[] pixels, int @Nullable [] saved, int px0, int py0, int edge) {
        // Without saved pixels the bake stands as is.
        if (saved == null) {
            return;
        }
        int size = 512;
        for (int y = 0; y < edge; y++) {
            for (int x = 0; x < edge; x++) {
                int i = y * edge + x;
                // saved covers the whole 512-pixel tile, so the patch offset picks its row and
                // column; pixels is only edge × edge.
                int old = saved[(py0 + y) * size + px0 + x];
                // Alpha compared unsigned; a saved pixel at 255 beats a fresh one at 191 from
                // three of four samples.
                if (old >>> 24 > pixels[i] >>> 24) {
                    pixels[i] = old;
                }
            }
        }
    }

    private void bakePixels(int px0, int py0, int width, int height, int[] out, byte @Nullable [] info, float @Nullable [] linear, byte @Nullable [] blockLight) {
        // With no rows to walk, out stays as allocated.
        if (startY <= limitY) {
            return;
        }
        // A one-pixel border is only baked when the style draws outlines.
        int border = style.outline() > 0 ? 1 : 0;
        float edge = outlineDepth(depthLook);
        int w = width + 2 * border;
        int h = height + 2 * border;
        // With outlines, bake a one-pixel border so every pixel has its four neighbours' depths.
        int[] pixels = border == 0 ? out : new int[w * h];
        // Per-pixel average depth and water depth, kept only for the outline pass.
        float[] depth = border == 0 ? null : new float[w * h];
        float[] water = border == 0 ? null : new float[w * h];
        double minU = key.minU();
        double minV = key.minV();
        double unitsPerPixel = 1.0 / 4;
        // Fast mode uses the single centre sample unless the bake forces all four.
        double[][] samples = fast && !fourSamples ? FAST_SAMPLES : SAMPLES;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float r = 0;
                float g = 0;
                float b = 0;
                float d = 0;
                float wd = 0;
                float ur = 0;
                float ug = 0;
                float ub = 0;
                int lightSum = 0;
                int known = 0;
                for (int s = 0; s < samples.length; s++) {
                    // The border offset makes x = 0 fall one pixel left of the rectangle, so
                    // border pixels sample the neighbouring area.
                    double u = minU + (px0 + x - border + samples[s][0]) * unitsPerPixel;
                    double v = minV + (py0 + y - border + samples[s][1]) * unitsPerPixel;
                    // trace does not reset these, so each sample primes them here.
                    surfaceLight = -1; // stays -1 when the trace sets no cave light
                    outWater = 0;

                    if (trace(u, v, s)) {
                        if (linear != null) {
                            // Unlit colour: undo the cave light and fog of the sample.
                            float[] lit = unlit;
                            // Samples with no cave light count as lit at 1; others have the cave
                            // fog added by shade removed and are divided by their light, floored
                            // at 1e-3.
                            float fog = 0;
                            if (surfaceLight == -1) {
                                Arrays.fill(lit, 1);
                            } else {
                                TileSurface.caveLightOf(surfaceLight, surfaceLight & 0xF, lit);
                                fog = TileSurface.fog(surfaceLight);
                            }
                            ur += (outR - Lighting.CAVE_FOG[0] * fog) / Math.max(1e-3f, lit[0]);
                            ug += (outG - Lighting.CAVE_FOG[1] * fog) / Math.max(1e-3f, lit[1]);
                            ub += (outB - Lighting.CAVE_FOG[2] * fog) / Math.max(1e-3f, lit[2]);
                        }
                        // Overlay bits come only from sample 0, only for solid hits inside the
                        // rectangle.
                        if (s == 0 && info != null && hitSolid) {
                            int ix = x - border;
                            int iy = y - border;
                            if (ix >= 0 && iy >= 0 && ix < width && iy < height) {
                                info[iy * width + ix] = (byte) overlayBits();
                            }
                        }
                        r += outR;
                        g += outG;
                        b += outB;
                        d += outDepth;
                        wd += outWater;
                        lightSum += outBlockLight;
                        known++;
                    }
                }
                // Pixels where no sample landed stay transparent.
                if (known > 0) {
                    // Averages the landed samples; alpha is the landed share, so 3 of 4 gives 191
                    // and fast mode gives 255.
                    pixels[y * w + x] = abgr(r / known, g / known, b / known, known * 255 / samples.length);
                    int ix = x - border;
                    int iy = y - border;
                    if (blockLight != null && ix >= 0 && iy >= 0 && ix < width && iy < height) {
                        // Block light is the sum over landed samples, encoded with their count.
                        blockLight[iy * width + ix] = (byte) BlockLight.encode(lightSum, known);
                    }
                    if (linear != null && ix >= 0 && iy >= 0 && ix < width && iy < height) {
                        int i = (iy * width + ix) * 4;
                        linear[i] = ur / known;
                        linear[i + 1] = ug / known;
                        linear[i + 2] = ub / known;
                    }
                }
                if (depth != null) {
                    // Empty pixels get NaN depth; comparisons with NaN are false, so they never
                    // cause or receive an outline.
                    depth[y * w + x] = known > 0 ? d / known : Float.NaN;
                    water[y * w + x] = known > 0 ? wd / known : 0;
                }
            }
        }

        if (border == 0) {
            return;
        }
        // Interior pixels are copied from the bordered buffer to out, darkened where outlined.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y + 1) * w + x + 1;
                int pixel = pixels[i];
                float here = depth[i];
                // Darken pixels with a neighbour nearer by more than the edge depth.
                if (pixel != 0 && (nearer(depth[i - 1], here, edge) || nearer(depth[i + 1], here, edge)
                    || nearer(depth[i - w], here, edge) || nearer(depth[i + w], here, edge))) {
                    // Outlines fade over water depth: 6 units of water gives exp(-1) ≈ 0.37, so
                    // the pixel keeps 1 - outline × 0.37 of its colour.
                    float fade = (float) Math.exp(-water[i] / OUTLINE_WATER_FADE);
                    pixel = darken(pixel, 1 - style.outline() * fade);
                    if (linear != null) {
                        // The alpha slot carries the outline strength.
                        linear[(y * width + x) * 4 + 3] = fade;
                    }
                }
                out[y * width + x] = pixel;
            }
        }
    }

    /** The overlay-mask bits of the sample-0 hit: chunk borders, slime chunks and spawn spots. */
    private int overlayBits() {
        // Called only after a sample-0 solid hit, so the hit fields describe it.
        int bits = 0;
        // West chunk border: the hit is in a chunk's first x column and within its first quarter
        // block, one pixel at four pixels per block.
        if ((hitX & 15) == 0 && hitFx < 0.25) {
            bits |= Overlays.CHUNK_WEST;
        }
        // North chunk border on top faces only: one pixel moves z by 1/(4 sin) on a flat face,
        // since z = (v + y cos) / sin.
        if (hitTop && (hitZ & 15) == 0 && hitFz < 1.0 / (4 * sin)) {
            bits |= Overlays.CHUNK_NORTH;
        }
        Long seed = overlays.slimeSeed();
        if (seed != null) {
            int cx = hitX >> 4;
            int cz = hitZ >> 4;
            // The map facing converts map chunk coordinates to world block coordinates for the
            // slime test; verdicts are cached by map chunk.
            Facing facing = Projection.facing();
            if (slimeChunks.computeIfAbsent((long) cx << 32 | cz & 0xFFFFFFFFL, k ->
                    Overlays.slimeChunk(seed, facing.worldBlockX(cx, cz), facing.worldBlockZ(cx, cz)))) {
                bits |= Overlays.SLIME;
            }
        }
        // Spawn spots need a top face of a block allowed to spawn on, hit in its middle 0.30..0.70
        // on both axes.
        if (overlays.spawnSpots() && hitTop && looks.spawnOn[hitId] && hitFx >= 0.30 && hitFx < 0.70 && hitFz >= 0.30 && hitFz < 0.70) {
            // Only the middle of a block top marks a spawn spot.
            int feet = reader.state(hitX, hitY + 1, hitZ);
            // Both the feet and head blocks must be known and allow spawning, and the feet block
            // must have no block light.
            int head = reader.state(hitX, hitY + 2, hitZ);
            if (feet != -1 && head != -1 && looks.spawnIn[feet] && looks.spawnIn[head]
                    && reader.blockLight(hitX, hitY + 1, hitZ) == 0) {
                int sky = reader.skyLight(hitX, hitY + 1, hitZ);
                // Sky light at the feet up to the limit lets monsters spawn by day too.
                bits |= sky <= Overlays.DAYLIGHT_SPAWN_LIMIT ? Overlays.SPAWN_ANY_TIME : Overlays.SPAWN_AT_NIGHT;
            }
        }
        // A bit mask combining the Overlays flags set above.
        return bits;
    }

    /**
     * Uses the normal edge depth of 1.5.
     */
    static boolean nearer(float neighbour, float here) {
        return nearer(neighbour, here, OUTLINE_DEPTH);
    }

    /**
     * True when the neighbour is nearer by more than edge: here 5.0, neighbour 3.0 and edge 1.5
     * give 2.0 > 1.5.
     */
    private static boolean nearer(float neighbour, float here, float edge) {
        return here - neighbour > edge;
    }

    /**
     * The depth look uses the larger step, 3.0, so its outlines need bigger drops.
     */
    public static float outlineDepth(boolean depthLook) {
        return depthLook ? CAVE_OUTLINE_DEPTH : OUTLINE_DEPTH;
    }

    /**
     * Scales the three colour bytes of an ABGR pixel and keeps its alpha; keep 0.5 turns 200 into
     * 100.
     */
    static int darken(int abgr, float keep) {
        int r = Math.round((abgr & 0xFF) * keep);
        int g = Math.round((abgr >> 8 & 0xFF) * keep);
        int b = Math.round((abgr >> 16 & 0xFF) * keep);
        return abgr & 0xFF000000 | b << 16 | g << 8 | r;
    }

    /**
     * Traces the ray through map point (u, v) and shades what it hits; false when the
     * sample has nothing to show.
     */
    private boolean trace(double u, double v, int sample) {
        // Local copies of the projection slopes; the ray point at t is (x + fx, y0 - t·sin, z0 -
        // t·cos), x fixed for the whole ray.
        double sin = this.sin;
        double cos = this.cos;
        int x = (int)Math.floor(u);
        double fx = u - x;

        // Unlit tiles may start a column higher where TallChunks says builds rise there.
        int top = tall == null ? startY : tall.rayStart(x, v, sin, cos);
        double y0 = top;
        // z where the ray through v crosses the start plane, from v = z·sin - y·cos.
        double z0 = (v + y0 * cos) / sin;
        // The first block is the one just below the start plane.
        int by = top - 1;
        int bz = (int)Math.floor(z0);
        // t at which the ray leaves the current block through its bottom; it starts at (y0 - by) /
        // sin = 1 / sin.
        double tMaxY = (y0 - by) / sin;
        // t at which the ray leaves through the north face at z = bz.
        double tMaxZ = (z0 - bz) / cos;
        double tDeltaY = 1 / sin;
        double tDeltaZ = 1 / cos;

        double t = 0;
        // Whether the current block was entered through its top, which decides top or side
        // shading.
        boolean enteredTop = true;
        // Lit tiles start inside rock and skip it until the first open block.
        boolean skippingRock = lit;
        // Cleared so a miss or fallback leaves no stale solid hit for overlayBits.
        hitSolid = false;
        outBlockLight = 0;

        // Translucent blocks in front tint what lies behind them.
        float overR = 0;
        // Tint gathered from translucent blocks in front, already weighted by how much light
        // passed.
        float overG = 0;
        float overB = 0;
        // Share of light still passing; each translucent block multiplies it down.
        float through = 1;
        // The first water the ray entered.
        int waterId = -1;
        // Ray parameter and cell where the first water was entered, used for depth and light.
        double waterT = 0;
        int waterBy = 0;
        int waterBz = 0;

        // The walk ends below limitY, and, while still skipping rock, below rockLimit.
        while (by >= limitY && (!skippingRock || by >= rockLimit)) {
            // Blocks above the cave cut count as rock.
            boolean cutAway = caveCut != null && by >= caveCut.at(x, bz);
            // Once a cell is above the cut the ray counts as in rock until an open cell ends the
            // skip.
            skippingRock |= cutAway;
            if (skippingRock) {
                // Cut-away cells count as solid without a read; -1 means the chunk is unknown.
                int solid = cutAway ? 1 : reader.solid(x, by, bz);
                if (solid == -1) {
                    // An unknown block while skipping rock leaves the sample empty.
                    return false;
                }
                if (solid > 0) {
                    // Steps into the nearer neighbour; a tie steps north.
                    if (tMaxY < tMaxZ) {
                        by--;
                        t = tMaxY;
                        tMaxY += tDeltaY;
                        enteredTop = true;
                    } else {
                        bz--;
                        t = tMaxZ;
                        tMaxZ += tDeltaZ;
                        enteredTop = false;
                    }
                    continue;
                }
                // Lifted tiles also skip enclosed pockets below the start.
                if (lifted && by + 1 < startY && reader.pocket(x, by, bz)) {
                    // Pockets are stepped through like rock.
                    if (tMaxY < tMaxZ) {
                        by--;
                        t = tMaxY;
                        tMaxY += tDeltaY;
                        enteredTop = true;
                    } else {
                        bz--;
                        t = tMaxZ;
                        tMaxZ += tDeltaZ;
                        enteredTop = false;
                    }
                    continue;
                }
                // The first open cell ends the skip and is then processed as a normal block.
                skippingRock = false;
            }
            // Returns -1 for unknown blocks.
            int id = reader.state(x, by, bz);
            if (id == -1) {
                // An unknown block passes as air only where missing chunks or saved spots allow it.
                if (!passesMissing(by) && !TileSpots.passedWhenSaved(key, savedSpots, x, by, bz)) {
                    // Otherwise the sample shows nothing.
                    return false;
                }
                id = VoxelReader.AIR_ID;
            }
            // Kinds used below: 1 and 3 stop the ray, 2 is water, 4 and 5 tint what lies behind.
            byte kind = looks.kind[id];
            // Only kinds 1 and 4 have shapes.
            int shape = kind == 1 || kind == 4 ? looks.shape[id] : 0;
            // Shape 0 is a full cell.
            boolean partial = shape != 0;
            if (partial) {
                double tIn = t;
                // Tests the boxes between the current t and the cell's exit, the nearer of tMaxY
                // and tMaxZ.
                boolean hit = enterShape(looks.shapes[shape], fx, y0, z0, by, bz, t, Math.min(tMaxY, tMaxZ), enteredTop);
                int wet = looks.wetShape[id];
                // A waterlogged shape records water entry at the cell entry when the ray misses
                // its boxes or meets them only after entering the cell.
                if (wet >= 0 && waterId < 0 && (!hit || shapeT > tIn)) {
                    waterId = wet;
                    waterT = tIn;
                    waterBy = by;
                    waterBz = bz;
                }
                if (hit) {
                    t = shapeT;
                    enteredTop = shapeTop;
                } else {
                    // A miss treats the cell as air for the switch below.
                    kind = 0;
                }
            }
            switch (kind) {
                case 1, 3 -> {
                    // Lifted and depth-look tiles pass through ceiling undersides.
                    if ((lifted || depthLook) && kind == 1 && reader.ceilingUnderside(x, by, bz, lid(x, bz), limitY)) {
                        // skip
                    } else if (fogOfWar && !source.isSeen(x, by, bz) && (enteredTop ? !source.isSeen(x, by + 1, bz) : !source.isSeen(x, by, bz + 1))) {
                        // Under fog of war an unseen block whose entry neighbour is also unseen
                        // hides the sample.
                        return false;
                    } else if (surfaceOnly) {
                        // Water in front wins over the block beneath it for surface traces.
                        if (waterId >= 0) {
                            landedOnWater(waterId, x, waterBy, waterBz, fx, y0 - waterT * sin, z0 - waterT * cos);
                        } else {
                            landed(id, x, by, bz, fx, y0 - t * sin, z0 - t * cos, enteredTop, partial);
                        }
                        return true;
                    } else {
                        // World point of the hit on the ray.
                        double hitY = y0 - t * sin;
                        double hitZ = z0 - t * cos;
                        // Kind 3 hits are shaded but are not solid for overlays.
                        hitSolid = kind == 1;
                        hitId = id;
                        hitTop = enteredTop;
                        hitX = x;
                        this.hitY = by;
                        this.hitZ = bz;
                        hitFx = fx;
                        // Fraction of the hit inside its block along z.
                        hitFz = hitZ - bz;
                        // Depth of the hit relative to the tile origin; larger is farther along
                        // the ray.
                        outDepth = (float)(-(sin * hitY + cos * hitZ) - depthOrigin);
                        shade(id, x, by, bz, fx, hitY, hitZ, enteredTop, partial, sample);
                        if (through < 1) {
                            // Glass tints with the hit surface's brightness.
                            float light = luminance(outR, outG, outB) / Math.max(0.05f, luminance(albedoR, albedoG, albedoB));
                            outR = outR * through + overR * light;
                            outG = outG * through + overG * light;
                            outB = outB * through + overB * light;
                        }
                        if (waterId >= 0) {
                            // Blends the water crossed between its entry and the hit over the
                            // shaded colour.
                            mixWater(waterId, x, waterBy, waterBz, u, y0, z0, waterT, t, sample);
                            if (cave) {
                                // Cave tiles report the water's light instead of the floor's.
                                surfaceLight = waterLight(x, waterBy, waterBz, y0 - waterT * sin);
                            }
                        }
                        return true;
                    }
                }
                case 2 -> {
                    // Only the first water on the ray is kept; deeper water cells add depth
                    // through the hit distance.
                    if (waterId < 0) {
                        waterId = id;
                        waterT = t;
                        waterBy = by;
                        waterBz = bz;
                    }
                }
                case 4, 5 -> {
                    // Surface traces see through translucent blocks untinted.
                    if (surfaceOnly) {
                        break;
                    }
                    // Kind 5 takes 40% and kind 4 25%; two kind-4 blocks leave through = 0.5625
                    // and add 0.25 and 0.1875 of their albedos.
                    float w = kind == 5 ? 0.4f : 0.25f;
                    albedo(id, x, bz, true);
                    overR += through * w * albedoR;
                    overG += through * w * albedoG;
                    overB += through * w * albedoB;
                    through *= 1 - w;
                }
                default -> {
                }
            }
            // Same DDA step as in the rock skip; ties step north.
            if (tMaxY < tMaxZ) {
                by--;
                t = tMaxY;
                tMaxY += tDeltaY;
                enteredTop = true;
            } else {
                bz--;
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                enteredTop = false;
            }
        }
        // Under fog of war only a seen water surface may show when no block was hit.
        if (fogOfWar && (skippingRock || waterId < 0 || !source.isSeen(x, waterBy, waterBz))) {
            return false; // under fog of war only seen water may show
        }
        if (surfaceOnly) {
            if (waterId >= 0) {
                // Surface traces that hit nothing record only water.
                landedOnWater(waterId, x, waterBy, waterBz, fx, y0 - waterT * sin, z0 - waterT * cos);
            }
            return true;
        }
        // Depth at the point where the walk stopped.
        outDepth = (float)(-(sin * (y0 - t * sin) + cos * (z0 - t * cos)) - depthOrigin);

        if (skippingRock) {
            // Still in rock: the cut colour.
            float[] cut = depthLook ? Lighting.CAVE_CUT : Lighting.CAVE_CUT_DARK;
            // Cave cut colour: the lighter one in the depth look, the dark one otherwise.
            outR = cut[0];
            outG = cut[1];
            outB = cut[2];
        } else if (waterId >= 0) {
            outR = 0;
            outG = 0;
            outB = 0;
            // Water with no floor found is blended over black as 64 units deep; in the opaque mode
            // that hits the 0.94 alpha cap.
            mixWater(waterId, x, waterBy, waterBz, u, y0, z0, waterT, waterT + 64, sample);
            if (cave) {
                surfaceLight = waterLight(x, waterBy, waterBz, y0 - waterT * sin);
            }
        } else {
            // Nothing hit: near black.
            outR = 0.01f;
            // A faint blue-black rather than transparency.
            outG = 0.01f;
            outB = 0.015f;
        }

        return true;
    }

    /** The linear-light albedo of a block face, into albedoR/G/B. */
    void albedo(int id, int x, int z, boolean top) {
        // Blends the face colour with its tinted layer: (1 - w) · base + w · tinted · tint per
        // channel, all in linear light; w = 0 gives the plain face colour.
        Looks l = looks;
        int base = top ? l.top[id] : l.side[id];
        // The tinted part is its colour times the biome tint.
        int tinted = top ? l.topTinted[id] : l.sideTinted[id];
        float w = top ? l.topTintWeight[id] : l.sideTintWeight[id];
        int tint = tint(id, x, z);
        float bw = 1 - w;
        albedoR = SRGB_TO_LINEAR[base >> 16 & 0xFF] * bw
            + SRGB_TO_LINEAR[tinted >> 16 & 0xFF] * SRGB_TO_LINEAR[tint >> 16 & 0xFF] * w;
        albedoG = SRGB_TO_LINEAR[base >> 8 & 0xFF] * bw
            + SRGB_TO_LINEAR[tinted >> 8 & 0xFF] * SRGB_TO_LINEAR[tint >> 8 & 0xFF] * w;
        albedoB = SRGB_TO_LINEAR[base & 0xFF] * bw
            + SRGB_TO_LINEAR[tinted & 0xFF] * SRGB_TO_LINEAR[tint & 0xFF] * w;
    }

    /**
     * Picks the tint colour for a block at column (x, z): a fixed colour, or a biome colour from
     * the chunk's tint tables.
     */
    private int tint(int id, int x, int z) {
        byte kind = looks.tint[id];
        if (kind == 0) {
            int constant = looks.constantTint[id];
            // A negative constant means no tint, so white.
            return constant < 0 ? 0xFFFFFF : constant;
        }

        ChunkSnapshot snapshot = reader.snapshot(x, z);
        // An unloaded chunk gives white.
        if (snapshot == null) {
            return 0xFFFFFF;
        }

        // Index into the chunk's 16 × 16 tint table, z-major.
        int i = (z & 15) << 4 | x & 15;
        ChunkSnapshot.Tints tints = BiomeTints.of(snapshot);
        return switch (kind) {
            case 1 -> tints.grass()[i];
            case 2 -> tints.foliage()[i];
            case 3 -> tints.dryFoliage()[i];
            case 4 -> tints.water()[i];
            default -> 0xFFFFFF;
        };
    }

    /** Shades one hit into outR/G/B with the light model of the tile. */
    private void shade(int id, int x, int by, int bz, double fx, double hitY, double hitZ, boolean top, boolean partial, int sample) {
        // Leaves the face's linear albedo in albedoR/G/B, which later steps and callers read.
        albedo(id, x, bz, top);
        float variation = style.blockVariation();
        if (variation > 0) {
            // Per-block brightness nudge; variation 0.1 and noise -1 give 0.9.
            float nudge = 1 + variation * blockNoise(x, by, bz);
            albedoR *= nudge;
            albedoG *= nudge;
            albedoB *= nudge;
        }

        // The open cell the face looks into: above for tops, to the south for sides; its stored
        // light lights the face.
        int frontY = top ? by + 1 : by;
        int frontZ = top ? bz : bz + 1;
        // Occlusion is read across the face at the hit's fractional position.
        float ao = top
            ? ambientOcclusionTop(x, by + 1, bz, fx, hitZ - bz)
            : ambientOcclusionSouth(x, by, bz + 1, fx, hitY - by);
        // Emission 0..15 mapped to 0..1.
        float emission = looks.emission[id] / 15f;
        if (looks.kind[id] == 3) {
            // Per-block noise on kind-3 blocks, weaker on lifted tiles.
            float crust = 1 + (lifted ? 0.10f : 0.30f) * blockNoise(x, by, bz);
            albedoR *= crust;
            albedoG *= crust * crust;
            albedoB *= crust;
        }
        // Corner occlusion is applied to the sun at the style's strength; ao 0.6 and strength 0.5
        // give aoSun 0.8, while aoSky = min(0.6, 0.8) = 0.6.
        float aoSun = Math.max(0, 1 - style.cornerOcclusion() * (1 - ao));
        float aoSky = Math.min(ao, aoSun);
        if (lifted) {
            // Each sample uses its own jittered sun direction, which softens shadow edges once
            // samples are averaged.
            double[] j = SUN_JITTER[sample];
            double sx = sunX + j[0];
            double sy = sunY + j[1];
            double sz = sunZ + j[2];
            // Tops get full sun; south faces get sz/sy, zero when the sun points north.
            double lambert = top ? 1 : Math.max(0, sz) / sy;
            float direct = 0;
            if (lambert > 0) {
                double ox = x + fx;
                double oy = top ? by + 1 + 1e-4 : hitY;
                double oz = top ? hitZ : bz + 1 + 1e-4;
                // The shadow ray starts 1e-4 off the face so it does not hit its own block.
                direct = inShadow(ox, oy, oz, sx, sy, sz) ? 0 : (float)(LID_KEY * lambert) * aoSun;
            }
            float sky = top ? skyTop(x, by + 1, bz, fx, hitZ - bz) : skySouth(x, by, bz + 1, fx, hitY - by);
            // Full sky exposure leaves the ambient untouched; none scales it by 1 - skyOcclusion ×
            // 0.85.
            float ambient = LID_AMBIENT * aoSky * (1 - style.skyOcclusion() * (1 - (0.15f + 0.85f * sky)));
            // Warm glow from nearby block light: level 15 gives 0.7, level 8 about 0.27.
            float warm = (float)Math.pow(reader.blockLight(x, frontY, frontZ) / 15f, 1.5) * 0.7f;
            float lr = ambient * LID_FILL_TINT[0] + direct * LID_KEY_TINT[0] + warm * 0.9f * ao;
            float lg = ambient * LID_FILL_TINT[1] + direct * LID_KEY_TINT[1] + warm * 0.75f * ao;
            float lb = ambient * LID_FILL_TINT[2] + direct * LID_KEY_TINT[2] + warm * 0.5f * ao;
            if (emission > 0) {
                // Emitting blocks get a floor on their light.
                float e = lifted && looks.kind[id] != 3 ? 0.30f + emission * 0.45f : 0.35f + emission * 0.85f;
                // Non-kind-3 emitters get at least 0.30 + 0.45 × emission, kind-3 ones 0.35 + 0.85
                // × emission.
                lr = Math.max(lr, e);
                lg = Math.max(lg, e);
                lb = Math.max(lb, e);
            }
            if (!top) {
                lr *= SIDE;
                lg *= SIDE;
                lb *= SIDE;
            }
            outR = albedoR * lr;
            outG = albedoG * lg;
            outB = albedoB * lb;
            if (lifted) {
                // Haze deepens with the distance below the roof.
                double below = source.roof() - 30 - hitY;
                // below is measured from 30 blocks under the roof; hits above that point get no
                // haze.
                float f = below <= 0 ? 0 : (float)Math.min(HAZE_MAX, 1 - Math.exp(-below / HAZE_DEPTH));
                hazeColor(x + fx, hitY, hitZ);
                outR += (hazeR - outR) * f;
                outG += (hazeG - outG) * f;
                outB += (hazeB - outB) * f;
            }
        } else if (lit) {
            // Stored block and sky light of the face's open neighbour.
            int blockLight = reader.blockLight(x, frontY, frontZ);
            int skyLight = reader.skyLight(x, frontY, frontZ);
            float fade = !depthLook
                ? 1 - Math.min(0.5f, (float)(startY - hitY) / 60.0f)
                : caveFade(hitY) * (top ? 1 : (float)Math.exp(-wallDepth(x, by, bz) / CAVE_WALL_FADE));
            // In the depth look, faded surfaces blend toward the cave fog.
            float slate = depthLook ? 1 - fade : 0;
            // Sets light from the stored light, occlusion, fade, emission and side factor.
            Lighting.cave(blockLight, skyLight, ao, fade, emission, top ? 1 : SIDE, light);
            outR = albedoR * light[0] + Lighting.CAVE_FOG[0] * slate;
            outG = albedoG * light[1] + Lighting.CAVE_FOG[1] * slate;
            outB = albedoB * light[2] + Lighting.CAVE_FOG[2] * slate;
            // The packed cave light for surface; bit 0x20000000 marks the depth look.
            surfaceLight = TileSurface.caveLight(blockLight, skyLight, ao, fade, looks.emission[id]) | (depthLook ? 0x20000000 : 0);
        } else {
            // Unlit tiles use the same jittered sun as lifted ones.
            double[] j = SUN_JITTER[sample];
            double sx = sunX + j[0];
            double sy = sunY + j[1];
            double sz = sunZ + j[2];
            double lambert = top ? 1 : Math.max(0, sz) / sy;
            // A partial block's shadow ray starts at the hit itself, not at the cell's face.
            boolean shadowed = lambert > 0 && inShadow(x + fx,
                top ? (partial ? hitY : by + 1) + 1e-4 : hitY,
                top ? hitZ : (partial ? hitZ : bz + 1) + 1e-4, sx, sy, sz);
            // Sky exposure is only traced when the style uses it; otherwise it counts as fully
            // open.
            float sky = style.skyOcclusion() > 0
                ? (top ? skyTop(x, by + 1, bz, fx, hitZ - bz) : skySouth(x, by, bz + 1, fx, hitY - by))
                : 1;
            // Sets light from sun, shadow, occlusion, sky, emission, face factor and height.
            lighting.surface(lambert, shadowed, ao, sky, emission, top ? 1 : SIDE, hitY, light);
            // The brighter of the neighbour's block light and the block's own emission, summed per
            // pixel by bakePixels.
            outBlockLight = Math.max(reader.blockLight(x, frontY, frontZ), looks.emission[id]);
            outR = albedoR * light[0];
            outG = albedoG * light[1];
            outB = albedoB * light[2];
        }
    }

    /** Blends water over the current out colour by the depth the ray travelled in it. */
    private void mixWater(int waterId, int x, int by, int bz, double u, double y0, double z0, double tEntry, double tHit, int sample) {
        // Water colour is read before later steps replace albedoR/G/B.
        albedo(waterId, x, bz, true);
        float wr = albedoR;
        float wg = albedoG;
        float wb = albedoB;

        float light;
        if (lit) {
            // Lit tiles light water from the cell above its entry, faded with depth in the depth
            // look.
            light = Lighting.caveWater(reader.blockLight(x, by + 1, bz), reader.skyLight(x, by + 1, bz))
                * (depthLook ? caveFade(y0 - tEntry * sin) : 1);
        } else {
            // One shadow test at the water's entry point.
            double sy = sunY + SUN_JITTER[sample][1];
            // Only the sun's height is jittered here; the shadow ray starts at the water's entry
            // point.
            double ox = u;
            double oy = y0 - tEntry * sin + 1e-4;
            double oz = z0 - tEntry * cos;
            boolean shadow = inShadow(ox, oy, oz, sunX, sy, sunZ);
            float ambient = style.ambient();
            float occlusion = style.skyOcclusion();
            if (occlusion > 0) {
                // Sky exposure at the water surface; u - x is the hit's x fraction.
                float sky = skyTop(x, by + 1, bz, u - x, oz - bz);
                ambient *= 1 - occlusion * (1 - (0.15f + 0.85f * sky));
            }
            light = ambient + (shadow ? 0 : style.sunStrength());
            float heightShade = style.heightShade();
            if (heightShade != 0) {
                // Height shading scales by (y - 64) / 64 clamped to ±1; strength 0.1 at y 96
                // brightens by 5%.
                light *= 1 + heightShade * (float)Math.max(-1, Math.min(1, ((float)(by + 1) - 64) / 64));
            }
        }

        // Distance through water in ray units, never negative.
        double depth = Math.max(0, tHit - tEntry);
        outWater = (float) depth;
        if (style.clearWater()) {
            // Per-channel extinction: channels weaker in the water's tint die out faster.
            float peak = Math.max(1e-4f, Math.max(wr, Math.max(wg, wb)));
            // A channel weaker relative to the water's peak fades faster: for tint (0.1, 0.3, 0.5)
            // red's rate is 0.52 and blue's 0.16, so 2 units keep ≈ 0.35 and ≈ 0.73.
            float tr = (float) Math.exp(-depth * (0.45 * (1 - wr / peak) + 0.16));
            float tg = (float) Math.exp(-depth * (0.45 * (1 - wg / peak) + 0.16));
            float tb = (float) Math.exp(-depth * (0.45 * (1 - wb / peak) + 0.16));
            // Light of the deep-water colour, falling to 30% at great depth.
            float deep = light * (float)(0.3 + 0.7 * Math.exp(-depth / 18));
            float l = luminance(wr, wg, wb);
            // The deep colour pushes saturation up by 1.2 about its luminance.
            float deepR = Math.max(0, l + (wr - l) * 1.2f) * deep;
            float deepG = Math.max(0, l + (wg - l) * 1.2f) * deep;
            float deepB = Math.max(0, l + (wb - l) * 1.2f) * deep;
            outR = outR * tr + deepR * (1 - tr);
            outG = outG * tg + deepG * (1 - tg);
            outB = outB * tb + deepB * (1 - tb);
            return;
        }
        // Opaque water: alpha 1 - exp(-0.2 · depth) held to 0.5..0.94; depth 10 gives 0.86, depth
        // 1 the floor 0.5.
        float a = (float) Math.max(0.5, Math.min(0.94, 1 - Math.exp(-0.2 * depth)));

        outR = outR * (1 - a) + wr * light * a;
        outG = outG * (1 - a) + wg * light * a;
        outB = outB * (1 - a) + wb * light * a;
    }

    /**
     * Shadow rays test partial blocks against their boxes and run up to 40 blocks in 96 steps.
     */
    private boolean inShadow(double ox, double oy, double oz, double dx, double dy, double dz) {
        return blocked(ox, oy, oz, dx, dy, dz, SHADOW_DISTANCE, SHADOW_STEPS, true);
    }

    /**
     * Bilinear sky exposure over a top face from its four corners, x across and z down.
     */
    private float skyTop(int x, int y, int z, double fx, double fz) {
        return bilinear(skyAt(x, y, z), skyAt(x + 1, y, z), skyAt(x, y, z + 1), skyAt(x + 1, y, z + 1), fx, fz);
    }

    private float skySouth(int x, int y, int z, double fx, double fy) {
        // Upper corners first: fy grows upward on the face.
        return bilinear(
            skyAt(x, y + 1, z), skyAt(x + 1, y + 1, z), skyAt(x, y, z), skyAt(x + 1, y, z), fx, 1 - fy);
    }

    /**
     * Exposure of one block corner, cached under the same 26/26/12-bit key as fogCell.
     */
    float skyAt(int x, int y, int z) {
        long key = (long) (x & 0x3FFFFFF) << 38 | (long) (z & 0x3FFFFFF) << 12 | y + 2048 & 0xFFF;
        float cached = skyAtCorner.getOrDefault(key, -1f);
        if (cached >= 0) {
            return cached;
        }

        double open = 0;
        double total = 0;
        for (int i = 0; i < SKY_RAYS.length; i++) {
            double[] d = SKY_RAYS[i];
            // Each ray starts 0.001 off the corner and reaches 12 blocks in up to 36 steps;
            // partial blocks block like full ones.
            if (!blocked(x + d[0] * 0.001, y + d[1] * 0.001, z + d[2] * 0.001, d[0], d[1], d[2], SKY_REACH, SKY_REACH * 3, false)) {
                open += SKY_WEIGHTS[i];
            }
            total += SKY_WEIGHTS[i];
        }

        // Share of weight whose rays escape, in 0..1.
        float sky = (float)(open / total);
        skyAtCorner.put(key, sky);
        return sky;
    }

    /**
     * Amanatides &amp; Woo DDA from (ox, oy, oz) along the direction. Unknown blocks count
     * as open.
     *
     * @param shapes whether partial blocks are tested against their boxes; otherwise they
     * block like full blocks
     */
    private boolean blocked(double ox, double oy, double oz, double dx, double dy, double dz, double distance, int steps, boolean shapes) {
        // Reciprocals of the direction; zero components give infinities, handled by the dx == 0
        // branches below.
        double ix = 1 / dx;
        double iy = 1 / dy;
        double iz = 1 / dz;
        int cx = (int)Math.floor(ox);
        int cy = (int)Math.floor(oy);
        int cz = (int)Math.floor(oz);

        // The start block counts only below the ray top and, on lifted tiles, below the lid.
        int start = cy < rayTop && (!lifted || cy < lid(cx, cz)) ? reader.solid(cx, cy, cz) : 0;
        // Solid 1 blocks at once; solid 2, a partial block, blocks only if the ray meets one of
        // its boxes when shapes are tested.
        if (start == 1 || (start == 2 && (!shapes || meetsShape(cx, cy, cz, ox, oy, oz, dx, dy, dz, ix, iy, iz)))) {
            return true;
        }
        // Nothing blocks above the highest solid top the ray's path can cross.
        int top = lifted ? Math.min(rayTop, startY) : rayTop;
        // Rays going up can also stop at the highest solid top of the chunks spanned by their
        // path's x–z box, padded one block.
        if (dy > 0) {
            double ex = ox + dx * distance;
            double ez = oz + dz * distance;
            double minX = Math.min(ox, ex);
            double maxX = Math.max(ox, ex);
            double minZ = Math.min(oz, ez);
            double maxZ = Math.max(oz, ez);
            top = Math.min(top, reader.solidTop((int)Math.floor(minX) - 1 >> 4, (int)Math.floor(minZ) - 1 >> 4,
                (int)Math.floor(maxX) + 1 >> 4, (int)Math.floor(maxZ) + 1 >> 4));
        }

        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;
        // t to cross one cell on each axis; an axis the ray does not move along never steps.
        double tDeltaX = dx == 0 ? Double.MAX_VALUE : Math.abs(ix);
        double tDeltaY = dy == 0 ? Double.MAX_VALUE : Math.abs(iy);
        double tDeltaZ = dz == 0 ? Double.MAX_VALUE : Math.abs(iz);
        // t to each axis's first cell boundary from the origin.
        double tMaxX = dx == 0 ? Double.MAX_VALUE : (dx > 0 ? cx + 1 - ox : ox - cx) * tDeltaX;
        double tMaxY = dy == 0 ? Double.MAX_VALUE : (dy > 0 ? cy + 1 - oy : oy - cy) * tDeltaY;
        double tMaxZ = dz == 0 ? Double.MAX_VALUE : (dz > 0 ? cz + 1 - oz : oz - cz) * tDeltaZ;

        for (int i = 0; i < steps; i++) {
            double t = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));
            // Past the ray's reach nothing counts.
            if (t > distance) {
                return false;
            }

            // Steps the axis with the smallest boundary; ties go to y before z, and x only when
            // strictly smallest.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                cx += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                cy += stepY;
                tMaxY += tDeltaY;
            } else {
                cz += stepZ;
                tMaxZ += tDeltaZ;
            }

            // At or above the top height nothing can block.
            if (cy >= top) {
                return false;
            }
            int solid = reader.solid(cx, cy, cz);
            // An unknown block ends the ray as open.
            if (solid == -1) {
                return false;
            }
            // On lifted tiles solids at or above the lid do not block.
            if ((!lifted || solid <= 0 || cy < lid(cx, cz)) && (solid == 1
                || solid == 2 && (!shapes || meetsShape(cx, cy, cz, ox, oy, oz, dx, dy, dz, ix, iy, iz)))) {
                // Same blocking rule as the start cell.
                return true;
            }
        }

        return false;
    }

    /** Whether the ray from (ox, oy, oz) meets any box of the block's shape. */
    private boolean meetsShape(int cx, int cy, int cz, double ox, double oy, double oz, double dx, double dy, double dz, double ix, double iy, double iz) {
        // An unknown or shapeless block counts as hit.
        int id = reader.state(cx, cy, cz);
        int shape = id < 0 ? 0 : looks.shape[id];
        if (shape == 0) {
            return true;
        }
        float[] boxes = looks.shapes[shape];
        double px = ox - cx;
        double py = oy - cy;
        double pz = oz - cz;
        for (int i = 0; i < boxes.length; i += 6) {
            // Slab test per box in the block's own coordinates; near starts at 0 so only entries
            // ahead of the origin count.
            double near = 0;
            double far = Double.MAX_VALUE;
            for (int axis = 0; axis < 3 && near <= far; axis++) {
                double p = axis == 0 ? px : axis == 1 ? py : pz;
                double d = axis == 0 ? dx : axis == 1 ? dy : dz;
                double inv = axis == 0 ? ix : axis == 1 ? iy : iz;
                double min = boxes[i + axis];
                double max = boxes[i + 3 + axis];
                // A ray parallel to an axis misses when its origin lies outside that slab; far =
                // -1 forces the miss.
                if (d == 0) {
                    if (p < min || p > max) {
                        far = -1;
                    }
                } else {
                    double t0 = (min - p) * inv;
                    double t1 = (max - p) * inv;
                    near = Math.max(near, Math.min(t0, t1));
                    far = Math.min(far, Math.max(t0, t1));
                }
            }
            // Any box whose slabs overlap is a hit.
            if (near <= far) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slab test of the view ray against a partial block's boxes between tIn and tOut; the
     * earliest entry goes to shapeT and shapeTop.
     */
    private boolean enterShape(float[] boxes, double fx, double y0, double z0, int by, int bz, double tIn, double tOut, boolean inTop) {
        // Boxes are checked only where the ray's fixed x fraction lies inside them, since x does
        // not change along the view ray.
        double best = Double.MAX_VALUE;
        for (int i = 0; i < boxes.length; i += 6) {
            if (fx < boxes[i] || fx >= boxes[i + 3]) {
                continue;
            }
            // The ray meets the box's top plane at (y0 - by - maxY) / sin and its south plane at
            // (z0 - bz - maxZ) / cos.
            double tTop = (y0 - by - boxes[i + 4]) * invSin;
            double tSouth = (z0 - bz - boxes[i + 5]) * invCos;
            double enter = Math.max(tIn, Math.max(tTop, tSouth));
            double exit = Math.min(tOut, Math.min(
                (y0 - by - boxes[i + 1]) * invSin, (z0 - bz - boxes[i + 2]) * invCos));
            if (enter < exit && enter < best) {
                best = enter;
                // Entry at tIn means the box fills the cell's entry point, so the face is the
                // cell's entry face; otherwise the later plane wins. A bottom slab entered at y0 -
                // by = 1, z0 - bz = 0.8 with sin = cos ≈ 0.707 gives tTop ≈ 0.71 and tSouth ≈
                // -0.28: entered by the top.
                shapeTop = enter == tIn ? inTop : tTop >= tSouth;
            }
        }
        shapeT = best;
        return best != Double.MAX_VALUE;
    }

    /** Whether a block counts for ambient occlusion. */
    boolean occludes(int x, int y, int z) {
        // Any solid value, full or partial, occludes; unknown (-1) and open do not.
        return reader.solid(x, y, z) > 0;
    }

    /**
     * y is the open layer above the face; its four edge and four diagonal neighbours set the
     * corner levels.
     */
    private float ambientOcclusionTop(int x, int y, int z, double fx, double fz) {
        boolean n = occludes(x, y, z - 1);
        boolean s = occludes(x, y, z + 1);
        boolean w = occludes(x - 1, y, z);
        boolean e = occludes(x + 1, y, z);
        float nw = corner(w, n, occludes(x - 1, y, z - 1));
        float ne = corner(e, n, occludes(x + 1, y, z - 1));
        float sw = corner(w, s, occludes(x - 1, y, z + 1));
        float se = corner(e, s, occludes(x + 1, y, z + 1));
        return bilinear(nw, ne, sw, se, fx, fz);
    }

    /**
     * The face's south-side cell and its neighbours above, below and to the sides set the corners;
     * fy is flipped so upper corners weigh in at the top.
     */
    private float ambientOcclusionSouth(int x, int y, int z, double fx, double fy) {
        boolean up = occludes(x, y + 1, z);
        boolean down = occludes(x, y - 1, z);
        boolean w = occludes(x - 1, y, z);
        boolean e = occludes(x + 1, y, z);
        float tw = corner(w, up, occludes(x - 1, y + 1, z));
        float te = corner(e, up, occludes(x + 1, y + 1, z));
        float bw = corner(w, down, occludes(x - 1, y - 1, z));
        float be = corner(e, down, occludes(x + 1, y - 1, z));
        return bilinear(tw, te, bw, be, fx, 1 - fy);
    }

    /**
     * Two occluding sides give the darkest level whatever the diagonal; one side plus the diagonal
     * gives 0.74.
     */
    static float corner(boolean side1, boolean side2, boolean diagonal) {
        if (side1 && side2) {
            return AO_LEVELS[0];
        }
        return AO_LEVELS[3 - (side1 ? 1 : 0) - (side2 ? 1 : 0) - (diagonal ? 1 : 0)];
    }

    /**
     * a and b form the first edge and c and d the second; fx blends along each edge and fy between
     * them.
     */
    private static float bilinear(float a, float b, float c, float d, double fx, double fy) {
        float top = (float)(a + (b - a) * fx);
        float bottom = (float)(c + (d - c) * fx);
        return (float)(top + (bottom - top) * fy);
    }

    /**
     * Rec. 709 luminance weights on linear values.
     */
    private static float luminance(float r, float g, float b) {
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }

    /** Stable hash noise in [-1, 1] keyed on block coordinates. */
    static float blockNoise(int x, int y, int z) {
        // Mixes the three coordinates with large odd multipliers and xor-shifts so neighbours
        // differ.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        // The low 16 bits map 0 to -1 and 65535 to 1.
        return (h & 0xFFFF) / 32767.5f - 1;
    }

    /**
     * Encodes with this baker's style.
     */
    private int abgr(float r, float g, float b, int alpha) {
        return abgr(style, r, g, b, alpha);
    }

    /** Encodes linear RGB, after the style's saturation and exposure, as ABGR sRGB. */
    static int abgr(MapStyle style, float r, float g, float b, int alpha) {
        // Saturation scales the distance from luminance, so 0 gives grey; exposure then scales all
        // channels.
        float saturation = style.saturation();
        float exposure = style.exposure();
        float l = luminance(r, g, b);
        r = (l + (r - l) * saturation) * exposure;
        g = (l + (g - l) * saturation) * exposure;
        b = (l + (b - l) * saturation) * exposure;
        int ri = LINEAR_TO_SRGB[Math.min(4095, Math.max(0, (int)(r * 4095)))];
        int gi = LINEAR_TO_SRGB[Math.min(4095, Math.max(0, (int)(g * 4095)))];
        int bi = LINEAR_TO_SRGB[Math.min(4095, Math.max(0, (int)(b * 4095)))];
        // Packs alpha, blue, green, red from high byte to low.
        return alpha << 24 | bi << 16 | gi << 8 | ri;
    }

    /** Average alpha of each 8x8 pixel cell, one byte each. */
    private static byte[] coverage(int[] pixels, int width, int height) {
        // 8 × 8 cells: 4096 bytes for a whole tile, 16 for a 32-pixel block.
        int cellPixels = 8;
        int cellsX = width / cellPixels;
        int cellsY = height / cellPixels;
        byte[] out = new byte[cellsX * cellsY];
        for (int cy = 0; cy < cellsY; cy++) {
            for (int cx = 0; cx < cellsX; cx++) {
                int sum = 0;
                for (int y = 0; y < cellPixels; y++) {
                    int row = (cy * cellPixels + y) * width + cx * cellPixels;
                    for (int x = 0; x < cellPixels; x++) {
                        sum += pixels[row + x] >>> 24;
                    }
                }
                // Mean alpha 0..255 stored as a byte, so values above 127 read as negative when
                // signed.
                out[cy * cellsX + cx] = (byte)(sum / (cellPixels * cellPixels));
            }
        }
        return out;
    }
}
