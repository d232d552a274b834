package dev.selvevel.api;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A little custom marker drawn on a dimension's map.
 *
 * <p>A marker is either a solid dot in its colour, or a small icon image if an icon was supplied.
 * With no explicit size, a dot is {@value Marker#DOT_SIZE} GUI pixels across and an icon
 * {@value Marker#ICON_SIZE}; {@link Builder#size(int)} picks any size from
 * {@value Marker#MIN_SIZE} to {@value Marker#MAX_SIZE}.</p>
 *
 * <p>Build one with {@link #builder(DimensionId, double, double, double)}; a marker is immutable.</p>
 */
public final class Marker {
    /** The most characters a marker's {@linkplain #label() label} can hold. */
    public static final int MAX_LABEL_LENGTH = 32;

    /** The smallest pixel size a marker may be drawn at: two pixels across. */
    public static final int MIN_SIZE = 2;

    /** The biggest pixel size a marker may be drawn at: 32 pixels across. */
    public static final int MAX_SIZE = 32;

    /** The pixel size a marker is drawn at when it is a dot: six pixels across. */
    public static final int DOT_SIZE = 6;

    /** The pixel size a marker is drawn at when an icon was supplied: eleven pixels across. */
    public static final int ICON_SIZE = 11;

    public static final int MAX_COORDINATE = 30_000_000;
    public static final int MAX_HEIGHT = 20_000_000;

    private final DimensionId dimension;
    private final double x;
    private final double y;
    private final double z;
    private final int rgb;
    private final Optional<ResourceId> icon;
    private final String label;
    private final int size;

    private Marker(Builder builder) {
        this.dimension = builder.dimension;
        this.x = builder.x;
        this.y = builder.y;
        this.z = builder.z;
        this.rgb = builder.rgb;
        // Wrapped once here, so icon() hands back the same Optional on every call.
        this.icon = Optional.ofNullable(builder.icon);
        this.label = builder.label;
        // A size of 0 can only mean none was chosen, since size(int) rejects anything below 2. The
        // default then follows the icon at build time, so calling icon() before or after size()
        // does not matter: with an icon and no size the marker is 11 pixels across, without one 6.
        this.size = builder.size != 0 ? builder.size : builder.icon != null ? ICON_SIZE : DOT_SIZE;
    }

    /**
     * Starts building a marker on dimension {@code dimension}'s map at {@code (x, y, z)}.
     *
     * @throws NullPointerException if {@code dimension} is {@code null}
     * @throws IllegalArgumentException if a coordinate is out of range
     */
    public static Builder builder(DimensionId dimension, double x, double y, double z) {
        // Arguments are checked left to right, so a null dimension fails before any coordinate,
        // and a bad position fails here before any setter can run.
        return new Builder(Objects.requireNonNull(dimension, "dimension"),
                Checks.horizontal("x", x), Checks.height(y), Checks.horizontal("z", z));
    }

    /** Returns the dimension whose map the marker appears on. */
    public DimensionId dimension() {
        return dimension;
    }

    /** Returns the marker's x coordinate, in blocks. */
    public double x() {
        return x;
    }

    /** Returns the marker's y coordinate, in blocks. */
    public double y() {
        return y;
  }

  /** Returns the marker's z coordinate, in blocks. */
  public double z() {
      return z;
  }

    /** Returns the marker's colour as a packed red, green and blue (0xRRGGBB). */
    public int rgb() {
        return rgb;
    }

    /** Returns the icon the marker is drawn with, if it has one. */
    public Optional<ResourceId> icon() {
        return icon;
    }

    /** Returns the marker's label, or an empty string if it has none. */
    public String label() {
        return label;
    }

    /** Returns the pixel size the marker is drawn at, in GUI pixels across. */
    public int size() {
        return size;
    }

    @Override
    public String toString() {
        // A dot shows its colour as six hex digits, so the default red prints as dot 0xE5484D. The
        // label is added in quotes only when it is not empty.
        return "Marker[" + (icon.isPresent() ? icon.get()
                : String.format("dot 0x%06X", rgb)) + " at " + x + ", " + y + ", " + z
                + " in " + dimension + (label.isEmpty() ? "" : ", \"" + label + "\"") + "]";
    }

    /** A builder for a {@link Marker}: start with {@link #builder(DimensionId, double, double, double)}. */
    public static final class Builder {
        private final DimensionId dimension;
        private final double x;
        private final double y;
        private final double z;
        private int rgb = 0xE5484D;
        private @Nullable ResourceId icon;
        private String label = "";
        /**
         * Left at 0 until size(int) is called; the constructor reads 0 as unset.
         */
        private int size;

        private Builder(DimensionId dimension, double x, double y, double z) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Sets the marker's colour - default a red.
         *
         * @throws IllegalArgumentException if {@code rgb} is not a packed 0xRRGGBB value
         */
        public Builder rgb(int rgb) {
            this.rgb = Checks.rgb("A marker's colour", rgb);
            return this;
        }

        /** Draws the marker with a small icon image instead of a dot. */
        public Builder icon(ResourceId icon) {
            this.icon = Checks.icon(icon);
            return this;
        }

        /** Gives the marker a label. */
        public Builder label(String label) {
            this.label = Checks.label(label);
            return this;
        }

        /**
         * Says how big to draw the marker, in pixels across: anywhere from {@value Marker#MIN_SIZE}
         * to {@value Marker#MAX_SIZE}. Not saying leaves the marker at its default:
         * {@link Marker#DOT_SIZE} without an icon, {@link Marker#ICON_SIZE} with one.
         *
         * @throws IllegalArgumentException if {@code size} is outside
         *                                  {@value Marker#MIN_SIZE}-{@value Marker#MAX_SIZE}
         */
        public Builder size(int size) {
            // Both ends are allowed: 2 and 32 pass, 1 and 33 throw.
            if (size < MIN_SIZE || size > MAX_SIZE) {
                throw new IllegalArgumentException(
                        "A marker's size is " + MIN_SIZE + " to " + MAX_SIZE + " GUI pixels, not " + size);
            }
            this.size = size;
            return this;
        }

        /** Builds the marker. */
        public Marker build() {
            // The marker copies the builder's fields, so the builder may be changed and built
            // again without touching markers already built.
            return new Marker(this);
        }
    }
}
