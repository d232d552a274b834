package dev.selvevel.render;

import dev.selvevel.Claims;
import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.MapStyle;
import dev.selvevel.Projection;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.ChunkSource;
import dev.selvevel.bake.GpuMesher;
import dev.selvevel.bake.Looks;
import dev.selvevel.bake.Overlays;
import dev.selvevel.bake.PinnedSource;
import dev.selvevel.bake.SurfaceArea;
import dev.selvevel.bake.TileBaker;
import dev.selvevel.bake.TileImage;
import dev.selvevel.bake.TileKey;
import dev.selvevel.bake.TileSpots;
import dev.selvevel.bake.TileSurface;
import dev.selvevel.bake.TurnedSource;
import dev.selvevel.data.ChunkSave;
import dev.selvevel.data.ChunkSnapshot;
import dev.selvevel.data.SeenBlocks;
import dev.selvevel.data.TileLabel;
import dev.selvevel.data.TileStore;
import dev.selvevel.data.WorldSavePick;
import dev.selvevel.render.gpu.GpuBakeCheck;
import dev.selvevel.render.gpu.GpuTileBaker;
import dev.selvevel.render.gpu.MapTexture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * One picture of the world from one angle.
 *
 * <p>Keeps only finished pictures, ready to draw. Picture-making happens on other threads; the
 * loop draws whatever finished pictures it has.
 */
public final class MapLevel implements ChunkSource {
    /** Most chunks kept in memory before the farthest are dropped. */
    private static final int MAX_CHUNKS = 4096;

    /** Most pictures kept ready to draw. */
    private static final int MAX_GPU_TILES = 256;
    /** Tile count eviction trims down to once past {@link #MAX_GPU_TILES}. */
    static final int KEPT_TILES = MAX_GPU_TILES * 3 / 4;
    /**
     * A tile waits this long after its last change before remaking, so work that spreads out over
     * several moments still counts as one change.
     */
    private static final long QUIET_MS = 350;
    /** Longest a tile may stay waiting to remake, even when something moves nonstop. */
    private static final long MAX_WAIT_MS = 1500;

