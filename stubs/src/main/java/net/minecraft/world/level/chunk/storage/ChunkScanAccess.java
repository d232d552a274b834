// Stand-in for the host class net.minecraft.world.level.chunk.storage.ChunkScanAccess.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

/** Hands saved chunk tags to a visitor. */
public interface ChunkScanAccess {
    CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor);
}
