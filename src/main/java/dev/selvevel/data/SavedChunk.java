package dev.selvevel.data;

import net.minecraft.class_1959;
import net.minecraft.class_2680;
import net.minecraft.class_2804;
import net.minecraft.class_2841;
import net.minecraft.class_6880;
import net.minecraft.class_7522;

import org.jspecify.annotations.Nullable;

/**
 * One saved chunk as read from its region file: its block state, biome and light sections, whether
 * it is finished, and the per-column {@link #surface} and {@link #solid} heights.
 */
public record SavedChunk(
        int chunkX,
        int chunkZ,
        boolean finished,
        @Nullable class_2841<class_2680>[] states,
        @Nullable class_7522<class_6880<class_1959>>[] biomes,
        @Nullable class_2804[] blockLight,
        @Nullable class_2804[] skyLight,
        int[] surface,
        int[] solid) {}
