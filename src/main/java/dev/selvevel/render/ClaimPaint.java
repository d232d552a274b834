package dev.selvevel.render;

import dev.selvevel.Claims;
import dev.selvevel.Facing;
import dev.selvevel.Projection;
import dev.selvevel.bake.TileChunks;
import dev.selvevel.bake.TileKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Rasterizes claims into a tile's pixel buffer: a translucent fill per claim, with a more opaque
 * line where the owner changes.
 */
final class ClaimPaint {

    /**
     * Fill alphas are about 20% (0x33 of 0xFF), or about 32% for force-loaded claims. Edges are
     * about 80%, so a boundary stands out over its own fill.
     */
    static final int FILL_ALPHA = 0x33;
    static final int FORCE_LOADED_ALPHA = 0x52;
    static final int EDGE_ALPHA = 0xCC;

    private ClaimPaint() {}

    /**
     * The pixels as packed ints -- red low, alpha high -- one per pixel, the edge lines already on.
     * {@code null} when no pixel of the tile is claimed.
     */
    static int @Nullable [] paint(TileKey key, byte[] chunks, byte @Nullable [] north,
            byte @Nullable [] south, Claims.Snapshot claims) {
        // Chunks holds one byte per pixel, so every array here is 512 by 512, row-major.
        int size = 512;
        Facing facing = Projection.facing();

        // which claim owns each pixel; the lookup is repeated only when the chunk changes along a
        // row, and index zero is reserved for unclaimed
        int[] chunkX = new int[size];
        for (int px = 0; px < size; px++) chunkX[px] = TileChunks.chunkX(key, px);
        int[] ids = new int[size * size];
        List<Claims.Claim> owners = new ArrayList<>();
        // Slot 0 stands for unclaimed, so fill and line are indexed by id with no offset, and a
        // zero in ids leaves the pixel transparent.
        owners.add(null);
        Map<Claims.Claim, Integer> idOf = new HashMap<>();
        boolean any = false;
        for (int py = 0; py < size; py++) {
            int base = TileChunks.base(key, py);
            // Starting at MIN_VALUE forces a lookup at the first chunked pixel of each row; a
            // skipped pixel leaves the cache as it was.
            int lastX = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE, lastId = 0;
            for (int px = 0; px < size; px++) {
                int i = py * size + px;
                byte cz = chunks[i];
                // -128 marks a pixel with no chunk; it keeps id 0 and is never painted.
                if (cz == -128) continue;
                int cx = chunkX[px];
                if (cx != lastX || base + cz != lastZ) {
                    lastX = cx;
                    lastZ = base + cz;
                    Claims.Claim owner = claims.at(
                            facing.worldBlockX(cx, lastZ), facing.worldBlockZ(cx, lastZ));
                    lastId = owner == null ? 0
                            : idOf.computeIfAbsent(owner, o -> {
                                owners.add(o);
                                return owners.size() - 1;
                            });
                }
                ids[i] = lastId;
                any |= lastId != 0;
            }
        }
        // With no claimed pixel, the side and neighbour lookups are skipped altogether.
        if (!any) return null;

        // the owners just past the tile's west and east sides
        int[] west = new int[size], east = new int[size];
        int westX = TileChunks.chunkX(key, -1), eastX = TileChunks.chunkX(key, size);
        for (int py = 0; py < size; py++) {
            int base = TileChunks.base(key, py);
            // The column past each side is read at the z of this tile's own edge pixel. idOf is
            // shared, so a claim crossing the seam keeps one id and draws no line there, while a
            // claim seen only outside gets a fresh id unlike any inside. An edge pixel with no
            // chunk gives back its own id, 0.
            west[py] = side(chunks[py * size], ids[py * size], westX, base, claims, owners, idOf);
            east[py] = side(chunks[py * size + size - 1], ids[py * size + size - 1],
                    eastX, base, claims, owners, idOf);
        }
        // edge lines are two pixels wide at level 0 and one otherwise; the rows of the tiles
        // north and south that the lines can reach are resolved from those tiles' keys
        int edge = key.lod() == 0 ? 2 : 1;
        int[][] above = new int[edge][], below = new int[edge][];
        TileKey northKey = new TileKey(key.layer(), key.tileU(), key.tileV() - 1, key.lod());
        TileKey southKey = new TileKey(key.layer(), key.tileU(), key.tileV() + 1, key.lod());
        for (int k = 0; k < edge; k++) {
            // above[0] is the north tile's bottom row and below[0] the south tile's top row, the
            // rows touching this tile; both are read at this tile's chunk columns.
            above[k] = row(north, northKey, size - 1 - k, chunkX, claims, owners, idOf);
            below[k] = row(south, southKey, k, chunkX, claims, owners, idOf);
        }

        // the colours are settled once per distinct claim rather than once per pixel
        int[] fill = new int[owners.size()], line = new int[owners.size()];
        // Built after the side lookups, so ids registered there get slots too, though only ids
        // inside the tile are looked up.
        for (int id = 1; id < owners.size(); id++) {
            Claims.Claim owner = owners.get(id);
            fill[id] = abgr(owner.forceLoaded() ? FORCE_LOADED_ALPHA : FILL_ALPHA, owner.rgb());
            line[id] = abgr(EDGE_ALPHA, owner.rgb());
        }
        int[] pixels = new int[size * size];
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                int i = py * size + px;
                int id = ids[i];
                if (id == 0) continue;
                pixels[i] = onEdge(ids, west, east, above, below, size, px, py, id, edge) ? line[id] : fill[id];
            }
        }
        return pixels;
    }

    // whether a pixel of claim id has a differently owned pixel within edge pixels of it
    private static boolean onEdge(int[] ids, int[] west, int[] east, int[][] above, int[][] below,
            int size, int px, int py, int id, int edge) {
        for (int d = 1; d <= edge; d++) {
            // past the tile's west or east side, the side columns answer
            if ((px - d >= 0 ? ids[py * size + px - d] : west[py]) != id) return true;
            if ((px + d < size ? ids[py * size + px + d] : east[py]) != id) return true;

            // past the north or south side, the neighbouring rows answer; -1 there never counts
            // as a different owner
            if (differs(py - d >= 0 ? ids[(py - d) * size + px] : above[d - py - 1][px], id)) return true;
            if (differs(py + d < size ? ids[(py + d) * size + px] : below[py + d - size][px], id)) return true;
        }
        return false;
    }

    // a row of a neighbouring tile's ownership, or -1 where there is nothing to read
    private static int[] row(byte @Nullable [] chunks, TileKey key, int py, int[] chunkX,
            Claims.Snapshot claims, List<Claims.Claim> owners, Map<Claims.Claim, Integer> idOf) {
        int size = 512;
        int[] row = new int[size];
        // A missing neighbour tile gives a row of -1, so no line is drawn along that side.
        if (chunks == null) {
            Arrays.fill(row, -1);
            return row;
        }
        int base = TileChunks.base(key, py);
        for (int px = 0; px < size; px++) {
            byte cz = chunks[py * size + px];
            row[px] = cz == -128 ? -1
                    : side(cz, -1, chunkX[px], base, claims, owners, idOf);
        }
        return row;
    }

    /**
     * The owner id of a pixel in chunk column {@code x}, registering the claim if it is new;
     * {@code own} when the pixel has no chunk.
     */
    private static int side(byte chunkZ, int own, int x, int base,
            Claims.Snapshot claims, List<Claims.Claim> owners, Map<Claims.Claim, Integer> idOf) {
        // own is the caller's fallback: the edge pixel's id for the side columns, or -1 for
        // neighbour rows.
        if (chunkZ == -128) return own;
        Facing facing = Projection.facing();
        int blockX = facing.worldBlockX(x, base + chunkZ);
        int z = facing.worldBlockZ(x, base + chunkZ);
        Claims.Claim owner = claims.at(blockX, z);
        return owner == null ? 0
                : idOf.computeIfAbsent(owner, o -> {
                    owners.add(o);
                    return owners.size() - 1;
                });
    }

    // -1 stands for nothing to compare against
    private static boolean differs(int id, int own) {
        return id != -1 && id != own;
    }

    private static int abgr(int alpha, int rgb) {
        // Swaps red and blue and puts alpha on top: alpha 0xCC with rgb 0x112233 gives 0xCC332211.
        return alpha << 24 | (rgb & 0xFF) << 16 | rgb & 0xFF00 | (rgb >> 16 & 0xFF);
    }

}
