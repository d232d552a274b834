package dev.selvevel.craft;

import dev.selvevel.Facing;
import dev.selvevel.Projection;
import dev.selvevel.compat.CreateTrains;
import dev.selvevel.render.MapLevel;
import dev.selvevel.render.MapViewport;
import dev.selvevel.render.gpu.MapCanvas;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Draws the carriages that aren't loaded on the map as cuboids in their own colour: a top and shaded sides, with an
 * outline around them. The cursor over a drawn face reports the carriage's name as the hover.
 */
public final class FarTrains {

    /** How far the body runs past each bogie, in blocks. */
    private static final double OVERHANG = 1.5;
    /** The smallest width of a car, in blocks. */
    private static final double WIDTH = 2.5;
    /** The height of a car at the smallest width, in blocks. */
    private static final double HEIGHT = 2.0;
    /** The smallest a car gets on screen, in pixels. */
    private static final double MIN_PIXELS = 3;
    /** The outline thickness, in pixels. */
    private static final double OUTLINE = 1;
    /**
     * Near-black at 0xE0 alpha, drawn under each body as its outline.
     */
    private static final int OUTLINE_COLOUR = 0xE0101418;

    /** A drawn carriage and its label anchor in screen pixels. */
    public record Drawn(CreateTrains.Carriage carriage, float x, float y) {}

    /**
     * The cars from the latest draw. It is replaced whole and never changed in place, so a reader
     * sees one draw's list.
     */
    private static List<Drawn> drawn = List.of();

    private FarTrains() {}

    public static List<Drawn> drawn() {
        return drawn;
    }

    /**
     * Draws the unloaded carriages of the dimension. Returns the name of a car under the cursor, or null.
     */
    public static @Nullable Component draw(GuiGraphicsExtractor graphics, MapViewport.View view, MapLevel map,
            String dimension, @Nullable Crafts crafts, int mouseX, int mouseY) {
        // Cleared first so an early return leaves no anchors from an earlier frame.
        drawn = List.of();
        boolean surface = view.layer() == Integer.MIN_VALUE;
        // With fog of war, trains are drawn only on the surface view of a map without a roof.
        if (!(surface && map.roof() == Integer.MIN_VALUE || !map.fogOfWar())) {
            return null;
        }
        // Loaded carriages and those parked at a craft are skipped.
        List<CreateTrains.Carriage> carriages = new ArrayList<>();
        for (CreateTrains.Carriage car : CreateTrains.carriages(dimension)) {
            if (car.loaded() || crafts != null && crafts.parkedAt(car)) {
                continue;
            }
            // Below the surface, only carriages between the layer and 48 blocks under it.
            double low = Math.min(car.first().y, car.second().y);
            // At layer 64 this keeps cars whose lower bogie is between 14 and 64, since low + 2
            // must reach 16.
            if (surface ? true : low <= view.layer() && low + HEIGHT >= view.layer() - 48) {
                carriages.add(car);
            }
        }
        if (carriages.isEmpty()) {
            return null;
        }
        // Back to front, so nearer cars paint over farther ones.
        Facing facing = Projection.facing();
        double sin = Projection.sin();
        double cos = Projection.cos();
        // Ascending order, so the lowest key is painted first and the highest key paints last and
        // on top.
        carriages.sort(Comparator.comparingDouble(
                (CreateTrains.Carriage c) -> facing.z(c.middle().x, c.middle().z) * cos + c.middle().y * sin));

        MapCanvas canvas = MapCanvas.of(graphics);
        List<Drawn> shown = new ArrayList<>();
        Component hovered = null;
        double zoom = view.zoom();
        for (CreateTrains.Carriage car : carriages) {
            double ax = facing.x(car.first().x, car.first().z);
            double az = facing.z(car.first().x, car.first().z);
            double bx = facing.x(car.second().x, car.second().z);
            double bz = facing.z(car.second().x, car.second().z);
            double dx = bx - ax;
            double dz = bz - az;
            double between = Math.sqrt(dx * dx + dz * dz);
            // Bogies at one spot give no direction, so the body falls back to lying along x
            // instead of dividing by zero.
            if (between < 0.001) {
                dx = 1;
                dz = 0;
            } else {
                dx /= between;
                dz /= between;
            }
            // MIN_PIXELS / zoom turns pixels into blocks. At zoom 0.5 the floor is 6 blocks, so
            // bogies 2 apart give max(5, 6) = 6, and bogies 10 apart give 13.
            double length = Math.max(between + 2 * OVERHANG, MIN_PIXELS / zoom);
            // At zoom 0.5 the width becomes 6 and the height 2 * 6 / 2.5 = 4.8, keeping the 2.0 to
            // 2.5 proportion.
            double width = Math.max(WIDTH, MIN_PIXELS / zoom);
            // The body grows in proportion with its width.
            double height = HEIGHT * width / WIDTH;
            double cx = (ax + bx) / 2;
            double cz = (az + bz) / 2;
            double base = (car.first().y + car.second().y) / 2;
            // The outline is the body grown by a pixel on every side, drawn first.
            double grow = 1 / zoom;
            box(canvas, view, cx, cz, dx, dz, base - grow, length + 2 * grow, width + 2 * grow,
                    height + 2 * grow, OUTLINE_COLOUR, OUTLINE_COLOUR);

            // Full alpha is forced so the faces are opaque whatever the top byte of rgb holds.
            float[][] faces = box(canvas, view, cx, cz, dx, dz, base, length, width, height,
                    0xFF000000 | car.rgb(), 0xFF000000 | shade(car.rgb()));
            // The cursor over any drawn face hovers the car.
            for (float[] face : faces) {
                // Later cars overwrite the result, so the nearest car under the cursor wins.
                if (face != null && inside(face, mouseX, mouseY)) {
                    hovered = car.name();
                }
            }
            // Anchored at the roof centre.
            shown.add(new Drawn(car, view.screenX(cx), view.screenY(Projection.v(base + height, cz))));
        }
        // Published only after the loop, so the list holds just the cars actually drawn.
        drawn = shown;
        return hovered;
    }

