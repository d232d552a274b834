package dev.selvevel.compat;

import dev.selvevel.Selvevel;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Pixelmon — optional soft dependency, only looked up when Pixelmon is present. Resolved by
 * reflection, so a missing or changed method degrades a marker to a dot instead of a crash.
 */
public final class Pixelmon {
    private static boolean started;
    private static @Nullable Class<?> pokemon;
    private static @Nullable Method sprite;

    private Pixelmon() {}

    /** The sprite a Pokémon marker wears instead of a dot, or null. */
    public static @Nullable Identifier sprite(Entity entity) {
        // The lookup runs once, on the first call. started is set first, so a failed lookup is
        // never retried and warns only once.
        if (!started) {
            started = true;
            if (installed()) {
                try {
                    pokemon = Class.forName("com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity");
                    sprite = pokemon.getMethod("getSprite");
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    Selvevel.LOGGER.warn("Pixelmon is installed, but its sprites couldn't be found; Pokémon will be dots on the radar", e);
                    pokemon = null;
                    sprite = null;
                }
            }
        }
        // sprite is null when Pixelmon is absent, when the lookup failed, or after a failed read.
        // Whenever sprite is set, pokemon is set too.
        if (sprite == null || !pokemon.isInstance(entity)) {
            return null;
        }
        try {
            // A null or non-Identifier result also gives a dot.
            return sprite.invoke(entity) instanceof Identifier location ? location : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't read a Pokémon's sprite; Pokémon will be dots on the radar", e);
            // After one failed read, every later Pokémon falls back to a dot without retrying or
            // logging again.
            sprite = null;
            return null;
        }
    }

    private static boolean installed() {
        return FabricLoader.getInstance().isModLoaded("pixelmon");
    }
}
