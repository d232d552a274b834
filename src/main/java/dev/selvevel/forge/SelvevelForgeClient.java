/*
 * Hooks the shared client code into Forge. init first runs SelvevelClient.init, then registers
 * listeners on two buses: lifecycle listeners on the mod bus and gameplay listeners on the global
 * Forge bus. Mod-bus listeners do one-time setup: key mappings, the minimap overlay, the radar
 * icon reload listener and channel registration, some of it queued with enqueueWork. Forge-bus
 * listeners pass chunk loads, system chat, client commands and end-of-tick updates into the map,
 * rules and waypoint code. Logging in and logging out both go through joinedOrLeft, and game
 * shutdown closes the map session.
 */
package dev.selvevel.forge;

import dev.selvevel.Claims;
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
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.drawing.DrawingStore;
import dev.selvevel.render.XaeroRadarIcons;
import dev.selvevel.waypoint.WaypointShare;
import dev.selvevel.waypoint.WaypointStore;
import dev.selvevel.waypoint.Waystones;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.GameShuttingDownEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Forge wiring for {@link SelvevelClient}: events, the config screen and the minimap overlay. */
final class SelvevelForgeClient {
    private SelvevelForgeClient() {
    }

    /**
     * Call this once, from the mod constructor. It reads the mod bus from the current mod loading
     * context.
     */
    static void init() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // This runs before any listener is added, so its setup is finished before any event below
        // can reach the shared code.
        SelvevelClient.init();

        // "Configure" button in Forge's mod list opens our settings screen.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new SettingsScreen(parent)));

        // enqueueWork runs Settings.get on the main thread after the parallel setup phase. The
        // returned value is discarded.
        modBus.addListener(EventPriority.NORMAL, false, FMLClientSetupEvent.class,
                e -> e.enqueueWork(Settings::get));

        // Only mappings already in KEY_MAPPINGS when this event fires get registered. Anything
        // added later is never bound.
        modBus.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class,
                e -> SelvevelClient.KEY_MAPPINGS.forEach(e::register));

        // A single MinimapHud is created here and reused for every frame. The callback drops the
        // gui and screen size and passes only graphics and partial tick.
        modBus.addListener(EventPriority.NORMAL, false, RegisterGuiOverlaysEvent.class, e -> {
            MinimapHud hud = new MinimapHud();
            e.registerAboveAll("minimap", (gui, graphics, partialTick, w, h) -> hud.render(graphics, partialTick));
        });

        modBus.addListener(EventPriority.NORMAL, false, RegisterClientReloadListenersEvent.class,
                e -> e.registerReloadListener(XaeroRadarIcons.LISTENER));
        // Channel registration waits until all mods have finished loading, and it runs on the main
        // thread.
        modBus.addListener(EventPriority.NORMAL, false, FMLLoadCompleteEvent.class,
                e -> e.enqueueWork(XaeroChannels::register));

        // The ClientLevel check skips server-side levels in single-player. The LevelChunk check
        // skips partial chunks. Chunks reach MapSession only while m_91396_() is true.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ChunkEvent.Load.class, e -> {
            if (e.getLevel() instanceof ClientLevel level && e.getChunk() instanceof LevelChunk chunk
                    && Minecraft.m_91087_().m_91396_()) {
                MapSession.chunkLoaded(level, chunk);
            }
        });
        // HIGHEST priority with receiveCanceled set to true means ServerRules sees every system
        // message, even one that another listener cancels.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, ClientChatReceivedEvent.System.class,
                e -> ServerRules.onServerMessage(e.getMessage()));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RegisterClientCommandsEvent.class,
                e -> WaypointShare.register(e.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingOut.class, e -> joinedOrLeft());
        // Login resets the same state as logout, so a first join also resets state that was never
        // set. It also invalidates BlockLooks afterwards.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingIn.class, e -> {
            joinedOrLeft();
            BlockLooks.invalidate();
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, GameShuttingDownEvent.class, e -> MapSession.close());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, e -> {
            Minecraft mc = Minecraft.m_91087_();
            // ClientTickEvent fires in both the START and END phases. The phase check makes the
            // tick run once per client tick.
            if (e.phase == TickEvent.Phase.END && mc.m_91396_()) SelvevelClient.tick(mc);
        });
    }

    /** Resets per-server state when joining or leaving a server. */
    private static void joinedOrLeft() {
        ServerRules.onDisconnect();
        WaypointStore.onLeave();
        Maps.onLeave();
        DrawingStore.onLeave();
        WorldKey.onJoinOrLeave();
        XaeroChannels.onJoinOrLeave();
        TrackedPlayers.clear();
        Waystones.clear();
        Claims.clear();
    }
}
