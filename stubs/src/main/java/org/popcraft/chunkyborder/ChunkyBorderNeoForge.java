// Stand-in for Chunky Border's NeoForge mod class, org.popcraft.chunkyborder.ChunkyBorderNeoForge: starts the add-on's
// server and client parts.
package org.popcraft.chunkyborder;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@Mod("chunkyborder")
public final class ChunkyBorderNeoForge {
    public ChunkyBorderNeoForge(Dist dist) {
        ChunkyBorder chunkyBorder = new ChunkyBorder();
        ChunkyBorderFabricClient.registerType();
        if (dist == Dist.CLIENT) new ChunkyBorderFabricClient().onInitializeClient();
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> chunkyBorder.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> chunkyBorder.joined((ServerPlayer) event.getEntity()));
    }
}
