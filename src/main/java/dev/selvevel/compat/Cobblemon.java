package dev.selvevel.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.selvevel.Selvevel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/// Cobblemon's battles, Pokémon and NPCs, and their portraits, all reached by reflection so that
/// Cobblemon stays optional. Each lookup happens once; a lookup or read that fails turns the
/// feature off and logs a warning.
public final class Cobblemon {

    private Cobblemon() {}

    private static boolean started;
    private static Object client;
    private static Method battle;

    /// Whether this client is in a battle, for the minimap to step aside. Any failure is `false`.
    public static boolean inBattle() {
        // The lookup runs once. A failure leaves battle null, and every later call returns false
        // without retrying.
        if (!started) {
            started = true;
            if (installed()) {
                try {
                    Class<?> clientClass =
                        Class.forName(
                            "com.cobblemon.mod.common.client.CobblemonClient");
                    client = clientClass.getField("INSTANCE").get(null);
                    battle = clientClass.getMethod("getBattle");
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    Selvevel.LOGGER.warn("Cobblemon is installed, but its battles couldn't be"
                        + " found; the minimap won't step aside for them", e);
                    battle = null;
                }
            }
        }
        if (battle == null) return false;
        try {
            // Any non-null battle object counts as being in a battle.
            return battle.invoke(client) != null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Stop asking after the first failure, so the warning is logged once.
            Selvevel.LOGGER.warn("Couldn't read Cobblemon's battle; the minimap won't step aside"
                + " for battles", e);
            battle = null;
            return false;
        }
    }

    /// What a Pokémon or NPC entity is: the species or NPC identifier, its aspects, and whether
    /// it's an NPC.
    public record Subject(Identifier id, Set<String> aspects, boolean npc) {
        public boolean shiny() {
            // NPCs are never shiny, even when they carry a "shiny" aspect.
            return !npc && aspects.contains("shiny");
        }
    }

    private static boolean subjectsStarted;
    private static @Nullable Class<?> pokemonEntity;
    private static Method pokemonOf;
    private static Method speciesOf;
    private static Method speciesId;
    private static Method pokemonAspects;
    private static @Nullable Class<?> npcEntity;
    private static Method npcId;
    private static Method npcAspects;

    /// Whether the entity is a Pokémon or a Cobblemon NPC. The two classes are looked up once; a
    /// class that couldn't be found matches nothing.
    public static boolean has(Entity entity) {
        if (!subjectsStarted) {
            subjectsStarted = true;
            if (installed()) {
                try {
                    Class<?> pokemon =
                        Class.forName("com.cobblemon.mod.common.entity.pokemon.PokemonEntity");
                    pokemonOf = pokemon.getMethod("getPokemon");
                    // Species methods are found through return types, so their classes never have
                    // to be named.
                    speciesOf = pokemonOf.getReturnType().getMethod("getSpecies");
                    speciesId = speciesOf.getReturnType().getMethod("getResourceIdentifier");
                    pokemonAspects = pokemon.getMethod("getAspects");
                    // Assigned last, so a non-null pokemonEntity means all four Pokémon methods
                    // were found.
                    pokemonEntity = pokemon;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    Selvevel.LOGGER.warn("Cobblemon is installed, but its Pok\u00e9mon couldn't be"
                        + " read; they will be dots on the radar", e);
                }
                // Looked up apart from Pokémon, so a missing NPC class doesn't turn Pokémon off.
                try {
                    Class<?> npc = Class.forName("com.cobblemon.mod.common.entity.npc.NPCEntity");
                    npcId = npc.getMethod("getResourceIdentifier");
                    npcAspects = npc.getMethod("getAspects");
                    // Assigned last for the same reason: a non-null npcEntity means npcId and
                    // npcAspects are set.
                    npcEntity = npc;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    // Versions without NPCs: only Pokémon are read.
                }
            }
        }
        return (pokemonEntity != null && pokemonEntity.isInstance(entity))
            || (npcEntity != null && npcEntity.isInstance(entity));
    }

