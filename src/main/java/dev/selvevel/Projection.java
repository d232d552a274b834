package dev.selvevel;

/**
 * The map's projection: the pitch of the view and the way it faces, turning world (x, y, z) into map (u, v).
 *
 * World space is (x, y, z); u runs across the screen and v down it, with height lifted up the screen.
 */
public final class Projection {
    private Projection() {}

    /** The current sin/cos of the pitch, read by the projection helpers below. */
    private static volatile double sin = Math.sin(Math.toRadians(MapStyle.DEFAULT.pitchDegrees()));
    private static volatile double cos = Math.cos(Math.toRadians(MapStyle.DEFAULT.pitchDegrees()));
    private static volatile Facing facing = Facing.NORTH;

    /** Track the map's pitch. */
    static void setPitch(double degrees) {
        sin = Math.sin(Math.toRadians(degrees));
        cos = Math.cos(Math.toRadians(degrees));
    }

    /** Point the projection where the map is facing. */
    public static void setFacing(Facing value) {
        facing = value;
    }

    public static Facing facing() {
        return facing;
    }

    /** Sin of the pitch angle. */
    public static double sin() {
        return sin;
    }

    /** Cos of the pitch angle - see {@link #sin()}. */
    public static double cos() {
        return cos;
    }

    /** Map v for height y at ground-plane depth z. */
    public static double v(double y, double z) {
        // Greater height gives a smaller v, so higher ground sits further up the screen. At a
        // pitch of 30°, z = 10 and y = 0 give v = 5.
        return z * sin - y * cos;
    }

    /** The across-the-screen coordinate for this (x, z), turned to the current facing. */
    public static double u(double x, double z) {
        return facing.x(x, z);
    }

    /** Map v for a world position, turned to the current facing. */
    public static double v(double x, double y, double z) {
        return v(y, facing.z(x, z));
    }

    /** The ground-plane z that projects to v at height y. */
    public static double zAt(double v, double y) {
        // This is the inverse of v(y, z), so zAt(5, 0) at 30° is 10. At a pitch of 0 the sine is 0
        // and this divides by zero.
        return (v + y * cos) / sin;
    }

    /** Map units across one tile. */
    public static final int TILE_UNITS = 128;
    /** Texture pixels per map unit. */
    public static final int PIXELS_PER_UNIT = 4;
    /** One cached tile's texture, in pixels. */
    public static final int TILE_PIXELS = 512;
    public static final int COVERAGE_CELLS = 64;
}
