package dev.selvevel.share;

import dev.selvevel.Selvevel;
import dev.selvevel.data.ChunkTags;
import dev.selvevel.data.Nbt;
import dev.selvevel.mixin.ChunkMapInvoker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/// Each dimension's region files, read down to per-column tables of what is saved and what may be
/// shared.
final class RegionTables {

    /**
     * Up to 8 digits, so parseInt never overflows: 99,999,999 is below 2^31.
     */
    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d{1,8})\\.(-?\\d{1,8})\\.mca");

    /** How long one saved chunk may take to come back from the disk. */
    private static final long READ_SECONDS = 30;

    /** How many saved chunks are scanned at once. */
    private static final int SCANS_AT_ONCE = 32;

    /** What one region knows. */
    static final class Table {
        /** Per column the timestamp the save recorded, or 0 where nothing is saved. */
        final int[] saved = new int[1024];
        /** Per column the saved timestamp when the column is finished and may be shared, or 0. */
        final int[] shared = new int[1024];
        /** Per column the top of the saved surface. */
        final short[] top = new short[1024];
        /** Per column the floor of the saved surface. */
        final short[] floor = new short[1024];
        /** Per column whether a player has stood in it, judged with the server's own {@code InhabitedTime}. */
        final boolean[] visited = new boolean[1024];
        /** Per column whether the saved record is a finished chunk with a surface above the level's bottom. */
        final boolean[] finished = new boolean[1024];
        /** When the save header was last read; zero is never. */
        long readAt;
        /** The region file's modification time at the last read, in milliseconds, or -1. */
        long modifiedAt = -1;
        /**
         * True when the last read of the header or of one of its chunks failed, so the header is read
         * again at the next chance even when the file has not changed.
         */
        boolean failed;
    }

    private final ServerLevel level;
    private final ChunkMap chunkMap;
    private final Path regionFolder;
    private final ChunkTags tags;

    /** Per region key. */
    private final Map<Long, Table> tables = new HashMap<>();
    /** How long a header read stands before the file is looked at again. */
    private static final long FRESH_MS = 5000;

    RegionTables(final ServerLevel level) {
        this.level = level;
        this.chunkMap = level.getChunkSource().chunkMap;
        this.regionFolder = DimensionType.getStorageFolder(level.dimension(),
                level.getServer().getWorldPath(LevelResource.ROOT)).resolve("region");
        this.tags = new ChunkTags(level, false);
    }

    ServerLevel level() {
        return level;
    }

    ChunkTags tags() {
        return tags;
    }

    /** Every region of the level whose file is at least a header long. */
    List<Long> regions() {
        final List<Long> regions = new ArrayList<>();
        if (!Files.isDirectory(regionFolder)) return regions;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(regionFolder, "r.*.mca")) {
            for (final Path file : files) {
                final Matcher m = REGION_FILE.matcher(file.getFileName().toString());
                // The header is two 4096-byte tables, locations then timestamps. A shorter file
                // holds no chunks.
                if (m.matches() && Files.size(file) >= 8192) {
                    regions.add(key(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
                }
            }
        } catch (final IOException e) {
            Selvevel.LOGGER.warn("Couldn't list the region files in {}", this.regionFolder, e);
        }
        return regions;
    }

    static long key(final int regionX, final int regionZ) {
        // z is masked so that a negative z does not sign-extend over x. For example, (-1, 2) gives
        // 0xFFFFFFFF00000002.
        return ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
    }

    /**
     * The table without forcing a fresh read; see {@link #table(int, int, boolean, boolean)}.
     */
    Table table(final int regionX, final int regionZ, final boolean generated) {
        return table(regionX, regionZ, generated, false);
    }

    /**
     * The table of a region. Its header is read again when the last read is older than
     * {@link #FRESH_MS}, or at once when {@code fresh}; the chunks whose timestamps changed are
     * scanned again. With {@code generated} every finished column is shared, otherwise only the
     * visited ones.
     */
    Table table(final int regionX, final int regionZ, final boolean generated, final boolean fresh) {
        final long key = key(regionX, regionZ);
        // The returned empty table is not cached, so a file that appears later is read from
        // scratch.
        if (!Files.isRegularFile(this.regionFolder.resolve("r." + regionX + "." + regionZ + ".mca"))) {
            // A save that no longer exists knows nothing.
            this.tables.remove(key);
            return new Table();
        }
        final Table table = this.tables.computeIfAbsent(key, k -> new Table());
        final long now = System.currentTimeMillis();
        if (!fresh && now - table.readAt < FRESH_MS) return table;
        // Stamped before reading, so a read that fails is not retried for FRESH_MS either, unless
        // fresh is set.
        table.readAt = now;
        final Path file = this.regionFolder.resolve("r." + regionX + "." + regionZ + ".mca");
        long modified;
        try {
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (final IOException e) {
            // -1 never matches the check below, so an unreadable time always forces a read.
            modified = -1;
        }
        // An unchanged file that was read without failure needs no new read.
        if (modified != -1 && modified == table.modifiedAt && !table.failed) return table;
        table.modifiedAt = modified;

        // Reset here and set again both by a failed header read and by any failed scan in
        // scanned().
        table.failed = false;
        final int[] times = readHeader(file);
        table.failed = times == null;
        // The columns whose saved timestamp changed, to be scanned again.
        final List<Integer> changed = new ArrayList<>();
        for (int idx = 0; idx < 1024; idx++) {
            final int time = times == null ? 0 : times[idx];
            // When the header cannot be read, every timestamp becomes 0 and so every column reads
            // as unsaved.
            if (time == table.saved[idx]) continue;
            table.saved[idx] = time;
            // A changed column counts as unfinished until its scan proves otherwise. Its visited,
            // top and floor values may be stale, but shared ignores them while finished is false.
            table.finished[idx] = false;
            if (time != 0) changed.add(idx);
        }
        // Several scans at once, at most SCANS_AT_ONCE.
        for (int from = 0; from < changed.size(); from += SCANS_AT_ONCE) {
            final List<Integer> part = changed.subList(from, Math.min(changed.size(), from + SCANS_AT_ONCE));
            final List<CollectFields> fields = new ArrayList<>(part.size());
            final List<CompletableFuture<Void>> scans = new ArrayList<>(part.size());
            for (final int idx : part) {
                final CollectFields wanted = fields();
                fields.add(wanted);
                scans.add(this.chunkMap.chunkScanner().scanChunk(pos(regionX, regionZ, idx), wanted));
            }
            for (int n = 0; n < part.size(); n++) {
                scanned(table, part.get(n), regionX, regionZ, scans.get(n), fields.get(n));
            }
        }
        // Recomputed for every column on each read, using the generated flag of this call.
        for (int idx = 0; idx < 1024; idx++) {
            // Shared when saved and finished, and generated or visited.
            table.shared[idx] = table.saved[idx] != 0 && table.finished[idx]
                    && (generated || table.visited[idx]) ? table.saved[idx] : 0;
        }
        return table;
    }

    private static ChunkPos pos(final int regionX, final int regionZ, final int idx) {
        // Shifting and OR-ing the low bits works for negative regions too. For region -1 and idx
        // 33, that gives chunk (-31, -31).
        return new ChunkPos(regionX << 5 | (idx & 31), regionZ << 5 | (idx >> 5));
    }

    /** Whether a chunk's record may be shared: finished, and generated or visited. */
    static boolean allowed(final CompoundTag tag, final boolean generated) {
        // Uses the same InhabitedTime > 0 test as Table.visited.
        return ChunkTags.finished(tag) && (generated || Nbt.longValue(tag, "InhabitedTime") > 0);
    }

    /** The fields a scan of a chunk record collects. */
    private static CollectFields fields() {
        // Only these fields are collected, so a scan does not build the whole record.
        return new CollectFields(new FieldSelector[]{new FieldSelector(IntTag.TYPE, "DataVersion"),
                new FieldSelector(StringTag.TYPE, "Status"), new FieldSelector(LongTag.TYPE, "InhabitedTime"),
                new FieldSelector(CompoundTag.TYPE, "Heightmaps"),
                new FieldSelector(CompoundTag.TYPE, "below_zero_retrogen")});
    }

    /** Takes a scanned record into the table's column, or marks the table failed when the scan failed. */
    private void scanned(final Table table, final int idx, final int regionX, final int regionZ,
            final CompletableFuture<Void> scan, final CollectFields fields) {
        final ChunkPos pos = pos(regionX, regionZ, idx);
        CompoundTag tag;
        try {
            scan.get(READ_SECONDS, TimeUnit.SECONDS);
            tag = fields.getResult() instanceof final CompoundTag found ? found : null;
            // An older record is read whole and upgraded.
            if (tag != null && NbtUtils.getDataVersion(tag, -1) < ChunkTags.dataVersion()) {
                tag = read(pos);
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            // Zeroing the timestamp makes the next read see the column as changed and scan it
            // again.
            table.saved[idx] = 0;
            table.failed = true;
            return;
        } catch (final Exception e) {
            Selvevel.LOGGER.warn("Couldn't scan saved chunk {} to share it", pos, e);
            table.saved[idx] = 0;
            table.failed = true;
            return;
        }
        // A missing or unfinished record is not a failure; finished stays false from the reset
        // above.
        if (tag == null || tag.isEmpty() || !ChunkTags.finished(tag)) return;
        final int[] surface = this.tags.surface(tag);
        final int[] solid = this.tags.solid(tag);
        if (surface == null || solid == null) return;
        final ChunkTags.Summary s = ChunkTags.summaryOf(surface, solid);
        // Finished only with something above the level's bottom.
        table.finished[idx] = s.maxY() > this.level.getMinY();
        table.top[idx] = (short) s.maxY();
        // Clamped to the short range from below.
        table.floor[idx] = (short) Math.max(Short.MIN_VALUE, s.floorY());
        table.visited[idx] = Nbt.longValue(tag, "InhabitedTime") > 0;
    }

    /** The saved record of a chunk, read later. */
    CompletableFuture<Optional<CompoundTag>> readLater(final ChunkPos pos) {
        return this.chunkMap.read(pos);
    }

    /** A chunk record, upgraded to the current data version. */
    CompoundTag upgrade(final CompoundTag tag) {
        return ((ChunkMapInvoker) this.chunkMap).selvevel$upgrade(tag);
    }

    /** The saved record of a chunk, upgraded, or null when none is saved; waits at most READ_SECONDS. */
    @Nullable CompoundTag read(final ChunkPos pos) throws Exception {
        // Throws TimeoutException after READ_SECONDS.
        final Optional<CompoundTag> read = this.chunkMap.read(pos).get(READ_SECONDS, TimeUnit.SECONDS);
        return read.isEmpty() ? null : ((ChunkMapInvoker) this.chunkMap)
                .selvevel$upgrade(read.get());
    }

    /**
     * The 1024 chunk timestamps of the header: zero where nothing is saved, otherwise at least 1.
     * {@code null} when the file is missing, shorter than a header, or cannot be read.
     */
    private static int @Nullable [] readHeader(final Path file) {
        if (!Files.exists(file)) return null;
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            final ByteBuffer header = ByteBuffer.allocate(8192);
            // A read may return fewer bytes than asked for, so it loops until the header is full
            // or the end of the file is reached.
            while (header.hasRemaining() && channel.read(header) >= 0) { }
            // A file shorter than 8192 bytes has no complete header.
            if (header.hasRemaining()) return null;
            header.flip();
            final int[] times = new int[1024];
            for (int i = 0; i < 1024; i++) {
                final int location = header.getInt(i * 4);
                // A chunk with no location is not saved, whatever its timestamp.
                times[i] = location == 0 ? 0 : Math.max(1, header.getInt(4096 + i * 4));
            }
            return times;
        } catch (final IOException e) {
            Selvevel.LOGGER.warn("Couldn't read the region file header of {}", file, e);
            return null;
        }
    }
}
