/*
 * Finds the block a projected map point shows by stepping a ray down the voxel column at fixed x,
 * trading y for z by the projection's sin and cos. The constructor fixes per tile where the ray
 * starts and stops and whether it first skips solid rock (cave and roof modes). pick walks voxels
 * through VoxelReader, returns a status and leaves a hit in y and z. Saved spots only affect picks
 * made after passWhereSaved.
 */
package dev.selvevel.bake;

import dev.selvevel.Projection;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

public final class MapPick {

    public static final int FOUND = 0, NOTHING = 1, UNKNOWN = 2;

    private final ChunkSource source;

    private final BlockLooks looks;

    private final VoxelReader reader;

    private final boolean fogOfWar, underRoof, cave, roofless, raised, depthLook;

    private final int startY, limitY, base, rockLimit;

    private final @Nullable TallChunks tall;

    private final TileKey tile;

    private int @Nullable [] savedSpots;

    /**
     * Set by pick only on FOUND: y is one above the hit block, z its column.
     */
    public int y, z;

    public MapPick(ChunkSource source, BlockLooks looks, TileKey tile, boolean fogOfWar) {
        this(source, looks, tile, fogOfWar, false);
    }

    public static MapPick fromWorldTop(ChunkSource source, BlockLooks looks,
            TileKey tile, boolean fogOfWar) {
        return new MapPick(source, looks, tile, fogOfWar, true);
    }

    private MapPick(ChunkSource source, BlockLooks looks, TileKey tile,
            boolean fogOfWar, boolean fromWorldTop) {
        this.source = source;
        this.looks = looks;
        this.tile = tile;
        this.reader = new VoxelReader(source, looks);
        this.fogOfWar = fogOfWar;
        this.underRoof = source.roof() != Integer.MIN_VALUE;
        this.cave = tile.isCave();
        this.roofless = !cave && underRoof;
        this.base = cave ? Math.min(tile.layer(), source.maxY()) : Integer.MIN_VALUE;
        this.depthLook = cave && !underRoof && source.depthCaves();
        this.raised = depthLook && tile.lod() == 0;
        // Caves start at the layer height (8 higher when raised), roofless tiles at the roof, both
        // capped at maxY; others at the world top or the tile's local top.
        this.startY = cave ? Math.min(base + (raised ? 8 : 0), source.maxY())
                : roofless ? Math.min(source.roof(), source.maxY())
                : fromWorldTop ? source.maxY() : TileBaker.localTop(tile, source, 0);
        // Caves search at most 48 blocks below the base, e.g. base 20 stops at -28 unless minY is
        // higher.
        this.limitY = cave ? Math.max(source.minY(), base - 48) : source.minY();
        // With depth look, rock skipping gives up 10 below the base; MIN_VALUE disables this
        // bound.
        this.rockLimit = depthLook ? base - 10 : Integer.MIN_VALUE;
        this.tall = (cave || roofless || fromWorldTop) ? null
                : TallChunks.around(tile, source, startY);
    }

    public MapPick passWhereSaved(int @Nullable [] spots) {
        this.savedSpots = (cave || roofless || tile.lod() != 0) ? null : spots;
        return this;
    }

    public static @Nullable BlockPos standingSpot(ChunkSource source, BlockLooks looks,
            double u, double v, int layer, boolean fogOfWar) {
        // Tiles are 128 map units wide, so u = -1 falls in tile -1 and u = 255 in tile 1.
        TileKey tile = new TileKey(layer, (int) Math.floor(u / 128d), (int) Math.floor(v / 128d));
        MapPick pick = new MapPick(source, looks, tile, fogOfWar);
        return pick.pick(u, v) == FOUND ? new BlockPos((int) Math.floor(u), pick.y, pick.z) : null;
    }

    public int pick(double u, double v) {
        double sin = Projection.sin(), cos = Projection.cos();
        int x = (int) Math.floor(u);
        int top = tall == null ? startY : tall.rayStart(x, v, sin, cos);
        // No chunk has given the map a height yet (startY is then MIN_VALUE): nothing is known
        // here, and the ray would start past the int range.
        if (top == Integer.MIN_VALUE) return UNKNOWN;
        double z0 = (v + top * cos) / sin;
        int by = top - 1, bz = (int) Math.floor(z0);
        // Ray distances to the next y and z boundaries: with top 64, v 10, sin 0.8 and cos 0.6, z0
        // is 60.5, and tMaxZ ≈ 0.83 beats tMaxY 1.25, so the first step moves z to 59.
        double tMaxY = 1 / sin, tMaxZ = (z0 - bz) / cos;

        boolean skippingRock = cave || roofless;
        var cut = raised ? new CaveCut(reader, base, x,
                (int) Math.floor((v + limitY * cos) / sin) - 2, x, bz + 1) : null;

        while (by >= limitY && (!skippingRock || by >= rockLimit)) {
            if (cut != null && by >= cut.at(x, bz)) {
                skippingRock = true;
                if (tMaxY < tMaxZ) { by--; tMaxY += 1 / sin; }
                else { bz--; tMaxZ += 1 / cos; }
                continue;
            }
            int id = reader.state(x, by, bz);
            if (id == -1) {
                // A missing voxel gives UNKNOWN only below missingTop and when not saved as
                // passed; otherwise it reads as air.
                if ((tall == null || by < tall.missingTop)
                        && !TileSpots.passedWhenSaved(tile, savedSpots, x, by, bz)) {
                    return UNKNOWN;
                }
                id = VoxelReader.AIR_ID;
            }
            byte kind = looks.kind[id];
            // Under a roof, a non-solid pocket below the start row keeps the skipping going, so
            // enclosed gaps are not taken as open space.
            if (skippingRock && kind != Looks.SOLID && (!underRoof
                    || by + 1 >= startY || !reader.pocket(x, by, bz))) skippingRock = false;
            // Solid blocks recognised as a ceiling underside are passed over rather than hit.
            boolean underside = !skippingRock && (underRoof || depthLook) && (cave || roofless)
                    && kind == Looks.SOLID && reader.ceilingUnderside(x, by, bz,
                            reader.lid(x, bz, cut == null ? startY : cut.at(x, bz), limitY), limitY);
            if (!skippingRock && !underside
                    && (kind == Looks.SOLID || kind == Looks.LAVA || kind == Looks.WATER)) {
                if (cave || roofless) {
                    // With fog of war a hit counts only if it or the block above has been seen;
                    // otherwise the search ends there.
                    if (!fogOfWar || source.isSeen(x, by, bz) || source.isSeen(x, by + 1, bz)) {
                        y = by + 1; z = bz; return FOUND;
                    }
                    return NOTHING;
                }
                y = by + 1; z = bz;
                return FOUND;
            }
            if (tMaxY < tMaxZ) { by--; tMaxY += 1 / sin; }
            else { bz--; tMaxZ += 1 / cos; }
        }
        return NOTHING;
    }
}
