// Stand-in for the host class net.minecraft.core.RegistryAccess.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.DimensionType;

/** The registries a world knows, looked up by their keys. */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

    private <T> RegistryAccess with(Registry<T> registry) {
        registries.put(registry.key(), registry);
        return this;
    }

    private static volatile RegistryAccess defaults;

    /**
     * The built-in registries plus a biome and a dimension type registry holding the stand-in's defaults;
     * one shared set, so the client's and the server's levels hand out the same entries.
     */
    public static RegistryAccess withDefaults() {
        RegistryAccess made = defaults;
        if (made == null) {
            synchronized (RegistryAccess.class) {
                if (defaults == null) {
                    BuiltInRegistries.bootstrap();
                    Registry<Biome> biomes = new Registry<>(Registries.BIOME);
                    Biomes.bootstrap(biomes);
                    Registry<DimensionType> types = new Registry<>(Registries.DIMENSION_TYPE);
                    DimensionType.bootstrap(types);
                    defaults = new RegistryAccess().with(BuiltInRegistries.BLOCK).with(BuiltInRegistries.ITEM).with(BuiltInRegistries.FLUID)
                            .with(BuiltInRegistries.ENTITY_TYPE).with(BuiltInRegistries.SOUND_EVENT).with(biomes).with(types);
                }
                made = defaults;
            }
        }
        return made;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.ofNullable((Registry<T>) registries.get(key));
    }

    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
    }
}
