/*
 * An immutable line through points in one dimension, assembled by Builder. Points are stored flat
 * in one double array as x, y, z triples, so point i sits at indices 3i to 3i+2. Builder checks
 * each coordinate against the map's range and grows the array by doubling, up to the 1024-point
 * cap. build needs at least two points and copies the array cut to the used length, so later
 * builder calls don't reach a built line.
 */
package dev.selvevel.api;

import java.util.Arrays;
import java.util.Objects;

/** A line through points in one dimension, with a colour and a width. */
public final class MapLine {
    public static final int MAX_POINTS = 1024;

    public static final int MIN_WIDTH = 1;

    public static final int MAX_WIDTH = 8;

    /** The width, in GUI pixels, when none is set. */
    public static final int DEFAULT_WIDTH = 2;

    private final DimensionId dimension;
    private final double[] points;
    private final int rgb;
    private final int width;

    private MapLine(Builder builder) {
        dimension = builder.dimension;
        // Cut to the used length: 5 points in a 24-slot buffer give a 15-element array, and
        // pointCount gives 15 / 3 = 5.
        points = Arrays.copyOf(builder.points, builder.count * 3);
        rgb = builder.rgb;
        width = builder.width;
    }

    public static Builder builder(DimensionId dimension) {
        return new Builder(Objects.requireNonNull(dimension, "dimension"));
    }

    public DimensionId dimension() {
        return dimension;
    }

    public int pointCount() {
        return points.length / 3;
    }

    public double x(int point) {
        // checkIndex refuses a point outside 0 to pointCount-1 before it is scaled by 3, so no
        // other point's values can be read.
        return points[Objects.checkIndex(point, pointCount()) * 3];
    }

    public double y(int point) {
        return points[Objects.checkIndex(point, pointCount()) * 3 + 1];
    }

    public double z(int point) {
        return points[Objects.checkIndex(point, pointCount()) * 3 + 2];
    }

    public int rgb() {
        return rgb;
    }

    public int width() {
        return width;
    }

    @Override
    public String toString() {
        return "MapLine[" + pointCount() + " points in " + dimension
                + String.format(", 0x%06X, %d wide]", rgb, width);
    }

    public static final class Builder {
        private final DimensionId dimension;
        /**
         * Starts with room for 8 points.
         */
        private double[] points = new double[3 * 8];
        private int count;
        private int rgb = Checks.DEFAULT_RGB;
        private int width = DEFAULT_WIDTH;

        private Builder(DimensionId dimension) {
            this.dimension = dimension;
        }

        /** @throws IllegalArgumentException When the place is out of the map's range, or the line is full. */
        public Builder point(double x, double y, double z) {
            Checks.horizontal("x", x);
            Checks.height(y);
            Checks.horizontal("z", z);
            // Coordinates are checked before fullness, so a bad coordinate is reported even when
            // the line is already full.
            if (count == MAX_POINTS) {
                throw new IllegalArgumentException(
                        "A line can go through " + MAX_POINTS + " points at most; split a longer one");
            }
            if (count * 3 == points.length) {
                // Doubling goes 24, 48 and so on up to 3072, which equals MAX_POINTS * 3; min
                // keeps the array from growing beyond that.
                points = Arrays.copyOf(points, Math.min(points.length * 2, MAX_POINTS * 3));
            }
            points[count * 3] = x;
            points[count * 3 + 1] = y;
            points[count * 3 + 2] = z;
            count++;
            return this;
        }

        public Builder rgb(int rgb) {
            this.rgb = Checks.rgb("A line's colour", rgb);
            return this;
        }

        public Builder width(int width) {
            if (width < MIN_WIDTH || width > MAX_WIDTH) {
                throw new IllegalArgumentException(
                        "A line's width is " + MIN_WIDTH + " to " + MAX_WIDTH + " GUI pixels, not " + width);
            }
            this.width = width;
            return this;
        }

        public MapLine build() {
            // With 0 or 1 points this throws IllegalStateException, because the builder's state is
            // at fault rather than an argument.
            if (count < 2) {
                throw new IllegalStateException("A line needs two points at least; this one has " + count);
            }
            return new MapLine(this);
        }
    }
}
