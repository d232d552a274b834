// Stand-in for Cobblemon's mod class (the other mod, installed with --mods cobblemon): its creature, /pokespawn and /pokebattle.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers the creature's entity type and its commands: on NeoForge when the loader constructs it, on Fabric in
 * its main entrypoint.
 */
@Mod("cobblemon")
public final class Cobblemon implements ModInitializer {
    public static final EntityType<PokemonEntity> POKEMON = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("cobblemon", "pokemon"), new EntityType<>(PokemonEntity::new, MobCategory.CREATURE, 0.8f, 0.8f));

    static {
        DefaultAttributes.register(POKEMON);
    }

    public Cobblemon() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
    }

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> register(dispatcher));
    }

    /**
     * /pokespawn SPECIES [ASPECT ...]: one where the command is run, such as "eevee shiny". /pokebattle: a battle with
     * the nearest wild one; /pokebattle flee ends it.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("pokespawn").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("properties", StringArgumentType.greedyString()).executes(context -> {
                    CommandSourceStack source = context.getSource();
                    List<String> words = Arrays.asList(StringArgumentType.getString(context, "properties").toLowerCase(Locale.ROOT).split("\\s+"));
                    PokemonEntity entity = POKEMON.create(source.getLevel());
                    entity.setPokemon(new Pokemon(new Species(Identifier.fromNamespaceAndPath("cobblemon", words.get(0))),
                            new LinkedHashSet<>(words.subList(1, words.size()))));
                    entity.setPos(source.getPosition());
                    source.getLevel().addFreshEntity(entity);
                    source.sendSuccess(() -> Component.literal("Spawned " + words.get(0)), false);
                    return 1;
                })));
        dispatcher.register(Commands.literal("pokebattle")
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    PokemonEntity wild = null;
                    for (Entity entity : source.getLevel().getAllEntities()) {
                        if (entity instanceof PokemonEntity pokemon && (wild == null
                                || pokemon.distanceToSqr(source.getPosition()) < wild.distanceToSqr(source.getPosition()))) wild = pokemon;
                    }
                    if (wild == null) {
                        source.sendFailure(Component.literal("No Pokémon to battle"));
                        return 0;
                    }
                    // the battle starts on the server, and the player's client is told of it
                    CobblemonClient.INSTANCE.setBattle(new ClientBattle(wild.getPokemon().getSpecies().getResourceIdentifier()));
                    Identifier foe = wild.getPokemon().getSpecies().getResourceIdentifier();
                    source.sendSuccess(() -> Component.literal("A battle with " + foe.getPath() + " begins"), false);
                    return 1;
                })
                .then(Commands.literal("flee").executes(context -> {
                    CobblemonClient.INSTANCE.setBattle(null);
                    context.getSource().sendSuccess(() -> Component.literal("Got away safely"), false);
                    return 1;
                })));
    }
}
