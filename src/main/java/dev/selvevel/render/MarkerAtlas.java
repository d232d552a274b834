package dev.selvevel.render;

import dev.selvevel.Selvevel;
import dev.selvevel.api.ResourceId;
import dev.selvevel.render.gpu.MapTexture;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The icons that addons ask a map marker to wear, kept in one texture.
 *
 * Icons are put in as they are first shown, eleven by eleven each, and a
 * tile whose icon has not been drawn for a few draws can be given to a
 * new one. Below the icons sit two dots for markers drawn without one.
 */
public final class MarkerAtlas {
    /** Edge of the atlas texture. */
    static final int SIZE = 256;
    /** A tile, a texel wider than the icons written into it. */
    private static final int CELL = 12;
    /**
     * 256 / 12 = 21 columns, 252 texels wide. Ten rows make 210 slots and end at y 120, above the
     * dots at y 128.
     */
    private static final int COLUMNS = SIZE / CELL;
    /** The rows that fit above the dots. */
    private static final int ROWS = 10;
    public static final int SLOTS = COLUMNS * ROWS;
    /** How many missing icons are remembered before the oldest is forgotten. */
    static final int MAX_MISSING = 16384;
    /** How many new icons may be looked up in one draw. */
    static final int LOOKUPS_PER_DRAW = 64;

    /** The edges of the two dots, picked by how big a marker is on screen. */
    static final int SMALL_DOT = 32;
    static final int BIG_DOT = 128;
    /** Where the dots sit, below the icon rows. */
    private static final int SMALL_X = 0;
    /**
     * 256 - 128 = 128. The small dot sits at (0, 128) and the big one at (128, 128).
     */
    private static final int DOTS_Y = SIZE - BIG_DOT;
    private static final int BIG_X = SIZE - BIG_DOT;
    /** Returned when an icon has no tile. */
    static final int NONE = -1;

