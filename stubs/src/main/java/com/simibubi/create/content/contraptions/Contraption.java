// Stand-in for Create's contraption (the other mod): the blocks a moving build carries.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

import org.jspecify.annotations.Nullable;

/** Blocks by their offset from the contraption's anchor, with the data of those that keep a block entity. */
public class Contraption {
    private final Map<BlockPos, StructureBlockInfo> blocks = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> clientBlockEntities = new HashMap<>();

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public void add(BlockPos offset, BlockState state, @Nullable CompoundTag data) {
        blocks.put(offset.immutable(), new StructureBlockInfo(offset.immutable(), state, data));
    }

    /** The block entity the client shows at an offset, made from the carried data on first use. */
    public @Nullable BlockEntity getBlockEntityClientSide(BlockPos offset) {
        StructureBlockInfo info = blocks.get(offset);
        if (info == null || info.nbt() == null || !(info.state().getBlock() instanceof EntityBlock block)) return null;
        return clientBlockEntities.computeIfAbsent(offset, at -> {
            BlockEntity entity = block.newBlockEntity(at, info.state());
            if (entity != null) {
                entity.setLevel(Minecraft.getInstance().level);
                entity.loadWithComponents(info.nbt());
            }
            return entity;
        });
    }

    /** The blocks as the spawn data carries them. */
    public CompoundTag write() {
        CompoundTag all = new CompoundTag();
        for (StructureBlockInfo info : blocks.values()) {
            CompoundTag one = new CompoundTag();
            one.putInt("state", Block.getId(info.state()));
            if (info.nbt() != null) one.put("data", info.nbt());
            all.put(info.pos().getX() + "," + info.pos().getY() + "," + info.pos().getZ(), one);
        }
        return all;
    }

    public static Contraption read(CompoundTag all) {
        Contraption contraption = new Contraption();
        for (String key : all.keySet()) {
            String[] at = key.split(",");
            CompoundTag one = all.getCompoundOrEmpty(key);
            contraption.add(new BlockPos(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2])),
                    Block.BLOCK_STATE_REGISTRY.byId(one.getIntOr("state", 0)), one.getCompound("data").orElse(null));
        }
        return contraption;
    }
}
