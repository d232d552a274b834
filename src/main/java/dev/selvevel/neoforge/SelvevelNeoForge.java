/*
 * Wires the mod into the NeoForge client. The constructor initialises client state and plugs in an
 * addon finder that scans mod annotation data. It routes outgoing share data to the current server
 * connection and registers listeners on the mod bus (setup, key mappings, render pipelines, GUI
 * layers, payload handlers, reload listeners). It also registers listeners on the game bus (chunk
 * loads, system chat, client commands, login and logout, shutdown, ticks). Login and logout call
 * the same set of per-session reset hooks, and login also invalidates BlockLooks.
 */
package dev.selvevel.neoforge;

import dev.selvevel.ChunkyBorders;
import dev.selvevel.Claims;
import dev.selvevel.Selvevel;
import dev.selvevel.SelvevelClient;
import dev.selvevel.MapSession;
import dev.selvevel.Maps;
import dev.selvevel.MinimapHud;
import dev.selvevel.ServerRules;
import dev.selvevel.Settings;
import dev.selvevel.SettingsScreen;
import dev.selvevel.TrackedPlayers;
import dev.selvevel.WorldKey;
import dev.selvevel.XaeroChannels;
import dev.selvevel.addon.AddonLayers;
import dev.selvevel.addon.Addons;
import dev.selvevel.api.SelvevelEntrypoint;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.drawing.DrawingStore;
import dev.selvevel.render.SelvevelPipelines;
import dev.selvevel.render.XaeroRadarIcons;
import dev.selvevel.share.ShareClient;
import dev.selvevel.share.ShareProtocol;
import dev.selvevel.waypoint.WaypointHud;
import dev.selvevel.waypoint.WaypointShare;
import dev.selvevel.waypoint.WaypointStore;
import dev.selvevel.waypoint.Waystones;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

/**
 * Client-only entry point. Because dist is CLIENT, a dedicated server never runs this constructor.
 * SelvevelNeoForgeCommon handles both sides.
 */
@Mod(value = "selvevel", dist = Dist.CLIENT)
public final class SelvevelNeoForge {

