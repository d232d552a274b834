// Stand-in for the host class net.minecraft.world.item.Items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

/** The stand-in's items; block items name their blocks lazily. */
public final class Items {
    /**
     * Air is a plain BlockItem here; Minecraft registers air with its own air item class.
     */
    public static final Item AIR = register("air", new BlockItem(() -> Blocks.AIR, new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(() -> Blocks.STONE, new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(() -> Blocks.DIRT, new Item.Properties()));
    public static final Item GRASS_BLOCK = register("grass_block", new BlockItem(() -> Blocks.GRASS_BLOCK, new Item.Properties()));
    public static final Item TORCH = register("torch", new BlockItem(() -> Blocks.TORCH, new Item.Properties()));
    public static final Item GLOWSTONE = register("glowstone", new BlockItem(() -> Blocks.GLOWSTONE, new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item MAP = register("map", new Item(new Item.Properties()));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().stacksTo(1)));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }

    /** Forces the items to be made and registered. */
    public static void bootstrap() {
    }
}
