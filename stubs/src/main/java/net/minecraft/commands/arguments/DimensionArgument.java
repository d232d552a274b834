// Stand-in for the host class net.minecraft.commands.arguments.DimensionArgument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

/** A dimension by its id, such as {@code minecraft:the_nether}. */
public final class DimensionArgument implements ArgumentType<Identifier> {
    public static DimensionArgument dimension() {
        return new DimensionArgument();
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        // The id runs to the next space, whereas Minecraft's own parser stops at the first
        // character an id may not contain.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        Identifier id = Identifier.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Invalid ID", reader);
        }
        return id;
    }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Identifier id = context.getArgument(name, Identifier.class);
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) throw new CommandSyntaxException("Unrecognized dimension " + id);
        return level;
    }
}
