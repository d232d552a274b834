// Stand-in for the host class net.minecraft.world.level.chunk.LevelChunkSection.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A 16x16x16 cube of a chunk: its block states and its 4x4x4 biomes. */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;
    private short nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public LevelChunkSection(PalettedContainerFactory factory) {
        this(factory.createForBlockStates(), factory.createForBiomes());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public FluidState getFluidState(int x, int y, int z) {
        return states.get(x, y, z).getFluidState();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /**
     * The lock flag is ignored here, and only the non-air count is kept, while the host also
     * counts randomly ticking blocks and fluids.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public void recalcBlockCounts() {
        int[] count = new int[1];
        states.count((state, n) -> {
            if (!state.isAir()) count[0] += n;
        });
        nonEmptyBlockCount = (short) count[0];
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    /** Sets one 4x4x4 biome cell (quart coordinates within the section). */
    public void setBiome(int x, int y, int z, Holder<Biome> biome) {
        PalettedContainer<Holder<Biome>> own = biomes instanceof PalettedContainer<Holder<Biome>> p ? p : biomes.copy();
        own.set(x, y, z, biome);
        biomes = own;
    }

    public void fillBiomes(Holder<Biome> biome) {
        biomes = new PalettedContainer<>(biome, PalettedContainer.Strategy.SECTION_BIOMES);
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy(), biomes.copy());
    }
}
