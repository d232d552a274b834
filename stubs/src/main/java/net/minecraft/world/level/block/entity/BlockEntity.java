// Stand-in for the host class net.minecraft.world.level.block.entity.BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Extra data kept at one block position. */
public class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected @Nullable Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        blockState = state;
    }

    public @Nullable Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** The data changed: the chunk needs saving. */
    public void setChanged() {
        if (level != null && level.getChunkAt(worldPosition) != null) level.getChunkAt(worldPosition).markUnsaved();
    }

    /** The data the client gets; none unless the block entity syncs some. */
    public CompoundTag getUpdateTag() {
        return new CompoundTag();
    }

    /** The packet that tells clients of a change; null for block entities that don't sync. */
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        return null;
    }

    /** Reads data, as the client does with a data packet's tag. */
    public void loadWithComponents(CompoundTag tag) {
        loadAdditional(tag);
    }

    protected void loadAdditional(CompoundTag tag) {
    }
}
