/*
 * Turns one map tile's voxels into quad lists for an oblique view in which a block's top and south
 * faces are what can be seen. build gets a TileBaker, then walks every block column from originX -
 * 1 to originX + 128 with a Walk, going top-down plane by plane and tracking which z rows the view
 * reaches from above or from the south. The walk appends faces to the Mesh's opaque, water and
 * tinted Quads, and can fill a spot grid. Afterwards build adds shadow casters and a packed voxel
 * grid, or only caster bounds when lit, then fixes originZ and sorts the tinted quads by depth.
 * Each Quads owns off-heap memory that a Cleaner frees, or that freeFaces frees at once.
 */
package dev.selvevel.bake;

import dev.selvevel.Facing;
import dev.selvevel.MapStyle;
import dev.selvevel.Projection;
import dev.selvevel.data.ChunkSnapshot;

import java.lang.ref.Cleaner;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Holds only static code; the private constructor below keeps it from being created.
 */
public final class GpuMesher {
    private GpuMesher() {}

    /** Toggles for the air-row and bitset walks. */
    public static boolean AIR_ROWS = true;
    /**
     * Both toggles are static and read once at the start of each build. BITS only takes effect
     * when the air-row walk is also allowed and the tile has no depth look, because the bitset
     * walk relies on openFrom, which exists only then.
     */
    public static boolean BITS = true;

    // face identity
    public static final int TOP = 0, SOUTH = 1, WEST = 2, FLOOR = 3;

    // quad flags
    public static final int UNKNOWN = 1 << 0;
    /**
     * Each flag is its own bit, so several can share the flags slot of one quad; for example
     * OVERLAY, SLIME and SPAWN_AT_NIGHT together give 16 + 32 + 64 = 112.
     */
    public static final int LAVA = 1 << 1;
    public static final int CUT = 1 << 2;
    public static final int VOID = 1 << 3;       // open floor at the bottom of the walk
    public static final int OVERLAY = 1 << 4;    // face may carry overlay marks
    public static final int SLIME = 1 << 5;      // ...on a slime chunk
    public static final int SPAWN_AT_NIGHT = 1 << 6;
    public static final int SPAWN_ANY_TIME = 1 << 7;
    public static final int WATER_FACE = 1 << 8; // water face

    /** Water fog of war: no water... */
    private static final byte NO_WATER = 0;
    /** ...water that was seen... */
    private static final byte SEEN_WATER = 1;
    /** ...water never seen. */
    private static final byte UNSEEN_WATER = 2;

    /** Section words: unknown, nothing solid, and the partial flag. */
    public static final int SECTION_UNKNOWN = -2, SECTION_EMPTY = -1, SECTION_PARTIAL = Integer.MIN_VALUE;

    /**
     * Ints per quad: slots 0-2 hold x, y, z, slot 3 the face, 4 the color, 5 the ao corners, 6 the
     * light, 7 the flags, 8 and 9 the lo/hi shape bounds, and 10-13 the haze corners. One quad is
     * STRIDE * 4 = 56 bytes, the step used by the memory copies in reorder.
     */
    public static final int STRIDE = 14;

    /** Tolerance for spot rows on a block's edge. */
    private static final double EDGE = 1e-6;

    /**
     * A growable off-heap int array of quads; count is the number of quads written, not ints, so
     * quad q starts at int q * STRIDE.
     */
    public static final class Quads {
        /**
         * 56 * 1024 = 57344 ints, which is room for exactly 4096 quads of 14 ints before the first
         * doubling.
         */
        private static final int FIRST_INTS = 56 * 1024;
        /**
         * One Cleaner for all Quads, so its thread is shared rather than made per buffer.
         */
        private static final Cleaner CLEANER = Cleaner.create();
        // The buffer lives in a plain holder the cleaner can reach; the cleaner must not
        // capture the Quads (it runs once the Quads is past saving).
        private static final class Memory implements Runnable {
            /**
             * Set to null once freed, so a second run, whether from free or from the cleaner,
             * frees nothing twice.
             */
            @Nullable IntBuffer data;

            @Override
            public void run() {
                if (this.data != null) {
                    MemoryUtil.memFree(this.data);
                    this.data = null;
                }
            }
        }

        private final Memory memory = new Memory();
        /**
         * clean() runs Memory.run at most once, whichever of free or the cleaner gets there first.
         */
        private final Cleaner.Cleanable cleanable;
        public int count;

        Quads() {
            this.memory.data = MemoryUtil.memAllocInt(FIRST_INTS);
            // The holder is a static nested class and keeps no reference back to this Quads, so
            // the Quads can still become unreachable and be cleaned.
            this.cleanable = CLEANER.register(this, this.memory);
        }

        /**
         * The index is an int slot, not a quad number; for example the color of quad 3 is at 3 *
         * 14 + 4 = 46.
         */
        public int get(int i) {
            return this.memory.data.get(i);
        }

        /** Frees the buffer now, for goners that never reach the GPU. */
        void free() {
            // After this, data is null, so any later get, add or haze would fail; only call it on
            // a buffer nobody reads again.
            this.cleanable.clean();
        }

        /** Reorders the quads: {@code faces[k]} is the old index written to k. One copy. */
        void reorder(int[] faces) {
            // Builds the new order in a second buffer of the same capacity, then frees the old
            // one. faces should list every quad once, since only faces.length quads are copied;
            // with faces = {2, 0, 1}, old quad 2 becomes quad 0.
            IntBuffer from = this.memory.data;
            IntBuffer to = MemoryUtil.memAllocInt(from.capacity());
            long src = MemoryUtil.memAddress(from);
            long dst = MemoryUtil.memAddress(to);
            for (int q = 0; q < faces.length; q++) {
                // Byte offsets are computed in long, so large quad indices times 56 cannot
                // overflow int.
                MemoryUtil.memCopy(src + (long) faces[q] * STRIDE * 4, dst + (long) q * STRIDE * 4, STRIDE * 4L);
            }
            // Swapping the holder's buffer means the registered cleaner frees the new buffer, not
            // the one already freed below.
            this.memory.data = to;
            MemoryUtil.memFree(from);
        }

        void add(int x, int y, int z, int face, int color, int ao, int light, int flags) {
            // Plain quads cover the whole face, from offset 0 to ShapeFaces.FULL_HI.
            add(x, y, z, face, color, ao, light, flags, 0, ShapeFaces.FULL_HI);
        }

        /**
         * Appends a quad of {@link #STRIDE} ints, growing the buffer as needed; the last four
         * are left zero for {@link #haze}.
         */
        void add(int x, int y, int z, int face, int color, int ao, int light, int flags, int lo, int hi) {
            // The buffer doubles when the next quad would not fit; starting at 57344 ints, adding
            // quad 4096 needs ints 57344..57357 and triggers a realloc to 114688.
            int i = this.count * STRIDE;
            IntBuffer data = this.memory.data;
            // memRealloc may move the block, so the holder is updated too; otherwise the cleaner
            // would free a stale address.
            if (i + STRIDE > data.capacity()) {
                data = MemoryUtil.memRealloc(data, data.capacity() * 2);
                this.memory.data = data;
            }
            data.put(i, x);
            data.put(i + 1, y);
            data.put(i + 2, z);
            data.put(i + 3, face);
            data.put(i + 4, color);
            data.put(i + 5, ao);
            data.put(i + 6, light);
            data.put(i + 7, flags);
            data.put(i + 8, lo);
            data.put(i + 9, hi);
            // Haze slots start at zero and are only filled when haze is called right after this
            // add.
            data.put(i + 10, 0);
            data.put(i + 11, 0);
            data.put(i + 12, 0);
            data.put(i + 13, 0);
            this.count++;
        }

        /** Sets the haze corners on the last quad added. */
        void haze(int a, int b, int c, int d) {
            // Writes into the last quad added, so it must follow an add to the same Quads; with
            // count 0 the index would be -14.
            int i = (this.count - 1) * STRIDE;
            IntBuffer data = this.memory.data;
            data.put(i + 10, a);
            data.put(i + 11, b);
            data.put(i + 12, c);
            data.put(i + 13, d);
        }
    }

    /**
     * The result of one build: four quad buffers, bounds for the shadow casters and the voxel
     * grid, and the per-tile settings that went into them. Its off-heap buffers are freed by the
     * cleaner or by freeFaces.
     */
    public static final class Mesh {
        public final TileKey key;
        public final int topY;
        public final int minY;
        public final double sin;
        public final double cos;
        public final boolean lit;
        public boolean lifted;
        public boolean depthLook;
        /** The source's roof, or MIN_VALUE for none. */
        public int roof;
        public final boolean cave;
        /**
         * True when startY <= limitY, which leaves no plane to walk; build then skips every column
         * and spot grid.
         */
        public final boolean empty;
        /**
         * When set, 512 rows by 128 columns, indexed row * 128 + column, the same layout that
         * build and meet use.
         */
        public int @Nullable [] spots;
        /**
         * Set whenever the walk meets a case it cannot mesh, such as more than four rock intervals
         * or a cave cut.
         */
        public boolean traceInstead;

        /**
         * All four buffers are allocated at construction, even for an empty or traced mesh, so
         * each holds 57344 ints of off-heap memory until freed.
         */
        public final Quads opaque = new Quads();
        public final Quads water = new Quads();
        public final Quads tinted = new Quads();
        public final Quads casters = new Quads();

        /** The lowest y with any face; MAX_VALUE when nothing got one. */
        public int lowestY = Integer.MAX_VALUE;

        /** The tile's first block column; 'originZ' is fixed at the end of the build. */
        public final int originX;
        public int originZ;
        public int casterX0, casterX1, casterZ0, casterZ1, casterY0, casterY1;

        /**
         * A table of section words followed by the mask data, filled by voxels; voxelCount is the
         * number of ints in use, not the array length.
         */
        public int[] voxels;
        public int voxelCount;
        public final int[] voxelOrigin = new int[3];
        public final int[] voxelSize = new int[3];

        /** The highest y the voxel grid covers. */
        public int rayTop;

        public long buildNanos;

        public @Nullable Overlays overlays;
        /**
         * Caches the slime-chunk answer per chunk key for this mesh, so each chunk is tested only
         * once per build.
         */
        private final Map<Long, Boolean> slimeChunks = new HashMap<>();

        Mesh(TileKey key, int topY, int minY, double sin, double cos, boolean lit, boolean cave, boolean empty) {
            this.key = key;
            this.topY = topY;
            this.minY = minY;
            this.sin = sin;
            this.cos = cos;
            this.lit = lit;
            this.cave = cave;
            this.empty = empty;
            // The tile's u range starts at minU, and its first block column is the floor of it;
            // for example minU = -3.5 gives -4.
            this.originX = (int) Math.floor(key.minU());
        }

        /** Frees the quad buffers of a build that will never reach the GPU. */
        public void freeFaces() {
            this.opaque.free();
            this.water.free();
            this.tinted.free();
            this.casters.free();
        }
    }

    /**
     * The lowest and highest z rows a tile's v range can touch at a given y, with one row
     * of margin each way.
     */
    private static int zLow(double minV, int y, double sin, double cos) {
        // With the view line v = z * sin - y * cos, a cell at height y can show v when z is near
        // (v + y * cos) / sin. For example sin 0.8, cos 0.6, minV 10 and y 5 give floor(13 / 0.8)
        // - 1 = 16 - 1 = 15.
        return (int) Math.floor((minV + y * cos) / sin) - 1;
    }

    /**
     * Uses the top of the cell (y + 1) and adds a row; with maxV 138, y 5, sin 0.8 and cos 0.6 it
     * gives floor(141.6 / 0.8) + 1 = 178.
     */
    private static int zHigh(double maxV, int y, double sin, double cos) {
        return (int) Math.floor((maxV + (y + 1) * cos) / sin) + 1;
    }

    public static Mesh build(TileKey key, ChunkSource source, BlockLooks looks, boolean fogOfWar, @Nullable Overlays overlays) {
        return build(key, source, looks, fogOfWar, overlays, null, false);
    }

