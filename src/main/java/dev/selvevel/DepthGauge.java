package dev.selvevel;

import dev.selvevel.bake.BiomeTints;
import dev.selvevel.bake.BlockLooks;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The depth gauge: a ruler beside the map showing the column under the player,
 * each block coloured by what sits there, with a band marking the layer shown
 * that can be dragged to another height.
 */
final class DepthGauge {
    /** Width of the ruler. */
    static final int WIDTH = 12;

    /** Right edge in from the screen's right. */
    private static final int FROM_RIGHT = 28;
    /** Top margin, bottom margin, and the head above the ruler. */
    private static final int TOP = 44, FROM_BOTTOM = 34, HEAD = 10;
    /** Colour strips across the ruler per block. */
    private static final int STRIPS = 4;
    /** Layers snap to this many blocks. */
    static final int STEP = 4;
    /**
     * OPEN marks open cells in the column; read also leaves unvaried any block whose colour equals
     * it exactly.
     */
    private static final int PLATE = 0xC0101418, OPEN = 0xFF15181E, BAND = 0xFF3FA9F5;
    /** How often the column under the player is re-read. */
    private static final long REREAD_TICKS = 20;

    private @Nullable BlockPos readAt;
    /**
     * readAt and readTick decide in read whether the column cached from the last read can be
     * reused.
     */
    private long readTick;
    /** The column under the player, bottom up, {@link #STRIPS} colours per block. */
    private int columnTop, columnBottom, topFace;
    /**
     * Empty until the first read; draw's index check then skips every run.
     */
    private int[] colours = new int[0];
    /** Gauge geometry for the current frame. */
    private int x0, top, bottom;
    /** The world heights the ruler spans, held still while dragging. */
    private double lo, hi;
    /** Where the highlighted band sits on screen. */
    private float bandY;
    private boolean dragging;
    /** Where the drag would leave the band. */
    private int preview;

    boolean dragging() { return dragging; }

    /** Read the column under the player and fit the ruler to it. */
    void layout(ClientLevel level, BlockPos feet, int layer, int screenWidth, int screenHeight) {
        read(level, feet);
        x0 = screenWidth - FROM_RIGHT;
        top = TOP;
        // The ruler keeps at least 40 rows below the head on any screen, so the span in screenY,
        // layerAt and blockAt is never zero.
        bottom = Math.max(TOP + HEAD + 40, screenHeight - FROM_BOTTOM);
        // While dragging, lo and hi stay fixed so the pointer keeps mapping to heights on the
        // scale the band was grabbed at.
        if (!dragging) {
            // The ruler reaches from the floor of the world to the highest of
            // the ground, the player's feet and the band.
            lo = level.getMinY();
            // columnTop + 1 is the top face of the ground block.
            hi = Math.max(Math.max(columnTop + 1, feet.getY()), layer);
        }
    }

    // ---- drag targets ----

    /** The nudge buttons' squares, and the strip the band drags in. */
    int upButtonX() { return x0 - 2; }
    int upButtonY() { return top - 14; }
    int downButtonY() { return bottom + 5; }
    /**
     * The same area as the plate drawn in draw, plus one pixel on the left; the nudge buttons lie
     * above and below it.
     */
    boolean contains(double x, double y) {
        return x >= upButtonX() - 1 && x < x0 + WIDTH + 6
            && y >= top + HEAD - 6 && y < bottom + 2;
    }
    void grab(ClientLevel level, double y) { dragging = true; preview = layerAt(level, y); }
    void drag(ClientLevel level, double y) { if (dragging) preview = layerAt(level, y); }
    /** Let go and keep the layer the band was left on. */
    int release() { dragging = false; return preview; }
    void cancel() { dragging = false; }
    /** The band's centre on screen. */
    float[] band() { return new float[] { x0 + WIDTH / 2f, bandY }; }

    // ---- placement ----

    private double screenY(double wy) {
        // World height hi maps to top + HEAD and lo maps to bottom. With top 44, bottom 200, lo
        // -64 and hi 100, height 18 lands at 54 + 82/164 × 146 = 127.
        double span = bottom - (top + HEAD);
        return top + HEAD + (hi - wy) / Math.max(1, hi - lo) * span;
    }

    /** The band's layer for a screen height, snapped to the step and kept on the map. */
    private int layerAt(ClientLevel level, double y) {
        double span = bottom - (top + HEAD);
        // This inverts screenY.
        double wy = hi - (y - top - HEAD) / span * (hi - lo);
        // Snap to the nearest step.
        int layer = (int) Math.round((wy + DepthGauge.STEP / 2.0) / DepthGauge.STEP) * DepthGauge.STEP;
        // The band's top may go no higher than one above the world's top, or hi rounded up to a
        // step.
        int max = Math.min(level.getMaxY() + 1, (int) Math.ceil(hi / DepthGauge.STEP) * DepthGauge.STEP);
        // The band's bottom stays at or above the world floor.
        return Math.max(level.getMinY() + DepthGauge.STEP, Math.min(max, layer));
    }