    public static @Nullable Subject subject(Entity entity) {
        if (!has(entity)) return null;
        try {
            if (pokemonEntity != null && pokemonEntity.isInstance(entity)) {
                // Pokémon are checked first. An entity that passed has() but isn't a Pokémon is an
                // NPC, so npcId is set.
                return subject(speciesId.invoke(speciesOf.invoke(pokemonOf.invoke(entity))),
                    pokemonAspects.invoke(entity), false);
            }
            return subject(npcId.invoke(entity), npcAspects.invoke(entity), true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A read that fails once is dropped for good rather than retried.
            Selvevel.LOGGER.warn("Couldn't read which Pok\u00e9mon or NPC an entity is; Cobblemon's"
                + " will be dots on the radar", e);
            // With both classes cleared, has() is false for every later entity, so nothing is read
            // again.
            pokemonEntity = null;
            npcEntity = null;
            return null;
        }
    }

    private static @Nullable Subject subject(Object id, Object aspects, boolean npc) {
        // Null when the reflected calls return something other than expected.
        if (!(id instanceof Identifier identifier) || !(aspects instanceof Set<?> present)) return null;
        // Sorted and without duplicates. Aspects "shiny", "alolan" become [alolan, shiny].
        Set<String> names = new TreeSet<>();
        for (Object name : present) names.add(String.valueOf(name));
        return new Subject(identifier, Collections.unmodifiableSet(names), npc);
    }

    private static boolean portraitsStarted;
    private static @Nullable Method posablePortrait;
    private static Constructor<?> floatingState;
    private static Method setAspects;
    private static @Nullable Method pokemonPortrait;
    private static Object allSpecies;
    private static Method speciesById;

    /// Draws the subject's portrait with Cobblemon's own GUI code: `drawPosablePortrait` where
    /// `PosableState` exists, otherwise `drawPortraitPokemon`, which draws no NPCs. The methods
    /// are looked up on the first call. Returns `false` when nothing was drawn.
    public static boolean drawPortrait(Subject subject, PoseStack pose)
            throws ReflectiveOperationException {
        if (!portraitsStarted) {
            portraitsStarted = true;
            try {
                Class<?> gui = Class.forName("com.cobblemon.mod.common.api.gui.GuiUtilsKt");
                Class<?> state = stateClass();
                // PosableState being present selects the posable path. Otherwise the species path
                // is used.
                if (state != null) {
                    floatingState = Class
                        .forName("com.cobblemon.mod.common.client.render.models.blockbench.FloatingState")
                        .getConstructor();
                    setAspects = state.getMethod("setCurrentAspects", Set.class);
                    posablePortrait = gui.getMethod("drawPosablePortrait",
                        Identifier.class, PoseStack.class, state, float.class);
                } else {
                    Class<?> species = Class.forName("com.cobblemon.mod.common.pokemon.Species");
                    Class<?> all =
                        Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
                    allSpecies = all.getField("INSTANCE").get(null);
                    speciesById = all.getMethod("getByIdentifier", Identifier.class);
                    pokemonPortrait = gui.getMethod("drawPortraitPokemon", species, Set.class,
                        PoseStack.class, float.class, boolean.class,
                        Class.forName("com.cobblemon.mod.common.client.render.models.blockbench"
                            + ".PoseableEntityState"),
                        float.class);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                Selvevel.LOGGER.warn("Cobblemon is installed, but its portraits couldn't be"
                    + " found; Pok\u00e9mon will be dots on the radar", e);
                // Clearing both makes every later call draw nothing and return false.
                posablePortrait = null;
                pokemonPortrait = null;
            }
        }
        // Move the origin to where the portrait is drawn.
        pose.translate(9.5f, -12, 0);
        if (posablePortrait != null) {
            // A fresh state per portrait, carrying the subject's aspects.
            Object animation = floatingState.newInstance();
            setAspects.invoke(animation, subject.aspects());
            posablePortrait.invoke(null, subject.id(), pose, animation, 0.0f);
            return true;
        } else if (pokemonPortrait != null && !subject.npc()) {
            Object species = speciesById.invoke(allSpecies, subject.id());
            // An identifier with no known species draws nothing.
            if (species == null) return false;
            pokemonPortrait.invoke(null, species, subject.aspects(), pose, 13.0f, false, null, 0.0f);
            return true;
        }
        return false;
    }

    /// Cobblemon's `PosableState`, or null in versions without it.
    private static @Nullable Class<?> stateClass() {
        try {
            return Class.forName(
                "com.cobblemon.mod.common.client.render.models.blockbench.PosableState");
        } catch (ClassNotFoundException absent) {
            return null;
        }
    }

    private static boolean installed() {
        // Checked through Fabric first, so Cobblemon's classes are only looked up when the mod is
        // loaded.
        return FabricLoader.getInstance().isModLoaded("cobblemon");
    }
}