    public static Mesh build(TileKey key, ChunkSource source, BlockLooks looks, boolean fogOfWar,
                             @Nullable Overlays overlays, int @Nullable [] savedSpots, boolean spots) {
        // Timing covers the whole build, including the spot rechecks, casters, voxels and sort.
        long start = System.nanoTime();
        TileBaker helper = TileBaker.forMeshing(key, source, looks, fogOfWar, savedSpots);
        VoxelReader reader = helper.reader;
        MapStyle style = MapStyle.get();
        double sin = Projection.sin();
        double cos = Projection.cos();
        int startY = helper.startY;
        int limitY = helper.limitY;
        boolean lit = helper.lit;
        boolean fog = helper.fogOfWar;
        // empty is decided here from the helper's y range, so every later step can test
        // mesh.empty.
        Mesh mesh = new Mesh(key, startY, limitY, sin, cos, lit, helper.cave, startY <= limitY);
        mesh.overlays = overlays;
        mesh.lifted = helper.lifted;
        mesh.depthLook = helper.depthLook;
        // The early return leaves the mesh with empty buffers and traceInstead set; roof, rayTop,
        // casters and voxels are not filled.
        if (helper.caveCut != null) {
            // A cave cut is left to the trace path.
            mesh.traceInstead = true;
            return mesh;
        }
        mesh.roof = source.roof();
        // In the lifted view the ray top is capped at startY, the top of the walk.
        mesh.rayTop = helper.lifted
                ? Math.min(helper.rayTop, startY)
                : helper.rayTop;

        // A tile spans 128 units of v and 128 block columns; the column loop below also visits x0
        // - 1 and x1, 130 columns in all.
        double minV = key.minV();
        double maxV = minV + 128;
        int x0 = mesh.originX;
        int x1 = x0 + 128;
        // zBase is the lowest row the bottom plane can reach, less two more; zSpan runs to the
        // highest row of the top plane with three spare, so index i + 1 for a south neighbour
        // stays inside every per-row array.
        int zBase = zLow(minV, limitY, sin, cos) - 2;
        int zSpan = zHigh(maxV, startY, sin, cos) - zBase + 3;

        // per-row state of the current and the previous y plane
        boolean[] aboveOpen = new boolean[zSpan];
        boolean[] hereOpen = new boolean[zSpan];
        boolean[] aboveRock = new boolean[zSpan];
        boolean[] hereRock = new boolean[zSpan];
        double cot = cos / sin;
        // Rock ray u intervals per row, up to four (lo, hi) pairs; more falls back to tracing.
        double[][] aboveRockU = new double[zSpan][8];
        double[][] hereRockU = new double[zSpan][8];
        int[] aboveRockN = new int[zSpan];
        int[] hereRockN = new int[zSpan];
        double[] rockIn = new double[8];
        int[] pieces = new int[10];
        boolean[] aboveWater = new boolean[zSpan];
        boolean[] hereWater = new boolean[zSpan];
        byte[] aboveFirstWater = new byte[zSpan]; // fog-of-war water state per row
        byte[] hereFirstWater = new byte[zSpan];
        int fx0 = Integer.MAX_VALUE, fx1 = Integer.MIN_VALUE, fy0 = Integer.MAX_VALUE, fy1 = Integer.MIN_VALUE;
        int fz0 = Integer.MAX_VALUE, fz1 = Integer.MIN_VALUE;
        // Whole-row air skipping needs a plain view: not lit, not lifted, no fog of war, and air
        // must have kind 0 so it simply lets the view pass.
        boolean airRows = AIR_ROWS && !lit && !helper.lifted && !fog && looks.kind[VoxelReader.AIR_ID] == 0;
        int[] openFrom = airRows ? new int[zSpan] : null;
        boolean sky = BITS && airRows && !helper.depthLook;
        Walk walk = new Walk(mesh, helper, reader, source, looks, style, sin, cos, cot, startY, limitY,
                lit, fog, helper.lifted, minV, maxV, x0, zBase, zSpan, airRows, openFrom,
                aboveOpen, hereOpen, aboveRock, hereRock, aboveRockU, hereRockU, aboveRockN, hereRockN,
                rockIn, pieces, aboveWater, hereWater, aboveFirstWater, hereFirstWater);
        // The spot grid is only filled on the bitset path for level-0 tiles under open sky, with
        // no cave, no roof and no tall builds, and only when the caller asked for spots.
        if (spots && sky && !mesh.empty && key.lod() == 0 && !helper.cave && source.roof() == Integer.MIN_VALUE && !helper.tallBuilds()) {
            // 65536 = 512 spot rows times 128 columns; unmet has 8 longs = 512 bits, one per row,
            // reused for each column.
            walk.spots = new int[65536];
            walk.unmet = new long[8];
        }
        // The condition stops the loop at once for an empty mesh, and every column is walked left
        // to right into the same Walk, whose bounds grow across columns.
        for (int x = x0 - 1; x <= x1 && !mesh.empty; x++) {
            if (sky) {
                walk.skyColumn(x);
            } else {
                walk.column(x);
            }
        }
        fx0 = walk.fx0;
        fx1 = walk.fx1;
        fy0 = walk.fy0;
        fy1 = walk.fy1;
        fz0 = walk.fz0;
        fz1 = walk.fz1;
        if (walk.spots != null) {
            // Rows that meet left on a block edge are answered here by picking; i / 128 is the row
            // and i % 128 the column, sampled at the middle of the column's u.
            if (walk.rechecks > 0) {
                MapPick pick = new MapPick(source, looks, key, fogOfWar)
                        .passWhereSaved(savedSpots);
                for (int k = 0; k < walk.rechecks; k++) {
                    int i = walk.recheck[k];
                    double v = TileSpots.v(minV, i / 128);
                    // Case 1 writes the same value as rows that no block answered in skyColumn,
                    // and the default writes the same value meet uses for unknown blocks.
                    walk.spots[i] = switch (pick.pick(key.minU() + i % 128 + 0.5, v)) {
                        case 0 -> TileSpots.encode(pick.y, pick.z, v);
                        case 1 -> 1 << 24;
                        default -> 50331648;
                    };
                }
            }
            mesh.spots = walk.spots;
        }

        // When lit and not lifted, no caster quads or voxel grid are built; the caster bounds
        // simply cover the box the walk used.
        if (lit && !helper.lifted) {
            mesh.casterX0 = x0 - 1;
            mesh.casterX1 = x1 + 2;
            mesh.casterZ0 = zBase;
            mesh.casterZ1 = zBase + zSpan;
            mesh.casterY0 = limitY;
            mesh.casterY1 = startY;
        } else {
            // casters must run after the walk, because it starts from mesh.lowestY; the voxel grid
            // is only built if some cell was reached, meaning fx0 <= fx1.
            casters(mesh, helper, reader, looks, style, x0, x1, minV, maxV, source.minY());
            if (fx0 <= fx1) {
                voxels(mesh, helper, reader, fx0, fx1, fy0, fy1, fz0, fz1);
            }
        }
        // originZ is rounded down to a multiple of 16 below both zBase and the casters' first row;
        // for example a minimum of -37 gives floorDiv(-37, 16) = -3, so -48.
        mesh.originZ = Math.floorDiv(Math.min(zBase, mesh.casterZ0), 16) * 16;
        // voxels stored sz0 as an absolute section, so subtracting originZ >> 4 (-3 for -48) makes
        // it relative; this must follow the line above.
        if (mesh.voxels != null) {
            // the voxel z origin is kept relative to originZ, in sections
            mesh.voxelOrigin[2] -= mesh.originZ >> 4;
        }

        // tinted quads blend, so they are kept in depth order
        sortNearToFar(mesh.tinted, sin, cos);
        // Sorting happens last so the order covers every tinted quad from every column.
        mesh.buildNanos = System.nanoTime() - start;
        return mesh;
    }

    /**
     * Walks a tile's block columns from the top down, emitting the faces seen along the
     * view direction.
     */
    private static final class Walk {
        private final Mesh mesh;
        private final TileBaker helper;
        private final VoxelReader reader;
        private final ChunkSource source;
        private final BlockLooks looks;
        private final MapStyle style;
        private final double sin;
        private final double cos;
        private final double cot;
        private final int startY;
        private final int limitY;
        private final boolean lit;
        private final boolean fog;
        private final boolean lifted;
        private final double minV;
        private final double maxV;
        private final int x0;
        private final int zBase;
        private final int zSpan;
        private final boolean airRows;
        private final int @Nullable [] openFrom;
        private final boolean[] aboveOpen;
        private final boolean[] hereOpen;
        private final boolean[] aboveRock;
        private final boolean[] hereRock;
        private final double[][] aboveRockU;
        private final double[][] hereRockU;
        private final int[] aboveRockN;
        private final int[] hereRockN;
        private final double[] rockIn;
        private final int[] pieces;
        private final boolean[] aboveWater;
        private final boolean[] hereWater;
        private final byte[] aboveFirstWater;
        private final byte[] hereFirstWater;
        /**
         * Set by build only for spot tiles; skyColumn fills it through meet, and build resolves
         * the recheck list afterwards.
         */
        int @Nullable [] spots;
        long @Nullable [] unmet;
        /**
         * Grows by doubling in meet; rechecks is the number of entries in use.
         */
        int[] recheck = new int[16];
        int rechecks;
        /**
         * Created on the first skyColumn call and reused, since zSpan is the same for every column
         * of the build.
         */
        private long @Nullable [] aboveBits;
        private long @Nullable [] hereBits;
        /**
         * Index ranges of the water arrays that may hold true; MAX_VALUE and -1 mean none. They
         * let skyColumn clear only those cells instead of the whole arrays.
         */
        private int aboveWaterLo = Integer.MAX_VALUE, aboveWaterHi = -1;
        private int hereWaterLo = Integer.MAX_VALUE, hereWaterHi = -1;
        /**
         * Bounds of every reached cell across all columns so far; build copies them out to size
         * the voxel grid.
         */
        int fx0 = Integer.MAX_VALUE, fx1 = Integer.MIN_VALUE, fy0 = Integer.MAX_VALUE, fy1 = Integer.MIN_VALUE;
        int fz0 = Integer.MAX_VALUE, fz1 = Integer.MIN_VALUE;

        Walk(Mesh mesh, TileBaker helper, VoxelReader reader, ChunkSource source, BlockLooks looks, MapStyle style,
             double sin, double cos, double cot, int startY, int limitY, boolean lit, boolean fog, boolean lifted,
             double minV, double maxV, int x0, int zBase, int zSpan, boolean airRows, int @Nullable [] openFrom,
             boolean[] aboveOpen, boolean[] hereOpen, boolean[] aboveRock, boolean[] hereRock,
             double[][] aboveRockU, double[][] hereRockU, int[] aboveRockN, int[] hereRockN,
             double[] rockIn, int[] pieces, boolean[] aboveWater, boolean[] hereWater,
             byte[] aboveFirstWater, byte[] hereFirstWater) {
            this.mesh = mesh;
            this.helper = helper;
            this.reader = reader;
            this.source = source;
            this.looks = looks;
            this.style = style;
            this.sin = sin;
            this.cos = cos;
            this.cot = cot;
            this.startY = startY;
            this.limitY = limitY;
            this.lit = lit;
            this.fog = fog;
            this.lifted = lifted;
            this.minV = minV;
            this.maxV = maxV;
            this.x0 = x0;
            this.zBase = zBase;
            this.zSpan = zSpan;
            this.airRows = airRows;
            this.openFrom = openFrom;
            this.aboveOpen = aboveOpen;
            this.hereOpen = hereOpen;
            this.aboveRock = aboveRock;
            this.hereRock = hereRock;
            this.aboveRockU = aboveRockU;
            this.hereRockU = hereRockU;
            this.aboveRockN = aboveRockN;
            this.hereRockN = hereRockN;
            this.rockIn = rockIn;
            this.pieces = pieces;
            this.aboveWater = aboveWater;
            this.hereWater = hereWater;
            this.aboveFirstWater = aboveFirstWater;
            this.hereFirstWater = hereFirstWater;
        }

