// Stand-in for the host class net.minecraft.world.level.chunk.LevelChunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/** A loaded chunk of a level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded;

    /** An empty chunk: air and the level's default biome. */
    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, null);
    }

    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection @Nullable [] sections) {
        super(pos, level, level.palettedContainerFactory(), sections);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        LevelChunkSection section = sections[getSectionIndex(y)];
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y & 15, z, state);
        // Unlike the host, no light or sky-source updates run here, and no removal or placement
        // callbacks run on the old or new block.
        if (old == state) return null;
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (hasPrimedHeightmap(type)) heightmaps.get(type).update(x, y, z, state);
        }
        BlockEntity entity = getBlockEntity(pos);
        if (entity != null && (!state.hasBlockEntity() || old.getBlock() != state.getBlock())) {
            removeBlockEntity(pos);
            entity = null;
        }
        if (entity != null) entity.setBlockState(state);
        else if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock block) {
            entity = block.newBlockEntity(pos.immutable(), state);
            if (entity != null) {
                // The entity only gets its level and is stored here, while the host also registers
                // a ticker for it.
                entity.setLevel(level);
                setBlockEntity(entity);
            }
        }
        markUnsaved();
        return old;
    }

    /** Puts a state in at chunk-local x and z and world y (handy for filling terrain). */
    public void setBlock(int x, int y, int z, BlockState state) {
        setBlockState(new BlockPos(chunkPos.getMinBlockX() + (x & 15), y, chunkPos.getMinBlockZ() + (z & 15)), state, false);
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
