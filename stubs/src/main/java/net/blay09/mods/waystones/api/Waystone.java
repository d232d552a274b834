// Stand-in for Waystones' net.blay09.mods.waystones.api.Waystone: a waystone as the client knows it.
package net.blay09.mods.waystones.api;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface Waystone {
    UUID getWaystoneUid();

    Identifier getWaystoneType();

    boolean isTransient();

    boolean hasName();

    Component getName();

    BlockPos getPos();

    ResourceKey<Level> getDimension();
}