    /** Numbers the baker threads. */
    private static final AtomicInteger THREAD_ID = new AtomicInteger();
    /** How many threads bake, scaled to the machine. */
    static final int BAKER_COUNT = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 3));

    /**
     * Daemon threads, so baking never keeps the game from exiting. They run one step above the
     * lowest priority, above the packer, surface and checker threads.
     */
    private static final ExecutorService BAKERS =
            Executors.newFixedThreadPool(
                    BAKER_COUNT,
                    task -> {
                        Thread thread = new Thread(task, "selvevel-baker-" + THREAD_ID.incrementAndGet());
                        thread.setDaemon(true);
                        thread.setPriority(Thread.MIN_PRIORITY + 1);
                        return thread;
                    });

    /** The single thread that packs far chunks into their smaller form, off the loop. */
    private static final ExecutorService PACKER =
            Executors.newSingleThreadExecutor(
                    task -> {
                        Thread thread = new Thread(task, "selvevel-chunk-pack");
                        thread.setDaemon(true);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    });

    /** The single thread that looks up tile surfaces, one at a time. */
    private static final ExecutorService SURFACES =
            Executors.newSingleThreadExecutor(
                    task -> {
                        Thread thread = new Thread(task, "selvevel-surface");
                        thread.setDaemon(true);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    });

    /** Least time between two lookups of a surface whose tile changed. */
    private static final long SURFACE_INTERVAL_MS = 500;
    /** How long areas asked of a surface keep growing into one before starting over. */
    private static final long SURFACE_WANTED_MS = 1000;
    /** A surface not asked for this long is released. */
    private static final long SURFACE_KEEP_MS = 5000;

    /** One thread checks GPU pictures against traced ones, one at a time. */
    private static final ExecutorService CHECKER =
            Executors.newSingleThreadExecutor(
                    task -> {
                        Thread thread = new Thread(task, "selvevel-gpu-check");
                        thread.setDaemon(true);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    });

    /** Lowest block of the world. */
    private final int minY;

    /** Highest block of the world. */
    private final int maxY;

    /**
     * Written on the update side and read by baker threads through chunk(), so it is concurrent.
     * Keys are in world facing.
     */
    private final ConcurrentHashMap<Long, ChunkSnapshot> chunks = new ConcurrentHashMap<>();

    /**
     * Highest block mentioned by what arrived so far, only made higher.
     */
    private volatile int topY = Integer.MIN_VALUE;

    /** What the player has seen. */
    private final SeenBlocks seen;

    /**
     * Where finished pictures are saved to and loaded from; {@code null} when that is switched off.
     */
    private final @Nullable Path folder;

    /** Whether this level only shows a saved map and never saves anything. */
    private final boolean savedOnly;

    /**
     * Opened for the angle and style in use; saved pictures are labelled by those things.
     * {@code null} when there is no storing this time.
     */
    private volatile @Nullable TileStore store;
    private volatile String storeName = "";
    private @Nullable TileStore roofStore;
    private String roofStoreName = "";

    /** The remembered map for the store folder in use, or {@code null}. */
    private volatile @Nullable MapMemory memory;

    private volatile boolean fogOfWar;
    private volatile boolean depthCaves;

    private volatile @Nullable Overlays overlays;
    /** Bumped when surface pictures go stale, so bakes started before are thrown away. */
    private volatile int surfaceGeneration;
    /** Bumped when cave pictures go stale, so bakes started before are thrown away. */
    private volatile int caveGeneration;

    /**
     * Background work in this class hands its results back through queues instead of touching this
     * map.
     */
    private final Map<TileKey, MapTile> tiles = new HashMap<>();
    /** Tiles whose surface was asked for. */
    private final Set<TileKey> surfaced = new HashSet<>();

    /** Bumped whenever the drawable pictures change. */
    private long coverageVersion;

    /** Tiles waiting to be remade, with the blocks that changed in them. */
    private final Map<TileKey, Dirty> dirty = new HashMap<>();
    /**
     * Tiles the view needs this update, with how much each is wanted (lower means wanted more).
     */
    private final Map<TileKey, Double> wanted = new HashMap<>();

    /** Tiles being baked or loaded right now, so one is never started twice. */
    private final Set<TileKey> inFlight = new HashSet<>();
    /**
     * Filled by baker threads and emptied by takeFinished() and saveLastBakes().
     */
    private final ConcurrentLinkedQueue<TileImage> finished = new ConcurrentLinkedQueue<>();
    /** Tiles drawn from the world save, waiting for the next update to join what is shown. */
    private final ConcurrentLinkedQueue<SavedTile> fromSave = new ConcurrentLinkedQueue<>();
    /** Most time a tile drawn from the save waits for the GPU. */
    private static final long GPU_WAIT_NANOS = 10_000_000_000L;

    /** Tiles being drawn from the save right now. */
    private final Set<TileKey> savedTilesBaking = ConcurrentHashMap.newKeySet();
    /** Of those, the ones a regular bake finished for meanwhile. */
    private final Set<TileKey> savedTilesRaced = ConcurrentHashMap.newKeySet();

    /**
     * Told when each tile drawn from the save has been taken, whether as saved or as redrawn.
     */
    public interface SavedTileWatcher {
        /** {@code changed} says whether the tile looked different from before at all. */
        void taken(TileKey key, boolean asSaved, boolean changed);
    }

    private @Nullable SavedTileWatcher savedTileWatcher;

    /** Counts finished pictures that actually changed a drawn tile. */
    private int coverageChanges;

    /** Chunks to hand over once the tiles over them are saved. */
    private final Set<Long> liveChunks = new HashSet<>();
    /** Chunks ready to hand over. */
    private final ConcurrentLinkedQueue<Long> liveChunksSaved = new ConcurrentLinkedQueue<>();
    /** Whether chunks are watched for handing over. */
    private volatile boolean watchingLiveChunks;
    /** How often watched chunks are checked. */
    private static final long LIVE_CHECK_MS = 2000;
    private long lastLiveCheckMs;

    /** Priority at or past which a wanted tile counts as outside the view. */
    public static final double OUTSIDE_VIEW = 100000.0;
    /** Most tiles remembered as in view. */
    private static final int MAX_VIEW_TILES = 256;
    /**
     * Replaced whole and never changed afterwards, so readers on other threads see a complete
     * list.
     */
    private volatile List<TileKey> viewTiles = List.of();
    /** Overview tiles the store changed, to be loaded again. */
    private final ConcurrentLinkedQueue<TileKey> overviewChanged = new ConcurrentLinkedQueue<>();
    /** Tiles known to have no saved picture. */
    private final Set<TileKey> emptyTiles = new HashSet<>();
    /** Overview tiles changed but not saved yet, with when they changed. */
    private final Map<TileKey, Long> unsaved = new HashMap<>();
    /** Unsaved tiles being baked in the background, without being shown. */
    private final Set<TileKey> backgroundBakes = new HashSet<>();
    /** How long an unsaved tile stays unchanged before it is baked in the background. */
    private static final long BACKGROUND_QUIET_MS = 2000;
    /** Whether trimming chunks last left too many, because their tiles wait to save. */
    private boolean trimStuck;
    private long lastTrimMs;
    private static final long TRIM_RETRY_MS = 1000;
    private int playerChunkX;
    private int playerChunkZ;
    private long frame;
    private volatile boolean closed;
    /** Tiles whose claims are being painted. */
    private final Set<TileKey> claimsInFlight = new HashSet<>();
    /** Painted claims waiting to be put in their tiles. */
    private final ConcurrentLinkedQueue<PaintedClaims> paintedClaims = new ConcurrentLinkedQueue<>();
    /** Most claim paintings at once. */
    private static final int CLAIM_PAINTS = 2;
    /** How long after its pixels changed a tile's claims are repainted. */
    private static final long CLAIM_REPAINT_MS = 2000;
    /** {@code pixels} null means nothing was painted. */
    private record PaintedClaims(
            TileKey key, MapTile tile, Claims.Snapshot claims, int revision, int @Nullable [] pixels) {}

    /** The roof layer; {@link Integer#MIN_VALUE} when there is none. */
    private final int roof;

    public MapLevel(int minY, int maxY, int roof, @Nullable Path folder) {
        this(minY, maxY, roof, folder, false);
    }

    private MapLevel(int minY, int maxY, int roof, @Nullable Path folder, boolean savedOnly) {
        this.minY = minY;
        this.maxY = maxY;
        this.roof = roof;
        this.folder = folder;
        this.savedOnly = savedOnly;
        // Runs after folder, savedOnly and roof are set, since openStore() reads all three, roof
        // through storeName().
        this.store = openStore();
        // A level only showing a saved map keeps what is seen in memory.
        this.seen = folder != null && !savedOnly ? SeenBlocks.load(folder.resolve("seen.bin")) : new SeenBlocks();
    }

    /**
     * A level showing a saved map and never saving anything. It gets a roof when the folder holds
     * any under-roof views.
     */
    public static MapLevel saved(Path folder) {
        boolean roofed = false;
        if (Files.isDirectory(folder)) {
            try (Stream<Path> views = Files.list(folder)) {
                roofed = views.anyMatch(view -> view.getFileName().toString().startsWith("under-roof-"));
            } catch (IOException | UncheckedIOException e) {
                // A folder that cannot be listed is treated as having no roof.
                Selvevel.LOGGER.warn("Couldn't look through the map in {}", folder, e);
            }
        }
        // Both heights are 0; roof is 0 when roofed, so roofless() is true.
        return new MapLevel(0, 0, roofed ? 0 : Integer.MIN_VALUE, folder, true);
    }

    @Override
    public @Nullable ChunkSnapshot chunk(int chunkX, int chunkZ) {
        // Stored in world facing; pictures work turned toward the facing in use.
        Facing facing = Projection.facing();
        // Coordinates are turned to world facing for the lookup, and the chunk is turned back.
        ChunkSnapshot chunk = worldChunk(facing.worldBlockX(chunkX, chunkZ), facing.worldBlockZ(chunkX, chunkZ));
        return chunk == null ? null : chunk.turned(facing);
    }

    /** The chunk at this position in world facing. */
    public @Nullable ChunkSnapshot worldChunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkSnapshot.key(chunkX, chunkZ));
    }

    /** This level in world facing, without turning. */
    public ChunkSource world() {
        return world;
    }

    /**
     * Unlike the level itself, isSeen here takes world coordinates as they come.
     */
    private final ChunkSource world = new ChunkSource() {
        @Override
        public @Nullable ChunkSnapshot chunk(int chunkX, int chunkZ) {
            return MapLevel.this.worldChunk(chunkX, chunkZ);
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
            return seen.isSeen(x, y, z);
        }
    };

    /**
     * Bits of changed[6] in put().
     */
    public static final int CHANGED_SURFACE = 1;
    public static final int CHANGED_SURFACE_LIGHT = 2;
    public static final int CHANGED_BLOCK_LIGHT = 4;
    /** How far block light reaches. */
    private static final int LIGHT_REACH = 15;

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    /**
     * Highest block this picture knows about, or {@link Integer#MIN_VALUE} when none.
     */
    @Override
    public int topY() {
        return topY;
    }

    @Override
    public int roof() {
        return roof;
    }

    public boolean roofless() {
        return roof != Integer.MIN_VALUE;
    }

    public boolean fogOfWar() {
        return fogOfWar;
    }

    @Override
    public boolean depthCaves() {
        return depthCaves;
    }

    /** Turns {@link #depthCaves} on and off, dropping the cave pictures drawn the other way. */
    public void setDepthCaves(boolean value) {
        if (depthCaves == value) return;
        depthCaves = value;
        // With a roof the flag is kept, but no tile is dropped and no generation is bumped.
        if (roofless()) return;
        caveGeneration++;
        dropTiles(true);
    }

    @Override
    public boolean isSeen(int x, int y, int z) {
        Facing facing = Projection.facing();
        return seen.isSeen(facing.worldBlockX(x, z), y, facing.worldBlockZ(x, z));
    }

    /** What this picture has seen. */
    public SeenBlocks seen() {
        return seen;
    }

    /** Turns fog of war on and off, throwing away pictures that were drawn the other way. */
    public void setFogOfWar(boolean value) {
        if (fogOfWar == value) {
            return;
        }
        fogOfWar = value;
        // The generation is bumped first, so bakes already running under the old fog are thrown
        // away when they finish.
        caveGeneration++;
        dropTiles(true);
        // The folder name depends on fog when there is a roof.
        switchStoreIfNeeded();
    }

    /** Sets the overlays; when there are any, every full-detail tile is marked to be remade whole. */
    public void setOverlays(@Nullable Overlays overlays) {
        if (Objects.equals(overlays, this.overlays)) return;
        this.overlays = overlays;
        if (overlays == null) return;
        // 256 cells, 16 by 16, cover the whole tile in markDirty's grid.
        int blocks = 256;
        Set<TileKey> keys = new HashSet<>(tiles.keySet());
        // Tiles baking now are marked too, so they are remade with the overlays afterwards.
        keys.addAll(inFlight);
        for (TileKey key : keys) {
            if (key.lod() != 0) continue;
            dirty.computeIfAbsent(key, k -> new Dirty(0)).blocks.set(0, blocks);
        }
    }

    /** Whether the overlays ask for spawn spots. */
    public boolean spawnSpots() {
        Overlays o = overlays;
        return o != null && o.spawnSpots();
    }

    /** Opens storage for the angle and style in use. */
    private @Nullable TileStore openStore() {
        if (folder == null) return null;
        storeName = storeName();
        TileStore opened = new TileStore(folder.resolve(storeName));
        // The queue is concurrent, so the callback may come from any thread; update() drains it.
        opened.onOverviewChanged(overviewChanged::add);
        memory = MapMemory.open(folder.resolve(storeName), !savedOnly);
        return opened;
    }

    /** Folder name for the angle, style, and whether fog is in use. */
    private String storeName() {
        // Pitch is rounded to whole degrees, so pitches that round to the same degree share a
        // folder. Fog counts only with a roof.
        return new TileLabel(roofless(), Math.round(MapStyle.get().pitchDegrees()), roofless() && fogOfWar, Projection.facing())
                .folder();
    }

    /** Whether this is a cave tile above the roof. */
    private boolean onRoof(TileKey key) {
        return key.isCave() && roofless() && key.layer() > roof;
    }

    /** Where full-detail tiles above the roof are saved at this angle and style, or {@code null}. */
    private @Nullable TileStore roofStore(TileKey key) {
        // Only full-detail cave tiles above the roof, in a level that saves and is still open.
        if (folder == null || savedOnly || closed || key.lod() != 0 || !onRoof(key)) return null;
        String name = TileLabel.onRoof(Math.round(MapStyle.get().pitchDegrees()), Projection.facing(), fogOfWar);
        if (roofStore == null || !name.equals(roofStoreName)) {
            // The old roof store is closed before its replacement opens.
            if (roofStore != null) roofStore.close();
            roofStore = new TileStore(folder.resolve(name));
            roofStoreName = name;
        }
        return roofStore;
    }

    /** Opens another store when angle, style or fog changed its name, and remakes every chunk's tiles. */
    private void switchStoreIfNeeded() {
        if (store == null || storeName().equals(storeName)) return;
        store.close();
        if (memory != null) {
            memory.close();
        }
        // The old folder name goes to noteLeft first. openStore() below overwrites storeName, so
        // this must come before it.
        MapMemory.noteLeft(folder.resolve(storeName));
        store = openStore();
        // These refer to tiles and chunks of the old store and mean nothing for the new one.
        unsaved.clear();
        emptyTiles.clear();
        liveChunksSaved.clear();
        if (watchingLiveChunks) {
            // Every held chunk must reach the new store before it is handed over again.
            liveChunks.addAll(chunks.keySet());
        }
        // Each chunk is treated as newly arrived, so every overview tile over it is marked unsaved
        // and remade for the new store.
        for (ChunkSnapshot snapshot : chunks.values()) {
            int x0 = snapshot.chunkX << 4;
            int z0 = snapshot.chunkZ << 4;
            invalidate(
                    x0,
                    Math.min(snapshot.floorY, topY),
                    minY,
                    z0,
                    x0 + 15,
                    newChunkTop(snapshot),
                    topY,
                    z0 + 15,
                    true,
                    true);
        }
    }

    private int newChunkTop(ChunkSnapshot snapshot) {
        // For example, chunk maxY 63 gives 200 with topY 200, 320 with topY 400, and 64 with topY
        // 40.
        return Math.max(snapshot.maxY + 1, Math.min(topY, 320));
    }

    /**
     * Throws away every picture because how blocks look has changed.
     */
    public void colorsChanged() {
        surfaceGeneration++;
        caveGeneration++;
        dropTiles(false);
        switchStoreIfNeeded();
    }

    private void dropTiles(boolean cavesOnly) {
        Iterator<Map.Entry<TileKey, MapTile>> it = tiles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TileKey, MapTile> e = it.next();
            // With a roof every tile is dropped, even when cavesOnly; each dropped tile's pending
            // changes go with it.
            if (cavesOnly && !e.getKey().isCave() && !roofless()) continue;
            e.getValue().close();
            it.remove();
            dirty.remove(e.getKey());
            coverageVersion++;
        }
    }

    /** Bumped whenever the drawable pictures change. */
    public long coverageVersion() {
        return coverageVersion;
    }

    /** The generation a tile's pictures are baked in. */
    private int generation(TileKey key) {
        // With a roof, every tile, the overview included, follows caveGeneration.
        return !key.isCave() && !roofless() ? surfaceGeneration : caveGeneration;
    }

    /** Remakes pictures where blocks were revealed, when fog of war is on. */
    public void revealed(int x0, int y0, int z0, int x1, int y1, int z1) {
        if (!fogOfWar) {
            return;
        }
        // Caves use the same vertical range as the surface. The change is not treated as seen from
        // the sky, so an overview without a roof is left alone.
        invalidate(x0, y0, y0, z0, x1, y1, y1, z1, false, true);
    }

    /** Remakes pictures where light changed in a chunk between two heights. */
    public void lightChanged(int chunkX, int chunkZ, int y0, int y1) {
        int x0 = chunkX << 4;
        int z0 = chunkZ << 4;
        invalidate(x0, y0, y0, z0, x0 + 15, y1, y1, z0 + 15, false, true);
    }

    public int chunkCount() {
        return chunks.size();
    }

    /** A copy of every chunk held. */
    public Map<Long, ChunkSnapshot> chunksNow() {
        return new HashMap<>(chunks);
    }

    /**
     * Span the chunks cover at this {@code layer}, or null when there are none.
     */
    public double @Nullable [] sliceBounds(int layer) {
        double u0 = Double.POSITIVE_INFINITY;
        double v0 = Double.POSITIVE_INFINITY;
        double u1 = Double.NEGATIVE_INFINITY;
        double v1 = Double.NEGATIVE_INFINITY;
        for (ChunkSnapshot chunk : chunks.values()) {
            double[] box = sliceBox(chunk, layer);
            u0 = Math.min(u0, box[0]);
            v0 = Math.min(v0, box[1]);
            u1 = Math.max(u1, box[2]);
            v1 = Math.max(v1, box[3]);
        }
        // True only when no chunk is held.
        return u0 > u1 ? null : new double[] {u0, v0, u1, v1};
    }

    /**
     * The part of the view {@code chunk} covers at this layer as {u0, v0, u1, v1}, from eight
     * blocks above the layer to 48 below.
     */
    public static double[] sliceBox(ChunkSnapshot chunk, int layer) {
        // The extra block on each side keeps edge blocks inside. top is used for the least v and
        // bottom for the greatest.
        double top = layer + 8 + 1;
        double bottom = layer - 48 - 1;
        double u0 = Double.POSITIVE_INFINITY;
        double v0 = Double.POSITIVE_INFINITY;
        double u1 = Double.NEGATIVE_INFINITY;
        double v1 = Double.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 4; corner++) {
            double x = chunk.chunkX * 16 + (corner & 1) * 16;
            double z = chunk.chunkZ * 16 + (corner >> 1) * 16;
            u0 = Math.min(u0, Projection.u(x, z));
            u1 = Math.max(u1, Projection.u(x, z));
            v0 = Math.min(v0, Projection.v(x, top, z));
            v1 = Math.max(v1, Projection.v(x, bottom, z));
        }
        return new double[] {u0, v0, u1, v1};
    }

    /**
     * Adds or replaces a received chunk and marks the tiles it touches to be remade.
     * {@code changed} is the changed box and what changed in it, or null for a whole chunk.
     */
    public void put(ChunkSnapshot snapshot, int @Nullable [] changed, int playerChunkX, int playerChunkZ) {
        ChunkSnapshot before = chunks.get(snapshot.key());
        // Told what it replaces before it becomes visible in chunks.
        if (before != null) snapshot.replacing(before);
        chunks.put(snapshot.key(), snapshot);
        // Only whole chunks join the watched ones.
        if (changed == null && watchingLiveChunks) liveChunks.add(snapshot.key());
        // topY only rises and never passes maxY; an empty chunk, whose maxY is MIN_VALUE, leaves
        // it alone.
        if (snapshot.maxY != Integer.MIN_VALUE && snapshot.maxY + 1 > topY) {
            topY = Math.min(maxY, snapshot.maxY + 1);
        }
        if (changed == null) {
            // A whole chunk: remake everything it can reach.
            int x0 = snapshot.chunkX << 4;
            int z0 = snapshot.chunkZ << 4;
            invalidate(
                    x0,
                    Math.min(snapshot.floorY, topY),
                    minY,
                    z0,
                    x0 + 15,
                    newChunkTop(snapshot),
                    topY,
                    z0 + 15,
                    true,
                    true);
        } else {
            // terrain means the surface or block light changed, or sky light changed under a roof.
            // surface means anything seen from above, sky light included.
            boolean terrain = (changed[6] & (CHANGED_SURFACE | CHANGED_BLOCK_LIGHT)) != 0
                    || (roofless() && (changed[6] & CHANGED_SURFACE_LIGHT) != 0);
            boolean surface = terrain || (changed[6] & CHANGED_SURFACE_LIGHT) != 0;
            invalidate(
                    changed[0],
                    changed[1],
                    changed[1],
                    changed[2],
                    changed[3],
                    changed[4],
                    changed[4],
                    changed[5],
                    surface,
                    terrain);
        }
        this.playerChunkX = playerChunkX;
        this.playerChunkZ = playerChunkZ;
        // While stuck, trimming waits for update() to retry every TRIM_RETRY_MS instead of running
        // on every put.
        if (chunks.size() > MAX_CHUNKS && !trimStuck) {
            trimChunks();
        }
    }

    /**
     * Marks the tiles a changed box in world facing can touch, layer by layer, widened by how far
     * light and shadows reach.
     */
    private void invalidate(int worldX0, int y0, int caveY0, int worldZ0, int worldX1, int y1, int caveY1,
            int worldZ1, boolean visibleFromSky, boolean terrain) {
        Facing facing = Projection.facing();
        // Corners are turned and then sorted, since a facing can swap or flip the axes.
        int x0 = Math.min(facing.blockX(worldX0, worldZ0), facing.blockX(worldX1, worldZ1));
        int x1 = Math.max(facing.blockX(worldX0, worldZ0), facing.blockX(worldX1, worldZ1));
        int z0 = Math.min(facing.blockZ(worldX0, worldZ0), facing.blockZ(worldX1, worldZ1));
        int z1 = Math.max(facing.blockZ(worldX0, worldZ0), facing.blockZ(worldX1, worldZ1));
        // Only layers with a held or baking tile need marking.
        Set<Integer> layers = new HashSet<>();
        for (TileKey key : tiles.keySet()) layers.add(key.layer());
        for (TileKey key : inFlight) layers.add(key.layer());
        // Overview tiles are saved even when none is shown.
        if (store != null) layers.add(Integer.MIN_VALUE);
        long now = System.currentTimeMillis();
        for (int layer : layers) {
            // Every real layer is a cave layer; so is the overview under a roof.
            boolean cave = layer != Integer.MIN_VALUE || roofless();
            // Without a roof the overview changes only for what is seen from the sky.
            if (!cave && !visibleFromSky) continue;
            boolean shadows = !cave || roofless();
            int reachX = Math.max(cave ? LIGHT_REACH : 0, shadows ? TileBaker.SHADOW_REACH_X : 0);
            int reachZ = Math.max(cave ? LIGHT_REACH : 0, shadows ? TileBaker.SHADOW_REACH_Z : 0);
            int reachY = Math.max(cave ? LIGHT_REACH : 0, shadows ? TileBaker.SHADOW_REACH_Y : 0);
            int around = cave ? LIGHT_REACH : 12;
            // Two blocks above and one below for the block's own faces, widened for light.
            double top = (cave ? caveY1 : y1) + 2 + (cave ? LIGHT_REACH : 0);
            double bottom = (cave ? caveY0 : y0) - 1 - reachY;
            if (layer != Integer.MIN_VALUE) {
                // A layer shows from 8 above itself with depth caves, or from itself otherwise,
                // down to 48 below, as in sliceBox.
                top = Math.min(top, layer + (depthCaves && !roofless() ? 8 : 0));
                bottom = Math.max(bottom, layer - 48 - 1);
                // The change lies wholly outside this layer.
                if (top < bottom) continue;
            } else if (cave) {
                // Under a roof the overview stops at the roof.
                top = Math.min(top, roof);
            }
            if (roofless() && visibleFromSky && terrain && y0 < roof) {
                // With a roof, a change below it that is seen from the sky may show anywhere down
                // to the bottom of what the layer shows, or below minY for the overview.
                bottom = layer != Integer.MIN_VALUE ? layer - 48 - 1 : minY - 1;
            }
            if (!cave) {
                // Surface shading reaches 12 blocks down.
                bottom = Math.min(bottom, y0 - 1 - 12);
            }
            double u0 = x0 - 1 - around;
            double u1 = x1 + 2 + Math.max(reachX, cave ? 0 : 12);
            double v0 = Projection.v(top, z0 - 1 - Math.max(reachZ, cave ? 0 : 12));
            double v1 = Projection.v(bottom, z1 + 2 + around);
            markDirty(layer, u0, v0, u1, v1, now, terrain);
        }
    }

    /** Marks the changed blocks of every tile of a layer in a view range. */
    private void markDirty(int layer, double u0, double v0, double u1, double v1, long now, boolean terrain) {
        // 128 view units per tile, split into 16 by 16 cells of 8 units. For example, u0 = 200 in
        // tile 1 starts at cell (200 - 128) / 8 = 9.
        double units = 128.0;
        double blockUnits = 8.0;
        int perRow = 16;
        int tu0 = (int) Math.floor(u0 / units);
        int tu1 = (int) Math.floor(u1 / units);
        int tv0 = (int) Math.floor(v0 / units);
        int tv1 = (int) Math.floor(v1 / units);
        for (int tu = tu0; tu <= tu1; tu++) {
            for (int tv = tv0; tv <= tv1; tv++) {
                TileKey key = new TileKey(layer, tu, tv);
                // Overview changes are recorded as unsaved even with no tile held, so they still
                // reach the store.
                if (layer == Integer.MIN_VALUE && store != null && terrain) {
                    unsaved.put(key, now);
                }
                // Neither held nor baking, so the next bake reads the change anyway.
                if (!tiles.containsKey(key) && !inFlight.contains(key)) continue;
                int bx0 = Math.max(0, (int) Math.floor((u0 - tu * units) / blockUnits));
                int bx1 = Math.min(perRow - 1, (int) Math.floor((u1 - tu * units) / blockUnits));
                int by0 = Math.max(0, (int) Math.floor((v0 - tv * units) / blockUnits));
                int by1 = Math.min(perRow - 1, (int) Math.floor((v1 - tv * units) / blockUnits));
                // first stays at the first change; last moves with each change.
                Dirty d = dirty.computeIfAbsent(key, k -> new Dirty(now));
                d.last = now;
                // BitSet's end is exclusive, hence the + 1.
                for (int by = by0; by <= by1; by++) d.blocks.set(by * perRow + bx0, by * perRow + bx1 + 1);
            }
        }
    }

    /**
     * What a tile still awaits: which blocks of it changed, and when it first and last changed.
     */
    private static final class Dirty {
        final BitSet blocks = new BitSet();
        final long first;
        long last;

        Dirty(long now) {
            first = now;
            last = now;
        }
    }

    /** Packs chunks beyond {@code radius} of the player on another thread. */
    public void packFar(int playerChunkX, int playerChunkZ, int radius) {
        for (ChunkSnapshot snapshot : chunks.values()) {
            if (Math.abs(snapshot.chunkX - playerChunkX) <= radius
                    && Math.abs(snapshot.chunkZ - playerChunkZ) <= radius) {
                continue;
            }
            // Skips chunks whose startPacking() returns false.
            if (!snapshot.startPacking()) {
                continue;
            }
            PACKER.execute(() -> {
                // Skip a chunk replaced or dropped meanwhile.
                if (chunks.get(snapshot.key()) == snapshot) snapshot.pack();
            });
        }
    }

    /** Drops the chunks farthest from the player whose tiles don't wait to be saved. */
    private void trimChunks() {
        int playerChunkX = this.playerChunkX;
        int playerChunkZ = this.playerChunkZ;
        List<ChunkSnapshot> all = new ArrayList<>(chunks.values());
        // Farthest first, with squared distances in long.
        all.sort(Comparator.comparingLong(
                s -> -(sq(s.chunkX - playerChunkX) + sq(s.chunkZ - playerChunkZ))));
        // Trims down to three quarters of MAX_CHUNKS, which is 3072. For example, 4097 chunks
        // gives 1025 to drop. Chunks under unsaved tiles are skipped; if not enough can go,
        // trimStuck is set.
        int excess = all.size() - (MAX_CHUNKS - MAX_CHUNKS / 4);
        for (int i = 0; i < all.size() && excess > 0; i++) {
            if (!waitingToSave(all.get(i))) {
                chunks.remove(all.get(i).key());
                excess--;
            }
        }
        trimStuck = excess > 0;
        lastTrimMs = System.currentTimeMillis();
    }

    /** Whether an overview tile over this chunk is still unsaved or baking. */
    private boolean waitingToSave(ChunkSnapshot snapshot) {
        // With nothing unsaved or baking, no chunk can be waiting.
        if (unsaved.isEmpty() && inFlight.isEmpty()) return false;
        // An empty chunk shows nothing.
        if (snapshot.maxY == Integer.MIN_VALUE) return false;
        double units = 128.0;
        ChunkSnapshot turned = snapshot.turned(Projection.facing());
        int x0 = turned.chunkX << 4;
        int z0 = turned.chunkZ << 4;
        // The overview tiles the turned chunk can fall in run from its top, capped at the roof
        // when there is one, to its floor, or to minY under a roof.
        int tu0 = (int) Math.floor(x0 / units);
        int tu1 = (int) Math.floor((x0 + 16) / units);
        int tv0 = (int) Math.floor(Projection.v(
                roofless() ? Math.min(snapshot.maxY + 1, roof) : snapshot.maxY + 1, z0) / units);
        int tv1 = (int) Math.floor(Projection.v(roofless() ? minY : snapshot.floorY, z0 + 16) / units);
        for (int tu = tu0; tu <= tu1; tu++) {
            for (int tv = tv0; tv <= tv1; tv++) {
                TileKey key = new TileKey(Integer.MIN_VALUE, tu, tv);
                if (unsaved.containsKey(key) || inFlight.contains(key)) return true;
            }
        }
        return false;
    }

    private static long sq(long v) {
        return v * v;
    }

    /** Asks for a tile with the priority it's wanted at; the tile if it has a picture already. */
    public @Nullable MapTile want(TileKey key, double priority) {
        // Several asks in one update keep the lowest priority, which is the most wanted.
        wanted.merge(key, priority, Math::min);
        MapTile tile = tiles.get(key);
        // Marks the tile as drawn for evict().
        if (tile != null) tile.lastDrawn = frame;
        return tile;
    }

    /** The tile currently held, marked as drawn, without asking for it. */
    public @Nullable MapTile standIn(TileKey key) {
        MapTile tile = tiles.get(key);
        if (tile != null) {
            tile.lastDrawn = frame;
        }
        return tile;
    }

    /** The tile currently held, without marking it drawn. */
    public @Nullable MapTile peek(TileKey key) {
        return tiles.get(key);
    }

    /** The surfaces of the tiles under a pixel area of a layer, tile by tile. */
    public SurfaceArea surfaces(int layer, int pu0, int pv0, int pu1, int pv1) {
        // 512 pixels per tile, and the area's end is exclusive: pu0 0 and pu1 512 give one column.
        // Entries are null where no surface is held.
        int size = 512;
        int tu0 = Math.floorDiv(pu0, size);
        int tv0 = Math.floorDiv(pv0, size);
        int columns = Math.max(0, Math.floorDiv(pu1 - 1, size) - tu0 + 1);
        int rows = Math.max(0, Math.floorDiv(pv1 - 1, size) - tv0 + 1);
        TileSurface[] found = new TileSurface[columns * rows];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int minPu = (tu0 + column) * size;
                int minPv = (tv0 + row) * size;
                found[row * columns + column] = surface(
                        new TileKey(layer, tu0 + column, tv0 + row, 0),
                        Math.max(pu0 - minPu, 0),
                        Math.max(pv0 - minPv, 0),
                        Math.min(pu1 - minPu, size),
                        Math.min(pv1 - minPv, size));
            }
        }
        return new SurfaceArea(tu0, tv0, columns, rows, found);
    }

    /**
     * The surface of a held full-detail tile, starting a lookup when the asked area outgrew it or
     * the tile changed since.
     */
    private @Nullable TileSurface surface(TileKey key, int x0, int y0, int x1, int y1) {
        MapTile tile = tiles.get(key);
        // Only held full-detail tiles without a roof have surfaces.
        if (tile == null || key.lod() != 0 || roofless()) return null;
        long now = System.currentTimeMillis();
        tile.surfaceAsked = now;
        surfaced.add(key);
        // A finished lookup is picked up on the next ask; a failed one leaves the old surface in
        // place.
        if (tile.surfacePending != null && tile.surfacePending.isDone()) {
            TileSurface made = tile.surfacePending.getNow(null);
            tile.surfacePending = null;
            if (made != null) tile.surface = made;
        }
        BlockLooks looks = BlockLooks.get();
        TileSurface surface = tile.surface;
        // Areas asked for close together in time grow into one.
        int[] area = tile.surfaceWanted;
        // Areas asked within SURFACE_WANTED_MS of the first one grow together; after that they
        // start over.
        if (area != null && now - tile.surfaceWantedSince <= SURFACE_WANTED_MS) {
            area[0] = Math.min(area[0], x0);
            area[1] = Math.min(area[1], y0);
            area[2] = Math.max(area[2], x1);
            area[3] = Math.max(area[3], y1);
        } else {
            area = tile.surfaceWanted = new int[] {x0, y0, x1, y1};
            tile.surfaceWantedSince = now;
        }
        boolean outgrown = surface == null || !surface.covers(area[0], area[1], area[2], area[3]);
        // A changed tile is looked up again at most once per SURFACE_INTERVAL_MS.
        boolean stale = surface != null && surface.revision() != tile.surfaceChanges
                && now - tile.surfaceStarted >= SURFACE_INTERVAL_MS;
        // Only one lookup per tile runs at a time. Until it finishes, the old surface, possibly
        // null, is returned.
        if (tile.surfacePending == null && looks != null && (outgrown || stale)) {
            int revision = tile.surfaceChanges;
            boolean fog = fogOfWar;
            int size = 512;
            int edge = 32;
            // Whole steps of the grid, with one step of margin, inside the tile.
            int ax0 = Math.max(0, Math.floorDiv(area[0], edge) * edge - edge);
            int ay0 = Math.max(0, Math.floorDiv(area[1], edge) * edge - edge);
            int ax1 = Math.min(size, (Math.floorDiv(area[2] - 1, edge) + 2) * edge);
            int ay1 = Math.min(size, (Math.floorDiv(area[3] - 1, edge) + 2) * edge);
            tile.surfaceStarted = now;
            tile.surfacePendingArea = new int[] {ax0, ay0, ax1, ay1};
            tile.surfacePending = CompletableFuture.supplyAsync(() -> {
                try {
                    return TileBaker.surface(key, revision, this, looks, fog, ax0, ay0, ax1 - ax0, ay1 - ay0);
                } catch (RuntimeException e) {
                    Selvevel.LOGGER.warn("Couldn't find the ground under tile {}", key, e);
                    return null;
                }
            }, SURFACES);
        }
        return surface;
    }

    /** Releases the surfaces of tiles nobody asked about lately. */
    private void releaseSurfaces() {
        long now = System.currentTimeMillis();
        Iterator<TileKey> it = surfaced.iterator();
        while (it.hasNext()) {
            MapTile tile = tiles.get(it.next());
            if (tile == null) {
                it.remove();
                continue;
            }
            if (now - tile.surfaceAsked > SURFACE_KEEP_MS) {
                if (tile.surfacePending != null) {
                    // Cancelling does not interrupt a running lookup; its result is simply no
                    // longer read.
                    tile.surfacePending.cancel(false);
                    tile.surfacePending = null;
                }
                tile.surface = null;
                it.remove();
            }
        }
    }

    public boolean hasOverviews() {
        return store != null;
    }

    /** The store of the saved map, or null when there is none. */
    public @Nullable TileStore savedMap() {
        return store;
    }

    /** The remembered map, or null when there is none. */
    public @Nullable MapMemory memory() {
        return memory;
    }

    public void update() {
        frame++;
        releaseSurfaces();
        // Overview tiles the store changed are loaded again when held.
        TileKey changedOverview;
        while ((changedOverview = overviewChanged.poll()) != null) {
            // The store changed this tile, so it may hold a picture now and is no longer known to
            // be empty.
            emptyTiles.remove(changedOverview);
            if (!tiles.containsKey(changedOverview) && !inFlight.contains(changedOverview)) {
                continue;
            }
            // One marked block is enough. For lower-detail and saved-only tiles any pending entry
            // means load again. For baked tiles, a Dirty from time 0 is already past MAX_WAIT_MS.
            dirty.computeIfAbsent(changedOverview, k -> new Dirty(0)).blocks.set(0);
        }
        // Finished bakes are taken before tiles drawn from the save. A bake that has finished by
        // now has already put its key in savedTilesRaced, so the older drawing from the save is
        // turned down below.
        takeFinished(Integer.MAX_VALUE);
        SavedTile savedTile;
        while ((savedTile = fromSave.poll()) != null) {
            savedTile.taken()
                    .complete(tileFromSave(
                            savedTile.image(), savedTile.store(), savedTile.asSaved(), savedTile.spotsMoved()));
        }
        PaintedClaims painted;
        while ((painted = paintedClaims.poll()) != null) {
            claimsInFlight.remove(painted.key());
            // Only the tile the claims were painted for takes them.
            if (tiles.get(painted.key()) == painted.tile() && !closed) {
                painted.tile().paintClaims(painted.pixels(), painted.claims(), painted.revision());
            }
        }
        if (trimStuck && System.currentTimeMillis() - lastTrimMs >= TRIM_RETRY_MS) {
            trimChunks();
        }
        if (System.currentTimeMillis() - lastLiveCheckMs >= LIVE_CHECK_MS) {
            lastLiveCheckMs = System.currentTimeMillis();
            handOverLiveChunks();
        }
        BlockLooks looks = BlockLooks.get();
        // A saved-only map needs neither block looks nor any chunk, since it only loads from the
        // store.
        if (savedOnly || looks != null && topY != Integer.MIN_VALUE) {
            long now = System.currentTimeMillis();
            int limit = 6;
            List<Map.Entry<TileKey, Double>> order = new ArrayList<>(wanted.entrySet());
            order.sort(Map.Entry.comparingByValue());
            if (!order.isEmpty()) {
                // The most wanted tile is where the view is focused.
                TileKey middle = order.get(0).getKey();
                focusU = middle.minU() + middle.units() / 2.0;
                focusV = middle.minV() + middle.units() / 2.0;
                focusMs = now;
                List<TileKey> inView = new ArrayList<>();
                for (Map.Entry<TileKey, Double> entry : order) {
                    TileKey key = entry.getKey();
                    // Only surface tiles in view count. A level-1 tile stands for its 2 by 2
                    // full-detail tiles. The size check comes before adding, so up to three more
                    // than MAX_VIEW_TILES may be kept.
                    if (entry.getValue() >= OUTSIDE_VIEW || key.isCave()) continue;
                    if (inView.size() >= MAX_VIEW_TILES) break;
                    if (key.lod() == 0) {
                        inView.add(key);
                    } else if (key.lod() == 1) {
                        for (int i = 0; i < 4; i++) {
                            inView.add(new TileKey(key.layer(), key.tileU() * 2 + (i & 1), key.tileV() * 2 + (i >> 1)));
                        }
                    }
                }
                viewTiles = inView;
            }
            for (Map.Entry<TileKey, Double> entry : order) {
                // The limit of 6 counts every tile in flight, including loads and background
                // bakes.
                if (inFlight.size() >= limit) {
                    if (SLOT_STATS) slotsFull++;
                    break;
                }
                TileKey key = entry.getKey();
                if (inFlight.contains(key)) continue;
                boolean missing = !tiles.containsKey(key);
                // Lower detail tiles and saved-only maps are loaded from the store; the rest are baked.
                if (key.lod() > 0 || savedOnly) {
                    if (missing || dirty.containsKey(key)) {
                        if (store != null
                                && !emptyTiles.contains(key)) {
                            // The pending change is dropped before loading, so the load is not
                            // started again on the next update.
                            dirty.remove(key);
                            loadSaved(key, store);
                        }
                    }
                    continue;
                }
                Dirty d = dirty.get(key);
                // A tile is ready once it has been quiet for QUIET_MS, or once its first change is
                // more than MAX_WAIT_MS old. For example, changes every 100 ms from t=0 never
                // leave 350 ms of quiet, so the tile is baked at about t=1500 anyway. A Dirty made
                // with 0 is already past MAX_WAIT_MS.
                boolean ready = d != null && (now - d.last > QUIET_MS || now - d.first > MAX_WAIT_MS);
                if (missing || ready) {
                    dirty.remove(key);
                    unsaved.remove(key);
                    // A held tile with few changed blocks is remade only there.
                    bake(key, looks, !missing && d.blocks.cardinality() <= 160 ? d.blocks : null);
                }
            }
            bakeUnsaved(looks, now);
        }
        // Cleared on every update. Callers must ask again for every tile they want on each update,
        // or it is not scheduled.
        wanted.clear();
        evict();
    }

    /** Takes in at most {@code most} finished pictures. */
    public void takeFinished(int most) {
        for (int taken = 0; taken < most; taken++) {
            TileImage image = finished.poll();
            if (image == null) {
                break;
            }
            bakeFinished(image);
            // A tile being drawn from the save was overtaken by this bake.
            if (savedTilesBaking.contains(image.key())) {
                savedTilesRaced.add(image.key());
            }
        }
    }

    private void bakeFinished(TileImage image) {
        inFlight.remove(image.key());
        if (SLOT_STATS) slotReleased(image.key());
        boolean background = backgroundBakes.remove(image.key());
        if (closed) {
            return;
        }
        // Baked in an older generation: drop it and the tile.
        if (image.generation() != generation(image.key())) {
            MapTile stale = tiles.remove(image.key());
            if (stale != null) {
                stale.close();
                coverageVersion++;
            }
            if (background) unsaved.put(image.key(), 0L);
            return;
        }
        // Full-detail cave tiles above the roof are saved to their own store, whether shown or
        // not.
        TileStore onRoof = roofStore(image.key());
        if (onRoof != null) onRoof.baked(image);
        MapTile tile = tiles.get(image.key());
        // A background bake of a tile not shown is only saved.
        if (background && tile == null) {
            if (store != null) {
                store.baked(image);
                pixelsMoved(image.key());
            }
            return;
        }
        if (tile == null) {
            // A partial result for a loaded tile with no pending change means nothing is saved
            // there. It is remembered so the tile is not loaded again.
            if (image.key().lod() > 0 || savedOnly) {
                if (!image.isFull() && !dirty.containsKey(image.key())) {
                    emptyTiles.add(image.key());
                }
            }
            // A partial picture cannot start a new tile; it only patches one that is held.
            if (!image.isFull()) {
                return;
            }
            tile = new MapTile();
            tile.lastDrawn = frame;
            tiles.put(image.key(), tile);
        }
        if (tile.upload(image)) {
            coverageVersion++;
            coverageChanges++;
        }
        pixelsMoved(image.key());
        // Only full-detail surface tiles of a level that saves go to the overview store.
        if (store != null && !savedOnly && !image.key().isCave() && image.key().lod() == 0) {
            store.baked(image);
        }
    }

    /**
     * Takes in a tile drawn from the world save, unless the store changed, the map closed, the
     * generation moved on, or a bake overtook it. Returns whether it was taken.
     */
    private boolean tileFromSave(TileImage image, TileStore drawnFor, boolean asSaved, boolean spotsMoved) {
        TileKey key = image.key();
        TileStore store = this.store;
        // Turned down when the store was switched since drawing began, the map closed, the
        // generation moved on, or a regular bake finished or is still running for this tile. In
        // every one of these cases the regular bake wins.
        if (store != drawnFor
                || closed
                || image.generation() != generation(key)
                || savedTilesRaced.contains(key)
                || inFlight.contains(key)) return false;
        MapTile tile = tiles.get(key);
        SavedTileWatcher watcher = savedTileWatcher;
        if (asSaved) {
            // Same pixels as saved: only the spots may have moved.
            if (spotsMoved) pixelsMoved(key);
            store.baked(image);
            if (watcher != null && tile != null) {
                watcher.taken(key, true, false);
            }
            return true;
        }
        if (tile != null) {
            long version = coverageVersion;
            if (tile.upload(image)) {
                coverageVersion++;
                coverageChanges++;
            }
            if (watcher != null) {
                watcher.taken(key, false, coverageVersion != version);
            }
            // Drawn without overlays: remake it whole to put them on.
            if (overlays != null) {
                int blocks = 256;
                dirty.computeIfAbsent(key, k -> new Dirty(0)).blocks.set(0, blocks);
            }
        }
        pixelsMoved(key);
        store.baked(image);
        return true;
    }

    /**
     * Read once from the system property selvevel.slotStats; off unless set to true.
     */
    private static final boolean SLOT_STATS = Boolean.getBoolean("selvevel.slotStats");

    private final Map<TileKey, Long> slotTaken = new HashMap<>();

    private final long[] slotNanos = new long[2];

    private final int[] slotCount = new int[2];

    private int slotsFull;

    private void slotReleased(TileKey key) {
        Long taken = slotTaken.remove(key);
        // Loads record no start, so only bakes are counted.
        if (taken == null) return;
        int kind = key.isCave() ? 1 : 0;
        slotNanos[kind] += System.nanoTime() - taken;
        slotCount[kind]++;
        // Logged every 50 released bakes, with averages in whole milliseconds.
        if ((slotCount[0] + slotCount[1]) % 50 == 0) {
            Selvevel.LOGGER.info(
                    "SLOTS held ms: surface {} over {}, cave {} over {}; updates with every slot taken: {}",
                    slotCount[0] == 0 ? 0 : slotNanos[0] / slotCount[0] / 1_000_000,
                    slotCount[0],
                    slotCount[1] == 0 ? 0 : slotNanos[1] / slotCount[1] / 1_000_000,
                    slotCount[1],
                    slotsFull);
        }
    }

    private void bake(TileKey key, BlockLooks looks, @Nullable BitSet blocks) {
        inFlight.add(key);
        if (SLOT_STATS) slotTaken.put(key, System.nanoTime());
        int generation = generation(key);
        boolean fog = fogOfWar;
        Overlays overlays = this.overlays;
        // Cave tiles never go to the overview store and bake from the live level. Their saveTo is
        // the roof store, which is null unless the tile is above the roof.
        TileStore store = key.isCave() ? null : this.store;
        TileStore saveTo = key.isCave() ? roofStore(key) : store;
        // view is 2 with a roof, 1 for a cave tile without one, and 0 for a surface tile.
        int view = roof() != Integer.MIN_VALUE ? 2 : key.isCave() ? 1 : 0;
        GpuBakeCheck.Mode gpu = GpuBakeCheck.mode(view, view != 0 && fog, overlays != null);
        if (gpu == GpuBakeCheck.Mode.GPU) {
            bakeOnGpu(key, looks, generation, fog, overlays, store, saveTo);
            return;
        }
        // In check mode the GPU draws a copy for comparison, while the tile itself is still traced
        // below.
        if (gpu == GpuBakeCheck.Mode.CHECK) {
            checkOnGpu(key, looks, generation, fog, overlays, view);
        }
        BAKERS.execute(() -> {
            try {
                long start = System.nanoTime();
                TileStore.Saved saved = saveTo == null ? null : saveTo.readSaved(key);
                ChunkSource source = sourceFor(store);
                TileImage image = TileBaker.bake(
                        key, source, looks, blocks, fog, pixelsOf(saved), lightOf(saved), spotsOf(saved), overlays);
                long spots = System.nanoTime();
                finished.add(withSpots(image, source, looks, fog, store).withGeneration(generation));
                logBakeTime(System.nanoTime() - start, System.nanoTime() - spots, blocks == null);
            } catch (Throwable t) {
                // An empty picture still frees the tile's slot.
                logFailed("Failed to bake tile {}", key, t);
                // An empty partial picture still goes to finished, so bakeFinished frees the slot;
                // with no tile held it is not shown.
                finished.add(TileImage.partial(key, List.of()).withGeneration(generation));
            }
        });
    }

    /** Logs a failure, quietly when block states were being numbered again meanwhile. */
    private static void logFailed(String message, TileKey key, Throwable t) {
        if (t instanceof Looks.StatesRenumbered) {
            Selvevel.LOGGER.debug(message + ": block states were being numbered again", key);
        } else {
            Selvevel.LOGGER.error(message, key, t);
        }
    }

    /** Bakes a tile on the GPU, tracing it instead when meshing or drawing fails. */
    private void bakeOnGpu(
            TileKey key,
            BlockLooks looks,
            int generation,
            boolean fog,
            @Nullable Overlays overlays,
            @Nullable TileStore store,
            @Nullable TileStore saveTo) {
        BAKERS.execute(() -> {
            try {
                TileStore.Saved saved = saveTo == null ? null : saveTo.readSaved(key);
                ChunkSource source = sourceFor(store);
                GpuMesher.Mesh mesh;
                try {
                    mesh = GpuMesher.build(key, source, looks, fog, overlays, spotsOf(saved), store != null);
                } catch (Looks.StatesRenumbered e) {
                    throw e;
                } catch (Throwable t) {
                    Selvevel.LOGGER.error("Failed to mesh tile {}; tracing it", key, t);
                    GpuBakeCheck.drawn(false);
                    TileImage image = TileBaker.bake(
                            key,
                            source,
                            looks,
                            null,
                            fog,
                            pixelsOf(saved),
                            lightOf(saved),
                            spotsOf(saved),
                            overlays);
                    finished.add(withSpots(image, source, looks, fog, store).withGeneration(generation));
                    return;
                }
                int[] meshSpots = mesh.spots;
                // The answer is finished on a baker thread, not on whatever thread submit answers
                // on.
                GpuTileBaker.submit(mesh, result -> BAKERS.execute(() -> {
                    try {
                        // A declined draw counts neither for nor against the GPU.
                        if (!result.declined()) GpuBakeCheck.drawn(result.pixels() != null);
                        TileImage image = result.pixels() == null
                                ? TileBaker.bake(
                                        key,
                                        source,
                                        looks,
                                        null,
                                        fog,
                                        pixelsOf(saved),
                                        lightOf(saved),
                                        spotsOf(saved),
                                        overlays)
                                : TileBaker.gpuImage(
                                        key, result.pixels(), pixelsOf(saved), result.info(), result.blockLight(),
                                        lightOf(saved));
                        image = result.pixels() != null && meshSpots != null
                                ? image.withSpots(TileSpots.fromMesh(meshSpots, store.spots(key)))
                                : withSpots(image, source, looks, fog, store);
                        finished.add(image.withGeneration(generation));
                    } catch (Throwable t) {
                        logFailed("Failed to finish GPU tile {}", key, t);
                        finished.add(TileImage.partial(key, List.of()).withGeneration(generation));
                    }
                }));
            } catch (Throwable t) {
                logFailed("Failed to mesh tile {}", key, t);
                finished.add(TileImage.partial(key, List.of()).withGeneration(generation));
            }
        });
    }

    /**
     * Draws a tile on the GPU for {@link GpuBakeCheck} to compare against a trace of the same
     * world.
     */
    private void checkOnGpu(
            TileKey key,
            BlockLooks looks,
            int generation,
            boolean fog,
            @Nullable Overlays overlays,
            int view) {
        CHECKER.execute(() -> {
            // answered keeps the catch from reporting a tile whose callback will already report
            // it. meshed tells a meshing failure apart from a later one.
            boolean answered = false;
            boolean meshed = false;
            try {
                // Pinned, so the mesh and the trace see the same world.
                ChunkSource source = new PinnedSource(this);
                MapStyle look = MapStyle.get();
                GpuMesher.Mesh mesh = GpuMesher.build(key, source, looks, fog, overlays);
                meshed = true;
                // One byte per tile pixel, 512 by 512, made only when overlays are drawn.
                byte[] info = overlays != null ? new byte[512 * 512] : null;
                int[] traced = TileBaker.reference(key, source, looks, fog, overlays, info);
                // Only meshes that will really be drawn are counted as being checked.
                if (!mesh.empty && !mesh.traceInstead) {
                    GpuBakeCheck.checking(view, overlays != null);
                }
                GpuTileBaker.submit(
                        mesh,
                        result -> CHECKER.execute(() -> {
                            if (result.pixels() != null && !mesh.empty) {
                                GpuBakeCheck.readBack(view, overlays != null);
                            }
                            if (result.pixels() == null) {
                                GpuBakeCheck.undrawn(view, overlays != null, !result.declined());
                            } else if (generation(key) != generation || !look.equals(result.look())) {
                                // The looks changed meanwhile: the two can't be compared.
                                GpuBakeCheck.undrawn(view, overlays != null, false);
                            } else {
                                GpuBakeCheck.compare(
                                        view,
                                        result.pixels(),
                                        traced,
                                        result.info(),
                                        info,
                                        result.timing().frameNanos());
                            }
                        }));
                answered = true;
            } catch (Throwable t) {
                if (!answered) {
                    // Counted as a GPU failure only when meshing itself failed for a reason other
                    // than renumbering.
                    GpuBakeCheck.undrawn(view, overlays != null, !meshed && !(t instanceof Looks.StatesRenumbered));
                }
                logFailed("Failed to check tile {} on the GPU", key, t);
            }
        });
    }

    /** The live level, or a pinned copy of it when the tile is saved. */
    private ChunkSource sourceFor(@Nullable TileStore store) {
        // A saved tile reads a pinned copy, so its picture and its spots come from the same world.
        return store == null ? this : new PinnedSource(this);
    }

    /** Attaches the picture's ground spots when it is saved. */
    private TileImage withSpots(TileImage image, ChunkSource source, BlockLooks looks, boolean fog,
            @Nullable TileStore store) {
        if (store == null) return image;
        return image.withSpots(TileSpots.pick(image, source, looks, fog, store.spots(image.key())));
    }

    /** A spot question's answer. */
    public record Spot(@Nullable BlockPos pos, boolean unsaved) {
        /** Nothing found. */
        public static final Spot NOTHING = new Spot(null, false);
    }

    /**
     * Where something stands at {@code u, v} on the saved map. {@code unsaved} when the saved
     * picture shows something there but no spot could be found.
     */
    public CompletableFuture<Spot> savedSpot(int layer, double u, double v, BlockLooks looks, boolean readWorld) {
        TileStore store = this.store;
        if (store == null || layer != Integer.MIN_VALUE) return CompletableFuture.completedFuture(Spot.NOTHING);
        TileKey key = new TileKey(layer, (int) Math.floor(u / 128.0),
                (int) Math.floor(v / 128.0));
        WorldSavePick world = readWorld ? WorldSavePick.current() : null;
        boolean fog = fogOfWar;
        // The answer is turned back with the facing the question was asked in.
        Facing facing = Projection.facing();
        // Runs on the common pool and yields a future of the answer, which thenCompose flattens.
        // Any failure becomes NOTHING.
        return CompletableFuture.supplyAsync(() -> {
                    int[] spots = store.spots(key);
                    // Saved spots answer first; the saved pixels are read only when no spot is
                    // known there.
                    if (TileSpots.known(key, spots, u, v)) {
                        BlockPos spot = TileSpots.spot(key, spots, u, v);
                        return CompletableFuture.completedFuture(
                                new Spot(spot == null ? null : facing.worldPos(spot), false));
                    }
                    if (!drawn(store.read(key), key, u, v)) return CompletableFuture.completedFuture(Spot.NOTHING);
                    // The picture shows something, but no spot is known and the world may not be
                    // read, so the answer is marked unsaved.
                    if (world == null) return CompletableFuture.completedFuture(new Spot(null, true));
                    return world.pick(this.world, facing, looks, u, v, fog)
                            .thenApply(pos -> new Spot(pos, pos == null));
                })
                .thenCompose(spot -> spot)
                .exceptionally(t -> {
                    Selvevel.LOGGER.warn("Couldn't read the saved spots of tile {}", key, t);
                    return Spot.NOTHING;
                });
    }

    /** Whether the saved pixels of a tile are drawn at {@code u, v}. */
    private static boolean drawn(int @Nullable [] pixels, TileKey key, double u, double v) {
        if (pixels == null) return false;
        int size = 512;
        // There are 4 pixels per unit, clamped to the tile's 512 by 512. For example, u = minU +
        // 10.3 gives x = 41. A pixel counts as drawn when its alpha is not zero.
        int x = (int) Math.max(0, Math.min(size - 1L, (long) Math.floor((u - key.minU()) * 4.0)));
        int y = (int) Math.max(0, Math.min(size - 1L, (long) Math.floor((v - key.minV()) * 4.0)));
        return pixels[y * size + x] >>> 24 != 0;
    }

    /**
     * The tile's claims to lay over it, painted again off the loop when claims or pixels changed.
     * Caves have none.
     */
    public @Nullable MapTexture claims(TileKey key, MapTile tile) {
        TileStore store = this.store;
        if (store == null || key.isCave()) {
            return null;
        }
        Claims.Snapshot claims = Claims.get();
        Claims.Snapshot painted = tile.claimsPainted;
        boolean moved = tile.claimsRevision != tile.pixelsRevision;
        // The claims are the same object and the pixels have not moved since the last painting, so
        // what is there is kept.
        if (painted == claims && !moved) {
            return tile.claims();
        }
        // The world chunks the tile can show, with a chunk of margin.
        int tx0 = Math.floorDiv((int) Math.floor(key.minU()), 16) - 1;
        int tx1 = Math.floorDiv((int) Math.ceil(key.minU() + key.units()), 16) + 1;
        int tz0 = Math.floorDiv((int) Math.floor(Projection.zAt(key.minV(), minY)), 16);
        int tz1 = Math.floorDiv((int) Math.ceil(Projection.zAt(key.minV() + key.units(), maxY)), 16);
        Facing facing = Projection.facing();
        int cx0 = Math.min(facing.worldBlockX(tx0, tz0), facing.worldBlockX(tx1, tz1));
        int cx1 = Math.max(facing.worldBlockX(tx0, tz0), facing.worldBlockX(tx1, tz1));
        int cz0 = Math.min(facing.worldBlockZ(tx0, tz0), facing.worldBlockZ(tx1, tz1));
        int cz1 = Math.max(facing.worldBlockZ(tx0, tz0), facing.worldBlockZ(tx1, tz1));
        boolean near = claims.mayHaveAny(cx0, cz0, cx1, cz1);
        boolean changed = painted == null ? near : claims.differsIn(painted, cx0, cz0, cx1, cz1);
        if (!changed && !(moved && near)) {
            // Nothing to paint again.
            if (painted == null) {
                // The claims are recorded with no pixels, so the next call finds them painted.
                tile.paintClaims(null, claims, tile.pixelsRevision);
            } else {
                tile.claimsPainted = claims;
                // With no claims near, moved pixels need no repainting, so the revision is brought
                // level.
                if (!near) {
                    tile.claimsRevision = tile.pixelsRevision;
                }
            }
            return tile.claims();
        }
        // Moved pixels are repainted once they settled a while.
        boolean due = changed || System.currentTimeMillis() - tile.pixelsChanged > CLAIM_REPAINT_MS;
        // At most CLAIM_PAINTS paintings run at once, never two for the same tile. A tile turned
        // away here asks again on its next call.
        if (due && !claimsInFlight.contains(key) && claimsInFlight.size() < CLAIM_PAINTS) {
            claimsInFlight.add(key);
            // The revision is taken now, so the painting records which pixels it was made for.
            // Pixels changed after this still count as moved.
            int revision = tile.pixelsRevision;
            BAKERS.execute(() -> {
                int[] pixels = null;
                try {
                    pixels = paintClaims(store, key, claims);
                } catch (Throwable t) {
                    Selvevel.LOGGER.error("Failed to paint the claims on tile {}", key, t);
                }
                // Handed back even when painting failed, so update() frees claimsInFlight; null
                // pixels mean nothing was painted.
                paintedClaims.add(new PaintedClaims(key, tile, claims, revision, pixels));
            });
        }
        return tile.claims();
    }

    /**
     * Notes that the pixels of {@code key} changed, for it and its vertical neighbours, whose
     * claims read into it.
     */
    private void pixelsMoved(TileKey key) {
        long now = System.currentTimeMillis();
        for (int dv = -1; dv <= 1; dv++) {
            MapTile tile = tiles.get(new TileKey(key.layer(), key.tileU(), key.tileV() + dv, key.lod()));
            if (tile != null) {
                // pixelsChanged is set only on the first change since the claims were last in
                // step, so the CLAIM_REPAINT_MS wait counts from that change.
                if (tile.claimsRevision == tile.pixelsRevision) tile.pixelsChanged = now;
                tile.pixelsRevision++;
            }
        }
    }

    /**
     * Forgets the saved chunks under {@code key} at every detail level from 1 up to its own, and
     * has the tile loaded again.
     */
    public void forgetChunks(TileKey key) {
        TileStore store = this.store;
        if (store == null) return;
        // For each level from 1 up, span is how many of its tiles lie along each side under key.
        // For example, a level-2 key forgets 4 level-1 tiles and then itself.
        for (int lod = 1; lod <= key.lod(); lod++) {
            int span = 1 << (key.lod() - lod);
            for (int du = 0; du < span; du++) {
                for (int dv = 0; dv < span; dv++) {
                    store.forgetChunks(
                            new TileKey(key.layer(), key.tileU() * span + du, key.tileV() * span + dv, lod));
                }
            }
        }
        // update() loads the tile again through the changed-overview path.
        overviewChanged.add(key);
    }

    /** Forgets the saved ground spots of a tile. */
    public void forgetSpots(TileKey key) {
        TileStore store = this.store;
        if (store != null) store.forgetSpots(key);
    }

    /** Whether ground spots are saved for a tile. */
    public boolean hasSavedSpots(TileKey key) {
        TileStore store = this.store;
        return store != null && store.spots(key) != null;
    }

    /**
     * The claims painted over a saved tile, or null when there is nothing saved to paint on.
     */
    public int @Nullable [] claimPixels(TileKey key) {
        TileStore store = this.store;
        return store == null ? null : paintClaims(store, key, Claims.get());
    }

    private int @Nullable [] paintClaims(TileStore store, TileKey key, Claims.Snapshot claims) {
        byte[] chunks = store.chunks(key);
        if (chunks == null) return null;
        // The neighbours above and below reach into this tile's edges.
        TileKey north = new TileKey(key.layer(), key.tileU(), key.tileV() - 1, key.lod());
        TileKey south = new TileKey(key.layer(), key.tileU(), key.tileV() + 1, key.lod());
        return ClaimPaint.paint(key, chunks, store.chunks(north), store.chunks(south), claims);
    }

    /** Loads a saved tile off the loop. */
    private void loadSaved(TileKey key, TileStore store) {
        inFlight.add(key);
        int generation = generation(key);
        BAKERS.execute(() -> {
            TileStore.Saved saved = null;
            try {
                saved = store.readSaved(key);
            } catch (Throwable t) {
                Selvevel.LOGGER.error("Failed to load saved tile {}", key, t);
            }
            finished.add((saved == null ? TileImage.partial(key, List.of()) :
                            TileBaker.image(key, saved.pixels()).withBlockLight(saved.blockLight()))
                    .withGeneration(generation));
        });
    }

    /**
     * Bakes one unsaved tile that has been quiet for a while, in the background, when a baker is
     * left free.
     */
    private void bakeUnsaved(BlockLooks looks, long now) {
        // Runs only when a baker is left over: with BAKER_COUNT 4, fewer than 3 in flight; with 1,
        // none in flight.
        if (unsaved.isEmpty() || inFlight.size() >= Math.max(1, BAKER_COUNT - 1)) return;
        Iterator<Map.Entry<TileKey, Long>> it = unsaved.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TileKey, Long> e = it.next();
            TileKey key = e.getKey();
            if (now - e.getValue() < BACKGROUND_QUIET_MS || inFlight.contains(key)) continue;
            // At most one tile per update.
            it.remove();
            dirty.remove(key);
            // A held tile is baked normally so the shown picture updates too; only a tile that is
            // not held is marked as background.
            if (!tiles.containsKey(key)) {
                backgroundBakes.add(key);
            }
            bake(key, looks, null);
            return;
        }
    }

    /**
     * Shared by every level.
     */
    private static final AtomicLong BAKE_NANOS = new AtomicLong();

    private static final AtomicInteger BAKE_COUNT = new AtomicInteger();

    private static final AtomicLong SPOT_NANOS = new AtomicLong();

    private static final AtomicInteger PARTIAL_COUNT = new AtomicInteger();

    /** Logs how many tiles were baked and how long full bakes take, now and then. */
    private static void logBakeTime(long nanos, long spotNanos, boolean full) {
        if (!full) {
            if (PARTIAL_COUNT.incrementAndGet() % 50 == 0) {
                Selvevel.LOGGER.info("Re-baked {} partial tiles", PARTIAL_COUNT.get());
            }
            return;
        }
        long total = BAKE_NANOS.addAndGet(nanos);
        long spots = SPOT_NANOS.addAndGet(spotNanos);
        int count = BAKE_COUNT.incrementAndGet();
        if (count % 25 == 0) {
            Selvevel.LOGGER.info(
                    "Baked {} full tiles, {} ms average, {} ms of it finding spots",
                    count,
                    total / count / 1_000_000,
                    spots / count / 1_000_000);
        }
    }

    /**
     * Closes the least recently drawn tiles while too many are held, and, every 600 updates, those
     * not drawn for long.
     */
    private void evict() {
        int resident = 0;
        for (MapTile tile : tiles.values()) {
            if (!tile.isEmpty()) {
                resident++;
            }
        }
        // Only tiles with a picture count toward the limit.
        boolean over = resident > MAX_GPU_TILES;
        // When not over the limit, a sweep runs only every 600 updates.
        if (!over && frame % 600 != 0) {
            return;
        }
        List<Map.Entry<TileKey, MapTile>> entries = new ArrayList<>(tiles.entrySet());
        entries.sort(Comparator.comparingLong(e -> e.getValue().lastDrawn));
        Iterator<Map.Entry<TileKey, MapTile>> it = entries.iterator();
        while (it.hasNext()) {
            Map.Entry<TileKey, MapTile> e = it.next();
            boolean stale = frame - e.getValue().lastDrawn > 3600;
            // Once at the kept count, or when not over at all, only tiles not drawn for more than
            // 3600 updates are closed. Since the list runs oldest first, the first fresh tile ends
            // the loop. For example, 260 pictures lose their 68 oldest, then any stale ones beyond
            // those.
            if (resident <= KEPT_TILES || !over) {
                if (!stale) {
                    break;
                }
            }
            if (!e.getValue().isEmpty()) {
                resident--;
            }
            e.getValue().close();
            tiles.remove(e.getKey());
            coverageVersion++;
            // A dropped tile's pending changes still have to reach the store.
            if (dirty.remove(e.getKey()) != null && store != null && !e.getKey().isCave() && e.getKey().lod() == 0) {
                // Time 0, so bakeUnsaved takes it up at once.
                unsaved.put(e.getKey(), 0L);
            }
        }
    }

    /** Saves what was seen. */
    public void saveSeen() {
        if (folder != null && !savedOnly) seen.save(folder.resolve("seen.bin"));
    }

    /** Closes the picture and frees tile resources; pictures finished after closing have nowhere to go. */
    public void close() {
        if (closed) {
            return;
        }
        if (store != null && !savedOnly) {
            // The last bakes are saved before closed is set, because roofStore(key) returns null
            // once closed and roof tiles would no longer be written.
            saveLastBakes(store);
        }
        closed = true;
        if (store != null) store.close();
        if (roofStore != null) roofStore.close();
        if (memory != null) memory.close();
        if (folder != null && !savedOnly) seen.close(folder.resolve("seen.bin"));
        for (MapTile tile : tiles.values()) {
            tile.close();
        }
        tiles.clear();
        coverageVersion++;
        chunks.clear();
    }

    /**
     * Writes the last finished bakes to the stores before they close, waiting up to three seconds
     * for those still baking.
     */
    private void saveLastBakes(TileStore store) {
        // One deadline covers all rounds together.
        long deadline = System.currentTimeMillis() + 3000;
        for (; ; ) {
            // Called every round, not once, since baker threads may submit more GPU work while
            // this waits.
            GpuTileBaker.cancelAll();
            TileImage image;
            while ((image = finished.poll()) != null) {
                inFlight.remove(image.key());
                // Lower-detail tiles are loaded, not baked, and stale generations are not written.
                if (image.key().lod() != 0 || image.generation() != generation(image.key())) {
                    continue;
                }
                TileStore saveTo = image.key().isCave() ? roofStore(image.key()) : store;
                if (saveTo != null) {
                    saveTo.baked(image);
                }
            }
            // Waits only for tiles that would be saved: full-detail surface tiles and full-detail
            // caves above the roof.
            boolean baking = inFlight.stream().anyMatch(key -> key.lod() == 0 && (!key.isCave() || onRoof(key)));
            if (!baking || System.currentTimeMillis() > deadline) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** How many tiles are being baked or loaded. */
    public int bakingCount() {
        return inFlight.size();
    }

    private record SavedTile(
            TileImage image,
            TileStore store,
            boolean asSaved,
            boolean spotsMoved,
            CompletableFuture<Boolean> taken) {}

    public void watchSavedTiles(@Nullable SavedTileWatcher watcher) {
        savedTileWatcher = watcher;
    }

    public int coverageChanges() {
        return coverageChanges;
    }

    /** Where the most wanted tile was, and when. */
    private volatile double focusU;

    private volatile double focusV;

    private volatile long focusMs;

    /** The folder of the saved map in use, or null when there is none to import into. */
    public @Nullable Path importFolder() {
        // Nothing is imported into the fog view of a level with a roof.
        if (closed || folder == null || store == null || (roofless() && fogOfWar)) return null;
        return folder.resolve(storeName);
    }

    double @Nullable [] importFocus() {
        // Focus and view tiles go stale once no update has wanted a tile for a second.
        return System.currentTimeMillis() - focusMs > 1000 ? null : new double[] {focusU, focusV};
    }

    List<TileKey> viewTiles() {
        return System.currentTimeMillis() - focusMs > 1000 ? List.of() : viewTiles;
    }

    void watchLiveChunks(boolean watch) {
        watchingLiveChunks = watch;
        liveChunks.clear();
        // Starts over, so every chunk held now has to be saved before it is handed over.
        if (watch) liveChunks.addAll(chunks.keySet());
    }

    /**
     * Moves watched chunks whose tiles no longer wait to be saved to the ones ready to hand over.
     */
    private void handOverLiveChunks() {
        Iterator<Long> it = liveChunks.iterator();
        while (it.hasNext()) {
            long key = it.next();
            ChunkSnapshot snapshot = chunks.get(key);
            // A chunk that is no longer held is handed over too.
            if (snapshot != null && waitingToSave(snapshot)) continue;
            liveChunksSaved.add(key);
            it.remove();
        }
    }

    /** Hands over every chunk ready to hand over. */
    void takeLiveChunks(LongConsumer consumer) {
        Long key;
        while ((key = liveChunksSaved.poll()) != null) consumer.accept(key);
    }

    /** Whether the saved picture of a tile exists and has no transparent pixel. */
    boolean pictureWhole(TileKey key) {
        TileStore store = this.store;
        int[] pixels = store == null ? null : store.read(key);
        if (pixels == null) return false;
        for (int pixel : pixels) {
            // Any pixel that is not fully opaque makes the picture not whole.
            if (pixel >>> 24 != 0xFF) return false;
        }
        return true;
    }

    /**
     * Draws a tile from the world save and waits for the loop to take it in. Returns whether it was
     * taken.
     */
    boolean bakeFromSave(TileKey key, ChunkSource save, BlockLooks looks, Facing facing) {
        // Blocks the calling thread until update() takes the tile in or the map closes. It must
        // never run on the thread that calls update(), because it waits for update() to drain
        // fromSave. It only draws while the facing asked for is still the one in use.
        TileStore store = this.store;
        if (store == null || Projection.facing() != facing) return false;
        ChunkSource source = new PinnedSource(new TurnedSource(save, facing));
        int generation = generation(key);
        // Cleared before the tile is marked as baking, so a race left over from an earlier drawing
        // of the same tile does not reject this one.
        savedTilesRaced.remove(key);
        savedTilesBaking.add(key);
        try {
            TileStore.Saved saved = store.readSaved(key);
            TileImage image = drawFromSave(key, source, looks, saved);
            image = image.withSpots(TileSpots.pick(image, source, looks, false, store.spots(key)))
                    .withGeneration(generation);
            // Counts as saved only when the drawing is full and both its pixels and its block
            // light match the saved copy exactly.
            boolean asSaved = saved != null
                    && image.isFull()
                    && Arrays.equals(image.mips()[0], saved.pixels())
                    && Arrays.equals(image.blockLight(), saved.blockLight());
            boolean spotsMoved = !Arrays.equals(image.spots(), spotsOf(saved));
            CompletableFuture<Boolean> taken = new CompletableFuture<>();
            fromSave.add(new SavedTile(image, store, asSaved, spotsMoved, taken));
            Boolean accepted = awaitWhileOpen(taken);
            return accepted != null && accepted;
        } finally {
            // Always unmarked, even when drawing throws, so later bakes of this tile stop being
            // recorded as races.
            savedTilesBaking.remove(key);
        }
    }

    /** Tiles the store has not written yet. */
    int unwrittenTiles() {
        TileStore store = this.store;
        return store == null ? 0 : store.unwrittenTiles();
    }

    /** Whether tiles from the save may be drawn on the GPU. */
    private boolean savedTilesOnGpu() {
        int view = roofless() ? 2 : 0;
        return GpuBakeCheck.trusted(view) && GpuTileBaker.keepsUpInBackground();
    }

    /** Draws a tile from the save, on the GPU when it is trusted, tracing it otherwise. */
    private TileImage drawFromSave(TileKey key, ChunkSource source, BlockLooks looks,
            TileStore.@Nullable Saved saved) {
        int view = roofless() ? 2 : 0;
        // The GPU is used only while it is trusted and keeps up in the background. Fog and
        // overlays are never drawn from the save.
        if (savedTilesOnGpu()) {
            try {
                CompletableFuture<GpuTileBaker.Result> drawn = new CompletableFuture<>();
                Runnable takeBack = GpuTileBaker.submitBackground(
                        GpuMesher.build(key, source, looks, false, null), drawn::complete);
                GpuTileBaker.Result result = awaitGpu(drawn, view);
                // No answer in time: take the work back from the GPU.
                if (result == null) {
                    takeBack.run();
                }
                if (result != null && result.pixels() != null) {
                    GpuBakeCheck.drawn(true);
                    // Trust is checked again, since the draw just reported may have changed it.
                    if (GpuBakeCheck.trusted(view)) {
                        return TileBaker.gpuImage(key, result.pixels(), pixelsOf(saved), result.info(),
                                result.blockLight(), lightOf(saved));
                    }
                }
                if (result != null && !result.declined()) GpuBakeCheck.drawn(false);
            } catch (Looks.StatesRenumbered | ChunkSave.Late e) {
                // These go to the caller instead of being traced over.
                throw e;
            } catch (RuntimeException e) {
                Selvevel.LOGGER.warn("Failed to mesh tile {} from the save; tracing it", key, e);
                GpuBakeCheck.drawn(false);
            }
        }
        // Traced without fog, overlays or known spots.
        return TileBaker.bake(key, source, looks, null, false, pixelsOf(saved), lightOf(saved), null, null);
    }

    private static int @Nullable [] pixelsOf(TileStore.@Nullable Saved saved) {
        return saved == null ? null : saved.pixels();
    }

    private static byte @Nullable [] lightOf(TileStore.@Nullable Saved saved) {
        return saved == null ? null : saved.blockLight();
    }

    private static int @Nullable [] spotsOf(TileStore.@Nullable Saved saved) {
        return saved == null ? null : saved.spots();
    }

    /**
     * The GPU's answer, or {@code null} when it didn't come in time, failed, the GPU stopped being
     * trusted, or the map closed.
     */
    private GpuTileBaker.@Nullable Result awaitGpu(CompletableFuture<GpuTileBaker.Result> drawn, int view) {
        long deadline = System.nanoTime() + GPU_WAIT_NANOS;
        // Polls every 50 ms, so closing the map or losing trust in the GPU ends the wait within
        // about that long. It never waits past GPU_WAIT_NANOS.
        while (!closed && GpuBakeCheck.trusted(view) && System.nanoTime() < deadline) {
            try {
                return drawn.get(50, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
                // Check again whether to keep waiting.
            } catch (InterruptedException | ExecutionException e) {
                break;
            }
        }
        return null;
    }

    /** The answer, or {@code null} when it failed or the map closed first. */
    private <T> @Nullable T awaitWhileOpen(CompletableFuture<T> answer) {
        // Polls every 50 ms so a close is noticed; while the map is open it waits without limit.
        while (!closed) {
            try {
                return answer.get(50, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
            } catch (InterruptedException | ExecutionException e) {
                break;
            }
        }
        return null;
    }
}
