package dev.selvevel.waypoint;

import dev.selvevel.Settings;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A named point in the world. */
public final class Waypoint {
    /** What a waypoint marks. */
    public enum Kind {
        MANUAL,
        DEATH,
        TEMPORARY,
        WAYSTONE,
        BED,
        /**
         * Portal kinds, pinned automatically when a portal is found.
         */
        NETHER_PORTAL,
        END_PORTAL,
        END_GATEWAY;

        public boolean isPortal() {
            return this == NETHER_PORTAL || this == END_PORTAL || this == END_GATEWAY;
        }
    }

    /** The palette offered when editing; a waypoint can still hold any other ARGB value. */
    public static final int[] PALETTE = {
            0xFFE5484D, // red
            0xFFF76B15, // orange
            0xFFFFC53D, // gold
            0xFF46A758, // green
            0xFF12A594, // teal
            0xFF0090FF, // sky blue
            0xFF3E63DD, // blue
            0xFF8E4EC6, // purple
            0xFFD6409F, // pink
            0xFFFFFFFF, // white
            0xFFB0B4BA, // silver
            0xFF60646C, // grey
            0xFF8D6B4B,
            0xFF99D52A,
            0xFF7CE2FE,
            0xFFF0C0D8,
    };
    public static final String BED_NAME = "Bed"; // stored as is and translated where shown
    private static final DateTimeFormatter DEATH_TIME = DateTimeFormatter.ofPattern("HH:mm");
    /** Names given by {@link #deathName}; such a death is shown with its date instead. */
    private static final Pattern DEATH_NAME = Pattern.compile("Death \\d\\d:\\d\\d");

