// Stand-in for Create's copycat block entity (the other mod): the material the copycat wears, synced to clients.
package com.simibubi.create.content.decoration.copycat;

import com.simibubi.create.Create;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Unfilled, it wears the bare copycat base. */
public class CopycatBlockEntity extends BlockEntity {
    private BlockState material = Create.COPYCAT_BASE.defaultBlockState();

    public CopycatBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public BlockState getMaterial() {
        return material;
    }

    /** A new material: saved, and the clients that show the block are told. */
    public void setMaterial(BlockState material) {
        this.material = material;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public CompoundTag getUpdateTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Material", BuiltInRegistries.BLOCK.getKey(material.getBlock()).toString());
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        material = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(tag.getStringOr("Material", "create:copycat_base")))
                .map(Block::defaultBlockState).orElse(material);
    }
}
