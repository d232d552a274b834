// Stand-in for the host class net.minecraft.world.level.levelgen.WorldgenRandom.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public final class WorldgenRandom {
    private WorldgenRandom() {
    }

    /** A random source seeded from a chunk, the world seed and a salt (the stand-in's own mix). */
    public static RandomSource seedSlimeChunk(int chunkX, int chunkZ, long seed, long salt) {
        long mixed = seed ^ salt;
        mixed = mixed * 31 + chunkX * 0x5DEECE66DL;
        mixed = mixed * 31 + chunkZ * 0x9E3779B97F4A7C15L;
        return RandomSource.create(mixed);
    }
}
