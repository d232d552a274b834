package dev.selvevel.data;

import dev.selvevel.Selvevel;
import dev.selvevel.bake.BlockLight;
import dev.selvevel.bake.Mipmaps;
import dev.selvevel.bake.TileChunks;
import dev.selvevel.bake.TileImage;
import dev.selvevel.bake.TileKey;
import dev.selvevel.bake.TileSpots;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.jspecify.annotations.Nullable;

/**
 * Saves the map tiles to disk, merges freshly baked images into them and keeps the overview levels,
 * built from the tiles below them, in step.
 */
public final class TileStore {

    /** Start of every tile file. */
    private static final int MAGIC = 0x4F4D5431; // "OMT1"
    /** Marks the spots that follow the pixels of a leaf tile. */
    private static final int SPOTS_MAGIC = 0x5350_5431; // "SPT1"
    /** Marks the chunk list that follows the pixels of an overview tile. */
    private static final int CHUNKS_MAGIC = 0x4348_4B31; // "CHK1"
    /** Marks the block light, written last and only when a tile has some. */
    private static final int LIGHT_MAGIC = 0x4C49_5431; // "LIT1"

    /** Written tiles kept in memory. */
    private static final int CACHED_TILES = 24;

    /**
     * Delay before a merged tile is written, so that several bakes of the same tile
     * go out in one write.
     */
    private static final long WRITE_DELAY_SECONDS = 3;
    /** Delay before a failed write is tried again. */
    private static final long RETRY_DELAY_SECONDS = 30;

    /** Delay between marking overviews stale and rebuilding them. */
    private static final long OVERVIEW_DELAY_SECONDS = 2;

    /**
     * Overview levels above this one are extended on start and dropped by {@link #forgetHighOverviews}.
     */
    private static final int OLD_MAX_LOD = 5;

    /** Single daemon thread that does the merging, writing and rebuilding. */
    private static final ScheduledThreadPoolExecutor WRITER = new ScheduledThreadPoolExecutor(1, task -> {
        // A daemon thread, so it doesn't keep the JVM alive; it runs below normal priority.
        Thread thread = new Thread(task, "selvevel-tile-writer");
        thread.setDaemon(true);
        thread.setPriority(2);
        return thread;
    });

    /**
     * pixels are always set. Spots belong only to leaf tiles and chunks only to overviews.
     */
    private record Tile(int[] pixels, int @Nullable [] spots, byte @Nullable [] chunks, byte @Nullable [] blockLight) {

        /** Whether both tiles hold the same data. */
        boolean same(Tile other) {
            // Compares contents; two null arrays count as equal.
            return Arrays.equals(pixels, other.pixels) && Arrays.equals(spots, other.spots)
                    && Arrays.equals(chunks, other.chunks) && Arrays.equals(blockLight, other.blockLight);
        }
    }

    /** A saved tile with its block light and spots. */
    public record Saved(int[] pixels, byte @Nullable [] blockLight, int @Nullable [] spots) {
    }

    private final Path folder;
    private volatile boolean closed;

    /**
     * Held while tiles are merged, read or replaced. Always taken before the monitor of this store.
     */
    private final Object io = new Object();

    /** Held while a tile file is written and moved into place, so two saves of one tile don't share the temp file. */
    private final Object writing = new Object();

    /** Baked images waiting to be merged, per tile. */
    private final Map<TileKey, ArrayDeque<TileImage>> handedOver = new HashMap<>();
    /** Tiles with a merge job queued on the writer. */
    private final Set<TileKey> mergeQueued = new HashSet<>();

