package dev.selvevel.api;

import org.jetbrains.annotations.ApiStatus;

/**
 * A view of the map: where it sits, how big it is, which place in the world it shows at its
 * middle, and how far it is zoomed.
 *
 * <p>Build one with {@link #builder(int, int, int, int)}.</p>
 */
@ApiStatus.Experimental
public final class ViewPlace {
    /** The biggest width or height a view may have, and the farthest its corner may sit from 0: 8192 GUI pixels. */
    public static final int MAX_SIZE = 8192;

    /** The closest a view may be zoomed in: 16 GUI pixels to the block. */
    public static final double MAX_ZOOM = 16.0;

    /** The farthest a view may be zoomed out: 1/4096 of a GUI pixel to the block. */
    public static final double MIN_ZOOM = 1.0 / 4096.0;

    /** The default zoom: 2 GUI pixels to the block. */
    public static final double DEFAULT_ZOOM = 2.0;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final double centerX;
    private final double centerY;
    private final double centerZ;
    private final double zoom;

    private ViewPlace(Builder builder) {
        this.x = builder.x;
        this.y = builder.y;
        this.width = builder.width;
        this.height = builder.height;
        this.centerX = builder.centerX;
        this.centerY = builder.centerY;
        this.centerZ = builder.centerZ;
        this.zoom = builder.zoom;
    }

    /**
     * Starts building a view with its top-left corner at {@code (x, y)} and the given size, all in
     * GUI pixels.
     *
     * @throws IllegalArgumentException if a size is outside 1 to {@value MAX_SIZE}, or a corner
     *                                  coordinate is outside -{@value MAX_SIZE} to {@value MAX_SIZE}
     */
    public static Builder builder(int x, int y, int width, int height) {
        // Checked left to right, so the first bad argument in x, y, width, height order is the one
        // reported.
        return new Builder(edge("x", x), edge("y", y), size("width", width), size("height", height));
    }

    private static int edge(String what, int value) {
        // Widened to long first: Math.abs(Integer.MIN_VALUE) is still negative as an int and would
        // slip past the check. The range is inclusive, -8192 to 8192.
        if (Math.abs((long) value) > MAX_SIZE) {
            throw new IllegalArgumentException(
                    "A view's " + what + " is from -" + MAX_SIZE + " to " + MAX_SIZE + " GUI pixels, not " + value);
        }
        return value;
    }

    private static int size(String what, int value) {
        // A zero or negative size is rejected; a view is at least one pixel each way.
        if (value < 1 || value > MAX_SIZE) {
            throw new IllegalArgumentException(
                    "A view's " + what + " is 1 to " + MAX_SIZE + " GUI pixels, not " + value);
        }
        return value;
    }

    /** Returns the x of the view's top-left corner, in GUI pixels. */
    public int x() {
        return x;
    }

    /** Returns the y of the view's top-left corner, in GUI pixels. */
    public int y() {
        return y;
    }

    /** Returns the view's width, in GUI pixels. */
    public int width() {
        return width;
    }

    /** Returns the view's height, in GUI pixels. */
    public int height() {
        return height;
    }

    /** Returns the x of the place the view shows at its centre, in blocks. */
    public double centerX() {
        return centerX;
    }

    /** Returns the y of the place the view shows at its centre, in blocks. */
    public double centerY() {
        return centerY;
    }

    /** Returns the z of the place the view shows at its centre, in blocks. */
    public double centerZ() {
        return centerZ;
    }

    /** Returns how many GUI pixels a block takes up in the view. */
    public double zoom() {
        return zoom;
    }

    @Override
    public boolean equals(Object other) {
        // Doubles are compared with Double.compare, matching Double.hashCode below, so equal views
        // always hash alike. 0.0 and -0.0 count as different centres.
        return other instanceof ViewPlace && ((ViewPlace) other).x == x && ((ViewPlace) other).y == y
                && ((ViewPlace) other).width == width && ((ViewPlace) other).height == height
                && Double.compare(((ViewPlace) other).centerX, centerX) == 0
                && Double.compare(((ViewPlace) other).centerY, centerY) == 0
                && Double.compare(((ViewPlace) other).centerZ, centerZ) == 0
                && Double.compare(((ViewPlace) other).zoom, zoom) == 0;
    }

    @Override
    public int hashCode() {
        // Fields are folded in the same order equals checks them, each step multiplying by 31.
        int hash = x;
        hash = 31 * hash + y;
        hash = 31 * hash + width;
        hash = 31 * hash + height;
        hash = 31 * hash + Double.hashCode(centerX);
        hash = 31 * hash + Double.hashCode(centerY);
        hash = 31 * hash + Double.hashCode(centerZ);
        return 31 * hash + Double.hashCode(zoom);
    }

    @Override
    public String toString() {
        return "ViewPlace[" + width + "x" + height + " at " + x + ", " + y
                + ", showing " + centerX + ", " + centerY + ", " + centerZ + " at " + zoom + " GUI pixels a block]";
    }

    /** A builder for a {@link ViewPlace}: start with {@link #builder(int, int, int, int)}. */
    public static final class Builder {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        /**
         * A flag rather than a test of the centre fields, because 0, 0, 0 is a valid centre and
         * looks the same as never set.
         */
        private boolean centered;
        private double centerX;
        private double centerY;
        private double centerZ;
        /**
         * At 2 GUI pixels a block, a 200-pixel-wide view shows 100 blocks across.
         */
        private double zoom = DEFAULT_ZOOM;

        private Builder(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Sets the place in the world the view's middle shows: required before {@link #build()}.
         */
        public Builder center(double x, double y, double z) {
            // Check all three before changing anything, so a rejected call leaves the builder as it was.
            double checkedX = Checks.horizontal("x", x);
            double checkedY = Checks.height(y);
            double checkedZ = Checks.horizontal("z", z);
            this.centerX = checkedX;
            this.centerY = checkedY;
            this.centerZ = checkedZ;
            this.centered = true;
            return this;
        }

        /**
         * Sets how many GUI pixels a block takes up: default {@value #DEFAULT_ZOOM}.
         *
         * @throws IllegalArgumentException if the zoom is outside {@value #MIN_ZOOM} to
         *                                  {@value #MAX_ZOOM} GUI pixels a block
         */
        public Builder zoom(double zoom) {
            // Inclusive on both ends: 16 and 1/4096 (about 0.000244) pass. At the smallest zoom
            // one GUI pixel covers 4096 blocks.
            if (zoom < MIN_ZOOM || zoom > MAX_ZOOM) {
                throw new IllegalArgumentException(
                        "A view's zoom is " + MIN_ZOOM + " to " + MAX_ZOOM
                                + " GUI pixels a block, not " + zoom);
            }
            this.zoom = zoom;
            return this;
        }

        /** Builds the description. */
        public ViewPlace build() {
            // Only the centre is required; zoom falls back to its default.
            if (!centered) {
                throw new IllegalStateException(
                        "A view's place needs the place in the world at its middle: call center(x, y, z) before build()");
            }

            return new ViewPlace(this);
        }
    }
}
