// Stand-in for the host class net.minecraft.server.commands.ExecuteCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.world.entity.Entity;

/**
 * {@code execute in <dimension> run <command>}: runs the command as the source, in that dimension;
 * {@code execute as <targets> run <command>}: runs it as each target, its answers going to the source.
 */
public final class ExecuteCommand {
    private ExecuteCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the in and as forms, each ending in run with the rest of the line parsed again as a
        // new command, are registered; the game's execute also has at, positioned, if, unless and
        // store.
        dispatcher.register(Commands.literal("execute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("in").then(Commands.argument("dimension", DimensionArgument.dimension())
                        .then(Commands.literal("run").then(Commands.argument("command", StringArgumentType.greedyString())
                                .executes(c -> dispatcher.execute(StringArgumentType.getString(c, "command"),
                                        c.getSource().withLevel(DimensionArgument.getDimension(c, "dimension"))))))))
                .then(Commands.literal("as").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.literal("run").then(Commands.argument("command", StringArgumentType.greedyString())
                                .executes(c -> {
                                    int done = 0;
                                    for (Entity target : EntityArgument.getEntities(c, "targets")) {
                                        done += dispatcher.execute(StringArgumentType.getString(c, "command"), c.getSource().withEntity(target));
                                    }
                                    return done;
                                }))))));
    }
}
