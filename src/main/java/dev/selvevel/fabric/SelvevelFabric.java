package dev.selvevel.fabric;

import dev.selvevel.Selvevel;
import dev.selvevel.SelvevelClient;
import dev.selvevel.MapSession;
import dev.selvevel.MinimapHud;
import dev.selvevel.addon.Addons;
import dev.selvevel.waypoint.WaypointHud;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.registry.RegistryIdRemapCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;

/** Fabric client entrypoint — wires Fabric's lifecycle events to the shared {@link SelvevelClient} code. */
public final class SelvevelFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Shared client setup runs before any Fabric hook below is registered.
        SelvevelClient.init();

        // addons are found through Fabric entrypoints named "selvevel"
        Addons.finder(() -> {
            var found = new java.util.ArrayList<Addons.Found>();
            for (var c : FabricLoader.getInstance()
                    .<dev.selvevel.api.SelvevelAddon>getEntrypointContainers("selvevel", dev.selvevel.api.SelvevelAddon.class)) {
                var meta = c.getProvider().getMetadata();
                // The method reference defers creating the addon instance until Addons asks for
                // it; only id and name are read here.
                found.add(new Addons.Found(meta.getId(), meta.getName(), c::getEntrypoint));
            }
            return found;
        });

        dev.selvevel.share.ShareClient.init();
        // The payload type must already be registered in both directions; Fabric runs
        // SelvevelFabricCommon, a main entrypoint, before this client entrypoint.
        ClientPlayNetworking.registerGlobalReceiver(dev.selvevel.share.ShareProtocol.TYPE, (payload, ctx) ->
                dev.selvevel.share.ShareProtocol.toClient(payload.data()));
        dev.selvevel.share.ShareProtocol.toServer(d -> ClientPlayNetworking.send(new dev.selvevel.share.ShareProtocol.Packet(d)));

        for (KeyMapping key : SelvevelClient.KEY_MAPPINGS) KeyMappingHelper.registerKeyMapping(key);

        // addFirst draws the waypoints beneath every other HUD layer; addLast draws the minimap
        // above them all.
        HudElementRegistry.addFirst(Selvevel.id("waypoints"), new WaypointHud());
        HudElementRegistry.addLast(Selvevel.id("minimap"), new MinimapHud());

        // feed every loaded chunk into the mapping module
        ClientChunkEvents.CHUNK_LOAD.register(MapSession::chunkLoaded);

        // block looks are cached against block ids; clear when those ids are renumbered
        RegistryIdRemapCallback.event(BuiltInRegistries.BLOCK)
                .register(state -> dev.selvevel.bake.BlockLooks.invalidate());

        // server-rule messages via the client's game-message event
        net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents.GAME.register((message, overlay) ->
                dev.selvevel.ServerRules.onServerMessage(message));

        // client-side waypoint sharing command
        net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> dev.selvevel.waypoint.WaypointShare.register(dispatcher));

        // switch world + save contexts when the connection ends (so the next world starts clean)
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Per-world state is dropped here so nothing carries over into the next world; the
            // JOIN handler runs the same sequence.
            dev.selvevel.ServerRules.onDisconnect();
            dev.selvevel.waypoint.WaypointStore.onLeave();
            dev.selvevel.addon.AddonLayers.onJoinOrLeave();
            dev.selvevel.Maps.onLeave();
            dev.selvevel.drawing.DrawingStore.onLeave();
            dev.selvevel.WorldKey.onJoinOrLeave();
            dev.selvevel.XaeroChannels.onJoinOrLeave();
            dev.selvevel.ChunkyBorders.clear();
            dev.selvevel.share.ShareClient.onJoinOrLeave();
            dev.selvevel.TrackedPlayers.clear();
            dev.selvevel.waypoint.Waystones.clear();
            dev.selvevel.Claims.clear();
        });
        // join resets the same contexts
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Same sequence and order as the DISCONNECT handler; keep the two lists in step when
            // adding a store.
            dev.selvevel.ServerRules.onDisconnect();
            dev.selvevel.waypoint.WaypointStore.onLeave();
            dev.selvevel.addon.AddonLayers.onJoinOrLeave();
            dev.selvevel.Maps.onLeave();
            dev.selvevel.drawing.DrawingStore.onLeave();
            dev.selvevel.WorldKey.onJoinOrLeave();
            dev.selvevel.XaeroChannels.onJoinOrLeave();
            dev.selvevel.ChunkyBorders.clear();
            dev.selvevel.share.ShareClient.onJoinOrLeave();
            dev.selvevel.TrackedPlayers.clear();
            dev.selvevel.waypoint.Waystones.clear();
            dev.selvevel.Claims.clear();
        });

        // Runs once, after every mod has initialized and the client has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> {
            dev.selvevel.XaeroChannels.register();
            dev.selvevel.ChunkyBorders.register();
        });
        // Xaero radar icons are reloaded with the client resources
        net.fabricmc.fabric.api.resource.v1.ResourceLoader
                .get(net.minecraft.server.packs.PackType.CLIENT_RESOURCES)
                .registerReloadListener(dev.selvevel.render.XaeroRadarIcons.ID, dev.selvevel.render.XaeroRadarIcons.LISTENER);

        // The map session is closed as the client shuts down.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> MapSession.close());
        // runs at the end of each client tick
        ClientTickEvents.END_CLIENT_TICK.register(SelvevelClient::tick);
    }
}
