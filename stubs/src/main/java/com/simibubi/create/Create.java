// Stand-in for Create's mod class (the other mod, installed with --mods create): its blocks, contraptions, trains and /create.
package com.simibubi.create;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jspecify.annotations.Nullable;

/**
 * Registers the copycat blocks and the contraption entity, and /create: on NeoForge when the loader constructs
 * it, on Fabric in its main entrypoint.
 */
@Mod("create")
public final class Create implements ModInitializer {
    /** The material of an unfilled copycat. */
    public static Block COPYCAT_BASE;
    public static Block COPYCAT_STEP;
    public static EntityType<AbstractContraptionEntity> CONTRAPTION;
    /** The server's trains. */
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    /** Registers the blocks and the entity type; made by the loader only when the mod is installed. */
    public Create() {
        COPYCAT_BASE = Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("create", "copycat_base"),
                new Block(Block.Properties.of().mapColor(MapColor.METAL)));
        COPYCAT_STEP = Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("create", "copycat_step"),
                new CopycatBlock(Block.Properties.of().mapColor(MapColor.METAL).noOcclusion()));
        CONTRAPTION = Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("create", "contraption"),
                new EntityType<>(AbstractContraptionEntity::new, MobCategory.MISC, 1, 1));
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
    }

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> register(dispatcher));
    }

    /**
     * /create assemble X1 Y1 Z1 X2 Y2 Z2 [DX DZ]: the blocks in the box become a contraption, which then travels
     * DX DZ blocks at 5 blocks a second. /create train X Y Z CARRIAGES COLOUR NAME: a train of carriages 6 blocks
     * long eastwards from there, with its map colour (0 to 15) and name. /create copycat X Y Z BLOCK: a copycat step
     * there wearing the block, or, where one stands, a new material for it.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("create").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("assemble").then(xyz("x1", "y1", "z1", xyz("x2", "y2", "z2",
                        Commands.argument("dx", IntegerArgumentType.integer()).then(Commands.argument("dz", IntegerArgumentType.integer())
                                .executes(c -> assemble(c, IntegerArgumentType.getInteger(c, "dx"), IntegerArgumentType.getInteger(c, "dz")))),
                        c -> assemble(c, 0, 0)), null)))
                .then(Commands.literal("train").then(xyz("x", "y", "z", Commands.argument("carriages", IntegerArgumentType.integer(1, 16))
                        .then(Commands.argument("colour", IntegerArgumentType.integer(0, 15))
                                .then(Commands.argument("name", StringArgumentType.greedyString()).executes(Create::train))), null)))
                .then(Commands.literal("copycat").then(xyz("x", "y", "z", Commands.argument("block", StringArgumentType.greedyString())
                        .executes(Create::copycat), null))));
    }

    /** X Y Z arguments, then the rest; {@code run} runs the command when it ends at Z. */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> xyz(String x, String y, String z,
            ArgumentBuilder<CommandSourceStack, ?> then, @Nullable Command<CommandSourceStack> run) {
        RequiredArgumentBuilder<CommandSourceStack, Integer> last = Commands.argument(z, IntegerArgumentType.integer()).then(then);
        if (run != null) last.executes(run);
        return Commands.argument(x, IntegerArgumentType.integer()).then(Commands.argument(y, IntegerArgumentType.integer()).then(last));
    }

    private static BlockPos at(CommandContext<CommandSourceStack> c, String x, String y, String z) {
        return new BlockPos(IntegerArgumentType.getInteger(c, x), IntegerArgumentType.getInteger(c, y), IntegerArgumentType.getInteger(c, z));
    }

    private static int assemble(CommandContext<CommandSourceStack> c, int dx, int dz) {
        ServerLevel level = c.getSource().getLevel();
        BlockPos a = at(c, "x1", "y1", "z1");
        BlockPos b = at(c, "x2", "y2", "z2");
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        Contraption contraption = new Contraption();
        List<BlockPos> taken = new ArrayList<>();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    BlockEntity entity = level.getBlockEntity(pos);
                    contraption.add(pos.offset(-min.getX(), -min.getY(), -min.getZ()), state, entity == null ? null : entity.getUpdateTag());
                    taken.add(pos);
                }
            }
        }
        if (taken.isEmpty()) {
            c.getSource().sendFailure(Component.literal("There are no blocks to assemble"));
            return 0;
        }
        for (BlockPos pos : taken) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        AbstractContraptionEntity entity = CONTRAPTION.create(level);
        entity.setContraption(contraption);
        entity.setPos(min.getX(), min.getY(), min.getZ());
        int ticks = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 0.25);
        if (ticks > 0) entity.travel(new Vec3(dx / (double) ticks, 0, dz / (double) ticks), ticks);
        level.addFreshEntity(entity);
        c.getSource().sendSuccess(() -> Component.literal("Assembled a contraption of " + taken.size() + " blocks"), false);
        return 1;
    }

    private static int train(CommandContext<CommandSourceStack> c) {
        BlockPos start = at(c, "x", "y", "z");
        List<Carriage> carriages = new ArrayList<>();
        for (int i = 0; i < IntegerArgumentType.getInteger(c, "carriages"); i++) {
            carriages.add(new Carriage(new Vec3(start.getX() + 6 * i + 4.5, start.getY(), start.getZ() + 0.5),
                    new Vec3(start.getX() + 6 * i + 0.5, start.getY(), start.getZ() + 0.5), c.getSource().getLevel().dimension()));
        }
        Component name = Component.literal(StringArgumentType.getString(c, "name"));
        int colour = IntegerArgumentType.getInteger(c, "colour");
        Train train = new Train(UUID.randomUUID(), name, colour, carriages);
        // Besides this server-side record, the stub puts a second Train with the same id, name,
        // colour and carriage list straight into the client-side manager in the same process.
        // Create instead sends new trains to its clients in network packets.
        RAILWAYS.trains.put(train.id, train);
        // the server tells its clients of the new train
        CreateClient.RAILWAYS.trains.put(train.id, new Train(train.id, name, colour, carriages));
        c.getSource().sendSuccess(() -> Component.literal("Assembled the train ").append(name), false);
        return 1;
    }

    private static int copycat(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        BlockPos pos = at(c, "x", "y", "z");
        Identifier id = Identifier.tryParse(StringArgumentType.getString(c, "block"));
        Block material = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (material == null) {
            c.getSource().sendFailure(Component.literal("No block " + StringArgumentType.getString(c, "block")));
            return 0;
        }
        if (!(level.getBlockEntity(pos) instanceof CopycatBlockEntity)) level.setBlock(pos, COPYCAT_STEP.defaultBlockState(), 3);
        if (!(level.getBlockEntity(pos) instanceof CopycatBlockEntity copycat)) {
            c.getSource().sendFailure(Component.literal("Can't place a copycat there"));
            return 0;
        }
        copycat.setMaterial(material.defaultBlockState());
        c.getSource().sendSuccess(() -> Component.literal("The copycat wears " + id), false);
        return 1;
    }
}
