// Stand-in for the host class net.minecraft.commands.arguments.blocks.BlockStateArgument.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** A block state as written, such as {@code minecraft:nether_portal[axis=z]}. */
public final class BlockStateArgument implements ArgumentType<BlockState> {
    public static BlockStateArgument block() {
        return new BlockStateArgument();
    }

    @Override
    public BlockState parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        // Stops at the first space and skips block data; the game's argument allows spaces in
        // brackets and reads data.
        return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, reader.getString().substring(start, reader.getCursor()), false).blockState();
    }

    public static BlockState getBlock(CommandContext<?> context, String name) {
        return context.getArgument(name, BlockState.class);
    }
}
