package dev.selvevel;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selvevel.addon.Addons;
import dev.selvevel.addon.HudHides;
import dev.selvevel.render.Pins;
import dev.selvevel.render.TextSize;
import dev.selvevel.render.gpu.GpuBakeCheck;
import dev.selvevel.waypoint.ScreenArt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.tabs.GridLayoutTab;
import net.minecraft.client.gui.components.tabs.MenuTabBar;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The settings screen: tabs of settings in a scrollable column on the left and a live minimap
 * preview on the right. Every control saves as soon as it changes.
 */
public final class SettingsScreen extends Screen {

    /**
     * The settings column's width when the screen leaves room for the preview.
     */
    private static final int SIDE = 340;
    private static final int PREVIEW_ROOM = 140;
    /**
     * The widest a control gets, also its width before layout.
     */
    private static final int CONTENT = 280;
    private static final int COLUMN_GAP = 8;
    private static final int HEADING = 11;
    private static final int HEADING_GAP = 4;
    private static final int TOP = 10;
    private static final int BOTTOM = 6;
    private static final int CHECK_ROW = 22;
    /** The gap between the checkboxes and the controls under them. */
    private static final int AFTER_CHECKS = 8;
    private static final int ROW = 24;
    /** The space kept clear at the sides, also leaving room for the scrollbar. */
    private static final int GUTTER = 10;
    /** Pixels scrolled per wheel notch. */
    private static final int WHEEL_STEP = 20;
    /** The width of one checkbox column. */
    private static final int CHECK_COLUMN = 131;
    private static final int TAB_BAR_HEIGHT = 24;
    private static final Identifier LIST_BACKGROUND =
            Identifier.withDefaultNamespace("textures/gui/inworld_menu_list_background.png");

    private final @Nullable Screen parent;
    /** The current tab's widgets, drawn and clipped by this screen. */
    private final List<AbstractWidget> tabWidgets = new ArrayList<>();
    private final TabManager tabManager = new TabManager(this::addTabWidget, this::removeTabWidget);
    private @Nullable ScreenRectangle tabArea;
    private boolean draggingScrollbar;
    private final MinimapHud preview = new MinimapHud();
    private @Nullable TabNavigationBar tabBar;
    private List<Tab> tabs = List.of();
    /**
     * The settings column's width for the current screen size; the preview fills the rest.
     */
    private int side = SIDE;
    /** The GPU baking row, relabelled when the bake check fails. */
    private @Nullable Button gpuBaking;
    private boolean gpuFailedShown;
    /** The addon-hide change count the addon lines last showed. */
    private int addonChanges;
    /** The addon ids the tabs were built for. */
    private List<String> addonIds = List.of();
    /** The Minimap tab, whose addon note updates in place. */
    private @Nullable SettingsTab minimapTab;
    /** The Addons tab, null when there are no addons. */
    private @Nullable AddonsTab addonsTab;
    /** The Addons tab's page, clamped on every layout. */
    private int addonPage;

