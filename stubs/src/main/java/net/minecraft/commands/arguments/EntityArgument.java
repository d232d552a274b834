// Stand-in for the host class net.minecraft.commands.arguments.EntityArgument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Names entities: {@code @s} the source, {@code @p} the nearest player, {@code @a} every player, {@code @e}
 * every entity, or a player by name.
 */
public final class EntityArgument implements ArgumentType<String> {
    private final boolean playersOnly;

    private EntityArgument(boolean playersOnly) {
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entities() {
        return new EntityArgument(false);
    }

    public static EntityArgument players() {
        return new EntityArgument(true);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String selector = reader.getString().substring(start, reader.getCursor());
        // Only the four bare selectors or a name are accepted here: no @r or @n, no bracketed
        // filters and no UUIDs, all of which the game's parser reads.
        if (selector.isEmpty() || selector.startsWith("@") && !List.of("@s", "@p", "@a", "@e").contains(selector)
                || playersOnly && selector.equals("@e")) {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Invalid entity selector '" + selector + "'", reader);
        }
        return selector;
    }

    /** The entities named; none is an error. */
    public static List<Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String selector = context.getArgument(name, String.class);
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        List<Entity> found = new ArrayList<>();
        switch (selector) {
            case "@s" -> {
                if (source.getEntity() != null) found.add(source.getEntity());
            }
            case "@p" -> players.stream().filter(p -> p.level() == source.getLevel())
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).ifPresent(found::add);
            case "@a" -> found.addAll(players);
            case "@e" -> {
                for (ServerLevel level : source.getServer().getAllLevels()) level.getAllEntities().forEach(found::add);
            }
            // A name must match exactly, case included; the game's lookup of a player by name
            // ignores case.
            default -> players.stream().filter(p -> p.getScoreboardName().equals(selector)).forEach(found::add);
        }
        if (found.isEmpty()) throw new CommandSyntaxException(selector.startsWith("@") ? "No entity was found" : "No player was found");
        return found;
    }

    /** The players named; none is an error. */
    public static List<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getEntities(context, name)) if (entity instanceof ServerPlayer player) players.add(player);
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }
}
