// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundAddEntityPacket.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;

/** Tells the client of an entity it should show: what and where, with the entity's extra spawn data. */
public record ClientboundAddEntityPacket(UUID uuid, EntityType<?> type, double x, double y, double z, float yRot,
        CompoundTag spawnData) {
}
