// Stand-in for the host class net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** The stand-in's blocks, registered under the game's namespace. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of().mapColor(MapColor.STONE)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of().mapColor(MapColor.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of().mapColor(MapColor.DIRT)));
    public static final Block SAND = register("sand", new Block(Block.Properties.of().mapColor(MapColor.SAND)));
    public static final Block GRAVEL = register("gravel", new Block(Block.Properties.of().mapColor(MapColor.STONE)));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of().mapColor(MapColor.STONE)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Block.Properties.of().mapColor(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Block.Properties.of().mapColor(MapColor.FIRE).lightLevel(_ -> 15)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Block.Properties.of().mapColor(MapColor.WOOD)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Block.Properties.of().mapColor(MapColor.PLANT).noOcclusion()));
    public static final Block OAK_FENCE = register("oak_fence", new Block(Block.Properties.of().mapColor(MapColor.WOOD).noOcclusion()));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new Block(Block.Properties.of().mapColor(MapColor.WOOD).noOcclusion()));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Block.Properties.of().mapColor(MapColor.PLANT).noCollision()));
    /**
     * Snow has no collision at any layer count here; in the game snow layers above one do collide.
     */
    public static final Block SNOW = register("snow", new SnowLayerBlock(Block.Properties.of().mapColor(MapColor.SNOW).noCollision()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Block.Properties.of().mapColor(MapColor.SNOW)));
    public static final Block TORCH = register("torch", new Block(Block.Properties.of().noCollision().lightLevel(_ -> 14)));
    public static final Block GLOWSTONE = register("glowstone", new Block(Block.Properties.of().mapColor(MapColor.SAND).lightLevel(_ -> 15)));
    public static final Block RED_BED = register("red_bed", new AbstractBedBlock(Block.Properties.of().mapColor(MapColor.COLOR_RED).blockEntity()));
    public static final Block OBSIDIAN = register("obsidian", new Block(Block.Properties.of().mapColor(MapColor.COLOR_BLACK)));
    public static final Block NETHERRACK = register("netherrack", new Block(Block.Properties.of().mapColor(MapColor.NETHER)));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Block.Properties.of().noCollision().lightLevel(_ -> 11)));
    public static final Block END_STONE = register("end_stone", new Block(Block.Properties.of().mapColor(MapColor.SAND)));
    public static final Block END_PORTAL = register("end_portal", new Block(Block.Properties.of().mapColor(MapColor.COLOR_BLACK).noCollision().lightLevel(_ -> 15).blockEntity()));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new EndPortalFrameBlock(Block.Properties.of().mapColor(MapColor.COLOR_ORANGE).lightLevel(_ -> 1)));
    public static final Block END_GATEWAY = register("end_gateway", new Block(Block.Properties.of().mapColor(MapColor.COLOR_BLACK).noCollision().lightLevel(_ -> 15).blockEntity()));

    static {
        Registry<Block> blocks = BuiltInRegistries.BLOCK;
        // Each tag is bound here to one block in code; in the game tags come from data-pack tag
        // files and hold many blocks, such as every kind of log.
        blocks.bindTag(BlockTags.LOGS, OAK_LOG);
        blocks.bindTag(BlockTags.LEAVES, OAK_LEAVES);
        blocks.bindTag(BlockTags.FENCES, OAK_FENCE);
        blocks.bindTag(BlockTags.FENCE_GATES, OAK_FENCE_GATE);
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }

    /** Forces the blocks to be made and registered. */
    public static void bootstrap() {
    }
}
