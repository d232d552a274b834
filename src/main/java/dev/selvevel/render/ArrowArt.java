package dev.selvevel.render;

/**
 * Draws the player's arrow as a thick block standing on the ground, seen at the map's pitch:
 * the arrow's outline, its sides swept up from the ground, and a top face with an accent core.
 * <p>
 * Drawn ahead of time for one heading into a square {@link PinArt.Image} of {@link #EDGE} pixels,
 * four pixels per map unit, with the arrow's foot at the centre.
 */
final class ArrowArt {

    /** The image's side, in pixels: a 36-unit square at four pixels per unit. */
    static final int EDGE = 144;
    /** Pixels per map unit. */
    private static final double SCALE = 4;
    /** How high the arrow stands, as a share of its size. */
    private static final double THICKNESS = 0.35;

    private ArrowArt() {}

    /**
     * The arrow pointing along {@code yawDegrees} (0 toward +z, the way down the map), {@code size}
     * units from its foot to its tip, projected with the pitch's {@code sin} and {@code cos}, with
     * an {@code accent} core (RGB).
     */
    static PinArt.Image voxel(double yawDegrees, float size, double sin, double cos, int accent) {
        PinArt.Image image = new PinArt.Image(EDGE, EDGE);
        double yaw = Math.toRadians(yawDegrees);
        // The arrow's forward and sideways directions on the ground.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double height = size * THICKNESS;
        int side = PinArt.mix(accent, 0x000000, 0.45f);

        // Outline at the foot, then the sides swept up to the top, each step a little lighter.
        fill(image, outline(fx, fz, size + 1.6), 0, sin, cos, PinArt.INK, 0.9f);
        int steps = Math.max(1, (int) Math.ceil(height * SCALE * 2));
        for (int i = 0; i <= steps; i++) {
            double h = height * i / steps;
            fill(image, outline(fx, fz, size + 0.8), h, sin, cos, PinArt.INK, 0.9f);
            fill(image, outline(fx, fz, size), h, sin, cos, PinArt.mix(side, 0xFFFFFF, 0.3f * i / steps), 1f);
        }
        // The top: white body, then the accent core at 0.55 of the size.
        fill(image, outline(fx, fz, size), height, sin, cos, 0xFFFFFF, 1f);
        fill(image, outline(fx, fz, size * 0.55), height, sin, cos, accent, 1f);
        return image;
    }

    /**
     * The arrow's corners on the ground as x, z pairs: tip, right wing, notch, left wing. The tip
     * is {@code size} ahead, the wings 0.75 back and 0.7 to each side, the notch 0.35 back.
     */
    private static double[] outline(double fx, double fz, double size) {
        double px = -fz, pz = fx;
        return new double[] {
            fx * size, fz * size,
            -fx * size * 0.75 - px * size * 0.7, -fz * size * 0.75 - pz * size * 0.7,
            -fx * size * 0.35, -fz * size * 0.35,
            -fx * size * 0.75 + px * size * 0.7, -fz * size * 0.75 + pz * size * 0.7
        };
    }

    /** Lays the ground polygon, lifted to {@code h}, over the image in {@code rgb}. */
    private static void fill(PinArt.Image image, double[] ground, double h, double sin, double cos, int rgb, float alpha) {
        float[] screen = new float[ground.length];
        for (int i = 0; i < ground.length; i += 2) {
            // Map u is the ground x; map v grows with z and shrinks with height.
            screen[i] = (float) (EDGE / 2.0 + ground[i] * SCALE);
            screen[i + 1] = (float) (EDGE / 2.0 + (ground[i + 1] * sin - h * cos) * SCALE);
        }
        boolean[] mask = new boolean[EDGE * EDGE];
        for (int y = 0; y < EDGE; y++) {
            for (int x = 0; x < EDGE; x++) {
                // Half of four subsamples inside sets the pixel.
                int hits = 0;
                for (int s = 0; s < 4; s++) {
                    if (PinArt.inside(screen, x + 0.25f + (s & 1) * 0.5f, y + 0.25f + (s >> 1) * 0.5f)) hits++;
                }
                mask[y * EDGE + x] = hits >= 2;
            }
        }
        image.over(mask, rgb, alpha);
    }
}
