package dev.selvevel.render;

import dev.selvevel.Facing;
import dev.selvevel.MapStyle;
import dev.selvevel.Projection;
import dev.selvevel.bake.ChunkSource;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.Mipmaps;
import dev.selvevel.bake.TileBaker;
import dev.selvevel.bake.TileKey;
import dev.selvevel.data.ChunkSnapshot;
import dev.selvevel.data.ImageExport;
import dev.selvevel.data.SeenBlocks;
import dev.selvevel.data.TileStore;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.DoubleConsumer;

import org.jspecify.annotations.Nullable;

/**
 * The underground view of one slice layer as a {@link ImageExport.Tiles} source, so the
 * save writes the cave tiles drawn from the level's chunks.
 */
public final class CaveSliceTiles implements ImageExport.Tiles {
    /** The marker for a tile that draws nothing, cached like one that does. */
    private static final int[] EMPTY = new int[0];

    /** A tile is 128 units across. */
    private static final int TILE = 128;

    /**
     * Chunks are looked up in the turned frame but kept in world coordinates; the wrapper below
     * converts between them.
     */
    private final ChunkSource source;
    private final int layer;
    private final BlockLooks looks;
    private final boolean fogOfWar;

    /**
     * The turn and the look at the moment of construction. Every tile is drawn from them,
     * and a change while drawing is refused.
     */
    private final Facing facing = Projection.facing();

    /**
     * Compared with the current style after each draw, so a change of look during the save is
     * caught.
     */
    private final MapStyle style = MapStyle.get();

    /** The band's footprint in the turned frame, as {@link MapLevel#sliceBounds} gives it. */
    private final double @Nullable [] bounds;

    /** The tiles that hold a chunk, decided from the turned chunks' slice boxes. */
    private final Set<Long> withChunks = new HashSet<>();

    /** The tiles drawn so far, softly held so memory pressure can drop them. */
    private final ConcurrentHashMap<Long, SoftReference<int[]>> drawn = new ConcurrentHashMap<>();

    /**
     * Marks every tile a chunk's slice box touches, widened by one unit on each side so a chunk
     * ending on a tile edge also marks the neighbour. For example, box[0] = 128 gives floor(127 /
     * 128) = 0, so tile 0 is marked as well as tile 1.
     */
    public CaveSliceTiles(MapLevel level, int layer, BlockLooks looks) {
        this.layer = layer;
        this.looks = looks;
        this.fogOfWar = level.fogOfWar();
        this.bounds = level.sliceBounds(layer);
        Map<Long, ChunkSnapshot> chunks = level.chunksNow();
        for (ChunkSnapshot chunk : chunks.values()) {
            double[] box = MapLevel.sliceBox(chunk, layer);
            for (int tv = (int) Math.floor((box[1] - 1) / TILE); tv <= (int) Math.floor((box[3] + 1) / TILE); tv++) {
                for (int tu = (int) Math.floor((box[0] - 1) / TILE); tu <= (int) Math.floor((box[2] + 1) / TILE); tu++) {
                    withChunks.add(tileKey(tu, tv));
                }
            }
        }
        // Values are copied into locals so the source keeps what the level held at construction,
        // matching the captured facing and style.
        Facing facing = this.facing;
        int minY = level.minY();
        int maxY = level.maxY();
        int topY = level.topY();
        int roof = level.roof();
        boolean depthCaves = level.depthCaves();
        SeenBlocks seen = level.seen();
        this.source = new ChunkSource() {
            @Override
            public @Nullable ChunkSnapshot chunk(int chunkX, int chunkZ) {
                // The asked-for position is in the turned frame; it is mapped back to world
                // coordinates for the lookup, and the chunk is turned into the view's frame before
                // it is returned.
                ChunkSnapshot chunk = chunks.get(ChunkSnapshot.key(
                    facing.worldBlockX(chunkX, chunkZ), facing.worldBlockZ(chunkX, chunkZ)
                ));
                return chunk == null ? null : chunk.turned(facing);
            }

            @Override
            public int minY() {
                return minY;
            }

            @Override
            public int maxY() {
                return maxY;
            }

            @Override
            public int topY() {
                return topY;
            }

            @Override
            public int roof() {
                return roof;
            }

            @Override
            public boolean depthCaves() {
                return depthCaves;
            }

            @Override
            public boolean isSeen(int x, int y, int z) {
                // Seen blocks are recorded in world coordinates, so x and z are turned back first.
                return seen.isSeen(facing.worldBlockX(x, z), y, facing.worldBlockZ(x, z));
            }
        };
    }

    @Override
    public TileStore.@Nullable Saved tile(int tileU, int tileV, int lod) {
        int[] pixels = pixels(tileU, tileV, lod);
        return pixels == null ? null : new TileStore.Saved(pixels, null, null);
    }

