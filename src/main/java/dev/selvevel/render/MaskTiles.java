package dev.selvevel.render;

import dev.selvevel.bake.TileKey;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * A cache of tile lookups for building masks: an open-addressed table
 * keyed by layer, tile and level of detail, whose tiles are read from the
 * level again once per build.
 */
final class MaskTiles {
    /// Slots the table starts with.
    private static final int FIRST_SLOTS = 512;
    /// The most slots the table grows to.
    private static final int MOST_SLOTS = 1 << 18;
    /// Eighths of the table filled before a build's end sweeps it.
    private static final int SWEEP_AT = 5;

    /**
     * Parallel arrays whose length is always a power of two, from 512 to 2^18, so masking with
     * length - 1 wraps an index.
     */
    private int[] layers = new int[FIRST_SLOTS];
    private int[] us = new int[FIRST_SLOTS];
    private int[] vs = new int[FIRST_SLOTS];
    private int[] lods = new int[FIRST_SLOTS];
    // An empty slot is null, which ends a probe.
    private @Nullable TileKey[] keys = new TileKey[FIRST_SLOTS];
    private @Nullable MapTile[] found = new MapTile[FIRST_SLOTS];
    /// The build a slot was last looked at in, so that the sweep knows
    /// what has not been since.
    private int[] readIn = new int[FIRST_SLOTS];
    private int count;
    private int build;
    private @Nullable MapLevel level;

    void start(MapLevel level) {
        this.level = level;
        // When the build number wraps, the marks are cleared and counting
        // starts past them.
        if (++build == 0) {
            Arrays.fill(readIn, 0);
            build = 2;
        }
    }

    void end() {
        level = null;
        // Tiles are not held between builds.
        Arrays.fill(found, null);
        // Past five eighths full, drop what this build and the last did not
        // read, and grow if it is still half full.
        if (count >= keys.length / 8 * SWEEP_AT) {
            drop(1);
            if (count >= keys.length / 2 && keys.length < MOST_SLOTS) resize(keys.length * 2, true);
        }
    }

    /// Gives the table back to its first size, forgetting every entry.
    void shrink() {
        if (keys.length > FIRST_SLOTS) resize(FIRST_SLOTS, false);
    }

    /**
     * The tile for this layer, tile and level of detail, read from the
     * level once per build and kept in the table.
     */
    @Nullable MapTile get(int layer, int u, int v, int lod) {
        int guard = keys.length - 1;
        int i;
        for (i = hash(layer, u, v, lod) & guard; keys[i] != null; i = (i + 1) & guard) {
            // The key's fields are compared, not the TileKey.
            if (us[i] == u && vs[i] == v && lods[i] == lod && layers[i] == layer) {
                if (readIn[i] != build) {
                    // level is set only between start() and end().
                    found[i] = level.peek(keys[i]);
                    readIn[i] = build;
                }
                return found[i];
            }
        }
        // Grow at three quarters full; at the largest size, sweep, and
        // clear everything if that was not enough.
        if (count >= keys.length / 4 * 3) {
            if (keys.length < MOST_SLOTS) resize(keys.length * 2, true);
            else {
                drop(0);
                if (count >= keys.length / 4 * 3) {
                    // Keys alone mark a slot as used, so clearing them and the tiles empties the
                    // table.
                    Arrays.fill(keys, null);
                    Arrays.fill(found, null);
                    count = 0;
                }
            }
            // The slot where the probe stopped is no longer right once entries moved.
            i = free(hash(layer, u, v, lod));
        }
        var key = new TileKey(layer, u, v, lod);
        var tile = level.peek(key);
        put(i, key, tile, build);
        count++;
        return tile;
    }

    /**
     * Removes every entry not read within the last `builds` builds.
     */
    private void drop(int builds) {
        for (int s = 0; s < keys.length; ) {
            if (keys[s] != null && build - readIn[s] > builds) {
                remove(s);
                count--;
                // Another entry may have moved into this slot.
                continue;
            }
            s++;
        }
    }

    /**
     * Removes a key without leaving a hole, by pulling the rest of its
     * cluster back in, rather than leaving tombstones.
     */
    private void remove(int gap) {
        int guard = keys.length - 1;
        int at = gap;
        for (;;) {
            at = (at + 1) & guard;
            if (keys[at] == null) {
                keys[gap] = null;
                found[gap] = null;
                return;
            }
            // A key stays where it is when its home lies after the hole,
            // up to and including here.
            int home = hash(layers[at], us[at], vs[at], lods[at]) & guard;
            // Cyclic test. With 512 slots, gap 510 and at 1, homes 511, 0 and 1 stay, while a home
            // of 510 moves into the hole.
            boolean stays = gap <= at ? gap < home && home <= at : gap < home || home <= at;
            if (!stays) {
                // The moved entry keeps its tile and mark.
                put(gap, keys[at], found[at], readIn[at]);
                gap = at;
            }
        }
    }

    private void resize(int slots, boolean keep) {
        int[] oldLayers = layers, oldU = us, oldV = vs, oldLod = lods;
        var oldKeys = keys;
        var oldFound = found;
        var oldReadIn = readIn;
        layers = new int[slots];
        us = new int[slots];
        vs = new int[slots];
        lods = new int[slots];
        keys = new TileKey[slots];
        found = new MapTile[slots];
        readIn = new int[slots];
        // Counted again as entries are reinserted. Without keep, every entry is forgotten.
        count = 0;
        if (!keep) return;
        for (int s = 0; s < oldKeys.length; s++) {
            var key = oldKeys[s];
            if (key != null) {
                put(free(hash(oldLayers[s], oldU[s], oldV[s], oldLod[s])), key, oldFound[s], oldReadIn[s]);
                count++;
            }
        }
    }

    /// The first empty slot from where a hash lands.
    private int free(int h) {
        int guard = keys.length - 1;
        int i = h & guard;
        while (keys[i] != null) i = (i + 1) & guard;
        return i;
    }

    private void put(int i, TileKey key, @Nullable MapTile tile, int readIn) {
        keys[i] = key;
        layers[i] = key.layer();
        us[i] = key.tileU();
        vs[i] = key.tileV();
        lods[i] = key.lod();
        found[i] = tile;
        this.readIn[i] = readIn;
    }

    /// Mixes the key's fields so that nearby tiles spread over the table.
    private static int hash(int layer, int u, int v, int lod) {
        int h = u * 0x9E3779B1 + v * 0x85EBCA77 + lod * 0xC2B2AE3D + layer * 0x27D4EB2F;
        // Index bits come from the low end, so the high bits are folded down into them.
        return h ^ (h >>> 15);
    }
}
