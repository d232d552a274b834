package dev.selvevel.render;

import dev.selvevel.Claims;
import dev.selvevel.bake.BlockLight;
import dev.selvevel.bake.TileImage;
import dev.selvevel.bake.TileSurface;
import dev.selvevel.render.gpu.MapTexture;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * One tile of the map: a 512-texel colour texture with its mips, a 64 by 64 coverage grid,
 * per-texel info for the overlay, a 128 by 128 block light map and the claims. The GPU textures
 * are closed whenever every coverage byte is zero.
 */
public final class MapTile {
    /** Texels a side of the colour, info and claims textures. */
    private static final int SIZE = 512;
    /**
     * Mip i is 512 >> i a side, down to 16 at mip 5, where a 32-texel patch is one texel.
     */
    private static final int MIP_COUNT = 6;
    /** Coverage cells a side. */
    private static final int CELLS = 64;
    /** Coverage cells a side of one patch. */
    private static final int PATCH_CELLS = 4;
    /** Texels a side of one patch. */
    private static final int PATCH_SIZE = 32;
    /** Block light values a side, for the tile and for one patch. */
    private static final int LIGHT_SIZE = 128;
    /**
     * All three grids split into 16 patches a side: 512 / 32, 64 / 4 and 128 / 8.
     */
    private static final int LIGHT_PATCH = 8;

    private @Nullable MapTexture texture;
    private byte @Nullable [] coverage;
    private byte @Nullable [] info;
    private @Nullable MapTexture overlay;
    private byte @Nullable [] blockLight;
    private @Nullable MapTexture light;
    // Which overlay bits the overlay texture was drawn with; -1 when it
    // has to be drawn again.
    private int overlayShown = -1;
    /**
     * True until a full image brings a nonzero coverage cell.
     */
    private boolean empty = true;
    long lastDrawn;
    private @Nullable MapTexture claims;
    Claims.@Nullable Snapshot claimsPainted;
    int pixelsRevision;
    long pixelsChanged;
    int claimsRevision;
    @Nullable TileSurface surface;
    @Nullable CompletableFuture<@Nullable TileSurface> surfacePending;
    // The area the pending surface covers, as x0, y0, x1, y1.
    int @Nullable [] surfacePendingArea;
    // Changes that landed on this surface or on the pending one.
    int surfaceChanges;
    long surfaceStarted;
    long surfaceAsked;
    int @Nullable [] surfaceWanted;
    long surfaceWantedSince;

    /**
     * Counts a change to this tile when it is a full image, or when a
     * patch lands on the current surface or on the area a pending one
     * covers.
     */
    private void surfaceChanged(TileImage image) {
        if (image.isFull()) {
            surfaceChanges++;
            return;
        }
        for (var patch : image.patches()) {
            // The patch's texel bounds, half-open. Patch (2, 3) covers x 64 to 96 and y 96 to 128.
            int westX = patch.blockX() * PATCH_SIZE;
            int northZ = patch.blockY() * PATCH_SIZE;
            var area = surfacePendingArea;
            boolean ours = surface != null
                    && surface.touches(westX, northZ, westX + PATCH_SIZE,
                            northZ + PATCH_SIZE);
            // Half-open overlap with the pending area. It is only tested when the current surface
            // missed, and it reads the area only while a surface is pending.
            boolean theirs = !ours && surfacePending != null
                    && westX < area[2] && area[0] < westX + PATCH_SIZE
                    && northZ < area[3] && area[1] < northZ + PATCH_SIZE;
            // Counted at most once per image, whatever the number of patches it touches.
            if (ours || theirs) {
                surfaceChanges++;
                return;
            }
        }
    }

