// Stand-in for the host class net.minecraft.world.level.ColorResolver.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

/** Works out a tint colour from a biome at a point. */
@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