    private static @Nullable MapTexture texture;
    /** Which icon is in each tile, so that a reused tile can drop the old one. */
    private static final ResourceId[] ICONS = new ResourceId[SLOTS];
    private static final long[] DRAWN = new long[SLOTS];
    private static final Map<ResourceId, Integer> TILES = new HashMap<>();
    /**
     * Icons already asked for and found not to be there, kept so that one
     * missing is not looked up again on every draw.
     */
    private static final Map<ResourceId, Boolean> MISSING = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ResourceId, Boolean> eldest) {
            return size() > MAX_MISSING;
        }
    };

    private static int used;
    private static long draw;
    private static int lookups;
    private static boolean noRoom;
    private static boolean fullSaid;

    private MarkerAtlas() {}

    static MapTexture texture() {
        var made = texture;
        if (made == null) {
            // Cleared, then the two dots drawn in.
            made = MapTexture.create("selvevel addon markers", SIZE, 1);
            // Cleared first, so texels outside the icons and dots stay transparent.
            made.write(0, 0, 0, SIZE, new int[SIZE * SIZE]);
            made.write(0, SMALL_X, DOTS_Y, SMALL_DOT, dot(SMALL_DOT));
            made.write(0, BIG_X, DOTS_Y, BIG_DOT, dot(BIG_DOT));
            texture = made;
        }
        return made;
    }

    /// Called once per draw, before any tile is asked for; resets the
    /// lookup budget.
    static void startDraw() {
        draw++;
        lookups = 0;
        noRoom = false;
    }

    /**
     * The tile of an icon, putting it in first if there is room and a
     * lookup left for it this draw; otherwise {@link #NONE}.
     */
    static int tile(ResourceId icon) {
        var cached = TILES.get(icon);
        if (cached != null) {
            DRAWN[cached] = draw;
            return cached;
        }
        // get() rather than containsKey() keeps a much-asked missing icon from being forgotten.
        if (MISSING.get(icon) != null) return NONE;
        // No tile was free earlier in this draw.
        if (noRoom) return NONE;
        // The room check comes before the lookup budget. A full atlas sets noRoom, so the rest of
        // the draw skips the scan over every slot.
        int slot = free();
        if (slot == -1) {
            noRoom = true;
            if (!fullSaid) {
                fullSaid = true;
                Selvevel.LOGGER.warn("Addon markers show more than {} different icons at once; {} and others show as dots while there's no room", SLOTS, icon);
            }
            return NONE;
        }
        // Only actual image lookups spend the budget. Known and missing icons are free.
        if (lookups == LOOKUPS_PER_DRAW) return NONE;
        lookups++;
        var image = WaypointIcons.image(icon.toString());
        if (image == null) {
            // The slot found stays free for the next icon.
            MISSING.put(icon, Boolean.TRUE);
            return NONE;
        }

        // Only a never-used slot moves the high-water mark. A reused one lies below it.
        if (slot == used) used++;
        var was = ICONS[slot];
        // The icon being evicted loses its mapping, so it is looked up again if shown later.
        if (was != null) TILES.remove(was);
        ICONS[slot] = icon;
        DRAWN[slot] = draw;
        TILES.put(icon, slot);
        // Eleven texels into a twelve-texel tile, leaving one empty texel row and column before
        // the next tile.
        texture().write(0, tileX(slot), tileY(slot), ICON_CELL, image.abgr(ICON_CELL));
        return slot;
    }

    /** Whether the icon was looked up and not found. */
    static boolean missing(ResourceId icon) {
        return MISSING.get(icon) != null;
    }

    /// The edge an icon is written at, a texel short of its tile.
    private static final int ICON_CELL = 11;

    /**
     * Either the next unused tile, or the one drawn longest ago among those
     * not drawn in the last four draws; -1 when there is none.
     */
    private static int free() {
        // Slots are handed out in order until all 210 are used, and only then reused.
        if (used < SLOTS) return used;

        // At draw 10, only slots last drawn at draw 6 or earlier qualify. Ties keep the lowest
        // slot.
        long oldest = draw - 4;
        int victim = -1;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (DRAWN[slot] <= oldest && (victim == -1 || DRAWN[slot] < DRAWN[victim])) victim = slot;
        }
        return victim;
    }

    /** How many icons are in the atlas and how many are known to be missing. */
    public static int[] counts() {
        return new int[] {TILES.size(), MISSING.size()};
    }

    static int tileX(int slot) {
        // Slot 25 sits at x (25 % 21) * 12 = 48 and y (25 / 21) * 12 = 12.
        return (slot % COLUMNS) * CELL;
    }

    static int tileY(int slot) {
        return (slot / COLUMNS) * CELL;
    }

    /** Where the dot for a marker this big on screen sits. */
    static int dotX(float screenPixels) {
        return screenPixels <= SMALL_DOT ? SMALL_X : BIG_X;
    }

    static int dotY() {
        return DOTS_Y;
    }

    static int dotSize(float screenPixels) {
        return screenPixels <= SMALL_DOT ? SMALL_DOT : BIG_DOT;
    }

    /// Drops every icon, everything known to be missing and the texture.
    public static void forget() {
        TILES.clear();
        MISSING.clear();
        Arrays.fill(ICONS, null);
        Arrays.fill(DRAWN, 0L);
        used = 0;
        fullSaid = false;
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }

    private static int[] dot(int size) {
        var pixels = new int[size * size];
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                // Texel centres mapped to -1..1. Alpha runs from 0 to 1 across about one texel
                // inside radius 0.94: with size 32, full at d 0.8775 and none at d 0.94.
                float x = ((px + 0.5f) / size) * 2f - 1f;
                float y = ((py + 0.5f) / size) * 2f - 1f;
                float d = (float) Math.sqrt(x * x + y * y);
                int a = Math.round(Math.max(0f, Math.min(1f, (0.94f - d) * size / 2f)) * 255f);
                pixels[py * size + px] = (a << 24) | 0xFFFFFF;
            }
        }
        return pixels;
    }
}