        /**
         * Copies fields into locals; the above/here arrays are then swapped as locals per plane,
         * so the fields keep their original arrays. That is safe because every array is refilled
         * before use, the above ones at the start of the column and the here ones at each plane.
         */
        void column(int x) {
            Mesh mesh = this.mesh;
            TileBaker helper = this.helper;
            VoxelReader reader = this.reader;
            ChunkSource source = this.source;
            BlockLooks looks = this.looks;
            MapStyle style = this.style;
            double sin = this.sin;
            double cos = this.cos;
            double cot = this.cot;
            int startY = this.startY;
            int limitY = this.limitY;
            boolean lit = this.lit;
            boolean fog = this.fog;
            boolean lifted = this.lifted;
            double minV = this.minV;
            double maxV = this.maxV;
            int zBase = this.zBase;
            int zSpan = this.zSpan;
            boolean airRows = this.airRows;
            int[] openFrom = this.openFrom;
            boolean[] aboveOpen = this.aboveOpen;
            boolean[] hereOpen = this.hereOpen;
            boolean[] aboveRock = this.aboveRock;
            boolean[] hereRock = this.hereRock;
            double[][] aboveRockU = this.aboveRockU;
            double[][] hereRockU = this.hereRockU;
            int[] aboveRockN = this.aboveRockN;
            int[] hereRockN = this.hereRockN;
            double[] rockIn = this.rockIn;
            int[] pieces = this.pieces;
            boolean[] aboveWater = this.aboveWater;
            boolean[] hereWater = this.hereWater;
            byte[] aboveFirstWater = this.aboveFirstWater;
            byte[] hereFirstWater = this.hereFirstWater;
            int fx0 = this.fx0;
            int fx1 = this.fx1;
            int fy0 = this.fy0;
            int fy1 = this.fy1;
            int fz0 = this.fz0;
            int fz1 = this.fz1;
            // openFrom[i] is the y from which row i of this column is open air up to the sky, or
            // MAX_VALUE when the chunk has no table.
            if (airRows) {
                int[] open = null;
                for (int i = 0; i < zSpan; i++) {
                    int z = zBase + i;
                    // A new table is read at the first row and each time z crosses into a new
                    // chunk, at z & 15 == 0.
                    if (i == 0 || (z & 15) == 0) {
                        open = reader.openFrom(x >> 4, z >> 4);
                    }
                    // For x 35 and z -3 the cell is (13 << 4) | 3 = 211 in the table of chunk (2,
                    // -1).
                    openFrom[i] = open == null ? Integer.MAX_VALUE : open[((z & 15) << 4) | (x & 15)];
                }
            }
            // Above the top plane every row counts as open sky, unless lit, when every row starts
            // as rock with a count of -1 instead.
            Arrays.fill(aboveOpen, !lit);
            Arrays.fill(aboveRock, lit);
            Arrays.fill(aboveRockN, -1);
            Arrays.fill(aboveWater, false);
            Arrays.fill(aboveFirstWater, NO_WATER);
            // aboveLo and aboveHi are the index range the previous plane reached; the first plane
            // may use them all.
            int aboveLo = 0, aboveHi = zSpan - 1;
            for (int y = startY - 1; y >= limitY; y--) {
                int hereLo = Integer.MAX_VALUE, hereHi = -1;
                // Each plane has its own reachable rows, shifting with y.
                int lo = zLow(minV, y, sin, cos);
                int hi = zHigh(maxV, y, sin, cos);
                Arrays.fill(hereOpen, false);
                Arrays.fill(hereRock, false);
                Arrays.fill(hereRockN, 0);
                Arrays.fill(hereWater, false);
                Arrays.fill(hereFirstWater, NO_WATER);
                boolean any = false;
                // When the row above was open and every cell here is open air, the whole
                // row opens at once.
                if (airRows) {
                    // Once one plane fails the test, the local airRows stays false for the rest of
                    // this column, so deeper planes take the cell-by-cell walk.
                    airRows = aboveOpen[hi - zBase];
                    for (int i = lo - zBase; i <= hi - zBase && airRows; i++) {
                        airRows = openFrom[i] <= y;
                    }
                    if (airRows) {
                        // Every reachable row opens at once; the row loop then starts at lo - 1
                        // and does nothing for this plane.
                        Arrays.fill(hereOpen, lo - zBase, hi - zBase + 1, true);
                        hereLo = lo - zBase;
                        hereHi = hi - zBase;
                        any = true;
                        fy0 = Math.min(fy0, y);
                        fy1 = Math.max(fy1, y + 1);
                        fx0 = Math.min(fx0, x);
                        fx1 = Math.max(fx1, x);
                        fz0 = Math.min(fz0, lo);
                        fz1 = Math.max(fz1, hi);
                    }
                }
                // Walk the rows from the highest one the plane above reached; stop once
                // neither above nor south can reach further.
                for (int z = airRows ? lo - 1 : Math.min(hi, zBase + aboveHi); z >= lo; z--) {
                    // Rows are walked from high z to low, so the south neighbour i + 1 is already
                    // settled when row i is checked.
                    int i = z - zBase;
                    // Below aboveLo the plane above reached nothing, so a cell can only be reached
                    // from the south; if row hi has no south neighbour, or that neighbour is
                    // neither open nor rock, no lower row can be reached either.
                    if (i < aboveLo && (z >= hi || (!hereOpen[i + 1] && !hereRock[i + 1]))) {
                        break;
                    }
                    boolean openAbove = aboveOpen[i];
                    // The top row hi has no south neighbour in this plane; the guard also keeps i
                    // + 1 from being read for it.
                    boolean openSouth = z < hi && hereOpen[i + 1];
                    boolean rockAbove = aboveRock[i];
                    boolean rockSouth = z < hi && hereRock[i + 1];
                    boolean fromAbove = openAbove || rockAbove;
                    boolean fromSouth = openSouth || rockSouth;
                    // An unreached cell adds no faces and no bounds and stays closed.
                    if (!(fromAbove || fromSouth)) {
                        continue;
                    }
                    // the rock rays entering this cell
                    int rockN = 0;
                    // Rays entering from above and from the south are merged into rockIn; rockN is
                    // the number of (lo, hi) pairs.
                    if (rockAbove || rockSouth) {
                        rockN = RockRays.enter(rockIn,
                                aboveRockU[i], rockAbove ? aboveRockN[i] : 0,
                                rockSouth ? hereRockU[i + 1] : null, rockSouth ? hereRockN[i + 1] : 0,
                                y, z, cot);
                        // More than four pairs will not fit the eight-slot arrays, so the tile is
                        // marked for tracing and -1 records rock without usable intervals.
                        if (rockN > 4) {
                            mesh.traceInstead = true;
                            rockN = -1;
                        }
                    }
                    // -1 means the block state is missing; the helper may still let the view
                    // through it as air.
                    int id = reader.state(x, y, z);
                    if (id == -1) {
                        // A missing block that does not pass gets unknown faces and stays closed,
                        // so the view stops here.
                        if (helper.passesMissing(y) || helper.passedWhenSaved(x, y, z)) {
                            id = VoxelReader.AIR_ID;
                        } else {
                            // a missing block shows as an unknown face
                            if (fromAbove) {
                                mesh.opaque.add(x, y, z, TOP, 0, 0, 0, UNKNOWN);
                            }
                            if (fromSouth) {
                                mesh.opaque.add(x, y, z, SOUTH, 0, 0, 0, UNKNOWN);
                            }
                            continue;
                        }
                    }
                    byte kind = looks.kind[id];
                    // Only kinds 1 and 4 take a shape from looks; any other kind is treated as a
                    // full cell.
                    int shape = kind == 1 || kind == 4 ? looks.shape[id] : 0;
                    // In the lifted view a non-solid cell under rock that is a pocket keeps
                    // carrying the rock rays, except on the first plane below startY.
                    if (lifted && rockN != 0 && kind != 1 && y + 1 < startY && reader.pocket(x, y, z)) {
                        keepRock(hereRock, hereRockU, hereRockN, i, rockIn, rockN);
                        any = true;
                        if (openAbove || openSouth) {
                            if (kind == 3) {
                                if (openAbove) {
                                    solidFace(mesh, helper, source, looks, style, id, x, y, z, true, kind, lit, fog, 0, ShapeFaces.FULL_HI, rockIn, rockN, cot, pieces);
                                }
                                if (openSouth) {
                                    solidFace(mesh, helper, source, looks, style, id, x, y, z, false, kind, lit, fog, 0, ShapeFaces.FULL_HI, rockIn, rockN, cot, pieces);
                                }
                                mesh.lowestY = Math.min(mesh.lowestY, y);
                            } else if (kind == 0 || ((kind == 5 || kind == 4) && shape == 0)) {
                                hereOpen[i] = true;
                                if (fog) {
                                    byte a = openAbove ? aboveFirstWater[i] : NO_WATER;
                                    byte b = openSouth ? hereFirstWater[i + 1] : NO_WATER;
                                    // SEEN wins over UNSEEN, which wins over no water; for example
                                    // UNSEEN from above and SEEN from the south give SEEN.
                                    hereFirstWater[i] = (byte) (a == SEEN_WATER || b == SEEN_WATER ? SEEN_WATER
                                            : a == UNSEEN_WATER || b == UNSEEN_WATER ? UNSEEN_WATER : NO_WATER);
                                }
                                if (kind != 0) {
                                    helper.albedo(id, x, z, true);
                                    // The alpha sets the blend weight: 102 for kind 5 and 64 for
                                    // kind 4.
                                    int color = encode(helper.albedoR, helper.albedoG, helper.albedoB, kind == 5 ? 102 : 64);
                                    if (openAbove) {
                                        tintedFace(mesh.tinted, x, y, z, true, color, rockIn, rockN, cot, pieces);
                                    }
                                    if (openSouth) {
                                        tintedFace(mesh.tinted, x, y, z, false, color, rockIn, rockN, cot, pieces);
                                    }
                                }
                            } else {
                                // Any other kind inside a rock pocket has no meshing rule here, so
                                // the tile falls back to tracing.
                                mesh.traceInstead = true;
                            }
                        }
                    } else if (shape != 0) {
                        // Shaped blocks emit their face pieces; inset pieces are drawn even from a
                        // closed side, since they sit inside the cell.
                        ShapeFaces sh = looks.faces(shape);
                        int wet = looks.wetShape[id];
                        boolean passes = false;
                        boolean traced = false;
                        boolean underside = false;
                        boolean reached;
                        if (kind == 1) {
                            if (rockN != 0) {
                                keepRock(hereRock, hereRockU, hereRockN, i, rockIn, rockN);
                                any = true;
                            }
                            reached = openAbove || openSouth;
                            // A ceiling seen from below passes the view on.
                            if (reached && (lifted || helper.depthLook)
                                    && reader.ceilingUnderside(x, y, z, helper.lid(x, z), limitY)) {
                                // The view passes on without drawing this block's faces; a
                                // waterlogged underside cannot be meshed, so it is traced.
                                passes = true;
                                underside = true;
                                if (wet >= 0) {
                                    mesh.traceInstead = true;
                                }
                            } else if (reached) {
                                mesh.lowestY = Math.min(mesh.lowestY, y);
                                for (int b = 0; b < sh.top.length; b += 2) {
                                    // A top piece is drawn when the cell is open above or the
                                    // piece is inset from the top.
                                    if (openAbove || ShapeFaces.inset(sh.top[b + 1], true)) {
                                        solidFace(mesh, helper, source, looks, style, id, x, y, z, true, kind, lit, fog, sh.top[b], sh.top[b + 1], rockIn, rockN, cot, pieces);
                                    }
                                }
                                for (int b = 0; b < sh.south.length; b += 2) {
                                    if (openSouth || ShapeFaces.inset(sh.south[b + 1], false)) {
                                        solidFace(mesh, helper, source, looks, style, id, x, y, z, false, kind, lit, fog, sh.south[b], sh.south[b + 1], rockIn, rockN, cot, pieces);
                                    }
                                }
                                passes = true;
                                // Waterlogged shape against rock with water below or north of it: traced.
                                if (wet >= 0 && rockN != 0 && (wet(reader, looks, x, y - 1, z) || wet(reader, looks, x, y, z - 1))) {
                                    // traced also stops the water faces below from being emitted
                                    // for this cell.
                                    traced = true;
                                    mesh.traceInstead = true;
                                }
                            }
                        } else {
                            // Non-solid shapes are reached by rock rays too, not only by open sky.
                            reached = fromAbove || fromSouth;
                            if (reached) {
                                helper.albedo(id, x, z, true);
                                int color = encode(helper.albedoR, helper.albedoG, helper.albedoB, 64);
                                // seen returns the pieces visible from this view angle: index 0
                                // holds top pieces, index 1 south pieces.
                                int[][] seen = sh.seen(sin, cos);
                                for (int b = 0; b < seen[0].length; b += 2) {
                                    if (fromAbove || ShapeFaces.inset(seen[0][b + 1], true)) {
                                        mesh.tinted.add(x, y, z, TOP, color, 0, 0, 0, seen[0][b], seen[0][b + 1]);
                                    }
                                }
                                for (int b = 0; b < seen[1].length; b += 2) {
                                    if (fromSouth || ShapeFaces.inset(seen[1][b + 1], false)) {
                                        mesh.tinted.add(x, y, z, SOUTH, color, 0, 0, 0, seen[1][b], seen[1][b + 1]);
                                    }
                                }
                                passes = true;
                            }
                        }
                        if (passes) {
                            hereOpen[i] = true;
                            any = true;
                            if (fog) {
                                byte a = openAbove ? aboveFirstWater[i] : NO_WATER;
                                byte c = openSouth ? hereFirstWater[i + 1] : NO_WATER;
                                hereFirstWater[i] = (byte) (a == SEEN_WATER || c == SEEN_WATER ? SEEN_WATER
                                        : a == UNSEEN_WATER || c == UNSEEN_WATER ? UNSEEN_WATER : NO_WATER);
                            }
                        }
                        // Water faces are skipped for an underside or traced cell, since the view
                        // there is handled elsewhere.
                        if (reached && !traced && !underside && wet >= 0) {
                            int[] wetTop = sh.wetTop;
                            int[] wetSouth = sh.wetSouth;
                            // water faces only outside the rock rays
                            if (kind == 1 && rockN != 0) {
                                // The shape's water pieces are cut to the parts outside the rock
                                // rays, so no water shows through rock.
                                wetTop = outsideRock(sh.wetTop, true, rockIn, rockN, y, z, cot, pieces);
                                wetSouth = outsideRock(sh.wetSouth, false, rockIn, rockN, y, z, cot, pieces);
                            }
                            waterCell(mesh, helper, reader, source, wet, x, y, z, i, fromAbove, fromSouth,
                                    openAbove, openSouth, aboveWater, hereWater, hereFirstWater, lit, fog,
                                    wetTop, wetSouth);
                            // Clearing the mark makes water under or behind this shape draw its
                            // own entry face, as if the view came from outside water.
                            if (sh.wetCut) {
                                hereWater[i] = false;
                            }
                        }
                        // Fog of war with rock, an open cell and water state together has no
                        // meshing rule, so the tile is traced.
                        if (fog && hereRock[i] && hereOpen[i] && hereFirstWater[i] != NO_WATER) {
                            mesh.traceInstead = true;
                        }
                    } else if (kind == 1) {
                        // A full solid block still carries rock rays down, so cells below can be
                        // cut correctly.
                        if (rockN != 0) {
                            keepRock(hereRock, hereRockU, hereRockN, i, rockIn, rockN);
                            any = true;
                        }
                        // A ceiling seen from below passes the view on.
                        if ((openAbove || openSouth) && (lifted || helper.depthLook)
                                && reader.ceilingUnderside(x, y, z, helper.lid(x, z), limitY)) {
                            // The view passes through the ceiling without drawing it, carrying the
                            // water state on as for open cells.
                            hereOpen[i] = true;
                            any = true;
                            if (fog) {
                                byte a = openAbove ? aboveFirstWater[i] : NO_WATER;
                                byte b = openSouth ? hereFirstWater[i + 1] : NO_WATER;
                                hereFirstWater[i] = (byte) (a == SEEN_WATER || b == SEEN_WATER ? SEEN_WATER
                                        : a == UNSEEN_WATER || b == UNSEEN_WATER ? UNSEEN_WATER : NO_WATER);
                            }
                        } else {
                            // Only sides reached through open cells are drawn; a side reached only
                            // by rock stays hidden.
                            if (openAbove) {
                                solidFace(mesh, helper, source, looks, style, id, x, y, z, true, kind, lit, fog, 0, ShapeFaces.FULL_HI, rockIn, rockN, cot, pieces);
                            }
                            if (openSouth) {
                                solidFace(mesh, helper, source, looks, style, id, x, y, z, false, kind, lit, fog, 0, ShapeFaces.FULL_HI, rockIn, rockN, cot, pieces);
                            }
                            mesh.lowestY = Math.min(mesh.lowestY, y);
                        }
                    } else if (kind == 3) {
                        // Lava draws every reached side as a full face, rock-reached included,
                        // with no rock cut.
                        if (fromAbove) {
                            solidFace(mesh, helper, source, looks, style, id, x, y, z, true, kind, lit, fog);
                        }
                        if (fromSouth) {
                            solidFace(mesh, helper, source, looks, style, id, x, y, z, false, kind, lit, fog);
                        }
                        mesh.lowestY = Math.min(mesh.lowestY, y);
                    } else {
                        // Air, water, tinted kinds and any other kind not handled above let the
                        // view pass.
                        hereOpen[i] = true;
                        any = true;
                        if (fog) {
                            byte a = openAbove ? aboveFirstWater[i] : NO_WATER;
                            byte b = openSouth ? hereFirstWater[i + 1] : NO_WATER;
                            hereFirstWater[i] = (byte) (a == SEEN_WATER || b == SEEN_WATER ? SEEN_WATER
                                    : a == UNSEEN_WATER || b == UNSEEN_WATER ? UNSEEN_WATER : NO_WATER);
                        }
                        // Water keeps the view open while waterCell decides whether an entry face
                        // shows.
                        if (kind == 2) {
                            waterCell(mesh, helper, reader, source, id, x, y, z, i, fromAbove, fromSouth, openAbove, openSouth, aboveWater, hereWater, hereFirstWater, lit, fog);
                        } else if (kind == 5 || kind == 4) {
                            helper.albedo(id, x, z, true);
                            int weight = kind == 5 ? 102 : 64;
                            int color = encode(helper.albedoR, helper.albedoG, helper.albedoB, weight);
                            if (fromAbove) {
                                mesh.tinted.add(x, y, z, TOP, color, 0, 0, 0);
                            }
                            if (fromSouth) {
                                mesh.tinted.add(x, y, z, SOUTH, color, 0, 0, 0);
                            }
                        }
                    }
                    // Every reached cell that was not skipped for a missing block widens the
                    // bounds, solid ones included; y + 1 covers the top of the cell.
                    if (y < fy0) {
                        fy0 = y;
                    }
                    if (y + 1 > fy1) {
                        fy1 = y + 1;
                    }
                    fx0 = Math.min(fx0, x);
                    fx1 = Math.max(fx1, x);
                    fz0 = Math.min(fz0, z);
                    fz1 = Math.max(fz1, z);
                    // hereLo and hereHi become aboveLo and aboveHi for the next plane's early
                    // stop.
                    hereLo = Math.min(hereLo, i);
                    hereHi = Math.max(hereHi, i);
                }
                // At the rock limit, rock carried down is closed with a floor, and its rays are
                // dropped so deeper planes start without rock.
                if (y == helper.rockLimit && y > limitY) {
                    for (int z = hi; z >= lo; z--) { // floor under the rock at the rock limit
                        int i = z - zBase;
                        if (hereRock[i]) {
                            // An open cell whose rays overflowed earlier cannot be split, so the
                            // tile is traced.
                            if (hereOpen[i] && hereRockN[i] == -1) {
                                mesh.traceInstead = true;
                            } else if (hereOpen[i]) {
                                int n = RockRays.pieces(pieces, 0, true, FLOOR_LO, FLOOR_HI,
                                        hereRockU[i], hereRockN[i], y, z, cot, true);
                                // Only the floor pieces inside the rays (the last argument true)
                                // are drawn; open cells keep their other parts.
                                for (int b = 0; b < n; b += 2) {
                                    mesh.opaque.add(x, y, z, FLOOR, 0, 0, 0, fog ? UNKNOWN : CUT, pieces[b], pieces[b + 1]);
                                }
                            } else {
                                // A closed rock cell gets a full floor.
                                mesh.opaque.add(x, y, z, FLOOR, 0, 0, 0, fog ? UNKNOWN : CUT);
                            }
                            // Clearing here keeps rock from reaching the bottom floor below.
                            hereRock[i] = false;
                            hereRockN[i] = 0;
                        }
                    }
                }
                // The last plane closes every still-reached cell with a floor.
                if (y == limitY) { // the floor at the bottom of the walk
                    for (int z = hi; z >= lo; z--) {
                        int i = z - zBase;
                        if (hereRock[i] || hereOpen[i]) {
                            // Under fog of war the open floor shows as unknown unless seen water
                            // reached this row; for example UNSEEN water gives UNKNOWN.
                            int open = fog && hereFirstWater[i] != SEEN_WATER ? UNKNOWN : VOID;
                            // With usable rays the floor is split: the pieces inside the rays are
                            // cut rock, and the pieces outside them are open floor.
                            if (hereRock[i] && hereOpen[i] && hereRockN[i] != -1) {
                                // split into the pieces inside and outside the rock rays
                                int n = RockRays.pieces(pieces, 0, true, FLOOR_LO, FLOOR_HI,
                                        hereRockU[i], hereRockN[i], y, z, cot, true);
                                for (int b = 0; b < n; b += 2) {
                                    mesh.opaque.add(x, y, z, FLOOR, 0, 0, 0, fog ? UNKNOWN : CUT, pieces[b], pieces[b + 1]);
                                }
                                // The second call, with false, gives the pieces outside the rays.
                                n = RockRays.pieces(pieces, 0, true, FLOOR_LO, FLOOR_HI,
                                        hereRockU[i], hereRockN[i], y, z, cot, false);
                                for (int b = 0; b < n; b += 2) {
                                    mesh.opaque.add(x, y, z, FLOOR, 0, 0, 0, open, pieces[b], pieces[b + 1]);
                                }
                            } else {
                                // Rock without open cells, or with rays overflowed, gets a whole
                                // cut floor; open cells get the open floor flag.
                                mesh.opaque.add(x, y, z, FLOOR, 0, 0, 0, hereRock[i] ? (fog ? UNKNOWN : CUT) : open);
                            }
                        }
                    }
                }
                // After the swaps, this plane's arrays become the above arrays for the next plane,
                // and the old ones are reused for it.
                boolean[] t = aboveOpen; aboveOpen = hereOpen; hereOpen = t;
                t = aboveRock; aboveRock = hereRock; hereRock = t;
                double[][] ru = aboveRockU; aboveRockU = hereRockU; hereRockU = ru;
                int[] rn = aboveRockN; aboveRockN = hereRockN; hereRockN = rn;
                t = aboveWater; aboveWater = hereWater; hereWater = t;
                byte[] w = aboveFirstWater; aboveFirstWater = hereFirstWater; hereFirstWater = w;
                // The reached range also moves, so the next plane's start row and early stop come
                // from this plane.
                aboveLo = hereLo;
                aboveHi = hereHi;
                // If nothing opened or carried rock, no deeper cell can be reached, so the column
                // ends early.
                if (!any) {
                    break;
                }
            }
            // Only the bounds go back into the fields; the swapped arrays stay local.
            this.fx0 = fx0;
            this.fx1 = fx1;
            this.fy0 = fy0;
            this.fy1 = fy1;
            this.fz0 = fz0;
            this.fz1 = fz1;
        }

