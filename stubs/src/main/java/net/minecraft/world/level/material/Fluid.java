// Stand-in for the host class net.minecraft.world.level.material.Fluid.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A kind of fluid; its block is looked up when first asked for, so fluids can be made before blocks. */
public class Fluid {
    private final Supplier<Block> block;
    private final FluidState defaultState;

    public Fluid(Supplier<Block> block, boolean empty) {
        this.block = block;
        this.defaultState = new FluidState(this, empty ? 0 : 8);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public Block legacyBlock() {
        Block b = block.get();
        return b == null ? Blocks.AIR : b;
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.get(BuiltInRegistries.FLUID.getId(this)).orElseThrow();
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
