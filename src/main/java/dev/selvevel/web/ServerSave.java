package dev.selvevel.web;

import dev.selvevel.Selvevel;
import dev.selvevel.data.ChunkSave;
import dev.selvevel.data.ChunkSnapshot;
import dev.selvevel.data.ChunkTags;
import dev.selvevel.data.Nbt;
import dev.selvevel.data.SavedChunk;
import dev.selvevel.mixin.ChunkMapInvoker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * Reads a live server's saved regions for the web map, straight from the region files behind a
 * small bounded cache.
 */
final class ServerSave implements ChunkSave {
    /**
     * Coordinates are capped at 8 digits so Integer.parseInt can never overflow.
     */
    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d{1,8})\\.(-?\\d{1,8})\\.mca");
    /** Decoded saved chunks kept for re-reads. */
    private static final int CACHED_CHUNKS = 2048;
    /** A column top not yet read. */
    private static final short UNKNOWN = Short.MIN_VALUE;

    private final ServerLevel level;
    private final Path regionFolder;
    private final ChunkTags tags;
    /** LRU cache of decoded saved chunks; {@code null} records a chunk that is absent or unreadable. */
    private final Map<Long, @Nullable SavedChunk> cache =
            new LinkedHashMap<>(CACHED_CHUNKS, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, @Nullable SavedChunk> eldest) {
                    return size() > CACHED_CHUNKS;
                }
            };

    /** Column tops read as a side effect, kept per region. */
    private final Map<Long, short[]> tops = new HashMap<>();

    /** Reads that failed even after retrying, since startup. */
    private final AtomicInteger failedReads = new AtomicInteger();

    /** When each chunk started reading unreadably, millis; negative once the warning is out. */
    private final Map<Long, Long> failingSince = new ConcurrentHashMap<>();

    private static final long GIVE_UP_MS = 15L * 60_000L;

    private volatile boolean closed;

    private ServerSave(ServerLevel level) {
        this.level = level;
        this.regionFolder = DimensionType.getStorageFolder(level.dimension(), level.getServer()
                .getWorldPath(LevelResource.ROOT)).resolve("region");
        this.tags = new ChunkTags(level, false);
    }

    /** The live server's saved chunks, read from its region files. */
    static ServerSave of(ServerLevel level) {
        return new ServerSave(level);
    }

    /** Key of a region. */
    static long regionKey(int regionX, int regionZ) {
        // z is masked to 32 bits so a negative z does not sign-extend over x. For example, (0, -1)
        // packs to 0x00000000FFFFFFFF.
        return (long) regionX << 32 | regionZ & 0xFFFFFFFFL;
    }

    /**
     * What the map needs of a saved chunk, without its blocks; {@code blocks} is a fingerprint of
     * the saved sections.
     */
    record Info(ChunkTags.Summary summary, long inhabited, int blocks) {}

    /**
     * The chunk's {@link Info}, read from the region file. {@code null} when the chunk does not
     * exist or cannot be read. {@code summary} is {@link ChunkTags.Summary#UNFINISHED} for a chunk
     * still being generated. Also records the chunk's column top as a side effect.
     */
    @Nullable
    Info info(int chunkX, int chunkZ) {
        CompoundTag tag = tag(chunkX, chunkZ);
        if (tag == null) {
            setTop(chunkX, chunkZ, null);
            return null;
        }
        ChunkTags.Summary summary = ChunkTags.Summary.UNFINISHED;
        // A chunk that is finished but lacks surface or solid data also stays UNFINISHED.
        if (ChunkTags.finished(tag)) {
            int[] surface = tags.surface(tag);
            int[] solid = tags.solid(tag);
            if (surface != null && solid != null) {
                summary = ChunkTags.summaryOf(surface, solid);
            }
        }
        setTop(chunkX, chunkZ, summary);
        ListTag sections = Nbt.list(tag, "sections");
        // The fingerprint depends on section order as well as content, in the same way as
        // List.hashCode.
        int hash = 1;
        for (int s = 0; s < sections.size(); s++) {
            CompoundTag section = Nbt.compound(sections, s);
            hash = 31 * hash + Nbt.sectionY(section);
            hash = 31 * hash + Nbt.compound(section, "block_states").hashCode();
            hash = 31 * hash + Nbt.compound(section, "biomes").hashCode();
        }
        return new Info(summary, Nbt.longValue(tag, "InhabitedTime"), hash);
    }

    /** Reads that failed despite retries, since startup. */
    int failedReads() {
        return failedReads.get();
    }

    /** Key of a chunk. */
    private static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    /**
     * The chunk's saved tag at its current data version. {@code null} when the chunk cannot be
     * read. Older data is upgraded through the server's chunk map.
     */
    @Nullable
    private CompoundTag tag(int chunkX, int chunkZ) {
        CompoundTag tag = readFile(chunkX, chunkZ);
        if (tag == null) {
            return null;
        }
        // A tag with no DataVersion reads as -1 and so is always sent through the upgrade.
        if (NbtUtils.getDataVersion(tag, -1) < ChunkTags.dataVersion()) {
            try {
                tag = ((ChunkMapInvoker) level.getChunkSource().chunkMap).selvevel$upgrade(tag);
            } catch (RuntimeException e) {
                Selvevel.LOGGER.warn("Couldn't upgrade saved chunk {}, {} for the web map", chunkX,
                        chunkZ, e);
                return null;
            }
        }
        return tag;
    }

    /** The chunk's uncompressed tag. {@code null} when the region holds none or it cannot be read. */
    @Nullable
    private CompoundTag readFile(int chunkX, int chunkZ) {
        // The shift floors toward negative infinity, so chunk -1 falls in region -1, not region 0.
        Path file = regionFolder.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
        // This makes up to three attempts 20 ms apart and stops early once closed, since a read
        // can race the server writing the chunk.
        for (int attempt = 0; attempt < 3 && !closed; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the chunk returns null without counting
                    // as a failed read.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            try {
                CompoundTag tag = readFile(file, chunkX, chunkZ);
                failingSince.remove(chunkKey(chunkX, chunkZ));
                return tag;
            } catch (IOException | RuntimeException e) {
                // A read racing a chunk write can fail; try again shortly.
            }
        }
        long now = System.currentTimeMillis();
        // The first failure of a chunk starts its clock, and a successful read removes the entry
        // so the clock restarts.
        long since = failingSince.computeIfAbsent(chunkKey(chunkX, chunkZ), k -> now);
        // For the first 15 minutes every failed round counts as a failed read. After that one
        // warning is logged, and the -1 marker keeps later rounds silent.
        if (now - since < GIVE_UP_MS) {
            failedReads.incrementAndGet();
        } else if (since > 0L) {
            failingSince.put(chunkKey(chunkX, chunkZ), -1L);
            Selvevel.LOGGER.warn("Saved chunk {}, {} has been unreadable for {} minutes; the web map"
                    + " leaves it out until it can be read", chunkX, chunkZ, GIVE_UP_MS / 60_000L);
        }
        return null;
    }

    @Nullable
    private CompoundTag readFile(Path file, int chunkX, int chunkZ) throws IOException {
        // A missing region file means the chunk is absent, not unreadable.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer slot = ByteBuffer.allocate(4);
            // Each region header slot is 4 bytes, indexed by z then x within the 32×32 region. For
            // chunk (33, -1), x&31 is 1 and z&31 is 31, so the index is 993 and the slot sits at
            // byte 3972.
            readFully(channel, slot, ((chunkZ & 31) << 5 | chunkX & 31) * 4L);
            int location = slot.getInt(0);
            if (location == 0) {
                return null;
            }
            // The low byte is the sector count and the upper 24 bits are the first sector. For
            // example, 0x00000201 means one 4096-byte sector starting at byte 8192.
            int sectors = location & 0xFF;
            long start = (long) (location >>> 8) * 4096L;
            ByteBuffer head = ByteBuffer.allocate(5);
            readFully(channel, head, start);
            int length = head.getInt(0);
            int version = head.get(4) & 0xFF;
            // Bit 7 marks a chunk kept in its own file beside the region.
            InputStream raw;
            // The external-file flag must be masked off before the remaining bits can be looked up
            // as a compression id.
            if ((version & 0x80) != 0) {
                raw = Files.newInputStream(
                        regionFolder.resolve("c." + chunkX + "." + chunkZ + ".mcc"));
                version &= 0x7F;
            } else {
                // The stored length counts the compression byte but not the 4-byte length field,
                // so it must fit in sectors×4096−4.
                if (length < 1 || length > sectors * 4096 - 4) {
                    throw new IOException("chunk length " + length + " past its sectors");
                }
                // The payload is one byte shorter than the length because the compression byte was
                // already read with the header.
                ByteBuffer data = ByteBuffer.allocate(length - 1);
                readFully(channel, data, start + 5L);
                raw = new ByteArrayInputStream(data.array());
            }
            try (InputStream source = raw) {
                RegionFileVersion format = RegionFileVersion.fromId(version);
                // An unknown compression id reads as an absent chunk and is not retried, so it
                // also clears any failure clock.
                if (format == null) {
                    return null;
                }
                try (DataInputStream in = new DataInputStream(
                        new BufferedInputStream(format.wrap(source)))) {
                    return NbtIo.read(in);
                }
            }
        }
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer, long position)
            throws IOException {
        while (buffer.hasRemaining()) {
            // Positional reads leave the channel's own position alone, so the offset advances by
            // what the buffer already holds.
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("region file ends early");
            }
        }
    }

    @Override
    public Level level() {
        return level;
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    /**
     * Every region on disk with its 1024 chunk timestamps, read from the 8 KiB headers. Unreadable
     * headers are skipped.
     */
    @Override
    public Map<Long, int[]> scan() {
        Map<Long, int[]> regions = new HashMap<>();
        if (!Files.isDirectory(regionFolder)) {
            return regions;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(regionFolder, "r.*.mca")) {
            for (Path file : files) {
                Matcher m = REGION_FILE.matcher(file.getFileName().toString());
                if (!m.matches()) {
                    continue;
                }
                int[] times = readHeader(file);
                if (times != null) {
                    regions.put(regionKey(
                            Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))), times);
                }
            }
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't list the saved chunks in {}", regionFolder, e);
        }
        return regions;
    }

    /**
     * The region's timestamps, zero where a chunk is absent. Stored times are raised to at least 1
     * so a saved chunk is never mistaken for an absent one; {@code null} when the header cannot be
     * read.
     */
    private int @Nullable [] readHeader(Path file) {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer header = ByteBuffer.allocate(8192);
            // A read may return fewer bytes than asked for, so this keeps reading until the 8 KiB
            // is full or the file ends.
            while (header.hasRemaining() && channel.read(header) >= 0) {
                // More of the 8 KiB header is coming.
            }
            // A file shorter than its header is skipped without counting as a failed read.
            if (header.hasRemaining()) {
                return null;
            }
            header.flip();
            int[] times = new int[1024];
            for (int i = 0; i < 1024; i++) {
                int location = header.getInt(i * 4);
                int time = header.getInt(4096 + i * 4);
                // Location 0 marks an absent chunk. Any present chunk reports at least 1 even when
                // its stored time is 0.
                times[i] = location == 0 ? 0 : Math.max(1, time);
            }
            return times;
        } catch (IOException e) {
            failedReads.incrementAndGet();
            Selvevel.LOGGER.warn("Couldn't read the region file header of {}", file, e);
            return null;
        }
    }

    /** The chunk's summary, read from its region file; {@code null} when absent or unreadable. */
    @Override
    public ChunkTags.@Nullable Summary summary(int chunkX, int chunkZ) {
        Info info = info(chunkX, chunkZ);
        return info == null ? null : info.summary();
    }

    /**
     * Remember a chunk's top. An absent, unfinished or empty chunk is recorded as having none.
     */
    private void setTop(int chunkX, int chunkZ, ChunkTags.@Nullable Summary summary) {
        // A separate "none" value keeps a chunk already read as empty from being read again as
        // UNKNOWN.
        short top = summary == null || !summary.finished() || summary.maxY() <= level.getMinY()
                ? Short.MIN_VALUE + 1 // none, distinct from UNKNOWN
                : (short) summary.maxY();
        short[] region = tops.computeIfAbsent(regionKey(chunkX >> 5, chunkZ >> 5), k -> {
            short[] grid = new short[1024];
            Arrays.fill(grid, UNKNOWN);
            return grid;
        });
        region[(chunkZ & 31) << 5 | chunkX & 31] = top;
    }

    /**
     * A column's top block, or {@link Integer#MIN_VALUE} when it cannot be known: an absent or
     * unreadable chunk, or one still being generated.
     */
    @Override
    public int top(int chunkX, int chunkZ) {
        short[] region = tops.get(regionKey(chunkX >> 5, chunkZ >> 5));
        short top = region == null ? UNKNOWN : region[(chunkZ & 31) << 5 | chunkX & 31];
        if (top == UNKNOWN) {
            info(chunkX, chunkZ); // Reading a chunk records its top.
            // info records a top on both of its return paths, so the region grid exists by now.
            top = tops.get(regionKey(chunkX >> 5, chunkZ >> 5))[(chunkZ & 31) << 5 | chunkX & 31];
        }
        // Inside the class, "none" is MIN_VALUE+1; callers see it as Integer.MIN_VALUE.
        return top == Short.MIN_VALUE + 1 ? Integer.MIN_VALUE : top;
    }

    @Override
    @Nullable
    public SavedChunk read(int chunkX, int chunkZ) {
        long key = ChunkSnapshot.key(chunkX, chunkZ);
        // containsKey is needed because null is cached for absent or unreadable chunks, so get
        // alone can't tell a miss from a cached null.
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        CompoundTag tag = tag(chunkX, chunkZ);
        SavedChunk chunk = null;
        if (tag != null) {
            try {
                chunk = tags.read(chunkX, chunkZ, tag);
            } catch (RuntimeException e) {
                Selvevel.LOGGER.warn("Couldn't read saved chunk {}, {} for the web map", chunkX,
                        chunkZ, e);
            }
        }
        // Nothing is cached after close, so a closed save doesn't keep growing its cache.
        if (!closed) {
            cache.put(key, chunk);
        }
        return chunk;
    }

    @Override
    public void forgetTops(long region) {
        tops.remove(region);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Whether the server's ticks average over 40 ms. */
    @Override
    public boolean serverBehind() {
        return level.getServer().getAverageTickTimeNanos() > 40_000_000L;
    }
}
