// Stand-in for the host class net.minecraft.world.level.dimension.DimensionType.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.level.Level;

/** The fixed traits of a kind of dimension. */
public record DimensionType(boolean hasFixedTime, boolean hasSkyLight, boolean hasCeiling, double coordinateScale,
                            int minY, int height, int logicalHeight, BedRule bedRule) {
    public static final DimensionType OVERWORLD = new DimensionType(false, true, false, 1.0, -64, 384, 384, BedRule.CAN_SLEEP_WHEN_DARK);
    public static final DimensionType NETHER = new DimensionType(true, false, true, 8.0, 0, 256, 128, BedRule.EXPLODES);
    public static final DimensionType END = new DimensionType(true, false, false, 1.0, 0, 256, 256, BedRule.EXPLODES);
    public static final ResourceKey<DimensionType> OVERWORLD_LOCATION = key("overworld");
    public static final ResourceKey<DimensionType> NETHER_LOCATION = key("the_nether");
    public static final ResourceKey<DimensionType> END_LOCATION = key("the_end");

    private static ResourceKey<DimensionType> key(String name) {
        return ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION_TYPE, Identifier.withDefaultNamespace(name));
    }

    /** Fills a dimension type registry with the three standard types. */
    public static void bootstrap(Registry<DimensionType> registry) {
        Registry.register(registry, OVERWORLD_LOCATION.identifier(), OVERWORLD);
        Registry.register(registry, NETHER_LOCATION.identifier(), NETHER);
        Registry.register(registry, END_LOCATION.identifier(), END);
    }

    /** Where a dimension's data lives inside a world folder. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.OVERWORLD) return worldFolder;
        if (dimension == Level.NETHER) return worldFolder.resolve("DIM-1");
        if (dimension == Level.END) return worldFolder.resolve("DIM1");
        Identifier id = dimension.identifier();
        return worldFolder.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }
}
