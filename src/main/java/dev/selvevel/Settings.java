package dev.selvevel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import dev.selvevel.addon.Addons;
import dev.selvevel.bake.TileBaker;
import dev.selvevel.share.ServerLocks;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Settings, saved as JSON under the game directory; a missing file or field falls back to
 * defaults.
 */
public final class Settings {
    /**
     * Where the minimap sits on screen; a null corner read from the config is reset to TOP_RIGHT
     * on load.
     */
    public enum Corner {
        TOP_RIGHT,
        TOP_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }

    // Minimap zoom steps, in pixels per block.
    public static final double[] ZOOMS = {0.1875, 0.25, 0.375, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0, 4.0};

    // The old zoom setting was a step 0..5, counted from ZOOMS[STEPS_BEFORE_OLD_ZOOMS].
    private static final int STEPS_BEFORE_OLD_ZOOMS = 4;
    /**
     * Old steps 0..5 map to ZOOMS[4..9], 0.75..4.0 pixels per block; for example, old step 2
     * becomes 1.5.
     */
    private static final int OLD_ZOOMS = 6;

    /**
     * Allowed radar ranges; a loaded radarRange moves to the nearest entry.
     */
    public static final int[] RANGES = {16, 32, 64, 128};
    // Waypoint max distance options.
    public static final int[] WAYPOINT_DISTANCES = {0, 64, 128, 256, 512, 1024, 2048};

    public static final int MIN_SIZE = 64, MAX_SIZE = 224, SIZE_STEP = 8;      // the minimap size slider steps,
    public static final int MIN_ENLARGED = 125, MAX_ENLARGED = 400, ENLARGED_STEP = 25;  // the enlarged size, % of normal,
    public static final int MIN_OPACITY = 20, MAX_OPACITY = 100, OPACITY_STEP = 5;       // and the opacity, in %

    /** The teleport command used when none is set. */
    public static final String DEFAULT_TELEPORT_COMMAND = "tp @s {x} {y} {z}";

    /**
     * Pretty printing keeps the file readable for hand edits, which load() then heals.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first get() or reload(), which read the file.
     */
    private static Settings current;

    // Minimap (top-right by default).
    public boolean minimap = true;
    /// The minimap's size in pixels; older configs may hold a preset name.
    @JsonAdapter(SizeAdapter.class)
    public int minimapSize = 96;
    public Corner minimapCorner = Corner.TOP_RIGHT;
    public int minimapOffsetX = 6;
    public int minimapOffsetY = 6;
    public boolean minimapCentered = false;
    public int minimapEnlarged = 200;
    public boolean minimapEnlargeToggle = false;
    // Minimap zoom in pixels per block, snapped to a ZOOMS step on load.
    public double minimapPixelsPerBlock = 2.0;
    /** Legacy bucketed level-of-zoom setting, read once from old configs then folded into
     * {@link #minimapPixelsPerBlock}. */
    private @Nullable Integer minimapZoom;

    // Minimap opacity, in percent.
    public int minimapOpacity = 100;

    // Minimap readouts.
    public boolean compass = true;
    public boolean coordinates = true;
    public boolean biome = true;
    public GameTime gameTime = GameTime.OFF;     // game time readout
    // Text and compass sizes in percent; a compass size of 0 takes the text size on load.
    public int minimapTextSize = 100;
    public int minimapCompassSize = 0;

    public enum GameTime {
        OFF, DAY_24H, DAY_12H, ONLY_24H, ONLY_12H
    }

    // Day / night: FOLLOW the world, or DAY / NIGHT lock the minimap to day or night colours.
    public DayNight dayNight = DayNight.FOLLOW;

    // Surface and cave view.
    public boolean autoCaves = true;
    public boolean preferSurface = true;
    public boolean legibleCaves = false;

    public enum DayNight {FOLLOW, DAY, NIGHT}

    // The minimap look: frame, shape and whether the map is locked north.
    public Frame minimapFrame = Frame.CLASSIC;
    public Shape minimapShape = Shape.SQUARE;
    public boolean minimapLockNorth = true;

    public enum Frame {CLASSIC, MINECRAFT, NONE}

