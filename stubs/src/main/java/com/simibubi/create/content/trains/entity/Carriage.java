// Stand-in for Create's train carriage (the other mod): where its two bogeys stand.
package com.simibubi.create.content.trains.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** One carriage: its leading and trailing bogey and the dimension it's in. */
public record Carriage(Vec3 leading, Vec3 trailing, ResourceKey<Level> dimension) {
}
