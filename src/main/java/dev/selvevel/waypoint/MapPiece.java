package dev.selvevel.waypoint;

import dev.selvevel.MapSession;
import dev.selvevel.MapStyle;
import dev.selvevel.Maps;
import dev.selvevel.Projection;
import dev.selvevel.ServerRules;
import dev.selvevel.bake.BiomeTints;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.render.MapLevel;
import dev.selvevel.render.MapViewport;
import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/// A flat block of map: square, top-down, with a thin wall of sliced block faces under it.
///
/// The top is the explored level's own texture; the face strip is worked out here from the
/// loaded world. A place in another dimension draws that dimension's map from its saved
/// tiles. Where nothing is known, a grass block's color stands in for the terrain.
final class MapPiece {
    /// How much the piece is zoomed: screen pixels per block.
    private static final double ZOOM = 1.5;

    record Place(String dimension, int x, int y, int z) {
    }

    private static final int CAVE = 0xFF1C1E24;
    private static final int UNKNOWN = 0xFF3B3A39;
    /// Horizontal share of the sun that falls on the face strip.
    private static final double SUN_AZIMUTH_Z = 0.479;
    private static final float FACE_SKY = 0.5f;
    private static final float FACE_VARIATION = 0.12f;
    private static final int FACE_TEXTURE = 64;
    private static final int TEXELS_PER_ROW = 4;
    private static final long FACE_REFRESH_MS = 1_000;

    /// sRGB bytes become linear light; built once, because the gamma curve is paid per texel.
    private static final float[] SRGB_TO_LINEAR = new float[256];