    /**
     * Applies a full or patched image. Returns whether any covered cell
     * changed.
     */
    boolean upload(TileImage image) {
        surfaceChanged(image);
        if (image.isFull()) {
            // The coverage held before the first full image is null, so that image counts as a
            // change unless it brings none either.
            boolean changed = !Arrays.equals(coverage, image.coverage());
            coverage = image.coverage();
            info = image.info();
            // The overlay has to be drawn again from the new info.
            overlayShown = -1;
            // Cloned because patchLight writes into this array in place.
            blockLight = image.blockLight() == null ? null : image.blockLight().clone();
            empty = isEmpty(coverage);
            if (empty) {
                // close() keeps coverage, info and block light, so later patches still land, and a
                // patch that fills a cell brings the textures back.
                close();
                return changed;
            }
            ensureTexture(image);
            for (int i = 0; i < MIP_COUNT; i++) {
                int size = SIZE >> i;
                texture.write(i, 0, 0, size, image.mips()[i]);
            }
            uploadLight();
            return changed;
        }

        // Patches only apply on top of a full image's coverage.
        if (coverage == null) return false; // Patch for a tile never seen

        boolean changed = false;
        for (var patch : image.patches()) {
            for (int y = 0; y < PATCH_CELLS; y++) {
                // The first cell of row y of the patch. For patch (2, 3) and y 1 this is (3 * 4 +
                // 1) * 64 + 8 = 840.
                int cell = (patch.blockY() * PATCH_CELLS + y) * CELLS + patch.blockX() * PATCH_CELLS;
                // The whole row at once.
                changed |= !Arrays.equals(patch.coverage(), y * PATCH_CELLS, (y + 1) * PATCH_CELLS,
                        coverage, cell, cell + PATCH_CELLS);
                System.arraycopy(patch.coverage(), y * PATCH_CELLS, coverage, cell, PATCH_CELLS);
            }
        }
        empty = isEmpty(coverage);
        if (empty) {
            close();
            return changed;
        }
        // Also true when the tile was emptied and closed earlier.
        if (ensureTexture(image)) {
            // A new texture starts cleared, since the patches cover only
            // part of it.
            for (int i = 0; i < MIP_COUNT; i++) {
                int size = SIZE >> i;
                texture.write(i, 0, 0, size, new int[size * size]);
            }
            // The light texture closed with the tile comes back from the kept block light.
            uploadLight();
        }

        for (var patch : image.patches()) {
            for (int i = 0; i < MIP_COUNT; i++) {
                int size = PATCH_SIZE >> i;
                // At mip i a patch is 32 >> i a side. Patch (2, 3) at mip 2 sits at (16, 24), 8 a
                // side.
                texture.write(i, patch.blockX() * size, patch.blockY() * size, size, patch.mips()[i]);
            }
            if (patch.info() != null) patchInfo(patch);
        }
        // Runs after every patch is placed, so the light map is uploaded once per image.
        patchLight(image);

        return changed;
    }

    private void patchLight(TileImage image) {
        boolean changed = false;
        for (var patch : image.patches()) {
            var block = patch.blockLight();
            if (block == null) continue;
            // The first light patch for a tile that had none starts from all zeros.
            if (blockLight == null) blockLight = new byte[LIGHT_SIZE * LIGHT_SIZE];
            for (int y = 0; y < LIGHT_PATCH; y++) {
                System.arraycopy(block, y * LIGHT_PATCH,
                        blockLight, (patch.blockY() * LIGHT_PATCH + y) * LIGHT_SIZE
                                + patch.blockX() * LIGHT_PATCH,
                        LIGHT_PATCH);
            }
            changed = true;
        }
        if (changed) uploadLight();
    }

    /// One mip per mip of the colours; the texture is closed when there
    /// is no block light at all.
    private void uploadLight() {
        // Empty light maps hold no texture.
        if (!BlockLight.any(blockLight)) {
            if (light != null) {
                light.close();
                light = null;
            }
            return;
        }
        if (light == null) light = MapTexture.create("selvevel light", LIGHT_SIZE, MIP_COUNT);
        var mips = BlockLight.mips(blockLight, MIP_COUNT);
        for (int i = 0; i < MIP_COUNT; i++) {
            int[] argb = new int[mips[i].length];
            // The raw byte goes in the lowest channel, fully opaque.
            for (int p = 0; p < argb.length; p++) argb[p] = 0xFF000000 | (mips[i][p] & 0xFF);
            light.write(i, 0, 0, LIGHT_SIZE >> i, argb);
        }
    }

    /// The block light for this tile, or null when there is none or the
    /// tile has no texture.
    public @Nullable MapTexture light() {
        // Hidden while the tile has no colour texture, as after it was emptied.
        return texture == null ? null : light;
    }

    private void patchInfo(TileImage.Patch patch) {
        if (info == null) info = new byte[SIZE * SIZE];
        int ox = patch.blockX() * PATCH_SIZE, oy = patch.blockY() * PATCH_SIZE;
        for (int y = 0; y < PATCH_SIZE; y++) {
            System.arraycopy(patch.info(), y * PATCH_SIZE, info, (oy + y) * SIZE + ox, PATCH_SIZE);
        }
        // The patch's square is redrawn only when the whole overlay is already drawn. At -1, the
        // next overlay() call redraws everything.
        if (overlay != null && overlayShown >= 0) drawOverlay(ox, oy, PATCH_SIZE);
    }

