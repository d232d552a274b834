// Stand-in for the host class net.minecraft.world.level.material.Fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(() -> Blocks.AIR, true));
    public static final Fluid WATER = register("water", new Fluid(() -> Blocks.WATER, false));
    public static final Fluid LAVA = register("lava", new Fluid(() -> Blocks.LAVA, false));

    static {
        BuiltInRegistries.FLUID.bindTag(FluidTags.WATER, WATER);
        BuiltInRegistries.FLUID.bindTag(FluidTags.LAVA, LAVA);
    }

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }

    public static void bootstrap() {
    }
}