        /**
         * The bitset variant of {@link #column} for open-sky tiles: each plane's open cells
         * are bits, only reached cells are visited, and it also fills the spot grid.
         */
        void skyColumn(int x) {
            Mesh mesh = this.mesh;
            TileBaker helper = this.helper;
            VoxelReader reader = this.reader;
            ChunkSource source = this.source;
            BlockLooks looks = this.looks;
            MapStyle style = this.style;
            double sin = this.sin;
            double cos = this.cos;
            double cot = this.cot;
            int startY = this.startY;
            int limitY = this.limitY;
            boolean lit = this.lit;
            boolean fog = this.fog;
            double minV = this.minV;
            double maxV = this.maxV;
            int zBase = this.zBase;
            int zSpan = this.zSpan;
            int[] openFrom = this.openFrom;
            double[] rockIn = this.rockIn;
            int[] pieces = this.pieces;
            boolean[] aboveWater = this.aboveWater;
            boolean[] hereWater = this.hereWater;
            byte[] hereFirstWater = this.hereFirstWater;
            // One bit per row; for example zSpan 300 needs (300 >> 6) + 1 = 5 words, 320 bits.
            int words = (zSpan >> 6) + 1;
            long @Nullable [] above = aboveBits;
            long @Nullable [] here = hereBits;
            // Both bitsets are created on the first call and reused for every column.
            if (above == null) {
                above = new long[words];
                here = new long[words];
                aboveBits = above;
                hereBits = here;
            }
            int aboveWaterLo = this.aboveWaterLo, aboveWaterHi = this.aboveWaterHi;
            int hereWaterLo = this.hereWaterLo, hereWaterHi = this.hereWaterHi;
            if (aboveWaterLo <= aboveWaterHi) {
                Arrays.fill(aboveWater, aboveWaterLo, aboveWaterHi + 1, false);
            }
            if (hereWaterLo <= hereWaterHi) {
                Arrays.fill(hereWater, hereWaterLo, hereWaterHi + 1, false);
            }
            aboveWaterLo = Integer.MAX_VALUE;
            aboveWaterHi = -1;
            hereWaterLo = Integer.MAX_VALUE;
            hereWaterHi = -1;
            int fx0 = this.fx0;
            int fx1 = this.fx1;
            int fy0 = this.fy0;
            int fy1 = this.fy1;
            int fz0 = this.fz0;
            int fz1 = this.fz1;
            // the y from which each row's cell in this column is open air
            int @Nullable [] open = null;
            // skyColumn always has openFrom, since sky in build requires airRows.
            for (int i = 0; i < zSpan; i++) {
                int z = zBase + i;
                if (i == 0 || (z & 15) == 0) {
                    open = reader.openFrom(x >> 4, z >> 4);
                }
                openFrom[i] = open == null ? Integer.MAX_VALUE : open[((z & 15) << 4) | (x & 15)];
            }
            int spotColumn = x - this.x0; // the column in the spot grid, when in range
            // Spot rows exist only for the tile's own 128 columns, so columns x0 - 1 and x1 get no
            // unmet set.
            long[] unmet = spots != null && spotColumn >= 0 && spotColumn < 128 ? this.unmet : null;
            if (unmet != null) {
                // All 512 rows start unmet; meet clears the bits it answers.
                Arrays.fill(unmet, -1L); // a set bit is a spot row not yet met
            }
            // The plane above the top is open everywhere; here is cleared so no old bits remain.
            Arrays.fill(above, -1L);
            Arrays.fill(here, 0L);
            int aboveFrom = 0, aboveTo = zSpan - 1;
            for (int y = startY - 1; y >= limitY; y--) {
                int lo = zLow(minV, y, sin, cos);
                int hi = zHigh(maxV, y, sin, cos);
                int loI = lo - zBase;
                int hiI = hi - zBase;
                // Only the words covering this plane's rows are cleared, so bits outside [loI,
                // hiI] may still hold old values.
                for (int w = loI >> 6; w <= hiI >> 6; w++) {
                    here[w] = 0L;
                }
                // After the swap, hereWater holds flags from two planes up; only the range
                // recorded for them is cleared.
                if (hereWaterLo <= hereWaterHi) {
                    Arrays.fill(hereWater, hereWaterLo, hereWaterHi + 1, false);
                    hereWaterLo = Integer.MAX_VALUE;
                    hereWaterHi = -1;
                }
                // Bits of above are only valid inside the previous plane's range, so reads are
                // limited to its overlap with this plane.
                int aFrom = Math.max(loI, aboveFrom);
                int aTo = Math.min(hiI, aboveTo);
                int reachedLo = Integer.MAX_VALUE, reachedHi = -1;
                // carry is true when the cell just walked opened, which makes the next lower row
                // reached from the south.
                boolean any = false, carry = false;
                // Walk the reached cells down. 'carry' is whether the cell to the south
                // (i + 1) opens.
                for (int i = hiI; i >= loI && (carry || (i = highestBit(above, aFrom, Math.min(i, aTo))) >= 0); ) {
                    // When the loop has no carry it jumps to the highest open bit above, for
                    // example from i 40 to 30 when bits 12 and 30 are set, and stops at -1.
                    if (openFrom[i] <= y) {
                        // a run of open air is marked at once
                        int k = i - 1;
                        // The run extends downward while rows are open air at this y; each cell
                        // opens from its south neighbour, so the run can be marked without
                        // checking above.
                        while (k >= loI && openFrom[k] <= y) {
                            k--;
                        }
                        // Row k, the first that is not open air, is visited next with carry set,
                        // since the run's last cell opens south of it.
                        setBits(here, k + 1, i);
                        reachedLo = Math.min(reachedLo, k + 1);
                        reachedHi = Math.max(reachedHi, i);
                        any = true;
                        carry = true;
                        i = k;
                        continue;
                    }
                    int z = zBase + i;
                    // The range check keeps old bits outside the previous plane from being read.
                    boolean openAbove = i >= aFrom && i <= aTo && (above[i >> 6] >>> i & 1L) != 0;
                    boolean openSouth = carry;
                    boolean opens = false;
                    // The water range widens for every visited cell, water or not, so later clears
                    // cover any cell waterCell might mark.
                    hereWaterLo = Math.min(hereWaterLo, i);
                    hereWaterHi = Math.max(hereWaterHi, i);
                    // The bitset path never has rock, so fromAbove and fromSouth equal openAbove
                    // and openSouth, and rock counts passed below are 0.
                    int id = reader.state(x, y, z);
                    if (id == -1) {
                        if (helper.passesMissing(y) || helper.passedWhenSaved(x, y, z)) {
                            id = VoxelReader.AIR_ID;
                        } else {
                            if (openAbove) {
                                mesh.opaque.add(x, y, z, TOP, 0, 0, 0, UNKNOWN);
                            }
                            if (openSouth) {
                                mesh.opaque.add(x, y, z, SOUTH, 0, 0, 0, UNKNOWN);
                            }
                            // A missing block answers the spot rows it covers as unknown; it stays
                            // closed, so carry is cleared.
                            if (unmet != null) {
                                meet(unmet, spotColumn, minV, sin, cos, y, z, true);
                            }
                            carry = false;
                            i--;
                            continue;
                        }
                    }
                    byte kind = looks.kind[id];
                    // Only solid, lava and water blocks end a spot row's view line; other blocks
                    // let it continue.
                    if (unmet != null && (kind == 1 || kind == 3 || kind == 2)) {
                        // a solid, lava or water block answers the spot rows it covers
                        meet(unmet, spotColumn, minV, sin, cos, y, z, false);
                    }
                    int shape = kind == 1 || kind == 4 ? looks.shape[id] : 0;
                    if (shape != 0) {
                        ShapeFaces sh = looks.faces(shape);
                        int wet = looks.wetShape[id];
                        // Solid shapes draw with rockN 0, so solidFace takes the whole-piece path.
                        if (kind == 1) {
                            mesh.lowestY = Math.min(mesh.lowestY, y);
                            for (int b = 0; b < sh.top.length; b += 2) {
                                if (openAbove || ShapeFaces.inset(sh.top[b + 1], true)) {
                                    solidFace(mesh, helper, source, looks, style, id, x, y, z, true, kind, lit, fog, sh.top[b], sh.top[b + 1], rockIn, 0, cot, pieces);
                                }
                            }
                            for (int b = 0; b < sh.south.length; b += 2) {
                                if (openSouth || ShapeFaces.inset(sh.south[b + 1], false)) {
                                    solidFace(mesh, helper, source, looks, style, id, x, y, z, false, kind, lit, fog, sh.south[b], sh.south[b + 1], rockIn, 0, cot, pieces);
                                }
                            }
                        } else {
                            helper.albedo(id, x, z, true);
                            int color = encode(helper.albedoR, helper.albedoG, helper.albedoB, 64);
                            int[][] seen = sh.seen(sin, cos);
                            for (int b = 0; b < seen[0].length; b += 2) {
                                if (openAbove || ShapeFaces.inset(seen[0][b + 1], true)) {
                                    mesh.tinted.add(x, y, z, TOP, color, 0, 0, 0, seen[0][b], seen[0][b + 1]);
                                }
                            }
                            for (int b = 0; b < seen[1].length; b += 2) {
                                if (openSouth || ShapeFaces.inset(seen[1][b + 1], false)) {
                                    mesh.tinted.add(x, y, z, SOUTH, color, 0, 0, 0, seen[1][b], seen[1][b + 1]);
                                }
                            }
                        }
                        opens = true;
                        if (wet >= 0) {
                            // openAbove and openSouth are passed as both the reach and the open
                            // flags, since no rock exists on this path.
                            waterCell(mesh, helper, reader, source, wet, x, y, z, i, openAbove, openSouth, openAbove, openSouth, aboveWater, hereWater, hereFirstWater, lit, fog, sh.wetTop, sh.wetSouth);
                            if (sh.wetCut) {
                                hereWater[i] = false;
                            }
                        }
                    } else if (kind == 1) {
                        if (openAbove) {
                            solidFace(mesh, helper, source, looks, style, id, x, y, z, true, kind, lit, fog, 0, ShapeFaces.FULL_HI, rockIn, 0, cot, pieces);
                        }
                        if (openSouth) {
                            solidFace(mesh, helper, source, looks, style, id, x, y, z, false, kind, lit, fog, 0, ShapeFaces.FULL_HI, rockIn, 0, cot, pieces);
                        }
                        mesh.lowestY = Math.min(mesh.lowestY, y);
                    } else if (kind == 3) {
                        if (openAbove) {
                            solidFace(mesh, helper, source, looks, style, id, x, y, z, true, kind, lit, fog);
                        }
                        if (openSouth) {
                            solidFace(mesh, helper, source, looks, style, id, x, y, z, false, kind, lit, fog);
                        }
                        mesh.lowestY = Math.min(mesh.lowestY, y);
                    } else {
                        // These cells open the view, so carry lets the next row be reached from
                        // the south.
                        opens = true; // water (and anything else that lets sight pass)
                        if (kind == 2) {
                            waterCell(mesh, helper, reader, source, id, x, y, z, i, openAbove, openSouth, openAbove, openSouth, aboveWater, hereWater, hereFirstWater, lit, fog);
                        } else if (kind == 5 || kind == 4) {
                            helper.albedo(id, x, z, true);
                            int weight = kind == 5 ? 102 : 64;
                            int color = encode(helper.albedoR, helper.albedoG, helper.albedoB, weight);
                            if (openAbove) {
                                mesh.tinted.add(x, y, z, TOP, color, 0, 0, 0);
                            }
                            if (openSouth) {
                                mesh.tinted.add(x, y, z, SOUTH, color, 0, 0, 0);
                            }
                        }
                    }
                    if (opens) {
                        // Java masks the shift by 63, so 1L << i sets bit i & 63 of word i >> 6.
                        here[i >> 6] |= 1L << i;
                        any = true;
                    }
                    reachedLo = Math.min(reachedLo, i);
                    reachedHi = Math.max(reachedHi, i);
                    carry = opens;
                    i--;
                }
                // Bounds are widened once per plane from the visited range instead of per cell.
                if (reachedLo <= reachedHi) {
                    fy0 = Math.min(fy0, y);
                    fy1 = Math.max(fy1, y + 1);
                    fx0 = Math.min(fx0, x);
                    fx1 = Math.max(fx1, x);
                    fz0 = Math.min(fz0, zBase + reachedLo);
                    fz1 = Math.max(fz1, zBase + reachedHi);
                }
                if (y == limitY) { // floor under every cell still open at the bottom
                    // Visits the set bits from high to low; sky tiles have no fog, so every open
                    // floor is VOID.
                    for (int k = highestBit(here, loI, hiI); k >= 0; k = highestBit(here, loI, k - 1)) {
                        mesh.opaque.add(x, y, zBase + k, FLOOR, 0, 0, 0, VOID);
                    }
                }
                long[] t = above;
                above = here;
                here = t;
                boolean[] tw = aboveWater;
                aboveWater = hereWater;
                hereWater = tw;
                int swap = aboveWaterLo;
                aboveWaterLo = hereWaterLo;
                hereWaterLo = swap;
                swap = aboveWaterHi;
                aboveWaterHi = hereWaterHi;
                hereWaterHi = swap;
                // This plane's range becomes the valid range of above for the next plane.
                aboveFrom = loI;
                aboveTo = hiI;
                if (!any) {
                    break;
                }
            }
            // Spot rows no block answered in this column get the value build also uses for its
            // pick's case 1.
            if (unmet != null) {
                for (int w = 0; w < unmet.length; w++) {
                    for (long bits = unmet[w]; bits != 0; bits &= bits - 1) {
                        // row = w * 64 + bit, and i = row * 128 + column; for example word 1, bit
                        // 3 and column 5 give row 67 and 67 * 128 + 5 = 8581.
                        int i = ((w << 6) + Long.numberOfTrailingZeros(bits)) * 128 + spotColumn;
                        spots[i] = 1 << 24;
                    }
                }
            }
            // clear the water flags for the next column
            if (aboveWaterLo <= aboveWaterHi) {
                // After the last swap each local range belongs to the array now named with it, so
                // both clears touch the right cells.
                Arrays.fill(aboveWater, aboveWaterLo, aboveWaterHi + 1, false);
            }
            if (hereWaterLo <= hereWaterHi) {
                Arrays.fill(hereWater, hereWaterLo, hereWaterHi + 1, false);
            }
            // The fields are reset to empty for the next column.
            this.aboveWaterLo = Integer.MAX_VALUE;
            this.aboveWaterHi = -1;
            this.hereWaterLo = Integer.MAX_VALUE;
            this.hereWaterHi = -1;
            this.fx0 = fx0;
            this.fx1 = fx1;
            this.fy0 = fy0;
            this.fy1 = fy1;
            this.fz0 = fz0;
            this.fz1 = fz1;
        }

