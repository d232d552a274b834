package dev.selvevel.compat;

import dev.selvevel.Selvevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/// Chunky Border's borders: read from a message's bytes, from the client's shape objects, or from
/// the server's border API. Everything is reached by name, so Chunky Border stays optional.
public final class ChunkyBorder {

    /// The color the web map draws the border in.
    public static final int BLUE = 0x20A0FF;

    /// Version of the message bytes; a message with another version is not read.
    private static final int VERSION = 0;

    /// How far off the curve the polygon of an ellipse may be, in blocks.
    private static final double CURVE_ERROR = 0.05;

    /// The most corners a shape may have.
    private static final int MAX_CURVE_CORNERS = 4096;

    private ChunkyBorder() {}

    /// A closed polygon in block coordinates.
    public record Shape(double[] xs, double[] zs) {

        public int corners() {
            return xs.length;
        }

        /**
         * The record's own equals compares array references, so shapes are compared by content
         * here.
         */
        public boolean same(@Nullable Shape other) {
            return other != null && Arrays.equals(xs, other.xs) && Arrays.equals(zs, other.zs);
        }
    }

    /// An ellipse as a polygon. The number of corners comes from the larger of the two radii, so
    /// the outline stays within `CURVE_ERROR` of the curve, between 16 and `MAX_CURVE_CORNERS`.
    /// Null for radii that aren't positive or values that aren't finite.
    static @Nullable Shape ellipse(double centerX, double centerZ, double radiusX, double radiusZ) {
        // The corner count is driven by the larger radius, since that axis strays furthest from
        // the curve between corners.
        double tolerance = Math.max(radiusX, radiusZ);
        // Written as a negated `>` test so a NaN radius fails it too, because every comparison
        // with NaN is false.
        if (!(radiusX > 0 && radiusZ > 0) || !Double.isFinite(tolerance)
            || !Double.isFinite(centerX) || !Double.isFinite(centerZ)) {
            return null;
        }
        // An edge of an n-gon on radius r sits at most r(1 - cos(π/n)) inside the curve, so n = π
        // / acos(1 - CURVE_ERROR / r). For r = 100 that is about 99.4, so 100 corners. At r ≤
        // CURVE_ERROR the acos argument is zero or below and can fall under -1, giving NaN, so
        // those radii take 16 corners.
        int n = tolerance <= CURVE_ERROR ? 16
            : (int) Math.ceil(Math.PI / Math.acos(1 - CURVE_ERROR / tolerance));
        // A huge radius casts to Integer.MAX_VALUE and is clamped here to MAX_CURVE_CORNERS.
        n = Math.max(16, Math.min(MAX_CURVE_CORNERS, n));

        double[] xs = new double[n];
        double[] zs = new double[n];
        for (int i = 0; i < n; i++) {
            // The first corner is at angle 0, that is at (centerX + radiusX, centerZ), and the
            // corners run evenly around the curve.
            double angle = 2 * Math.PI * i / n;
            xs[i] = centerX + radiusX * Math.cos(angle);
            zs[i] = centerZ + radiusZ * Math.sin(angle);
        }
        return new Shape(xs, zs);
    }

    /// Null for fewer than three corners, mismatched arrays, or a corner beyond 60,000,000 blocks.
    static @Nullable Shape polygon(double[] xs, double[] zs) {
        if (xs.length < 3 || xs.length != zs.length) return null;
        for (int i = 0; i < xs.length; i++) {
            // Negated like in ellipse so a NaN coordinate is refused as well.
            if (!(Math.abs(xs[i]) <= 60_000_000) || !(Math.abs(zs[i]) <= 60_000_000)) return null;
        }
        // Copies, so later writes to the caller's arrays don't change the shape.
        return new Shape(xs.clone(), zs.clone());
    }

    public record Message(String dimension, @Nullable Shape shape) {}

