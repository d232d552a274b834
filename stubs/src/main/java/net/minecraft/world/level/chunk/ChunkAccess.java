// Stand-in for the host class net.minecraft.world.level.chunk.ChunkAccess.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** A chunk's column of sections, its heightmaps and block entities. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private ChunkStatus status = ChunkStatus.FULL;
    private long inhabitedTime;
    private boolean unsaved;

    /** Sections left null in the given array are made empty (air, and the factory's default biome). */
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, PalettedContainerFactory factory, LevelChunkSection @Nullable [] sections) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        for (int i = 0; i < this.sections.length; i++) {
            LevelChunkSection given = sections != null && i < sections.length ? sections[i] : null;
            this.sections[i] = given != null ? given : new LevelChunkSection(factory);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    /** The state at chunk-local x and z and world y; air outside the height. */
    public BlockState getBlockState(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(x & 15, y & 15, z & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Puts a state in and returns the one it replaced, or null when nothing changed. */
    public abstract @Nullable BlockState setBlockState(BlockPos pos, BlockState state, boolean moved);

    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap map = heightmaps.get(type);
        if (map == null) {
            Heightmap.primeHeightmaps(this, Set.of(type));
            map = heightmaps.get(type);
        }
        return map.getFirstAvailable(x & 15, z & 15) - 1;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.containsKey(type);
    }

    /** A 4x4x4 biome cell by quart coordinates (block >> 2), clamped to the chunk's height. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        int minQuart = getMinY() >> 2;
        int quartY = Math.max(minQuart, Math.min(y, (getMaxY() >> 2)));
        int index = getSectionIndexFromSectionY(quartY >> 2);
        return sections[index].getNoiseBiome(x & 3, quartY & 3, z & 3);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity entity) {
        // This only stores the entity by its position, while the host's level chunk also checks
        // the block state there, sets the level and marks any replaced entity removed.
        blockEntities.put(entity.getBlockPos(), entity);
    }

    public void removeBlockEntity(BlockPos pos) {
        // This only drops the map entry, while the host's level chunk also marks the removed
        // entity as removed.
        blockEntities.remove(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public void markUnsaved() {
        unsaved = true;
    }

    /** The ticks players have spent near the chunk, summed over the players (saved as InhabitedTime). */
    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void incrementInhabitedTime(long amount) {
        inhabitedTime += amount;
    }

    public void tryMarkSaved() {
        unsaved = false;
    }
}
