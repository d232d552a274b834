// Stand-in for the host class net.minecraft.server.commands.SetBlockCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** {@code setblock <x y z> <block>}: puts the block in the source's level. */
public final class SetBlockCommand {
    private SetBlockCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the plain form is registered, with no replace, destroy or keep mode, and decimal
        // coordinates are taken and rounded down to their block, unlike the game's setblock.
        dispatcher.register(Commands.literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("pos", Vec3Argument.vec3(false)).then(Commands.argument("block", BlockStateArgument.block())
                        .executes(c -> set(c.getSource(), BlockPos.containing(Vec3Argument.getVec3(c, "pos")),
                                BlockStateArgument.getBlock(c, "block"))))));
    }

    private static int set(CommandSourceStack source, BlockPos pos, BlockState state) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        if (!level.hasChunkAt(pos)) throw new CommandSyntaxException("That position is not loaded");
        if (!level.setBlock(pos, state, 2)) throw new CommandSyntaxException("Could not set the block");
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }
}
