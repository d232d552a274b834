// Stand-in for the host class net.minecraft.server.commands.KillCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** {@code kill [targets]}: a player dies, any other entity is removed. */
public final class KillCommand {
    private KillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> kill(c.getSource(), List.of(self(c.getSource()))))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .executes(c -> kill(c.getSource(), EntityArgument.getEntities(c, "targets")))));
    }

    private static Entity self(CommandSourceStack source) throws CommandSyntaxException {
        if (source.getEntity() == null) throw new CommandSyntaxException("An entity is required to run this command here");
        return source.getEntity();
    }

    private static int kill(CommandSourceStack source, List<Entity> targets) {
        for (Entity entity : targets) {
            // A player dies, but any other entity is only discarded, with no death or drops, where
            // the game's kill makes every living target die the same way.
            if (entity instanceof ServerPlayer player) player.die(Component.literal(player.getScoreboardName() + " was killed"));
            else entity.discard();
        }
        String who = targets.size() == 1 ? targets.getFirst().getName().getString() : targets.size() + " entities";
        source.sendSuccess(() -> Component.literal("Killed " + who), true);
        return targets.size();
    }
}