    public SelvevelNeoForge(IEventBus modBus, ModContainer container) {
        SelvevelClient.init();
        // The finder lambda does nothing until Addons invokes it. Then it walks every mod file's
        // scan data and hands each class annotated with SelvevelEntrypoint to Addons.scanned,
        // together with the ids and display names of the mods in that file.
        Addons.finder(() -> {
            // Scan data stores annotation types as ASM Types rather than loaded classes, so the
            // marker is compared in that form and no addon class is loaded just to test it.
            Type marker = Type.getType(SelvevelEntrypoint.class);
            List<Addons.Found> found = new ArrayList<>();
            for (ModFileScanData scan : ModList.get().getAllScanData()) {
                // One mod file can declare several mods, so ids and names are built as parallel
                // lists in the same order. For example, a file with two mods gives two ids and two
                // names, matched by index.
                List<IModInfo> infos = scan.getIModInfoData().stream().flatMap(file -> file.getMods().stream()).toList();
                List<String> mods = infos.stream().map(IModInfo::getModId).toList();
                List<String> names = infos.stream().map(IModInfo::getDisplayName).toList();
                for (ModFileScanData.AnnotationData annotation : scan.getAnnotations()) {
                    // Annotations of any other type in the same file are skipped.
                    if (!marker.equals(annotation.annotationType())) continue;
                    // getClassName gives the dotted binary name. A null result means Addons
                    // rejected the class, and it is left out of the returned list.
                    Addons.Found one = Addons.scanned(mods, names, annotation.clazz().getClassName());
                    if (one != null) found.add(one);
                }
            }
            return found;
        });
        ShareClient.init();
        // Outgoing share data is sent as a ShareProtocol.Packet only while a connection exists.
        // With no connection, for example on the title screen, the data is dropped without error.
        ShareProtocol.toServer(data -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) connection.send(new ShareProtocol.Packet(data));
        });
        // Lets the mod list open SettingsScreen, passing the screen to return to when it closes.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (mod, parent) -> new SettingsScreen(parent));
        // enqueueWork defers Settings::get to the main thread, so settings are first loaded during
        // client setup rather than on a parallel setup thread.
        modBus.addListener(FMLClientSetupEvent.class, event -> event.enqueueWork(Settings::get));
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> {
            // The category is registered before the key mappings that refer to it.
            event.registerCategory(SelvevelClient.CATEGORY);
            SelvevelClient.KEY_MAPPINGS.forEach(event::register);
        });
        modBus.addListener(RegisterRenderPipelinesEvent.class, event -> {
            event.registerPipeline(SelvevelPipelines.FOG);
            event.registerPipeline(SelvevelPipelines.FOG_LAYER);
            event.registerPipeline(SelvevelPipelines.TILE);
            event.registerPipeline(SelvevelPipelines.TILE_NIGHT);
        });
        // Each HUD object is created once here and captured by its layer lambda. Waypoints are
        // drawn below every other layer and the minimap above every other layer.
        modBus.addListener(RegisterGuiLayersEvent.class, event -> {
            WaypointHud waypoints = new WaypointHud();
            MinimapHud minimap = new MinimapHud();
            event.registerBelowAll(Selvevel.id("waypoints"),
                    (graphics, deltaTracker) -> waypoints.extractRenderState(graphics, deltaTracker));
            event.registerAboveAll(Selvevel.id("minimap"),
                    (graphics, deltaTracker) -> minimap.extractRenderState(graphics, deltaTracker));
        });
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> {
            LevelAccessor levelAccess = event.getLevel();
            // Only client-side loads reach MapSession. Server levels are ignored.
            if (!(levelAccess instanceof ClientLevel level)) return;
            ChunkAccess chunkAccess = event.getChunk();
            // Chunks that are not full LevelChunks are skipped, since chunkLoaded takes a
            // LevelChunk.
            if (!(chunkAccess instanceof LevelChunk chunk)) return;
            // Loads that arrive after the game has stopped running are ignored.
            if (!Minecraft.getInstance().isRunning()) return;
            MapSession.chunkLoaded(level, chunk);
        });
        // HIGHEST priority with receiveCanceled set to true means ServerRules sees every system
        // message, even one another listener cancels.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, ClientChatReceivedEvent.System.class,
                event -> ServerRules.onServerMessage(event.getMessage()));
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class,
                event -> WaypointShare.register(event.getDispatcher()));
        // Logout clears each per-server store so nothing from this server remains once the player
        // leaves.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
            ServerRules.onDisconnect();
            WaypointStore.onLeave();
            AddonLayers.onJoinOrLeave();
            Maps.onLeave();
            DrawingStore.onLeave();
            WorldKey.onJoinOrLeave();
            XaeroChannels.onJoinOrLeave();
            ChunkyBorders.clear();
            ShareClient.onJoinOrLeave();
            TrackedPlayers.clear();
            Waystones.clear();
            Claims.clear();
        });
        // Login repeats the logout resets, so a session starts from cleared state even if no
        // logout event ran before it.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, event -> {
            ServerRules.onDisconnect();
            WaypointStore.onLeave();
            AddonLayers.onJoinOrLeave();
            Maps.onLeave();
            DrawingStore.onLeave();
            WorldKey.onJoinOrLeave();
            // Only login invalidates BlockLooks. Logout leaves it as it is.
            BlockLooks.invalidate();
            XaeroChannels.onJoinOrLeave();
            ChunkyBorders.clear();
            ShareClient.onJoinOrLeave();
            TrackedPlayers.clear();
            Waystones.clear();
            Claims.clear();
        });
        // LOWEST priority runs these channel registrations after any higher-priority
        // payload-handler listeners on the mod bus. False means a cancelled event is not delivered
        // to them.
        modBus.addListener(EventPriority.LOWEST, false, RegisterPayloadHandlersEvent.class, event -> XaeroChannels.register());
        modBus.addListener(EventPriority.LOWEST, false, RegisterPayloadHandlersEvent.class, event -> ChunkyBorders.register());
        modBus.addListener(AddClientReloadListenersEvent.class,
                event -> event.addListener(XaeroRadarIcons.ID, XaeroRadarIcons.LISTENER));
        // MapSession is closed when the game shuts down.
        NeoForge.EVENT_BUS.addListener(GameShuttingDownEvent.class, event -> MapSession.close());
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            Minecraft mc = Minecraft.getInstance();
            // The tick is forwarded only while the game is running, matching the chunk-load guard
            // above.
            if (mc.isRunning()) SelvevelClient.tick(mc);
        });
    }
}