        /**
         * Settles the unmet spot rows whose view line ends on this block: rows well inside
         * its faces get their spot, rows near an edge are left for a recheck by picking.
         */
        void meet(long[] unmet, int column, double minV, double sin, double cos, int y, int z, boolean unknown) {
            // [lo, hi] is the v range the block covers, from its top front corner to its bottom
            // back corner.
            int[] spots = this.spots;
            double lo = z * sin - (y + 1) * cos;
            double hi = (z + 1) * sin - y * cos;
            // The row range is widened by one row each way and clamped to 0..511; for example lo
            // 12.4, hi 13.8 and minV 10 give floor(9.1) - 1 = 8 and ceil(14.7) + 1 = 16.
            int first = Math.max(0, (int) Math.floor((lo - minV) * 4.0 - 0.5) - 1);
            int last = Math.min(511, (int) Math.ceil((hi - minV) * 4.0 - 0.5) + 1);
            for (int row = first; row <= last; row++) {
                long bit = 1L << row;
                if ((unmet[row >> 6] & bit) == 0) {
                    continue;
                }
                double v = TileSpots.v(minV, row);
                // Rows clearly outside the block stay unmet for a lower block to answer.
                if (v <= lo - EDGE || v >= hi + EDGE) {
                    continue;
                }
                // A row is settled here even when it goes to the recheck list, so no lower block
                // answers it.
                unmet[row >> 6] &= ~bit;
                int i = row * 128 + column;
                // Rows at least EDGE inside get the spot at this block's top, y + 1, or the
                // unknown code; rows within EDGE of an edge are left for picking.
                if (v >= lo + EDGE && v <= hi - EDGE) {
                    spots[i] = unknown ? 50331648 : TileSpots.encode(y + 1, z, v);
                } else {
                    // The list doubles when full, so it starts at 16 and grows to 32, 64 and so
                    // on.
                    if (recheck.length == rechecks) {
                        recheck = Arrays.copyOf(recheck, rechecks * 2);
                    }
                    recheck[rechecks++] = i;
                }
            }
        }
    }

