package dev.selvevel.drawing;

import dev.selvevel.render.MapViewport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Distance measurement as a tool. A press starts a line at the pressed point and the line's end
 * follows the drag. Both ends are resolved to blocks, so the reading is in block space.
 */
public final class Measure {
    /** Resolves a screen position to the block under it, or null when there is none. */
    public interface Picker {
        CompletableFuture<@Nullable BlockPos> at(double screenX, double screenY);
    }

    /**
     * Map-space ends of the drawn line; null means no measurement is shown, and line() and
     * drawReading() then draw nothing.
     */
    private double @Nullable [] from, to;
    /** One end of the line; resolves into a block some time after it is asked for. */
    private static final class End {
        private @Nullable CompletableFuture<@Nullable BlockPos> pick;
        private @Nullable BlockPos block;
        private boolean answered;
        void ask(CompletableFuture<@Nullable BlockPos> pick) {
            this.pick = pick;
            refresh();
        }
        /** Adopts the result once it lands; a failed or cancelled pick resolves to no block. */
        void refresh() {
            var pending = pick;
            if (pending == null || !pending.isDone()) return;
            // join() is reached only on normal completion, so it cannot throw here. Clearing pick
            // makes later refresh calls do nothing until the next ask.
            block = pending.isCompletedExceptionally() || pending.isCancelled() ? null : pending.join();
            // Tells a pick that came back without a block apart from one still pending, which is
            // how reading() chooses between looking and unknown.
            answered = true;
            pick = null;
        }
    }

    private End fromEnd = new End(), toEnd = new End();
    private boolean dragging;

    /** Starts a new measurement at the pressed point; both ends begin there. */
    void start(double[] mapPoint, CompletableFuture<@Nullable BlockPos> pickStart) {
        // Both fields share one array at first; move() replaces to instead of writing into it, so
        // from is left untouched.
        from = to = mapPoint;
        // Fresh ends drop any pick still pending from the previous measurement, so its late result
        // cannot land on this one.
        fromEnd = new End();
        toEnd = new End();
        fromEnd.ask(pickStart);
        // Both ends wait on the same pick, so a press without a drag reads 0 once it resolves.
        toEnd.ask(pickStart);
        dragging = true;
    }

    void move(double[] mapPoint, CompletableFuture<@Nullable BlockPos> pickEnd) {
        to = mapPoint;
        // A new pick replaces a pending one. Until it lands, the end keeps its last block and
        // answered flag, so the reading shows the previous end instead of going back to looking.
        toEnd.ask(pickEnd);
    }

    /** The drag ends, the line stays. */
    void end() {
        dragging = false;
    }

    boolean dragging() { return dragging; }

    boolean shown() { return from != null; }

    void clear() {
        from = to = null;
        fromEnd = new End();
        toEnd = new End();
        dragging = false;
    }

    /** Planar distance in blocks, resolving stragglers first. -1 while either end still lacks a block. */
    int blocks() {
        fromEnd.refresh(); toEnd.refresh();
        var a = fromEnd.block;
        var b = toEnd.block;
        if (a == null || b == null) return -1;
        // Height is ignored: dx 3 and dz 4 give hypot 5, rounded to 5.
        return (int) Math.round(Math.hypot(b.getX() - a.getX(), b.getZ() - a.getZ()));
    }

    /** The running reading: how far, which way, and how far vertically when it is any. */
    Component reading() {
        fromEnd.refresh(); toEnd.refresh();
        var a = fromEnd.block;
        var b = toEnd.block;
        if (a == null || b == null) {
            // Still looking while an unresolved end has not been answered yet.
            boolean looking = a == null && !fromEnd.answered || b == null && !toEnd.answered;
            return Component.translatable(looking
                ? "selvevel.draw.measure.looking"
                : "selvevel.draw.measure.unknown");
        }
        int dx = b.getX() - a.getX();
        int dy = b.getY() - a.getY();
        int dz = b.getZ() - a.getZ();

        List<Component> direction = new ArrayList<>();
        if (dx != 0) direction.add(Component.translatable(
            dx > 0 ? "selvevel.draw.measure.east" : "selvevel.draw.measure.west", Math.abs(dx)));
        if (dz != 0) direction.add(Component.translatable(
            dz > 0 ? "selvevel.draw.measure.south" : "selvevel.draw.measure.north", Math.abs(dz)));

        // Both ends are already resolved here, so blocks() returns the planar distance and never
        // -1.
        Component reading = Component.translatable("selvevel.draw.measure.blocks", blocks());
        if (!direction.isEmpty()) {
            var joined = direction.get(0);
            for (int i = 1; i < direction.size(); i++)
                joined = joined.copy().append(", ").append(direction.get(i));
            // Parts go in a fixed order, separated by " · ": the distance, then east/west and
            // south/north joined with ", ", then up/down. An axis with no difference is left out.
            reading = reading.copy().append(" · ").append(joined);
        }
        if (dy != 0) reading = reading.copy().append(" · ").append(Component.translatable(
            dy > 0 ? "selvevel.draw.measure.up" : "selvevel.draw.measure.down", Math.abs(dy)));
        return reading;
    }

    /** The measured line as a drawing. */
    @Nullable Drawing line() {
        if (from == null || to == null) return null;
        // Built from map points, not blocks, so the line follows the drag before any pick
        // resolves.
        return new Drawing(Drawing.Kind.STROKE, "", -1,
            new double[] {from[0], from[1], to[0], to[1]}, "");
    }

    /** The running reading, drawn beside the line's end. */
    void drawReading(GuiGraphicsExtractor graphics, Font font, MapViewport.View view) {
        if (to == null) return;
        String line = reading().getString();
        int width = font.width(line);
        // Centred on the line's end.
        int x = Math.round(view.screenX(to[0])) - width / 2;
        int y = Math.round(view.screenY(to[1])) - 16; // above the cursor
        // Clamp to the map so the reading stays visible near its edges.
        x = Math.max(view.x() + 2, Math.min(view.x() + view.width() - width - 2, x));
        y = Math.max(view.y() + 18, Math.min(view.y() + view.height() - 26, y));
        // Backdrop reaches 2 px beyond the text on each side.
        graphics.fill(x - 2, y - 2, x + width + 1, y + 9, 0xC0000000);
        graphics.text(font, line, x, y, 0xFFFFFFFF, true);
    }
}
