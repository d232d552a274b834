// Stand-in for Chunky Border's Fabric entrypoint, org.popcraft.chunkyborder.ChunkyBorderFabric: starts the add-on's
// common and server parts.
package org.popcraft.chunkyborder;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

public final class ChunkyBorderFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        ChunkyBorder chunkyBorder = new ChunkyBorder();
        ChunkyBorderFabricClient.registerType();
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> chunkyBorder.register(dispatcher));
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> chunkyBorder.joined(handler.player));
    }
}
