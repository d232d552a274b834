package dev.selvevel.fabric;

import net.fabricmc.api.ModInitializer;

/**
 * Entrypoints that run on BOTH sides, so this works for integrated-server play and dedicated servers alike.
 */
public final class SelvevelFabricCommon implements ModInitializer {

    /**
     * On the client this runs before SelvevelFabric, so the share payload type exists before the
     * client receiver is registered.
     */
    @Override
    public void onInitialize() {
        // start sharing and the web map with the server; stop them with it
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            // Both services read their files from the shared config directory; the web map also
            // gets the mods folder.
            dev.selvevel.share.ShareServer.started(s, net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir());
            dev.selvevel.web.WebMap.started(s, net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir(),
                    net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().resolve("mods"));
        });
        // The web map stops while the server is still stopping; sharing stops only once it has
        // fully stopped.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPING.register(s -> dev.selvevel.web.WebMap.stopped());
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPED.register(dev.selvevel.share.ShareServer::stopped);

        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register((d, c, e) -> dev.selvevel.web.WebMapCommand.register(d));

        // the share payload is registered in both directions and received on the server
        net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.clientboundPlay()
                .register(dev.selvevel.share.ShareProtocol.TYPE, dev.selvevel.share.ShareProtocol.CODEC);
        // Both directions are registered on every side; sending or receiving an unregistered
        // payload type fails.
        net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.serverboundPlay()
                .register(dev.selvevel.share.ShareProtocol.TYPE, dev.selvevel.share.ShareProtocol.CODEC);
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.registerGlobalReceiver(
                dev.selvevel.share.ShareProtocol.TYPE, (payload, ctx) ->
                        dev.selvevel.share.ShareServer.receive(ctx.player(), payload.data()));
        // Server-side sends wrap the raw data in the same Packet type the client receives.
        dev.selvevel.share.ShareProtocol.sender((player, data) ->
                net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(
                        player, new dev.selvevel.share.ShareProtocol.Packet(data)));

        // players whose client can receive share packets are marked as listening
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Only players whose client registered a receiver for this payload are marked as
            // listening; clients without it are skipped.
            if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
                    .canSend(handler, dev.selvevel.share.ShareProtocol.TYPE))
                dev.selvevel.share.ShareServer.listening(handler.player);
        });
    }
}
