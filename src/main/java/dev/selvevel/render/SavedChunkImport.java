package dev.selvevel.render;

import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.MapScreen;
import dev.selvevel.MapSession;
import dev.selvevel.Projection;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.TileBaker;
import dev.selvevel.bake.TileKey;
import dev.selvevel.data.ChunkSnapshot;
import dev.selvevel.data.SavedChunkSource;
import dev.selvevel.data.ChunkSave;
import dev.selvevel.data.ChunkTags;
import dev.selvevel.data.SavedChunks;
import dev.selvevel.share.SharedChunks;
import dev.selvevel.waypoint.Portals;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Reads the world's save files in the background and draws map tiles from
 * them, nearest region first. Tiles draw on several workers at once, but on
 * only one while the game is being played.
 */
public final class SavedChunkImport {
    private static final long START_DELAY_MS = 5_000;
    private static final long RESCAN_MS = 60_000;
    private static final long SAVE_PROGRESS_MS = 10_000;
    /** How long a region is put aside after some of its tiles couldn't be drawn. */
    private static final long RETRY_MS = 30_000;
    private static final long BUSY_WAIT_MS = 250;
    /** The share of the heap in use above which no new tiles are started. */
    private static final double MAX_HEAP_SHARE = 0.9;
    /** How long a nearly full heap may hold new tiles back before one is
        started anyway. */
    private static final long MAX_HEAP_WAIT_MS = 2_000;
    /** No new tiles start while this many drawn tiles wait to be written. */
    private static final int MAX_UNWRITTEN = 32;
    private static final int TYPICAL_Y = 64;
    /** How many tiles draw at once while the game isn't being played. */
    private static final int WORKERS = Math.max(1, MapLevel.BAKER_COUNT - 1);
    /** With a single baker, workers pause after each tile while the game is
        being played, to leave it room. */
    private static final boolean PACED = MapLevel.BAKER_COUNT == 1;
    /**
     * One import per folder at a time; a later one waits for the earlier one
     * to let go, and warns if that takes long.
     */
    private static final Map<Path, ReentrantLock> FOLDER_LOCKS = new ConcurrentHashMap<>();
    private static final long FOLDER_WAIT_WARN_MS = 30_000;

