// Stand-in for the host class net.minecraft.world.level.chunk.storage.IOWorker.
package net.minecraft.world.level.chunk.storage;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

/** Reads saved chunk tags through the reader it is given; nothing is queued, so a sync has nothing to wait for. */
public class IOWorker implements ChunkScanAccess, AutoCloseable {
    private final Function<ChunkPos, CompletableFuture<Optional<CompoundTag>>> reader;

    /** The reader answers a chunk's saved tag, empty when none is saved. */
    public IOWorker(Function<ChunkPos, CompletableFuture<Optional<CompoundTag>>> reader) {
        this.reader = reader;
    }

    /** A scan reads the whole tag and hands it to the visitor; a chunk with no saved tag visits nothing. */
    @Override
    public CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor) {
        return reader.apply(pos).thenAccept(tag -> tag.ifPresent(visitor::visitTag));
    }

    public CompletableFuture<Void> synchronize(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
    }
}