    private static final DateTimeFormatter DEATH_DATE = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);

    /**
     * A time in the short localized date-time format of the system's zone.
     */
    public static String deathDate(long created) {
        String date = Instant.ofEpochMilli(created).atZone(ZoneId.systemDefault()).format(DEATH_DATE);
        return date.replace('\u202F', ' ').replace('\u00A0', ' '); // narrow and non-breaking spaces become plain spaces
    }

    public static final int MAX_INITIALS = 4;

    public UUID id = UUID.randomUUID();

    public String name = "";

    /**
     * Letters drawn on the waypoint's dot. Derived from the name on creation, but editable separately.
     */
    public String initials = "";

    /**
     * The marker icon's id, such as "selvevel:portal".
     */
    public String icon = "";
    public int x, y, z;
    public String dimension = "minecraft:overworld";

    /**
     * ARGB, alpha included.
     */
    public int color = PALETTE[0];

    /**
     * Whether the waypoint is shown at all.
     */
    public boolean visible = true;
    /**
     * Where to show the waypoint.
     */
    public boolean showInWorld = true;
    /**
     * Where to show the waypoint.
     */
    public boolean showOnMinimap = true;
    /**
     * Where to show the waypoint.
     */
    public boolean showOnMap = true;

    /**
     * The folder this lives in, or empty for none.
     */
    public String folder = "";
    public Kind kind = Kind.MANUAL;

    /**
     * Creation time, millis since the epoch.
     */
    public long created = System.currentTimeMillis();

    /**
     * The map it belongs to, or null.
     */
    @Nullable public String map;

    /**
     * Marks the waypoint as deleted.
     */
    public boolean deleted;

    /**
     * Set once the waypoint is edited; automatic portal updates leave edited waypoints alone.
     */
    public boolean edited;

    /**
     * Who added this waypoint, or null.
     */
    @Nullable public String addedBy;

    /** The waypoint this one is a scaled copy of, or null. */
    public transient @Nullable Waypoint original;

    public Waypoint() {
    }

    public Waypoint(String name, int x, int y, int z, String dimension, int color) {
        this.name = name;
        // Derived once, so later name changes leave initials as they are.
        this.initials = initialsFor(name);
        this.x = x;
        this.y = y;
        this.z = z;
        this.dimension = dimension;
        this.color = color;
    }

    /**
     * The waypoint this one was copied from, or this one.
     */
    public Waypoint source() {
        return original != null ? original : this;
    }

    /**
     * A copy with x and z divided by {@code perBlock} and its colour faded, filled into {@code reuse} when given.
     */
    Waypoint scaled(double perBlock, @Nullable Waypoint reuse) {
        Waypoint scaled = reuse != null ? reuse : new Waypoint();
        // The copy keeps the source's id, and original points back to the source.
        scaled.id = id;
        scaled.name = name;
        scaled.initials = initials;
        scaled.icon = icon;
        // Floor rather than truncation for negatives: x -1 with perBlock 8 gives -1, not 0.
        scaled.x = (int) Math.floor(x / perBlock);
        scaled.y = y;
        scaled.z = (int) Math.floor(z / perBlock);
        scaled.dimension = dimension;
        // An alpha of 0 is treated as opaque. 255 times 3/5 gives 153.
        int alpha = color >>> 24 == 0 ? 255 : color >>> 24;
        // At least 1, so a faded colour never reads back as alpha 0 and is never then treated as
        // opaque.
        scaled.color = Math.max(1, alpha * 3 / 5) << 24 | color & 0xFFFFFF;
        scaled.visible = visible;
        scaled.showInWorld = showInWorld;
        scaled.showOnMinimap = showOnMinimap;
        scaled.showOnMap = showOnMap;
        scaled.folder = folder;
        scaled.kind = kind;
        scaled.created = created;
        scaled.map = map;
        scaled.deleted = deleted;
        scaled.edited = edited;
        scaled.addedBy = addedBy;
        scaled.original = this;
        return scaled;
    }

    public enum Surface {
        WORLD,
        MINIMAP,
        MAP
    }

    /**
     * Whether this waypoint is shown on a given surface, by its per-surface show settings.
     */
    public boolean showsOn(Surface surface) {
        return switch (surface) {
            case WORLD -> showInWorld;
            case MINIMAP -> showOnMinimap;
            case MAP -> showOnMap;
        };
    }

    /**
     * Sets which of the three surfaces a waypoint is shown on: all off hides it (visible=false) and keeps the surface flags, and at least one
     * on makes it visible.
     */
    public void setShownOn(boolean world, boolean minimap, boolean map) {
        // With all three off, only visible changes. The surface flags keep their earlier values.
        if (!world && !minimap && !map) {
            visible = false;
            return;
        }
        visible = true;
        showInWorld = world;
        showOnMinimap = minimap;
        showOnMap = map;
    }

    /** Applies the settings for where new waypoints are shown. */
    public void showAsNew() {
        Settings settings = Settings.get();
        // All surfaces are switched on first, so when the settings turn all three off the hidden
        // waypoint still has every surface on, as normaliseShownOn leaves it.
        showInWorld = true;
        showOnMinimap = true;
        showOnMap = true;
        setShownOn(settings.newWaypointInWorld, settings.newWaypointOnMinimap, settings.newWaypointOnMap);
    }

    /** A waypoint shown on no surface becomes hidden, with all surfaces switched back on. */
    void normaliseShownOn() {
        if (showInWorld || showOnMinimap || showOnMap) return;
        visible = false;
        showInWorld = showOnMinimap = showOnMap = true;
    }

    /** Waystone waypoints can't be edited. */
    public boolean editable() {
        return kind != Kind.WAYSTONE;
    }

    public static String deathName(LocalTime time) {
        // HH gives two-digit 24-hour time, so the name always matches DEATH_NAME, e.g. "Death
        // 14:05".
        return "Death " + time.format(DEATH_TIME);
    }

    /** The name as displayed: automatic names are shown translated. */
    public String shownName() {
        // A scaled copy shows its source's name together with the dimension.
        if (original != null) {
            return Component.translatable("selvevel.waypoint.from_dimension",
                    original.shownName(), Waypoints.dimensionName(dimension)).getString();
        }
        switch (kind) {
            case DEATH:
                if (DEATH_NAME.matcher(name).matches()) {
                    return Component.translatable("selvevel.waypoint.death", deathDate(created)).getString();
                }
                break;
            case BED:
                if (name.equals(BED_NAME)) {
                    return WaypointIconScreen.name("selvevel:bed").getString();
                }
                break;
            case NETHER_PORTAL, END_PORTAL, END_GATEWAY:
                // These compare against the exact strings Portals stores, so changing those names
                // there stops them from being translated here.
                if (name.equals(Portals.savedName(kind))) {
                    return Portals.block(kind).getName().getString();
                }
                if (name.equals(Portals.PLAIN_NAME)) {
                    return WaypointIconScreen.name("selvevel:portal").getString();
                }
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * The letters to draw: the explicit initials, else derived from the name.
     */
    public String label() {
        return initials.isEmpty() ? initialsFor(name) : initials;
    }

    /**
     * Euclidean distance in blocks to the given position, to the block center horizontally and the block itself vertically.
     */
    public double distanceTo(double px, double py, double pz) {
        // Measures to the block centre in x and z but to the block's bottom in y.
        double dx = x + 0.5 - px;
        double dy = y - py;
        double dz = z + 0.5 - pz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Up to two initials from the first letters of the name's first two words; a single word gives one letter.
     */
    public static String initialsFor(String name) {
        StringBuilder out = new StringBuilder();
        // Trimming first keeps leading spaces from giving an empty first word. An empty or blank
        // name gives "?". "nether hub" gives "NH", and "a b c" gives "AB".
        for (String word : name.trim().split("\\s+")) {
            if (word.isEmpty() || out.length() >= 2) continue;
            // Code points keep letters outside the Basic Multilingual Plane whole.
            out.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
        }
        return out.isEmpty() ? "?" : out.toString();
    }
}
