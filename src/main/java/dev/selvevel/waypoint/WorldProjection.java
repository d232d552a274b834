package dev.selvevel.waypoint;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The projection and view rotation the world was last drawn with, and the camera position, so
 * points in the world can be placed on the screen.
 */
public final class WorldProjection {
    private WorldProjection() {}

    /** The last projection times view rotation the world was drawn with. */
    private static final Matrix4f WORLD = new Matrix4f();

    private static @Nullable Vec3 camera;
    /** The vertical scale of the projection, the absolute value of its m11. */
    private static float focal = 1;

    /**
     * Remembers how the world is being drawn.
     *
     * @param projection the projection the world is being drawn with
     * @param view the view rotation
     * @param camera the camera position
     */
    public static void capture(Matrix4fc projection, Matrix4fc view, Vec3 camera) {
        // Projection times view, so a camera-relative point is rotated first and projected after.
        WORLD.set(projection).mul(view);
        // The absolute value keeps the scale positive even when the projection flips y.
        focal = Math.abs(projection.m11());
        WorldProjection.camera = camera;
    }

    /**
     * Transforms an offset from the camera into clip space, into {@code into}.
     *
     * @return whether there's a projection yet; {@code into} is left alone when there isn't
     */
    static boolean clip(double x, double y, double z, Vector4f into) {
        if (camera == null) {
            return false;
        }
        // Takes an offset from the camera, not a world position, since the matrix holds only the
        // view rotation.
        WORLD.transform(into.set((float) x, (float) y, (float) z, 1));
        return true;
    }

    /** The vertical scale of the projection. */
    static float focal() {
        return focal;
    }

    /**
     * Where a world position falls on a screen of the given size, or {@code null} if there's no
     * projection yet or it isn't in front of the camera.
     *
     * @return the spot in pixels from the top left, not clamped to the screen
     */
    public static float@Nullable [] project(double x, double y, double z, float screenW, float
            screenH) {
        var cam = camera;
        if (cam == null) {
            return null;
        }
        // The camera is subtracted in double before the cast, which keeps precision far from the
        // origin.
        var clip = WORLD.transform(new Vector4f((float) (x - cam.x), (float) (y - cam.y), (float)
                    (z - cam.z), 1));
        // Behind or too close to the camera.
        if (clip.w <= 0.05F) {
            return null;
        }
        var ndcX = clip.x / clip.w;
        var ndcY = clip.y / clip.w;

        // NDC runs -1 to 1 with y up. For example, NDC (0, 0) on a 1920 by 1080 screen lands at
        // (960, 540).
        return new float[] {(ndcX + 1) / 2 * screenW, (1 - ndcY) / 2 * screenH};
    }

    /** The captured camera position, or {@code null} before the first capture. */
    public static @Nullable Vec3 camera() {
        return camera;
    }
}