    static {
        for (int i = 0; i < 256; i++) {
            double v = i / 255.0;
            // This is the standard sRGB decode. Byte 128 becomes about 0.216.
            SRGB_TO_LINEAR[i] = (float) (v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
        }
    }

    private final int width;
    private final int depth;
    private final int side;
    private final MapViewport viewport = new MapViewport();
    private final int[] facePixels = new int[FACE_TEXTURE * FACE_TEXTURE];

    /// The face strip, one texel column per block, uploaded whole and drawn as one rectangle.
    private @Nullable MapTexture face;
    /// What the strip was last built from. The strip is rebuilt when this changes, and
    /// also once the refresh interval has passed.
    private record FaceKey(ClientLevel level, int x0, int columns, long edge, MapStyle style,
            @Nullable BlockLooks looks, boolean madeUp, boolean fogged) {
    }
    private @Nullable FaceKey faceKey;
    private long faceBuilt;

    /// The saved map opened for a place in another dimension, reused across frames.
    private @Nullable SavedMap saved;

    private record SavedMap(Path folder, MapStyle style, MapLevel map) {
    }

    MapPiece(int width, int depth, int side) {
        this.width = width;
        this.depth = depth;
        // Capped at 16 because the face texture is 64 texels tall and each block row takes
        // TEXELS_PER_ROW = 4 of them: 16 × 4 = 64.
        this.side = Math.min(side, 16);
    }

    /**
     * Adds a one-pixel frame on each side.
     */
    int outerWidth() {
        return width + 2;
    }

    int outerHeight() {
        return depth + side + 2;
    }

    /// Where the piece points from.
    int tipX() {
        return 1 + width / 2;
    }

    int tipY() {
        return 1 + depth / 2;
    }

    void draw(GuiGraphicsExtractor graphics, int x, int y) {
        draw(graphics, x, y, null);
    }

    void draw(GuiGraphicsExtractor graphics, int x, int y, @Nullable Place place) {
        // The shadow is drawn 3 pixels right and 1 pixel up, behind the frame.
        graphics.fill(x + 3, y - 1, x + outerWidth() + 3, y + outerHeight() - 1, 0x40000000);
        graphics.fill(x, y, x + outerWidth(), y + outerHeight(), 0xD2101418);
        int left = x + 1;
        int top = y + 1;

        Minecraft mc = Minecraft.getInstance();
        Entity viewer = MapSession.viewer();
        ClientLevel level = mc.level;
        MapStyle style = MapStyle.get();
        BlockLooks looks = BlockLooks.get();
        if (viewer == null || level == null || looks == null) {
            graphics.fill(left, top, left + width, top + depth + side, 0xFF6E8B4A);
            return;
        }

        MapSession session = MapSession.get();
        boolean here = place == null || place.dimension().equals(level.dimension().identifier().toString());
        // Another dimension draws from its saved tiles. The current one draws the session's live
        // map.
        MapLevel map = !here ? savedMap(place.dimension()) : session != null ? session.map() : null;
        MapViewport.View view = place == null
                ? new MapViewport.View(left, top, width, depth,
                Projection.u(viewer.getX(), viewer.getZ()), Projection.v(viewer.getX(), viewer.getY(), viewer.getZ()),
                ZOOM, Integer.MIN_VALUE)
                : new MapViewport.View(left, top, width, depth,
                Projection.u(place.x() + 0.5, place.z() + 0.5), Projection.v(place.x() + 0.5, place.y(), place.z() + 0.5),
                ZOOM, Integer.MIN_VALUE);
        BlockPos ground = place == null ? viewer.blockPosition() : new BlockPos(place.x(), place.y(), place.z());
        // A chosen place always draws its map. The viewer's own spot falls back to grass when the
        // viewport would show nothing.
        if (map != null && (place != null || MapViewport.showsAnything(map, view))) {
            viewport.draw(graphics, map, view);
        } else {
            if (map != null) {
                MapViewport.ready(map, view);
            }
            graphics.fill(left, top, left + width, top + depth, argb(grassTop(looks, level, ground, style)));
        }

        // The face strip below the top is computed from the loaded world.
        int faceTop = top + depth;
        if (!here) {
            // Another dimension has no loaded blocks to slice: draw a plain strip.
            graphics.fill(left, faceTop, left + width, faceTop + side - 1, UNKNOWN);
            graphics.fill(left, faceTop + side - 1, left + width, faceTop + side, closed(UNKNOWN));
            return;
        }
        int x0 = (int) Math.floor(view.minU());
        // One texel column per block, including the partial blocks at both edges. A width of 60 at
        // zoom 1.5 spans 40 blocks, giving up to 41 columns, capped at the texture width.
        int columns = Math.min(FACE_TEXTURE, (int) Math.floor(view.minU() + width / ZOOM) - x0 + 1);
        double edge = view.minV() + depth / ZOOM;
        // A place on a roofless map under fog of war hides faces that were never seen.
        MapLevel fogged = place != null && map != null && map.roofless() && map.fogOfWar() ? map : null;
        MapTexture texture = face(level, looks, style, x0, columns, edge, ground, place == null, fogged);
        // The scissor clips the partial edge columns, which reach past the piece on both sides.
        graphics.enableScissor(left, faceTop, left + width, faceTop + side);
        MapCanvas.of(graphics).rect(texture, Sampling.CLAMP_CRISP,
                view.screenX(x0), faceTop,
                view.screenX(x0 + columns), faceTop + side,
                0, 0, columns / (float) FACE_TEXTURE, side * TEXELS_PER_ROW / (float) FACE_TEXTURE, -1);
        graphics.disableScissor();
    }

    private MapTexture face(ClientLevel level, BlockLooks looks, MapStyle style, int x0, int columns, double edge,
                            BlockPos player, boolean madeUp, @Nullable MapLevel fogged) {
        if (face == null) {
            face = MapTexture.create("selvevel map piece", FACE_TEXTURE, 1);
        }
        // The edge is keyed in eighths of a block, so 10.06 and 10.10 both key as 80. Drift
        // smaller than that does not force a rebuild.
        FaceKey key = new FaceKey(level, x0, columns, Math.round(edge * 8), style, looks, madeUp, fogged != null);
        long now = System.currentTimeMillis();
        // The strip is also rebuilt once a second, even with an unchanged key, so block changes in
        // the world show up.
        if (key.equals(faceKey) && now - faceBuilt < FACE_REFRESH_MS) {
            return face;
        }
        faceKey = key;
        faceBuilt = now;

        // Cleared so that texels from a wider previous build do not remain past the current
        // columns.
        Arrays.fill(facePixels, 0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int c = 0; c < columns; c++) {
            int u = x0 + c;
            int[] hit = surface(level, looks, u, edge);
            // Under fog of war, a surface that was never seen is treated as unknown.
            if (hit != null && fogged != null && !fogged.isSeen(u, hit[0], hit[1])) {
                hit = null;
            }
            // Only the viewer's own spot, where madeUp is true, gets an invented column. A chosen
            // place with no known surface gets a plain UNKNOWN column.
            if (hit == null && !madeUp) {
                for (int row = 0; row < side; row++) {
                    int plain = abgr(row == side - 1 ? closed(UNKNOWN) : UNKNOWN);
                    for (int t = 0; t < TEXELS_PER_ROW; t++) {
                        // The layout is row-major. Block row `row` fills texel rows row*4 to
                        // row*4+3 in column c.
                        facePixels[(row * TEXELS_PER_ROW + t) * FACE_TEXTURE + c] = plain;
                    }
                }
                continue;
            }
            for (int row = 0; row < side; row++) {
                BlockState state;
                if (hit != null) {
                    pos.set(facing(u, hit[1], true), hit[0] - row, facing(u, hit[1], false));
                    state = Projection.facing().turned(level.getBlockState(pos));
                } else {
                    // The invented column sits under the viewer's feet. Row 0 is grass, rows 1 to
                    // 3 are dirt, and deeper rows are stone.
                    int pz = Projection.facing().blockZ(player.getX(), player.getZ());
                    pos.set(facing(u, pz, true), player.getY() - 1 - row, facing(u, pz, false));
                    state = (row == 0 ? Blocks.GRASS_BLOCK : row <= 3 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
                }
                for (int t = 0; t < TEXELS_PER_ROW; t++) {
                    int abgr = texel(level, looks, style, state, pos, row, t);
                    facePixels[(row * TEXELS_PER_ROW + t) * FACE_TEXTURE + c] = abgr;
                }
            }
        }
        face.write(0, 0, 0, FACE_TEXTURE, facePixels);
        return face;
    }

    /// One texel of the strip: the block's albedo (its top color on the top edge), lit for
    /// its height, with a per-block grain, darkened on the bottom row.
    private int texel(ClientLevel level, BlockLooks looks, MapStyle style, BlockState state, BlockPos pos,
                      int row, int t) {
        int id = looks.ensure(Block.BLOCK_STATE_REGISTRY.getId(state));
        // Out-of-range ids and kinds 0 and 5 draw as CAVE. These are the same kinds that ground()
        // rejects.
        if (id < 0 || id >= looks.kind.length || looks.kind[id] == 0 || looks.kind[id] == 5) {
            return abgr(CAVE);
        }
        boolean grass = looks.tint[id] == 1;
        // The top texel row of a surface block shows its top color. Grass shows it for two texel
        // rows, and the rest of that grass row's side is drawn untinted.
        boolean topEdge = row == 0 && t < (grass ? 2 : 1);
        float[] albedo = albedo(looks, level, id, pos, topEdge, row == 0 && grass && !topEdge);
        // The grain never falls below FACE_VARIATION, so faces keep some texture even when the
        // style's variation is lower.
        float nudge = 1 + Math.max(style.blockVariation(), FACE_VARIATION) * blockNoise(pos.getX(), pos.getY(), pos.getZ());
        float[] light = faceLight(style, pos.getY());
        // The bottom row is darkened to three quarters, matching closed() on the plain strip.
        float close = row == side - 1 ? 0.75f : 1;
        return toAbgr(grade(style,
                albedo[0] * light[0] * nudge * close,
                albedo[1] * light[1] * nudge * close,
                albedo[2] * light[2] * nudge * close));
    }

    /// The first ground block along the view line of column x, as {y, z}, or null. The
    /// search starts a little above the motion-blocking heightmap; under a ceiling it only
    /// counts ground below an open block.
    private static int @Nullable [] surface(ClientLevel level, BlockLooks looks, int x, double v) {
        double sin = Projection.sin();
        double cos = Projection.cos();
        int minY = level.getMinY();
        boolean ceiling = level.dimensionType().hasCeiling();
        int start;
        if (ceiling) {
            start = Math.min(level.getMaxY(), minY + level.dimensionType().logicalHeight() - 1);
        } else {
            // The view line's depth z depends on the height it meets, and that height depends on
            // z. A few rounds of sampling the heightmap and recomputing z settle on where the line
            // meets the terrain.
            int z = (int) Math.floor(v / sin);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, facing(x, z, true), facing(x, z, false));
            for (int i = 0; i < 4; i++) {
                z = (int) Math.floor((v + y * cos) / sin);
                y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, facing(x, z, true), facing(x, z, false));
            }
            if (y <= minY) {
                return null;
            }
            // The line slants, so above the sampled column it passes over other columns that may
            // stand higher. Starting 16 blocks up, clamped to the top of the world, catches those.
            start = Math.min(level.getMaxY(), y + 16);
        }
        // Without a ceiling, ground counts at once. Under a ceiling, the roof must first be
        // passed: nothing counts as ground until an air block has been crossed.
        boolean underRoof = !ceiling;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = start; y >= minY; y--) {
            // Within layer y the line spans z from zIn, at the layer's top, down to zOut. With sin
            // = cos and v = 0, layer 64 covers z 65 down to 64.
            int zIn = (int) Math.floor((v + (y + 1) * cos) / sin);
            int zOut = (int) Math.floor((v + y * cos) / sin);
            for (int z = zIn; z >= zOut; z--) {
                BlockState state = level.getBlockState(pos.set(facing(x, z, true), y, facing(x, z, false)));
                if (!underRoof) {
                    if (state.isAir()) {
                        underRoof = true;
                    }
                } else if (ground(looks, state)) {
                    return new int[]{y, z};
                }
            }
        }
        return null;
    }

    private static int facing(int x, int z, boolean worldX) {
        return worldX ? Projection.facing().worldBlockX(x, z) : Projection.facing().worldBlockZ(x, z);
    }

    /// Terrain and not dressing: leaves and logs don't count as ground.
    private static boolean ground(BlockLooks looks, BlockState state) {
        int id = looks.ensure(Block.BLOCK_STATE_REGISTRY.getId(state));
        if (id < 0 || id >= looks.kind.length) {
            return false;
        }
        byte kind = looks.kind[id];
        return kind != 0 && kind != 5 && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS);
    }

    /// The linear color of a block's top or side, blended with its tint.
    private static float[] albedo(BlockLooks looks, ClientLevel level, int id, BlockPos pos, boolean top, boolean bare) {
        int base = top ? looks.top[id] : looks.side[id];
        int tinted = top ? looks.topTinted[id] : looks.sideTinted[id];
        // With bare set, the tint weight is 0 and only the untinted base color remains.
        float w = bare ? 0 : (top ? looks.topTintWeight[id] : looks.sideTintWeight[id]);
        int tint = switch (looks.tint[id]) {
            case 1 -> BiomeColors.getAverageGrassColor(level, pos);
            case 2, 3 -> BiomeColors.getAverageFoliageColor(level, pos);
            case 4 -> level.getBlockTint(pos, BiomeTints.water());
            // A negative constant tint means no tint, so white is used.
            default -> looks.constantTint[id] < 0 ? 0xFFFFFF : looks.constantTint[id];
        };
        float bw = 1 - w;
        return new float[]{
                SRGB_TO_LINEAR[base >> 16 & 0xFF] * bw + SRGB_TO_LINEAR[tinted >> 16 & 0xFF] * SRGB_TO_LINEAR[tint >> 16 & 0xFF] * w,
                SRGB_TO_LINEAR[base >> 8 & 0xFF] * bw + SRGB_TO_LINEAR[tinted >> 8 & 0xFF] * SRGB_TO_LINEAR[tint >> 8 & 0xFF] * w,
                SRGB_TO_LINEAR[base & 0xFF] * bw + SRGB_TO_LINEAR[tinted & 0xFF] * SRGB_TO_LINEAR[tint & 0xFF] * w
        };
    }

    /// The light on a vertical face at height y, per channel: ambient sky plus the share of
    /// the sun that reaches the face, scaled by the height shade.
    private static float[] faceLight(MapStyle style, int y) {
        double elevation = Math.toRadians(style.sunElevation());
        // The face light is given relative to a top face, which gets sin(elevation). At 45° the
        // ratio is 1, so direct light is sunStrength × 0.479.
        double lambert = Math.max(0, Math.cos(elevation) * SUN_AZIMUTH_Z) / Math.sin(elevation);
        float direct = (float) (style.sunStrength() * lambert);
        float ambient = style.ambient() * (1 - style.skyOcclusion() * 0.42499995f);
        // The height shade is clamped to ±1 over y from 0 to 128, measured at the block's middle.
        // At y = 96, (96.5 − 64) / 64 ≈ 0.51.
        float shade = 1 + style.heightShade() * (float) Math.max(-1.0, Math.min(1.0, (y + 0.5 - 64) / 64));
        // Faces come out 18% darker than a top at the same height.
        shade *= 0.82f;
        float[] sky = style.shadowTint();
        float[] sun = style.sunTint();
        return new float[]{
                (ambient * sky[0] + direct * sun[0]) * shade,
                (ambient * sky[1] + direct * sun[1]) * shade,
                (ambient * sky[2] + direct * sun[2]) * shade
        };
    }

    /// An unknown column's color: the top of a grass block, tinted by the biome and lit.
    private static int grassTop(BlockLooks looks, ClientLevel level, BlockPos pos, MapStyle style) {
        int id = looks.lookId(Blocks.GRASS_BLOCK.defaultBlockState());
        float[] albedo = albedo(looks, level, id, pos, true, false);
        float ambient = style.ambient();
        float shade = 1 + style.heightShade() * (float) Math.max(-1.0, Math.min(1.0, (pos.getY() - 64) / 64.0));
        float[] sky = style.shadowTint();
        float[] sun = style.sunTint();
        float[] light = new float[3];
        for (int i = 0; i < 3; i++) {
            light[i] = (ambient * sky[i] + style.sunStrength() * sun[i]) * shade;
        }
        return toAbgr(grade(style, albedo[0] * light[0], albedo[1] * light[1], albedo[2] * light[2]));
    }

    /// The map's own linear grade and encode, applied to a face texel.
    private static float[] grade(MapStyle style, float r, float g, float b) {
        // Luminance uses Rec. 709 weights. Saturation 1 leaves the color unchanged, and 0 gives
        // gray.
        float l = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        float s = style.saturation();
        float e = style.exposure();
        return new float[]{srgb((l + (r - l) * s) * e), srgb((l + (g - l) * s) * e), srgb((l + (b - l) * s) * e)};
    }

    private static float srgb(float linear) {
        double v = Math.max(0, Math.min(1, linear));
        // The inverse of the decode table, with the input clamped to [0, 1] first.
        return (float) (v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055);
    }

    private static int toAbgr(float[] rgb) {
        // Red goes in the low byte, matching the ABGR layout of facePixels.
        return 0xFF000000 | Math.round(rgb[2] * 255) << 16 | Math.round(rgb[1] * 255) << 8 | Math.round(rgb[0] * 255);
    }

    /// The color darkened to three quarters, fully opaque.
    private static int closed(int argb) {
        int r = Math.round((argb >> 16 & 0xFF) * 0.75f);
        int g = Math.round((argb >> 8 & 0xFF) * 0.75f);
        int b = Math.round((argb & 0xFF) * 0.75f);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /// The saved map for a named dimension: the active store's tiles for it, one open handle
    /// reused across frames and closed with the piece.
    private @Nullable MapLevel savedMap(String dimension) {
        Maps maps = Maps.get();
        // Closing here releases the handle as soon as the map is unavailable. The caller then
        // falls back to the grass fill.
        if (maps == null || ServerRules.mapOff(dimension)) {
            closeSaved();
            return null;
        }
        Path folder = maps.tileFolder(dimension, maps.active(dimension));
        // The map is reopened when the folder changes or the style object is a different instance.
        // The old handle is closed first, so only one stays open.
        if (saved == null || !saved.folder().equals(folder) || saved.style() != MapStyle.get()) {
            closeSaved();
            saved = new SavedMap(folder, MapStyle.get(), MapLevel.saved(folder));
        }
        // Reapplied on every call so that a change in the server's fog rule takes effect without
        // reopening the map.
        saved.map().setFogOfWar(ServerRules.fogOfWar(dimension.equals("minecraft:the_nether"), saved.map().roofless()));
        return saved.map();
    }

    void tick() {
        if (saved != null) {
            saved.map().update();
        }
    }

    private void closeSaved() {
        if (saved != null) {
            saved.map().close();
            saved = null;
        }
    }

    private static int abgr(int argb) {
        // Swaps the red and blue bytes and keeps alpha and green. It is its own inverse, which is
        // why argb() simply calls it.
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
    }

    private static int argb(int abgr) {
        return abgr(abgr);
    }

    /// Deterministic per-block grain in [-1, 1].
    private static float blockNoise(int x, int y, int z) {
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        // The low 16 bits map onto [-1, 1]: 0 gives −1 and 65535 gives 1.
        return (h & 0xFFFF) / 32767.5f - 1;
    }

    void close() {
        viewport.close();
        closeSaved();
        if (face != null) {
            face.close();
            face = null;
        }
        faceKey = null;
    }
}
