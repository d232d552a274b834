// Stand-in for Create's carriage entity (the other mod): a contraption that is one carriage of a train.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Which train it belongs to, and its place in that train. */
public class CarriageContraptionEntity extends AbstractContraptionEntity {
    public @Nullable UUID trainId;
    public int carriageIndex;

    public CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
