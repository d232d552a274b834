/*
 * Turns one saved chunk's NBT into a SavedChunk: per-section arrays indexed from the level's
 * lowest section upward, plus two 256-entry heightmaps. read drives the work. The finished check
 * decides whether block states, light and heightmaps are read at all, while biomes are read
 * regardless. Heightmaps that fail to decode demote the chunk to unfinished, and heightmaps that
 * are absent outright are rebuilt from the decoded sections. The static helpers classify a chunk's
 * Status string, and summaryOf folds two heightmaps into a Summary.
 */
package dev.selvevel.data;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Reads a saved chunk tag into its sections, light layers and heightmaps.
 */
public final class ChunkTags {
    private final Level level;
    private final boolean withLight;
    private final Codec<PalettedContainer<BlockState>> blockStates;
    private final Codec<PalettedContainerRO<Holder<Biome>>> biomes;
    /**
     * Bits per packed heightmap entry, enough to hold 0 through the level height; a 384-block-tall
     * level gives ceillog2(385) = 9.
     */
    private final int heightBits;

    public ChunkTags(final Level level, final boolean withLight) {
        this.level = level;
        this.withLight = withLight;
        this.blockStates = level.palettedContainerFactory().blockStatesContainerCodec();
        this.biomes = level.palettedContainerFactory().biomeContainerCodec();
        this.heightBits = Mth.ceillog2(level.getHeight() + 1);
    }

    public Codec<PalettedContainer<BlockState>> blockStates() {
        return blockStates;
    }