    private final MapLevel map;
    private final ChunkSave save;
    private final SavedChunkSource source;
    private final Thread thread;
    private final ExecutorService workers = Executors.newFixedThreadPool(WORKERS, task -> {
        Thread thread = new Thread(task, "selvevel-saved-chunks-worker");
        thread.setDaemon(true);
        // Keep out of the game's way.
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    private final CountDownLatch stop = new CountDownLatch(1);

    /** True once a scan found nothing left to draw, until the next scan. */
    private volatile boolean idle;
    private volatile boolean rescanAsked;
    /** Only the chunks the map memory shows: the source filters what the
        bakes are allowed to read, and the scan and the plans go by it. */
    private volatile boolean onlyRemembered;
    /** Cached memory checks per chunk, cleared when the filter or the folder
        changes. */
    private final Map<Long, Boolean> remembered = new ConcurrentHashMap<>();

    private @Nullable Path folder;
    /** The lock held on the current folder. */
    private @Nullable ReentrantLock folderLock;
    /** Which saved chunks are already drawn, read from the folder when it
        comes in and written back as drawing goes on. */
    private volatile @Nullable Progress progress;

    private Map<Long, int[]> regions = Map.of();
    private long lastScan;
    /** When the heap was first seen nearly full, or 0. */
    private long heapFullSince;
    /** Tiles in view already considered this visit. */
    private final Set<TileKey> viewChecked = new HashSet<>();
    /** When the last scan read the save, in seconds. */
    private int scannedAt;
    private long lastSave;
    /** Regions the last scan found work in. */
    private final Set<Long> pending = new HashSet<>();
    /** Chunks to draw and chunks in the save as of the last scan, and how
        many have been drawn since - for showing how far along the import is. */
    private volatile int chunksToDo;
    private volatile int chunksInSave;
    private volatile int chunksDone;

    /**
     * A region's drawable chunks, split into the tiles they show.
     */
    private static final class Plan {
        /** The tiles to draw, taken from the end. */
        final List<TileKey> order = new ArrayList<>();
        /** Each tile and the chunks it is drawn for. */
        final Map<TileKey, Set<Long>> tiles = new HashMap<>();
        /** How many of its tiles each chunk still waits for. */
        final Map<Long, Integer> waiting = new HashMap<>();
        /** The save time of each chunk. */
        final Map<Long, Integer> times = new HashMap<>();
        /** What the plan was made for - a change of either remakes it. */
        final boolean onlyRemembered;
        final Facing facing;

        Plan(boolean onlyRemembered, Facing facing) {
            this.onlyRemembered = onlyRemembered;
            this.facing = facing;
        }
    }

    private final Map<Long, Plan> plans = new HashMap<>();
    /** Regions put aside after some tiles couldn't be drawn, until this time. */
    private final Map<Long, Long> heldUntil = new HashMap<>();
    /** Tiles drawn this visit and the scan time, in seconds, they were read at. */
    private final Map<TileKey, Integer> drawn = new ConcurrentHashMap<>();
    private int drawnCount;
    private long drawNanos;

    private SavedChunkImport(MapLevel map, ChunkSave save, Consumer<List<Portals.Spot>> portals) {
        this.map = map;
        this.save = save;
        this.source = new SavedChunkSource(map.world(), save, portals);
        this.thread = new Thread(this::run, "selvevel-saved-chunks");
        this.thread.setDaemon(true);
        this.thread.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * The inflating wrapper `data` is not part of the try-with-resources; closing `in` closes the
     * file.
     */
    @SuppressWarnings("resource")
    public static boolean needsRelight(MapLevel map, ClientLevel level) {
        Path folder = map.importFolder();
        // Any file that can't be read counts as needing no relight.
        if (folder == null || map.roofless() || level.dimensionType().hasFixedTime()) return false;
        try (DataInputStream in = new DataInputStream(
                Files.newInputStream(folder.resolve("saved-chunks.bin")))) {
            int magic = in.readInt();
            // A file from before relight marks always needs relighting.
            if (magic == Progress.BEFORE_LIGHT) return true;
            if (magic != Progress.MAGIC) return false;
            DataInputStream data = new DataInputStream(new InflaterInputStream(in));
            int count = data.readInt();
            for (int i = 0; i < count; i++) {
                // Skips the region's x and z.
                data.readInt();
                data.readInt();
                for (int b = 0; b < 1024; b++) {
                    if (data.readInt() == Progress.RELIGHT) return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public static @Nullable SavedChunkImport start(MapLevel map, ClientLevel level,
                                                   Consumer<List<Portals.Spot>> portals) {
        // The single-player world's own save, else the map the server shares.
        ChunkSave save = SavedChunks.open(level, map.roofless());
        SharedChunks shared = save == null ? SharedChunks.open(level) : null;
        if (save == null) save = shared;
        if (save == null) return null;
        SavedChunkImport job = new SavedChunkImport(map, save, portals);
        if (shared != null) shared.onChange(job::rescanSoon);
        map.watchLiveChunks(true); // before the thread starts
        job.thread.start();
        return job;
    }

    public void stop() {
        map.watchLiveChunks(false);
        save.close();
        stop.countDown();
    }

    public void onlyRemembered(boolean only) {
        // Does nothing if the filter is unchanged, so the caches and drawn tiles are kept.
        if (onlyRemembered == only) return;
        onlyRemembered = only;
        rescanAsked = true;
        remembered.clear();
        // Tiles drawn under the other filter don't count, and the chunks the
        // bakes are allowed to read change with it.
        drawn.clear();
        source.allow(only ? this::remembered : (x, z, topY) -> true);
    }

    private boolean remembered(int chunkX, int chunkZ, int topY) {
        Progress progress = this.progress;
        // A chunk marked for relighting is always allowed, whatever the memory shows.
        if (progress != null && progress.relight.contains(ChunkSnapshot.key(chunkX, chunkZ))) return true;
        MapMemory memory = map.memory();
        // With no memory, the answer is false and nothing is cached.
        return memory != null && remembered.computeIfAbsent(ChunkSnapshot.key(chunkX, chunkZ),
                key -> memory.showsChunk(chunkX, chunkZ, topY));
    }

    /** Chunks still to draw, as of the last scan. */
    public int chunksLeft() {
        // `idle` reports 0 left. `max` keeps the count from going negative when more chunks are
        // done than the scan counted.
        return idle ? 0 : Math.max(0, chunksToDo - chunksDone);
    }

    /** The share of the save's chunks drawn, at most 99. */
    public int percentDone() {
        int all = chunksInSave;
        // Capped at 99, so 100 is never shown while work may remain. For example, 1000 chunks with
        // 5 left gives 99. `100 * all` stays within int for up to 21,474,836 chunks.
        return all == 0 ? 0 : Math.min(99, 100 * (all - chunksLeft()) / all);
    }

    /** True while nothing is left to draw and no rescan is asked. */
    public boolean idle() {
        return idle && !rescanAsked;
    }

    /** Asks the save for what changed in it since it was last asked. */
    public void refresh() {
        save.refresh();
    }

    /** Asks for the save to be scanned again on the next step. */
    public void rescanSoon() {
        rescanAsked = true;
    }

    /** Tiles built from the save this visit. */
    public int drawnCount() {
        return drawnCount;
    }

    /** True if this import rebuilt the tile from the save this visit. */
    public boolean drew(TileKey key) {
        return drawn.containsKey(key);
    }

    /** True if the progress records a drawn save time for the chunk. */
    public boolean drewChunk(int chunkX, int chunkZ) {
        Progress progress = this.progress;
        // Any positive value counts, including the CHANGED and RELIGHT marks. Live and skipped
        // chunks don't count.
        return progress != null && progress.time(chunkX >> 5, chunkZ >> 5, index(chunkX, chunkZ)) > 0;
    }

    /** True once the work is done with and a new one can start. */
    public boolean finished() {
        // Both the loop thread and every worker must have ended.
        return !thread.isAlive() && workers.isTerminated();
    }

    private boolean stopped() {
        return stop.getCount() == 0;
    }

    /** Waits for at most that long, cutting short when stopped - true then. */
    private boolean pause(long ms) {
        try {
            return stop.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        }
    }

    private void run() {
        boolean stop = pause(START_DELAY_MS);
        while (!stop) {
            try {
                step();
            } catch (BlockLooks.StatesRenumbered ignored) {
                // The block states changed: the next step starts over with them.
            } catch (ChunkSave.Late late) {
                // A shared region hasn't come yet: the next step, a moment later, tries again.
                pause(BUSY_WAIT_MS * 4);
            } catch (Throwable t) {
                // A failure must not kill the import; it tries again later.
                if (!stopped()) {
                    Selvevel.LOGGER.error("Drawing saved chunks failed", t);
                    pause(RESCAN_MS);
                }
            }
            stop = stopped();
        }
        try {
            // `shutdown` doesn't wait. Running bakes finish on their own, which `finished` waits
            // for.
            workers.shutdown();
            if (progress != null) progress.saveIfChanged();
        } finally {
            // In `finally`, so the folder's lock is let go even if saving throws.
            leaveFolder();
        }
    }

    /** Takes the folder's lock, waiting while another import holds it. False
        if stopped while waiting. */
    private boolean takeFolder(Path folder) {
        // One lock per folder path, shared by all imports.
        ReentrantLock lock = FOLDER_LOCKS.computeIfAbsent(folder, key -> new ReentrantLock());
        long warnAt = System.currentTimeMillis() + FOLDER_WAIT_WARN_MS;
        // Polls rather than blocking, so a stop is noticed within 100 ms.
        while (!lock.tryLock()) {
            if (pause(100)) return false;
            // `warnAt` becomes 0 after the first warning, so it warns only once.
            if (warnAt != 0 && System.currentTimeMillis() > warnAt) {
                Selvevel.LOGGER.warn("Drawing saved chunks into {}"
                        + " waits for an earlier fill there to finish", folder);
                warnAt = 0;
            }
        }
        this.folderLock = lock;
        return true;
    }

    /** Lets the folder's lock go, if this thread holds it. */
    private void leaveFolder() {
        ReentrantLock lock = folderLock;
        folderLock = null;
        // Only the loop thread takes the lock, so unlocking from any other thread is skipped.
        if (lock != null && lock.isHeldByCurrentThread()) lock.unlock();
    }

    private void step() {
        Path folder = map.importFolder();
        BlockLooks looks = BlockLooks.get();
        if (folder == null || looks == null || !save.isOpen()) {
            pause(BUSY_WAIT_MS * 4); // nothing to draw into yet
            return;
        }
        // `this.folder` starts out null, so the first step always takes the folder.
        if (!folder.equals(this.folder)) {
            // The old folder's progress is saved before switching.
            if (progress != null) progress.saveIfChanged();
            // The old progress is saved and dropped while the old folder's lock is still held, so
            // no other import writes that file at the same time.
            progress = null;
            this.folder = null;
            leaveFolder();
            if (!takeFolder(folder)) return; // stopped while waiting
            this.folder = folder;
            this.progress = Progress.load(folder.resolve("saved-chunks.bin"),
                    // lighting only matters where the time of day moves
                    !map.roofless() && !save.level().dimensionType().hasFixedTime());
            plans.clear();
            heldUntil.clear();
            drawn.clear();
            viewChecked.clear();
            remembered.clear();
            // 0 forces a scan on this step for the new folder.
            lastScan = 0;
        }
        Progress progress = this.progress;
        // Chunks the game has loaded live are drawn from there, not from the save.
        map.takeLiveChunks(key -> {
            int cx = (int) (key >> 32);
            int cz = (int) key;
            // `mark` never overwrites LIVE, so only `back` can turn a live chunk into one to draw
            // again. `progress` is set here, because reaching this line means a folder was taken.
            progress.mark(cx >> 5, cz >> 5, index(cx, cz), Progress.LIVE);
        });
        long now = System.currentTimeMillis();
        if (now - lastScan >= RESCAN_MS || rescanAsked) {
            idle = false;
            rescanAsked = false;
            lastScan = now;
            scannedAt = (int) (now / 1000);
            Map<Long, int[]> before = regions;
            regions = save.scan();
            // Saves right away so the left-at file is deleted once the marks it caused are on
            // disk.
            if (progress.back(regions)) progress.saveIfChanged();
            for (Map.Entry<Long, int[]> region : regions.entrySet()) {
                // Cached tops of a region whose save times changed are stale.
                if (!Arrays.equals(region.getValue(), before.get(region.getKey()))) {
                    // Only regions whose save times changed.
                    source.forgetTops(region.getKey());
                }
            }
            pending.clear();
            int chunksToDo = 0;
            int chunksInSave = 0;
            for (Map.Entry<Long, int[]> region : regions.entrySet()) {
                long key = region.getKey();
                int regionX = (int) (key >> 32);
                int regionZ = (int) key;
                if (progress.hasWork(key, region.getValue(), onlyRemembered)) {
                    pending.add(key);
                }
                // A save time of 0 means the chunk isn't in the save.
                for (int i = 0; i < 1024; i++) {
                    if (region.getValue()[i] != 0) chunksInSave++;
                    if (progress.isWork(regionX, regionZ, i, region.getValue()[i], onlyRemembered)) chunksToDo++;
                }
            }
            this.chunksToDo = chunksToDo;
            this.chunksInSave = chunksInSave;
            this.chunksDone = 0;
        }
        Long next = nearestPending();
        if (next == null) {
            progress.saveIfChanged();
            source.clear();
            // Idle only when no region is pending. Regions that are merely held keep the import
            // busy. The summary is logged once per transition into idle, as the average in whole
            // milliseconds.
            if (pending.isEmpty() && !idle) {
                idle = true;
                if (drawnCount > 0) Selvevel.LOGGER.info("Saved chunks: drew {} tiles, {} ms each",
                        drawnCount, (drawNanos / drawnCount) / 1_000_000);
            }
            pause(100);
            return;
        }
        draw(next, looks, folder, progress);
    }

    /** The pending region nearest to the map's focus, or else to the viewer,
        leaving out regions put aside; null if there is none. */
    private @Nullable Long nearestPending() {
        double[] focus = map.importFocus();
        double x;
        double z;
        if (focus != null) {
            // From map coordinates to world coordinates, at a typical height.
            Facing facing = Projection.facing();
            double turnedZ = Projection.zAt(focus[1], TYPICAL_Y);
            x = facing.worldX(focus[0], turnedZ);
            z = facing.worldZ(focus[0], turnedZ);
        } else {
            Entity viewer = MapSession.viewer();
            x = viewer == null ? 0 : viewer.getX();
            z = viewer == null ? 0 : viewer.getZ();
        }
        Long best = null;
        double bestDistance = Double.MAX_VALUE;
        long now = System.currentTimeMillis();
        for (long region : pending) {
            // A region put aside is skipped until its time passes.
            if (heldUntil.getOrDefault(region, 0L) > now) continue;
            // A region is 32 chunks of 16 blocks, 512 blocks to a side, and this is its centre.
            // The key holds x in the high 32 bits and z in the low 32 bits.
            double dx = (region >> 32) * 512.0 + 256 - x;
            double dz = (int) region * 512.0 + 256 - z;
            double distance = dx * dx + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = region;
            }
        }
        return best;
    }

    /** A tile in view to draw first: not drawn or drawing yet, in a pending
        region, and not covered by the finished picture. Each tile is checked
        once a visit. */
    private @Nullable TileKey nextViewTile(Set<TileKey> inProgress) {
        // View tiles are not drawn ahead of the plan under the memory filter.
        if (onlyRemembered) return null;
        for (TileKey key : map.viewTiles()) {
            if (drawn.containsKey(key) || inProgress.contains(key)) continue;
            // The region under the tile's centre, at a typical height.
            Facing facing = Projection.facing();
            double u = key.minU() + key.units() / 2.0;
            double z = Projection.zAt(key.minV() + key.units() / 2.0, TYPICAL_Y);
            // `>> 9` divides by 512 and rounds toward negative infinity, so block -1 falls in
            // region -1.
            int regionX = (int) Math.floor(facing.worldX(u, z)) >> 9;
            int regionZ = (int) Math.floor(facing.worldZ(u, z)) >> 9;
            // The pending test comes before `viewChecked.add`, so a tile over a region without
            // work isn't recorded and can still be taken once a rescan finds work there. A tile
            // that has been recorded is never offered again this visit, even if its bake wasn't
            // taken.
            if (!pending.contains(SavedChunks.regionKey(regionX, regionZ)) || !viewChecked.add(key)) continue;
            if (!map.pictureWhole(key)) return key;
        }
        return null;
    }

    private void draw(long region, BlockLooks looks, Path folder, Progress progress) {
        source.clear();
        // When the save was read, in seconds: tiles drawn now are current as of then.
        int readSince = Math.min(scannedAt, (int) (System.currentTimeMillis() / 1000));
        Plan plan = plans.get(region);
        // A plan is reused across visits unless the filter or the facing has changed.
        if (plan == null || plan.onlyRemembered != onlyRemembered || plan.facing != Projection.facing()) {
            plan = plan(region, progress);
            if (plan == null) return; // stopped while planning
            plans.put(region, plan);
        }
        List<TileKey> retry = new ArrayList<>();
        CompletionService<Drawn> drawing = new ExecutorCompletionService<>(workers);
        Set<TileKey> inProgress = new HashSet<>();
        // Tiles drawn for the view rather than the plan: their completion marks no chunks.
        Set<TileKey> forViews = new HashSet<>();
        int running = 0;
        boolean leaving = false;
        RuntimeException failure = null;
        while (true) {
            // With no bakes left running, the region is either left (keeping its unfinished
            // tiles), put aside for RETRY_MS when some bakes weren't taken, or closed as done.
            if (running <= 0 && (leaving || plan.order.isEmpty())) {
                if (leaving) {
                    plan.order.addAll(retry); // kept for when the region comes back
                    // The first worker failure is thrown only after every running bake has come
                    // back.
                    if (failure != null) throw failure;
                    return;
                }
                if (!retry.isEmpty()) {
                    plan.order.addAll(retry);
                    // Put aside so nearer regions can go first. It comes back after RETRY_MS.
                    heldUntil.put(region, System.currentTimeMillis() + RETRY_MS);
                    return;
                }
                // Done with the region until a rescan finds work in it again.
                plans.remove(region);
                pending.remove(region);
                heldUntil.remove(region);
                progress.saveIfChanged();
                return;
            }
            // Leave when stopped, or when the folder, filter or facing changed.
            leaving |= stopped() || !folder.equals(map.importFolder())
                    || plan.onlyRemembered != onlyRemembered || plan.facing != Projection.facing();
            // Start tiles while workers are free, the server keeps up, not too
            // many tiles wait to be written and the heap has room.
            while (!leaving && running < workersNow() && !save.serverBehind() && map.unwrittenTiles() < MAX_UNWRITTEN
                    && !memoryTight()) {
                TileKey viewTile = nextViewTile(inProgress);
                if (viewTile != null) {
                    inProgress.add(viewTile);
                    forViews.add(viewTile);
                    submit(drawing, viewTile, looks, plan.facing);
                    running++;
                    continue;
                }
                if (plan.order.isEmpty()) break;
                // A nearer region takes over once the running tiles are done.
                Long nearest = nearestPending();
                // `region` is a primitive, so this compares the values, not the boxes.
                if (nearest != null && nearest != region) {
                    leaving = true;
                    break;
                }
                TileKey key = plan.order.get(plan.order.size() - 1);
                // Stops instead of skipping: the same tile is already drawing for the view. It
                // stays at the end of the order and is looked at again once that bake comes back.
                if (inProgress.contains(key)) break; // already drawing
                plan.order.remove(plan.order.size() - 1);
                if (needsDrawing(key, plan.tiles.get(key), plan, progress)) {
                    inProgress.add(key);
                    submit(drawing, key, looks, plan.facing);
                    running++;
                } else {
                    tileDone(key, plan, progress);
                }
            }
            if (running == 0) {
                // Goes back to the top, which returns because nothing is running.
                if (leaving) continue;
                if (!plan.order.isEmpty()) {
                    // Nothing could start, often because memory is tight. Dropping the source's
                    // cached data may free room before the next try.
                    if (heapNearlyFull()) source.clear();
                    pause(BUSY_WAIT_MS);
                }
                continue;
            }
            Drawn done;
            try {
                // Workers catch RuntimeException themselves, so only an Error gets here as an
                // ExecutionException. `run` logs it and tries again later.
                done = drawing.take().get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                throw new CompletionException(e.getCause());
            }
            running--;
            inProgress.remove(done.key());
            // Only the first failure is kept.
            if (done.failure() != null && failure == null) {
                failure = done.failure();
                leaving = true; // the running tiles still finish first
            }
            // Once stopped, results are no longer recorded. The loop only drains the running
            // bakes.
            if (stopped()) continue;
            // `remove` is true only for view tiles, so `planned` is true for tiles taken from the
            // plan's order.
            boolean planned = !forViews.remove(done.key());
            // A bake that wasn't taken puts a planned tile back for a retry. A view tile is
            // dropped, and `viewChecked` keeps it from being offered again this visit.
            if (!done.taken()) {
                if (planned) retry.add(done.key());
                continue;
            }
            drawNanos += done.nanos();
            drawnCount++;
            // Stores the scan time rather than now, so that `needsDrawing` redraws the tile for
            // any chunk saved in or after the second the save was read.
            drawn.put(done.key(), readSince);
            if (planned) tileDone(done.key(), plan, progress);
        }
    }

    /** True when the heap in use is above MAX_HEAP_SHARE of the maximum. */
    private static boolean heapNearlyFull() {
        Runtime runtime = Runtime.getRuntime();
        // For example, with a 4096 MB maximum heap, new tiles stop once more than 3686.4 MB is in
        // use.
        return runtime.totalMemory() - runtime.freeMemory() > runtime.maxMemory() * MAX_HEAP_SHARE;
    }

    /** True while the heap is nearly full, except that one tile may start
        every MAX_HEAP_WAIT_MS so the work never stalls for good. */
    private boolean memoryTight() {
        if (!heapNearlyFull()) {
            heapFullSince = 0;
            return false;
        }
        long now = System.currentTimeMillis();
        if (heapFullSince == 0) heapFullSince = now;
        // For example, if the heap fills at t = 0, nothing starts until t passes 2000 ms. Then one
        // tile starts and the 2 s wait begins again.
        if (now - heapFullSince > MAX_HEAP_WAIT_MS) {
            heapFullSince = now;
            return false;
        }
        return true;
    }

    /** Hands a tile to a worker to draw from the save. */
    private void submit(CompletionService<Drawn> drawing, TileKey key, BlockLooks looks, Facing facing) {
        drawing.submit(() -> {
            long start = System.nanoTime();
            try {
                boolean taken = map.bakeFromSave(key, source, looks, facing);
                long nanos = System.nanoTime() - start;
                // Paced workers rest three times as long as the tile took.
                if (PACED && playing()) pause(3 * nanos / 1_000_000);
                return new Drawn(key, taken, nanos, null);
            } catch (RuntimeException e) {
                // Reported back instead of killing the worker.
                return new Drawn(key, false, 0, e);
            }
        });
    }

    /** How many tiles may draw at once: one while the game is being played. */
    private int workersNow() {
        return playing() ? 1 : WORKERS;
    }

    /** Whether the game is running and not showing the map screen. */
    public static boolean playing() {
        Minecraft mc = Minecraft.getInstance();
        return !mc.isPaused() && !(mc.gui.screen() instanceof MapScreen);
    }

    private record Drawn(TileKey key, boolean taken, long nanos, @Nullable RuntimeException failure) {
    }

    /** Counts a tile as done for its chunks, marking each chunk whose last
        tile this was as drawn at its save time. */
    private void tileDone(TileKey key, Plan plan, Progress progress) {
        for (long chunk : plan.tiles.get(key)) {
            // `merge` returns the new count. The chunk is done when its last tile is done, so each
            // chunk is marked and counted once.
            if (plan.waiting.merge(chunk, -1, Integer::sum) == 0) {
                chunksDone++;
                int cx = (int) (chunk >> 32);
                int cz = (int) chunk;
                progress.mark(cx >> 5, cz >> 5, index(cx, cz), plan.times.get(chunk));
            }
        }
        // Progress is written at most every SAVE_PROGRESS_MS while tiles complete.
        if (System.currentTimeMillis() - lastSave > SAVE_PROGRESS_MS) {
            progress.saveIfChanged();
            lastSave = System.currentTimeMillis();
        }
    }

    private boolean needsDrawing(TileKey key, Set<Long> chunks, Plan plan, Progress progress) {
        // Only if one of its chunks was saved since the tile was last drawn.
        Integer drawnAt = drawn.get(key);
        boolean first = true;
        boolean changedSince = false;
        for (long chunk : chunks) {
            int cx = (int) (chunk >> 32);
            int cz = (int) chunk;
            // True only if every chunk of the tile has a recorded time of 0, meaning none of them
            // was ever drawn or marked.
            first &= progress.time(cx >> 5, cz >> 5, index(cx, cz)) == 0;
            // Uses `>=`, so a chunk saved in the same second the tile's data was read still counts
            // as changed.
            changedSince |= drawnAt == null || plan.times.get(chunk) >= drawnAt;
        }
        if (!changedSince) return false;
        // A tile whose chunks were never drawn before is left alone if the
        // finished picture already covers it.
        return !first || !map.pictureWhole(key);
    }

    /** Splits a region's chunks that need drawing into the tiles they show;
        null if stopped meanwhile. Chunks with nothing to draw are marked
        right away. */
    private @Nullable Plan plan(long region, Progress progress) {
        int regionX = (int) (region >> 32);
        int regionZ = (int) region;
        int[] times = regions.get(region);
        Plan plan = new Plan(onlyRemembered, Projection.facing());
        MapMemory memory = plan.onlyRemembered ? map.memory() : null;
        for (int i = 0; i < 1024; i++) {
            int time = times[i];
            if (progress.isWork(regionX, regionZ, i, time, plan.onlyRemembered)) {
                // Wait while the server falls behind.
                while (!stopped() && save.serverBehind()) pause(BUSY_WAIT_MS);
                if (stopped()) return null;
                int cx = regionX << 5 | i & 31;
                int cz = regionZ << 5 | i >> 5;
                var summary = save.summary(cx, cz);
                if (stopped()) return null; // a null summary here is not an empty chunk
                if (summary == null || !summary.finished()) {
                    // Nothing to draw yet; marked with its save time.
                    progress.mark(regionX, regionZ, i, time);
                    chunksDone++;
                } else if (plan.onlyRemembered && progress.time(regionX, regionZ, i) != 2
                        && (memory == null
                        || !memory.showsChunk(cx, cz, summary.maxY()))) {
                    // Not shown by the memory: skipped, unless it waits for relighting.
                    progress.mark(regionX, regionZ, i, -2);
                    chunksDone++;
                } else {
                    long chunk = ChunkSnapshot.key(cx, cz);
                    plan.times.put(chunk, time);
                    for (TileKey key : tilesShowing(cx, cz, summary, plan.facing)) {
                        plan.tiles.computeIfAbsent(key, k -> new HashSet<>()).add(chunk);
                        plan.waiting.merge(chunk, 1, Integer::sum);
                    }
                }
            }
        }
        plan.order.addAll(plan.tiles.keySet());
        // Sorted descending by tileU then tileV; tiles are taken from the end.
        plan.order.sort(Comparator.comparingInt(TileKey::tileU).thenComparingInt(TileKey::tileV).reversed());
        return plan;
    }

    /** The tiles a chunk can show up in, with margins for its shadows and
        some blocks to spare. */
    private List<TileKey> tilesShowing(int cx, int cz, ChunkTags.Summary summary, Facing facing) {
        // The chunk's first block column, turned for the facing. The chunk covers 16 blocks from
        // there.
        int x0 = facing.blockX(cx, cz) << 4;
        int z0 = facing.blockZ(cx, cz) << 4;
        int x1 = x0 + 15;
        int z1 = z0 + 15;
        double top = summary.maxY() + 2;
        double bottom = summary.floorY() - 1 - TileBaker.SHADOW_REACH_Y - 12;
        // Without a roof, the whole column down to the bottom of the world may show, so the range
        // covers it.
        if (map.roofless()) {
            top = Math.min(top, map.roof());
            bottom = map.minY() - 1;
        }
        // Spare blocks on every side, and the shadow reach added on the sides shadows fall toward.
        // For example, a chunk at x0 = 0 gives u0 = -13, so tile column -1 is included as well as
        // column 0.
        double u0 = x0 - 1 - 12;
        double u1 = x1 + 2 + Math.max(TileBaker.SHADOW_REACH_X, 12);
        double v0 = Projection.v(top, z0 - 1 - Math.max(TileBaker.SHADOW_REACH_Z, 12));
        double v1 = Projection.v(bottom, z1 + 2 + 12);
        double units = 128;
        List<TileKey> keys = new ArrayList<>();
        // Tiles are 128 map units wide. `Math.floor` keeps negative coordinates in the right tile.
        for (int tu = (int) Math.floor(u0 / units); tu <= (int) Math.floor(u1 / units); tu++) {
            for (int tv = (int) Math.floor(v0 / units); tv <= (int) Math.floor(v1 / units); tv++) {
                keys.add(new TileKey(Integer.MIN_VALUE, tu, tv));
            }
        }
        return keys;
    }

    private static int index(int cx, int cz) {
        // The slot of a chunk within its region, 32 chunks to a side: z offset times 32 plus x
        // offset. For example, chunk (33, -1) gives 31 * 32 + 1 = 993. The `& 31` keeps negative
        // coordinates in 0..31, and lines 675-676 turn the slot back into chunk coordinates.
        return (cz & 31) << 5 | cx & 31;
    }

    /** For each saved chunk, the save time it was drawn at, or one of the
        marks below; 0 for not drawn. */
    private static final class Progress {
        private static final int MAGIC = 0x44534332; // "DSC2"
        /** The header of files written before relight marks existed. */
        private static final int BEFORE_LIGHT = 0x44534331; // "DSC1"
        /** Drawn from the live chunk instead of the save. */
        static final int LIVE = -1;
        /** Skipped because the map memory doesn't show it. */
        static final int NOT_REMEMBERED = -2;
        /** Was live, but saved again after the map was left: drawn again. */
        static final int CHANGED = 1;
        /** To be drawn again for its lighting. */
        static final int RELIGHT = 2;

        private final Path file;
        private final Map<Long, int[]> times = new HashMap<>();
        /** The chunks marked RELIGHT when loaded. */
        final LongOpenHashSet relight = new LongOpenHashSet();
        private boolean changed;
        /** When the map was left, from the left-at file, or 0. */
        private int leftAt;
        /** Set once leftAt was used, so the left-at file goes on the next save. */
        private boolean leftChecked;

        private Progress(Path file) {
            this.file = file;
        }

        static Progress load(Path file, boolean relight) {
            Progress progress = new Progress(file);
            Path left = file.resolveSibling("left-at");
            try {
                if (Files.isRegularFile(left)) progress.leftAt =
                        Integer.parseInt(Files.readString(left).trim());
            } catch (IOException | NumberFormatException e) {
                Selvevel.LOGGER.warn("Couldn't read when the map left {}", left, e);
            }
            if (!Files.exists(file)) return progress;
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                int magic = in.readInt();
                // An unknown header gives empty progress: everything is drawn again.
                if (magic != MAGIC && magic != BEFORE_LIGHT) return progress;
                // Files from before relight marks: where lighting matters,
                // drawn and live chunks are marked for relighting.
                boolean daytime = magic == BEFORE_LIGHT && relight;
                DataInputStream data = new DataInputStream(new InflaterInputStream(in));
                int regions = data.readInt();
                for (int r = 0; r < regions; r++) {
                    int x = data.readInt();
                    int z = data.readInt();
                    int[] times = new int[1024];
                    for (int i = 0; i < 1024; i++) {
                        times[i] = data.readInt();
                        // Times above RELIGHT are save times. Drawn, live and changed chunks all
                        // become RELIGHT. 0 and NOT_REMEMBERED stay as they are.
                        if (daytime && (times[i] > RELIGHT || times[i] == LIVE || times[i] == CHANGED)) {
                            times[i] = RELIGHT;
                            // Set so the file is written again in the current format.
                            progress.changed = true;
                        }
                        if (times[i] == RELIGHT) {
                            progress.relight.add(ChunkSnapshot.key(x << 5 | i & 31, z << 5 | i >> 5));
                        }
                    }
                    progress.times.put(SavedChunks.regionKey(x, z), times);
                }
            } catch (IOException e) {
                // Losing the progress only costs drawing again.
                Selvevel.LOGGER.warn("Couldn't read which saved chunks are drawn from {};"
                        + " drawing them again", file, e);
                // A partly read file is dropped as a whole.
                progress.times.clear();
            }
            return progress;
        }

        int time(int regionX, int regionZ, int index) {
            int[] times = this.times.get(SavedChunks.regionKey(regionX, regionZ));
            return times == null ? 0 : times[index];
        }

        /** Whether a saved chunk still needs drawing: it is in the save, isn't
            live, wasn't drawn at this save time, and isn't skipped under the
            memory filter. */
        boolean isWork(int regionX, int regionZ, int index, int savedTime, boolean onlyRemembered) {
            if (savedTime == 0) return false;
            int time = time(regionX, regionZ, index);
            // CHANGED and RELIGHT count as work unless the save time equals the mark.
            return time != LIVE && time != savedTime
                    && !(onlyRemembered && time == NOT_REMEMBERED);
        }

        boolean hasWork(long region, int[] savedTimes, boolean onlyRemembered) {
            int regionX = (int) (region >> 32);
            int regionZ = (int) region;
            for (int i = 0; i < 1024; i++) {
                if (isWork(regionX, regionZ, i, savedTimes[i], onlyRemembered)) return true;
            }
            return false;
        }

        /** Marks live chunks saved since the map was left as changed; runs
            once per leftAt. */
        boolean back(Map<Long, int[]> regions) {
            if (leftAt == 0) return false;
            for (Map.Entry<Long, int[]> region : regions.entrySet()) {
                int[] times = this.times.get(region.getKey());
                for (int i = 0; times != null && i < 1024; i++) {
                    if (times[i] == LIVE && region.getValue()[i] >= leftAt)
                        times[i] = CHANGED;
                }
            }
            // Runs once per leftAt and always reports a change, even if no chunk flipped, so the
            // next save removes the left-at file.
            leftAt = 0;
            leftChecked = true;
            changed = true;
            return true;
        }

        /** Records a chunk's time; a live mark stays. */
        void mark(int regionX, int regionZ, int index, int time) {
            int[] times = this.times.computeIfAbsent(SavedChunks.regionKey(regionX, regionZ),
                    key -> new int[1024]);
            if (times[index] != time && times[index] != LIVE) {
                times[index] = time;
                changed = true;
            }
        }

        void saveIfChanged() {
            if (!changed) return;
            try {
                Files.createDirectories(file.getParent());
                // Writes to a temporary file and moves it over the old one in one step, so a
                // failed write leaves the old progress whole.
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(temp))) {
                    out.writeInt(MAGIC);
                    var deflated = new DeflaterOutputStream(out);
                    DataOutputStream data = new DataOutputStream(deflated);
                    data.writeInt(times.size());
                    for (Map.Entry<Long, int[]> e : times.entrySet()) {
                        data.writeInt((int) (e.getKey() >> 32));
                        data.writeInt((int) (long) e.getKey());
                        for (int time : e.getValue()) data.writeInt(time);
                    }
                    data.flush();
                    // `close` writes the end of the compressed data, ends the compressor and closes
                    // `out`. Closing `out` again in the try does no harm.
                    deflated.close();
                }
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                // Cleared only after the move succeeds, so a failed save is tried again on the
                // next call.
                changed = false;
                // The left-at time has been applied and is no longer needed.
                if (leftChecked) {
                    // Deleted only once the progress with `back` applied is on disk.
                    Files.deleteIfExists(file.resolveSibling("left-at"));
                    leftChecked = false;
                }
            } catch (IOException e) {
                Selvevel.LOGGER.warn("Couldn't save which saved chunks are drawn to {}", file, e);
            }
        }
    }
}
