package dev.selvevel.data;

import dev.selvevel.Selvevel;
import dev.selvevel.mixin.ChunkMapInvoker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * Reads the single-player world's saved chunks through the integrated server's chunk storage,
 * without loading them into the world.
 *
 * <p>It lists the region files and their headers, summarizes chunks from a few of their fields,
 * and reads whole chunks, keeping the most recently read ones in a cache.
 */
public final class SavedChunks implements ChunkSave {

    /**
     * Region coordinates come from the file name. With at most 8 digits and an optional minus
     * sign, parseInt can never overflow.
     */
    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d{1,8})\\.(-?\\d{1,8})\\.mca");

    // how many read chunks are kept: more when the heap is larger than 3 GiB
    private static final int CACHED_CHUNKS = Runtime.getRuntime().maxMemory() > 3L * 1024 * 1024 * 1024 ? 2048 : 768;

    // markers in tops: a chunk not summarized yet, and a chunk without a known top
    private static final short UNKNOWN = Short.MIN_VALUE;
    /**
     * Both markers are below any top that is stored, so a real height never reads as a marker.
     */
    private static final short NONE = Short.MIN_VALUE + 1;
    // average tick time above which the server counts as behind
    private static final long SERVER_BEHIND_NANOS = 40_000_000L;

    // how long to wait for the chunk storage to write out what it holds
    private static final long WRITES_WAIT_NANOS = 10_000_000_000L;

    private final Level level;
    private final ServerLevel serverLevel;
    private final ChunkMap chunkMap;
    private final Path regionFolder;
    private final ChunkTags tags;
    /**
     * This map is in access order, so it drops the least recently read entry once it holds more
     * than CACHED_CHUNKS. Null values are kept too, so a chunk missing from disk isn't looked up
     * again. This is why read checks containsKey rather than testing for null.
     */
    private final Map<Long, @Nullable SavedChunk> cache = new LinkedHashMap<>(CACHED_CHUNKS, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, @Nullable SavedChunk> eldest) {
            return size() > CACHED_CHUNKS;
        }
    };

    // the top of each summarized chunk, by region; UNKNOWN where no summary was taken, NONE where it has no top
    private final Map<Long, short[]> tops = new HashMap<>();

    /**
     * This is volatile because close may come from another thread while await loops on it.
     */
    private volatile boolean closed;

    private SavedChunks(Level level, ServerLevel serverLevel, Path regionFolder, boolean withLight) {
        this.level = level;
        this.serverLevel = serverLevel;
        this.chunkMap = serverLevel.getChunkSource().chunkMap;
        this.regionFolder = regionFolder;
        this.tags = new ChunkTags(level, withLight);
    }

    /**
     * Opens the current single-player world's saved chunks, or {@code null} if no local server is
     * running or it doesn't hold the given level's dimension.
     */
    public static @Nullable SavedChunks open(ClientLevel level, boolean withLight) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) {
            return null;
        }
        ServerLevel serverLevel = server.getLevel(level.dimension());
        if (serverLevel == null) {
            return null;
        }
        Path folder = DimensionType.getStorageFolder(level.dimension(), server.getWorldPath(LevelResource.ROOT)).resolve("region");
        return new SavedChunks(level, serverLevel, folder, withLight);
    }

    @Override
    public void close() {
        closed = true;
    }

    /**
     * Waits for a future, giving up with {@code null} when the given time has passed or this has been
     * closed (a negative time never runs out).
     */
    private <T> @Nullable T await(CompletableFuture<T> future) {
        return await(future, -1);
    }

    /**
     * Polling in 100 ms steps means a close is noticed within about that time. An interrupt
     * restores the flag and gives null. A failed future is rethrown as a CompletionException of
     * its cause, which callers catch as a RuntimeException.
     */
    private <T> @Nullable T await(CompletableFuture<T> future, long nanos) {
        long start = System.nanoTime();
        // Elapsed time is compared as a difference of nanoTime values, which stays correct if the
        // counter wraps.
        while (!closed && (nanos < 0 || System.nanoTime() - start < nanos)) {
            try {
                return future.get(100L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
                // not finished yet; check whether to keep waiting and wait again
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } catch (ExecutionException e) {
                throw new CompletionException(e.getCause());
            }
        }
        return null;
    }

    @Override
    public Level level() {
        return this.level;
    }

    /**
     * Whether the single-player server is still running and still holds the same server level.
     */
    @Override
    public boolean isOpen() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        return server != null && server.isRunning() && server.getLevel(level.dimension()) == serverLevel;
    }

    public static long regionKey(int regionX, int regionZ) {
        // X goes in the high 32 bits and z in the low 32 bits. Z is masked so a negative z doesn't
        // sign-extend over x. For example, (0, -1) gives 0x00000000FFFFFFFF and (-1, 0) gives
        // 0xFFFFFFFF00000000.
        return ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
    }

    @Override
    public Map<Long, int[]> scan() {
        // This runs first so the headers also count chunks the server still holds only in memory.
        saveHeldChunks();
        Map<Long, int[]> regions = new HashMap<>();
        if (!Files.isDirectory(this.regionFolder)) {
            return regions;
        }
        // The glob only narrows the listing; the regex below decides which names are used.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(this.regionFolder, "r.*.mca")) {
            for (Path file : files) {
                Matcher m = REGION_FILE.matcher(file.getFileName().toString());
                if (!m.matches()) {
                    continue;
                }
                int[] times = readHeader(file);
                if (times != null) {
                    regions.put(regionKey(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))), times);
                }
            }
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't list the saved chunks in {}", this.regionFolder, e);
        }
        return regions;
    }

    /**
     * Has the server save its loaded chunks and waits for its chunk storage to write them out, so the
     * region file headers read afterwards are current.
     */
    private void saveHeldChunks() {
        try {
            long start = System.nanoTime();
            // The save must run on the server thread. It is awaited without a time limit, until it
            // finishes or this is closed.
            await(this.serverLevel.getServer().submit(() -> {
                long saving = System.nanoTime();
                this.serverLevel.getChunkSource().save(false);
                // Dividing by 100_000 and then by 10.0 gives milliseconds with one decimal:
                // 12_345_678 ns gives 12.3.
                if (Selvevel.DEBUG) Selvevel.LOGGER.info("Saved chunks: the server saved its loaded chunks in {} ms", (System.nanoTime() - saving) / 100_000L / 10.0D);
            }));
            if (!this.closed && this.chunkMap.chunkScanner() instanceof IOWorker storage) {
                // Writes still queued in the storage are waited on for at most WRITES_WAIT_NANOS.
                // After that the headers are read as they stand.
                await(storage.synchronize(false), WRITES_WAIT_NANOS);
            }
            if (Selvevel.DEBUG) Selvevel.LOGGER.info("Saved chunks: the server's chunks were in its files after {} ms", (System.nanoTime() - start) / 100_000L / 10.0D);
        } catch (RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't have the server save its loaded chunks", e);
        }
    }

    /**
     * Reads a region file's 8 KiB header: 1024 locations followed by 1024 timestamps. Gives each
     * chunk's timestamp (at least 1) or 0 where the file holds no chunk, and {@code null} if the
     * header is short or can't be read.
     */
    private static int @Nullable [] readHeader(Path file) {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer header = ByteBuffer.allocate(8192);
            // A single read may return fewer bytes than asked, so this loops until the buffer is
            // full or the file ends.
            while (header.hasRemaining() && channel.read(header) >= 0) {
                // fill it all, whatever read gives us at a time
            }
            // A file shorter than 8192 bytes, an empty one included, gives null and is left out of
            // the scan.
            if (header.hasRemaining()) {
                return null;
            } else {
                header.flip();
            }
            int[] times = new int[1024];
            for (int i = 0; i < 1024; i++) {
                int location = header.getInt(i * 4);
                int time = header.getInt(4 * 1024 + i * 4);
                // A zero location means no chunk. A stored timestamp of 0 or below is raised to 1,
                // so 0 only ever means absent.
                times[i] = location == 0 ? 0 : Math.max(1, time);
            }
            return times;
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't read the region file header of {}", file, e);
            return null;
        }
    }

    /**
     * Summarizes a saved chunk and remembers its top for {@link #top}.
     *
     * @return the summary of the chunk, or {@code null} if it isn't saved on disk
     */
    @Override
    public ChunkTags.@Nullable Summary summary(int chunkX, int chunkZ) {
        ChunkTags.Summary summary = summarize(chunkX, chunkZ);
        // A chunk gets a top only when its summary is finished and reaches above the level's
        // minimum y. Otherwise it is stored as NONE, so it isn't summarized again.
        short top = summary != null && summary.finished() && summary.maxY() > this.level.getMinY() ? (short) summary.maxY() : NONE;
        this.tops.computeIfAbsent(regionKey(chunkX >> 5, chunkZ >> 5), k -> {
            short[] tops = new short[1024];
            Arrays.fill(tops, UNKNOWN);
            return tops;
        })[((chunkZ & 31) << 5) | (chunkX & 31)] = top;
        return summary;
    }

    /**
     * Gives the chunk's top as remembered from its summary, summarizing it first if that hasn't been
     * done.
     *
     * @return the chunk summary's highest y, or {@link Integer#MIN_VALUE} when the chunk has none
     */
    @Override
    public int top(int chunkX, int chunkZ) {
        short[] tops = this.tops.get(regionKey(chunkX >> 5, chunkZ >> 5));
        short top = tops == null ? UNKNOWN : tops[((chunkZ & 31) << 5) | (chunkX & 31)];
        if (top == UNKNOWN) {
            summary(chunkX, chunkZ);
            // summary always stores an entry for this chunk, so the array exists here.
            top = this.tops.get(regionKey(chunkX >> 5, chunkZ >> 5))[((chunkZ & 31) << 5) | (chunkX & 31)];
        }
        return top == NONE ? Integer.MIN_VALUE : top;
    }

    private ChunkTags.@Nullable Summary summarize(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        // Collecting only these four fields avoids reading and upgrading the whole chunk.
        CollectFields fields = new CollectFields(
            new FieldSelector(IntTag.TYPE, "DataVersion"),
            new FieldSelector(StringTag.TYPE, "Status"),
            new FieldSelector(CompoundTag.TYPE, "Heightmaps"),
            new FieldSelector(CompoundTag.TYPE, "below_zero_retrogen"));
        try {
            // The result arrives through fields, not through the future. If this is closed
            // meanwhile, fields stays empty and the chunk counts as not saved.
            await(this.chunkMap.chunkScanner().scanChunk(pos, fields));
        } catch (RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't scan saved chunk {}", pos, e);
            return null;
        }
        if (fields.getResult() instanceof CompoundTag tag && !tag.isEmpty()) {
            // A chunk without a DataVersion counts as -1, so it also takes the full read and
            // upgrade.
            if (NbtUtils.getDataVersion(tag, -1) < ChunkTags.dataVersion()) {
                // a chunk saved by an older version is read whole, upgraded
                SavedChunk chunk = read(chunkX, chunkZ);
                return chunk == null ? null : chunk.finished() ? ChunkTags.summaryOf(chunk.surface(), chunk.solid()) : ChunkTags.Summary.UNFINISHED;
            }
            if (!ChunkTags.finished(tag)) {
                return ChunkTags.Summary.UNFINISHED;
            }
            int[] surface = this.tags.surface(tag);
            int[] solid = this.tags.solid(tag);
            return surface == null || solid == null ? ChunkTags.Summary.UNFINISHED : ChunkTags.summaryOf(surface, solid);
        }
        return null;
    }

    /**
     * Reads a whole saved chunk, from the cache when it was read before.
     *
     * @return the saved chunk, or {@code null} if it's not saved on disk
     */
    @Override
    public @Nullable SavedChunk read(int chunkX, int chunkZ) {
        long key = ChunkSnapshot.key(chunkX, chunkZ);
        // containsKey tells a cached null (chunk not on disk) from a chunk that hasn't been read.
        if (this.cache.containsKey(key)) {
            return this.cache.get(key);
        }
        SavedChunk chunk = load(chunkX, chunkZ);
        // After close, a load may have been cut short to null, so its result isn't cached.
        if (!this.closed) this.cache.put(key, chunk);
        return chunk;
    }

    @Override
    public void forgetTops(long region) {
        this.tops.remove(region);
    }

    @Override
    public void clear() {
        this.cache.clear();
    }

    @Override
    public boolean serverBehind() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // a paused game doesn't count as behind
        return server != null && !Minecraft.getInstance().isPaused() && server.getAverageTickTimeNanos() > SERVER_BEHIND_NANOS;
    }

    /**
     * Reads what the single-player server has saved for the chunk, upgraded to the current version.
     *
     * @return the saved chunk, or {@code null} if it's not saved on disk or can't be read
     */
    private @Nullable SavedChunk load(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        try {
            Optional<CompoundTag> read = await(this.chunkMap.read(pos));
            // A null from await (closed or interrupted) is treated like a chunk that isn't saved.
            CompoundTag tag = read == null ? null : read.orElse(null);
            if (tag == null) {
                return null;
            }
            return this.tags.read(chunkX, chunkZ, ((ChunkMapInvoker) this.chunkMap).selvevel$upgrade(tag));
        } catch (RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't read saved chunk {}", pos, e);
            return null;
        }
    }
}
