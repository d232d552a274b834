// Stand-in for Pixelmon's mod class (the other mod, installed with --mods pixelmon): its creature and /pokespawn.
package com.pixelmonmod.pixelmon;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.pixelmonmod.pixelmon.entities.pixelmon.PixelmonEntity;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Registers the creature's entity type and the command that spawns one, as a player with the rights does. */
@Mod("pixelmon")
public final class Pixelmon {
    public static final EntityType<PixelmonEntity> PIXELMON = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("pixelmon", "pixelmon"), new EntityType<>(PixelmonEntity::new, MobCategory.CREATURE, 0.8f, 0.8f));

    public Pixelmon() {
        DefaultAttributes.register(PIXELMON);
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
    }

    /** /pokespawn SPECIES: one of that species where the command is run. */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("pokespawn").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("species", StringArgumentType.word()).executes(context -> {
                    CommandSourceStack source = context.getSource();
                    PixelmonEntity pokemon = PIXELMON.create(source.getLevel());
                    pokemon.setSpecies(StringArgumentType.getString(context, "species").toLowerCase(Locale.ROOT));
                    pokemon.setPos(source.getPosition());
                    source.getLevel().addFreshEntity(pokemon);
                    source.sendSuccess(() -> Component.literal("Spawned " + pokemon.species()), false);
                    return 1;
                })));
    }
}
