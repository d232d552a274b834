// Stand-in for the host class net.minecraft.server.commands.ExecuteCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;

/** {@code execute in <dimension> run <command>}: runs the command as the source, in that dimension. */
public final class ExecuteCommand {
    private ExecuteCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("execute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("in").then(Commands.argument("dimension", DimensionArgument.dimension())
                        .then(Commands.literal("run").then(Commands.argument("command", StringArgumentType.greedyString())
                                .executes(c -> dispatcher.execute(StringArgumentType.getString(c, "command"),
                                        c.getSource().withLevel(DimensionArgument.getDimension(c, "dimension")))))))));
    }
}
