package dev.selvevel.mixin;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the biome-zoom seed of a biome manager. */
@Mixin(BiomeManager.class)
public interface BiomeManagerAccessor {
	/**
	 * Mixin generates this getter for the private field named here.
	 */
	@Accessor("biomeZoomSeed")
	long selvevel$biomeZoomSeed();
}
