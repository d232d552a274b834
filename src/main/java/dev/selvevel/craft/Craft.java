package dev.selvevel.craft;

import dev.selvevel.MapStyle;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.CraftBaker;
import dev.selvevel.bake.CraftBlocks;
import dev.selvevel.bake.CraftShadow;
import dev.selvevel.render.gpu.MapTexture;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * One craft's bookkeeping: the live blocks, a painted image, its mips, a
 * shadow, and the parked state.
 */
final class Craft {
    /** What an image or shadow was painted from. */
    record Inputs(CraftBlocks blocks, MapStyle style, BlockLooks looks, boolean fast) {
    }

    final UUID id;
    @Nullable
    Body body;
    Body.@Nullable Blocks blocks;
    /** The states the blocks showed when last read. */
    Int2ObjectMap<BlockState> states = Int2ObjectMaps.emptyMap();
    /** The body's version at the last read, and when that read was. */
    long version, readAt;
    /** Rigid pose: the origin, then the x, y and z axes. */
    final double[] pose = new double[12];
    /**
     * The craft's first box goes to worldChanged once, on the first tick it has a pose.
     */
    boolean posed, announced;
    /** Parked: kept as its last shape after the body went away. */
    boolean parked;
    /** When the pose last moved, and whether it has stood still long enough since. */
    long movedAt;
    boolean settled;
    /** Where the pose last was, for the moving check. */
    final double[] anchor = new double[3];
    /** The tick the viewer first came near this parked craft; -1 while not near. */
    long nearSince = -1L;
    /** The pose the shown image was painted at. */
    final double[] framePose = new double[12];
    /** The finished image, its texture, and what got sent off to paint. */
    CraftBaker.@Nullable Image image;
    @Nullable
    MapTexture texture;
    @Nullable
    CompletableFuture<CraftBaker.@Nullable Image> pending;
    @Nullable
    Inputs imageFrom;
    /** The settled frame a paint was already tried for. */
    double @Nullable [] triedLinear;
    /** The height the shown image was painted at. */
    double imageY;
    /** The sun's shadow on the ground. */
    CraftShadow.@Nullable Image shadow;
    @Nullable
    MapTexture shadowTexture;
    /** How long the last shadow and image bakes took. */
    volatile long shadowCost, imageCost;
    /** The tick the image last changed. */
    long imageAt;
    int shadowTextureEdge;
    @Nullable
    CompletableFuture<CraftShadow.@Nullable Image> shadowPending;
    @Nullable
    Inputs shadowFrom;
    /** The tick the shadow last changed. */
    long shadowAt;
    /** The ground shadow's area and its middle, and when they were taken. */
    int @Nullable [] shadowArea;
    double @Nullable [] shadowAreaMiddle;
    long shadowAreaAt;
    /** The cut texture and what it was built for. */
    @Nullable
    MapTexture cut;
    @Nullable
    Object cutFor;
    /** The sun mask, its pending bake, and what it was made for. */
    CraftPainter.@Nullable SunMask sunMask;
    @Nullable
    CompletableFuture<CraftPainter.@Nullable SunMask> sunPending;
    @Nullable
    Object sunFor;
    long sunAt;
    volatile long sunCost;
    long cutAt;
    int cutEdge;

    Craft(UUID id) {
        this.id = id;
    }

    double[] center(double[] pose) {
        // Throws while blocks is still null.
        return center(pose, blocks.blocks());
    }

    /** Where this shape's center lands under this pose. */
    static double[] center(double[] p, CraftBlocks b) {
        // Half the size along each axis, carried along the axes from the origin. Size 4x2x6 with
        // unit axes and origin (10, 64, 0) gives (12, 65, 3).
        double hx = b.sizeX / 2.0, hy = b.sizeY / 2.0, hz = b.sizeZ / 2.0;
        return new double[]{p[0] + p[3] * hx + p[6] * hy + p[9] * hz, p[1] + p[4] * hx + p[7] * hy + p[10] * hz,
            p[2] + p[5] * hx + p[8] * hy + p[11] * hz};
    }

    /** The block region this pose puts the craft in. */
    int[] box(double[] pose) {
        double[] b = blocks.blocks().box(pose);
        int[] blocks = new int[6];
        for (int i = 0; i < 6; i++) {
            // Floor rather than a plain cast, so negative coordinates round down: -0.5 becomes -1,
            // not 0.
            blocks[i] = (int) Math.floor(b[i]);
        }
        return blocks;
    }

    /**
     * Writes six mip levels into a texture, reusing the old one when it fits,
     * otherwise closing it and creating a new one.
     */
    static MapTexture put(@Nullable MapTexture old, boolean fits, String name, int edge, int[][] mips) {
        MapTexture t = old;
        // A texture that doesn't fit is closed here, so callers must not keep using old after
        // passing fits as false.
        if (t != null && !fits) {
            t.close();
            t = null;
        }
        if (t == null) {
            t = MapTexture.create(name, edge, 6);
        }
        for (int l = 0; l < 6; l++) {
            // Level l is edge >> l wide, so edge 256 writes 256, 128, 64, 32, 16 and 8; mips must
            // hold six levels of those sizes.
            t.write(l, 0, 0, edge >> l, mips[l]);
        }
        return t;
    }

    void close() {
        // Any of the three may be null.
        for (MapTexture t : new MapTexture[]{texture, shadowTexture, cut}) {
            if (t != null) {
                t.close();
            }
        }
        // Nulled so a later close or draw doesn't reach closed textures. The pending bakes and the
        // sun mask are left as they are.
        texture = null;
        shadowTexture = null;
        cut = null;
        image = null;
        shadow = null;
        cutFor = null;
    }
}
