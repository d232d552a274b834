/*
 * Declares the mod's key mappings in one category and runs the client's per-tick work. init wires
 * the moving-body sources into Crafts, sets up pipelines and loads the settings. tick first
 * advances waystones, addons, the map session, waypoint watchers, claims, the notice and the web
 * map, then drains each key's queued clicks. Keys that open a screen act only when no screen is
 * open, and toggles flip a settings field and save it. Hold-versus-toggle state for enlarging
 * lives in static fields that persist between ticks.
 */
package dev.selvevel;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selvevel.addon.Addons;
import dev.selvevel.compat.Contraptions;
import dev.selvevel.compat.SubLevels;
import dev.selvevel.craft.Crafts;
import dev.selvevel.render.SelvevelPipelines;
import dev.selvevel.waypoint.Waypoint;
import dev.selvevel.waypoint.WaypointEditScreen;
import dev.selvevel.waypoint.WaypointListScreen;
import dev.selvevel.waypoint.Waypoints;
import dev.selvevel.waypoint.Waystones;
import dev.selvevel.waypoint.XaeroNotice;
import dev.selvevel.web.ClientWebMap;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class SelvevelClient {
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Selvevel.id("map"));

    public static final KeyMapping OPEN_MAP = new KeyMapping(
            "key.selvevel.open_map", 16, CATEGORY);
    public static final KeyMapping NEW_WAYPOINT = new KeyMapping(
            "key.selvevel.new_waypoint", 5, CATEGORY);
    public static final KeyMapping WAYPOINT_LIST = new KeyMapping(
            "key.selvevel.waypoints", 24, CATEGORY);
    public static final KeyMapping ZOOM_IN = new KeyMapping(
            "key.selvevel.zoom_in", 46, CATEGORY);
    public static final KeyMapping ZOOM_OUT = new KeyMapping(
            "key.selvevel.zoom_out", 45, CATEGORY);
    public static final KeyMapping SETTINGS = new KeyMapping(
            "key.selvevel.settings", InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping TOGGLE_MINIMAP = new KeyMapping(
            "key.selvevel.toggle_minimap", InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping ENLARGE_MINIMAP = new KeyMapping(
            "key.selvevel.enlarge_minimap", InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping TOGGLE_DIMENSION = new KeyMapping(
            "key.selvevel.toggle_dimension", InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping TOGGLE_WAYPOINTS_WORLD = new KeyMapping(
            "key.selvevel.toggle_waypoints_world", InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping TURN_MAP = new KeyMapping(
            "key.selvevel.turn_map", InputConstants.UNKNOWN.getValue(), CATEGORY);

    /**
     * The eleven mappings above, gathered in one list for code that needs them all.
     */
    public static final List<KeyMapping> KEY_MAPPINGS = List.of(
            OPEN_MAP, NEW_WAYPOINT, WAYPOINT_LIST, ZOOM_IN, ZOOM_OUT,
            SETTINGS, TOGGLE_MINIMAP, ENLARGE_MINIMAP, TOGGLE_DIMENSION,
            TOGGLE_WAYPOINTS_WORLD, TURN_MAP);

    /** Enlarge-minimap toggle state, plus the previous frame's key state for edge detection. */
    private static boolean enlargeToggled;
    private static boolean enlargeWasDown;
    /**
     * isDown from the previous tick, so a toggle fires once per press rather than on every tick
     * the key stays held.
     */
    private static boolean waypointsKeyWasDown;
    private static boolean turnKeyWasDown;

    private SelvevelClient() {
    }

    /** Whether the minimap should draw enlarged this frame, honouring hold-versus-toggle mode. */
    public static boolean minimapEnlarged() {
        // Toggle mode returns the stored flag. Hold mode reads the key live each frame.
        return Settings.get().minimapEnlargeToggle ? enlargeToggled : ENLARGE_MINIMAP.isDown();
    }

    /** Step a zoom level and save it, for the zoom keys. */
    private static void changeZoom(int step) {
        Settings s = Settings.get();
        // Clamped to 0 through ZOOMS.length - 1. At either end next equals the current step, so
        // nothing is saved.
        int next = Math.max(0, Math.min(Settings.ZOOMS.length - 1, s.zoomStep() + step));
        if (next != s.zoomStep()) {
            s.zoomStep(next);
            s.save();
        }
    }

    public static void init() {
        // The settings load last, after the body sources and pipelines are registered.
        Crafts.register(Contraptions::bodies);
        Crafts.register(SubLevels::bodies);
        SelvevelPipelines.init();
        Settings.get();          // load settings up front
    }

    public static void tick(Minecraft mc) {
        Waystones.tick();
        Addons.tick(mc);
        MapSession.tick(mc);
        Waypoints.watchSleep(mc);
        Waypoints.watchDeaths(mc);
        Claims.tick(mc);
        XaeroNotice.tick(mc);
        ClientWebMap.tick(mc);

        // Each while loop drains every queued click so presses don't spill into later ticks. The
        // guard is checked per click.
        while (OPEN_MAP.consumeClick()) {
            if (mc.gui.screen() == null && mc.level != null && !ServerRules.sayMapOffHere(mc)
                    && ServerRules.minimapAllowed()) {
                mc.gui.setScreen(new MapScreen());
            }
        }
        while (NEW_WAYPOINT.consumeClick()) {
            // The draft is built before the screen check. A null draft means no waypoint can be
            // placed, and the key does nothing.
            Waypoint draft = Waypoints.atPlayer();
            if (mc.gui.screen() == null && draft != null && !ServerRules.sayMapOffHere(mc)) {
                mc.gui.setScreen(new WaypointEditScreen(null, draft, true));
            }
        }
        while (ZOOM_IN.consumeClick()) {
            changeZoom(1);
        }
        while (ZOOM_OUT.consumeClick()) {
            changeZoom(-1);
        }
        while (SETTINGS.consumeClick()) {
            if (mc.gui.screen() == null) {
                mc.gui.setScreen(new SettingsScreen(null));
            }
        }
        while (TOGGLE_MINIMAP.consumeClick()) {
            Settings s = Settings.get();
            s.minimap = !s.minimap;
            s.save();
        }
        boolean wbPressed = false;
        // Any number of queued clicks collapse to one flag, so a burst toggles once, and it
        // toggles only if the key was up last tick.
        while (TOGGLE_WAYPOINTS_WORLD.consumeClick()) {
            wbPressed = true;
        }
        if (wbPressed && !waypointsKeyWasDown) {
            Settings s = Settings.get();
            s.waypointsInWorld = !s.waypointsInWorld;
            s.save();
        }
        waypointsKeyWasDown = TOGGLE_WAYPOINTS_WORLD.isDown();
        // Turn the map on each press and show which way it faces now.
        boolean turnPressed = false;
        while (TURN_MAP.consumeClick()) {
            turnPressed = true;
        }
        if (turnPressed && !turnKeyWasDown && mc.gui.screen() == null && mc.level != null
                && !ServerRules.sayMapOffHere(mc) && ServerRules.minimapAllowed() && MapSession.turn(1)) {
            Component facing = Component.translatable("selvevel.map.facing." + Projection.facing().id());
            mc.gui.hud.setOverlayMessage(facing, false);
        }
        turnKeyWasDown = TURN_MAP.isDown();
        boolean pressed = false;
        while (ENLARGE_MINIMAP.consumeClick()) {
            pressed = true;
        }
        if (pressed && !enlargeWasDown) {
            enlargeToggled = !enlargeToggled;
        }
        enlargeWasDown = ENLARGE_MINIMAP.isDown();
        // Cleared when out of a world or in hold mode, so leaving a world or switching modes never
        // leaves the minimap stuck enlarged.
        if (mc.level == null || !Settings.get().minimapEnlargeToggle) {
            enlargeToggled = false;
        }
        while (WAYPOINT_LIST.consumeClick()) {
            // Like the map key, this needs a level, no open screen and the map allowed in this
            // dimension.
            if (mc.gui.screen() == null && mc.level != null && !ServerRules.sayMapOffHere(mc)) {
                mc.gui.setScreen(new WaypointListScreen(null));
            }
        }
    }
}
