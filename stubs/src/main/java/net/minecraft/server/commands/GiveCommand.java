// Stand-in for the host class net.minecraft.server.commands.GiveCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** {@code give <targets> <item> [count]}: the stand-in keeps no inventory, so the item goes to the main hand. */
public final class GiveCommand {
    private GiveCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players()).then(Commands.argument("item", ItemArgument.item())
                        .executes(c -> give(c.getSource(), EntityArgument.getPlayers(c, "targets"), ItemArgument.getItem(c, "item"), 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1)).executes(c -> give(c.getSource(),
                                EntityArgument.getPlayers(c, "targets"), ItemArgument.getItem(c, "item"),
                                IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int give(CommandSourceStack source, List<ServerPlayer> targets, Item item, int count) {
        // The main hand's stack is replaced by one stack of the full count, where the game's give
        // adds the items to the inventory, drops what doesn't fit and refuses counts over 100
        // stacks.
        for (ServerPlayer player : targets) player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item, count));
        String who = targets.size() == 1 ? targets.getFirst().getScoreboardName() : targets.size() + " players";
        source.sendSuccess(() -> Component.literal("Gave " + count + " [").append(item.getName()).append("] to " + who), true);
        return targets.size();
    }
}