    /** Largest index with a set bit in {@code [from, to]} of the packed row, or -1. */
    private static int highestBit(long[] bits, int from, int to) {
        // An empty range returns -1, which ends the loop in skyColumn.
        if (to < from) {
            return -1;
        }
        int w = to >> 6;
        int first = from >> 6;
        // Keeps bits 0..(to & 63) of the last word; for to 70 that is the low 7 bits of word 1.
        long word = bits[w] & (-1L >>> (63 - (to & 63)));
        for (;;) {
            if (w == first) {
                // The first word also drops the bits below from & 63.
                word &= -1L << (from & 63);
            }
            if (word != 0) {
                // 63 minus the leading zeros is the highest set bit within the word.
                return (w << 6) + 63 - Long.numberOfLeadingZeros(word);
            }
            if (w == first) {
                return -1;
            }
            word = bits[--w];
        }
    }

    /** Sets the bits [{@code from}, {@code to}] of the packed row. */
    private static void setBits(long[] bits, int from, int to) {
        int w = from >> 6;
        int last = to >> 6;
        // For from 60 and to 66 this sets bits 60..63 of word 0 and bits 0..2 of word 1, that is
        // rows 64..66.
        long first = -1L << (from & 63);
        long end = -1L >>> (63 - (to & 63));
        if (w == last) {
            bits[w] |= first & end;
            return;
        }
        bits[w] |= first;
        for (int k = w + 1; k < last; k++) {
            bits[k] = -1L;
        }
        bits[last] |= end;
    }

    /**
     * Marks a water cell and emits its faces where the view enters the water from outside
     * it: a flat quad, or the given shape pieces.
     */
    private static void waterCell(Mesh mesh, TileBaker helper, VoxelReader reader, ChunkSource source, int id, int x, int y, int z,
                                  int i, boolean fromAbove, boolean fromSouth, boolean openAbove, boolean openSouth,
                                  boolean[] aboveWater, boolean[] hereWater, byte[] hereFirstWater, boolean lit, boolean fog) {
        // Passes null pieces, so each entry face is one flat quad.
        waterCell(mesh, helper, reader, source, id, x, y, z, i, fromAbove, fromSouth,
                openAbove, openSouth, aboveWater, hereWater, hereFirstWater, lit, fog, null, null);
    }

    private static void waterCell(Mesh mesh, TileBaker helper, VoxelReader reader, ChunkSource source, int id, int x, int y, int z,
                                  int i, boolean fromAbove, boolean fromSouth, boolean openAbove, boolean openSouth,
                                  boolean[] aboveWater, boolean[] hereWater, byte[] hereFirstWater, boolean lit, boolean fog,
                                  int @Nullable [] top, int @Nullable [] south) {
        // The mark is set before the tests, so water cells below and north of this one see it as
        // water.
        hereWater[i] = true;
        // A face shows only where the view enters water: coming from above out of a cell that was
        // not water.
        boolean entersTop = fromAbove && !(openAbove && aboveWater[i]);
        // hereWater[i + 1] is only read when fromSouth is true, which holds only for rows below
        // hi.
        boolean entersSouth = fromSouth && !(openSouth && hereWater[i + 1]);
        // Only a cell with no inherited water state records whether this water was seen.
        if (fog && hereFirstWater[i] == NO_WATER) {
            hereFirstWater[i] = source.isSeen(x, y, z) ? SEEN_WATER : UNSEEN_WATER;
        }
        if (entersTop || entersSouth) {
            helper.albedo(id, x, z, true);
            // Water is written at full alpha 255, with its color at half strength like every other
            // encoded color.
            int color = encode(helper.albedoR, helper.albedoG, helper.albedoB, 255);
            // The light is read in the cell above the water, and only in lit meshes.
            int light = lit ? light(reader, x, y + 1, z) : 0;
            if (entersTop) {
                waterFaces(mesh.water, x, y, z, TOP, color, light, top);
            }
            if (entersSouth) {
                waterFaces(mesh.water, x, y, z, SOUTH, color, light, south);
            }
        }
    }

    /** A shaped water face's quads, or the flat one. */
    private static void waterFaces(Quads water, int x, int y, int z, int face, int color, int light, int @Nullable [] pieces) {
        // null means one full quad; otherwise one quad per (lo, hi) pair.
        if (pieces == null) {
            water.add(x, y, z, face, color, 0, light, WATER_FACE);
            return;
        }
        for (int b = 0; b < pieces.length; b += 2) {
            water.add(x, y, z, face, color, 0, light, WATER_FACE, pieces[b], pieces[b + 1]);
        }
    }

    /**
     * The floor covers the full cell, 0 to 128 on x and z.
     */
    private static final int FLOOR_LO = ShapeFaces.pack(0, 0, 0);
    private static final int FLOOR_HI = ShapeFaces.pack(128, 0, 128);

    private static void keepRock(boolean[] rock, double[][] u, int[] n, int i, double[] in, int count) {
        rock[i] = true;
        n[i] = count;
        // A count of -1 marks rock without usable intervals, so nothing is copied; 0 copies
        // nothing either.
        if (count > 0) {
            System.arraycopy(in, 0, u[i], 0, count * 2);
        }
    }

    /** Whether the block holds water, as water or waterlogged. */
    private static boolean wet(VoxelReader reader, BlockLooks looks, int x, int y, int z) {
        // Missing blocks count as dry.
        int id = reader.state(x, y, z);
        return id != -1 && (looks.kind[id] == 2 || looks.wetShape[id] >= 0);
    }

    /** A shape's water faces cut to the pieces outside the rock rays. */
    private static int[] outsideRock(int[] faces, boolean top, double[] rock, int rockN, int y, int z,
                                     double cot, int[] pieces) {
        // Each face pair can split into up to five pairs, the size of pieces, so five times the
        // input length always fits.
        int[] out = new int[faces.length * 5];
        int n = 0;
        for (int b = 0; b < faces.length; b += 2) {
            int end = RockRays.pieces(pieces, 0, top, faces[b], faces[b + 1], rock, rockN, y, z, cot, false);
            System.arraycopy(pieces, 0, out, n, end);
            n += end;
        }
        return Arrays.copyOf(out, n);
    }

    private static void tintedFace(Quads tinted, int x, int y, int z, boolean top, int color,
                                   double[] rock, int rockN, double cot, int[] pieces) {
        // The whole face is cut to the parts outside the rays; with no rays the whole face is
        // kept.
        int n = RockRays.pieces(pieces, 0, top, 0, ShapeFaces.FULL_HI, rock, rockN, y, z, cot, false);
        for (int b = 0; b < n; b += 2) {
            tinted.add(x, y, z, top ? TOP : SOUTH, color, 0, 0, 0, pieces[b], pieces[b + 1]);
        }
    }

    private static void solidFace(Mesh mesh, TileBaker helper, ChunkSource source, BlockLooks looks, MapStyle style,
                                  int id, int x, int y, int z, boolean top, byte kind, boolean lit, boolean fog,
                                  int lo, int hi, double[] rock, int rockN, double cot, int[] pieces) {
        // Without rays the piece is drawn whole; otherwise only its parts outside the rays are
        // drawn.
        if (rockN == 0) {
            solidFace(mesh, helper, source, looks, style, id, x, y, z, top, kind, lit, fog, lo, hi);
            return;
        }
        int n = RockRays.pieces(pieces, 0, top, lo, hi, rock, rockN, y, z, cot, false);
        for (int b = 0; b < n; b += 2) {
            solidFace(mesh, helper, source, looks, style, id, x, y, z, top,
                    kind, lit, fog, pieces[b], pieces[b + 1]);
        }
    }

    private static void solidFace(Mesh mesh, TileBaker helper, ChunkSource source, BlockLooks looks, MapStyle style,
                                  int id, int x, int y, int z, boolean top, byte kind, boolean lit, boolean fog) {
        solidFace(mesh, helper, source, looks, style, id, x, y, z, top, kind, lit, fog, 0, ShapeFaces.FULL_HI);
    }