    /** Paints the sides facing the camera and the roof of a box. Returns the screen quads of the five faces, null for
     *  the sides not drawn. */
    private static float[][] box(MapCanvas canvas, MapViewport.View view, double cx, double cz, double dx, double dz,
            double base, double length, double width, double height, int top, int side) {
        // l is the half-length along the axis, and w the half-width turned 90 degrees from it.
        double lx = dx * length / 2;
        double lz = dz * length / 2;
        double wx = -dz * width / 2;
        double wz = dx * width / 2;
        // The corners run around the rectangle, so corners i and i + 1 bound side i.
        double[] xs = {cx + lx + wx, cx + lx - wx, cx - lx - wx, cx - lx + wx};
        double[] zs = {cz + lz + wz, cz + lz - wz, cz - lz - wz, cz - lz + wz};
        // Slots 0 to 3 hold the sides and slot 4 the roof.
        float[][] faces = new float[5][];
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // Only the sides facing the camera, or the back of the car paints over its nearer face.
            double nz = (zs[i] + zs[j]) / 2 - cz;
            if (nz <= 1.0E-6) {
                continue;
            }
            faces[i] = quad(canvas, view, new double[]{xs[i], base, zs[i], xs[j], base, zs[j],
                    xs[j], base + height, zs[j], xs[i], base + height, zs[i]}, side);
        }
        double t = base + height;
        // The roof is always drawn, and last, so it covers the tops of the sides.
        faces[4] = quad(canvas, view, new double[]{xs[0], t, zs[0], xs[1], t, zs[1], xs[2], t, zs[2], xs[3], t, zs[3]}, top);
        return faces;
    }

    /** One face into screen space, wound one way and filled; returns its screen quad. */
    private static float[] quad(MapCanvas canvas, MapViewport.View view, double[] corners, int argb) {
        float[] screen = new float[8];
        for (int i = 0; i < 4; i++) {
            screen[i * 2] = view.screenX(corners[i * 3]);
            screen[i * 2 + 1] = view.screenY(Projection.v(corners[i * 3 + 1], corners[i * 3 + 2]));
        }
        // A quad with positive signed area is reversed, so every face is filled with the same winding.
        if (area(screen) > 0) {
            float[] reversed = new float[8];
            for (int i = 0; i < 4; i++) {
                reversed[i * 2] = screen[(3 - i) * 2];
                reversed[i * 2 + 1] = screen[(3 - i) * 2 + 1];
            }
            screen = reversed;
        }
        canvas.solid(screen, argb);
        return screen;
    }

    /** Twice the signed area of a quad. */
    private static float area(float[] q) {
        float sum = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            sum += q[i * 2] * q[j * 2 + 1] - q[j * 2] * q[i * 2 + 1];
        }
        return sum;
    }

    /** Whether a point lies inside a quad on either winding, by the one sign all four cross products share. */
    private static boolean inside(float[] q, double x, double y) {
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            double cross = (q[j * 2] - q[i * 2]) * (y - q[i * 2 + 1]) - (q[j * 2 + 1] - q[i * 2 + 1]) * (x - q[i * 2]);
            int s = cross > 0 ? 1 : cross < 0 ? -1 : 0;
            if (s != 0) {
                if (sign != 0 && s != sign) {
                    return false;
                }
                sign = s;
            }
        }
        return true;
    }

    /** The colour darkened to 70%, for the sides. */
    private static int shade(int rgb) {
        // Integer division rounds down, so 0xFF becomes 178. The result carries no alpha, and the
        // caller adds it.
        int r = (rgb >> 16 & 0xFF) * 7 / 10;
        int g = (rgb >> 8 & 0xFF) * 7 / 10;
        int b = (rgb & 0xFF) * 7 / 10;
        return r << 16 | g << 8 | b;
    }
}
