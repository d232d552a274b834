// Stand-in for the host class net.minecraft.world.level.biome.BiomeManager.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/**
 * Answers the biome at a block from a source of 4x4x4 biome cells. Cell edges are made uneven:
 * each cell's centre is nudged by a hash of the seed and the cell, and a block takes the nearest centre.
 */
public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource source, long biomeZoomSeed) {
        this.noiseBiomeSource = source;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    public BiomeManager withDifferentSource(NoiseBiomeSource source) {
        return new BiomeManager(source, biomeZoomSeed);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        int bx = pos.getX() - 2, by = pos.getY() - 2, bz = pos.getZ() - 2;
        int cx = bx >> 2, cy = by >> 2, cz = bz >> 2;
        int bestX = cx, bestY = cy, bestZ = cz;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            int x = cx + (i & 1), y = cy + (i >> 1 & 1), z = cz + (i >> 2 & 1);
            long h = hash(x, y, z);
            double dx = bx / 4.0 - x - ((h & 1023) / 1024.0 - 0.5) * 0.9;
            double dy = by / 4.0 - y - ((h >> 10 & 1023) / 1024.0 - 0.5) * 0.9;
            double dz = bz / 4.0 - z - ((h >> 20 & 1023) / 1024.0 - 0.5) * 0.9;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < best) {
                best = d;
                bestX = x;
                bestY = y;
                bestZ = z;
            }
        }
        return noiseBiomeSource.getNoiseBiome(bestX, bestY, bestZ);
    }

    private long hash(int x, int y, int z) {
        long h = biomeZoomSeed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        return h ^ h >>> 33;
    }

    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