    // ---- drawing ----

    void draw(GuiGraphicsExtractor graphics, Font font, double feetY, int layer,
              int avoidX, int avoidTop, int avoidBottom) {
        int x1 = x0 + WIDTH;
        // The screen row of the ground's top face.
        int ground = (int) Math.round(screenY(columnTop + 1));

        // The plate, then the top face of the ground.
        graphics.fill(x0 - 2, top + HEAD - 6, x1 + 6, bottom + 2, PLATE);
        graphics.fill(x0, ground - STRIPS, x1, ground, topFace);

        // The ruler, one run of rows per block down the column.
        int stripWidth = 3;
        int runStart = ground;
        int runBlock = blockAt(ground);
        for (int row = ground + 1; row <= bottom; row++) {
            // MIN_VALUE can never match a block, so the last run is flushed at the bottom row.
            int block = row < bottom ? blockAt(row) : Integer.MIN_VALUE;
            if (block != runBlock) {
                int index = runBlock - columnBottom;
                // Skips rows above the ground or below the floor, and everything before the first
                // read.
                if (index >= 0 && index < colours.length / STRIPS) {
                    // Four strips three pixels wide fill the 12-pixel ruler.
                    for (int s = 0; s < STRIPS; s++) {
                        graphics.fill(x0 + s * stripWidth, runStart, x0 + (s + 1) * stripWidth, row,
                                colours[index * STRIPS + s]);
                    }
                }
                runStart = row;
                runBlock = block;
            }
        }

        // The shadow beside the ruler.
        graphics.fill(x1, ground - 2, x1 + 4, bottom, 0x90000000);

        // The band.
        int shown = dragging ? preview : layer;
        int sy0 = (int) Math.round(screenY(shown));
        // The band is at least 3 pixels tall even when one step spans fewer rows.
        int sy1 = Math.max(sy0 + 3, (int) Math.round(screenY(shown - DepthGauge.STEP)));
        graphics.fill(x0 - 3, sy0 - 1, x1 + 3, sy1 + 1, 0xFFFFFFFF);
        graphics.fill(x0 - 2, sy0, x1 + 2, sy1, BAND);
        // The layer, labelled next to the band.
        int mid = (sy0 + sy1) / 2;
        // Kept for band(), which is read between frames.
        bandY = (sy0 + sy1) / 2f;
        label(graphics, font, "y=" + shown, mid, x0 - 5, 0xFFFFFFFF, avoidX, avoidTop, avoidBottom);

        // A marker at the player's feet, labelled clear of the band's label.
        int py = (int) Math.round(screenY(feetY));
        graphics.fill(x0 - 5, py - 2, x0 - 4, py + 3, 0xFFFFFFFF);
        graphics.fill(x0 - 4, py - 1, x0 - 3, py + 2, 0xFFFFFFFF);
        graphics.fill(x0 - 3, py, x0 - 2, py + 1, 0xFFFFFFFF);
        // Labels are 10 pixels tall, so the feet label moves 11 pixels above or below the band's
        // label when the two would overlap.
        int ly = Math.abs(py - mid) >= 11 ? py : py <= mid ? mid - 11 : mid + 11;
        label(graphics, font, Component.translatable("selvevel.map.you").getString(), ly, x0 - 6, 0xFFE0E0E0,
                avoidX, avoidTop, avoidBottom);
    }

    private static void label(GuiGraphicsExtractor graphics, Font font, String text, int y,
                              int right, int colour, int avoidX, int avoidTop, int avoidBottom) {
        // When the label's box overlaps the avoided height range, it is pushed left of avoidX.
        if (y + 5 > avoidTop && y - 5 < avoidBottom) {
            right = Math.min(right, avoidX);
        }
        int w = font.width(text);
        graphics.fill(right - 4 - w, y - 5, right, y + 5, PLATE);
        graphics.text(font, text, right - 2 - w, y - 4, colour, false);
    }

    /** The block a row of the gauge is reading. */
    private int blockAt(int row) {
        double span = bottom - (top + HEAD);
        // Samples the row's centre and floors it to a block height.
        return (int) Math.floor(hi - (row + 0.5 - top - HEAD) / span * (hi - lo));
    }

    // ---- reading the column ----

