package dev.selvevel.waypoint;

import dev.selvevel.Projection;
import dev.selvevel.Settings;
import dev.selvevel.render.Circle;
import dev.selvevel.render.MapViewport;
import dev.selvevel.render.Pins;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Turns a list of waypoints into the pins to draw on one {@link MapViewport.View}
 * — where each sits, and which ones run off the edge and so drop to a clamped
 * marker — and draws them, on both the map and the minimap.
 */
public final class WaypointOverlay {
    /** A waypoint reduced to a marker at its place in the view. */
    public record Pin(Waypoint waypoint, float x, float y, float size, float scale, boolean clamped) {
        /**
         * Where the marker's head is; a standing pin's head is above its point,
         * a clamped pin's is at its point.
         */
        public float headY() {
            // headAbove is in unscaled marker units, so it is multiplied by the pin's scale.
            return clamped ? y : y - Pins.headAbove(waypoint, (int) size) * scale;
        }
    }

    private WaypointOverlay() {
    }

    /**
     * The waypoints shown on this surface, each as a standing pin where it fits
     * in the view, or clamped to the view's edge in its direction where it does
     * not, so a waypoint never simply vanishes.
     *
     * <p>On a round minimap the edge is the circle's, not the bounding box's.
     */
    public static List<Pin> layout(MapViewport.View view, List<Waypoint> waypoints, boolean big) {
        List<Pin> out = new ArrayList<>();
        // The fullscreen map uses the larger marker.
        int size = big ? 15 : 13;
        Settings cfg = Settings.get();
        // Each of the two surfaces has its own marker size setting.
        float scale = Pins.scale(big ? cfg.waypointMapSize : cfg.waypointMinimapSize);
        float cx = view.x() + view.width() / 2f, cy = view.y() + view.height() / 2f;
        Circle circle = view.round() ? Circle.in(view) : null;
        Waypoint.Surface surface = big ? Waypoint.Surface.MAP : Waypoint.Surface.MINIMAP;

        for (Waypoint wp : waypoints) {
            // Each surface keeps its own choice of which of these show.
            if (!WaypointStore.isShownOn(wp, surface)) continue;
            // How far the marker sticks out of its own anchor, so that is how far
            // off the edge its anchor has to stop.
            float reach = Pins.edgeReach(wp, size) * scale;
            // Never below 1, so the divisions below stay positive and finite even when the marker
            // is wider than the view.
            float halfW = Math.max(1, view.width() / 2f - reach);
            float halfH = Math.max(1, view.height() / 2f - reach);
            float r = circle == null ? 0 : Math.max(1, circle.r - reach);

            // The centre of the waypoint's block column, at the waypoint's height.
            double u = Projection.u(wp.x + 0.5, wp.z + 0.5);
            // Only v takes the height, so a waypoint's y moves its pin vertically on screen.
            double v = Projection.v(wp.x + 0.5, wp.y, wp.z + 0.5);
            float sx = view.screenX(u, v), sy = view.screenY(u, v);
            float dx = sx - cx, dy = sy - cy;
            // A pin stays standing only if its whole standing shape fits the view.
            if (circle != null) {
                // Round minimap: an unfit pin goes to the rim in the direction it
                // left it.
                if (Pins.fitsStanding(wp, size, scale, sx, sy, circle)) {
                    out.add(new Pin(wp, sx, sy, size, scale, false));
                    continue;
                }
                // t is never below 1, so a pin already inside the circle is never pushed out. At
                // 150 from the centre with r = 50, t = 3 and the pin lands on the rim.
                float t = Math.max(1, (float) Math.hypot(dx, dy) / r);
                out.add(new Pin(wp, cx + dx / t, cy + dy / t, size, scale, true));
                continue;
            }
            // Square view: an unfit pin goes to the nearest side in its direction.
            if (Pins.fitsStanding(wp, size, scale, sx, sy, view.x(), view.y(),
                    view.x() + view.width(), view.y() + view.height())) {
                out.add(new Pin(wp, sx, sy, size, scale, false));
                continue;
            }
            // The side that is overshot most decides. With dx 200, dy 50, halfW 100 and halfH 80,
            // t = 2 and the pin goes to (cx + 100, cy + 25).
            float t = Math.max(1, Math.max(Math.abs(dx) / halfW, Math.abs(dy) / halfH));
            out.add(new Pin(wp, cx + dx / t, cy + dy / t, size, scale, true));
        }
        return out;
    }

