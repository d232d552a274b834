// Stand-in for the host class net.minecraft.server.commands.TellRawCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code tellraw <targets> <message>}: a system message to the players, as plain text. */
public final class TellRawCommand {
    private TellRawCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tellraw").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players()).then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(c -> {
                            List<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
                            // The message goes out as literal text, where the game's tellraw
                            // parses it as a text component, so JSON shows verbatim.
                            for (ServerPlayer player : targets) player.sendSystemMessage(Component.literal(StringArgumentType.getString(c, "message")));
                            return targets.size();
                        }))));
    }
}
