package dev.selvevel;

import com.mojang.blaze3d.platform.InputConstants;

import dev.selvevel.api.DimensionId;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.MapPick;
import dev.selvevel.bake.TileKey;
import dev.selvevel.bake.TileSpots;
import dev.selvevel.compat.CreateTrains;
import dev.selvevel.craft.FarTrains;
import dev.selvevel.data.SavedBiomes;
import dev.selvevel.drawing.DrawMode;
import dev.selvevel.drawing.DrawingStore;
import dev.selvevel.render.AddonOverlay;
import dev.selvevel.render.MapLevel;
import dev.selvevel.render.MapViewport;
import dev.selvevel.render.Markers;
import dev.selvevel.render.Pins;
import dev.selvevel.render.Radar;
import dev.selvevel.waypoint.Waypoint;
import dev.selvevel.waypoint.WaypointEditScreen;
import dev.selvevel.waypoint.WaypointListScreen;
import dev.selvevel.waypoint.WaypointOverlay;
import dev.selvevel.waypoint.WaypointShare;
import dev.selvevel.waypoint.WaypointStore;
import dev.selvevel.waypoint.Waypoints;
import dev.selvevel.waypoint.Waystones;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The world map screen: draws the map through {@link MapViewport} together with its toolbar, layer
 * tabs, waypoints, drawings and right-click menus.
 *
 * <p>It overrides {@code extractBackground} to draw nothing, so no background is drawn under the map.
 */
public final class MapScreen extends Screen {
    /**
     * The Nether's coordinate factor relative to every other dimension.
     */
    private static final double NETHER_SCALE = 8;
    /** The farthest the map zooms out, where it draws from its overview tiles. */
    private static final double MIN_SCREEN_ZOOM = 1f / (1 << 9);

    /** How long to wait for a deeper cave's tiles before showing what's here anyway. */
    private static final long FOLLOW_HOLD_MS = 3_000;

    /** The closest the map zooms in. */
    private static final double MAX_ZOOM = 16;
    private static final int DIMENSION_BUTTON_X = 4;
    private static final int BAR = 16;
    private static final int BOTTOM_BAR = 14;
    private static final Component HELP = Component.translatable("selvevel.map.help");
    private static final String STATUS_GAP = "   \u00b7   ";
    private static final int ZOOM_BUTTON_STEPS = 2;
    private static final int FRAME_COLOUR = 0x90000000;
    private static final Identifier TAB = Identifier.withDefaultNamespace("widget/tab");
    private static final Identifier TAB_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/tab_highlighted");
    private static final Identifier TAB_SELECTED = Identifier.withDefaultNamespace("widget/tab_selected");
    private static final Identifier TAB_SELECTED_HIGHLIGHTED =
            Identifier.withDefaultNamespace("widget/tab_selected_highlighted");
    private static final Component[] TAB_NAMES = {Component.translatable("selvevel.map.surface"),
            Component.translatable("selvevel.map.caves")};

    private final MapViewport viewport = new MapViewport();
    private double centerU;
    private double centerV;
    /**
     * Screen pixels per map unit.
     */
    private double zoom = 2;
    /** Integer.MIN_VALUE for the surface, or a cave slice's height. */
    private int layer;

    /**
     * True once the player has chosen between surface and caves, so we stop following them
     * underground and leave the choice alone.
     */
    private boolean layerPicked;

    /** When the player first wanted a deeper cave than the one shown (-1 if they don't). */
    private long followHoldStart = -1;
    /**
     * While true the centre tracks the player each frame; panning, zooming, lookAt and the go-to
     * box turn it off.
     */
    private boolean following = true;

    /** Plotted each frame. */
    private List<Radar.Blip> blips = List.of();

    /** The tooltip to draw at the end of this frame, if any. */
    private @Nullable List<FormattedCharSequence> tooltipLines;

    /** The line the status strip is drawing this frame, kept so a test can read it. */
    private String statusShown = "";

    /**
     * Where the waypoints land this frame, in the order they're drawn; hit testing (in mouseReleased)
     * runs off the same list, so a click reaches the pin actually shown under the cursor.
     */
    private List<WaypointOverlay.Pin> pins = List.of();

    /**
     * Null until the first frame, so input handlers that need it do nothing before then.
     */
    private MapViewport.@Nullable View lastView;

    /** Where this press started, and whether it has grown into a drag. */
    private double pressX;
    private double pressY;
    private boolean dragged;

    /** The open right-click menu, or null. */
    private @Nullable MapMenu menu;

    /**
     * Whether the current press began on the open menu, and which button began it (-1 for none). The
     * release only acts for that button.
     */
    private boolean pressOnMenu;
    /**
     * Set on every press that reaches the map; releases of other buttons are swallowed.
     */
    private int pressButton = -1;

    /** True when the press began on a widget, so it's a grab and not the start of a map drag. */
    private boolean pressOnControl;

    private final DepthGauge gauge = new DepthGauge();

    // Widgets are kept so layout can move them as things appear.
    private Button export;
    private Button zoomIn;
    private Button zoomOut;
    private Button recenter;
    private Button sliceUp;
    private Button sliceDown;
    private Button dimensionButton;
    /** Worked out in init: whether there is more than one dimension to switch between. */
    private boolean severalDimensions;
    private Button mapsButton;
    private Button waypointsButton;
    private Button settingsButton;
    private Button drawButton;
    private final DrawMode draw = new DrawMode();
    private final WorldBorderOverlay worldBorder = new WorldBorderOverlay();
    private final AddonOverlay addons = new AddonOverlay();
    // Entries in the top bar, hit-tested at the positions drawTabs laid down.
    private final int[] tabX = new int[TAB_NAMES.length];
    private final int[] tabWidth = new int[TAB_NAMES.length];
    private int tabsEnd;

    // The block under the cursor, looked up again as the cursor moves.
    private int spotU = Integer.MIN_VALUE;
    /**
     * spotU starting at Integer.MIN_VALUE forces a lookup on the first frame.
     */
    private int spotV;
    private int spotLayer;
    private int spotAge;
    private @Nullable BlockPos spot;
    private @Nullable Object spotRequest;

    /** Biomes read from the save folder for chunks that aren't loaded -- reopened when the level changes. */
    private @Nullable SavedBiomes savedBiomes;

    /** The dimension shown when it isn't the one you're in; {@code null} for your own. */
    private @Nullable String otherDimension;

    /** The shown map's tiles open for reading, which holds files -- kept only while they're needed. */
    private @Nullable OtherMap otherMap;

    private Button facingButton;

    private Button goButton;
    private EditBox goBox;
    private boolean goOpen;
    private @Nullable Component goProblem;

    /** The last place the go-to box asked for, marked until {@link #GO_MARK_MS} runs out. */
    private @Nullable GoMark goMark;
    /** Whether the turn key is held, so holding it turns the map only once. */
    private boolean turnKeyHeld;
    private static final long GO_MARK_MS = 20_000;
    private static final long GO_MARK_FADE_MS = 2_000;

    /** How many times a go-to looks again for the ground under its mark. */
    private static final int GROUND_TRIES = 4;

    /** A spot asked for through the go-to box, with the view it was found in. */
    private static final class GoMark {
        private final int x;
        private int y;
        private final int z;
        /** Whether y is the asked-for or found height rather than a guess. */
        private boolean heightKnown;
        private final String dimension;
        private final int layer;
        private final Facing facing;
        /** Whether the ground under the mark is still being looked up. */
        private boolean looking;
        /**
         * An absolute time in System.currentTimeMillis terms.
         */
        private final long until;
        /** The framing the marker was centred with, so a later result can tell whether the view moved. */
        private double centerU;
        private double centerV;

