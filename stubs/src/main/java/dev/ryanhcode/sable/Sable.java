// Stand-in for Sable's mod class (the other mod, installed with --mods sable): /sable assemble makes a sub-level.
package dev.ryanhcode.sable;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Registers /sable: on NeoForge when the loader constructs it, on Fabric in its main entrypoint. */
@Mod("sable")
public final class Sable implements ModInitializer {
    public Sable() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
    }

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> register(dispatcher));
    }

    /**
     * /sable assemble X1 Y1 Z1 X2 Y2 Z2 YAW: the blocks in the box move into a new plot and become a sub-level that
     * stands where they stood, turned YAW degrees about its min corner.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("sable").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("assemble").then(Commands.argument("x1", IntegerArgumentType.integer())
                        .then(Commands.argument("y1", IntegerArgumentType.integer()).then(Commands.argument("z1", IntegerArgumentType.integer())
                                .then(Commands.argument("x2", IntegerArgumentType.integer()).then(Commands.argument("y2", IntegerArgumentType.integer())
                                        .then(Commands.argument("z2", IntegerArgumentType.integer()).then(Commands.argument("yaw", IntegerArgumentType.integer())
                                                .executes(Sable::assemble))))))))));
    }

    private static int assemble(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().getLevel();
        int x1 = IntegerArgumentType.getInteger(c, "x1"), y1 = IntegerArgumentType.getInteger(c, "y1"), z1 = IntegerArgumentType.getInteger(c, "z1");
        int x2 = IntegerArgumentType.getInteger(c, "x2"), y2 = IntegerArgumentType.getInteger(c, "y2"), z2 = IntegerArgumentType.getInteger(c, "z2");
        BlockPos min = new BlockPos(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2));
        BlockPos max = new BlockPos(Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
        SubLevelContainer container = SubLevelContainer.of(level);
        BlockPos plotMin = new BlockPos((SubLevelContainer.FIRST_PLOT + (container.getAllSubLevels().size() << SubLevelContainer.LOG_PLOT_SIZE)) << 4,
                min.getY(), SubLevelContainer.FIRST_PLOT << 4);
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockState state = level.getBlockState(new BlockPos(x, y, z));
                    if (!state.isAir()) blocks.put(plotMin.offset(x - min.getX(), y - min.getY(), z - min.getZ()), state);
                }
            }
        }
        if (blocks.isEmpty()) {
            c.getSource().sendFailure(Component.literal("There are no blocks to assemble"));
            return 0;
        }
        for (BlockPos pos : blocks.keySet()) {
            level.setBlock(pos.offset(min.getX() - plotMin.getX(), 0, min.getZ() - plotMin.getZ()), Blocks.AIR.defaultBlockState(), 3);
        }
        BlockPos plotMax = plotMin.offset(max.getX() - min.getX(), max.getY() - min.getY(), max.getZ() - min.getZ());
        LevelPlot plot = new LevelPlot(new BoundingBox3ic(plotMin.getX(), plotMin.getY(), plotMin.getZ(), plotMax.getX(), plotMax.getY(), plotMax.getZ()));
        Pose3dc pose = new Pose3dc(new Vec3(min.getX(), min.getY(), min.getZ()), IntegerArgumentType.getInteger(c, "yaw"),
                new Vec3(plotMin.getX(), plotMin.getY(), plotMin.getZ()));
        UUID id = UUID.randomUUID();
        place(level, blocks);
        container.getAllSubLevels().add(new SubLevel(id, plot, pose));
        // the server sends the new sub-level and its plot's chunks to the client that shows the level
        ClientLevel client = Minecraft.getInstance().level;
        if (client != null && client.dimension() == level.dimension()) {
            place(client, blocks);
            SubLevelContainer.of(client).getAllSubLevels().add(new ClientSubLevel(id, plot, pose));
        }
        c.getSource().sendSuccess(() -> Component.literal("Assembled a sub-level of " + blocks.size() + " blocks"), false);
        return 1;
    }

    /** Puts the blocks in plot space, making the plot's chunks as needed. */
    private static void place(Level level, Map<BlockPos, BlockState> blocks) {
        blocks.forEach((pos, state) -> {
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) level.addChunk(level.createChunk(pos.getX() >> 4, pos.getZ() >> 4));
            level.getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, false);
        });
    }
}