    /// The overlay texture drawn with the flags asked for, or null when
    /// there is no info, no flag or no texture. The whole texture is drawn
    /// again only when the flags change; patches redraw their own part.
    public @Nullable MapTexture overlay(int flags) {
        if (info == null || flags == 0 || texture == null) return null;
        if (overlay == null) {
            overlay = MapTexture.create("selvevel overlay", SIZE, 1);
            // Forces a full draw below.
            overlayShown = -1;
        }
        if (overlayShown != flags) {
            overlayShown = flags;
            drawOverlay(0, 0, SIZE);
        }
        return overlay;
    }

    private void drawOverlay(int ox, int oy, int size) {
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Drawn with the flags last passed to overlay().
                pixels[y * size + x] = overlayColor(info[(oy + y) * SIZE + ox + x], overlayShown);
            }
        }
        overlay.write(0, ox, oy, size, pixels);
    }

    /**
     * Only bits also in flags count, and the first match wins: bits 0 and 1, then 0x10, then 8,
     * then 4. Raw 0x14 with flags 0x1C gives 0xE02828FF; with flags 0x0C it gives 0x7040F050.
     */
    static int overlayColor(int raw, int flags) {
        raw &= flags;
        if ((raw & 3) != 0) return 0xA0FFFFFF;
        else if ((raw & 0x10) != 0) return 0xE02828FF;
        else if ((raw & 8) != 0) return 0xB020D0FF;
        else if ((raw & 4) != 0) return 0x7040F050;
        else return 0;
    }

    /**
     * Uploads the claim pixels for this tile, or drops the claims texture
     * when there are none.
     */
    void paintClaims(int @Nullable [] pixels, Claims.Snapshot painted, int revision) {
        // Recorded even when there are no pixels, so the snapshot and revision show what was last
        // painted.
        claimsPainted = painted;
        claimsRevision = revision;
        if (pixels == null) {
            if (claims != null) {
                claims.close();
                claims = null;
            }
            return;
        }
        if (claims == null) claims = MapTexture.create("selvevel claims", SIZE, 1);
        claims.write(0, 0, 0, SIZE, pixels);
    }

    /** The claims over this tile, or null when there are none. */
    public @Nullable MapTexture claims() {
        return texture == null ? null : claims;
    }

    /** Creates the texture if there is none yet, and returns whether it did. */
    private boolean ensureTexture(TileImage image) {
        if (texture != null) return false;

        texture = MapTexture.create("selvevel tile " + image.key(), SIZE, MIP_COUNT);
        return true;
    }

    public @Nullable MapTexture texture() {
        return texture;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** The coverage of one cell, from 0 to 1; 0 when nothing is known. */
    public float coverage(int cellX, int cellY) {
        var c = coverage;
        // Unsigned byte: 255 gives 1.0 and 128 about 0.502.
        return c == null ? 0 : (c[cellY * CELLS + cellX] & 0xFF) / 255f;
    }

    /** The raw block light at one texel of the light map, or -1 when the tile has none. */
    public int blockLightAt(int blockX, int blockY) {
        return blockLight == null ? -1 : blockLight[blockY * LIGHT_SIZE + blockX] & 0xFF;
    }

    /** The overlay flags raw-as-baked at one texel, or -1 when none. */
    public int overlayBits(int x, int y) {
        return info == null ? -1 : info[y * SIZE + x] & 0xFF;
    }

    public boolean hasCoverage() {
        return coverage != null;
    }

    /**
     * Cancels the pending surface without interrupting it and frees every texture. Coverage, info,
     * block light and the current surface stay. overlayShown is left as it is, because a new
     * overlay texture resets it.
     */
    void close() {
        if (surfacePending != null) {
            surfacePending.cancel(false);
            surfacePending = null;
        }
        if (claims != null) {
            claims.close();
            claims = null;
        }
        claimsPainted = null;
        if (overlay != null) {
            overlay.close();
            overlay = null;
        }
        if (light != null) {
            light.close();
            light = null;
        }
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }

    private static boolean isEmpty(byte[] coverage) {
        for (byte b : coverage) if (b != 0) return false;
        return true;
    }
}