    /**
     * The returned chunk is finished only when the Status says so and both heightmaps decode or
     * can be derived. For an unfinished chunk the block state and light slots stay null and both
     * heightmaps are zero-length arrays.
     */
    public SavedChunk read(final int x, final int z, final CompoundTag root) {
        final boolean finished = finished(root);
        final int sections = level.getSectionsCount();
        final int base = level.getMinSectionY();
        final PalettedContainer<BlockState>[] states = new PalettedContainer[sections];
        final PalettedContainerRO<Holder<Biome>>[] chunkBiomes = this.biomes(root);
        final DataLayer[] block = new DataLayer[sections];
        final DataLayer[] sky = new DataLayer[sections];
        final ListTag list = Nbt.list(root, "sections");
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag section = Nbt.compound(list, i);
            final int index = Nbt.sectionY(section) - base;
            // Sections whose Y falls outside the level are dropped; with a lowest section of -4
            // and 24 sections, Y -5 gives index -1 and Y 20 gives 24, and both are skipped.
            if (index < 0 || index >= sections) {
                continue;
            }
            if (finished) {
                states[index] = this.blockStates(section);
            }
            block[index] = finished ? light(section, "BlockLight") : null;
            sky[index] = finished && withLight ? light(section, "SkyLight") : null;
        }
        int[] surface = finished ? this.surface(root) : null;
        final int[] motion = finished ? this.solid(root) : null;
        // Rebuilding happens only when neither heightmap decoded and the WORLD_SURFACE key is
        // missing entirely; a key that is present but won't decode falls through to the unfinished
        // path below.
        if (finished && surface == null && motion == null
                && !Nbt.compound(root, "Heightmaps").contains(Heightmap.Types.WORLD_SURFACE.getSerializationKey())) {
            // genuinely absent rather than corrupt: heightmaps are derivable from the sections themselves
            surface = heights(states, base, Heightmap.Types.WORLD_SURFACE);
            final int[] blocks = heights(states, base, Heightmap.Types.MOTION_BLOCKING);
            return new SavedChunk(x, z, finished, states, chunkBiomes, block, sky, surface, blocks);
        }
        // an unreadable heightmap marks the chunk as unfinished
        final boolean ok = finished && surface != null && motion != null;
        return new SavedChunk(x, z, finished && ok, states, chunkBiomes, block, sky,
                ok ? surface : new int[0], ok ? motion : new int[0]);
    }

    /**
     * Slots for sections that are missing or out of range stay null, and a parse that yields no
     * result at all also leaves a null slot, while a partial result is kept.
     */
    public @Nullable PalettedContainerRO<Holder<Biome>>[] biomes(final CompoundTag root) {
        final int sections = level.getSectionsCount();
        final int base = level.getMinSectionY();
        @SuppressWarnings("unchecked")
        final PalettedContainerRO<Holder<Biome>>[] chunkBiomes = new PalettedContainerRO[sections];
        final ListTag list = Nbt.list(root, "sections");
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag section = Nbt.compound(list, i);
            final int index = Nbt.sectionY(section) - base;
            if (index < 0 || index >= sections) {
                continue;
            }
            chunkBiomes[index] = biomes.parse(NbtOps.INSTANCE, Nbt.compound(section, "biomes"))
                    .resultOrPartial(e -> {
                    })
                    .orElse(null);
        }
        return chunkBiomes;
    }

    /**
     * Null only when the block_states compound yields no result; a partial parse is returned as
     * is.
     */
    public @Nullable PalettedContainer<BlockState> blockStates(final CompoundTag section) {
        return blockStates.parse(NbtOps.INSTANCE, Nbt.compound(section, "block_states"))
                .resultOrPartial(e -> {
                })
                .orElse(null);
    }

    /**
     * Null when Nbt.longs gives no array or the packed data won't decode.
     */
    public int @Nullable[] surface(final CompoundTag root) {
        return heights(Nbt.longs(Nbt.compound(root, "Heightmaps"), Heightmap.Types.WORLD_SURFACE.getSerializationKey()));
    }

    public int @Nullable[] solid(final CompoundTag root) {
        return heights(Nbt.longs(Nbt.compound(root, "Heightmaps"), Heightmap.Types.MOTION_BLOCKING.getSerializationKey()));
    }

    /**
     * Each stored value is one more than the column's top block height above the level's minimum
     * Y. With minimum Y -64, a stored 0 decodes to -65 (no block) and 129 decodes to 64. A packed
     * array SimpleBitStorage rejects, or any other RuntimeException, gives null.
     */
    private int @Nullable[] heights(final long @Nullable[] packed) {
        if (packed == null) {
            return null;
        }
        try {
            final SimpleBitStorage bits = new SimpleBitStorage(heightBits, 256, packed);
            final int[] heights = new int[256];
            final int base = level.getMinY();
            for (int i = 0; i < heights.length; i++) {
                heights[i] = bits.get(i) + base - 1;
            }
            return heights;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * For each column, scans downward from the top present section and takes the Y of the first
     * block passing the type's opacity predicate. Column c maps to x = c & 15, z = c >> 4, so
     * column 37 is x 5, z 2.
     */
    private int[] heights(final PalettedContainer<BlockState>[] sections, final int base, final Heightmap.Types type) {
        final Predicate<BlockState> opaque = type.isOpaque();
        int highestSection = Integer.MAX_VALUE;
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null) {
                highestSection = Math.min(highestSection, (i + base) * 16 - 1);
            }
        }
        final int[] heights = new int[256];
        // A column with no match keeps a default of one below the bottom of the lowest present
        // section, or minimum Y minus one when no section is present; with base -4 and slot 0
        // present, that is -65.
        Arrays.fill(heights, highestSection == Integer.MAX_VALUE ? level.getMinY() - 1 : highestSection);
        for (int column = 0; column < heights.length; column++) {
            final int x = column & 15;
            final int z = column >> 4;
            sectionLoop:
            for (int i = sections.length - 1; i >= 0; i--) {
                if (sections[i] == null) {
                    continue;
                }
                for (int y = 15; y >= 0; y--) {
                    if (opaque.test(sections[i].get(x, y, z))) {
                        // With base -4, a hit at y 3 in slot 5 gives (5 - 4) * 16 + 3 = 19. The
                        // labelled break ends the column at the first hit, so lower sections
                        // aren't scanned.
                        heights[column] = (i + base) * 16 + y;
                        break sectionLoop;
                    }
                }
            }
        }
        return heights;
    }

    /**
     * Both arrays need at least 256 entries. A highest WORLD_SURFACE value of 120 and a lowest
     * MOTION_BLOCKING value of 58 give Summary(true, 120, 34).
     */
    public static Summary summaryOf(final int[] surface, final int[] solid) {
        int top = Integer.MIN_VALUE;
        int bottom = Integer.MAX_VALUE;
        for (int i = 0; i < 256; i++) {
            top = Math.max(top, surface[i]);
            bottom = Math.min(bottom, solid[i]);
        }
        return new Summary(true, top, bottom - 24);
    }

    /**
     * Only a full status counts, with or without the minecraft namespace. An empty status instead
     * counts as finished when its below-zero retrogen target ends in heightmaps, light, spawn or
     * full.
     */
    public static boolean finished(final CompoundTag root) {
        String status = Nbt.string(root, "Status");
        if ("empty".equals(status) || "minecraft:empty".equals(status)) {
            status = Nbt.string(Nbt.compound(root, "below_zero_retrogen"), "target_status");
            return status.endsWith("heightmaps") || status.endsWith("initialize_light")
                    || status.endsWith("light") || status.endsWith("spawn") || status.endsWith("full");
        }
        return status.equals("full") || status.equals("minecraft:full");
    }

    /**
     * Any non-empty status past the structure stages counts as having biomes; an empty status
     * counts only when a retrogen target is set.
     */
    public static boolean hasBiomes(final CompoundTag root) {
        final String status = Nbt.string(root, "Status");
        if ("empty".equals(status) || "minecraft:empty".equals(status)) {
            return !Nbt.string(Nbt.compound(root, "below_zero_retrogen"), "target_status").isEmpty();
        }
        return !status.isEmpty()
                && !status.endsWith("structure_starts")
                && !status.endsWith("structure_references");
    }

    /**
     * Only a 2048-byte array, one nibble for each of a section's 4096 blocks, becomes a layer; any
     * other length, or no array, gives null.
     */
    private static @Nullable DataLayer light(final CompoundTag section, final String key) {
        final byte[] data = Nbt.bytes(section, key);
        return data != null && data.length == 2048 ? new DataLayer(data) : null;
    }

    /** The data version of the running game. */
    public static int dataVersion() {
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }

    /**
     * UNFINISHED pairs finished = false with Integer.MIN_VALUE for both heights.
     */
    public record Summary(boolean finished, int maxY, int floorY) {
        public static final Summary UNFINISHED = new Summary(false, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }
}