    private static void solidFace(Mesh mesh, TileBaker helper, ChunkSource source, BlockLooks looks, MapStyle style,
                                  int id, int x, int y, int z, boolean top, byte kind, boolean lit, boolean fog,
                                  int lo, int hi) {
        int face = top ? TOP : SOUTH;
        // A face shows as unknown only when both this block and the cell in front of the face are
        // unseen.
        if (fog && !source.isSeen(x, y, z) && (top ? !source.isSeen(x, y + 1, z) : !source.isSeen(x, y, z + 1))) {
            mesh.opaque.add(x, y, z, face, 0, 0, 0, UNKNOWN, lo, hi); // not yet seen under the fog of war
            return;
        }
        // The emission comes from looks and ends up as the color's alpha byte.
        int color = solidColor(helper, id, x, y, z, top, looks.emission[id], kind, style);
        // Occlusion is read in the cell the face looks into: above for tops, south for south
        // faces.
        int ao = top ? aoTop(helper, x, y + 1, z) : aoSouth(helper, x, y, z + 1);
        // With the depth look, south faces carry the wall depth in bits 8..15
        int light = lit
                ? (top ? light(helper.reader, x, y + 1, z) : light(helper.reader, x, y, z + 1))
                : (top ? helper.reader.blockLight(x, y + 1, z) : helper.reader.blockLight(x, y, z + 1)) << 16;
        // South faces get the wall depth in bits 8..15 of the light word, in both lit and unlit
        // meshes.
        if (mesh.depthLook && !top) {
            light |= helper.wallDepth(x, y, z) << 8;
        }
        // Overlay flags are only computed for solid blocks, and only when the mesh has overlays.
        int flags = kind == 3 ? LAVA : 0;
        if (mesh.overlays != null && kind == 1) {
            flags |= overlayFlags(mesh, helper.reader, looks, id, x, y, z, top);
        }
        mesh.opaque.add(x, y, z, face, color, ao, light, flags, lo, hi);
        // Haze is stored right after the add, since haze writes into the last quad added.
        if (mesh.lifted) {
            // the lifted view's haze at the face corners
            double unit = 128.0;
            if (top) {
                // The height of a top piece is the y byte of hi in 1/128 units; for example a byte
                // of 64 gives fy = y + 0.5.
                double fy = y + ((hi >> 8) & 0xff) / unit;
                mesh.opaque.haze(fogAt(helper, x, fy, z), fogAt(helper, x + 1, fy, z),
                        fogAt(helper, x, fy, z + 1), fogAt(helper, x + 1, fy, z + 1));
            } else {
                double fy = y + 0.5;
                // South faces sample at mid height and at the piece's front z from hi's z byte.
                double fz = z + ((hi >> 16) & 0xff) / unit;
                int west = fogAt(helper, x, fy, fz);
                int east = fogAt(helper, x + 1, fy, fz);
                // The west and east samples are reused for the lower corners, so the haze only
                // varies across x.
                mesh.opaque.haze(west, east, west, east);
            }
        }
    }

    /** The haze color at one point, packed as sRGB. */
    private static int fogAt(TileBaker helper, double x, double y, double z) {
        helper.fogBlend(x, y, z);
        // Red goes in the lowest byte, then green and blue.
        return srgb(helper.hazeR) | srgb(helper.hazeG) << 8 | srgb(helper.hazeB) << 16;
    }

    /** Overlay flags of a solid face: slime chunks and mob spawn spots. */
    private static int overlayFlags(Mesh mesh, VoxelReader reader, BlockLooks looks, int id, int x, int y, int z, boolean top) {
        // OVERLAY is always set, so a solid face can carry marks even when no slime or spawn flag
        // applies.
        int flags = OVERLAY;
        Overlays overlays = mesh.overlays;
        Long seed = overlays.slimeSeed();
        if (seed != null) {
            int cx = x >> 4;
            int cz = z >> 4;
            Facing facing = Projection.facing();
            // The key packs cx in the high 32 bits and cz in the low 32, with cz masked so
            // negative values do not overwrite cx.
            if (mesh.slimeChunks.computeIfAbsent((long) cx << 32 | cz & 0xffffffffL,
                    k -> Overlays.slimeChunk(seed, facing.worldBlockX(cx, cz), facing.worldBlockZ(cx, cz)))) {
                flags |= SLIME;
            }
        }
        // Spawn marks need a top face on a block that allows spawning on it.
        if (overlays.spawnSpots() && top && looks.spawnOn[id]) {
            int feet = reader.state(x, y + 1, z);
            int head = reader.state(x, y + 2, z);
            if (feet != -1 && head != -1
                    && looks.spawnIn[feet] && looks.spawnIn[head]
                    && reader.blockLight(x, y + 1, z) == 0) {
                // Needs both blocks above loaded and allowing spawns, and no block light. Sky
                // light above 7 marks night-only spots.
                flags |= reader.skyLight(x, y + 1, z) <= Overlays.DAYLIGHT_SPAWN_LIMIT ? SPAWN_ANY_TIME : SPAWN_AT_NIGHT;
            }
        }
        return flags;
    }

    /** Packs sky and block light at a block. */
    private static int light(VoxelReader reader, int x, int y, int z) {
        // Sky light takes bits 24..31 and block light bits 16..23, the same layout as the
        // block-only light in solidFace.
        return reader.skyLight(x, y, z) << 24 | reader.blockLight(x, y, z) << 16;
    }

    /** Packs the solid-block bitsets of the sections the shadow rays can reach. */
    private static void voxels(Mesh mesh, TileBaker helper, VoxelReader reader, int fx0, int fx1, int fy0, int fy1,
                               int fz0, int fz1) {
        // Section ranges are widened by a reach and, toward the west, south and up, by more when
        // the sun is low.
        int reach = 13;
        // sun reach, widened for a low sun
        double elevation = Math.toRadians(MapStyle.get().sunElevation());
        double flat = 5.0 * 8 * Math.cos(elevation);
        int west = Math.max(reach, (int) Math.ceil(flat * 0.878) + 2);
        int south = Math.max(reach, (int) Math.ceil(flat * 0.479) + 2);
        int up = Math.max(reach, (int) Math.ceil(5.0 * 8 * Math.sin(elevation)) + 2);
        // Bounds are in sections; >> 4 rounds down for negative blocks too, for example -1 >> 4 =
        // -1.
        int sx0 = (fx0 - west) >> 4;
        int sx1 = (fx1 + reach) >> 4;
        int sz0 = (fz0 - reach) >> 4;
        int sz1 = (fz1 + south) >> 4;
        int sy0 = (fy0 - 2) >> 4;
        // The top is capped at rayTop, the highest y the grid covers.
        int sy1 = (Math.min(fy1 + up, mesh.rayTop) + 1) >> 4;
        int nx = sx1 - sx0 + 1;
        int ny = sy1 - sy0 + 1;
        int nz = sz1 - sz0 + 1;
        // A table of section words, then 128 ints per solid section (256 with a partial mask).
        int tableSize = nx * ny * nz;
        // Starts with room for 64 solid sections of 128 ints past the table and doubles as needed.
        int[] out = new int[tableSize + 8192];
        int next = tableSize;
        for (int sy = sy0; sy <= sy1; sy++) {
            for (int sz = sz0; sz <= sz1; sz++) {
                for (int sx = sx0; sx <= sx1; sx++) {
                    // The table is laid out y, then z, then x; for example with nx 3 and nz 4,
                    // offsets (0, 2, 1) in x, z, y give (1 * 4 + 2) * 3 + 0 = 18.
                    int index = ((sy - sy0) * nz + (sz - sz0)) * nx + (sx - sx0);
                    long[] mask = reader.solidSection(sx, sy, sz);
                    if (mask == null) {
                        // -2 and -1 match SECTION_UNKNOWN and SECTION_EMPTY.
                        out[index] = -2;
                    } else {
                        if (mesh.lifted) {
                            // In the lifted view cells at or above the lid are removed before the
                            // empty test, so a section holding only lid cells counts as empty.
                            mask = withoutLid(mask, helper, sx, sy, sz);
                        }
                        if (VoxelReader.nothingSolid(mask)) {
                            out[index] = -1;
                        } else {
                            // Partial masks are never added in the lifted view.
                            long[] partial = mesh.lifted ? null : reader.partialSection(sx, sy, sz);
                            boolean marked = partial != null && !VoxelReader.nothingSolid(partial);
                            // 256 is the most one section can add, the mask and the partial mask.
                            if (next + 256 > out.length) {
                                out = Arrays.copyOf(out, out.length * 2);
                            }
                            // The word is the start of the section's data, with the sign bit set
                            // when a partial mask follows.
                            out[index] = marked ? next | SECTION_PARTIAL : next;
                            // Each 64-bit mask word is stored as two ints, low half first.
                            for (int w = 0; w < 64; w++) {
                                out[next++] = (int) mask[w];
                                out[next++] = (int) (mask[w] >>> 32);
                            }
                            if (marked) {
                                for (int w = 0; w < 64; w++) {
                                    out[next++] = (int) partial[w];
                                    out[next++] = (int) (partial[w] >>> 32);
                                }
                            }
                        }
                    }
                }
            }
        }
        mesh.voxels = out;
        mesh.voxelCount = next;
        // x origin relative to the tile's first section
        mesh.voxelOrigin[0] = sx0 - (mesh.originX >> 4);
        // voxelOrigin[0] is made relative to the tile's first section; y stays absolute, and z is
        // made relative in build.
        mesh.voxelOrigin[1] = sy0;
        mesh.voxelOrigin[2] = sz0;
        mesh.voxelSize[0] = nx;
        mesh.voxelSize[1] = ny;
        mesh.voxelSize[2] = nz;
    }

