/*
 * Casting a ChunkMap to this interface lets other code call its upgradeChunkTag method on a chunk
 * tag.
 */
package dev.selvevel.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@link ChunkMap}'s chunk tag upgrade call. */
@Mixin(ChunkMap.class)
public interface ChunkMapInvoker {
    /**
     * Returns whatever upgradeChunkTag produces for the given tag.
     */
    @Invoker("upgradeChunkTag")
    CompoundTag selvevel$upgrade(CompoundTag chunkTag);
}