    /**
     * Recently used tiles in access order, null for tiles without a file. Unwritten tiles are never evicted.
     */
    private final LinkedHashMap<TileKey, Tile> cache = new LinkedHashMap<TileKey, Tile>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<TileKey, Tile> eldest) {
            // Only the eldest entry is checked, so an unwritten eldest lets the cache grow past
            // CACHED_TILES until trimCache runs.
            return size() > CACHED_TILES && !unwritten.containsKey(eldest.getKey());
        }
    };

    /**
     * Merged or rebuilt tiles not yet on disk.
     */
    private final Map<TileKey, Tile> unwritten = new HashMap<>();

    /** Overview tiles to rebuild. */
    private final Set<TileKey> staleOverviews = new HashSet<>();
    /** Overview tiles whose chunk lists were already asked for. */
    private final Set<TileKey> chunksAsked = new HashSet<>();
    /** Whether a rebuild of the stale overviews is queued. */
    private boolean rebuildScheduled;

    /**
     * Volatile, so a listener set from any thread is seen by the writer.
     */
    private volatile Consumer<TileKey> overviewChanged = key -> {};

    /**
     * @param folder folder the tiles of this map are saved in
     */
    public TileStore(Path folder) {
        this.folder = folder;

        // Build the overviews above OLD_MAX_LOD that are missing or older than their children.
        WRITER.execute(() -> extendOverviews(OLD_MAX_LOD, null));
    }

    /** Folder the tiles are saved in. */
    public Path folder() {
        return folder;
    }

    /**
     * Sets the listener told about every rebuilt overview tile.
     */
    public void onOverviewChanged(Consumer<TileKey> listener) {
        overviewChanged = listener;
    }

    /** Tiles not on disk yet, counting those still waiting to be merged. */
    public synchronized int unwrittenTiles() {
        // A tile can be counted twice: once unwritten and once waiting for a merge.
        return unwritten.size() + mergeQueued.size();
    }

    // Overview tiles, built from the four tiles below them.

    /**
     * Downsamples the four children of key into one image and combines their block light.
     * <p>
     * Null when none of the children is saved.
     */
    private @Nullable Saved shrinkChildren(TileKey key) {
        // Tile edge in pixels. Each child fills one 256 × 256 quadrant of the overview.
        int size = 512;
        int half = size / 2;
        int[] out = null;

        byte[][] childLight = new byte[4][];
        int[][] childPixels = new int[4][];
        for (int dy = 0; dy < 2; dy++) {
            for (int dx = 0; dx < 2; dx++) {
                // Children of (u, v, lod) are (2u + dx, 2v + dy, lod - 1). For (3, 5, 2) they are
                // u 6 to 7, v 10 to 11 at lod 1.
                TileKey child = new TileKey(key.layer(), key.tileU() * 2 + dx, key.tileV() * 2 + dy, key.lod() - 1);
                Saved saved = readSaved(child);
                if (saved == null) {
                    continue;
                }
                int[] c = saved.pixels();
                childPixels[dy * 2 + dx] = c;
                childLight[dy * 2 + dx] = saved.blockLight();
                // Allocated on the first saved child, so quadrants of missing children stay 0,
                // i.e. fully transparent.
                if (out == null) {
                    out = new int[size * size];
                }
                for (int y = 0; y < half; y++) {
                    int row = 2 * y * size;
                    for (int x = 0; x < half; x++) {
                        // Top-left of the 2 × 2 source block. For dx 1, dy 0 and x = y = 0, c[0],
                        // c[1], c[512] and c[513] become out[256].
                        int i = row + 2 * x;
                        out[(dy * half + y) * size + dx * half + x] =
                                Mipmaps.average(c[i], c[i + 1], c[i + size], c[i + size + 1]);
                    }
                }
            }
        }
        return out == null ? null : new Saved(
                out,
                BlockLight.overview(childLight, childPixels),
                null
        );
    }

    /**
     * Marks the overview above key for a rebuild.
     */
    private synchronized void overviewsStale(TileKey key) {
        // Level 11 is the top. Cave tiles get no overviews.
        if (key.lod() >= 11 || key.isCave()) {
            return; // top level and caves have no overview above them
        }
        staleOverviews.add(key.parent());
        // Only one rebuild is queued at a time. rebuildOverviews clears the flag under the same
        // lock, so marks added after that queue a new one.
        if (!rebuildScheduled && !closed) {
            rebuildScheduled = true;
            WRITER.schedule(this::rebuildOverviews, OVERVIEW_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Rebuilds the stale overviews level by level, from the lowest up. Each rebuilt overview marks its parent.
     */
    private void rebuildOverviews() {
        // Sorted by level, so every child overview is rebuilt before the parent that shrinks it.
        TreeMap<Integer, Set<TileKey>> levels = new TreeMap<>();
        synchronized (this) {
            for (TileKey key : staleOverviews) {
                levels.computeIfAbsent(key.lod(), lod -> new HashSet<>()).add(key);
            }
            staleOverviews.clear();
            rebuildScheduled = false;
        }

        while (!levels.isEmpty()) {
            Set<TileKey> level = levels.pollFirstEntry().getValue();
            Set<TileKey> above = new HashSet<>();
            for (TileKey key : level) {
                // A parent is only marked when this tile had saved children to build from.
                if (rebuild(key, true) && key.lod() < 11) {
                    above.add(key.parent());
                }
            }
            if (!above.isEmpty()) {
                // All keys of a level share one lod, so their parents do too. They join any keys
                // already stale at that level.
                levels.computeIfAbsent(above.iterator().next().lod(), lod -> new HashSet<>()).addAll(above);
            }
        }
    }

    /**
     * Builds the overview tile key from its children and saves it.
     *
     * @return true if there was something to build.
     */
    private boolean rebuild(TileKey key, boolean repair) {
        Saved shrunk = shrinkChildren(key);
        if (shrunk == null) {
            return false;
        }

        // Overview tiles never carry spots. The chunk list is null while a child overview has
        // none.
        Tile tile = new Tile(shrunk.pixels(), null, shrinkChunks(key, repair), shrunk.blockLight());
        synchronized (io) {
            synchronized (this) {
                // Kept in unwritten while storing, so readers see the new tile and the cache can't
                // evict it.
                cache.put(key, tile);
                unwritten.put(key, tile);
            }
        }
        boolean saved = store(key, tile);

        synchronized (this) {
            // Only the entry this call stored is cleared or retried. A tile put there meanwhile is
            // left in place.
            if (unwritten.get(key) == tile) {
                if (saved) {
                    unwritten.remove(key);
                } else if (!closed) {
                    // try again later
                    WRITER.schedule(() -> write(key), RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
                }
            }
        }

        // The listener is told even when the save failed; the tile is still served from memory.
        overviewChanged.accept(key);
        synchronized (this) {
            trimCache();
        }
        return true;
    }

    /**
     * Rebuilds the overviews above lod that are missing or older than their children, going up level by level.
     * Each tile gets its own writer job, so that other jobs can run in between.
     *
     * @param stale tiles still to rebuild at this level, or null to look them up
     */
    private void extendOverviews(int lod, @Nullable ArrayDeque<TileKey> stale) {
        // Only levels up to 10 have a level above them.
        while (lod < 11 && !closed) {
            if (stale == null) {
                stale = staleAbove(lod);
            }
            TileKey key = stale.poll();
            if (key == null) {
                stale = null;
                lod++; // this level is done, go one up
                continue;
            }
            // No repair on start, so missing chunk lists of children are not asked for here.
            rebuild(key, false);

            // continue in a new job so that other jobs can run in between
            int level = lod;
            ArrayDeque<TileKey> rest = stale;
            // Resubmitting puts the remaining work behind the jobs already queued on the single
            // writer thread.
            WRITER.execute(() -> extendOverviews(level, rest));
            return;
        }
    }

    /** Overviews one level above lod that are missing or older than one of their saved children. */
    private ArrayDeque<TileKey> staleAbove(int lod) {
        Set<TileKey> stale = new HashSet<>();
        for (TileKey key : saved(lod)) {
            Path child = file(key);
            Path parent = file(key.parent());
            try {
                // A parent is stale if it has no file, or if the child has a file that is newer.
                // Children with no file yet only count when the parent is missing.
                if (!Files.isRegularFile(parent)
                        || (Files.isRegularFile(child)
                        && Files.getLastModifiedTime(parent).compareTo(Files.getLastModifiedTime(child)) < 0)) {
                    stale.add(key.parent());
                }
            } catch (IOException ignored) {
                // skip tiles whose times can't be read
            }
        }
        return new ArrayDeque<>(stale);
    }

    /**
     * Pixels of the saved tile, with any handed-over bakes merged in first.
     */
    public int @Nullable [] read(TileKey key) {
        synchronized (this.io) {
            // The io monitor is reentrant, so merge can take it again.
            merge(key); // so that pending bakes aren't missed
            Tile tile = saved(key);
            return tile == null ? null : tile.pixels;
        }
    }

    /**
     * Pixels, block light and spots of the saved tile, with any handed-over bakes merged in first.
     */
    @Nullable
    public Saved readSaved(TileKey key) {
        synchronized (this.io) {
            merge(key);
            Tile tile = saved(key);
            return tile == null ? null : new Saved(tile.pixels, tile.blockLight, tile.spots);
        }
    }

    /**
     * Combines the chunk lists of the children of key. Null while a child overview has no chunk list yet;
     * with repair set, that child's list is asked for.
     */
    private byte @Nullable [] shrinkChunks(TileKey key, boolean repair) {
        byte[][] children = new byte[4][];
        boolean complete = true;
        boolean anyTile = false;
        for (int dy = 0; dy < 2; dy++) {
            for (int dx = 0; dx < 2; dx++) {
                TileKey child = new TileKey(key.layer(), key.tileU() * 2 + dx, key.tileV() * 2 + dy, key.lod() - 1);
                Tile tile;
                synchronized (io) {
                    merge(child);
                    tile = saved(child);
                }
                if (tile == null) {
                    continue; // child not saved
                }
                anyTile = true;
                if (child.lod() == 0) {
                    // Leaf tiles keep no chunk list of their own; it is derived from their spots.
                    children[dy * 2 + dx] = TileChunks.fromSpots(child, tile.spots);
                } else if (tile.chunks == null) {
                    complete = false;
                    if (repair) {
                        askChunks(child);
                    }
                } else {
                    children[dy * 2 + dx] = tile.chunks;
                }
            }
        }
        // A single child overview without a list leaves the parent without one, so it is asked for
        // again later.
        if (!complete) {
            return null;
        }
        byte[] chunks = TileChunks.shrink(key, children);
        if (chunks == null && anyTile) {
            // Children exist but gave no chunk list: fill in the marker value rather than leave it null
            chunks = new byte[262144];
            Arrays.fill(chunks, (byte) -128);
        }
        return chunks;
    }

    /**
     * Chunk list of the saved tile; for leaf tiles it is derived from the spots. An overview without one
     * gets it asked for.
     */
    public byte @Nullable [] chunks(TileKey key) {
        Tile tile;
        synchronized (io) {
            merge(key);
            tile = saved(key);
        }
        if (tile == null) {
            return null;
        }
        if (key.lod() == 0) {
            return TileChunks.fromSpots(key, tile.spots);
        }
        if (tile.chunks == null) {
            askChunks(key);
        }
        return tile.chunks;
    }

    /**
     * Queues a rebuild of every level 1 tile under key, so that the chunk lists get built up to it.
     * Each tile is asked for once.
     */
    private void askChunks(TileKey key) {
        synchronized (this) {
            // add is false for a key already asked for. forgetChunks removes the key so it can be
            // asked for again.
            if (closed || !chunksAsked.add(key)) {
                return;
            }
        }
        int shift = key.lod() - 1;
        Set<TileKey> under = new HashSet<>();
        for (TileKey one : saved(1)) {
            // The arithmetic shift rounds down, so negative coordinates map correctly. For a key
            // at lod 3 with tileU 2, level 1 tiles 8 to 11 qualify; tileU -1 shifted by 2 stays
            // -1.
            if (one.layer() == key.layer() && one.tileU() >> shift == key.tileU() && one.tileV() >> shift == key.tileV()) {
                under.add(one);
            }
        }
        synchronized (this) {
            if (closed || under.isEmpty()) {
                return;
            }
            // The level 1 tiles themselves are rebuilt from their leaves. rebuildOverviews then
            // marks each parent up to key, which fills in the missing chunk lists.
            staleOverviews.addAll(under);
            if (!rebuildScheduled) {
                rebuildScheduled = true;
                WRITER.schedule(this::rebuildOverviews, OVERVIEW_DELAY_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Spots of the saved tile; only leaf tiles have them.
     */
    public int @Nullable [] spots(TileKey key) {
        Tile tile;
        synchronized (io) {
            merge(key);
            tile = saved(key);
            return tile == null ? null : tile.spots;
        }
    }

    /** The unwritten, cached or loaded tile; what is loaded is cached, null included. */
    private @Nullable Tile saved(TileKey key) {
        // Unwritten tiles come first: they are newer than any file.
        synchronized (this) {
            Tile pending = unwritten.get(key);
            if (pending != null) {
                return pending;
            }
            // A cached null means the tile has no file. containsKey tells that apart from a key
            // that was never looked up.
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        // Loaded outside the monitor so a disk read doesn't block other users of this store. Every
        // caller holds io, so the same key can't be loaded twice at once.
        Tile tile = load(key);
        synchronized (this) {
            cache.put(key, tile);
        }
        return tile;
    }

    /**
     * Takes a baked image and queues a merge of it on the writer.
     */
    public void baked(TileImage image) {
        TileKey key = image.key();
        synchronized (this) {
            handedOver.computeIfAbsent(key, k -> new ArrayDeque<>()).add(image);
            // A queued job copies the queue only when it runs, so it will also take this image.
            if (!mergeQueued.add(key)) {
                return; // a merge of this tile is already queued
            }
        }
        WRITER.execute(() -> {
            // images handed over from now on need another job
            synchronized (this) {
                // Removed before merging, so an image handed over from here on queues a new job.
                // One that arrives before the copy in merge is taken by this job, and the next job
                // then finds nothing.
                mergeQueued.remove(key);
            }
            merge(key);
        });
    }

    /**
     * Merges the handed-over images of key into the saved tile in the order they were baked,
     * and schedules a write if anything changed.
     */
    private void merge(TileKey key) {
        synchronized (this.io) {
            List<TileImage> images;
            synchronized (this) {
                ArrayDeque<TileImage> queue = handedOver.get(key);
                if (queue == null) {
                    return; // nothing handed over
                }
                images = List.copyOf(queue);
            }
            int size = 512;
            Tile saved = saved(key);
            boolean changed = false;
            for (TileImage image : images) {
                int[] pixels;
                byte[] light;
                if (image.isFull()) {
                    pixels = image.mips()[0];
                    light = image.blockLight();
                } else {
                    // A patch is painted onto a copy of the saved tile, or onto a fully
                    // transparent one.
                    pixels = saved == null ? new int[size * size] : saved.pixels.clone();
                    light = saved == null || saved.blockLight == null ? null : saved.blockLight.clone();
                    for (TileImage.Patch patch : image.patches()) {
                        int[] block = patch.mips()[0];
                        // Patches are 32 pixels wide, 16 × 16 of them per tile. For blockX 2,
                        // blockY 1, row y 0 starts at (32 + 0) × 512 + 64 = 16448.
                        int edge = 32;
                        for (int y = 0; y < edge; y++) {
                            System.arraycopy(block, y * edge, pixels, (patch.blockY() * edge + y) * size + patch.blockX() * edge, edge);
                        }
                        byte[] patchLight = patch.blockLight();
                        if (patchLight != null) {
                            if (light == null) {
                                // One light byte per 4 × 4 pixels: 128 × 128 = 16384 bytes, the
                                // length load reads.
                                light = new byte[size / 4 * (size / 4)];
                            }
                            // The light of a patch is 8 × 8 bytes. For blockX 2, blockY 1, row 0
                            // starts at (8 + 0) × 128 + 16 = 1040.
                            int lightEdge = edge / 4;
                            for (int y = 0; y < lightEdge; y++) {
                                System.arraycopy(patchLight, y * lightEdge, light,
                                        (patch.blockY() * lightEdge + y) * (size / 4) + patch.blockX() * lightEdge, lightEdge);
                            }
                        }
                    }
                }
                Tile merged = new Tile(
                        pixels,
                        mergeSpots(saved == null ? null : saved.spots, image),
                        null,
                        light
                );
                // A tile with no save is only skipped if all its pixels are transparent; its spots
                // and light are not looked at then.
                if (saved != null ? saved.same(merged) : nothingKnown(pixels)) {
                    count(true);
                    continue; // unchanged — nothing to save
                }
                count(false);
                // Later images in the batch build on this result.
                saved = merged;
                changed = true;
            }
            synchronized (this) {
                ArrayDeque<TileImage> queue = handedOver.get(key);
                // Polls exactly the images copied above. They are the oldest in the queue because
                // baked only appends.
                for (int i = 0; i < images.size(); i++) {
                    queue.poll();
                }
                if (queue.isEmpty()) {
                    handedOver.remove(key);
                }
                if (changed) {
                    cache.put(key, saved);
                    // If the key is already unwritten, a write is already scheduled and will store
                    // whatever entry is there when it runs, so a second one is not queued.
                    boolean scheduled = unwritten.containsKey(key);
                    unwritten.put(key, saved);
                    if (!scheduled) {
                        WRITER.schedule(() -> write(key), WRITE_DELAY_SECONDS, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    /**
     * Spots after merging image: all of its spots for a full bake, else those of its patches
     * copied over the saved ones.
     */
    private static int @Nullable [] mergeSpots(int @Nullable [] saved, TileImage image) {
        int[] fresh = image.spots();
        if (fresh == null) {
            // No fresh spots keeps the saved ones, including null.
            return saved;
        }
        if (image.isFull()) {
            return fresh;
        }
        // Without saved spots, everything outside the patches stays 0.
        int[] spots = saved == null ? new int[fresh.length] : saved.clone();
        for (TileImage.Patch patch : image.patches()) {
            // Spots have 128 ints per row and 512 rows, which is the 65536 load reads. A patch
            // covers 32 rows and 8 ints from patchColumn; blockY 1 covers rows 32 to 63.
            for (int row = patch.blockY() * 32;
                    row < (patch.blockY() + 1) * 32; row++) {
                int i = row * 128 + TileSpots.patchColumn(patch);
                System.arraycopy(fresh, i, spots, i, 8);
            }
        }
        return spots;
    }

    /**
     * Deletes the overview tiles above {@link #OLD_MAX_LOD}.
     *
     * @param chunks whether the chunk lists at {@link #OLD_MAX_LOD} are kept
     */
    public void forgetHighOverviews(boolean chunks) throws InterruptedException {
        if (!chunks) {
            // Runs on the calling thread before the deletion job is queued.
            for (TileKey key : saved(OLD_MAX_LOD)) {
                forgetChunks(key);
            }
        }
        // Delete on the writer, so that no tile is deleted while it's being saved
        Future<?> done = WRITER.submit(() -> {
            for (int lod = OLD_MAX_LOD + 1; lod <= 11; lod++) {
                // The io lock is taken before the monitor, as everywhere else in this store.
                for (TileKey key : saved(lod)) {
                    synchronized (io) {
                        synchronized (this) {
                            cache.remove(key);
                            unwritten.remove(key);
                        }
                        try {
                            Files.deleteIfExists(file(key));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                }
            }
            // Unwritten tiles were dropped above, so anything still listed has a file that is
            // still there.
            if (!saved(OLD_MAX_LOD + 1).isEmpty()) {
                throw new IllegalStateException("Overview tiles above level " + OLD_MAX_LOD + " are still there");
            }
        });
        try {
            done.get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * Drops the chunk list of an overview tile, so that it gets built again.
     */
    public void forgetChunks(TileKey key) {
        Tile old;
        synchronized (this.io) {
            merge(key); // merge before change else we don't save it
            Tile tile = saved(key);
            if (tile == null || key.lod() == 0) {
                return; // leaf tiles have no chunk list
            }
            // Overviews have no spots. Written straight away; a pending entry is replaced as well.
            old = new Tile(tile.pixels, null, null, tile.blockLight);
            synchronized (this) {
                cache.put(key, old);
                unwritten.replace(key, old);
                chunksAsked.remove(key);
            }
        }
        store(key, old);
    }

    /**
     * Drops the block light of a leaf tile.
     */
    public void forgetBlockLight(TileKey key) {
        Tile old;
        synchronized (this.io) {
            merge(key); // merge before change else we don't save it
            Tile tile = saved(key);
            if (tile == null || key.lod() != 0) {
                return; // only leaf tiles
            }
            old = new Tile(tile.pixels, tile.spots, null, null);
            synchronized (this) {
                cache.put(key, old);
                // replace only changes a pending entry, so a queued write stores the tile without
                // light.
                unwritten.replace(key, old);
            }
        }
        store(key, old);
    }

    /**
     * Drops the spots of a leaf tile.
     */
    public void forgetSpots(TileKey key) {
        Tile old;
        synchronized (this.io) {
            merge(key); // merge before change else we don't save it
            Tile tile = saved(key);
            if (tile == null || key.lod() != 0) {
                return; // only leaf tiles
            }
            // Leaf tiles never hold a chunk list, so only the spots are really dropped.
            old = new Tile(tile.pixels, null, null, tile.blockLight);
            synchronized (this) {
                cache.put(key, old);
                unwritten.replace(key, old);
            }
        }
        store(key, old);
    }

    /**
     * Merges everything handed over and rebuilds every overview that is missing, older than its children
     * or above an unwritten tile. Waits until that is done.
     */
    public void catchUp() throws InterruptedException {
        // Run on the writer, so that it doesn't overlap its other jobs
        Future<?> done = WRITER.submit(() -> {
            Set<TileKey> handed;
            synchronized (this) {
                handed = new HashSet<>(handedOver.keySet());
            }
            for (TileKey key : handed) {
                merge(key);
            }
            synchronized (this) {
                // Parents of unwritten tiles have to be marked here, because file times can't show
                // them as stale.
                for (TileKey key : unwritten.keySet()) {
                    if (key.lod() < 11) {
                        staleOverviews.add(key.parent());
                    }
                }
            }
            findStaleOverviews();
            rebuildOverviews();
        });
        try {
            done.get();
        } catch (ExecutionException e) {
            Selvevel.LOGGER.error("Couldn't bring the saved map up to date", e);
        }
    }

    /**
     * Marks the overviews that are missing or older than one of their saved children.
     */
    private void findStaleOverviews() {
        for (int lod = 0; lod < 11; lod++) {
            for (TileKey key : saved(lod)) {
                Path child = file(key);
                Path parent = file(key.parent());
                try {
                    // Here the child needs a file; unwritten children are marked by catchUp
                    // instead.
                    if (Files.isRegularFile(child) && (!Files.isRegularFile(parent)
                            || Files.getLastModifiedTime(parent).compareTo(Files.getLastModifiedTime(child)) < 0)) {
                        synchronized (this) {
                            staleOverviews.add(key.parent());
                        }
                    }
                } catch (IOException ignored) {

                }
            }
        }
    }

    /**
     * Tiles saved at lod: those with a file plus the unwritten ones.
     * Keys read from file names have the layer {@link Integer#MIN_VALUE}.
     */
    public Set<TileKey> saved(int lod) {
        Set<TileKey> keys = new HashSet<>();
        // Leaf files sit in the store folder itself; cave layer folders and lod folders are not
        // looked into.
        Path dir = lod == 0 ? folder : folder.resolve("lod" + lod);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.forEach(file -> {
                    String name = file.getFileName().toString();
                    int split = name.indexOf('_');
                    if (!name.endsWith(".omt") || split < 0) {
                        return;
                    }
                    try {
                        int u = Integer.parseInt(name.substring(0, split));
                        // Length minus 4 strips ".omt". "12_-3.omt" gives u 12 and v -3.
                        int v = Integer.parseInt(name.substring(split + 1, name.length() - 4));
                        keys.add(new TileKey(Integer.MIN_VALUE, u, v, lod));
                    } catch (NumberFormatException ignored) {

                    }
                });
            } catch (IOException e) {
                Selvevel.LOGGER.warn("Couldn't list saved tiles in {}", dir, e);
            }
        }
        synchronized (this) {
            for (TileKey key : unwritten.keySet()) {
                if (key.lod() == lod) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * Like {@link #saved(int) saved}, with the time each tile was last written in milliseconds.
     * Unwritten tiles count as changed now.
     */
    public Map<TileKey, Long> savedTimes(int lod) {
        Map<TileKey, Long> times = new HashMap<>();
        Path dir = lod == 0 ? folder : folder.resolve("lod" + lod);
        if (Files.isDirectory(dir)) {
            // The matcher collects the times itself and returns false, so the stream stays empty.
            // forEach only drives the walk.
            try (Stream<Path> files = Files.find(dir, 1, (file, attributes) -> {
                String name = file.getFileName().toString();
                int split = name.indexOf('_');
                if (attributes.isRegularFile() && name.endsWith(".omt") && split >= 0) {
                    try {
                        int u = Integer.parseInt(name.substring(0, split));
                        int v = Integer.parseInt(name.substring(split + 1, name.length() - 4));
                        times.put(new TileKey(Integer.MIN_VALUE, u, v, lod), attributes.lastModifiedTime().toMillis());
                    } catch (NumberFormatException ignored) {

                    }
                }
                return false;
            })) {
                files.forEach(file -> {
                    // the filter above already collected the times
                });
            } catch (IOException | UncheckedIOException e) {
                Selvevel.LOGGER.warn("Couldn't list saved tiles in {}", dir, e);
            }
        }
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (TileKey key : unwritten.keySet()) {
                if (key.lod() == lod) {
                    times.put(key, now);
                }
            }
        }
        return times;
    }

    /**
     * Merges and writes everything pending, rebuilds the overviews above it and empties the memory.
     * Waits until that is done.
     */
    public void close() {
        if (closed) {
            return;
        }
        // Set before the flush is queued, so write returns early and no new writes or retries get
        // scheduled; the flush stores everything itself.
        closed = true;
        Future<?> flush = WRITER.submit(() -> {
            Set<TileKey> handed;
            synchronized (this) {
                handed = new HashSet<>(handedOver.keySet());
            }
            for (TileKey key : handed) {
                merge(key);
            }

            // write the pending tiles and mark the overviews above written surface leaves
            Map<TileKey, Tile> pending;
            synchronized (this) {
                pending = new HashMap<>(unwritten);
            }
            for (var entry : pending.entrySet()) {
                // Only written surface leaves mark their parents. Overviews get rebuilt by
                // rebuildOverviews below.
                if (store(entry.getKey(), entry.getValue()) && entry.getKey().lod() == 0 && !entry.getKey().isCave()) {
                    synchronized (this) {
                        staleOverviews.add(entry.getKey().parent());
                    }
                }
            }
            rebuildOverviews();
            synchronized (this) {
                // Cleared even when a store failed.
                unwritten.clear();
                cache.clear();
            }
        });
        try {
            flush.get();
        } catch (ExecutionException e) {
            Selvevel.LOGGER.error("Couldn't save map tiles", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes the unwritten tile key. Tries again later if the write failed or the tile changed meanwhile.
     */
    private void write(TileKey key) {
        if (closed) {
            return;
        }
        Tile tile;
        synchronized (this) {
            tile = unwritten.get(key);
        }
        if (tile == null) {
            return; // already written
        }
        boolean saved = store(key, tile);
        // Only leaves mark overviews here. Rebuilt overviews are chained upward by
        // rebuildOverviews.
        if (saved && key.lod() == 0) {
            overviewsStale(key);
        }
        synchronized (this) {
            // Compared by identity. A merge during store replaced the entry and queued no write of
            // its own, because the key was already unwritten, so this call reschedules it.
            if (unwritten.get(key) != tile) {
                // Tile changed in the mean time; check the changes again in a short while
                WRITER.schedule(() -> write(key), WRITE_DELAY_SECONDS, TimeUnit.SECONDS);
            } else if (saved) {
                unwritten.remove(key);
            } else {
                WRITER.schedule(() -> write(key), RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
            }
            // Tiles just removed from unwritten can now be evicted.
            trimCache();
        }
    }

    private static final AtomicInteger CHANGED = new AtomicInteger();
    private static final AtomicInteger UNCHANGED = new AtomicInteger();

    private static void count(boolean unchanged) {
        if (!Selvevel.DEBUG) {
            return;
        }
        // The counters are only kept in debug mode and are shared by all stores. A line is logged
        // every 100 bakes.
        int changed = unchanged ? CHANGED.get() : CHANGED.incrementAndGet();
        int same = unchanged ? UNCHANGED.incrementAndGet() : UNCHANGED.get();
        if ((changed + same) % 100 == 0) {
            Selvevel.LOGGER.info("Bakes saved: {} changed, {} unchanged and skipped", changed, same);
        }
    }

    /** Whether every pixel is fully transparent. */
    private static boolean nothingKnown(int[] pixels) {
        for (int pixel : pixels) {
            // The alpha is the top byte. The unsigned shift keeps it in the range 0 to 255.
            if (pixel >>> 24 != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Evicts the least recently used written tiles while the cache holds more than {@link #CACHED_TILES}.
     */
    private void trimCache() {
        Iterator<TileKey> it = cache.keySet().iterator();
        // Iterates from the least recently used, skipping unwritten tiles.
        while (cache.size() > CACHED_TILES && it.hasNext()) {
            if (!unwritten.containsKey(it.next())) {
                it.remove();
            }
        }
    }

    /**
     * File of a tile: cave tiles in a folder per layer, overviews in a folder per level.
     */
    private Path file(TileKey key) {
        if (key.isCave()) {
            // Cave tiles are filed per layer; their lod is not part of the path.
            return folder.resolve(Integer.toString(key.layer()))
                    .resolve(key.tileU() + "_" + key.tileV() + ".omt");
        }
        Path dir = key.lod() == 0 ? folder : folder.resolve("lod" + key.lod());
        return dir.resolve(key.tileU() + "_" + key.tileV() + ".omt");
    }

    /**
     * Reads a tile file. Null if there is none, it has another format or its pixels are cut short.
     */
    @Nullable
    private Tile load(TileKey key) {
        Path file = file(key);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file);
             DataInputStream data = new DataInputStream(in);
             InflaterInputStream inflated = new InflaterInputStream(in)) {
            // The header is big-endian through DataInputStream, and everything after it is
            // little-endian inside the compressed stream.
            if (data.readInt() != MAGIC || data.readInt() != 512) {
                return null;
            }
            int size = 512;
            // DataInputStream doesn't buffer, so the compressed data begins right after the 8
            // header bytes.
            ByteBuffer buffer = ByteBuffer.allocate(IO_BUFFER).order(ByteOrder.LITTLE_ENDIAN);

            int[] pixels = new int[size * size];
            if (!readInts(inflated, buffer, pixels)) {
                return null; // cut short
            }

            // 0 also means the stream ended. No magic is 0.
            int tag = readInt(inflated); // the next section's magic, or 0 at the end
            byte[] chunks = null;
            int[] spots = null;
            // A section is only taken for the tile kind that carries it.
            if (key.lod() > 0 && tag == CHUNKS_MAGIC) {
                chunks = new byte[size * size];
                if (inflated.readNBytes(chunks, 0, chunks.length) != chunks.length) {
                    chunks = null; // partial
                }
                // After a partial section the tag becomes 0, so any light after it is not read.
                tag = chunks == null ? 0 : readInt(inflated);
            } else if (key.lod() == 0 && tag == SPOTS_MAGIC) {
                spots = new int[65536];
                if (!readInts(inflated, buffer, spots)) {
                    spots = null; // partial
                }
                tag = spots == null ? 0 : readInt(inflated);
            }
            byte[] light = null;
            if (tag == LIGHT_MAGIC) {
                light = new byte[16384];
                if (inflated.readNBytes(light, 0, light.length) != light.length) {
                    light = null; // partial
                }
            }
            // Whatever follows the light is read and discarded.
            inflated.transferTo(OutputStream.nullOutputStream()); // drain the rest
            return new Tile(pixels, spots, chunks, light);
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't read saved tile {}", file, e);
            return null;
        }
    }

    /** Buffer size for reading and writing tiles. */
    private static final int IO_BUFFER = 64 * 1024;

    /**
     * Fills out with ints read through buffer in its byte order. False if the stream ends first.
     */
    private static boolean readInts(InputStream in, ByteBuffer buffer, int[] out) throws IOException {
        // 64 KiB holds 16384 ints, so the 262144 pixels take 16 reads.
        int perRead = buffer.capacity() / 4;
        for (int at = 0; at < out.length; at += perRead) {
            int n = Math.min(perRead, out.length - at);
            if (in.readNBytes(buffer.array(), 0, n * 4) != n * 4) {
                return false;
            }
            // asIntBuffer takes the little-endian order of buffer.
            buffer.asIntBuffer().get(out, at, n);
        }
        return true;
    }

    /** Reads one little-endian int, or 0 if the stream ends first. */
    private static int readInt(InputStream in) throws IOException {
        // A short read gives 0, the same as the end marker.
        byte[] bytes = in.readNBytes(4);
        return bytes.length == 4 ? ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
    }

    /**
     * Writes ints little-endian, in the byte order of buffer, one buffer's worth at a time.
     */
    private static void writeInts(OutputStream out, ByteBuffer buffer, int[] ints) throws IOException {
        // encode through the buffer, one buffer's worth at a time
        int perWrite = buffer.capacity() / 4;
        for (int at = 0; at < ints.length; at += perWrite) {
            int n = Math.min(perWrite, ints.length - at);
            buffer.clear();
            buffer.asIntBuffer().put(ints, at, n);
            out.write(buffer.array(), 0, n * 4);
        }
    }

    /**
     * Writes a tile to a temp file and moves that into place, so that a crash can't leave a half-written file.
     *
     * @return whether the tile was saved
     */
    private boolean store(TileKey key, Tile tile) {
        Path file = file(key);
        int[] pixels = tile.pixels;
        int[] spots = tile.spots;
        byte[] chunks = tile.chunks;
        byte[] light = tile.blockLight;
        try {
            synchronized (writing) {
                Files.createDirectories(file.getParent());
                // The temp file is in the same folder, so the atomic move stays on one file system.
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                ByteBuffer buffer = ByteBuffer.allocate(IO_BUFFER).order(ByteOrder.LITTLE_ENDIAN);
                try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temp), IO_BUFFER))) {
                    data.writeInt(MAGIC);
                    data.writeInt(512);
                    // Closing this finishes the compressed data before the file is moved into place.
                    try (OutputStream deflate = new DeflaterOutputStream(data)) {
                        writeInts(deflate, buffer, pixels);
                        // Spots are written in preference to chunks; load reads only one of them, by
                        // tile kind.
                        if (spots != null) {
                            writeInts(deflate, buffer, new int[]{SPOTS_MAGIC});
                            writeInts(deflate, buffer, spots);
                        } else if (chunks != null) {
                            writeInts(deflate, buffer, new int[]{CHUNKS_MAGIC});
                            deflate.write(chunks);
                        }
                        if (light != null) {
                            writeInts(deflate, buffer, new int[]{LIGHT_MAGIC});
                            deflate.write(light);
                        }
                    }
                }
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return true;
            }
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.error("Couldn't save tile {}", file, e);
            return false;
        }
    }
}
