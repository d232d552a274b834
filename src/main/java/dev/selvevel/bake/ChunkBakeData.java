package dev.selvevel.bake;

import dev.selvevel.data.ChunkSnapshot;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

/**
 * Data the voxel readers derive from one chunk snapshot, stored on that snapshot.
 *
 * <p>Sections are filled lazily. At most {@link #KEPT} instances are alive at once; past that the oldest is
 * emptied and unlinked from its snapshot.
 */
final class ChunkBakeData {

    /** A shared sentinel object. */
    static final Object MISSING = new Object();

    /** How many bake data are kept at once; past this the oldest are emptied. */
    static final int KEPT = 1024;

    private static final ConcurrentLinkedQueue<ChunkBakeData> MADE = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger COUNT = new AtomicInteger();

    final Looks looks;
    final byte[] kinds;
    final int @Nullable [] shapes;

    /** Per-section occupancy words, indexed by section index. */
    final AtomicReferenceArray<long @Nullable []> solid;

    /** Per-section occupancy words of a second kind, indexed by section index. */
    final AtomicReferenceArray<long @Nullable []> partial;

    volatile int @Nullable [] openFrom;

    volatile @Nullable CasterChunk casters;

    private volatile boolean emptied;

    /** The snapshot's slot, holding a pair of bake data: one without shapes, one with. */
    private final AtomicReference<@Nullable Object> holder;

    static final int TOP = 1;
    static final int WEST = 2;
    static final int SOUTH = 4;
    static final int SHAPE = 8;

    private ChunkBakeData(AtomicReference<@Nullable Object> holder, Looks looks, byte[] kinds,
            int @Nullable [] shapes, int sections) {
        this.holder = holder;
        this.looks = looks;
        this.kinds = kinds;
        this.shapes = shapes;
        this.solid = new AtomicReferenceArray<>(sections);
        this.partial = new AtomicReferenceArray<>(sections);
    }

    /** The bake data for a snapshot, built on first use. The looks, kinds and shapes it was built from are
     * part of the key.
     *
     * @return the chunk's data, or {@code null} where {@link VoxelReader#SHARED} is off or any section
     *         carries copycats
     */
    static @Nullable ChunkBakeData of(ChunkSnapshot snapshot, Looks looks, byte[] kinds,
            int @Nullable [] shapes) {
        // With sharing off, no data is built or stored.
        if (!VoxelReader.SHARED) return null;
        for (int i = 0; i < snapshot.sectionCount(); i++) {
            // Any copycat in any section means this chunk gets no shared data.
            if (snapshot.copycats(i) != null) return null;
        }
        AtomicReference<@Nullable Object> holder = snapshot.bakeData();
        for (;;) {
            Object now = holder.get();
            if (now instanceof ChunkBakeData[] pair) {
                // Slot 0 holds the data built without shapes, slot 1 the data built with them.
                ChunkBakeData found = pair[shapes == null ? 0 : 1];
                // Looks, kinds and shapes match by identity, so equal but distinct arrays build
                // new data. Emptied data is never handed out again.
                if (found != null && !found.emptied && found.looks == looks && found.kinds == kinds
                        && found.shapes == shapes) {
                    return found;
                }
            }
            ChunkBakeData made = new ChunkBakeData(holder, looks, kinds, shapes, snapshot.sectionCount());
            // The published pair is never changed in place. The compare-and-set below matches the
            // exact array read, so a copy is edited instead.
            ChunkBakeData[] pair = now instanceof ChunkBakeData[] old ? old.clone() : new ChunkBakeData[2];
            // Drop the other slot's data when it was built from different looks.
            if (pair[shapes == null ? 1 : 0] != null && pair[shapes == null ? 1 : 0].looks != looks)
                pair[shapes == null ? 1 : 0] = null;
            pair[shapes == null ? 0 : 1] = made;
            // Another thread changed the slot. The unpublished instance is dropped uncounted and
            // the lookup retries, possibly finding that thread's data.
            if (!holder.compareAndSet(now, pair)) continue;
            // Data is queued and counted only once it is published. Each addition evicts at most
            // one oldest, so under contention the count can briefly exceed KEPT.
            MADE.add(made);
            if (COUNT.incrementAndGet() > KEPT) {
                ChunkBakeData oldest = MADE.poll();
                if (oldest != null) {
                    // The count drops only when an instance was actually taken from the queue.
                    COUNT.decrementAndGet();
                    oldest.empty();
                }
            }
            return made;
        }
    }

    /** Marks this as emptied, clears its arrays and removes it from the snapshot's holder. */
    private void empty() {
        // Set first, so that lookups racing with this stop returning it. Holders of a reference
        // still see the cleared sections as null.
        emptied = true;
        openFrom = null;
        casters = null;
        for (int i = 0; i < solid.length(); i++) {
            solid.set(i, null);
            partial.set(i, null);
        }
        for (;;) {
            Object now = holder.get();
            // This data was already replaced or dropped from the holder, so nothing is left to
            // unlink.
            if (!(now instanceof ChunkBakeData[] pair) || pair[0] != this && pair[1] != this) return;
            ChunkBakeData[] left = pair.clone();
            left[pair[0] == this ? 0 : 1] = null;
            // With both slots gone the holder goes back to null.
            if (holder.compareAndSet(now,
                    left[0] == null && left[1] == null ? null : left)) return;
        }
    }

    record CasterChunk(int downTo, int[] offsets, int[] faces, @Nullable Object west, @Nullable Object south) {}

}
