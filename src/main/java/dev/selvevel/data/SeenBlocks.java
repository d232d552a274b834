package dev.selvevel.data;

import dev.selvevel.Selvevel;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

/// The fog-of-war memory: every block the player has seen, as one bit per
/// block grouped by section, kept in one deflated file. The set only ever
/// grows.
public final class SeenBlocks {
    private static final int MAGIC = 0x4F4D5331; // "OMS1"
    /**
     * Longs per 16×16×16 section bitmap: 4096 bits in 64 words.
     */
    private static final int WORDS = 16 * 16 * 16 / 64;

    /// One writer for every world's memory, so writes stay ordered.
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "selvevel-seen-writer");
        // Daemon, so the writer never holds the JVM open; close() waits for the final write
        // instead.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Packed section position mapped to its 64-word bitmap. Entries are only ever added here,
     * never removed.
     */
    private final ConcurrentHashMap<Long, long[]> sections = new ConcurrentHashMap<>();
    /// The set changed since the last write.
    private final AtomicBoolean changed = new AtomicBoolean();
    /// A write is queued on the writer: owed saves coalesce behind it instead
    /// of stacking up.
    private final AtomicBoolean queued = new AtomicBoolean();
    private volatile @Nullable WriteHook writeHook;

    /// Whether a block was ever seen.
    public boolean isSeen(int x, int y, int z) {
        // x >> 4 floors, so negative coordinates land in the right section: x = -1 is section -1.
        long[] words = this.sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        if (words == null) return false;
        int i = index(x, y, z);
        // 1L << i uses only the low six bits of i, which is the bit within word i >>> 6.
        return (words[i >>> 6] & 1L << i) != 0;
    }

    /// Remember a block. Returns whether it was *newly* seen.
    public boolean markSeen(int x, int y, int z) {
        long[] words = this.sections.computeIfAbsent(
                SectionPos.asLong(x >> 4, y >> 4, z >> 4), key -> new long[WORDS]);
        int i = index(x, y, z);
        long bit = 1L << i;
        if ((words[i >>> 6] & bit) != 0L) return false;
        words[i >>> 6] |= bit;
        this.changed.set(true);
        return true;
    }

    private static int index(int x, int y, int z) {
        // Local bit index 0..4095, y first; & 15 keeps negatives in range. x=5, y=1, z=2 gives
        // 256+32+5 = 293: word 4, bit 37.
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    public static SeenBlocks load(Path file) {
        SeenBlocks memory = new SeenBlocks();
        if (!Files.isRegularFile(file)) return memory;
        try (InputStream in = Files.newInputStream(file); DataInputStream data = new DataInputStream(new InflaterInputStream(in))) {
            int magic = data.readInt();
            if (magic != MAGIC) return memory; // an unknown format: start over, never crash on it
            int count = data.readInt();
            // One record is the 8-byte section key then 64 words, 520 bytes. ByteBuffer reads
            // big-endian, matching DataOutputStream's writeLong.
            ByteBuffer buffer = ByteBuffer.allocate(8 + WORDS * 8);
            // A negative count reads nothing and leaves the memory empty.
            for (int i = 0; i < count; i++) {
                // A truncated file throws EOFException here; the sections read before it are kept.
                data.readFully(buffer.array());
                long key = buffer.getLong(0);
                long[] words = new long[WORDS];
                for (int word = 0; word < WORDS; word++) {
                    words[word] = buffer.getLong(8 * (1 + word));
                }
                memory.sections.put(key, words);
            }
        } catch (IOException e) {
            // A damaged file is logged, not fatal.
            Selvevel.LOGGER.warn("Couldn't read fog-of-war progress from {}", file, e);
        }
        return memory;
    }

    /// Queue a write if the set changed and no write is already queued.
    /// The file I/O happens on the single writer thread.
    public void save(Path file) {
        // changed is tested first, so an unchanged set never takes the queued flag.
        if (this.changed.get() && this.queued.compareAndSet(false, true)) {
            // The write holds whatever has landed at the time it runs.
            DISK.execute(() -> {
                // Cleared before the write, so a save() arriving mid-write queues one more run
                // rather than being dropped.
                this.queued.set(false);
                this.writeIfChanged(file);
            });
        }
    }

    /// Write now, blocking until done; an interrupt doesn't cut the wait
    /// short but is re-armed afterwards.
    public void close(Path file) {
        // Runs behind any pending save on the same single thread, so it is the last write.
        Future<?> write = DISK.submit(() -> this.writeIfChanged(file));
        boolean interrupted = false;
        while (true) {
            try {
                write.get();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            } catch (ExecutionException e) {
                Selvevel.LOGGER.warn("Couldn't finish saving fog-of-war progress to {}", file, e);
                break;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    /// Save if anything changed since the last write. Safe to race save():
    /// flipping `changed` first means any bit landing mid-write re-arms the
    /// next save rather than going missing.
    private void writeIfChanged(Path file) {
        if (!this.changed.getAndSet(false)) return;
        try {
            WriteHook hook = this.writeHook;
            // A throwing hook skips this write; the catch below re-arms changed.
            if (hook != null) hook.beforeWrite();
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            // Copies the entry list only: the bitmaps are shared, so bits set during the write may
            // or may not be included, and changed covers the rest.
            List<Map.Entry<Long, long[]>> snapshot = new ArrayList<>(this.sections.entrySet());
            try (OutputStream out = Files.newOutputStream(temporary);
                 DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(out), 32768))) {
                data.writeInt(MAGIC);
                data.writeInt(snapshot.size());
                for (Map.Entry<Long, long[]> entry : snapshot) {
                    data.writeLong(entry.getKey());
                    for (long word : entry.getValue()) data.writeLong(word);
                }
            }
            // Written to a sibling and moved over, so a failed write leaves the previous file
            // whole.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            // The writer thread must not die, and the progress not be lost:
            // retry on the next save instead.
            this.changed.set(true);
            Selvevel.LOGGER.error("Couldn't save fog-of-war progress to {}", file, e);
        }
    }

    /// Hook run before each file (re)write.
    public void beforeEachWrite(@Nullable WriteHook hook) {
        this.writeHook = hook;
    }

    @FunctionalInterface
    public interface WriteHook {
        void beforeWrite() throws IOException;
    }
}