    public enum Shape {SQUARE, ROUND}

    // Radar: players, mobs and items, toggleable on the minimap and on the full screen.
    public boolean radarOnMinimap = true;
    public boolean radarOnMap = true;
    public boolean radarPlayers = true;
    public boolean radarHostile = true;
    public boolean radarNeutral = true;
    public boolean radarPassive = true;
    public boolean radarItems = true;
    public boolean radarItemPictures = true;
    public int radarRange = 32;
    public RadarStyle radarStyle = RadarStyle.HEADS;

    public enum NameTags {NEVER, FULLSCREEN, ALWAYS}

    /// Radar icon size, % of normal (snapped to 25).
    public int radarIconScale = 100;

    public enum RadarStyle {HEADS, FRAMED, DOTS}

    public boolean radarTypeOutline = true;
    public boolean radarHeightArrows = true;
    public NameTags playerNames = NameTags.FULLSCREEN;
    public List<RadarCategories.Category> radarCategories = new ArrayList<>();
    public Map<String, RadarCategories.KindLook> radarKinds = new TreeMap<>();
    public boolean radarPokemonAdded = false;

    // The arrow: an index into ARROW_COLORS and a size in percent.
    public int arrowColor = 0;
    public int arrowSize = 100;

    // Waypoints. Each surface has its own marker size.
    public boolean waypointsOnMap = true;        // fullscreen map
    public boolean waypointsInWorld = true;
    public boolean deathMarkers = true;
    public boolean removeReachedDeaths = true;
    public boolean bedMarkers = true;
    public boolean portalMarkers = false;
    public boolean portalMarkersInWorld = true;
    public WaypointLabels waypointLabels = WaypointLabels.AUTO;
    public Beams waypointBeams = Beams.TEMPORARY;
    public int waypointDistance = 0;             // one of WAYPOINT_DISTANCES
    public int waypointMinimapSize = 60;
    public int waypointMapSize = 60;
    public int waypointWorldSize = 60;
    public int waypointWorldTextSize = 100;
    public int waypointWorldOpacity = 100;
    public boolean newWaypointInWorld = true;
    public boolean newWaypointOnMinimap = true;
    public boolean newWaypointOnMap = true;

    public enum WaypointLabels {AUTO, ALWAYS, DISTANCE, NONE}

    public enum Beams {OFF, TEMPORARY, ALL}

    // Fullscreen map buttons and readouts.
    public boolean mapWaypointsButton = true;
    public boolean mapSettingsButton = true;
    public boolean mapMapsButton = true;
    public boolean mapDimensionButton = true;
    public boolean mapCoordinates = true;
    public boolean mapAddWaypoints = true;

    // Teleport from the map. The command is ordinary text with {x}/{y}/{z} placeholders,
    // stored without a leading slash.
    public String teleportCommand = DEFAULT_TELEPORT_COMMAND;

    public enum Quality {FANCY, FAST}

    public boolean outlines = true;
    public boolean roundedFog = true;
    public boolean alwaysFogOfWar = false;
    public boolean mapSavedChunks = true;
    public Quality quality = Quality.FANCY;
    public boolean gpuBaking = true;
    public int defaultsMoved = 0;                   // the version of the built-in defaults this config has taken in
    public boolean chunkGrid = false;
    public boolean slimeChunks = false;
    public SpawnSpots spawnSpots = SpawnSpots.OFF;
    public ClaimsShown claims = ClaimsShown.ALWAYS;
    public WebMap webMap = WebMap.OFF;

    public enum WebMap {OFF, THIS_COMPUTER, NETWORK}

    /**
     * Load resets this to DEFAULT_WEB_MAP_PORT when it falls outside 1024..65500.
     */
    public int webMapPort = DEFAULT_WEB_MAP_PORT;

    public static final int DEFAULT_WEB_MAP_PORT = 8100;

    public enum ClaimsShown {OFF, FULLSCREEN, ALWAYS}

    public DrawingsShown drawings = DrawingsShown.ALWAYS;

    public enum DrawingsShown {OFF, FULLSCREEN, ALWAYS}

