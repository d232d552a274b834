// Stand-in for Copycats+'s mod class (the other mod, installed with --mods create,copycats): its slab and /copycats.
package com.copycatsplus.copycats;

import com.copycatsplus.copycats.content.copycat.slab.CopycatSlabBlock;
import com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlockEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Registers the copycat slab and /copycats: on NeoForge when the loader constructs it, on Fabric in its main entrypoint. */
@Mod("copycats")
public final class Copycats implements ModInitializer {
    public static final Block COPYCAT_SLAB = Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("copycats", "copycat_slab"),
            new CopycatSlabBlock(Block.Properties.of().mapColor(MapColor.METAL).noOcclusion()));

    public Copycats() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
    }

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> register(dispatcher));
    }

    /** /copycats slab X Y Z BLOCK ...: a copycat slab there (if none stands there yet), its parts from the bottom up wearing the blocks. */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("copycats").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("slab").then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer()).then(Commands.argument("z", IntegerArgumentType.integer())
                                .then(Commands.argument("blocks", StringArgumentType.greedyString()).executes(Copycats::slab)))))));
    }

    private static int slab(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"));
        String[] names = StringArgumentType.getString(c, "blocks").split("\\s+");
        Map<String, net.minecraft.world.level.block.state.BlockState> materials = new LinkedHashMap<>();
        for (int i = 0; i < names.length && i < CopycatSlabBlock.PARTS.size(); i++) {
            Identifier id = Identifier.tryParse(names[i]);
            Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
            if (block == null) {
                c.getSource().sendFailure(Component.literal("No block " + names[i]));
                return 0;
            }
            materials.put(CopycatSlabBlock.PARTS.get(i), block.defaultBlockState());
        }
        if (!(level.getBlockEntity(pos) instanceof MultiStateCopycatBlockEntity)) level.setBlock(pos, COPYCAT_SLAB.defaultBlockState(), 3);
        if (!(level.getBlockEntity(pos) instanceof MultiStateCopycatBlockEntity slab)) {
            c.getSource().sendFailure(Component.literal("Can't place a copycat slab there"));
            return 0;
        }
        slab.setMaterials(materials);
        c.getSource().sendSuccess(() -> Component.literal("The copycat slab wears " + materials.values().stream()
                .map(state -> BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()).toList()), false);
        return 1;
    }
}
