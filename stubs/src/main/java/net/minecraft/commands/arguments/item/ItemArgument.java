// Stand-in for the host class net.minecraft.commands.arguments.item.ItemArgument.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** An item by its id, such as {@code minecraft:torch}. */
public final class ItemArgument implements ArgumentType<Item> {
    public static ItemArgument item() {
        return new ItemArgument();
    }

    @Override
    public Item parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        // Only a bare id is read and the item itself returned; the game's argument also reads
        // components and yields an item input.
        String name = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(name);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Unknown item '" + name + "'", reader);
        }
        return BuiltInRegistries.ITEM.getValue(id);
    }

    public static Item getItem(CommandContext<?> context, String name) {
        return context.getArgument(name, Item.class);
    }
}