    /**
     * One tile's pixels, or {@code null} where the slice draws nothing there.
     *
     * <p>Finest tiles are drawn once and cached while memory allows; coarser levels are
     * averaged from them.
     */
    private int @Nullable [] pixels(int tileU, int tileV, int lod) {
        if (!inBounds(tileU, tileV, lod)) {
            return null;
        }
        if (lod > 0) {
            return shrunk(tileU, tileV, lod);
        }
        long key = tileKey(tileU, tileV);
        SoftReference<int[]> held = drawn.get(key);
        int[] pixels = held == null ? null : held.get();
        if (pixels == null) {
            // Drawn outside any lock. Two callers asking for the same tile at once may both draw
            // it, and either result is kept.
            pixels = TileBaker.reference(new TileKey(layer, tileU, tileV), source, looks, fogOfWar, null, null);
            /* Refuse rather than stitch a seam. */
            if (Projection.facing() != facing || !MapStyle.get().equals(style)) {
                throw new IllegalStateException(
                    "the map was turned or its look changed while the image was being saved"
                );
            }
            // A tile is empty when every pixel has zero alpha. A zero-length result also counts as
            // empty.
            boolean empty = true;
            for (int i = 0; i < pixels.length && empty; i++) {
                empty = pixels[i] >>> 24 == 0;
            }

            if (empty) {
                pixels = EMPTY;
            }

            // Empty tiles are cached as EMPTY too, so they are not drawn again.
            drawn.put(key, new SoftReference<>(pixels));
        }

        // Compared by identity: only the shared marker means nothing is drawn.
        return pixels == EMPTY ? null : pixels;
    }

    /** One tile of a zoomed-out level, the four finer tiles it covers averaged. */
    private int @Nullable [] shrunk(int tileU, int tileV, int lod) {
        // Finest tiles are 512 pixels across. Each child is halved into one 256-pixel quadrant;
        // for example, dx = 1, dy = 0 fills columns 256 to 511 of rows 0 to 255.
        int[] out = null;
        int size = 512;
        int half = size / 2;
        for (int dy = 0; dy < 2; dy++) {
            for (int dx = 0; dx < 2; dx++) {
                // Recurses down to lod 0. A missing child leaves its quadrant zero (transparent),
                // and the result is null only when all four children are missing.
                int[] c = pixels(tileU * 2 + dx, tileV * 2 + dy, lod - 1);
                if (c != null) {
                    if (out == null) {
                        out = new int[size * size];
                    }

                    for (int y = 0; y < half; y++) {
                        int row = 2 * y * size;
                        for (int x = 0; x < half; x++) {
                            int i = row + 2 * x;
                            out[
                                (dy * half + y) * size + dx * half + x
                            ] = Mipmaps.average(c[i], c[i + 1], c[i + size], c[i + size + 1]);
                        }
                    }
                }
            }
        }

        return out;
    }

    /** Packs a tile's grid position into one key. */
    private static long tileKey(int tileU, int tileV) {
        // V is masked so a negative V cannot sign-extend over U's bits. For example, (0, -1) gives
        // 0x00000000FFFFFFFF and (-1, 0) gives 0xFFFFFFFF00000000.
        return ((long) tileU << 32) | (tileV & 0xffffffffL);
    }

    /**
     * Whether a tile reaches the band at all. For a level with no bounds it is always
     * {@code false}.
     */
    private boolean inBounds(int tileU, int tileV, int lod) {
        if (bounds == null) {
            return false;
        } else if (lod == 0) {
            return withChunks.contains(tileKey(tileU, tileV));
        } else {
            // A coarser tile spans 128 × 2^lod units; at lod 2, tile 1 spans 512 to 1024. Overlap
            // is strict, so a tile only touching the bounds is out.
            double units = TILE * (double) (1 << lod);
            return (tileU + 1) * units > bounds[0] && tileU * units < bounds[2]
                && (tileV + 1) * units > bounds[1] && tileV * units < bounds[3];
        }
    }

    @Override
    public void prepare(ImageExport.Area area, DoubleConsumer progress) {
        /* Draws the finest tiles the area needs ahead of time, in parallel. */
        double[] units = area.units();
        // The area is widened by the export fog's margin, so the finest tiles just outside it are
        // drawn too.
        double margin = ExportFog.margin(area.lod());
        int size = TILE;
        List<int[]> tiles = new ArrayList<>();
        for (int tv = (int) Math.floor((units[1] - margin) / size);
             tv <= (int) Math.floor((units[3] + margin) / size); tv++) {
            for (int tu = (int) Math.floor((units[0] - margin) / size);
                 tu <= (int) Math.floor((units[2] + margin) / size); tu++) {
                if (inBounds(tu, tv, 0)) {
                    tiles.add(new int[]{tu, tv});
                }
            }
        }

        if (tiles.isEmpty()) {
            return;
        }
        // Half the processors, at least one, and never more threads than tiles.
        int threads = Math.max(1, Math.min(tiles.size(), Runtime.getRuntime().availableProcessors() / 2));
        ExecutorService pool = Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new Thread(task, "selvevel-export-cave");
            // Daemon, low-priority threads, so the pool never keeps the JVM alive and drawing
            // yields to the game.
            thread.setDaemon(true);
            thread.setPriority(2);
            return thread;
        });
        try {
            List<Future<?>> waiting = new ArrayList<>();

            for (int[] tile : tiles) {
                // The result is discarded; the call only fills the cache that later lookups read.
                Runnable draw = () -> this.pixels(tile[0], tile[1], 0);
                waiting.add(pool.submit(draw));
            }

            // Futures are awaited in submission order. Progress is the fraction awaited so far; 3
            // of 4 reports 0.75.
            for (int i = 0; i < waiting.size(); i++) {
                waiting.get(i).get();
                progress.accept((i + 1.0) / waiting.size());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while drawing the cave", e);
        } catch (ExecutionException e) {
            // A RuntimeException from a draw is rethrown as is, so the turn-or-look refusal
            // reaches the caller unchanged.
            throw e.getCause() instanceof RuntimeException failed ? failed : new IllegalStateException(e.getCause());
        } finally {
            // Interrupts tasks still running when a draw fails or the wait is interrupted.
            pool.shutdownNow();
        }
    }

    @Override
    public double prepareShare() {
        return 0.9;
    }
}
