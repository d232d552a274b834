// Stand-in for Copycats+'s multi-state copycat block entity (the other mod): a material a part, synced to clients.
package com.copycatsplus.copycats.foundation.copycat.multistate;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only the block of each part's material is written to the update tag, and reading takes each
 * block's default state, so properties such as facing are lost on sync. Copycats+ keeps a
 * material's full block state.
 */
public class MultiStateCopycatBlockEntity extends BlockEntity implements IMultiStateCopycatBlockEntity {
    private final MaterialItemStorage storage = new MaterialItemStorage();

    public MultiStateCopycatBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public MaterialItemStorage getMaterialItemStorage() {
        return storage;
    }

    /** New materials for the parts: saved, and the clients that show the block are told. */
    public void setMaterials(Map<String, BlockState> materials) {
        storage.getMaterialMap().putAll(materials);
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public CompoundTag getUpdateTag() {
        CompoundTag tag = new CompoundTag();
        storage.getMaterialMap().forEach((part, material) -> tag.putString(part, BuiltInRegistries.BLOCK.getKey(material.getBlock()).toString()));
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        for (String part : tag.keySet()) {
            BuiltInRegistries.BLOCK.getOptional(Identifier.parse(tag.getStringOr(part, ""))).ifPresent(block -> storage.getMaterialMap().put(part, block.defaultBlockState()));
        }
    }
}
