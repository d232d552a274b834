// Stand-in for the host class net.minecraft.world.item.BlockItem.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

/** An item that places a block; the block is looked up when first asked for, so items can be made before blocks. */
public class BlockItem extends Item {
    private final Supplier<Block> block;

    public BlockItem(Supplier<Block> block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block.get();
    }

    @Override
    public String getDescriptionId() {
        return getBlock().getDescriptionId();
    }
}