        private GoMark(int x, int y, int z, boolean heightKnown, String dimension, int layer, Facing facing, long until) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.heightKnown = heightKnown;
            this.dimension = dimension;
            this.layer = layer;
            this.facing = facing;
            this.until = until;
        }
    }

    /**
     * Heights tried in order when a surface go-to finds nothing at its first height.
     */
    private static final int[] OTHER_GROUND = {96, 128, 32, 160, 0, 192, 224, -32};

    private static final int GO_BOX_WIDTH = 140;
    private static final int GO_BOX_LENGTH = 256;

    /** How often, in ticks, the shared saved chunks are refreshed. */
    private static final int REFRESH_TICKS = 1200;

    /**
     * Kept while the folder, style and facing still match what shownMap wants.
     */
    private record OtherMap(Path folder, MapStyle style, Facing facing, MapLevel map) {}

    public MapScreen() {
        super(Component.translatable("selvevel.screen.title"));
        layer = layerOnOpening();
        refreshShared();
    }

    private int refreshIn = REFRESH_TICKS;
    private static final long SPOT_WAIT_MS = 50;
    static final int USUAL_GROUND_Y = 64;

    private void refreshShared() {
        var fill = MapSession.get() == null ? null : MapSession.get().savedChunks();
        if (fill != null) {
            fill.refresh();
        }
    }

    /**
     * The layer the map opens on: with auto-caves on and cave maps allowed, the one the viewer is in;
     * otherwise the surface.
     */
    private int layerOnOpening() {
        var session = MapSession.get();
        var viewer = MapSession.viewer();
        return session != null && viewer != null
                && Settings.get().autoCaves && ServerRules.caveMapsAllowed()
                ? session.autoLayer(viewer)
                : Integer.MIN_VALUE;
    }

    @Override
    protected void init() {
        menu = null; // the labels under it may have changed since it opened
        // A re-init may land mid-press, so any half-finished press or gauge grab is dropped.
        gauge.cancel();
        pressButton = -1;
        pressOnMenu = false;
        pressOnControl = false;
        Settings settings = Settings.get();

        dimensionButton = addRenderableWidget(Button.builder(Component.empty(), b -> nextDimension())
                .size(20, 20)
                .createNarration(n -> dimensionName().copy()).build());
        // Worked out once per init; the dimension button stays hidden when there is nothing to
        // switch to.
        severalDimensions = dimensions().size() > 1;
        mapsButton = addRenderableWidget(Button.builder(Component.translatable("selvevel.map.maps"),
                b -> {
                    var maps = new MapsScreen(this);
                    if (otherDimension != null) {
                        maps.show(otherDimension, null);
                    }
                    minecraft.gui.setScreen(maps);
                }).size(64, 16).build());
        mapsButton.visible = settings.mapMapsButton;
        // Refreshed every frame too, since Maps.get() can become available while the screen is
        // open.
        mapsButton.active = Maps.get() != null;

        waypointsButton = addRenderableWidget(Button.builder(
                Component.translatable("selvevel.map.waypoints"), b -> openWaypoints())
                .size(64, 16).build());
        waypointsButton.visible = settings.mapWaypointsButton;

        settingsButton = addRenderableWidget(Button.builder(
                Component.translatable("selvevel.settings.button"),
                b -> minecraft.gui.setScreen(new SettingsScreen(this)))
                .size(64, 16).build());
        settingsButton.visible = settings.mapSettingsButton;

        // The buttons sit in the top-right, laid out from the right end so a hidden button leaves no gap.
        int buttonX = width;
        // Laid out right to left, so the settings button is rightmost when shown, with a 2-pixel
        // gap between visible buttons.
        for (Button button : List.of(settingsButton, waypointsButton, mapsButton)) {
            if (button.visible) {
                buttonX -= button.getWidth();
                button.setPosition(buttonX, 0);
                buttonX -= 2;
            }
        }

        export = addRenderableWidget(Button.builder(Component.empty(),
                b -> {
                    menu = null;
                    minecraft.gui.setScreen(new ExportScreen(
                            this, centerU, centerV, zoom, layer, width, height));
                })
                .size(20, 20)
                .createNarration(n -> Component.translatable("selvevel.export.title")).build());

        zoomIn = addRenderableWidget(Button.builder(Component.literal("+"), b -> zoomButton(ZOOM_BUTTON_STEPS)).size(20, 20)
                .createNarration(n -> Component.translatable("selvevel.map.zoom_in")).build());
        zoomOut = addRenderableWidget(Button.builder(Component.literal("-"), b -> zoomButton(-ZOOM_BUTTON_STEPS)).size(20, 20)
                .createNarration(n -> Component.translatable("selvevel.map.zoom_out")).build());

        recenter = addRenderableWidget(Button.builder(Component.empty(), b -> {
                    menu = null;
                    following = true;
                })
                .size(20, 20)
                .createNarration(n -> Component.translatable("selvevel.map.recenter")).build());
        facingButton = addRenderableWidget(Button.builder(facingLetter(), b ->
                        turn(DrawMode.shiftDown() ? -1 : 1))
                .size(20, 20)
                .createNarration(n -> Component.translatable("selvevel.map.facing." + Projection.facing().id())).build());

        sliceUp = addRenderableWidget(Button.builder(Component.empty(), b -> {
                    menu = null;
                    shiftSlice(4, MapSession.viewer());
                })
                .size(18, 14)
                .createNarration(n -> Component.translatable("selvevel.map.slice_up")).build());
        sliceDown = addRenderableWidget(Button.builder(Component.empty(), b -> {
                    menu = null;
                    shiftSlice(-4, MapSession.viewer());
                })
                .size(18, 14)
                .createNarration(n -> Component.translatable("selvevel.map.slice_down")).build());

        drawButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
                    menu = null;
                    draw.toggle();
                })
                .size(20, 20)
                .createNarration(n -> Component.translatable("selvevel.draw.button")).build());
        // Drawing looks spots up on the map shown, in its dimension.
        draw.init(font, w -> addRenderableWidget(w), this::setFocused,
                (x, y) -> spotAt(x, y, false).thenApply(MapLevel.Spot::pos),
                (u, v) -> spotAtMap(u, v, false).thenApply(MapLevel.Spot::pos), this::dimension);

        goButton = addRenderableWidget(Button.builder(Component.empty(), b -> toggleGo()).size(20, 20)
                .createNarration(n -> Component.translatable("selvevel.map.go_to")).build());
        // init also runs on resize and on return from a child screen, and recreates the widgets,
        // so the typed text is carried into the new box.
        String typed = goBox == null ? "" : goBox.getValue();
        goBox = addRenderableWidget(new EditBox(font, 0, 0,
                GO_BOX_WIDTH, 20, Component.translatable("selvevel.map.go_to")));
        goBox.setMaxLength(GO_BOX_LENGTH);
        goBox.setHint(Component.translatable("selvevel.map.go_to.hint").withStyle(ChatFormatting.DARK_GRAY));
        goBox.setValue(typed);
        goBox.setResponder(t -> goProblem = null);
        goBox.visible = goOpen;

        placeControls();
    }

    /**
     * The dimensions worth offering: each one with a saved map, minus the ones the server has turned
     * the map off in.
     */
    private List<String> dimensions() {
        var maps = Maps.get();
        var connection = minecraft.getConnection();
        // With no maps, connection or level there is nothing to offer, and nextDimension does
        // nothing.
        if (maps == null || connection == null || minecraft.level == null) {
            return List.of();
        }
        var levels = connection.levels().stream().map(key -> key.identifier().toString()).toList();
        var shown = new ArrayList<>(maps.saved(minecraft.level.dimension().identifier().toString(), levels)
                .stream().filter(d -> !ServerRules.mapOff(d)).toList());
        // The dimension on screen always stays reachable.
        if (otherDimension != null && !shown.contains(otherDimension)) {
            shown.add(otherDimension);
        }
        return shown;
    }

    /** One step along {@link #dimensions()}: the next, or the previous with shift, cycling both ways. */
    private void nextDimension() {
        var all = dimensions();
        if (all.size() < 2 || minecraft.level == null) {
            return;
        }
        int step = DrawMode.shiftDown() ? -1 : 1;
        // floorMod keeps the index in range both ways. If the shown dimension is not in the list,
        // indexOf gives -1, so the next is entry 0 and the previous (shift) is entry size - 2.
        showDimension(all.get(Math.floorMod(all.indexOf(dimension()) + step, all.size())));
    }

    private void showDimension(String dimension) {
        draw.leaveDimension();
        closeOtherMap();
        // Choosing your own level's dimension stores null, so "own dimension" has a single
        // representation.
        otherDimension = dimension.equals(minecraft.level.dimension().identifier().toString())
                ? null : dimension;
        viewChanged();
    }

    /** Resets everything tied to the previous view. */
    private void viewChanged() {
        menu = null;
        gauge.cancel();
        following = true;
        layerPicked = false;
        followHoldStart = -1;
        goMark = null;
        // Only your own dimension can open on a cave slice; another dimension's map is surface
        // only.
        layer = otherDimension == null ? layerOnOpening() : Integer.MIN_VALUE;
        spotU = Integer.MIN_VALUE;
        spot = null;
        spotRequest = null;
    }

    /**
     * The map on screen: the session's own, or another dimension's saved tiles. A dimension that can
     * no longer be shown falls back to the one you're in.
     */
    private MapLevel shownMap(MapSession session) {
        String here = otherDimension;
        var maps = Maps.get();
        if (here == null) {
            return session.map();
        }
        if (maps == null || minecraft.level == null
                || here.equals(minecraft.level.dimension().identifier().toString())
                || ServerRules.mapOff(here)) {
            // A draw in progress leaves the dimension it was started in.
            draw.leaveDimension();
            closeOtherMap();
            otherDimension = null;
            viewChanged();
            return session.map();
        }
        Path folder = maps.tileFolder(here, maps.active(here));
        // The saved tiles are reopened when the map folder, the map style or the facing changes,
        // since each set is read for one of each. The old one is closed first to release its
        // files.
        if (otherMap == null || !otherMap.folder().equals(folder)
                || otherMap.style() != MapStyle.get() || otherMap.facing() != Projection.facing()) {
            closeOtherMap();
            otherMap = new OtherMap(folder, MapStyle.get(), Projection.facing(),
                    MapLevel.saved(folder));
        }
        // Fog of war follows the server's rule for that dimension.
        otherMap.map().setFogOfWar(ServerRules.fogOfWar(
                here.equals("minecraft:the_nether"), otherMap.map().roofless()));
        // Fog of war is set on every call, so a change of server rule applies on the next frame.
        return otherMap.map();
    }

    /** Closes the other dimension's map, releasing its files. */
    private void closeOtherMap() {
        if (otherMap != null) {
            otherMap.map().close();
            otherMap = null;
        }
    }

    /** The shown dimension's name. */
    private Component dimensionName() {
        return Waypoints.dimensionName(dimension());
    }

    /** The factor from the coordinates of the world you're in to those of the shown dimension. */
    private double scaleToShown() {
        String here = minecraft.level == null
                ? "" : minecraft.level.dimension().identifier().toString();
        // From the overworld looking at the Nether this is 1/8, so a player at x = 800 sits at 100
        // on the shown map. From the Nether looking at the overworld it is 8.
        return dimensionScale(here) / dimensionScale(dimension());
    }

    /** The coordinate scale of a dimension: the Nether's distances count eight times. */
    public static double dimensionScale(String dimension) {
        return dimension.equals("minecraft:the_nether") ? NETHER_SCALE : 1.0;
    }

    @Override
    public void tick() {
        super.tick();
        // 1200 ticks is about a minute at 20 ticks per second. The constructor refreshes once on
        // opening, too.
        if (--refreshIn <= 0) {
            refreshIn = REFRESH_TICKS;
            refreshShared();
        }
        if (otherMap != null) {
            otherMap.map().update();
        }
        // Paired with tick(false) in removed.
        CreateTrains.tick(true);
    }

    private static Component facingLetter() {
        return Component.translatable("selvevel.map.facing_letter." + Projection.facing().id());
    }

    /** Turns the map by quarter turns either way. */
    public void turn(int quarterTurns) {
        var maps = Maps.get();
        var session = MapSession.get();
        if (maps == null || session == null) {
            return;
        }
        menu = null;
        Facing was = Projection.facing();
        Facing now = was.next(quarterTurns);
        // A facing the maps refuse leaves the view as it was, though the menu is already closed.
        if (!maps.facing(now)) {
            return;
        }

        // Keep looking at the same place: turning the map shouldn't move the world under it.
        double y = layer == Integer.MIN_VALUE ? 64 : layer;
        // The world point must be worked out with the old facing before setFacing, because u, v
        // and zAt all read the current facing.
        double z = Projection.zAt(centerV, y);
        double worldX = was.worldX(centerU, z);
        double worldZ = was.worldZ(centerU, z);
        Projection.setFacing(now);
        closeOtherMap(); // its tiles were opened for the old facing
        MapSession.facingChanged();
        spotU = Integer.MIN_VALUE;
        // The cached block under the cursor belonged to the old facing.
        spot = null;
        spotRequest = null;
        // At the surface the centre is kept at height 64, so the world point under the centre
        // stays put only at that height.
        centerU = Projection.u(worldX, worldZ);
        centerV = Projection.v(worldX, y, worldZ);
        facingButton.setMessage(facingLetter());
    }

    private void placeControls() {
        boolean atCave = layer != Integer.MIN_VALUE;
        // Clear of the depth gauge when there is one.
        int rightX = width - (atCave ? 56 : 26);
        int baseY = height - 90;
        // Offsets from baseY: export 48 above, draw 26 above, zoom in at baseY, zoom out 22 below,
        // recenter and facing 48 below.
        drawButton.setPosition(rightX, baseY - 26);
        var liveSession = MapSession.get();
        // Export needs your own dimension and either a cave slice or a saved surface map, and is
        // hidden while drawing.
        export.visible = !draw.active()
                && otherDimension == null && liveSession != null
                && (atCave || liveSession.map().savedMap() != null);
        export.setPosition(rightX, baseY - 48);
        zoomIn.setPosition(rightX, baseY);
        zoomOut.setPosition(rightX, baseY + 22);
        recenter.setPosition(rightX, baseY + 48);
        facingButton.setPosition(rightX - 22, baseY + 48);
        facingButton.visible = !draw.active();
        dimensionButton.visible = severalDimensions && Settings.get().mapDimensionButton && !draw.active();
        dimensionButton.setPosition(DIMENSION_BUTTON_X, baseY + 48);
        if (draw.active() && goOpen) {
            closeGo(); // no go-to box while drawing
        }
        goButton.visible = !draw.active();
        goButton.setPosition(DIMENSION_BUTTON_X, baseY + 26);
        goBox.visible = goOpen;
        goBox.setPosition(26, baseY + 26);
        if (goOpen && getFocused() != goBox) {
            // The open box keeps the keyboard.
            setFocused(goBox);
        }
        zoomIn.active = zoom < MAX_ZOOM;
        zoomOut.active = zoom > minZoom();
        sliceUp.visible = atCave;
        sliceDown.visible = atCave;
        ClientLevel level = minecraft.level;
        if (atCave && level != null) {
            // The same bounds shiftSlice clamps to, so each arrow greys out exactly at the limit
            // it can't pass.
            sliceUp.active = layer < level.getMaxY() + 1;
            sliceDown.active = layer > level.getMinY() + 4;
        }
    }

    /** Draws nothing: the map is drawn without the usual screen background. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        tooltipLines = null;
        // Closes if the server no longer allows the map.
        if (!ServerRules.minimapAllowed()) {
            onClose();
            return;
        }

        mapsButton.active = Maps.get() != null;

        MapSession session = MapSession.get();
        Entity viewer = MapSession.viewer();
        if (session == null || viewer == null) {
            return;
        }
        MapLevel shown = shownMap(session);
        boolean another = otherDimension != null;

        Vec3 pos = viewer.getPosition(partialTick);
        // Only x and z are scaled between dimensions; the height stays as it is.
        double scale = scaleToShown();
        double playerU = Projection.u(pos.x * scale, pos.z * scale);
        double playerV = Projection.v(pos.x * scale, pos.y, pos.z * scale);
        // The centre follows the player before followLayer and the view are built, so this frame
        // draws around the current position.
        if (following) {
            centerU = playerU;
            centerV = playerV;
        }
        followLayer(session, viewer);
        // Clamped after followLayer, because a change of layer changes which minimum zoom applies.
        zoom = Math.max(minZoom(), zoom);

        MapViewport.View view = new MapViewport.View(
                0, 0, width, height, centerU, centerV, zoom, layer);
        // Input handlers run between frames and map clicks through this view, so it has to be
        // exactly the one drawn.
        lastView = view;
        if (draw.holding() && pressButton != InputConstants.MOUSE_BUTTON_LEFT) {
            draw.follow(view, font, dimension(), mouseX, mouseY);
        }

        // Another dimension's map is drawn without overlays, claims, lights or radar.
        viewport.draw(graphics, shown, view, another ? 0 : overlayBits(session),
                !another && Settings.get().claims != Settings.ClaimsShown.OFF,
                another ? null : () -> session.lights().draw(graphics, view, partialTick, 1f,
                        ServerRules.radarAllowed() && Settings.get().radarOnMap));
        if (!another) {
            session.crafts().draw(graphics, view, partialTick, 1f);
        }
        Component trainTip = FarTrains.draw(graphics, view, shown, dimension(),
                another ? null : session.crafts(), mouseX, mouseY);
        if (!another && Settings.get().worldBorder != Settings.WorldBorderShown.OFF) {
            worldBorder.draw(graphics, font, view, minecraft.level, viewer);
        }
        var drawings = DrawingStore.get();
        if (drawings != null && (draw.active()
                || Settings.get().drawings != Settings.DrawingsShown.OFF)) {
            boolean hoverable = !overControls(mouseX, mouseY);
            draw.drawMap(graphics, font, view, drawings.in(dimension()), mouseX, mouseY, hoverable);
        }

        // Add-on overlays for the shown dimension.
        DimensionId addon = AddonOverlay.any() ? addons.dimension(dimension()) : null;
        if (addon != null) {
            addons.drawLines(graphics, view, addon, true);
        }

        boolean atCave = layer != Integer.MIN_VALUE;
        placeControls(); // after the slice may have moved, so the band and the buttons agree

        Radar.Blip playerContact = null;
        blips = List.of();
        // Radar is drawn twice, before and after the pins and the go-to mark; the last argument
        // tells the two passes apart.
        if (!another && ServerRules.radarAllowed() && Settings.get().radarOnMap) {
            blips = Radar.collect(view, partialTick, true);
            Radar.draw(graphics, view, blips, true, false);
            playerContact = Radar.under(view, blips, mouseX, mouseY);
        }
        if (addon != null) {
            addons.drawMarkers(graphics, view, addon, true);
        }
        WaypointStore store = WaypointStore.get();
        // Laid out after placeControls so pins are pushed off this frame's button positions. Hover
        // and click testing both use this same list.
        pins = store != null && Settings.get().waypointsOnMap
                ? layoutPins(view, store.shownIn(dimension())) : List.of();
        var pinHover = WaypointOverlay.under(pins, mouseX, mouseY);
        WaypointOverlay.draw(graphics, view, pins, true, pinHover);
        drawGoMark(graphics, view);
        Radar.draw(graphics, view, blips, true, true);

        Markers.player(graphics, view.screenX(playerU), view.screenY(playerV),
                Markers.onMap(viewer.getViewYRot(partialTick)), 6 * Settings.get().arrowScale());

        // The depth gauge, kept clear of the control column.
        if (atCave) {
            // The gauge is laid out first because the slice buttons take their positions from it.
            gauge.layout(minecraft.level, viewer.blockPosition(), layer, width, height);
            // The slice buttons sit beside the gauge.
            sliceUp.setPosition(gauge.upButtonX(), gauge.upButtonY());
            sliceDown.setPosition(gauge.upButtonX(), gauge.downButtonY());

            int controlsX = zoomIn.getX() - 3;
            int fenceTop = drawButton.getY() - 2;
            int fenceBot = recenter.getY() + recenter.getHeight() + 2;
            gauge.draw(graphics, font, pos.y, layer, controlsX, fenceTop, fenceBot);
        } else {
            gauge.cancel();
        }

        // An open menu draws its own hover, so no tooltip then.
        if (menu == null) {
            // With draw mode active, tooltips show only over controls. Over the map, a player
            // contact beats a pin, a pin beats other contacts, then trains, then the block under
            // the cursor.
            if (!draw.active() || overControls(mouseX, mouseY)) {
                if (overControls(mouseX, mouseY)) {
                    // Tabs and buttons describe themselves.
                    Tip described = controlTooltip(mouseX, mouseY);
                    if (described != null) {
                        graphics.setTooltipForNextFrame(font, described.lines(),
                                new net.minecraft.client.gui.screens.inventory.tooltip.MenuTooltipPositioner(described.control()),
                                mouseX, mouseY, false);
                    }
                } else if (playerContact != null && playerContact.kind() == Radar.Kind.PLAYER) {
                    tooltipLines = withClaim(Radar.describe(playerContact, viewer),
                            playerContact.entity().getBlockX(), playerContact.entity().getBlockZ());
                } else if (pinHover != null) {
                    Waypoint pinned = pinHover.waypoint();
                    tooltipLines = another
                            ? List.of(Component.literal(pinned.shownName()).getVisualOrderText())
                            : withClaim(WaypointOverlay.describe(pinned, viewer), pinned.x, pinned.z);
                } else if (playerContact != null) {
                    tooltipLines = withClaim(Radar.describe(playerContact, viewer),
                            playerContact.entity().getBlockX(), playerContact.entity().getBlockZ());
                } else if (trainTip != null) {
                    tooltipLines = List.of(trainTip.getVisualOrderText());
                } else if (pressButton == -1) {
                    // Only while no mouse button is down, so panning or dragging starts no block
                    // lookups.
                    tooltipLines = spotTooltip(mouseX, mouseY);
                }
            }
            if (tooltipLines != null) {
                graphics.setTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
            }
        }

        // The top bar: tabs, then the status strip up to the buttons.
        graphics.fill(0, 0, width, BAR, FRAME_COLOUR);
        drawTabs(graphics, mouseX, mouseY);
        // The strip runs from 8 pixels after the tabs to 2 pixels before the first visible
        // top-right button. On a narrow screen room can go negative.
        int strip = tabsEnd + 8;
        statusShown = statusText(shown, viewer, atCave, buttonsStart() - 2 - strip);
        graphics.text(font, statusShown, strip, 4, 0xffffffff, false);

        // The bottom bar: help, then the map's name.
        graphics.fill(0, height - BOTTOM_BAR, width, height, FRAME_COLOUR);
        String help = (draw.active() ? draw.help() : HELP).getString();
        graphics.text(font, help, 6, height - 11, 0xffc8d0da, false);
        drawMapName(graphics, 6 + font.width(help) + 12);

        // Widgets draw after the bars so buttons sit on top of them; the icons below come after so
        // they sit on the buttons.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Icons drawn over their buttons.
        Markers.player(graphics, recenter.getX() + 10, recenter.getY() + 10.5F, 180, 5);
        DrawMode.icon(graphics, DrawMode.PENCIL_ICON, drawButton.getX(), drawButton.getY(), 0xffffffff);
        if (draw.active()) {
            DrawMode.outline(graphics, drawButton.getX(), drawButton.getY(), 20, 20, 0xffffffff);
        }
        draw.drawControls(graphics);

        if (export.visible) {
            DrawMode.icon(graphics, PICTURE, export.getX(), export.getY(), 0xffffffff);
        }
        if (dimensionButton.visible) {
            drawDimensionIcon(graphics);
        }
        if (goButton.visible) {
            DrawMode.icon(graphics, TARGET, goButton.getX(), goButton.getY(), 0xffffffff);
            if (goOpen) {
                DrawMode.outline(graphics, goButton.getX(), goButton.getY(), 20, 20, 0xffffffff);
                if (goProblem != null) {
                    int x = goBox.getX();
                    int y = goBox.getY() - 12;
                    graphics.fill(x, y, x + font.width(goProblem) + 4, y + 11, 0xc0101418);
                    graphics.text(font, goProblem, x + 2, y + 2, 0xffff7a70, false);
                }
            }
        }
        // Arrows on the slice buttons.
        if (atCave) {
            caret(graphics, sliceUp, false);
            caret(graphics, sliceDown, true);
        }
        if (menu != null) {
            // The menu draws above everything else.
            graphics.nextStratum();
            menu.draw(graphics, mouseX, mouseY);
        }
    }

    /** A control's tooltip lines and the rectangle of the control it belongs to. */
    private record Tip(List<FormattedCharSequence> lines, ScreenRectangle control) {}

    /**
     * The status strip: roof, position, chunk count and background work, dropping the least important
     * parts until it fits in {@code room}, then cutting what is left to fit.
     */
    private String statusText(MapLevel shown, Entity viewer, boolean atCave, int room) {
        boolean another = otherDimension != null;
        String roof = !atCave && shown.roofless()
                ? Component.translatable("selvevel.map.under_roof").getString() : null;
        String where = another
                ? Component.translatable("selvevel.map.you_are_in",
                        Waypoints.dimensionName(
                                viewer.level().dimension().identifier().toString())).getString()
                : String.format("%d, %d, %d", viewer.getBlockX(),
                viewer.getBlockY(), viewer.getBlockZ());
        String chunks = another ? null
                : Component.translatable("selvevel.map.chunks", shown.chunkCount()).getString();
        var fill = another ? null : MapSession.get().savedChunks();
        String baking = fill != null && shown.memory() != null && fill.chunksLeft() > 0
                ? Component.translatable("selvevel.map.redrawing", fill.percentDone()).getString()
                : !another && shown.bakingCount() > 0 ? Component.translatable("selvevel.map.baking").getString() : null;
        var recording = MapExport.running();
        String imported = recording == null ? null
                : Component.translatable("selvevel.export.saving",
                Math.round(recording.progress() * 100.0)).getString();
        List<String> sections = new ArrayList<>();
        // Sections are shown in this order, and null ones are left out.
        for (var given : new String[]{roof, where, chunks, baking, imported}) {
            if (given != null) {
                sections.add(given);
            }
        }
        // Dropped most-expendable-first, and only while the line is still too long.
        for (var drop : new String[]{chunks, baking, roof, imported}) {
            // The position is never dropped. If it alone is too wide, plainSubstrByWidth cuts it.
            // Removing a null does nothing.
            if (font.width(String.join(STATUS_GAP, sections)) <= room) {
                break;
            }
            sections.remove(drop);
        }
        return font.plainSubstrByWidth(
                String.join(STATUS_GAP, sections), Math.max(0, room));
    }

    /**
     * The current map's name at the right of the bottom bar, shown only when the dimension has more
     * than one map. Shortened with an ellipsis to fit, or left out when too little room is left.
     */
    private void drawMapName(GuiGraphicsExtractor graphics, int from) {
        var maps = Maps.get();
        if (maps == null || minecraft.level == null) {
            return;
        }
        String dimension = dimension();
        if (!maps.several(dimension)) {
            return;
        }
        String shown = Component.translatable("selvevel.map.current_map",
                maps.name(dimension, maps.active(dimension))).getString();
        int room = width - 6 - from;
        if (font.width(shown) > room) {
            String ellipsis = net.minecraft.network.chat.CommonComponents.ELLIPSIS.getString();
            // With less room than four ellipsis widths the name is left out, not cut to a stub.
            if (room < font.width(ellipsis) * 4) {
                return;
            }
            shown = font.plainSubstrByWidth(shown, room - font.width(ellipsis)) + ellipsis;
        }
        graphics.text(font, shown, width - 6 - font.width(shown), height - 11, 0xffffffff, false);
    }

    /** Where the visible top-right buttons start. */
    private int buttonsStart() {
        int left = width;
        for (Button button : List.of(mapsButton, waypointsButton, settingsButton)) {
            if (button.visible) {
                left = Math.min(left, button.getX());
            }
        }
        return left;
    }

    /** Bindings on mouse buttons first, then an open menu, then the widgets and the map. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        draw.anyPress(event.x(), event.y());
        return bypassesDiversion(event.button(), SelvevelClient.WAYPOINT_LIST.matchesMouse(event),
                SelvevelClient.OPEN_MAP.matchesMouse(event), SelvevelClient.TOGGLE_DIMENSION.matchesMouse(event),
                SelvevelClient.TURN_MAP.matchesMouse(event))
                || menuPressed(event.x(), event.y(), event.button())
                || clicked(super.mouseClicked(event, doubleClick), event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return released(event.x(), event.y(), event.button()) || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return dragged(event.x(), event.y(), event.button(), deltaX, deltaY)
                || super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return keyPressed(event.key(), SelvevelClient.WAYPOINT_LIST.matches(event),
                SelvevelClient.OPEN_MAP.matches(event), SelvevelClient.TOGGLE_DIMENSION.matches(event),
                SelvevelClient.TURN_MAP.matches(event))
                || super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (SelvevelClient.TURN_MAP.matches(event)) {
            turnKeyHeld = false;
        }
        return super.keyReleased(event);
    }

    /**
     * Bindings on mouse buttons other than the map's own (1 and 3, and 2 while drawing). While the
     * go-to box is open such a press is swallowed.
     *
     * @return true if the press was taken here
     */
    private boolean bypassesDiversion(int button, boolean toWaypoints, boolean closes,
                                      boolean otherDimension, boolean turns) {
        // The left and right buttons, and the middle one while drawing, always reach the map and
        // menus. Any other button is swallowed while the go-to box is open, or else taken only if
        // it is one of the map's bindings.
        return button != InputConstants.MOUSE_BUTTON_LEFT && button != InputConstants.MOUSE_BUTTON_RIGHT
                && !(button == InputConstants.MOUSE_BUTTON_MIDDLE && draw.active())
                && (goOpen || bindingPressed(toWaypoints, closes, otherDimension, turns));
    }

    /**
     * While a menu is open a press only arms it; the release decides what happens.
     *
     * @return true if the event is taken here
     */
    private boolean menuPressed(double mouseX, double mouseY, int button) {
        if (menu == null) {
            return false;
        }
        // The press only arms the menu. Its release clicks an item or closes the menu, and no drag
        // pans the map meanwhile.
        pressOnMenu = menu.contains(mouseX, mouseY);
        pressButton = button;
        pressX = mouseX;
        pressY = mouseY;
        dragged = false;
        return true;
    }

    /**
     * @param hit whether a widget took the press
     */
    private boolean clicked(boolean hit, double mouseX, double mouseY, int button) {
        pressButton = button;
        pressOnControl = false;
        // Clicking anywhere outside the go-to box closes it.
        if (goOpen && !on(goBox, mouseX, mouseY) && !on(goButton, mouseX, mouseY)) {
            closeGo();
        }
        if (goOpen && getFocused() != goBox) {
            setFocused(goBox);
        }
        // Tabs and the gauge answer only to the left button on a spot that no widget took.
        if (!hit && button == InputConstants.MOUSE_BUTTON_LEFT) {
            // The surface and caves tabs.
            int picked = tabAt(mouseX, mouseY);
            if (picked >= 0) {
                // Tab 1 is caves: clicking the tab for the layer not shown toggles. Clicking the
                // shown tab only pins the choice, and only in your own dimension.
                if ((picked == 1) != (layer != Integer.MIN_VALUE)) {
                    toggleCaves();
                } else if (otherDimension == null) {
                    // Clicking the shown tab keeps the current layer.
                    layerPicked = true;
                }
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                hit = true;
            } else if (layer != Integer.MIN_VALUE && minecraft.level != null
                    && gauge.contains(mouseX, mouseY)) {
                // The depth gauge takes the press before the map can pan.
                menu = null;
                layerPicked = true;
                gauge.grab(minecraft.level, mouseY);
                hit = true;
            }
        }
        if (!hit && onButton(mouseX, mouseY)) {
            hit = true;
        }
        if (hit) {
            pressOnControl = true;
            dragged = true; // a press on a control never pans
            return true;
        }
        pressX = mouseX;
        pressY = mouseY;
        dragged = false;
        if (draw.active() && lastView != null) {
            draw.press(lastView, font, dimension(), mouseX, mouseY, button);
        }
        return true;
    }

    private boolean released(double mouseX, double mouseY, int button) {
        // A gauge drag picks its slice when the button comes up.
        if (button == InputConstants.MOUSE_BUTTON_LEFT && gauge.dragging()) {
            // The gauge's slice is applied only if the map is still on a cave slice when the
            // button comes up.
            int releasedLayer = gauge.release();
            if (layer != Integer.MIN_VALUE) {
                layer = releasedLayer;
                layerPicked = true;
            }
        }

        // A draw tool holding a press that another button started finishes on this release.
        if (button == InputConstants.MOUSE_BUTTON_LEFT && button != pressButton && draw.holding()
                && lastView != null) {
            draw.release(lastView, font, dimension(), mouseX, mouseY, button, true);
            return true;
        }
        // Releases of any other button are swallowed. So is a release arriving after a re-init
        // reset pressButton to -1.
        if (button != pressButton) {
            return true; // not the button that started this (or one that never did)
        }
        pressButton = -1;
        // The same 3-pixel threshold dragged() uses. A press on a control was already marked as a
        // drag, so its release does nothing to the map.
        boolean wasDrag = dragged || Math.hypot(mouseX - pressX, mouseY - pressY) > 3;

        if (pressOnMenu) {
            pressOnMenu = false;
            // A menu item fires only on a left click that didn't move.
            if (!wasDrag && button == InputConstants.MOUSE_BUTTON_LEFT && menu != null
                    && menu.click(mouseX, mouseY)) {
                menu = null;
            }
            return true;
        }

        // Draw mode gets the release first, unless the press began on a control.
        if (draw.active() && !pressOnControl && lastView != null
                && draw.release(lastView, font, dimension(), mouseX, mouseY, button, wasDrag)) {
            return true;
        }

        if (wasDrag) {
            return true;
        }

        // A right click outside an open menu closes it and opens a new one there in the same
        // release.
        if (menu != null) {
            // A press outside the menu just closes it -- it shouldn't also do something else.
            menu = null;
            if (button == InputConstants.MOUSE_BUTTON_RIGHT) {
                openMenu(mouseX, mouseY);
            }
            return true;
        }
        if (button == InputConstants.MOUSE_BUTTON_LEFT) {
            var pin = WaypointOverlay.under(pins, mouseX, mouseY);
            // Left click edits only a pin that is editable and still stored; on bare map it does
            // nothing.
            if (pin == null || !pin.waypoint().editable()) {
                // A pin that can't be edited opens its menu instead.
                if (pin != null) {
                    openMenu(mouseX, mouseY);
                }
            } else if (held(pin.waypoint().source())) {
                minecraft.gui.setScreen(new WaypointEditScreen(this, pin.waypoint().source(), false));
            }
            return true;
        }
        if (button == InputConstants.MOUSE_BUTTON_RIGHT) {
            openMenu(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * Opens the right-click menu there: a waypoint's menu over a pin that is still held, otherwise the
     * menu for the spot under the cursor.
     */
    private void openMenu(double mouseX, double mouseY) {
        var pin = WaypointOverlay.under(pins, mouseX, mouseY);
        // A pin that has gone since it was drawn falls through to the menu for the spot.
        if (pin != null && held(pin.waypoint().source())) {
            menu = new MapMenu(waypointItems(pin.waypoint()), font, mouseX, mouseY, width, height);
            return;
        }
        CompletableFuture<MapLevel.Spot> spot = spotAt(mouseX, mouseY, true);
        var rough = roughSpot(mouseX, mouseY);
        try {
            // This blocks the client thread for up to SPOT_WAIT_MS, so a quick lookup opens the
            // finished menu with no placeholder step.
            var found = spot.get(SPOT_WAIT_MS, TimeUnit.MILLISECONDS);
            menu = new MapMenu(spotItems(found, rough), font, mouseX, mouseY, width, height);
        } catch (TimeoutException e) {
            // Not known yet: show a placeholder and fill the menu in when the answer arrives.
            var waiting = new MapMenu(List.of(MapMenu.Item.info(
                    Component.translatable("selvevel.menu.finding"))), font, mouseX, mouseY, width, height);
            menu = waiting;
            // Runs on the client thread, since Minecraft is the executor, so menu is only touched
            // from there.
            spot.thenAcceptAsync(found -> {
                // Identity check: if the placeholder was closed or replaced by another menu
                // meanwhile, the late answer must not reopen anything.
                if (menu == waiting) {
                    menu = new MapMenu(spotItems(found, rough), font, mouseX, mouseY, width, height);
                }
            }, minecraft);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // The lookup failed: offer what is known anyway.
            menu = new MapMenu(spotItems(MapLevel.Spot.NOTHING, rough),
                    font, mouseX, mouseY, width, height);
        }
    }

    /** The block at a screen position. */
    private CompletableFuture<MapLevel.Spot> spotAt(double mouseX, double mouseY, boolean fetch) {
        MapViewport.View view = lastView;
        if (view == null) {
            return CompletableFuture.completedFuture(MapLevel.Spot.NOTHING);
        }
        // Example: view width 400 at x 0, zoom 2, cursor at x 300: u = centerU + (300 - 200) / 2 =
        // centerU + 50.
        return spotAtMap(view.centerU() + (mouseX - view.x() - view.width() / 2.0) / view.zoom(),
                view.centerV() + (mouseY - view.y() - view.height() / 2.0) / view.zoom(), fetch);
    }

    /**
     * The block at a map position: picked from the live map where it can be, else read from the
     * saved map (and, with {@code fetch}, from the world).
     */
    private CompletableFuture<MapLevel.Spot> spotAtMap(double u, double mapV, boolean fetch) {
        var session = MapSession.get();
        var looks = BlockLooks.get();
        if (session != null && looks != null) {
            // v is snapped to the middle of its row before picking or reading saved tiles.
            double v = TileSpots.rowMiddle(mapV);
            // Another dimension's map is read from saved tiles only and never fetched from the
            // world.
            if (otherDimension != null) {
                return shownMap(session).savedSpot(layer, u, v, looks, false);
            }
            // Tiles are 128 map units wide; floor keeps negatives right, so u = -1 is tile -1 and
            // u = 127.9 is tile 0.
            var tile = new TileKey(layer,
                    (int) Math.floor(u / 128.0),
                    (int) Math.floor(v / 128.0));
            var pick = new MapPick(session.map(), looks, tile, session.map().fogOfWar());
            CompletableFuture<MapLevel.Spot> found;
            // 0 means found in the live map and 1 means known to be empty. Anything else falls
            // back to the saved map, which may fetch from the world.
            switch (pick.pick(u, v)) {
                // Found in the live map.
                case 0:
                    found = CompletableFuture.completedFuture(new MapLevel.Spot(
                            Projection.facing().worldPos(new BlockPos(
                                    (int) Math.floor(u), pick.y, pick.z)), false));
                    break;
                // Known to be empty.
                case 1:
                    found = CompletableFuture.completedFuture(MapLevel.Spot.NOTHING);
                    break;
                default:
                    found = session.map().savedSpot(layer, u, v, looks, fetch);
                    break;
            }
            return found;
        }
        return CompletableFuture.completedFuture(MapLevel.Spot.NOTHING);
    }

    /** Roughly where the cursor points, for when the block isn't known. */
    private @Nullable BlockPos roughSpot(double mouseX, double mouseY) {
        MapViewport.View view = lastView;
        if (view == null) {
            return null;
        }
        // A cave slice uses its own height; the surface guesses 64.
        int y = layer == Integer.MIN_VALUE ? 64 : layer;
        double u = view.centerU() + (mouseX - view.x() - view.width() / 2.0) / view.zoom();
        double v = TileSpots.rowMiddle(
                view.centerV() + (mouseY - view.y() - view.height() / 2.0) / view.zoom());
        return Projection.facing().worldPos(new BlockPos((int) Math.floor(u), y,
                (int) Math.floor(Projection.zAt(v, y))));
    }

    /**
     * The menu for a spot. An unknown block offers only the rough position; a known one can be
     * teleported to, marked, copied and shared.
     */
    private List<MapMenu.Item> spotItems(MapLevel.Spot found, @Nullable BlockPos rough) {
        BlockPos spot = found.pos();
        // Without a block, only the rough position is offered, and its distance only in your own
        // dimension.
        if (spot == null) {
            List<MapMenu.Item> out = new ArrayList<>();
            out.add(MapMenu.Item.info(Component.translatable(found.unsaved()
                    ? "selvevel.menu.not_saved" : "selvevel.menu.not_mapped")));
            if (rough != null) {
                if (otherDimension == null) {
                    out.add(MapMenu.Item.info(roughly(rough.getX(), rough.getZ())));
                }
                out.add(copyItem(rough.getX() + " " + rough.getZ()));
            }
            return out;
        }
        int x = spot.getX();
        int y = spot.getY();
        int z = spot.getZ();
        String dimension = dimension();

        List<MapMenu.Item> out = new ArrayList<>();
        out.add(MapMenu.Item.info(where(x, y, z)));
        out.add(MapMenu.Item.action(Component.translatable("selvevel.menu.teleport_here"),
                Waypoints.canTeleport(dimension), () -> {
                    Waypoints.teleport(dimension, x, y, z);
                    minecraft.gui.setScreen(null);
                }));
        if (Settings.get().mapAddWaypoints) {
            out.add(MapMenu.Item.action(Component.translatable("selvevel.menu.add_waypoint"),
                    true, () -> {
                        var waypoint = Waypoints.at(spot, dimension);
                        if (waypoint != null) {
                            minecraft.gui.setScreen(new WaypointEditScreen(this, waypoint, true));
                        }
                    }));
            out.add(MapMenu.Item.action(Component.translatable("selvevel.menu.add_temporary"),
                    true, () -> Waypoints.addTemporary(spot, dimension)));
        }
        out.add(copyItem(x + " " + y + " " + z));
        // Sharing asks for a second click.
        out.add(MapMenu.Item.confirmed(Component.translatable("selvevel.menu.share_location"),
                Component.translatable("selvevel.menu.share_confirm"), () -> {
                    Waypoint shared = new Waypoint(
                            Component.translatable("selvevel.menu.shared_location").getString(),
                            x, y, z, dimension, Waypoint.PALETTE[0]);
                    if (WaypointShare.send(shared)) {
                        minecraft.gui.setScreen(null);
                    }
                }));
        return out;
    }

    private List<MapMenu.Item> waypointItems(Waypoint onScreen) {
        // Everything here acts on the stored waypoint, not the copy drawn on screen.
        Waypoint waypoint = onScreen.source();

        List<MapMenu.Item> out = new ArrayList<>();
        out.add(MapMenu.Item.title(Component.literal(onScreen.shownName())));
        out.add(MapMenu.Item.info(where(onScreen.x, onScreen.y, onScreen.z)));
        if (waypoint.editable()) {
            out.add(MapMenu.Item.action(Component.translatable("selvevel.waypoints.edit"),
                    true, held(waypoint, () -> minecraft.gui.setScreen(
                            new WaypointEditScreen(this, waypoint, false)))));
        }
        out.add(MapMenu.Item.action(Component.translatable("selvevel.waypoint.teleport"),
                Waypoints.canTeleport(waypoint.dimension), held(waypoint, () -> {
                    Waypoints.teleport(waypoint.dimension, waypoint.x, waypoint.y, waypoint.z);
                    minecraft.gui.setScreen(null);
                })));
        // Stays open so the item can say it was copied.
        String coordinates = onScreen.x + " " + onScreen.y + " " + onScreen.z;
        out.add(MapMenu.Item.stays(Component.translatable("selvevel.menu.copy_coordinates"),
                Component.translatable("selvevel.menu.copied"),
                () -> {
                    if (held(waypoint)) {
                        minecraft.keyboardHandler.setClipboard(coordinates);
                    } else {
                        menu = null; // gone out from under us: don't claim a copy that didn't happen
                    }
                }));
        // Confirmed, like a spot's share.
        out.add(MapMenu.Item.confirmed(Component.translatable("selvevel.waypoint.share"),
                Component.translatable("selvevel.menu.share_confirm"), held(waypoint, () -> {
                    if (WaypointShare.send(waypoint)) {
                        minecraft.gui.setScreen(null);
                    }
                })));
        // A temporary waypoint can be kept as an ordinary one.
        if (waypoint.kind == Waypoint.Kind.TEMPORARY) {
            out.add(MapMenu.Item.action(Component.translatable("selvevel.menu.keep"),
                    true, held(waypoint, () -> {
                        waypoint.kind = Waypoint.Kind.MANUAL;
                        changed();
                    })));
        }
        out.add(MapMenu.Item.action(Component.translatable("selvevel.waypoints.hide"),
                true, held(waypoint, () -> {
                    var store = WaypointStore.get();
                    if (store != null) {
                        store.setVisible(waypoint, false);
                    }
                })));
        if (waypoint.editable()) {
            out.add(MapMenu.Item.confirmed(Component.translatable("selvevel.waypoint.delete"),
                    Component.translatable("selvevel.menu.delete_confirm"), held(waypoint, () -> {
                        var store = WaypointStore.get();
                        if (store != null) {
                            store.remove(waypoint);
                        }
                    })));
        }
        return out;
    }

    /** Still there -- a pin drawn a moment ago may have stopped being one since. */
    private static boolean held(Waypoint waypoint) {
        var store = WaypointStore.get();
        // Waystones are checked by id with Waystones; every other kind by the store itself.
        return store != null && (waypoint.kind == Waypoint.Kind.WAYSTONE
                ? Waystones.has(waypoint.id) : store.holds(waypoint));
    }

    private static Runnable held(Waypoint waypoint, Runnable acts) {
        return () -> {
            if (held(waypoint)) {
                acts.run();
            }
        };
    }

    private MapMenu.Item copyItem(String coordinates) {
        return MapMenu.Item.stays(Component.translatable("selvevel.menu.copy_coordinates"),
                Component.translatable("selvevel.menu.copied"),
                () -> minecraft.keyboardHandler.setClipboard(coordinates));
    }

    /** Tells the waypoint store that a waypoint changed. */
    private void changed() {
        var store = WaypointStore.get();
        if (store != null) {
            store.changed();
        }
    }

    /** Where a spot is, and -- in the world you're in -- how far from the viewer. */
    private Component where(int x, int y, int z) {
        if (otherDimension != null) {
            return Component.translatable("selvevel.map.spot", x, y, z);
        }
        Entity viewer = MapSession.viewer();
        // Distance is to the middle of the block's column, at the block's own height.
        long distance = viewer == null ? 0
                : Math.round(Math.sqrt(viewer.distanceToSqr(x + 0.5, y, z + 0.5)));
        return Component.translatable("selvevel.menu.where", x, y, z, distance);
    }

    /** A rough position and its horizontal distance from the viewer. */
    private Component roughly(int x, int z) {
        Entity viewer = MapSession.viewer();
        // Horizontal only, for positions whose height isn't known.
        long distance = viewer == null ? 0
                : Math.round(Math.hypot(viewer.getX() - (x + 0.5), viewer.getZ() - (z + 0.5)));
        return Component.translatable("selvevel.menu.where_rough", x, z, distance);
    }

    /** Pans while the press is held, or moves the gauge or a draw tool when they hold the press. */
    private boolean dragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Without an armed press, drags go to the widgets via super.
        if (pressButton == -1) {
            return false; // no button is down, so nothing is held to drag
        }
        if (Math.hypot(mouseX - pressX, mouseY - pressY) > 3) {
            dragged = true;
        }
        // A press on the menu never pans, but still counts movement so its release won't fire an
        // item.
        if (pressOnMenu) {
            return true;
        }
        if (gauge.dragging()) {
            if (minecraft.level != null) {
                gauge.drag(minecraft.level, mouseY);
            }
            return true;
        }
        // Returning false passes the drag to super, so sliders and the edit box keep working.
        if (pressOnControl) {
            return false; // let the widget have it
        }
        // Draw tools get the drag unless the tool leaves this button for panning.
        if (draw.active() && !draw.pans(button)) {
            if (lastView != null) {
                draw.drag(lastView, font, dimension(), mouseX, mouseY);
            }
            return true;
        }
        // The left button pans, and in draw mode any button the draw tool leaves for panning; only once the
        // press has moved far enough to count as a drag.
        if ((button != InputConstants.MOUSE_BUTTON_LEFT && !draw.active()) || !dragged) {
            return false;
        }
        menu = null;
        // zoom is screen pixels per map unit: at zoom 2 a 10-pixel drag moves the centre by 5 map
        // units.
        centerU -= deltaX / zoom;
        centerV -= deltaY / zoom;
        following = false;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double x, double y) {
        menu = null;
        double before = zoom;
        // Each scroll notch multiplies zoom by 1.25, clamped to [minZoom, MAX_ZOOM]. When the
        // clamp leaves zoom unchanged, the centre is not touched either.
        double after = Math.max(minZoom(), Math.min(MAX_ZOOM, before * Math.pow(1.25, y)));
        // Example: width 400, mouse x 300, zoom 2 to 2.5. That point is 50 map units right of
        // centre before and 40 after, so centerU grows by 10 and the point stays under the cursor.
        if (after != before) {
            // Keep the point under the cursor anchored: read its map coordinates, then work out
            // where the center has to be so it maps back to the same screen pixel at the new zoom.
            double mapU = centerU + (mouseX - width / 2.0) / before;
            double mapV = centerV + (mouseY - height / 2.0) / before;
            centerU = mapU - (mouseX - width / 2.0) / after;
            centerV = mapV - (mouseY - height / 2.0) / after;
            zoom = after;
            if (following) {
                following = false;
            }
        }
        return true;
    }

    /** Zooming by button keeps the middle of the screen where it is. */
    private void zoomButton(int sign) {
        menu = null;
        // Two steps of 1.25 make each press a factor of 1.5625. The centre isn't touched, so the
        // middle of the screen stays fixed.
        zoom = Math.max(minZoom(), Math.min(MAX_ZOOM, zoom * Math.pow(1.25, sign)));
    }

    /**
     * The map's own keys.
     *
     * @return whether the key was the map's
     */
    private boolean keyPressed(int key, boolean toWaypoints, boolean closes, boolean otherDimension,
                               boolean turns) {
        // While a draw tool is typing, every key goes to it, bindings included.
        if (draw.typing()) {
            return draw.key(key, dimension());
        }
        if (goOpen) {
            // The box has the keyboard: enter sends it, escape puts it away.
            if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
                goTo(goBox.getValue());
                return true;
            }
            if (key == InputConstants.KEY_ESCAPE) {
                closeGo();
                return true;
            }
            // Other keys return false so super.keyPressed passes them on to the focused box.
            return false;
        }
        if (turns) {
            // Held, the key turns the map only once.
            boolean repeating = turnKeyHeld;
            turnKeyHeld = true;
            return repeating || bindingPressed(false, false, false, true);
        }

        if (bindingPressed(toWaypoints, closes, otherDimension, false)) {
            return true;
        }

        // Escape closes an open menu before anything else sees it.
        if (key == InputConstants.KEY_ESCAPE && menu != null) {
            menu = null;
            return true;
        }
        if (draw.key(key, dimension())) {
            return true;
        }

        Entity viewer = MapSession.viewer();
        switch (key) {
            // These keys are also the ones named in controlTooltip's keyName calls; keep the two in
            // step.
            case InputConstants.KEY_C -> {
                toggleCaves();
                return true;
            }
            case InputConstants.KEY_SPACE -> { // follow the player again
                menu = null;
                following = true;
                return true;
            }
            case InputConstants.KEY_PAGEUP -> { // slice up
                menu = null;
                shiftSlice(4, viewer);
                return true;
            }
            case InputConstants.KEY_PAGEDOWN -> { // slice down
                menu = null;
                shiftSlice(-4, viewer);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** The map's key bindings, wherever the press came from. */
    private boolean bindingPressed(boolean toWaypoints, boolean closes, boolean otherDimension, boolean turns) {
        // Bindings are checked in this order, so one event matching several does only the first.
        if (turns) {
            // Shift turns the other way; the key does nothing while drawing.
            if (!draw.active()) {
                turn(DrawMode.shiftDown() ? -1 : 1);
            }
            return true;
        }
        if (otherDimension) {
            nextDimension();
            return true;
        }
        if (toWaypoints) {
            openWaypoints();
            return true;
        }
        if (closes) { // a toggle: the same key that opened the map
            onClose();
            return true;
        }
        return false;
    }

    /** Opens or closes the go-to box. */
    private void toggleGo() {
        menu = null;
        if (goOpen) {
            closeGo();
            return;
        }
        goOpen = true;
        goProblem = null;
        // Opening clears any old text, unlike a re-init, which keeps it.
        goBox.setValue("");
        goBox.visible = true;
        setFocused(goBox);
    }

    private void closeGo() {
        goOpen = false;
        goProblem = null;
        goBox.visible = false;
        // Focus is only cleared if the box had it, so another focused widget keeps the keyboard.
        if (getFocused() == goBox) {
            setFocused(null);
        }
    }

    /**
     * Centres the map on a typed place and marks it; without a height, the ground under it is looked up.
     *
     * @return false if it could not be read, with {@link #goProblem} explaining why
     */
    public boolean goTo(String request) {
        var place = MapCoordinates.parse(request);
        if (place == null) {
            goProblem = Component.translatable("selvevel.map.go_to.unread");
            return false;
        }
        String dimension = place.dimension();
        // A place in another dimension switches the map there first. showDimension drops any old
        // mark, so the new one is made for the new view.
        if (dimension != null && !dimension.equals(dimension())) {
            if (minecraft.level == null || !dimensions().contains(dimension)) {
                goProblem = Component.translatable("selvevel.map.go_to.no_map",
                        Waypoints.dimensionName(dimension));
                return false;
            }
            showDimension(dimension);
        }
        closeGo();
        menu = null;

        // The height is known only when it was typed.
        int y = place.y() != null ? place.y() : layer == Integer.MIN_VALUE ? 64 : layer;
        // The mark keeps the layer and facing it was made for; a change of either stops its
        // lookup.
        var mark = new GoMark(place.x(), y, place.z(), place.y() != null, dimension(), layer,
                Projection.facing(), System.currentTimeMillis() + GO_MARK_MS);
        goMark = mark;
        centreOn(mark);
        // A typed height is trusted as it is and never looked up.
        if (!mark.heightKnown) {
            mark.looking = true;
            // Starts from a loaded chunk's surface when there is one.
            int known = loadedGround(mark.x, mark.z);
            // The last argument is the next OTHER_GROUND index. At the surface it starts at 0 so
            // every fallback height can be tried; on a cave slice it starts past the end, so none
            // are.
            findGround(mark, known != Integer.MIN_VALUE ? known : y, GROUND_TRIES,
                    layer == Integer.MIN_VALUE ? 0 : OTHER_GROUND.length);
        }
        return true;
    }

    /** Centres the view on the mark and remembers that framing. */
    private void centreOn(GoMark mark) {
        // The mark is the block's middle, hence the 0.5 on x and z.
        centerU = Projection.u(mark.x + 0.5, mark.z + 0.5);
        centerV = Projection.v(mark.x + 0.5, mark.y, mark.z + 0.5);
        following = false;
        // Stored so a later height correction can tell whether the player has moved the view
        // since.
        mark.centerU = centerU;
        mark.centerV = centerV;
    }

    /**
     * Looks up the ground under the mark from height {@code y}: with nothing found, tries the next of
     * {@link #OTHER_GROUND}; with a block found elsewhere in the column's projection, asks again from
     * its height, up to {@code left} times. The view follows the corrected height while it hasn't moved.
     */
    private void findGround(GoMark mark, int y, int left, int other) {
        // The column is projected at height y, so the block found may belong to another column
        // that the projection puts at the same map spot.
        spotAtMap(Projection.u(mark.x + 0.5, mark.z + 0.5), Projection.v(mark.x + 0.5, y, mark.z + 0.5), false)
                .thenAcceptAsync(spot -> {
                    // The mark may have been replaced, or the layer or facing changed, since.
                    if (goMark != mark || !mark.looking || layer != mark.layer
                            || Projection.facing() != mark.facing) {
                        mark.looking = false;
                        return;
                    }
                    var found = spot.pos();
                    // With nothing found, the next fallback height is tried; once the table is
                    // exhausted the lookup simply stops asking.
                    if (found == null) {
                        if (other < OTHER_GROUND.length) {
                            findGround(mark, OTHER_GROUND[other], left, other + 1);
                        }
                        return;
                    }
                    if (found.getY() != mark.y) {
                        // Re-centred for the height only if the view is still where the mark put it.
                        boolean viewLeft = !following
                                && centerU == mark.centerU && centerV == mark.centerV;
                        // The mark follows the found height even when the view has moved away, so
                        // the cross and label stay on the block.
                        mark.y = found.getY();
                        if (viewLeft) {
                            centreOn(mark);
                        }
                    }
                    // Only a block in the asked-for column settles the height. A block from
                    // another column retries from that block's height, at most `left` times in
                    // all, and never from the same height twice in a row.
                    if (found.getX() == mark.x && found.getZ() == mark.z) {
                        mark.heightKnown = true;
                        mark.looking = false;
                    } else if (found.getY() != y && left > 1) {
                        findGround(mark, found.getY(), left - 1, OTHER_GROUND.length);
                    }
                }, minecraft);
    }

    /** The surface height in a loaded chunk of the world you're in, or Integer.MIN_VALUE. */
    private int loadedGround(int x, int z) {
        var level = minecraft.level;
        // Only the surface of your own loaded level; x >> 4 rounds down, so x = -1 is chunk -1.
        if (level == null || otherDimension != null || layer != Integer.MIN_VALUE
                || !level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
            return Integer.MIN_VALUE;
        }
        return level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
    }

    /** A cross at the go-to spot with its coordinates, fading out before it expires. */
    private void drawGoMark(GuiGraphicsExtractor graphics, MapViewport.View view) {
        GoMark mark = goMark;
        if (mark == null) {
            return;
        }
        // A different layer or facing stops the ground lookup.
        if (layer != mark.layer || Projection.facing() != mark.facing) {
            // The mark is still drawn, but its lookup will finish nothing.
            mark.looking = false;
        }
        long left = mark.until - System.currentTimeMillis();
        // Expired, or shown in another dimension: the mark is dropped.
        if (left <= 0 || !mark.dimension.equals(dimension())) {
            // A mark in another dimension is dropped, not hidden, so switching back doesn't bring
            // it back.
            goMark = null;
            return;
        }
        // The mark stays fully opaque until the last GO_MARK_FADE_MS, then fades: with 1000 ms
        // left the alpha is 127, never below 4.
        int alpha = (int) Math.max(4, Math.min(255, left * 255 / GO_MARK_FADE_MS));
        int bright = alpha << 24 | 0x00ffffff;
        // A dark outline behind the white so it shows on any ground.
        int shade = alpha << 24;
        int cx = Math.round(view.screenX(Projection.u(mark.x + 0.5, mark.z + 0.5)));
        int cy = Math.round(view.screenY(Projection.v(mark.x + 0.5, mark.y, mark.z + 0.5)));
        // The dark pass is one pixel larger on every side, giving the white arms an outline.
        for (int pass = 0; pass < 2; pass++) {
            int grow = pass == 0 ? 1 : 0;
            int colour = pass == 0 ? shade : bright;
            // Each arm is 6 pixels long, leaving a gap at the centre so the spot itself stays
            // visible.
            graphics.fill(cx - 9 - grow, cy - grow, cx - 3 + grow, cy + 1 + grow, colour); // x left
            graphics.fill(cx + 4 - grow, cy - grow, cx + 10 + grow, cy + 1 + grow, colour); // x right
            graphics.fill(cx - grow, cy - 9 - grow, cx + 1 + grow, cy - 3 + grow, colour); // z top
            graphics.fill(cx - grow, cy + 4 - grow, cx + 1 + grow, cy + 10 + grow, colour); // z bottom
        }
        var label = mark.heightKnown
                ? Component.translatable("selvevel.map.spot", mark.x, mark.y, mark.z)
                : Component.literal(mark.x + ", " + mark.z);
        int labelCenter = cx - font.width(label) / 2;
        graphics.fill(labelCenter - 2, cy + 12, labelCenter - 2 + font.width(label) + 4, cy + 22,
                (alpha * 3 / 4) << 24 | 0x101418);
        graphics.text(font, label, labelCenter, cy + 13, bright, false);
    }

    /** Opens the waypoint list, on the shown dimension. */
    private void openWaypoints() {
        var list = new WaypointListScreen(this);
        if (otherDimension != null) {
            list.showDimension(otherDimension);
        }
        minecraft.gui.setScreen(list);
    }

    private void toggleCaves() {
        menu = null;
        // Another dimension's map is shown at the surface only.
        if (otherDimension != null || !ServerRules.caveMapsAllowed()) {
            return;
        }
        gauge.cancel();
        Entity viewer = MapSession.viewer();
        // From the surface this goes to the viewer's slice; from any slice, back to the surface.
        // Without a viewer it stays on the surface.
        layer = layer == Integer.MIN_VALUE && viewer != null
                ? playerSlice(viewer) : Integer.MIN_VALUE;
        layerPicked = true;
    }

    /** The cave slice at the viewer's height: the session's when there is one, else the default steps. */
    private static int playerSlice(Entity viewer) {
        var session = MapSession.get();
        return session != null
                ? session.caveLayer(viewer)
                : MapSession.caveLayerFor(viewer.getY());
    }

    /** Moves the cave slice by {@code blocks}, starting from the viewer's slice when at the surface. */
    private void shiftSlice(int blocks, @Nullable Entity viewer) {
        if (otherDimension != null || !ServerRules.caveMapsAllowed()) {
            return;
        }
        if (layer == Integer.MIN_VALUE) {
            if (viewer == null) {
                return;
            }
            layer = playerSlice(viewer);
        }
        // Kept within the world's height.
        layer = Math.max(minecraft.level.getMinY() + 4, Math.min(
                minecraft.level.getMaxY() + 1, layer + blocks));
        // Any slice move pins the choice, so followLayer stops switching layers for the player.
        layerPicked = true;
    }

    /**
     * Where the waypoints land, laid out in the map area between the bars (and left of the gauge).
     *
     * <p>Pins held at the edge are also pushed off the toolbar at the bottom right and the go-to and
     * dimension buttons at the bottom left, to whichever side needs the smaller move.
     */
    private List<WaypointOverlay.Pin> layoutPins(MapViewport.View view, List<Waypoint> shown) {
        // 17 is one pixel under the top bar; the bottom edge is one pixel above the bottom bar.
        final int topY = 17;
        int bottomY = height - 14 - 1;
        // On a cave slice, 60 pixels at the right are left to the depth gauge.
        int right = width - (layer != Integer.MIN_VALUE ? 60 : 0);
        // The same mapping as the full view, restricted to the clear region.
        var clear = new MapViewport.View(0, topY, right, bottomY - topY,
                view.centerU() + (right / 2.0 - view.x() - view.width() / 2.0) / view.zoom(),
                view.centerV() + ((topY + bottomY) / 2.0 - view.y() - view.height() / 2.0) / view.zoom(),
                view.zoom(), view.layer());
        var laid = WaypointOverlay.layout(clear, shown, true);

        // The control column, with a two-pixel margin.
        int controlLeft = facingButton.visible ? facingButton.getX() : zoomIn.getX();
        // The column's top is export when shown, else the draw button; its left is the facing
        // button when shown.
        int controlTop = export.visible ? export.getY() : drawButton.getY();
        int bx0 = controlLeft - 2;
        int by0 = controlTop - 2;
        int bx1 = zoomIn.getX() + zoomIn.getWidth() + 2;
        int by1 = recenter.getY() + recenter.getHeight() + 2;
        // The go-to and dimension buttons at the left.
        boolean colliding = goButton.visible || dimensionButton.visible;
        // The bottom-left obstacle runs from the screen's left edge to 2 pixels past the dimension
        // button.
        int bottomX = dimensionButton.getX() + dimensionButton.getWidth() + 2;
        int bottomY0 = (goButton.visible ? goButton.getY() : dimensionButton.getY()) - 2;
        int bottomY1 = (dimensionButton.visible
                ? dimensionButton.getY() + dimensionButton.getHeight()
                : goButton.getY() + goButton.getHeight()) + 2;

        List<WaypointOverlay.Pin> out = new ArrayList<>(laid.size());
        for (var pin : laid) {
            // Only pins held at the edge are pushed; pins at their true place are never moved.
            if (pin.clamped()) {
                // The marker's extent at this frame's size and scale.
                float reach = Pins.reach(pin.waypoint(), (int) pin.size()) * pin.scale();
                float along = reach + Pins.stretch(pin.waypoint(), (int) pin.size()) * pin.scale() / 2;
                if (pin.x() + along > bx0 && pin.x() - along < bx1
                        && pin.y() + reach > by0 && pin.y() - reach < by1) {
                    // Example: a pin 3 pixels into the column from above and 10 from the left
                    // moves up by 3.
                    float raise = pin.y() + reach - by0;
                    float step = pin.x() + along - bx0;
                    // Whichever edge needs the smaller move.
                    pin = raise <= step
                            ? new WaypointOverlay.Pin(pin.waypoint(), pin.x(), by0 - reach, pin.size(), pin.scale(), true)
                            : new WaypointOverlay.Pin(pin.waypoint(), bx0 - along, pin.y(), pin.size(), pin.scale(), true);
                }
                // A pin pushed by the first check is still clamped, so it is checked against the
                // bottom-left buttons as well.
                if (colliding && pin.clamped()
                        && pin.x() - along < bottomX && pin.y() + reach > bottomY0
                        && pin.y() - reach < bottomY1) {
                    float raise = pin.y() + reach - bottomY0;
                    float step = bottomX - (pin.x() - along);
                    pin = raise <= step
                            ? new WaypointOverlay.Pin(pin.waypoint(), pin.x(), bottomY0 - reach, pin.size(), pin.scale(), true)
                            : new WaypointOverlay.Pin(pin.waypoint(), bottomX + along, pin.y(), pin.size(), pin.scale(), true);
                }
            }
            out.add(pin);
        }
        return out;
    }

    /** The surface and caves tabs in the top bar, remembered for hit testing. */
    private void drawTabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int tx = 2;
        for (int i = 0; i < tabs(); i++) {
            // Tab 0 is the surface and tab 1 the caves.
            boolean chosen = (i == 1) == (layer != Integer.MIN_VALUE);
            String label = TAB_NAMES[i].getString();
            int w = font.width(label) + 13;
            // The chosen tab is 2 pixels taller than the bar; tabAt still tests only the bar's
            // height.
            int h = chosen ? 18 : 16;
            boolean mouse = menu == null && mouseX >= tx && mouseX < tx + w && mouseY >= 0 && mouseY < h;
            sprite(graphics, chosen ? mouse ? TAB_SELECTED_HIGHLIGHTED : TAB_SELECTED
                    : mouse ? TAB_HIGHLIGHTED : TAB, tx, 0, w, h);
            if (chosen) {
                // The chosen tab gets a tint and an underline.
                graphics.fill(tx + 2, 2, tx + w - 2, h, 0x40000000);
                graphics.fill(tx + (w - (font.width(label) - 1)) / 2, h - 3,
                        tx + (w - (font.width(label) - 1)) / 2 + font.width(label) - 1, h - 2, 0xffffffff);
            }
            graphics.text(font, label, tx + w / 2 - font.width(label) / 2, chosen ? 4 : 6,
                    chosen ? 0xffffffff : 0xffe0e0e0, true);
            // Only the tabs drawn this frame are stored, and tabAt loops over the same count, so a
            // stale second entry is never read.
            tabX[i] = tx;
            tabWidth[i] = w;
            tx += w;
        }
        tabsEnd = tx;
    }

    /** How many tabs there are: only the surface tab for another dimension or without cave maps. */
    private int tabs() {
        return otherDimension == null && ServerRules.caveMapsAllowed() ? 2 : 1;
    }

    /** Which tab a position is on, or -1. */
    private int tabAt(double mouseX, double mouseY) {
        for (int i = 0; i < tabs(); i++) {
            if (mouseX >= tabX[i] && mouseX < tabX[i] + tabWidth[i]
                    && mouseY >= 0 && mouseY < BAR) {
                return i;
            }
        }
        return -1;
    }

    static void tab(GuiGraphicsExtractor graphics, boolean chosen, boolean highlighted, int x, int y, int width, int height) {
        sprite(graphics, chosen ? highlighted ? TAB_SELECTED_HIGHLIGHTED : TAB_SELECTED
                : highlighted ? TAB_HIGHLIGHTED : TAB, x, y, width, height);
    }

    private static void sprite(GuiGraphicsExtractor graphics, Identifier image, int x, int y, int width, int height) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, image, x, y, width, height);
    }

    /** An icon for the three vanilla dimensions, the first letter of the name for any other. */
    private void drawDimensionIcon(GuiGraphicsExtractor graphics) {
        int x = dimensionButton.getX();
        int y = dimensionButton.getY();
        String[] pattern = switch (dimension()) {
            case "minecraft:overworld" -> OVERWORLD_ICON;
            case "minecraft:the_nether" -> NETHER_ICON;
            case "minecraft:the_end" -> END_ICON;
            default -> null;
        };

        if (pattern != null) {
            DrawMode.icon(graphics, pattern, x, y, 0xffffffff);
            return;
        }
        String name = dimensionName().getString();
        // The first code point, so a letter outside the basic plane isn't split.
        String glyph = name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1));
        graphics.text(font, glyph, x + 10 - font.width(glyph) / 2, y + 6, 0xffffffff, true);
    }

    private static final String[] OVERWORLD_ICON = {
            "....###....", "..#######..", ".#########.", ".#########.", "..#######..",
            "....###....", ".....#.....", ".....#.....", "....###...."};
    private static final String[] NETHER_ICON = {
            ".....#.....", "....##.....", "....###.#..", "...#####...", "..#######..",
            ".####.####.", ".###...###.", "..##...##..", "...#####..."};
    private static final String[] END_ICON = {
            "...#####...", ".##.....##.", "#...###...#", "#..#####..#", "#...###...#",
            ".##.....##.", "...#####..."};
    /** A framed picture, for the export button. */
    private static final String[] PICTURE = {
            "###########", "#.........#", "#......##.#", "#......##.#", "#...#.....#",
            "#..#.#....#", "#.#...#.#.#", "##.....#.##", "###########"};

    /** A crosshair, for the go-to button. */
    private static final String[] TARGET = {
            "....#....", "..#####..", ".#.....#.", ".#.....#.", "##..#..##",
            ".#.....#.", ".#.....#.", "..#####..", "....#...."};

    private void caret(GuiGraphicsExtractor graphics, Button button, boolean pointing_down) {
        int colour = button.active ? 0xffffffff : 0xffa0a0a0;
        int cx = button.getX() + button.getWidth() / 2;
        int top = button.getY() + (button.getHeight() - 3) / 2;
        for (int row = 0; row < 3; row++) {
            // Rows 1, 3 and 5 pixels wide, widest at the bottom for an up arrow.
            int half = pointing_down ? 2 - row : row;
            graphics.fill(cx - half, top + row, cx + half + 1, top + row + 1, colour);
        }
    }

    /** Whether a position is on the bars, a control, the depth gauge or the draw controls. */
    private boolean overControls(double mouseX, double mouseY) {
        // Both bars count as controls, so no map tooltip shows over them.
        if (mouseY < BAR || mouseY >= height - BOTTOM_BAR) {
            return true;
        }
        return onButton(mouseX, mouseY) || layer != Integer.MIN_VALUE && gauge.contains(mouseX, mouseY)
                || draw.onControls(mouseX, mouseY);
    }

    private boolean onButton(double mouseX, double mouseY) {
        // on() skips invisible widgets, so hidden ones can be listed here too.
        for (AbstractWidget widget : new AbstractWidget[]{facingButton, dimensionButton, goButton, goBox,
                mapsButton, waypointsButton, settingsButton, export, zoomIn, zoomOut, recenter, sliceUp,
                sliceDown, drawButton}) {
            if (on(widget, mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a position is on a visible widget. */
    private static boolean on(AbstractWidget widget, double mouseX, double mouseY) {
        return widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight();
    }

    /** What a tab or a control under the cursor does, or null. */
    private @Nullable Tip controlTooltip(double mouseX, double mouseY) {
        int tab = tabAt(mouseX, mouseY);
        if (tab >= 0) {
            return new Tip(lines(TAB_NAMES[tab], key(keyName(InputConstants.KEY_C))),
                    new ScreenRectangle(tabX[tab], 0, tabWidth[tab], BAR));
        }
        if (on(dimensionButton, mouseX, mouseY)) {
            return tip(dimensionButton, dimensionName(), SelvevelClient.TOGGLE_DIMENSION.isUnbound()
                    ? Component.translatable("selvevel.map.dimension_button")
                    : Component.translatable("selvevel.map.dimension_button_key",
                            SelvevelClient.TOGGLE_DIMENSION.getTranslatedKeyMessage()));
        }
        if (on(goButton, mouseX, mouseY) && !goOpen) {
            return tip(goButton, Component.translatable("selvevel.map.go_to"),
                    Component.translatable("selvevel.map.go_to.how"));
        }
        if (on(waypointsButton, mouseX, mouseY) && !SelvevelClient.WAYPOINT_LIST.isUnbound()) {
            return tip(waypointsButton, waypointsButton.getMessage(),
                    key(SelvevelClient.WAYPOINT_LIST.getTranslatedKeyMessage()));
        }
        if (on(export, mouseX, mouseY)) {
            return new Tip(List.of(Component.translatable("selvevel.export.title").getVisualOrderText()),
                    new ScreenRectangle(export.getX(), export.getY(), export.getWidth(), export.getHeight()));
        }
        if (on(zoomIn, mouseX, mouseY)) {
            return tip(zoomIn, Component.translatable("selvevel.map.zoom_in"),
                    Component.translatable("selvevel.map.scroll_up"));
        }
        if (on(zoomOut, mouseX, mouseY)) {
            return tip(zoomOut, Component.translatable("selvevel.map.zoom_out"),
                    Component.translatable("selvevel.map.scroll_down"));
        }
        if (on(facingButton, mouseX, mouseY)) {
            MapSession session = MapSession.get();
            // With a live map that keeps memory and no shared saved chunks, the tooltip shows the
            // walk text in place of how to turn.
            boolean walk = session != null && session.map().memory() != null && session.savedChunks() == null;
            return tip(facingButton, Component.translatable("selvevel.map.facing." + Projection.facing().id()),
                    walk ? Component.translatable("selvevel.map.facing_walk")
                            : SelvevelClient.TURN_MAP.isUnbound() ? Component.translatable("selvevel.map.facing_turn")
                            : Component.translatable("selvevel.map.facing_turn_key",
                                    SelvevelClient.TURN_MAP.getTranslatedKeyMessage()));
        }
        if (on(recenter, mouseX, mouseY)) {
            return tip(recenter, Component.translatable("selvevel.map.recenter"), key(keyName(InputConstants.KEY_SPACE)));
        }
        if (on(drawButton, mouseX, mouseY)) {
            return tip(drawButton, Component.translatable("selvevel.draw.button"),
                    Component.translatable(draw.active() ? "selvevel.draw.button.stop" : "selvevel.draw.button.start"));
        }
        if (on(sliceUp, mouseX, mouseY)) {
            return tip(sliceUp, Component.translatable("selvevel.map.slice_up"), key(keyName(InputConstants.KEY_PAGEUP)));
        }
        if (on(sliceDown, mouseX, mouseY)) {
            return tip(sliceDown, Component.translatable("selvevel.map.slice_down"), key(keyName(InputConstants.KEY_PAGEDOWN)));
        }
        return null;
    }

    private static Tip tip(AbstractWidget control, Component name, Component detail) {
        return new Tip(lines(name, detail),
                new ScreenRectangle(control.getX(), control.getY(), control.getWidth(), control.getHeight()));
    }

    /**
     * The tooltip for the block under the cursor. The block is looked up again when the cursor moves
     * to another block, and every few frames while it stays.
     */
    private @Nullable List<FormattedCharSequence> spotTooltip(int mouseX, int mouseY) {
        MapViewport.View view = lastView;
        Entity viewer = MapSession.viewer();
        if (view == null || viewer == null) {
            return null;
        }
        double u = view.centerU() + (mouseX - view.x() - view.width() / 2.0) / view.zoom();
        double v = view.centerV() + (mouseY - view.y() - view.height() / 2.0) / view.zoom();
        int blockU = (int) Math.floor(u);
        int blockV = (int) Math.floor(v);
        boolean moved = blockU != spotU || blockV != spotV || layer != spotLayer;
        // The block is looked up when the cursor enters another block or the layer changes.
        // Otherwise it is looked up on the 11th frame after the last lookup, since spotAge
        // restarts at 0 and must pass 10.
        if (moved || ++spotAge > 10) {
            spotU = blockU;
            spotV = blockV;
            spotLayer = layer;
            spotAge = 0;
            CompletableFuture<@Nullable BlockPos> found = spotAt(mouseX, mouseY, false)
                    .thenApply(MapLevel.Spot::pos);
            // A fresh token per lookup: a slower earlier answer arriving after a newer request
            // finds spotRequest changed and is dropped.
            Object request = new Object();
            spotRequest = request;
            // An answer already done shows in this same frame. A pending one keeps the old block
            // shown unless the cursor moved, so a refresh doesn't flicker.
            if (found.isDone()) {
                this.spot = found.getNow(null);
            } else {
                if (moved) {
                    this.spot = null;
                }
                // Only the latest request may set the answer.
                found.thenAcceptAsync(answer -> {
                    if (spotRequest == request) {
                        this.spot = answer;
                    }
                }, minecraft);
            }
        }
        BlockPos spot = this.spot;
        if (spot == null) {
            return null;
        }
        boolean coordinates = Settings.get().mapCoordinates;
        if (otherDimension != null) {
            return coordinates
                    ? List.of(Component.translatable("selvevel.map.spot",
                            spot.getX(), spot.getY(), spot.getZ()).getVisualOrderText())
                    : null;
        }
        long distance = Math.round(Math.sqrt(viewer.distanceToSqr(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5)));
        Component biome = biomeAt(spot);
        Component detail = biome != null
                ? Component.translatable("selvevel.map.spot_detail", biome, distance)
                : Component.translatable("selvevel.map.distance", distance);
        if (!coordinates) {
            return withClaim(detail, spot.getX(), spot.getZ());
        }
        return withClaim(lines(Component.translatable("selvevel.map.spot",
                spot.getX(), spot.getY(), spot.getZ()), detail), spot.getX(), spot.getZ());
    }

    private static List<FormattedCharSequence> withClaim(Component described, int x, int z) {
        return withClaim(List.of(described.getVisualOrderText()), x, z);
    }

    /** The lines, plus the claim on the chunk at x, z when claims are shown and there is one. */
    private static List<FormattedCharSequence> withClaim(List<FormattedCharSequence> lines, int x, int z) {
        // Claims are kept per chunk; x >> 4 rounds down for negatives.
        Claims.Claim claim = Settings.get().claims == Settings.ClaimsShown.OFF ? null : Claims.get().at(x >> 4, z >> 4);
        if (claim == null) {
            return lines;
        }
        List<FormattedCharSequence> both = new ArrayList<>(lines);
        both.add(claimLine(claim).getVisualOrderText());
        return both;
    }

    /**
     * Tests turn this on and leave it on for their whole run.
     */
    private static boolean pausesForTests;

    @Override
    public boolean isPauseScreen() {
        // Static, so it holds for every map screen opened during the run.
        return pausesForTests;
    }

    @Override
    public void removed() {
        CreateTrains.tick(false);
        // The viewport, draw tools and other dimension's tiles hold resources that are released
        // when the screen goes.
        viewport.close();
        draw.close();
        closeOtherMap();
        // Stops a pending ground lookup.
        if (goMark != null) {
            // The pending lookup sees this flag, or sees goMark changed, and stops without moving
            // the view.
            goMark.looking = false;
        }
    }

    // Accessors, mostly for tests.

    public String dimension() {
        if (otherDimension != null) {
            return otherDimension;
        }
        // An empty string when no level is loaded.
        return minecraft.level == null ? "" : minecraft.level.dimension().identifier().toString();
    }

    public DrawMode drawMode() {
        return draw;
    }

    public Button drawButton() {
        return drawButton;
    }

    public Button dimensionButton() {
        return dimensionButton;
    }

    /** The other dimension's open map, or null when the map of the world you're in is shown. */
    public @Nullable MapLevel otherMap() {
        return otherMap == null ? null : otherMap.map();
    }

    /** What the viewport drew last. */
    public MapViewport.@Nullable View view() {
        return lastView;
    }

    /** Where the waypoints landed this frame, from {@link #layoutPins}. */
    public List<WaypointOverlay.Pin> pins() {
        return pins;
    }

    public Button goButton() {
        return goButton;
    }

    public EditBox goBox() {
        return goBox;
    }

    public @Nullable String goProblem() {
        return goProblem == null ? null : goProblem.getString();
    }

    /** x, y, z and whether y is known (1) or guessed (0). Null when no mark stands. */
    public int @Nullable [] goMark() {
        GoMark mark = goMark;
        return mark == null ? null
                : new int[]{mark.x, mark.y, mark.z, mark.heightKnown ? 1 : 0};
    }

    /** Where the map is centred, in map coordinates. */
    public double[] centre() {
        return new double[]{centerU, centerV};
    }

    public Button exportButton() {
        return export;
    }

    /** Opens the right-click menu at a screen position, the way a right click would. */
    public void openMenuForTests(double mouseX, double mouseY) {
        openMenu(mouseX, mouseY);
    }

    public @Nullable MapMenu menu() {
        return menu;
    }

    public float @Nullable [] sliceBand() {
        return layer == Integer.MIN_VALUE ? null : gauge.band();
    }

    public List<Radar.Blip> blips() {
        return blips;
    }

    /** The map's overlay flags from the settings: chunk grid, slime chunks and spawn spots. */
    public static int overlayBits(MapSession session) {
        Settings s = Settings.get();
        int bits = 0;
        if (s.chunkGrid) {
            // The flags combine with OR; chunk grid sets two bits at once.
            bits |= 3;
        }
        if (s.slimeChunks && session.slimeSeed() != null) {
            bits |= 4;
        }
        if (s.spawnSpots != Settings.SpawnSpots.OFF) {
            bits |= 0x10;
        }
        if (s.spawnSpots == Settings.SpawnSpots.AT_NIGHT_TOO) {
            bits |= 8;
        }
        return bits;
    }

    /**
     * With auto-caves on and no layer picked, follows the viewer between surface and caves: switches
     * once the new layer's tiles are ready, after {@link #FOLLOW_HOLD_MS} at most, or at once when the
     * current layer shows nothing.
     */
    private void followLayer(MapSession session, Entity viewer) {
        if (!ServerRules.caveMapsAllowed()) {
            // Losing the cave-map permission forces the surface, even on a layer the player
            // picked.
            layer = Integer.MIN_VALUE;
        }
        if (layerPicked || otherDimension != null || !Settings.get().autoCaves || !ServerRules.caveMapsAllowed()) {
            followHoldStart = -1;
            return;
        }
        int auto = session.autoLayer(viewer);
        // Reaching the wanted layer also clears the hold timer, so a later wish starts a fresh
        // three-second wait.
        if (auto == layer) {
            followHoldStart = -1;
            return;
        }
        long now = System.currentTimeMillis();
        if (followHoldStart < 0) {
            followHoldStart = now;
        }
        MapLevel level = session.map();
        MapViewport.View wanted = new MapViewport.View(0, 0, width, height, centerU, centerV,
                Math.max(minZoom(auto), zoom), auto);
        MapViewport.View current = new MapViewport.View(0, 0, width, height, centerU, centerV, zoom, layer);
        // Switches when the wanted layer is drawable, after FOLLOW_HOLD_MS has passed since the
        // wish began, or at once if the current layer draws nothing at all.
        if (MapViewport.ready(level, wanted) || now - followHoldStart > FOLLOW_HOLD_MS
                || !MapViewport.showsAnything(level, current)) {
            layer = auto;
            followHoldStart = -1;
            menu = null;
        }
    }

    private double minZoom() {
        return minZoom(layer);
    }

    /** Overviews exist only for the surface, of another dimension's map or a session map that has them. */
    private double minZoom(int layer) {
        MapSession session = MapSession.get();
        boolean overviews = layer == Integer.MIN_VALUE && session != null
                && (otherDimension != null || session.map().hasOverviews());
        return minZoom(overviews);
    }

    public static double minZoom(boolean overviews) {
        // The overview limit is divided by the GUI scale. At GUI scale 2 it becomes 1/1024, the
        // same 1/512 in window pixels. Without overviews the map stops at 0.5, two map units per
        // GUI pixel.
        return overviews ? MIN_SCREEN_ZOOM / Minecraft.getInstance().getWindow().getGuiScale() : 0.5;
    }

    public double zoom() {
        return zoom;
    }

    /** Shows a map position at a zoom and layer, and stops following the player. */
    public void lookAt(double u, double v, double zoom, int layer) {
        centerU = u;
        centerV = v;
        this.zoom = zoom;
        this.layer = layer;
        // Marked as picked so followLayer won't pull the view back to the player's layer.
        layerPicked = true;
        following = false;
    }

    /** Tooltip lines as plain strings. */
    public List<String> tooltipText() {
        List<String> text = new ArrayList<>();
        for (var line : tooltipLines == null ? List.<FormattedCharSequence>of() : tooltipLines) {
            StringBuilder seen = new StringBuilder();
            // Collects code points only, so formatting is dropped.
            line.accept((index, style, codePoint) -> {
                seen.appendCodePoint(codePoint);
                return true;
            });
            text.add(seen.toString());
        }
        return text;
    }

    /** The strip line this frame is showing, assembled to fit. */
    public String statusLine() {
        return statusShown;
    }

    /** A claim's tooltip line: a square in the claim's colour, then its title or owner in grey. */
    private static Component claimLine(Claims.Claim claim) {
        if (claim.titled()) {
            return Component.literal("\u25A0 ")
                    .withStyle(style -> style.withColor(claim.rgb()))
                    .append(Component.literal(claim.name()).withStyle(ChatFormatting.GRAY));
        }
        Component who = claim.name().isEmpty()
                ? Component.translatable("selvevel.map.claim.unnamed")
                : Component.literal(claim.name());
        Component line = Component.literal("\u25A0 ")
                .withStyle(style -> style.withColor(claim.rgb()))
                .append(Component.translatable("selvevel.map.claim", who).withStyle(ChatFormatting.GRAY));
        // The force-loaded note goes on a copy, so the base line isn't changed.
        return claim.forceLoaded() ? line.copy()
                .append(Component.translatable("selvevel.map.claim.force_loaded")
                        .withStyle(ChatFormatting.GRAY)) : line;
    }

    /**
     * The biome at {@code pos}: from the level when the chunks around it are loaded, else from the
     * save folder, else from the biomes seen while mapping. {@code null} when none of them knows.
     */
    public @Nullable Component biomeAt(BlockPos pos) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return null;
        }
        Holder<Biome> biome;
        // Biomes are sampled from neighbouring cells, so every chunk they touch has to be loaded.
        int cellX = pos.getX() - 2 >> 2;
        int cellZ = pos.getZ() - 2 >> 2;
        boolean loaded = true;
        // Biomes are read from the 4-block cell two blocks back and the next one, because
        // subtraction binds tighter than the shift. A second shift turns those cells into chunks.
        // For x = 16 the cell is 3 and chunks 0 to 1 must be loaded; for x = 20 the cell is 4 and
        // only chunk 1.
        for (int chunkX = cellX >> 2; chunkX <= cellX + 1 >> 2; chunkX++) {
            for (int chunkZ = cellZ >> 2; chunkZ <= cellZ + 1 >> 2; chunkZ++) {
                loaded &= level.getChunkSource().hasChunk(chunkX, chunkZ);
            }
        }
        if (loaded) {
            biome = level.getBiome(pos);
        } else {
            // The save-folder reader belongs to one level object and is reopened whenever the
            // client level changes.
            if (savedBiomes == null || savedBiomes.level() != level) {
                savedBiomes = SavedBiomes.open(level);
            }
            biome = savedBiomes == null ? null : savedBiomes.at(pos);
            // The seen biomes are a fallback only when the save folder can't be opened. An opened
            // folder with no biome at pos gives null without trying them.
            if (savedBiomes == null) {
                return seenBiome(pos);
            }
        }
        return biome == null ? null : biome.unwrapKey()
                .map(key -> Component.translatableWithFallback(
                        key.identifier().toLanguageKey("biome"), key.identifier().getPath()))
                .orElse(null);
    }

    /** The biome recorded for a surface column while mapping; nothing for cave slices. */
    private @Nullable Component seenBiome(BlockPos pos) {
        MapSession session = MapSession.get();
        if (session == null || session.seenBiomes() == null || layer != Integer.MIN_VALUE) {
            return null;
        }
        String seen = session.seenBiomes().at(pos.getX(), pos.getZ());
        Identifier name = seen == null ? null : Identifier.tryParse(seen);
        // The path stands in for the name when there is no translation.
        return name == null ? null
                : Component.translatableWithFallback(name.toLanguageKey("biome"), name.getPath());
    }

    private static List<FormattedCharSequence> lines(Component title, Component detail) {
        return List.of(title.getVisualOrderText(), detail.copy().withStyle(ChatFormatting.GRAY).getVisualOrderText());
    }

    private static Component key(Component keyName) {
        return Component.translatable("selvevel.map.key", keyName);
    }

    private static Component keyName(int keyCode) {
        return InputConstants.Type.KEYBOARD.getOrCreate(keyCode).getDisplayName();
    }

    /** Sets whether the map pauses the game; see {@link #pausesForTests}. */
    public static void pauseForTests(boolean pause) {
        pausesForTests = pause;
    }
}
