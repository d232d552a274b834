/*
 * Registers the share payload on both sides and the server lifecycle hooks. On server start,
 * ShareServer gets the config directory and WebMap gets the config and mods directories. WebMap
 * stops when the server is stopping, and ShareServer stops once it has stopped. Server-side sends
 * go through the sender lambda as share packets. On login, players whose connection supports the
 * share channel are registered with ShareServer as listening.
 */
package dev.selvevel.neoforge;

import dev.selvevel.share.ShareProtocol;
import dev.selvevel.share.ShareServer;
import dev.selvevel.web.WebMap;
import dev.selvevel.web.WebMapCommand;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Loads on both sides. It registers the share payload and the server hooks, and SelvevelNeoForge
 * adds the client-only parts.
 */
@Mod("selvevel")
public final class SelvevelNeoForgeCommon {

    public SelvevelNeoForgeCommon(IEventBus modBus) {
        modBus.addListener(RegisterPayloadHandlersEvent.class, SelvevelNeoForgeCommon::register);
        // The sender wraps raw data in a ShareProtocol.Packet and writes it straight to that
        // player's connection.
        ShareProtocol.sender((player, data) -> player.connection.send(new ShareProtocol.Packet(data)));
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> {
            ShareServer.started(event.getServer(), FMLPaths.CONFIGDIR.get());
            WebMap.started(event.getServer(), FMLPaths.CONFIGDIR.get(), FMLPaths.MODSDIR.get());
        });
        // WebMap shuts down at the earlier stopping phase, while ShareServer waits for the stopped
        // event.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> WebMap.stopped());
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> ShareServer.stopped(event.getServer()));
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class,
                event -> WebMapCommand.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            // Because the payload is optional, a client without it can join. The channel check
            // keeps such players from being registered as listeners.
            if (event.getEntity() instanceof ServerPlayer player
                    && player.connection.hasChannel(ShareProtocol.TYPE)) {
                ShareServer.listening(player);
            }
        });
    }

    private static void register(RegisterPayloadHandlersEvent event) {
        // Version "1" and optional() let peers that lack this payload still connect; they simply
        // cannot use the share channel.
        PayloadRegistrar registrar = event.registrar("1").optional();
        // The client-bound handler passes the data to ShareProtocol.toClient. The server-bound
        // handler forwards it to ShareServer.receive together with the sending player.
        registrar.playBidirectional(ShareProtocol.TYPE, ShareProtocol.CODEC,
                (payload, context) -> ShareProtocol.toClient(payload.data()),
                (payload, context) -> {
                    // Data is forwarded only when the context player is a ServerPlayer. Otherwise
                    // it is dropped.
                    if (context.player() instanceof ServerPlayer player) {
                        ShareServer.receive(player, payload.data());
                    }
                });
    }
}
