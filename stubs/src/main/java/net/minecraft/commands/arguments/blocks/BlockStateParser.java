// Stand-in for the host class net.minecraft.commands.arguments.blocks.BlockStateParser.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/** Reads and writes a block state as text: {@code namespace:block[property=value,...]}. */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties,
            @Nullable CompoundTag nbt) {
    }

    public static String serialize(BlockState state) {
        StringBuilder out = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) {
            StringJoiner values = new StringJoiner(",", "[", "]");
            for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
                values.add(entry.getKey().getName() + "=" + valueName(entry.getKey(), entry.getValue()));
            }
            out.append(values);
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** Parses a block state; properties not given keep the block's defaults. Block data in braces is not read. */
    public static BlockResult parseForBlock(Registry<Block> blocks, String text, boolean allowNbt)
            throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String name = text.substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(name);
        Block block = id == null || !blocks.containsKey(id) ? null : blocks.getValue(id);
        if (block == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Unknown block type '" + name + "'", reader);
        }
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> given = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                String key = reader.readUnquotedString();
                Property<?> property = block.getStateDefinition().getProperty(key);
                if (property == null) throw CommandSyntaxException.create("Block " + id + " does not have property '" + key + "'", reader);
                if (given.containsKey(property)) throw CommandSyntaxException.create("Property '" + key + "' can only be set once", reader);
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                String value = reader.readUnquotedString();
                state = withValue(state, property, value, reader);
                given.put(property, state.getValues().get(property));
                reader.skipWhitespace();
                // A pair not followed by a comma just runs into the next key; the game's parser
                // throws unless a comma or the closing bracket comes next.
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        if (reader.canRead()) {
            // With allowNbt set, the game reads block data in braces; this stub rejects it either
            // way.
            throw CommandSyntaxException.create(allowNbt && reader.peek() == '{'
                    ? "Block data is not read here" : "Unexpected trailing text", reader);
        }
        return new BlockResult(state, given, null);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value,
            StringReader reader) throws CommandSyntaxException {
        T parsed = property.getValue(value).orElse(null);
        if (parsed == null) {
            throw CommandSyntaxException.create("Block property '" + property.getName() + "' can't take '" + value + "'", reader);
        }
        return state.setValue(property, parsed);
    }

    private static boolean isIdChar(char c) {
        return c == ':' || c == '/' || StringReader.isAllowedInUnquotedString(c);
    }
}