    private void read(ClientLevel level, BlockPos feet) {
        long tick = level.getGameTime();
        // Reread when the feet move, after REREAD_TICKS, or when game time runs backwards.
        if (feet.equals(readAt) && tick - readTick < REREAD_TICKS && tick >= readTick) {
            return;
        }
        // Stored immutable so later changes to the caller's position don't alter the cache key.
        readAt = feet.immutable();
        readTick = tick;

        BlockLooks looks = BlockLooks.get();
        int minY = level.getMinY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The column's top is the highest solid block, skipping leaves.
        int groundY = minY;
        // With nothing solid in the column, groundY stays at minY and the column is a single
        // block.
        for (int y = level.getMaxY(); y >= minY; y--) {
            BlockState state = level.getBlockState(pos.set(feet.getX(), y, feet.getZ()));
            if (!open(looks, state) && !state.is(BlockTags.LEAVES)) {
                groundY = y;
                break;
            }
        }
        this.columnTop = groundY;
        this.columnBottom = minY;
        int blocks = groundY - minY + 1;
        this.colours = new int[blocks * STRIPS];
        for (int y = minY; y <= groundY; y++) {
            BlockState state = level.getBlockState(pos.set(feet.getX(), y, feet.getZ()));
            int base = open(looks, state) ? OPEN : colour(looks, level, pos, state, false);
            for (int s = 0; s < STRIPS; s++) {
                colours[(y - minY) * STRIPS + s] = base == OPEN ? OPEN : vary(base, y, s);
            }
        }
        BlockState topState = level.getBlockState(pos.set(feet.getX(), groundY, feet.getZ()));
        this.topFace = colour(looks, level, pos, topState, true);
    }

    /**
     * Air is always open. Without looks nothing else is; with looks, kinds 0 and 5 are open.
     */
    private static boolean open(@Nullable BlockLooks looks, BlockState state) {
        if (state.isAir()) {
            return true;
        }
        if (looks == null) {
            return false;
        }
        byte kind = looks.kind[looks.lookId(state)];
        return kind == 0 || kind == 5;
    }

    private static int colour(@Nullable BlockLooks looks, ClientLevel level, BlockPos pos,
                              BlockState state, boolean top) {
        if (looks == null) {
            // Flat grey when looks is null.
            return 0xFF7F7F7F;
        }
        int id = looks.lookId(state);
        int base = top ? looks.top[id] : looks.side[id];
        int tinted = top ? looks.topTinted[id] : looks.sideTinted[id];
        float tintWeight = top ? looks.topTintWeight[id] : looks.sideTintWeight[id];
        int tint = switch (looks.tint[id]) {
            case 1 -> BiomeColors.getAverageGrassColor(level, pos);
            case 2, 3 -> BiomeColors.getAverageFoliageColor(level, pos);
            case 4 -> level.getBlockTint(pos, BiomeTints.water());
            // A negative constant tint means none, and white leaves the tinted pixels unchanged.
            default -> looks.constantTint[id] < 0 ? 0xFFFFFF : looks.constantTint[id];
        };
        // Tint only the tinted model's pixels, by how much of it there was.
        int r = mix(base >> 16, tinted >> 16, tint >> 16, tintWeight);
        int g = mix(base >> 8, tinted >> 8, tint >> 8, tintWeight);
        int b = mix(base, tinted, tint, tintWeight);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int mix(int base, int tinted, int tint, float w) {
        // The untinted share is (1 - w) of base, the rest is tinted times tint. Base 200, tinted
        // 100, tint 128 and w 0.5 give 100 + 100 × 128/255 × 0.5 ≈ 125.
        float value = (base & 0xFF) * (1f - w) + (tinted & 0xFF) * (tint & 0xFF) / 255f * w;
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Darkens a colour slightly and grains it with a little hash noise per
     * block height and strip.
     */
    private static int vary(int argb, int y, int strip) {
        // int multiplication wraps, which is part of the mixing.
        int hash = y * 0x9E3779B1 + strip * 0x85EBCA6B;
        hash ^= hash >>> 15;
        hash *= 0x2C1B3C6D;
        hash ^= hash >>> 12;
        // The factor lies between 0.84 × 0.94 ≈ 0.79 and 0.84 × 1.06 ≈ 0.89.
        float factor = 0.84f * (1f + ((hash & 0xFF) / 255f - 0.5f) * 0.12f);
        int r = Math.min(255, Math.round((argb >> 16 & 0xFF) * factor));
        int g = Math.min(255, Math.round((argb >> 8 & 0xFF) * factor));
        int b = Math.min(255, Math.round((argb & 0xFF) * factor));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