    /**
     * Paints the pins, clamped ones as edge markers. Labels are fullscreen-only:
     * a standing pin is named when hovered, or when zoomed in and not showing an
     * icon.
     */
    public static void draw(GuiGraphicsExtractor graphics, MapViewport.View view, List<Pin> pins,
            boolean big, @Nullable Pin hovered) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Clips markers and labels to the view. It is turned off only after the loop, so nothing
        // else should enable a scissor in between.
        graphics.enableScissor(view.x(), view.y(), view.x() + view.width(), view.y() + view.height());
        float cx = view.x() + view.width() / 2f, cy = view.y() + view.height() / 2f;
        for (Pin pin : pins) {
            Waypoint wp = pin.waypoint();
            int size = (int) pin.size();
            if (pin.clamped()) {
                // The edge marker points along the angle from the view's centre to where the pin
                // was clamped.
                Pins.edge(graphics, wp, pin.x(), pin.y(), size, Math.atan2(pin.y() - cy, pin.x() - cx), pin.scale());
            } else {
                Pins.standing(graphics, wp, pin.x(), pin.y(), size, pin.scale());
            }
            // A pin without an icon names itself once zoomed in; one with an icon
            // only when hovered.
            boolean label = pin == hovered
                    || view.zoom() >= 2 && !Pins.showsIcon(wp);
            // Labels are drawn on the fullscreen map only, and never for clamped pins.
            if (big && !pin.clamped() && label) {
                String name = wp.shownName();
                int w = font.width(name);
                // Centred just below the pin's point.
                graphics.pose().pushMatrix();
                graphics.pose().translate(pin.x() - w / 2f, pin.y() + 3 * pin.scale());
                graphics.fill(-2, -1, w + 2, 9, 0x90000000);
                graphics.text(font, name, 0, 0, 0xFFFFFFFF, false);
                graphics.pose().popMatrix();
            }
        }
        graphics.disableScissor();
    }

    /**
     * The pin whose marker is under the cursor, the nearest one if several are,
     * or null if none is.
     */
    public static @Nullable Pin under(List<Pin> pins, double mouseX, double mouseY) {
        Pin best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Pin pin : pins) {
            // Distance to the head, with the marker's own width forgiven.
            double dx = Math.max(0, Math.abs(pin.x() - mouseX)
                    - Pins.stretch(pin.waypoint(), (int) pin.size()) * pin.scale() / 2);
            double d = Math.hypot(dx, pin.headY() - mouseY);
            // A standing pin is also hit near its point.
            if (!pin.clamped()) d = Math.min(d, Math.hypot(pin.x() - mouseX, pin.y() - mouseY));
            // With a strict <, of two pins at the same distance the earlier one in the list wins.
            if (d <= Pins.reach(pin.waypoint(), (int) pin.size()) * pin.scale() && d < bestDistance) {
                best = pin;
                bestDistance = d;
            }
        }
        return best;
    }

    /** A waypoint's name, its distance and how far above or below the viewer it is. */
    public static Component describe(Waypoint waypoint, Entity viewer) {
        // Measured from the viewer's position, not the eye.
        int dist = (int) Math.round(waypoint.distanceTo(viewer.getX(), viewer.getY(), viewer.getZ()));
        int dy = (int) Math.round(waypoint.y - viewer.getY());
        // Height differences of 2 or less are left out. A dy of 5 gives " · 5 above", and -5 gives
        // " · 5 below".
        String above = dy > 2 ? " · " + dy + " above"
                : dy < -2 ? " · " + -dy + " below" : "";
        return Component.literal(waypoint.shownName() + " · " + dist + " m" + above);
    }
}