    public WorldBorderShown worldBorder = WorldBorderShown.ALWAYS;
    // Size limits, in percent.
    public static final int MIN_SCALE = 50, MAX_SCALE = 200, SCALE_STEP = 25;
    public static final int MIN_WAYPOINT_SIZE = 25, DEFAULT_WAYPOINT_SIZE = 60, MIN_TEXT_SIZE = 25, MAX_TEXT_SIZE = 400;

    public enum WorldBorderShown {OFF, FULLSCREEN, ALWAYS}

    /**
     * Clamps to 25..400.
     */
    private static int clampTextSize(int size) {
        return Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, size));
    }

    /**
     * Clamps to 25..200.
     */
    private static int clampWaypointSize(int size) {
        return Math.max(MIN_TEXT_SIZE, Math.min(MAX_SCALE, size));
    }

    /**
     * Rounds a 50..200 size to the nearest {@link #SCALE_STEP}: the sliders only ever produce these
     * values, and a config could not be trusted to.
     */
    public static int snapScale(int scale) {
        int clamped = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        // For example, 110 gives (110 - 50) / 25 = 2.4, which rounds to 2, so 100; 113 gives 2.52,
        // so 125.
        return MIN_SCALE + Math.round((clamped - MIN_SCALE) / (float) SCALE_STEP) * SCALE_STEP;
    }

    /**
     * Dimensions whose map is turned off, by id.
     */
    public Set<String> mapOffDimensions = new TreeSet<>();
    /**
     * Mod ids whose addon hides are turned off.
     */
    public @JsonAdapter(ModIdsAdapter.class) Set<String> addonHidesOff = new TreeSet<>();

    public enum SpawnSpots {OFF, ALWAYS_DARK, AT_NIGHT_TOO}

    /**
     * The first call reads the file; later calls return the same object until reload().
     */
    public static Settings get() {
        if (current == null)
            current = load();
        return current;
    }

    /**
     * Reloads from disk: a manual file edit shows up without a restart.
     */
    public static Settings reload() {
        // Code still holding the previous object keeps its old values.
        current = load();
        return current;
    }

    public double zoom() {
        // Always a ZOOMS entry, even when the field holds a value between steps.
        return ZOOMS[zoomStep()];
    }

    /**
     * The nearest {@link #ZOOMS} step to the current level.
     */
    public int zoomStep() {
        // Strict comparison means a tie keeps the lower step: 1.25 sits 0.25 from both 1.0 and 1.5
        // and gives step 5 (1.0).
        int nearest = 0;
        for (int i = 1; i < ZOOMS.length; i++) {
            if (Math.abs(ZOOMS[i] - minimapPixelsPerBlock) < Math.abs(ZOOMS[nearest] - minimapPixelsPerBlock)) {
                nearest = i;
            }
        }
        return nearest;
    }

    public void zoomStep(int step) {
        // Steps outside 0..ZOOMS.length-1 are clamped rather than thrown on.
        minimapPixelsPerBlock = ZOOMS[Math.max(0, Math.min(ZOOMS.length - 1, step))];
    }

    public float opacity() {
        // For example, 100 gives 1.0 and 33 snaps to 35, giving 0.35.
        return snapOpacity(minimapOpacity) / 100f;
    }

    /**
     * The map style these settings describe.
     */
    public MapStyle style() {
        return MapStyle.DEFAULT
                .withName("Settings")
                .withOutline(outlines ? MapStyle.DEFAULT.outline() : 0f)
                .withRoundedFog(roundedFog);
    }

    public void save() {
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling first means a failed write never leaves config.json half
            // written.
            Path temp = file.resolveSibling("config.json.tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
            // Throws on file systems without atomic moves; the catch below logs it and the old
            // file stays.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception exception) {
            // Errors are only logged, so callers never see a failed save.
            Selvevel.LOGGER.error("Couldn't save settings to {}", file, exception);
        }
        // Runs even when writing failed, so the game reflects the in-memory values.
        apply();
    }

    public void apply() {
        MapStyle.set(style());
        boolean fast = quality == Quality.FAST;
        // Colours are re-baked only when the quality actually changes, not on every save.
        if (fast != TileBaker.fast()) {
            TileBaker.setFast(fast);
            MapSession session = MapSession.get();
            // Null when no map is open; the new quality then applies to the next one.
            if (session != null) {
                session.map().colorsChanged();
            }
        }
        ServerRules.setAlwaysFogOfWar(alwaysFogOfWar);
        Addons.hidesOff(addonHidesOff);
    }

    private static Settings load() {
        Path file = file();
        Settings settings = null;
        // With no file, defaults are used and nothing is written (read stays false).
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // An empty file makes Gson return null, which is handled like a missing file.
                settings = GSON.fromJson(reader, Settings.class);
            } catch (Exception exception) {
                Selvevel.LOGGER.error("Couldn't read settings from {}; using defaults", file, exception);
            }
        }
        boolean read = settings != null;
        if (settings == null)
            settings = new Settings();
        // defaults newer than this config get applied rather than lost
        boolean moved = settings.defaultsMoved < 1;
        // Configs from before defaults version 1 get gpuBaking switched on once, and are saved
        // below so this happens only once.
        if (moved) {
            settings.gpuBaking = true;
            settings.defaultsMoved = 1;
        }
        // Gson stores null for a JSON null or an enum name it doesn't know, so every enum field is
        // reset here.
        if (settings.spawnSpots == null)
            settings.spawnSpots = SpawnSpots.OFF;   // healing a config, never a default
        if (settings.minimapCorner == null)
            settings.minimapCorner = Corner.TOP_RIGHT;
        // The offsets never go below 6 pixels from the corner.
        settings.minimapOffsetX = Math.max(6, settings.minimapOffsetX);
        settings.minimapOffsetY = Math.max(6, settings.minimapOffsetY);
        if (settings.dayNight == null)
            settings.dayNight = DayNight.FOLLOW;
        if (settings.gameTime == null)
            settings.gameTime = GameTime.OFF;
        if (settings.quality == null)
            settings.quality = Quality.FANCY;
        if (settings.minimapFrame == null)
            settings.minimapFrame = Frame.CLASSIC;
        if (settings.minimapShape == null)
            settings.minimapShape = Shape.SQUARE;
        if (settings.radarStyle == null)
            settings.radarStyle = RadarStyle.HEADS;
        settings.radarIconScale = snapScale(settings.radarIconScale);   // the slider only ever produces steps
        if (settings.playerNames == null)
            settings.playerNames = NameTags.FULLSCREEN;
        if (settings.webMap == null)
            settings.webMap = WebMap.OFF;           // healing a config, never a default
        if (settings.webMapPort < 1024 || settings.webMapPort > 65500)
            settings.webMapPort = DEFAULT_WEB_MAP_PORT;
        if (settings.claims == null)
            settings.claims = ClaimsShown.ALWAYS;
        if (settings.drawings == null)
            settings.drawings = DrawingsShown.ALWAYS;
        if (settings.worldBorder == null)
            settings.worldBorder = WorldBorderShown.ALWAYS;
        if (settings.waypointLabels == null)
            settings.waypointLabels = WaypointLabels.AUTO;
        if (settings.waypointBeams == null)
            settings.waypointBeams = Beams.TEMPORARY;
        RadarCategories.loaded(settings);
        settings.teleportCommand = cleanCommand(settings.teleportCommand);
        // dimension hides are by id: each stored entry is lifted to the ids it stands for
        Set<String> off = new TreeSet<>();
        // A config without the field, or with null entries, ends up with an empty set.
        if (settings.mapOffDimensions != null) {
            for (String dimension : settings.mapOffDimensions) {
                if (dimension != null)
                    off.addAll(ServerLocks.dimensions(dimension));
            }
        }
        settings.mapOffDimensions = off;
        // addon hides are by mod id: drop blank entries a hand-edited config may carry
        Set<String> addonsOff = new TreeSet<>();
        if (settings.addonHidesOff != null) {
            for (String modId : settings.addonHidesOff) {
                if (modId != null && !modId.isBlank())
                    addonsOff.add(modId.strip());
            }
        }
        settings.addonHidesOff = addonsOff;
        // For example, -1 becomes 7.
        settings.arrowColor = Math.floorMod(settings.arrowColor, ARROW_COLORS.length);   // out-of-palette indexes won't crash the HUD
        settings.arrowSize = snapArrowSize(settings.arrowSize);
        // For example, old zoom 2 becomes step 4 + 2 = 6, which is 1.5 pixels per block; values
        // outside 0..5 are clamped first.
        if (settings.minimapZoom != null) {
            settings.zoomStep(STEPS_BEFORE_OLD_ZOOMS + Math.max(0, Math.min(OLD_ZOOMS - 1, settings.minimapZoom)));
            settings.minimapZoom = null;             // legacy; migrated once
        }
        // This must come after the legacy migration so the migrated value is also on a step.
        settings.zoomStep(settings.zoomStep());   // round old free block sizes to the nearest step
        settings.minimapSize = snapSize(settings.minimapSize);   // tolerated in the file, snapped to
        settings.minimapOpacity = snapOpacity(settings.minimapOpacity); // the level the sliders know
        settings.minimapEnlarged = snapEnlarged(settings.minimapEnlarged);
        // hand-edited configs are healed rather than trusted
        settings.radarRange = nearest(RANGES, settings.radarRange);
        settings.waypointDistance = nearest(WAYPOINT_DISTANCES, settings.waypointDistance);
        settings.minimapTextSize = clampTextSize(settings.minimapTextSize);
        // 0 (the default) or a negative size takes the text size, and the change is saved so it
        // sticks.
        if (settings.minimapCompassSize <= 0) {
            settings.minimapCompassSize = settings.minimapTextSize;
            moved = true;
        }
        settings.minimapCompassSize = clampTextSize(settings.minimapCompassSize);
        settings.waypointMinimapSize = clampWaypointSize(settings.waypointMinimapSize);
        settings.waypointMapSize = clampWaypointSize(settings.waypointMapSize);
        settings.waypointWorldSize = clampWaypointSize(settings.waypointWorldSize);
        settings.waypointWorldTextSize = clampTextSize(settings.waypointWorldTextSize);
        settings.waypointWorldOpacity = snapOpacity(settings.waypointWorldOpacity);
        settings.apply();
        // Only a file that was actually read is rewritten; fresh defaults never create the file.
        if (moved && read) {
            settings.save();
        }
        return settings;
    }

    /**
     * The command on one line, with leading slashes dropped and whitespace collapsed; the default
     * when blank. The placeholders are not checked.
     */
    public static String cleanCommand(@Nullable String command) {
        // For example, "  //tp   @s\n{x} " becomes "tp @s {x}"; newlines are whitespace, so the
        // result is one line.
        String trimmed = command == null ? "" : command.trim().replaceAll("\\s+", " ");
        // A loop, so "/ /tp" also loses both slashes and the space between them.
        while (trimmed.startsWith("/"))
            trimmed = trimmed.substring(1).trim();
        return trimmed.isEmpty() ? DEFAULT_TELEPORT_COMMAND : trimmed;
    }

    /// The entry of steps closest to value.
    static int nearest(int[] steps, int value) {
        // Steps must not be empty; steps[0] would throw.
        int nearest = steps[0];
        for (int step : steps) {
            // Long arithmetic keeps the distance from overflowing for values near the int limits;
            // a tie keeps the earlier entry.
            if (Math.abs((long) step - value) < Math.abs((long) nearest - value))
                nearest = step;
        }
        return nearest;
    }

    /**
     * Clamps to the range and rounds to the nearest step.
     */
    public static int snapSize(int size) {
        int clamped = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
        // For example, 100 gives (100 - 64) / 8 = 4.5, which rounds up to 5, so 104.
        return MIN_SIZE + Math.round((clamped - MIN_SIZE) / (float) SIZE_STEP) * SIZE_STEP;
    }

    /// Clamps to 125..400 and rounds to the nearest step of 25.
    public static int snapEnlarged(int percent) {
        int clamped = Math.max(MIN_ENLARGED, Math.min(MAX_ENLARGED, percent));
        // For example, 210 gives (210 - 125) / 25 = 3.4, which rounds to 3, so 200.
        return MIN_ENLARGED + Math.round((clamped - MIN_ENLARGED) / (float) ENLARGED_STEP) * ENLARGED_STEP;
    }

    /**
     * Clamps to 20..100 and rounds to the nearest step of 5.
     */
    public static int snapOpacity(int opacity) {
        int clamped = Math.max(MIN_OPACITY, Math.min(MAX_OPACITY, opacity));
        // For example, 33 gives (33 - 20) / 5 = 2.6, which rounds to 3, so 35.
        return MIN_OPACITY + Math.round((clamped - MIN_OPACITY) / (float) OPACITY_STEP) * OPACITY_STEP;
    }

    /**
     * Indexed by arrowColor; kept in the same order as ARROW_COLOR_NAMES.
     */
    public static final int[] ARROW_COLORS = {0x3FA9F5, 0xEF4B4B, 0x62D96B, 0xFFC53D, 0xF76B15, 0x8E4EC6, 0xD6409F, 0xF2F2F2};
    public static final String[] ARROW_COLOR_NAMES = {"blue", "red", "green", "yellow", "orange", "purple", "pink", "white"};
    // The arrow's size, 70..200% in steps of 10.
    public static final int MIN_ARROW_SIZE = 70, MAX_ARROW_SIZE = 200, ARROW_SIZE_STEP = 10;

    /**
     * Rounds a 70..200 arrow size to the nearest {@link #ARROW_SIZE_STEP}, like
     * {@link #snapOpacity}.
     */
    public static int snapArrowSize(int size) {
        int clamped = Math.max(MIN_ARROW_SIZE, Math.min(MAX_ARROW_SIZE, size));
        // For example, 85 gives 1.5, which rounds up to 2, so 90.
        return MIN_ARROW_SIZE + Math.round((clamped - MIN_ARROW_SIZE) / (float) ARROW_SIZE_STEP) * ARROW_SIZE_STEP;
    }

    /**
     * The arrow's size as a factor, like {@link #opacity}.
     */
    public float arrowScale() {
        return snapArrowSize(arrowSize) / 100f;
    }

    /**
     * The arrow's colour as packed RGB.
     */
    public int arrowRgb() {
        // Wraps any index into the palette, so a value set after load can't throw.
        return ARROW_COLORS[Math.floorMod(arrowColor, ARROW_COLORS.length)];
    }

    /**
     * Also accepts older configs where the size was a preset name.
     */
    public static final class SizeAdapter extends TypeAdapter<Integer> {
        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            out.value(value);
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            // Numbers are taken as pixel sizes; anything else is read as a legacy preset name.
            if (in.peek() == JsonToken.NUMBER)
                return in.nextInt();
            // Unknown names give 128; a token that is neither string nor number makes nextString
            // throw, which fails the whole load.
            return switch (in.nextString()) {
                case "SMALL" -> 96;
                case "LARGE" -> 176;
                default -> 128;
            };
        }
    }

    /**
     * Reads a list of mod ids, skipping entries that aren't strings; any other value reads as an
     * empty set.
     */
    public static final class ModIdsAdapter extends TypeAdapter<Set<String>> {
        @Override
        public void write(JsonWriter out, Set<String> value) throws IOException {
            out.beginArray();
            for (String modId : value)
                out.value(modId);
            out.endArray();
        }

        @Override
        public Set<String> read(JsonReader in) throws IOException {
            Set<String> modIds = new TreeSet<>();
            // A non-array value is consumed, so the reader stays positioned for the next field.
            if (in.peek() != JsonToken.BEGIN_ARRAY) {
                in.skipValue();
                return modIds;
            }
            in.beginArray();
            while (in.hasNext()) {
                // Non-string elements are skipped rather than failing the read.
                if (in.peek() == JsonToken.STRING)
                    modIds.add(in.nextString());
                else
                    in.skipValue();
            }
            in.endArray();
            return modIds;
        }
    }

    /**
     * The config file, under the game directory.
     */
    private static Path file() {
        // The save temp file is created next to this path, as config.json.tmp.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("selvevel").resolve("config.json");
    }
}