    /// Null for bytes that don't read.
    public static @Nullable Message read(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Layout: int version, UTF dimension, byte kind. Kind 1 is an int count and then that
            // many x, z double pairs. Kind 2 is four doubles: center x, center z, radius x, radius
            // z. Any other kind yields a message with no shape.
            if (in.readInt() != VERSION) return null;
            String dimension = in.readUTF();
            byte kind = in.readByte();
            Shape shape = null;
            if (kind == 1) {
                int n = in.readInt();
                // The claimed corners must be in the remaining bytes (16 per corner) before
                // anything is allocated for them.
                if (n < 0 || n > in.available() / 16 || n > MAX_CURVE_CORNERS) return null;
                double[] xs = new double[n];
                double[] zs = new double[n];
                for (int i = 0; i < n; i++) {
                    xs[i] = in.readDouble();
                    zs[i] = in.readDouble();
                }
                // A polygon that fails its checks still gives a message, only with a null shape.
                // Only unreadable bytes give null.
                shape = polygon(xs, zs);
            } else if (kind == 2) {
                // Java evaluates arguments left to right, so the four doubles are read in byte
                // order.
                shape = ellipse(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
            }
            return new Message(dimension, shape);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /// Reads Chunky Border's client shape by its simple class name. Null for other shapes.
    public static @Nullable Shape ofClientShape(@Nullable Object shape) {
        if (shape == null) return null;
        try {
            Class<?> c = shape.getClass();
            // Matched by simple name only, so the package the class lives in doesn't matter.
            if (c.getSimpleName().equals("PolygonBorderShape")) {
                return polygon((double[]) c.getMethod("getPointsX").invoke(shape),
                    (double[]) c.getMethod("getPointsZ").invoke(shape));
            } else if (c.getSimpleName().equals("EllipseBorderShape")) {
                return ellipse(number(c, shape, "getCenterX"), number(c, shape, "getCenterZ"),
                    number(c, shape, "getRadiusX"), number(c, shape, "getRadiusZ"));
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Selvevel.LOGGER.debug("Couldn't read Chunky Border's shape {}", shape, e);
            return null;
        }
    }

    private static double number(Class<?> c, Object shape, String getter)
            throws ReflectiveOperationException {
        // Going through Number accepts any boxed numeric return type.
        return ((Number) c.getMethod(getter).invoke(shape)).doubleValue();
    }

    /// Reads a Chunky shape by the full name of its polygon or ellipse superclass. Null for other
    /// shapes.
    private static @Nullable Shape ofChunkyShape(@Nullable Object shape) {
        if (shape == null) return null;
        try {
            // Walk up the class hierarchy to the abstract shape the concrete class extends.
            for (Class<?> c = shape.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getName().equals("org.popcraft.chunky.shape.AbstractPolygon")) {
                    List<?> points = (List<?>) c.getMethod("points").invoke(shape);
                    double[] xs = new double[points.size()];
                    double[] zs = new double[points.size()];
                    for (int i = 0; i < xs.length; i++) {
                        xs[i] = vector(points.get(i), "getX");
                        zs[i] = vector(points.get(i), "getZ");
                    }
                    return polygon(xs, zs);
                } else if (c.getName().equals("org.popcraft.chunky.shape.AbstractEllipse")) {
                    Object center = c.getMethod("center").invoke(shape);
                    Object radii = c.getMethod("radii").invoke(shape);
                    return ellipse(vector(center, "getX"), vector(center, "getZ"),
                        vector(radii, "getX"), vector(radii, "getZ"));
                }
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Selvevel.LOGGER.debug("Couldn't read Chunky's shape {}", shape, e);
            return null;
        }
    }

    private static double vector(Object vector, String getter)
            throws ReflectiveOperationException {
        return ((Number) vector.getClass().getMethod(getter).invoke(vector)).doubleValue();
    }

    /// The server's borders by dimension: empty when Chunky Border isn't installed, and an entry
    /// only for dimensions with a readable border. The provider is asked anew on every call.
    public static Map<String, Shape> serverBorders(Iterable<String> dimensions) {
        Map<String, Shape> borders = new HashMap<>();
        if (!serverInstalled()) return borders;
        Object chunkyBorder;
        try {
            // `get` is static, so no receiver is passed. If it fails, no dimension is read.
            chunkyBorder = provider.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return borders;
        }
        for (String dimension : dimensions) {
            try {
                Optional<?> data = (Optional<?>) borderOf.invoke(chunkyBorder, dimension);
                if (data.isEmpty()) continue;
                Shape shape = ofChunkyShape(shapeOf.invoke(data.get()));
                if (shape != null) borders.put(dimension, shape);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Selvevel.LOGGER.debug("Couldn't read Chunky Border's border of {}", dimension, e);
            }
        }
        return borders;
    }

    private static boolean serverLooked;
    private static @Nullable Method provider;
    private static @Nullable Method borderOf;
    private static @Nullable Method shapeOf;

    /// Looks up Chunky Border's server API once and remembers whether it was found.
    public static synchronized boolean serverInstalled() {
        if (!serverLooked) {
            // Set before the lookup, so a failed lookup is not retried.
            serverLooked = true;
            try {
                ClassLoader loader = ChunkyBorder.class.getClassLoader();
                Class<?> provider = Class.forName("org.popcraft.chunkyborder.ChunkyBorderProvider",
                    false, loader);
                Class<?> chunkyBorder = Class.forName("org.popcraft.chunkyborder.ChunkyBorder",
                    false, loader);
                Class<?> borderData = Class.forName("org.popcraft.chunkyborder.BorderData",
                    false, loader);
                Method get = provider.getMethod("get");
                Method border = chunkyBorder.getMethod("getBorder", String.class);
                Method shape = borderData.getMethod("getBorder");
                // Assigned only after all three lookups succeed, so a non-null provider means
                // borderOf and shapeOf are set too.
                ChunkyBorder.provider = get;
                ChunkyBorder.borderOf = border;
                ChunkyBorder.shapeOf = shape;
                Selvevel.LOGGER.info("Chunky Border is installed: the web map shows its border");
            } catch (ClassNotFoundException absent) {
                // Not installed.
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                Selvevel.LOGGER.warn("Chunky Border is installed, but not as Selvevel knows it,"
                    + " so the web map can't show its border", e);
            }
        }
        return provider != null;
    }
}