    /** Clears the solid cells at or above the lid; the original mask is left untouched. */
    private static long[] withoutLid(long[] mask, TileBaker helper, int sx, int sy, int sz) {
        // The mask is cloned on the first cleared bit only, so the caller's array is never
        // changed.
        long[] out = null;
        int y0 = sy << 4;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // Scanning starts at the lid's layer in this section; for a lid at 70 in section 4
                // (y0 64) it starts at ly 6.
                for (int ly = Math.max(0, helper.lid((sx << 4) + lx, (sz << 4) + lz) - y0); ly < 16; ly++) {
                    // Cells are indexed y, then z, then x, 256 per layer.
                    int i = ly << 8 | lz << 4 | lx;
                    if ((mask[i >> 6] >>> i & 1L) != 0) {
                        if (out == null) {
                            out = mask.clone();
                        }
                        out[i >> 6] &= ~(1L << i);
                    }
                }
            }
        }
        return out == null ? mask : out;
    }

    /** Emits the shadow caster faces of the tile and its sun-side fringe. */
    private static void casters(Mesh mesh, TileBaker helper, VoxelReader reader, BlockLooks looks, MapStyle style, int x0, int x1, double minV, double maxV, int minY) {
        // Caster faces are only built in this pass when the mesh is not lit, or is lifted.
        boolean lifted = mesh.lifted;
        double elevation = Math.toRadians(style.sunElevation());
        double flat = 5.0 * 8 * Math.cos(elevation);
        // The reach is how far, in blocks, a caster can lie from the tile and still throw shadow
        // on it.
        int reachX = (int) Math.ceil(flat * 0.878) + 1;
        int reachZ = (int) Math.ceil(flat * 0.479) + 1;
        int reachY = (int) Math.ceil(5.0 * 8 * Math.sin(elevation)) + 1;
        int cx0 = x0 - reachX;
        int cx1 = x1 + 2;
        // The fallback bottom applies only to the bounds, since the loop below does not run when
        // no face was drawn.
        int bottom = mesh.lowestY == Integer.MAX_VALUE ? Math.max(minY, mesh.topY - 1) : Math.max(minY, mesh.lowestY);
        // Rows run from those reachable at the lowest drawn face to those at the top, plus reachZ
        // on the sun side.
        int cz0 = zLow(minV, bottom, mesh.sin, mesh.cos) - 1;
        int cz1 = zHigh(maxV, mesh.topY, mesh.sin, mesh.cos) + reachZ;
        int highest = Integer.MIN_VALUE;
        // With no faces drawn, the loop is skipped; the bounds are still set, and casterY1 becomes
        // topY.
        for (int x = cx0; x <= cx1 && mesh.lowestY != Integer.MAX_VALUE; x++) {
            int casterChunkZ = Integer.MIN_VALUE;
            ChunkBakeData.@Nullable CasterChunk casterChunk = null;
            for (int z = cz0; z <= cz1; z++) {
                ChunkSnapshot chunk = reader.snapshot(x, z);
                if (chunk == null) {
                    continue;
                }
                // No block above the column's surface can cast, nor one more than reachY above the
                // top of the walk.
                int top = Math.min(chunk.surface(x & 15, z & 15) + 1, mesh.topY + reachY);
                if (lifted) {
                    // In the lifted view, casting stops below the lid, and the cached caster data
                    // is not used.
                    top = Math.min(top, helper.lid(x, z) - 1);
                } else {
                    // Cached caster data is read once per chunk as z moves along the column.
                    if ((z >> 4) != casterChunkZ) {
                        casterChunkZ = z >> 4;
                        casterChunk = reader.casterChunk(x >> 4, casterChunkZ, bottom);
                    }
                    if (casterChunk != null) {
                        int column = (z & 15) << 4 | (x & 15);
                        // A cached column replaces the per-block scan below.
                        highest = casters(mesh, looks, casterChunk.faces(), casterChunk.offsets()[column], casterChunk.offsets()[column + 1], x, z, top, bottom, reader.minY(), highest);
                        continue;
                    }
                }
                // The fallback scan walks top-down and skips blocks the section's caster mask
                // marks as casting nothing.
                long @Nullable [] section = null;
                int sectionY = Integer.MIN_VALUE;
                for (int y = top; y >= bottom; y--) {
                    // outside the lifted view, the section's caster mask skips blocks that cast nothing
                    if (!lifted) {
                        if ((y >> 4) != sectionY) {
                            sectionY = y >> 4;
                            section = reader.casterSection(x >> 4, sectionY, z >> 4);
                        }
                        int i = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
                        if (section != null && (section[i >> 6] >>> i & 1L) == 0) {
                            continue;
                        }
                    }
                    int solid = reader.solid(x, y, z);
                    // solid 2 is a shaped block that casts with its boxes on three sides; solid 1
                    // is a full block.
                    if (solid == 2) {
                        // a shaped block casts with its boxes
                        int id = reader.state(x, y, z);
                        int shape = id < 0 ? 0 : looks.shape[id];
                        if (shape != 0) {
                            int[] boxes = looks.faces(shape).boxes;
                            for (int b = 0; b < boxes.length; b += 2) {
                                mesh.casters.add(x, y, z, TOP, 0, 0, 0, 0, boxes[b], boxes[b + 1]);
                                mesh.casters.add(x, y, z, WEST, 0, 0, 0, 0, boxes[b], boxes[b + 1]);
                                mesh.casters.add(x, y, z, SOUTH, 0, 0, 0, 0, boxes[b], boxes[b + 1]);
                            }
                            highest = Math.max(highest, y + 1);
                        }
                    } else if (solid == 1) {
                        // A full block casts only on sides not covered by another full block, and
                        // in the lifted view also on sides that reach to or above the lid.
                        if (reader.solid(x, y + 1, z) != 1 || (lifted && y + 1 >= helper.lid(x, z))) {
                            mesh.casters.add(x, y, z, TOP, 0, 0, 0, 0);
                            highest = Math.max(highest, y + 1);
                        }
                        if (reader.solid(x - 1, y, z) != 1 || (lifted && y >= helper.lid(x - 1, z))) {
                            mesh.casters.add(x, y, z, WEST, 0, 0, 0, 0);
                        }
                        if (reader.solid(x, y, z + 1) != 1 || (lifted && y >= helper.lid(x, z + 1))) {
                            mesh.casters.add(x, y, z, SOUTH, 0, 0, 0, 0);
                        }
                    }
                }
            }
        }
        // The bounds are inclusive on the low end and exclusive on the high end, hence the + 1.
        mesh.casterX0 = cx0;
        mesh.casterX1 = cx1 + 1;
        mesh.casterZ0 = cz0;
        mesh.casterZ1 = cz1 + 1;
        mesh.casterY0 = bottom;
        // casterY1 is at least topY even when no cast face rose that high.
        mesh.casterY1 = Math.max(highest, mesh.topY);
    }

    /**
     * Emits one cached column's caster faces into a mesh's buffer: bits 1 top, 2 west,
     * 4 south, or 8 for a shaped block followed by its id.
     */
    private static int casters(Mesh mesh, BlockLooks looks, int[] faces, int from, int to, int x, int z, int top, int bottom, int minY, int highest) {
        Quads casters = mesh.casters;
        for (int k = from; k < to; k++) {
            int entry = faces[k];
            // For example entry (70 << 4) | 5 with minY -64 gives y 6 and bits 5, a top and a
            // south face.
            int y = (entry >> 4) + minY;
            int bits = entry & 15;
            if (y < bottom) {
                break; // sorted top-down
            }
            // The id following a shaped entry is consumed by k++ even when y > top, so the next
            // entry is read in step.
            if (bits == 8) {
                k++;
                int id = faces[k];
                // Entries above the cap are skipped but do not stop the loop, since lower entries
                // may still be in range.
                if (y <= top) {
                    int[] boxes = looks.faces(looks.shape[id]).boxes;
                    for (int b = 0; b < boxes.length; b += 2) {
                        casters.add(x, y, z, TOP, 0, 0, 0, 0, boxes[b], boxes[b + 1]);
                        casters.add(x, y, z, WEST, 0, 0, 0, 0, boxes[b], boxes[b + 1]);
                        casters.add(x, y, z, SOUTH, 0, 0, 0, 0, boxes[b], boxes[b + 1]);
                    }
                    highest = Math.max(highest, y + 1);
                }
            } else if (y <= top) {
                if ((bits & 1) != 0) {
                    casters.add(x, y, z, TOP, 0, 0, 0, 0);
                    highest = Math.max(highest, y + 1);
                }
                if ((bits & 2) != 0) {
                    casters.add(x, y, z, WEST, 0, 0, 0, 0);
                }
                if ((bits & 4) != 0) {
                    casters.add(x, y, z, SOUTH, 0, 0, 0, 0);
                }
            }
        }
        return highest;
    }

    /**
     * Sorts the quads by depth along the view direction, measured at a reference edge of
     * each quad: the top edge's middle for top faces, the front edge's middle for south faces.
     */
    private static void sortNearToFar(Quads quads, double sin, double cos) {
        // Fewer than two quads need no order.
        int n = quads.count;
        if (n < 2) {
            return;
        }
        // Each key is depth then index, so one long sort orders the quads and keeps ties stable.
        long[] order = new long[n];
        for (int q = 0; q < n; q++) {
            int i = q * STRIDE;
            int lo = quads.get(i + 8);
            int hi = quads.get(i + 9);
            // Shape bounds store y in bits 8..15 and z in bits 16..23 as 1/128 of a block.
            double y0 = ((lo >> 8) & 0xff) / 128.0;
            double z0 = ((lo >> 16) & 0xff) / 128.0;
            double y1 = ((hi >> 8) & 0xff) / 128.0;
            double z1 = ((hi >> 16) & 0xff) / 128.0;
            double y = quads.get(i + 1);
            double z = quads.get(i + 2);
            // A top face is measured at its top edge and the middle of its z span; a south face at
            // its front edge and the middle of its y span.
            if (quads.get(i + 3) == TOP) {
                y += y1;
                z += (z0 + z1) / 2.0;
            } else {
                y += (y0 + y1) / 2.0;
                z += z1;
            }
            // Higher and more southern points come first; for example y 11, z 20.5, sin 0.8 and
            // cos 0.6 give -21.1, and d = -21606.
            double depth = -(sin * y + cos * z);
            // original index in the low 24 bits: equal depths keep their order
            long d = (long) (depth * 1024.0);
            // The index takes the low 24 bits, so it holds up to 16777215 quads; a negative d
            // still sorts below a positive one.
            order[q] = d << 24 | q;
        }
        // Ascending order puts the smallest depth first, the nearest quads along the view.
        Arrays.sort(order);
        int[] faces = new int[n];
        for (int q = 0; q < n; q++) {
            faces[q] = (int) (order[q] & 0xFFFFFFL);
        }
        // faces[k] is the old index placed at k, as reorder expects.
        quads.reorder(faces);
    }

    private static int solidColor(TileBaker helper, int id, int x, int y, int z, boolean top, int emission, byte kind, MapStyle style) {
        helper.albedo(id, x, z, top);
        float r = helper.albedoR;
        float g = helper.albedoG;
        float b = helper.albedoB;
        float variation = style.blockVariation();
        // The noise shifts all three channels by the same factor, so brightness varies but hue
        // does not.
        if (variation > 0) {
            // Per-block grain
            float nudge = 1 + variation * TileBaker.blockNoise(x, y, z);
            r *= nudge;
            g *= nudge;
            b *= nudge;
        }
        if (kind == 3) {
            // Lava crust, weaker in the lifted view
            float crust = 1 + (helper.lifted ? 0.1f : 0.3f) * TileBaker.blockNoise(x, y, z);
            r *= crust;
            // Green is scaled by the square, so it moves further than red and blue.
            g *= crust * crust;
            b *= crust;
        }
        // An emission of 15 gives an alpha of 255.
        return encode(r, g, b, emission * 17);
    }

    /** Packs half the given color as sRGB, with the alpha in the top byte. */
    private static int encode(float r, float g, float b, int alpha) {
        // Each channel is halved before sRGB; for example 1.0 becomes 0.5 and encodes as 188. An
        // alpha of 128 or more makes the int negative, which only affects its sign, not the bits.
        return alpha << 24
                | srgb(r * 0.5f) << 16
                | srgb(g * 0.5f) << 8
                |  srgb(b * 0.5f);
    }

    private static int srgb(float linear) {
        // Input is clamped to 0..1 before the standard sRGB curve, so out-of-range noise products
        // cannot wrap.
        double l = Math.max(0f, Math.min(1f, linear));
        double v = l <= 0.0031308 ? l * 12.92 : 1.055 * Math.pow(l, 1 / 2.4) - 0.055;
        return (int) Math.round(v * 255);
    }

    /** Packs four corner values into bytes, the first in the highest byte. */
    private static int pack(float a, float b, float c, float d) {
        // Corner a is the top byte, d the lowest.
        return byte4(a) << 24 | byte4(b) << 16
                | byte4(c) << 8 |  byte4(d);
    }

    private static int byte4(float v) {
        return Math.round(Math.max(0f, Math.min(1f, v)) * 255f);
    }

    /** Corner occlusion of a top face, read in the layer above it. */
    private static int aoTop(TileBaker h, int x, int y, int z) {
        // The edge neighbours are read in the layer above the face, so the corners are shaded by
        // what sits on top of it.
        boolean u0 = h.occludes(x, y, z - 1);
        boolean u1 = h.occludes(x, y, z + 1);
        boolean v0 = h.occludes(x - 1, y, z);
        boolean v1 = h.occludes(x + 1, y, z);
        // The corners are ordered (x-1, z-1), (x+1, z-1), (x-1, z+1), (x+1, z+1), packed high byte
        // first.
        return pack(
                TileBaker.corner(v0, u0, h.occludes(x - 1, y, z - 1)),
                TileBaker.corner(v1, u0, h.occludes(x + 1, y, z - 1)),
                TileBaker.corner(v0, u1, h.occludes(x - 1, y, z + 1)),
                TileBaker.corner(v1, u1, h.occludes(x + 1, y, z + 1))
        );
    }

    /** Corner occlusion of a south face, read in the block in front of it. */
    private static int aoSouth(TileBaker h, int x, int y, int z) {
        // Reads the cells around the one in front of the south face, at the same z.
        boolean v0 = h.occludes(x, y + 1, z);
        boolean v1 = h.occludes(x, y - 1, z);
        boolean u0 = h.occludes(x - 1, y, z);
        boolean u1 = h.occludes(x + 1, y, z);
        // The corners are ordered upper-west, upper-east, lower-west, lower-east, packed high byte
        // first.
        return pack(
                TileBaker.corner(u0, v0, h.occludes(x - 1, y + 1, z)),
                TileBaker.corner(u1, v0, h.occludes(x + 1, y + 1, z)),
                TileBaker.corner(u0, v1, h.occludes(x - 1, y - 1, z)),
                TileBaker.corner(u1, v1, h.occludes(x + 1, y - 1, z))
        );
    }
}