    public SettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("selvevel.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        var s = Settings.get();
        var current = tabManager.getCurrentTab();
        // The open tab is kept by position, since this rebuild creates new tab objects. A tab no
        // longer in the list gives -1 from indexOf, which falls back to the first tab.
        int selected = current == null ? 0 : Math.max(0, tabs.indexOf(current));
        // Read before anything is rebuilt, because removing the tab's widgets sets its scroll back
        // to zero.
        int keptScroll = current instanceof SettingsTab settings ? settings.scroll : 0;
        // Widgets from the previous build are no longer on the screen and would otherwise still be
        // drawn and hit-tested from this list.
        tabWidgets.clear();
        draggingScrollbar = false;
        // The column is SIDE wide when the preview keeps at least PREVIEW_ROOM, but never narrower
        // than 290 or the whole width. At width 400 it is 290; at width 250 it is 250, leaving no
        // preview.
        side = Math.max(Math.min(SIDE, width - PREVIEW_ROOM), Math.min(width, 290));

        var minimap = new SettingsTab("selvevel.settings.minimap");
        minimap.toggle("minimap_shown", () -> s.minimap, v -> s.minimap = v);
        minimap.toggle("compass", () -> s.compass, v -> s.compass = v);
        minimap.toggle("coordinates", () -> s.coordinates, v -> s.coordinates = v);
        minimap.toggle("biome", () -> s.biome, v -> s.biome = v);
        // When the server does not allow cave maps, the toggle shows off and greyed out.
        minimap.toggle("auto_caves", () -> s.autoCaves, v -> s.autoCaves = v,
                ServerRules.caveMapsAllowed() ? null : false);
        minimap.toggle("prefer_surface", () -> s.preferSurface, v -> s.preferSurface = v);
        minimap.toggle("legible_caves", () -> s.legibleCaves, v -> s.legibleCaves = v);
        minimap.toggle("enlarge_toggle", () -> s.minimapEnlargeToggle, v -> s.minimapEnlargeToggle = v);
        minimap.open("position", MinimapPositionScreen.placeName(),
                () -> minecraft.gui.setScreen(new MinimapPositionScreen(this)));
        minimap.choice("game_time", Settings.GameTime.values(),
                () -> s.gameTime, v -> s.gameTime = v);
        minimap.lastTwoSideBySide();
        int sizes = 21;
        // 21 steps of 8 from 64 give 64 to 224; a size of 128 is step 8.
        minimap.slider("size", (s.minimapSize - 64) / 8, sizes,
                i -> s.minimapSize = 64 + i * 8,
                i -> Component.literal(Integer.toString(64 + i * 8)));
        int enlargedSizes = 12;
        // 12 steps of 25 from 125 give 125 to 400. The label reads it as a scale with two
        // decimals, trailing zeros cut, so 150 shows 1.5 and 200 shows 2.
        minimap.slider("enlarged", (s.minimapEnlarged - 125) / 25, enlargedSizes,
                i -> s.minimapEnlarged = 125 + i * 25,
                i -> Component.literal(BigDecimal.valueOf(
                        125 + i * 25, 2).stripTrailingZeros().toPlainString() + "\u00d7"));
        // zoomStep with an index is the setter here.
        minimap.slider("zoom", s.zoomStep(), Settings.ZOOMS.length,
                s::zoomStep, i -> Component.literal(Settings.ZOOMS[i] + "\u00d7"));
        minimap.lastThreeSideBySide();
        int opacities = 17;
        // 17 steps of 5 from 20 give 20 to 100. The stored value is snapped first, so one off the
        // steps still lands on a step.
        minimap.slider("opacity", (Settings.snapOpacity(s.minimapOpacity) - 20) / 5, opacities,
                i -> s.minimapOpacity = 20 + i * 5,
                i -> Component.literal(20 + i * 5 + "%"));
        // A value off the steps lands on the nearest one.
        int[] textSizes = TextSize.sizes();
        minimap.slider("text_size", nearestIndex(textSizes, s.minimapTextSize), textSizes.length,
                i -> s.minimapTextSize = textSizes[i], i -> Component.literal(textSizes[i] + "%"));
        minimap.slider("compass_size", nearestIndex(textSizes, s.minimapCompassSize), textSizes.length,
                i -> s.minimapCompassSize = textSizes[i], i -> Component.literal(textSizes[i] + "%"));
        minimap.lastThreeSideBySide();
        minimap.choice("shape", Settings.Shape.values(),
                () -> s.minimapShape, v -> s.minimapShape = v);
        minimap.choice("frame", Settings.Frame.values(),
                () -> s.minimapFrame, v -> s.minimapFrame = v);
        minimap.cycle("lock_north", () -> s.minimapLockNorth ? 1 : 0, 2,
                i -> s.minimapLockNorth = i == 1,
                i -> i == 1 ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF);
        minimap.lastThreeSideBySide();
        // The addon note is updated in place from tick; a changed addon list rebuilds the screen.
        addonChanges = HudHides.changes();
        var addons = Addons.listed();
        addonIds = addons.stream().map(Addons.Listed::modId).toList();
        minimap.addonNote(addons);
        minimapTab = minimap;

        var radar = new SettingsTab("selvevel.settings.radar");
        // When the server turns the radar off, these toggles show greyed out.
        var radarSet = ServerRules.radarAllowed() ? null : false;
        radar.toggle("radar_minimap", () -> s.radarOnMinimap, v -> s.radarOnMinimap = v, radarSet);
        radar.toggle("radar_map", () -> s.radarOnMap, v -> s.radarOnMap = v, radarSet);
        radar.toggle("players", () -> s.radarPlayers, v -> s.radarPlayers = v);
        radar.toggle("hostile", () -> s.radarHostile, v -> s.radarHostile = v);
        radar.toggle("neutral", () -> s.radarNeutral, v -> s.radarNeutral = v);
        radar.toggle("passive", () -> s.radarPassive, v -> s.radarPassive = v);
        radar.toggle("items", () -> s.radarItems, v -> s.radarItems = v);
        radar.toggle("item_pictures", () -> s.radarItemPictures, v -> s.radarItemPictures = v);
        radar.toggle("type_outline", () -> s.radarTypeOutline, v -> s.radarTypeOutline = v);
        radar.toggle("height_arrows", () -> s.radarHeightArrows, v -> s.radarHeightArrows = v);
        radar.choice("radar_style", Settings.RadarStyle.values(),
                () -> s.radarStyle, v -> s.radarStyle = v);
        int scales = 7;
        // 7 steps of 25 from 50 give 50 to 200. The value is not snapped: one below 50 gives a
        // negative index, which the slider clamps to the first step.
        radar.slider("icon_size", (s.radarIconScale - 50) / 25, scales,
                i -> s.radarIconScale = 50 + i * 25,
                i -> Component.literal(50 + i * 25 + "%"));
        radar.lastTwoSideBySide();
        radar.choice("player_names", Settings.NameTags.values(),
                () -> s.playerNames, v -> s.playerNames = v);
        var ranges = Settings.RANGES;
        // A range not in the list starts on the second step.
        radar.slider("range", indexOf(ranges, s.radarRange), ranges.length,
                i -> s.radarRange = ranges[i], i -> Component.literal(ranges[i] + " m"));
        radar.open("radar_categories", RadarCategoriesScreen.summary(),
                () -> minecraft.gui.setScreen(new RadarCategoriesScreen(this)));
        radar.lastTwoSideBySide();

        var overlays = new SettingsTab("selvevel.settings.overlays");
        overlays.toggle("chunk_grid", () -> s.chunkGrid, v -> s.chunkGrid = v);
        overlays.toggle("slime_chunks", () -> s.slimeChunks, v -> s.slimeChunks = v);
        overlays.toggle("map_maps_button", () -> s.mapMapsButton, v -> s.mapMapsButton = v);
        overlays.toggle("map_dimension_button", () -> s.mapDimensionButton,
                v -> s.mapDimensionButton = v);
        overlays.toggle("map_waypoints_button", () -> s.mapWaypointsButton,
                v -> s.mapWaypointsButton = v);
        overlays.toggle("map_settings_button", () -> s.mapSettingsButton,
                v -> s.mapSettingsButton = v);
        overlays.toggle("map_coordinates", () -> s.mapCoordinates, v -> s.mapCoordinates = v);
        var spots = Settings.SpawnSpots.values();
        overlays.cycle("spawn_spots", () -> s.spawnSpots.ordinal(), spots.length,
                i -> s.spawnSpots = spots[i],
                i -> Component.translatable("selvevel.settings.spawn_spots."
                        + spots[i].name().toLowerCase(Locale.ROOT)));
        // Only offered when claims are supported.
        if (Claims.supported()) {
            overlays.choice("claims", Settings.ClaimsShown.values(),
                    () -> s.claims, v -> s.claims = v);
        }
        overlays.choice("drawings", Settings.DrawingsShown.values(),
                () -> s.drawings, v -> s.drawings = v);
        overlays.choice("web_map", Settings.WebMap.values(),
                () -> s.webMap, v -> s.webMap = v);
        overlays.lastTwoSideBySide();
        overlays.choice("world_border", Settings.WorldBorderShown.values(),
                () -> s.worldBorder, v -> s.worldBorder = v);

        var waypoints = new SettingsTab("selvevel.settings.waypoints");
        waypoints.toggle("waypoints_map", () -> s.waypointsOnMap,
                v -> s.waypointsOnMap = v);
        waypoints.toggle("waypoints_world", () -> s.waypointsInWorld,
                v -> s.waypointsInWorld = v);
        waypoints.toggle("deaths", () -> s.deathMarkers, v -> s.deathMarkers = v);
        waypoints.toggle("deaths_reached", () -> s.removeReachedDeaths,
                v -> s.removeReachedDeaths = v);
        waypoints.toggle("beds", () -> s.bedMarkers, v -> s.bedMarkers = v);
        waypoints.toggle("portals", () -> s.portalMarkers, v -> s.portalMarkers = v);
        waypoints.toggle("map_add_waypoints", () -> s.mapAddWaypoints,
                v -> s.mapAddWaypoints = v);
        waypoints.toggle("portals_world", () -> s.portalMarkersInWorld,
                v -> s.portalMarkersInWorld = v);
        waypoints.open("new_waypoints",
                () -> minecraft.gui.setScreen(new NewWaypointsScreen(this)));
        waypoints.choice("waypoint_labels", Settings.WaypointLabels.values(),
                () -> s.waypointLabels, v -> s.waypointLabels = v);
        int[] labelSizes = TextSize.sizes();
        waypoints.slider("waypoint_text_size",
                nearestIndex(labelSizes, s.waypointWorldTextSize), labelSizes.length,
                i -> s.waypointWorldTextSize = labelSizes[i],
                i -> Component.literal(labelSizes[i] + "%"));
        int worldOpacities = 17;
        waypoints.slider("waypoint_opacity",
                (Settings.snapOpacity(s.waypointWorldOpacity) - 20) / 5,
                worldOpacities, i -> s.waypointWorldOpacity = 20 + i * 5,
                i -> Component.literal(20 + i * 5 + "%"));
        waypoints.lastTwoSideBySide();
        var distances = Settings.WAYPOINT_DISTANCES;
        waypoints.slider("waypoint_distance", indexOf(distances, s.waypointDistance), distances.length,
                i -> s.waypointDistance = distances[i],
                i -> distances[i] == 0 ? Component.translatable("selvevel.settings.waypoint_distance.any")
                        : Component.literal(distances[i] + " m"));
        waypoints.choice("waypoint_beams", Settings.Beams.values(),
                () -> s.waypointBeams, v -> s.waypointBeams = v);
        waypoints.lastTwoSideBySide();
        // The pin size for the minimap, the full map and the world, side by side under one heading.
        int[] pinSizes = Pins.sizes();
        waypoints.heading("waypoint_size");
        waypoints.slider("waypoint_size_minimap", nearestIndex(pinSizes, s.waypointMinimapSize),
                pinSizes.length, i -> s.waypointMinimapSize = pinSizes[i],
                i -> Component.literal(pinSizes[i] + "%"));
        waypoints.slider("waypoint_size_map", nearestIndex(pinSizes, s.waypointMapSize),
                pinSizes.length, i -> s.waypointMapSize = pinSizes[i],
                i -> Component.literal(pinSizes[i] + "%"));
        waypoints.slider("waypoint_size_world", nearestIndex(pinSizes, s.waypointWorldSize),
                pinSizes.length, i -> s.waypointWorldSize = pinSizes[i],
                i -> Component.literal(pinSizes[i] + "%"));
        waypoints.lastThreeSideBySide();
        waypoints.open("teleport_command", Component.literal("/" + s.teleportCommand),
                () -> minecraft.gui.setScreen(new TeleportCommandScreen(this)));

        var look = new SettingsTab("selvevel.settings.look");
        look.toggle("outlines", () -> s.outlines, v -> s.outlines = v);
        look.choice("day_night", Settings.DayNight.values(),
                () -> s.dayNight, v -> s.dayNight = v);
        look.toggle("rounded_fog", () -> s.roundedFog, v -> s.roundedFog = v);
        // Greyed out and ticked when the server forces it on.
        look.toggle("fog_of_war", () -> s.alwaysFogOfWar, v -> s.alwaysFogOfWar = v,
                ServerRules.fogOfWarForced() ? true : null);
        look.toggle("saved_chunks", () -> s.mapSavedChunks, v -> s.mapSavedChunks = v);
        look.open("map_off", DimensionsScreen.summary(),
                () -> minecraft.gui.setScreen(new DimensionsScreen(this)));
        var qualities = Settings.Quality.values();
        look.cycle("quality", () -> s.quality.ordinal(), qualities.length,
                i -> s.quality = qualities[i],
                i -> Component.translatable("selvevel.settings.quality."
                        + qualities[i].name().toLowerCase(Locale.ROOT)));
        gpuBaking = look.cycle("gpu_baking", () -> s.gpuBaking ? 1 : 0, 2,
                i -> {
                    s.gpuBaking = i == 1;
                    if (s.gpuBaking) {
                        // Turning it back on runs the check again.
                        GpuBakeCheck.retry();
                        // The new label already shows the retry's result, so the flag is brought
                        // up to date and tick does not relabel it again.
                        gpuFailedShown = GpuBakeCheck.failed();
                    }
                },
                SettingsScreen::gpuBakingValue);
        // The baseline tick compares against to notice the check's result changing.
        gpuFailedShown = GpuBakeCheck.failed();
        look.cycle("arrow_color", () -> s.arrowColor, Settings.ARROW_COLORS.length,
                i -> s.arrowColor = i,
                i -> Component.translatable("selvevel.settings.arrow_color."
                                + Settings.ARROW_COLOR_NAMES[i])
                        .withColor(Settings.ARROW_COLORS[i]));
        int arrowSizes = 14;
        // 14 steps of 10 from 70 give 70 to 200, snapped first like the opacity.
        look.slider("arrow_size",
                (Settings.snapArrowSize(s.arrowSize) - 70) / 10, arrowSizes,
                i -> s.arrowSize = 70 + i * 10,
                i -> Component.literal(70 + i * 10 + "%"));
        look.lastTwoSideBySide();

        // The Addons tab is only there when there are addons.
        var tabs = new ArrayList<Tab>(List.of(minimap, radar, overlays, waypoints, look));
        addonsTab = addons.isEmpty() ? null : new AddonsTab(addons);
        if (addonsTab != null) {
            tabs.add(addonsTab);
        }
        var tab = tabs.toArray(Tab[]::new);
        var built = MenuTabBar.builder(tabManager, side).addTabs(tab).build();
        built.arrangeElements(side);
        this.tabs = List.copyOf(tabs);
        tabBar = addWidget(built);

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(side / 2 - 100, height - 26, 200, 20).build());
        // The region runs from under the tab bar to the divider, and must be set before a tab is
        // selected so the first layout has an area.
        tabArea = new ScreenRectangle(0, TAB_BAR_HEIGHT, side, listBottom() - TAB_BAR_HEIGHT);
        tabManager.setTabArea(tabArea);
        // A rebuild keeps the open tab, by position, and its scroll.
        if (selected < tabs.size() && tabs.get(selected) instanceof SettingsTab shown) {
            shown.scroll = keptScroll;
        }
        built.selectTab(selected, false);
    }

    /** What the GPU baking row shows, naming the reason when the bake check turned it off. */
    private static Component gpuBakingValue(int on) {
        GpuBakeCheck.Off off = GpuBakeCheck.off();
        String key;
        // Off shows plain off whatever the check found; a reason is only named while the setting
        // is on.
        if (on == 0) {
            key = "options.off";
        } else if (off == null) {
            key = "options.on";
        } else {
            key = switch (off) {
                case NO_MATCH -> "selvevel.settings.gpu_baking.no_match";
                case TOO_SLOW -> "selvevel.settings.gpu_baking.too_slow";
                case CRASHED -> "selvevel.settings.gpu_baking.crashed";
            };
        }
        return Component.translatable(key);
    }

    @Override
    public void tick() {
        super.tick();
        // Addon states that change while the screen is open update in place; a different set of
        // addons rebuilds the screen, unless something is being dragged.
        if (HudHides.changes() != addonChanges) {
            var now = Addons.listed();
            if (now.stream().map(Addons.Listed::modId).toList().equals(addonIds)) {
                addonChanges = HudHides.changes();
                if (minimapTab != null) {
                    minimapTab.showAddonNote(now);
                    layOutIfShown(minimapTab);
                }
                if (addonsTab != null) {
                    addonsTab.update(now);
                    layOutIfShown(addonsTab);
                }
            } else if (!isDragging()) {
                rebuildWidgets();
            }
        }
        // Relabels the GPU row when the bake check's result changes.
        boolean gpuFailed = GpuBakeCheck.failed();
        if (gpuBaking != null && gpuFailed != gpuFailedShown) {
            gpuFailedShown = gpuFailed;
            gpuBaking.setMessage(label(Component.translatable("selvevel.settings.gpu_baking"),
                    gpuBakingValue(Settings.get().gpuBaking ? 1 : 0)));
        }
    }

    /** Lays a tab out again if it is the one shown. */
    private void layOutIfShown(GridLayoutTab tab) {
        var area = tab instanceof SettingsTab settings ? settings.area
                : tab instanceof AddonsTab addons ? addons.area : null;
        if (tabManager.getCurrentTab() == tab && area != null) {
            tab.doLayout(area);
        }
    }

    /** The list reaches down to the divider above the Done button. */
    private int listBottom() {
        // The Done button sits 26 up with 20 of height, and the divider line is drawn at this y.
        return height - 33;
    }

    /** Selects a tab by index. */
    public void selectTab(int index) {
        if (tabBar != null) {
            tabBar.selectTab(index, false);
        }
    }

    /** The active tab's scroll, zero when it is not a settings tab. */
    public int scroll() {
        return tabManager.getCurrentTab() instanceof SettingsTab tab ? tab.scroll : 0;
    }

    /** How far the active tab scrolls. */
    public int maxScroll() {
        return tabManager.getCurrentTab() instanceof SettingsTab tab ? tab.maxScroll() : 0;
    }

    /** The active tab's widgets whatever their visibility. */
    public List<AbstractWidget> tabWidgets() {
        // A copy, so callers cannot change the list this screen draws from.
        return List.copyOf(tabWidgets);
    }

    /** The scrolled region, null before the screen is laid out. */
    public @Nullable ScreenRectangle tabArea() {
        return tabArea;
    }

    /**
     * Scrolls the active tab so a widget lies inside its region, moving only as far as the
     * nearer edge needs.
     */
    public void reveal(AbstractWidget widget) {
        if (!(tabManager.getCurrentTab() instanceof SettingsTab tab) || tab.area == null
                || !tabWidgets.contains(widget)) {
            return;
        }
        // A 4 pixel margin is kept inside each edge. With the region's top at 24, a widget at y 10
        // scrolls up by 18.
        int top = tab.area.top() + 4;
        int bottom = tab.area.bottom() - 4;
        if (widget.getY() < top) {
            tab.scrollTo(tab.scroll - (top - widget.getY()));
        } else if (widget.getBottom() > bottom) {
            // A control taller than the region lands with its top at the top.
            tab.scrollTo(tab.scroll + Math.min(widget.getBottom() - bottom, widget.getY() - top));
        }
    }

    private void addTabWidget(AbstractWidget widget) {
        tabWidgets.add(widget);
        addWidget(widget);
    }

    private void removeTabWidget(AbstractWidget widget) {
        tabWidgets.remove(widget);
        removeWidget(widget);
        // Widgets are removed when the tab changes, so the scroll starts over.
        if (tabManager.getCurrentTab() instanceof SettingsTab tab) {
            tab.scroll = 0;
        }
    }

    private static boolean inside(@Nullable ScreenRectangle area, double x, double y) {
        return area != null && x >= area.left() && x < area.right()
                && y >= area.top() && y < area.bottom();
    }

    /**
     * Runs a mouse event; outside the scrolled region, tab widgets under the pointer are hidden
     * while it runs, so rows scrolled out of view take no clicks.
     */
    private boolean clipped(double x, double y, BooleanSupplier event) {
        // Inside the region, events reach widgets as they are.
        if (inside(tabArea, x, y)) {
            return event.getAsBoolean();
        }
        // Outside it, hiding the widgets under the pointer keeps rows scrolled under the tab bar
        // or divider from taking clicks.
        var hidden = new ArrayList<AbstractWidget>();
        for (var widget : tabWidgets) {
            if (widget.visible && x >= widget.getX() && x < widget.getRight()
                    && y >= widget.getY() && y < widget.getBottom()) {
                widget.visible = false;
                hidden.add(widget);
            }
        }
        try {
            return event.getAsBoolean();
        } finally {
            // Only widgets that were visible are hidden, and the finally puts them back even if
            // the event throws, so addons hidden for paging stay hidden.
            hidden.forEach(widget -> widget.visible = true);
        }
    }

    /** Starts dragging when the scrollbar is clicked. */
    private boolean grabScrollbar(double x, double y) {
        // The bar is 6 pixels wide and only grabbable while a bar is drawn.
        if (tabManager.getCurrentTab() instanceof SettingsTab tab && tab.barX >= 0
                && tab.area != null && x >= tab.barX && x < tab.barX + 6
                && y >= tab.area.top() && y < tab.area.bottom()) {
            draggingScrollbar = true;
            dragScrollbar(y);
            return true;
        }
        return false;
    }

    /** Scrolls so the handle's centre follows the pointer. */
    private boolean dragScrollbar(double y) {
        if (!draggingScrollbar
                || !(tabManager.getCurrentTab() instanceof SettingsTab tab) || tab.area == null) {
            return false;
        }
        int handle = tab.handle();
        int track = tab.area.height() - handle;
        // The handle's centre follows the pointer. With a region 200 high and a 40 pixel handle
        // the track is 160, so the pointer at 100 below the top gives (100 - 20) / 160 = 0.5, half
        // of the scroll range. The result is clamped by scrollTo.
        double along = track <= 0 ? 0 : (y - tab.area.top() - handle / 2.0) / track;
        tab.scrollTo((int) Math.round(along * tab.maxScroll()));
        return true;
    }

    private boolean wheel(double x, double y, double amount) {
        // Only the settings column scrolls, not the preview.
        if (x >= side || !inside(tabArea, x, y)
                || !(tabManager.getCurrentTab() instanceof SettingsTab tab) || tab.maxScroll() <= 0) {
            return false;
        }
        // A positive wheel amount scrolls up, so it is subtracted; one notch moves 20 pixels.
        tab.scrollTo(tab.scroll - (int) Math.round(amount * WHEEL_STEP));
        return true;
    }

    /**
     * Keyboard navigation that lands outside the visible list is scrolled into view.
     */
    @Override
    public void setFocused(@Nullable GuiEventListener focused) {
        super.setFocused(focused);
        // Only keyboard focus scrolls, so clicking a half-visible row with the mouse does not make
        // the list jump.
        if (focused instanceof AbstractWidget widget && minecraft != null
                && minecraft.getLastInputType().isKeyboard()) {
            reveal(widget);
        }
    }

    /**
     * One tab's controls as a scrollable list: checkboxes in two columns up front, then full-width
     * buttons, sliders and headings, some of them in rows of two or three.
     */
    private final class SettingsTab extends GridLayoutTab {
        private final List<AbstractWidget> checkboxes = new ArrayList<>();
        private final List<AbstractWidget> wide = new ArrayList<>();
        private final Set<AbstractWidget> pairedWithNext = new HashSet<>();
        /** Widgets that start a row of three. */
        private final Set<AbstractWidget> tripled = new HashSet<>();
        // Headings and notes among the wide widgets, laid out as text lines rather than controls.
        private final Set<AbstractWidget> headings = new HashSet<>();
        /** Whether the server note has been added above the controls. */
        private boolean serverNoted;
        /** The line naming addons that hide the minimap. */
        private @Nullable StringWidget addonNote;
        private @Nullable ScreenRectangle area;
        /** How far the list has scrolled. */
        private int scroll;
        private int contentHeight;
        /** The scrollbar's x, -1 while the tab fits and no bar is drawn. */
        private int barX = -1;

        SettingsTab(String key) {
            super(Component.translatable(key));
        }

        void toggle(String key, BooleanSupplier get, Consumer<Boolean> set) {
            toggle(key, get, set, null);
        }

        /**
         * A toggle the server fixes is shown greyed out with the server's value, and the tab gets
         * one note about it above its controls.
         */
        void toggle(String key, BooleanSupplier get, Consumer<Boolean> set, @Nullable Boolean serverSet) {
            // A fixed toggle shows the server's value, not the saved one.
            boolean shown = serverSet != null ? serverSet : get.getAsBoolean();
            var checkbox = SettingsScreen.checkbox(Component.translatable("selvevel.settings." + key),
                    font, shown, CHECK_COLUMN, set);
            checkbox.setTooltip(serverSet == null ? tooltip(key)
                    : Tooltip.create(Component.empty()
                            .append(serverSetLine(false))
                            .append("\n\n")
                            .append(Component.translatable("selvevel.settings." + key + ".tooltip"))));
            if (serverSet != null) {
                checkbox.active = false;
                checkbox.setAlpha(0.5f);
                if (!serverNoted) {
                    serverNoted = true;
                    var note = new StringWidget(serverSetLine(true), font);
                    headings.add(note);
                    // The note goes to the front, once per tab, however many toggles the server
                    // fixes.
                    wide.add(0, note);
                }
            }
            checkboxes.add(checkbox);
        }

        /** A button showing the setting's value that steps to the next one on each press. */
        Button cycle(String key, IntSupplier get, int count, IntConsumer set,
                     IntFunction<Component> name) {
            var label = Component.translatable("selvevel.settings." + key);
            var button = Button.builder(label(label, name.apply(get.getAsInt())), b -> {
                // The next value comes from the setting, not the button, so a change made
                // elsewhere is stepped from. The wrap back to zero needs count above zero.
                int next = (get.getAsInt() + 1) % count;
                set.accept(next);
                Settings.get().save();
                b.setMessage(label(label, name.apply(next)));
            }).size(CONTENT, 20).tooltip(tooltip(key)).build();
            wide.add(button);
            return button;
        }

        /** A cycle button naming an enum's values by their own keys, in order. */
        <E extends Enum<E>> Button choice(String key, E[] values, Supplier<E> get, Consumer<E> set) {
            // The ordinal is the index, so the values must be passed in declaration order.
            return cycle(key, () -> get.get().ordinal(), values.length, i -> set.accept(values[i]),
                    i -> Component.translatable("selvevel.settings." + key + "."
                            + values[i].name().toLowerCase(Locale.ROOT)));
        }

        /** A button that opens another screen, with a summary of its value on the button. */
        void open(String key, Component value, Runnable press) {
            var label = Component.translatable("selvevel.settings." + key);
            wide.add(Button.builder(label(label, value), b -> press.run())
                    .size(CONTENT, 20).tooltip(tooltip(key)).build());
        }

        /** A button that opens another screen. */
        void open(String key, Runnable press) {
            wide.add(Button.builder(Component.translatable("selvevel.settings." + key),
                            b -> press.run())
                    .size(CONTENT, 20).tooltip(tooltip(key)).build());
        }

        /** A slider stepping through a fixed number of values. */
        void slider(String key, int index, int count, IntConsumer set, IntFunction<Component> name) {
            var slider = new StepSlider(Component.translatable("selvevel.settings." + key), index,
                    count, set, name);
            slider.setTooltip(tooltip(key));
            wide.add(slider);
        }

        void lastTwoSideBySide() {
            // This marks the second-to-last wide widget, so it must follow right after the two are
            // added.
            pairedWithNext.add(wide.get(wide.size() - 2));
        }

        /** Puts the last three wide widgets in one row. */
        void lastThreeSideBySide() {
            // This marks the third-to-last wide widget, so it must follow right after the three
            // are added.
            tripled.add(wide.get(wide.size() - 3));
        }

        /** A label introducing the controls beneath it. */
        void heading(String key) {
            var heading = new StringWidget(Component.translatable("selvevel.settings." + key), font);
            headings.add(heading);
            wide.add(heading);
        }

        /**
         * Adds the addon note above the controls when there are addons and no server note is
         * there already.
         */
        void addonNote(List<Addons.Listed> addons) {
            // Only one note line goes above the controls: a server note already there wins.
            if (addons.isEmpty() || serverNoted) return;
            addonNote = new StringWidget(Component.empty(), font);
            headings.add(addonNote);
            wide.add(0, addonNote);
            showAddonNote(addons);
        }

        /**
         * Names the one addon hiding the minimap, or uses a general line when there are several or
         * the name does not fit. The note shows only while the minimap is hidden.
         */
        void showAddonNote(List<Addons.Listed> addons) {
            if (addonNote == null) return;
            var waiting = addons.stream().filter(one ->
                            one.running() && one.allowed() && one.minimap())
                    .map(Addons.Listed::name).toList();
            // The placeholder gets an empty name when none is waiting; that line is replaced just
            // below anyway.
            var note = Component.translatable("selvevel.settings.addons.minimap_hidden",
                    waiting.isEmpty() ? "" : waiting.get(0));
            if (waiting.size() != 1 || font.width(note) > CONTENT) {
                note = Component.translatable("selvevel.settings.addons.minimap_hidden_any");
            }
            addonNote.setMessage(note.copy().withStyle(ChatFormatting.GRAY));
            // A hidden note takes no room in place, so the controls close up under it.
            addonNote.visible = HudHides.minimapHidden();
        }

        @Override
        public void visitChildren(Consumer<AbstractWidget> consumer) {
            // Checkboxes come before the wide widgets, which sets the order they are visited in.
            checkboxes.forEach(consumer);
            wide.forEach(consumer);
        }

        @Override
        public void doLayout(ScreenRectangle area) {
            this.area = area;

            // Measured at full width first; if it fits, no scrollbar is needed.
            int width = Math.min(CONTENT, area.width() - GUTTER);
            contentHeight = place(area.left() + (area.width() - width) / 2, width, area.top());
            if (contentHeight <= area.height()) {
                scroll = 0;
                barX = -1;
                return;
            }

            // Otherwise the content narrows to make room for the scrollbar and scrolls.
            width = Math.min(CONTENT, area.width() - GUTTER - GUTTER);
            int left = area.left() + (area.width() - GUTTER - width) / 2;
            // Row heights do not depend on width, so the height from the first pass is still right
            // here. Only the kept scroll needs clamping to the new range.
            scroll = Math.max(0, Math.min(scroll, maxScroll()));
            place(left, width, area.top() - scroll);
            barX = left + width + 4;
        }

        /** The most the list scrolls. */
        int maxScroll() {
            return area == null ? 0 : Math.max(0, contentHeight - area.height());
        }

        /** Scrolls to an offset, clamped, and lays the tab out again. */
        void scrollTo(int scroll) {
            int to = Math.max(0, Math.min(scroll, maxScroll()));
            if (to != this.scroll && area != null) {
                this.scroll = to;
                doLayout(area);
            }
        }

        /** The scrollbar handle's height, in proportion to the visible part of the list. */
        int handle() {
            int track = area == null ? 0 : area.height();
            // The handle is at least 32 pixels and leaves 4 pixels at each end. A 200 high region
            // over 400 of content gives 100.
            return Math.max(32, Math.min(track - 2 * 4, track * track / Math.max(1, contentHeight)));
        }

        /** Lays the tab out at a width from a top edge, returning its total height. */
        private int place(int left, int width, int top) {
            // Width 280 gives two columns of 136. Each checkbox is capped at CHECK_COLUMN, so it
            // stays inside its column.
            int column = (width - COLUMN_GAP) / 2;
            int y = top + TOP;
            for (int i = 0; i < checkboxes.size(); i++) {
                checkboxes.get(i).setPosition(
                        left + i % 2 * (column + COLUMN_GAP), y + i / 2 * CHECK_ROW);
            }
            if (!checkboxes.isEmpty()) {
                // Checkbox rows round up, so five checkboxes take three rows: 3 * 22 + 8.
                y += (checkboxes.size() + 1) / 2 * CHECK_ROW + AFTER_CHECKS;
            }
            for (int i = 0; i < wide.size(); i++) {
                var widget = wide.get(i);
                if (headings.contains(widget)) {
                    // A hidden heading takes no room.
                    if (widget.visible) {
                        y += HEADING_GAP;
                        widget.setPosition(left, y);
                        widget.setWidth(width);
                        y += HEADING;
                    }
                } else if (tripled.contains(widget)) {
                    // With width 280 each third is 90, placed at left, left + 95 and left + 190,
                    // so the first sits flush left and the last ends flush right.
                    int third = (width - COLUMN_GAP) / 3;
                    for (int j = 0; j < 3; j++) {
                        var part = wide.get(i + j);
                        part.setPosition(left + j * (width - third) / 2, y);
                        part.setWidth(third);
                    }
                    // The next two widgets were placed as part of this row. Unlike a pair, a
                    // triple does no bounds check, so three widgets must follow.
                    i += 2;
                    y += ROW;
                } else if (pairedWithNext.contains(widget) && i + 1 < wide.size()) {
                    var next = wide.get(++i);
                    // The pair's gap is HEADING_GAP, not COLUMN_GAP. With width 280 each half is
                    // 138 and the second starts at left + 142.
                    int half = (width - HEADING_GAP) / 2;
                    widget.setPosition(left, y);
                    widget.setWidth(half);
                    next.setPosition(left + width - half, y);
                    next.setWidth(half);
                    y += ROW;
                } else {
                    widget.setPosition(left, y);
                    widget.setWidth(width);
                    y += ROW;
                }
            }
            return y + BOTTOM - top;
        }
    }

    /**
     * The Addons tab: one checkbox per addon, allowing or stopping its hides, with a line under
     * each saying what it does, paged when the list does not fit.
     */
    private final class AddonsTab extends GridLayoutTab {
        private static final int GAP = 2;
        private final MultiLineTextWidget about;
        private final List<Checkbox> ticks = new ArrayList<>();
        private final List<StringWidget> states = new ArrayList<>();
        private final Button back, next;
        private @Nullable ScreenRectangle area;

        AddonsTab(List<Addons.Listed> addons) {
            super(Component.translatable("selvevel.settings.addons"));
            var font = SettingsScreen.this.font;
            about = new MultiLineTextWidget(
                    Component.translatable("selvevel.settings.addons.about").withStyle(ChatFormatting.GRAY), font);
            about.setMaxWidth(CONTENT);
            for (var addon : addons) {
                var state = new StringWidget(Component.translatable(state(addon)).withStyle(ChatFormatting.GRAY), font);
                var tick = SettingsScreen.checkbox(
                        Component.literal(fit(font, addon.name(), 256)), font, addon.allowed(), CONTENT, allowed -> {
                            var off = Settings.get().addonHidesOff;
                            if (allowed) {
                                off.remove(addon.modId());
                            } else {
                                off.add(addon.modId());
                            }
                        });
                tick.setTooltip(Tooltip.create(
                        Component.translatable("selvevel.settings.addons.tooltip", addon.name(), addon.modId())));
                ticks.add(tick);
                states.add(state);
            }
            back = Button.builder(Component.literal("<"), b -> turn(-1)).size(20, 20).build();
            next = Button.builder(Component.literal(">"), b -> turn(1)).size(20, 20).build();
        }

        /** Re-reads each addon's state line; the list of addons is the same. */
        void update(List<Addons.Listed> addons) {
            // The states are read by index, which relies on the list holding the same addons in
            // the same order; tick only calls this after checking that.
            for (int i = 0; i < states.size(); i++) {
                states.get(i).setMessage(Component.translatable(state(addons.get(i))).withStyle(ChatFormatting.GRAY));
            }
        }

        private static String state(Addons.Listed addon) {
            if (!addon.running()) return "selvevel.settings.addons.stopped";
            // The key names what the addon takes over: "both", "minimap" or "world_waypoints",
            // under "hiding." when allowed and "wants." when stopped by the user.
            var took = addon.minimap() && addon.worldWaypoints() ? "both"
                    : addon.minimap() ? "minimap" : addon.worldWaypoints() ? "world_waypoints" : null;
            return took == null ? "selvevel.settings.addons.running"
                    : "selvevel.settings.addons." + (addon.allowed() ? "hiding." : "wants.") + took;
        }

        /** Cuts a name to the width, ending it with "..." when it is too long. */
        private static String fit(Font font, String name, int width) {
            if (font.width(name) <= width) return name;
            // Room for "..." is taken off first, so the cut name with its ending stays within the
            // width.
            return font.plainSubstrByWidth(name, Math.max(0, width - font.width("...")))
                    + "...";
        }

        /** Turns the page and lays the tab out again. */
        private void turn(int pages) {
            // The page may go past either end here; doLayout clamps it.
            addonPage += pages;
            if (area != null) doLayout(area);
        }

        @Override
        public void visitChildren(Consumer<AbstractWidget> consumer) {
            consumer.accept(about);
            for (int i = 0; i < ticks.size(); i++) {
                consumer.accept(ticks.get(i));
                consumer.accept(states.get(i));
            }
            consumer.accept(back);
            consumer.accept(next);
        }

        @Override
        public void doLayout(ScreenRectangle area) {
            this.area = area;
            int width = Math.min(CONTENT, area.width() - GUTTER);
            int left = area.left() + (area.width() - width) / 2;
            int y = area.top() + GAP * 3;
            about.setMaxWidth(width);
            about.setPosition(left, y);
            y += about.getHeight() + GAP * 3;
            int tick = 20;
            if (!ticks.isEmpty()) {
                tick = ticks.get(0).getHeight();
            }
            // One addon's height: the checkbox, a gap, its state line and a gap. A 20 pixel box
            // with a 9 pixel line gives 33.
            int block = tick + GAP + font.lineHeight + GAP;

            // When more than one page is needed, a row is kept free for the page buttons.
            int fit = Math.max(1, (area.bottom() - y) / block);
            int pages = (ticks.size() + fit - 1) / fit;
            if (pages > 1) {
                fit = Math.max(1, (area.bottom() - y - 22) / block);
                pages = (ticks.size() + fit - 1) / fit;
            }
            // The page is clamped and written back. The count lives on the screen, so it survives
            // a rebuild and is brought back in range here. With no addons, pages is 0 and the page
            // stays 0.
            int page = Math.max(0, Math.min(pages - 1, addonPage));
            addonPage = page;
            int shown = page * fit;

            // Addons off the page are hidden rather than removed.
            for (int i = 0; i < ticks.size(); i++) {
                int slot = i - shown;
                boolean here = slot >= 0 && slot < fit;
                var box = ticks.get(i);
                var line = states.get(i);
                box.visible = here;
                line.visible = here;
                // Off-page addons are still placed within the page's slots, so hidden widgets
                // never sit outside the region.
                int howFar = Math.max(0, Math.min(fit - 1, slot));
                box.setPosition(left, y + howFar * block);
                line.setPosition(left + tick + GAP * 2, y + howFar * block + tick + GAP);
                line.setWidth(Math.min(width - tick - GAP * 2, font.width(line.getMessage())));
            }
            back.visible = pages > 1;
            next.visible = pages > 1;
            back.active = page > 0;
            next.active = page < pages - 1;
            // The page buttons sit on the row under the last slot.
            back.setPosition(left, y + fit * block);
            next.setPosition(left + width - 20, y + fit * block);
        }
    }

    /**
     * A slider over a fixed number of steps, showing the setting's name and the current step's
     * value, and saving when the step changes.
     */
    static final class StepSlider extends AbstractSliderButton {
        private final Component name;
        private final int count;
        private final IntConsumer set;
        private final IntFunction<Component> valueName;
        private int index;

        StepSlider(Component name, int index, int count, IntConsumer set, IntFunction<Component> valueName) {
            super(0, 0, CONTENT, 20, Component.empty(),
                    index <= 0 ? 0 : index >= count - 1 ? 1 : (index + 0.5) / count);
            this.name = name;
            this.count = count;
            this.set = set;
            this.valueName = valueName;
            this.index = Math.max(0, Math.min(count - 1, index));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(label(name, valueName.apply(index)));
        }

        @Override
        protected void applyValue() {
            // A value of exactly 1.0 would floor to count, one past the last step, so it is
            // capped. Settings save only when the step actually changes, not on every drag event.
            int picked = Math.min(count - 1, (int) Math.floor(value * count));
            if (picked != index) {
                index = picked;
                set.accept(picked);
                Settings.get().save();
            }
        }
    }

    /**
     * A checkbox that saves the settings when it changes, its label limited to the given width
     * and the widget no wider than its box and label.
     */
    static Checkbox checkbox(Component label, Font font, boolean selected, int maxWidth,
                             Consumer<Boolean> set) {
        // The box plus a 4 pixel space; the label wraps to what the width leaves beside it.
        int beside = Checkbox.getBoxSize(font) + 4;
        var checkbox = Checkbox.builder(label, font)
                .selected(selected)
                .maxWidth(maxWidth)
                .onValueChange((box, value) -> {
                    set.accept(value);
                    Settings.get().save();
                })
                .build();
        // As wide as the box and label, capped at the given width.
        checkbox.setWidth(Math.min(beside + font.width(label), maxWidth));
        return checkbox;
    }

    /**
     * The grey line saying a setting is held by the server: the tab note or the tooltip line,
     * each with its own wording in singleplayer.
     */
    static Component serverSetLine(boolean note) {
        // In singleplayer the rule comes from the local world, so the wording differs.
        boolean file = Minecraft.getInstance().hasSingleplayerServer();
        return Component.translatable(
                        "selvevel.settings." + (note ? "server_note" : "server_set") + (file ? "_file" : ""))
                .withStyle(ChatFormatting.GRAY);
    }

    private static Tooltip tooltip(String key) {
        return Tooltip.create(Component.translatable("selvevel.settings." + key + ".tooltip"));
    }

    /** A button's message: its setting's name and its current value. */
    static Component label(Component name, Component value) {
        return Component.empty().append(name).append(": ").append(value);
    }

    /** The index of the value nearest to the given one, the later index on a tie. */
    private static int nearestIndex(int[] values, int value) {
        int nearest = 0;
        for (int i = 1; i < values.length; i++) {
            // With a tie the later index wins, because of the <=. For values 50 and 100, 75 gives
            // index 1.
            if (Math.abs(values[i] - value) <= Math.abs(values[nearest] - value)) nearest = i;
        }
        return nearest;
    }

    /** The index of a value, or 1 when it is not in the list. */
    static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        // A value missing from the list falls back to the second entry, not the first.
        return 1;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractBackground(graphics, mouseX, mouseY, a);

        // The map preview on the right, clipped so nothing bleeds under the list.
        graphics.enableScissor(side, 0, width, height);
        preview.preview(graphics, minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        graphics.disableScissor();

        // The list background goes down first and the widgets over it.
        graphics.nextStratum();
        graphics.blit(RenderPipelines.GUI_TEXTURED, LIST_BACKGROUND,
                0, TAB_BAR_HEIGHT, 0.0F, 0.0F, side, listBottom() - TAB_BAR_HEIGHT, 32, 32);
        graphics.blit(RenderPipelines.GUI_TEXTURED, Screen.INWORLD_FOOTER_SEPARATOR,
                0, listBottom(), 0.0F, 0.0F, side, 2, 32, 2);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractRenderState(graphics, mouseX, mouseY, a);
        // The tab's widgets are clipped to the scrolled region and only see the pointer while it
        // is inside it; the tab bar is drawn last.
        if (tabArea != null) {
            // Outside the region the widgets are given -1 for the pointer, so nothing hidden under
            // the tab bar or divider shows as hovered.
            var mouse = inside(tabArea, mouseX, mouseY) ? mouseX : -1;
            var mouseHeight = inside(tabArea, mouseX, mouseY) ? mouseY : -1;
            graphics.enableScissor(tabArea.left(), tabArea.top(), tabArea.right(), tabArea.bottom());
            for (var widget : tabWidgets) {
                widget.extractRenderState(graphics, mouse, mouseHeight, a);
            }
            graphics.disableScissor();
            if (tabManager.getCurrentTab() instanceof SettingsTab tab && tab.barX >= 0) {
                int handle = tab.handle();
                int max = tab.maxScroll();
                ScreenArt.scrollbar(graphics, tab.barX, tabArea.top(), tabArea.bottom(), handle,
                        max == 0 ? 0 : (tabArea.height() - handle) * tab.scroll / max);
            }
        }
        if (tabBar != null) {
            // The tab bar is clipped to the settings column so it never draws over the preview.
            graphics.enableScissor(0, 0, side, TAB_BAR_HEIGHT);
            tabBar.extractRenderState(graphics, mouseX, mouseY, a);
            graphics.disableScissor();
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return wheel(x, y, scrollY) || super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A left click on the scrollbar is taken before any widget sees it.
        if (event.button() == InputConstants.MOUSE_BUTTON_LEFT && grabScrollbar(event.x(), event.y())) return true;
        return clipped(event.x(), event.y(), () -> super.mouseClicked(event, doubleClick));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return dragScrollbar(event.y()) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a scrollbar drag, whatever button or place.
        draggingScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The tab bar gets keys first, so its tab-switching keys are not taken by focused widgets.
        return tabBar != null && tabBar.keyPressed(event) || super.keyPressed(event);
    }

    @Override
    public void removed() {
        preview.close();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the screen, so the preview stays live.
        return false;
    }
}
