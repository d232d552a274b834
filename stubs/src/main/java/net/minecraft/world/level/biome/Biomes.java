// Stand-in for the host class net.minecraft.world.level.biome.Biomes.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The stand-in's biome keys and, for a biome registry, their biomes. */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> CRIMSON_FOREST = key("crimson_forest");
    public static final ResourceKey<Biome> WARPED_FOREST = key("warped_forest");
    public static final ResourceKey<Biome> SOUL_SAND_VALLEY = key("soul_sand_valley");
    public static final ResourceKey<Biome> BASALT_DELTAS = key("basalt_deltas");
    public static final ResourceKey<Biome> THE_END = key("the_end");

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }

    /** Fills a biome registry with the stand-in's biomes. */
    public static void bootstrap(Registry<Biome> registry) {
        // Puts fixed biomes straight into the given registry; in the game, Biomes holds only the
        // keys and biome data fills the registry elsewhere.
        add(registry, PLAINS, new Biome(true, 0x91BD59, 0x77AB2F, 0xA08A5E, 0x3F76E4));
        add(registry, FOREST, new Biome(true, 0x79C05A, 0x59AE30, 0xA08A5E, 0x3F76E4));
        add(registry, DESERT, new Biome(false, 0xBFB755, 0xAEA42A, 0xA08A5E, 0x3F76E4));
        add(registry, OCEAN, new Biome(true, 0x8EB971, 0x71A74D, 0xA08A5E, 0x3F76E4));
        add(registry, SNOWY_PLAINS, new Biome(true, 0x80B497, 0x60A17B, 0xA08A5E, 0x3F76E4));
        add(registry, NETHER_WASTES, new Biome(false, 0xBFB755, 0xAEA42A, 0xA08A5E, 0x3F76E4));
        add(registry, CRIMSON_FOREST, new Biome(false, 0xBFB755, 0xAEA42A, 0xA08A5E, 0x3F76E4));
        add(registry, WARPED_FOREST, new Biome(false, 0xBFB755, 0xAEA42A, 0xA08A5E, 0x3F76E4));
        add(registry, SOUL_SAND_VALLEY, new Biome(false, 0xBFB755, 0xAEA42A, 0xA08A5E, 0x3F76E4));
        add(registry, BASALT_DELTAS, new Biome(false, 0xBFB755, 0xAEA42A, 0xA08A5E, 0x3F76E4));
        add(registry, THE_END, new Biome(false, 0x8EB971, 0x71A74D, 0xA08A5E, 0x3F76E4));
    }

    private static void add(Registry<Biome> registry, ResourceKey<Biome> key, Biome biome) {
        Registry.register(registry, key.identifier(), biome);
    }
}
